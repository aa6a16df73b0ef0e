/*
 * Asks how many images to put on each page, at what dpi, and under what name, then merges the
 * current document's pages into a new Document. Choices are stored in Prefs as spinner positions.
 * On OK, a ProgressTask fills the new document through layoutInto, makes it the shared instance,
 * and refreshes the fragment's page list.
 */
package jalveno.scan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

public class MergeDialog {
    public static void showMergeDialog(final PagesListFragment fragment) {
        final Activity activity = fragment.getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = activity.getLayoutInflater();

        final View dialogView = inflater.inflate(
               R.layout.merge_pages, null);
        // Prefs store positions in these arrays, not the values, so reordering an array changes
        // what a saved choice means.
        final String [] imagesPerPageValues=
                new String[]{"2","4","6"};
        final String [] dpiValues=
                new String[]{"100","200","300"};
        final Spinner imagesPerPageSpinner = (Spinner) dialogView.findViewById(R.id.img_per_page_sp);
        final Spinner dpiSpinner = (Spinner) dialogView.findViewById(R.id.dpi_sp);

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, imagesPerPageValues);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        ArrayAdapter<String> dpiAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, dpiValues);
        dpiAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        imagesPerPageSpinner.setAdapter(dataAdapter);
        dpiSpinner.setAdapter(dpiAdapter);
        imagesPerPageSpinner.setSelection(Prefs.getMergePagesImgs(activity));
        dpiSpinner.setSelection(Prefs.getMergePagesDpi(activity));
        final EditText nameEdit= (EditText) dialogView.findViewById(R.id.newname);
        // The default name is the current title with "(merged)" appended, e.g. "Invoice(merged)".
        nameEdit.setText(Document.getInstance().getTitle()+"(merged)");

        builder.setView(dialogView)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, int id) {
                                Prefs.setMergePagesImgs(activity, imagesPerPageSpinner.getSelectedItemPosition());
                                Prefs.setMergePagesDpi(activity, dpiSpinner.getSelectedItemPosition());
                                // The selected position is mapped back to its string and parsed.
                                // For example, positions 1 and 2 give 4 images per page at 300
                                // dpi.
                                final int maxImages=Integer.parseInt(imagesPerPageValues[imagesPerPageSpinner.getSelectedItemPosition()]);
                                final int dpi=Integer.parseInt(dpiValues[dpiSpinner.getSelectedItemPosition()]);
                                final String name = nameEdit.getText().toString();
                                // The target is created in the current document's folder and
                                // titled before the task starts.
                                final Document dest = new Document(activity, Document.getInstance().getFolder());
                                dest.setTitle(name);
                                new ProgressTask(activity) {
                                    void work() {
                                        Document.getInstance().layoutInto(activity, dest, maxImages, dpi);
                                        // Swapping the shared instance makes later
                                        // Document.getInstance() calls see the merged document;
                                        // the source document is not removed here.
                                        Document.setInstance(dest);
                                    }
                                    void onFinished() {
                                        fragment.refreshList();
                                    }
                                };
                            }
                        })
                .setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            // Nothing to do, since AlertDialog closes itself after a button click.
                            @Override
                            public void onClick(final DialogInterface dialog, final int id) {
                            }
                        });
        builder.show();
    }
}
