package jalveno.scan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

/**
 * Builds a new document that lays the current pages out several per page, then makes it the
 * current document.
 */
public class MergeDialog {
    public static void showMergeDialog(final PagesListFragment fragment) {
        final Activity activity = fragment.getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = activity.getLayoutInflater();

        final View dialogView = inflater.inflate(
               R.layout.merge_pages, null);
        // Spinner positions index these arrays, and the settings store the position, not the
        // value. For example, position 1 means 4 images and 200 dpi. Reordering an array changes
        // what a stored setting means.
        final String [] imgCplOptionsValues=
                new String[]{"2","4","6"};
        final String [] DpiOptionsValues=
                new String[]{"100","200","300"};
        final Spinner spinnerimgCpl = (Spinner) dialogView.findViewById(R.id.img_per_page_sp);
        final Spinner spinnerDpi = (Spinner) dialogView.findViewById(R.id.dpi_sp);

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, imgCplOptionsValues);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        ArrayAdapter<String> dpiAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, DpiOptionsValues);
        dpiAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerimgCpl.setAdapter(dataAdapter);
        spinnerDpi.setAdapter(dpiAdapter);
        spinnerimgCpl.setSelection(Prefs.getMergePagesImgs(activity));
        spinnerDpi.setSelection(Prefs.getMergePagesDpi(activity));
        final EditText nameEdit= (EditText) dialogView.findViewById(R.id.newname);
        // The suffix is appended with no space, e.g. "Scan(merged)".
        nameEdit.setText(Document.getInstance().getTitle()+"(merged)");

        builder.setView(dialogView)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, int id) {
                                Prefs.setMergePagesImgs(activity, spinnerimgCpl.getSelectedItemPosition());
                                Prefs.setMergePagesDpi(activity, spinnerDpi.getSelectedItemPosition());
                                final int maxImages=Integer.parseInt(imgCplOptionsValues[spinnerimgCpl.getSelectedItemPosition()]);
                                final int Dpi=Integer.parseInt(DpiOptionsValues[spinnerDpi.getSelectedItemPosition()]);
                                final String name = nameEdit.getText().toString();
                                // The merged document lives in the same folder as the current one.
                                final Document dest = new Document(activity, Document.getInstance().getFolder());
                                dest.setTitle(name);
                                new ProgressTask(activity) {
                                    void work() {
                                        // The current document is switched only after dest is
                                        // filled, and refreshList runs after that switch.
                                        Document.getInstance().layoutInto(activity, dest, maxImages, Dpi);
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
                            @Override
                            public void onClick(final DialogInterface dialog, final int id) {
                            }
                        });
        builder.show();
    }
}
