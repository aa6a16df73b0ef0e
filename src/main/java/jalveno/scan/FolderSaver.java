/*
 * Exports the current Document's pages as JPEGs along one of two routes. By default it launches
 * the system document-tree picker, and the host must pass its activity result to
 * handleFolderResult, which writes one file per page into the granted tree. If that picker is
 * disabled by Prefs or cannot start, a dialog saves the pages into the configured pages folder
 * instead and lets the user change that folder. Both routes read page count, title and page paths
 * from Document.getInstance() while the copy task runs.
 */
package jalveno.scan;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.galdatec.filedialog.FileDialog;
import com.galdatec.filedialog.FileDialogMode;
import com.galdatec.filedialog.FileSelectListener;

import java.io.File;
import java.io.FileNotFoundException;

public class FolderSaver {
    static void showSaveDialog(final android.support.v4.app.Fragment fragment) {
        try {
            // Throwing here sends the preference case into the same catch-block fallback used when
            // no activity handles ACTION_OPEN_DOCUMENT_TREE.
            if (Prefs.isUseExportFolders(fragment.getActivity()))
                throw new ActivityNotFoundException();
            Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            fragment.startActivityForResult(i, ScanApp.OPEN_TREE_REQUEST);
        } catch (Exception e) {
            // Document tree picker unavailable or disabled: save into the configured folder
            final Dialog dialog = new Dialog(fragment.getActivity());
            dialog.setContentView(R.layout.filename_dialog);
            CheckBox notUseDefaultFolder = (CheckBox) dialog.findViewById(R.id.not_use_default_folder);
            notUseDefaultFolder.setChecked(Prefs.isNotUseDefaultFolder(fragment.getActivity()));
            // The checkbox is loaded from Prefs but never shown in this dialog.
            notUseDefaultFolder.setVisibility(View.GONE);
            dialog.setTitle(fragment.getActivity().getString(R.string.savejpegs));
            // No name field is needed, because file names are built from the document title.
            dialog.findViewById(R.id.fileName).setVisibility(View.GONE);
            String text = fragment.getActivity().getString(R.string.willbesaved_m) + "\n" + ScanApp.getPagesFolder(fragment.getActivity());
            ((TextView) dialog.findViewById(R.id.foldertext)).setText(text);
            dialog.findViewById(R.id.fileSaveLoad).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    new ProgressTask(fragment.getActivity()) {
                        void work() {
                            int count = Document.getInstance().pageCount();
                            for (int i = 0; i < count; i++) {
                                // Page numbers are 1-based. For example, folder "/x" and title
                                // "Scan" give "/x/Scan Page 1.jpg" for i = 0.
                                String filePath = ScanApp.getPagesFolder(fragment.getActivity()) + "/" + Document.getInstance().getFileTitle() + " Page " + Integer.toString(i + 1) + ".jpg";
                                if (HelpNavigator.copyFile(Document.getInstance().getPage(i).getPagePath(), filePath)) {
                                    // The media scan is triggered only for copies that report
                                    // success.
                                    new MediaScanTrigger(fragment.getActivity(), new File(filePath));
                                }
                            }
                        }

                        void onFinished() {
                        }
                    };
                }
            });
            dialog.findViewById(R.id.fileCancel).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.findViewById(R.id.changeFolder).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    FileSelectListener pagesDirPickedListener = new FileSelectListener() {
                        @Override
                        public void onFileSelected(String file, boolean isCurrentFolder) {
                            // When the action runs, it stores the new pages folder and rewrites
                            // the dialog text so the user sees the new target before saving.
                            new HelpNavigator.ConfirmAction(fragment.getActivity(), isCurrentFolder) {
                                @Override
                                void run(Activity activity) {
                                    Prefs.setPagesDir(fragment.getActivity(), file);
                                    String text = fragment.getActivity().getString(R.string.willbesaved) + "\n" + ScanApp.getPagesFolder(fragment.getActivity());
                                    ((TextView) dialog.findViewById(R.id.foldertext)).setText(text);
                                }
                            };
                        }
                    };
                    FileDialog pagesDirBrowser = new FileDialog(fragment.getActivity(), FileDialogMode.FOLDER_SAVE_IMG, pagesDirPickedListener, null);
                    pagesDirBrowser.show();
                }
            });
            dialog.show();

        }
    }

    /**
     * Returns true for any OPEN_TREE_REQUEST result, so the caller treats it as handled; other
     * request codes return false.
     */
    public static boolean handleFolderResult(Activity activity, int request, int resultCode, Intent data) {
        if (request == ScanApp.OPEN_TREE_REQUEST) {
            Uri treeUri = data.getData();
            if (treeUri != null) {
                android.support.v4.provider.DocumentFile documentFile =
                        android.support.v4.provider.DocumentFile.fromTreeUri(activity, treeUri);
                // A tree that cannot be written only shows a toast, and nothing is copied.
                if (!documentFile.canWrite()) {
                    Toast.makeText(activity, R.string.accessDenied, Toast.LENGTH_LONG).show();
                } else {

                    new ProgressTask(activity) {
                        void work() {
                            int count = Document.getInstance().pageCount();
                            for (int i = 0; i < count; i++) {
                                // The name carries no extension and the MIME type is passed
                                // separately, e.g. "Scan Page 2" as image/jpeg.
                                String fileName = Document.getInstance().getFileTitle() + " Page " + Integer.toString(i + 1);
                                android.support.v4.provider.DocumentFile file = documentFile.createFile("image/jpeg", fileName);
                                Uri uri = file.getUri();
                                String src = Document.getInstance().getPage(i).getPagePath();
                                try {
                                    // A FileNotFoundException from opening one output stream is
                                    // swallowed, and the loop goes on with the next page.
                                    HelpNavigator.copyFileToStream(src, activity.getContentResolver().openOutputStream(uri));
                                } catch (FileNotFoundException e) {
                                }
                            }
                        }

                        void onFinished() {
                        }
                    };

                }
            }
            return true;
        }
        return false;
    }
}
