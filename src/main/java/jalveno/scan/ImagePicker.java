/*
 * openPicker asks for images through ACTION_GET_CONTENT with multiple selection under
 * PICK_IMAGES_REQUEST, from an activity or a fragment. The host passes its result to handleResult,
 * which sends a ClipData to BatchDialog or a single data URI to handlePickedUri. handlePickedUri
 * uses a file path when one exists, looking it up with getPathFromUri if needed, and otherwise
 * copies the content with copyStreamToFile. startBatch gives callers the same batch route for a
 * list they build themselves. PickCallback lets the host hear about a single added page and about
 * the end of a batch.
 */
package jalveno.scan;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Launches the system image picker and turns its result into pages of the shared Document: a
 * single URI is handled directly, several go through BatchDialog.
 */
public class ImagePicker {
    /**
     * EXTRA_ALLOW_MULTIPLE lets the picker return several images in ClipData, which handleResult
     * checks before the single data URI.
     */
    static void openPicker(Activity activity) {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        activity.startActivityForResult(Intent.createChooser(intent, activity.getString(R.string.selectpicture)),
                ScanApp.PICK_IMAGES_REQUEST);
    }

    /**
     * Same request as the activity variant, but the result arrives in the fragment's
     * onActivityResult.
     */
    static void openPicker(android.support.v4.app.Fragment fragment) {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        fragment.startActivityForResult(Intent.createChooser(intent, fragment.getActivity().getString(R.string.selectpicture)),
                ScanApp.PICK_IMAGES_REQUEST);
    }

    /**
     * Uses the URI's path when it names an existing file; otherwise the content is first copied to
     * a local JPG. The boolean passed on is false for a direct path and true for a copy. With
     * newDocument the file starts a new document in folderName; otherwise it is appended to the
     * current document. A failed copy is swallowed and adds nothing: the result tells whether a
     * page was added.
     */
    public static boolean handlePickedUri(Uri uri, Activity activity, boolean newDocument, String folderName) {
        Uri path = uri;
        String filePath = path.getPath();
        // MediaStore is queried only when the URI has no path; a path that names no existing file
        // still falls through to the copy branch.
        if (filePath == null)
            filePath = getPathFromUri(activity, path);
        if (filePath != null && new File(filePath).exists()) {
            if (newDocument)
                Document.createDocument(activity, filePath, false, folderName);
            else {
                Document.getInstance().addPage(filePath, false);
            }
            return true;
        } else {
            // Not a readable file path: copy the content into a local file first
            ContentResolver cr = activity.getContentResolver();
            try {
                InputStream inputStream = cr.openInputStream(path);
                String copyResult = copyStreamToFile(activity, inputStream);
                HelpNavigator.closeStreams(inputStream);
                if (copyResult != null && new File(copyResult).exists()) {
                    if (newDocument)
                        Document.createDocument(activity, copyResult, true, folderName);
                    else
                        Document.getInstance().addPage(copyResult, true);
                    return true;
                }
            } catch (Exception e) {
            }
        }
        return false;
    }

    /**
     * onPickResult follows a single-URI pick that added a page, and onFinished is handed to
     * BatchDialog for the end of a batch import.
     */
    public interface PickCallback {
        void onPickResult();

        void onFinished();
    }

    @SuppressLint("NewApi")
    static boolean handleResult(Activity activity, int request, int resultCode, Intent data, boolean newDocument,
                                String folderName) {
        // Returns false only for another request code or a non-OK result, and true otherwise, even
        // if no page was added. On API 18 and later a non-null ClipData always takes the batch
        // route, even when it holds one item.
        if (request == ScanApp.PICK_IMAGES_REQUEST && resultCode == Activity.RESULT_OK) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                ClipData clipData = data.getClipData();
                if (clipData != null) {
                    return handleClipData(activity, clipData, newDocument, folderName);
                }
            }
            Uri path = data.getData();
            // The callback fires only when a page was actually added and the activity implements
            // PickCallback.
            if (handlePickedUri(path, activity, newDocument, folderName) && activity instanceof PickCallback) {
                ((PickCallback) activity).onPickResult();
            }
            return true;
        } else {
            return false;
        }
    }

    @SuppressLint("NewApi")
    static boolean handleResult(android.support.v4.app.Fragment fragment, int request, int resultCode, Intent data,
                                boolean newDocument, String folderName) {
        // The callback here is the fragment itself, while file work uses its activity.
        if (request == ScanApp.PICK_IMAGES_REQUEST && resultCode == Activity.RESULT_OK) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                ClipData clipData = data.getClipData();
                if (clipData != null) {
                    return handleClipData(fragment, clipData, newDocument, folderName);
                }
            }
            Uri path = data.getData();
            if (handlePickedUri(path, fragment.getActivity(), newDocument, folderName) && fragment instanceof PickCallback) {
                ((PickCallback) fragment).onPickResult();
            }
            return true;
        } else {
            return false;
        }
    }

    public static String getPathFromUri(Activity activity, Uri contentUri) {
        String filePathColumn = MediaStore.Images.Media.DATA;
        // Reads the DATA column of the first row; a null cursor or an empty result gives null.
        Cursor cursor = activity.getContentResolver().query(contentUri, new String[]{filePathColumn}, null, null, null);
        if (cursor == null) return null;
        String ret = null;
        if (cursor.moveToFirst()) {
            int columnIndex = cursor.getColumnIndexOrThrow(filePathColumn);
            ret = cursor.getString(columnIndex);
        }
        cursor.close();
        return ret;
    }

    @SuppressLint("NewApi")
    private static boolean handleClipData(Activity activity, ClipData clipData, boolean newDocument, String folderName) {
        int count = clipData.getItemCount();
        ArrayList<Parcelable> list = new ArrayList<Parcelable>();
        for (int i = 0; i < count; i++) {
            // getUri is null for items that carry no URI; BatchDialog skips such entries.
            Uri uri = clipData.getItemAt(i).getUri();
            list.add(uri);
        }
        PickCallback p = null;
        // p stays null when the activity is not a PickCallback, and BatchDialog checks for null
        // before calling it.
        if (activity instanceof PickCallback)
            p = (PickCallback) activity;
        new BatchDialog(activity, p, list, newDocument, folderName);
        return true;
    }

    /**
     * Gives callers that already hold URIs the same batch dialog; it always returns true.
     */
    public static boolean startBatch(Activity activity, ArrayList<Parcelable> list, boolean newDocument, String folderName) {
        PickCallback p = null;
        if (activity instanceof PickCallback)
            p = (PickCallback) activity;
        new BatchDialog(activity, p, list, newDocument, folderName);
        return true;
    }

    @SuppressLint("NewApi")
    private static boolean handleClipData(android.support.v4.app.Fragment fragment, ClipData clipData, boolean newDocument, String folderName) {
        int count = clipData.getItemCount();
        ArrayList<Parcelable> list = new ArrayList<Parcelable>();
        for (int i = 0; i < count; i++) {
            Uri uri = clipData.getItemAt(i).getUri();
            list.add(uri);
        }
        PickCallback p = null;
        if (fragment instanceof PickCallback)
            p = (PickCallback) fragment;
        // The fragment serves as the callback, but the dialog is built on its activity.
        new BatchDialog(fragment.getActivity(), p, list, newDocument, folderName);
        return true;
    }

    /**
     * Copies the stream in 16384-byte chunks until read returns -1. Returns the new path, or null
     * (and no file) if anything throws.
     */
    private static String copyStreamToFile(Activity activity, InputStream inputStream) {
        File newFile = null;
        FileOutputStream fs = null;
        try {
            // The destination name comes from HelpNavigator.getJpgPath with the "image" prefix.
            String filename = HelpNavigator.getJpgPath(activity, "image");
            newFile = new File(filename);
            fs = new FileOutputStream(newFile);
            byte[] buff = new byte[16384];
            do {
                int n = inputStream.read(buff, 0, buff.length);
                if (n == -1) break;
                fs.write(buff, 0, n);
            } while (true);
            fs.close();
            return filename;

        } catch (Exception e) {
            // On failure the output stream is closed here and the partial file deleted, so a null
            // result leaves no file behind.
            HelpNavigator.closeStreams(fs);
            if (newFile != null)
                newFile.delete();
        }
        return null;
    }
}
