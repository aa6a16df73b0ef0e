package jalveno.scan;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.galdatec.filebrowser.BrowseMode;
import com.galdatec.filebrowser.FileBrowserDialog;
import com.galdatec.filebrowser.FolderPickListener;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Exports the current document's pages as JPG files, either into a folder tree the user grants or
 * into the configured pages folder.
 */
public class FolderSaver {
    static void showSaveDialog(final android.support.v4.app.l fragment) {
        try {
            // Throwing here reuses the catch path below. With export folders enabled the in-app
            // dialog opens, the same as when no app handles ACTION_OPEN_DOCUMENT_TREE.
            if (ScanSettings.isUseExportFolders(fragment.m()))
                throw new ActivityNotFoundException();
            Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            fragment.startActivityForResult(i, ScanApp.OPEN_TREE_REQUEST);
        } catch (Exception e) {
            // Document tree picker unavailable or disabled: save into the configured folder
            final Dialog dialog = new Dialog(fragment.m());
            dialog.setContentView(R.layout.filename_dialog);
            CheckBox notUseDefaultFolder = (CheckBox) dialog.findViewById(R.id.not_use_default_folder);
            notUseDefaultFolder.setChecked(ScanSettings.isNotUseDefaultFolder(fragment.m()));
            notUseDefaultFolder.setVisibility(View.GONE);
            dialog.setTitle(fragment.m().getString(R.string.savejpegs));
            // No file name is asked for, because names are built from the document title plus "
            // Page n".
            dialog.findViewById(R.id.fileName).setVisibility(View.GONE);
            String text = fragment.m().getString(R.string.willbesaved_m) + "\n" + ScanApp.getPagesFolder((Context) fragment.m());
            ((TextView) dialog.findViewById(R.id.foldertext)).setText(text);
            dialog.findViewById(R.id.fileSaveLoad).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    new ProgressTask(fragment.m()) {
                        void work() {
                            int count = ScanDocument.getInstance().pageCount();
                            for (int i = 0; i < count; i++) {
                                // Pages are numbered from 1: for title "Scan", the third page goes
                                // to "<pages folder>/Scan Page 3.jpg". Only files that copyFile
                                // reports as copied are handed to the media scanner.
                                String filePath = ScanApp.getPagesFolder((Context) fragment.m()) + "/" + ScanDocument.getInstance().getFileTitle() + " Page " + Integer.toString(i + 1) + ".jpg";
                                if (ScanUtils.copyFile(ScanDocument.getInstance().getPage(i).getPagePath(), filePath)) {
                                    new MediaScanTrigger(fragment.m(), new File(filePath));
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
                    FolderPickListener pagesDirPickedListener = new FolderPickListener() {
                        @Override
                        public void onFolderPicked(String file, boolean isCurrentFolder) {
                            new ScanUtils.ConfirmAction(fragment.m(), isCurrentFolder) {
                                @Override
                                void run(Activity activity) {
                                    ScanSettings.setPagesDir(fragment.m(), file);
                                    String text = fragment.m().getString(R.string.willbesaved) + "\n" + ScanApp.getPagesFolder((Context) fragment.m());
                                    ((TextView) dialog.findViewById(R.id.foldertext)).setText(text);
                                }
                            };
                        }
                    };
                    FileBrowserDialog pagesDirBrowser = new FileBrowserDialog(fragment.m(), BrowseMode.FOLDER_SAVE_IMG, pagesDirPickedListener, null);
                    pagesDirBrowser.show();
                }
            });
            dialog.show();

        }
    }

    /**
     * Returns true for every OPEN_TREE_REQUEST result; only a non-null tree URI leads to writing
     * files.
     */
    public static boolean handleFolderResult(Activity activity, int request, int resultCode, Intent data) {
        if (request == ScanApp.OPEN_TREE_REQUEST) {
            Uri treeUri = data.getData();
            if (treeUri != null) {
                android.support.v4.f.a_2 documentFile =
                        android.support.v4.f.a_2.a(activity, treeUri);
                // When this check fails, the user sees accessDenied and nothing is written.
                if (!documentFile.b()) {
                    Toast.makeText(activity, R.string.accessDenied, Toast.LENGTH_LONG).show();
                } else {

                    new ProgressTask(activity) {
                        void work() {
                            int count = ScanDocument.getInstance().pageCount();
                            for (int i = 0; i < count; i++) {
                                // Each page is created in the tree as "<title> Page n" with type
                                // image/jpeg. A page whose output stream cannot be opened is
                                // skipped, and the loop goes on.
                                String fileName = ScanDocument.getInstance().getFileTitle() + " Page " + Integer.toString(i + 1);
                                android.support.v4.f.a_2 file = documentFile.a("image/jpeg", fileName);
                                Uri uri = file.a();
                                String src = ScanDocument.getInstance().getPage(i).getPagePath();
                                try {
                                    ScanUtils.copyFileToStream(src, activity.getContentResolver().openOutputStream(uri));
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
