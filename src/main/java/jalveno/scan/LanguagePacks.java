/*
 * Tracks which OCR language data files are on external storage and lets the user add or remove
 * them. scanInstalled rebuilds the shared static list `languages` from the fixed triple table by
 * checking for a traineddata file per code, and count plus needsReload tell callers when that list
 * no longer matches the disk. showInstallDialog fetches a remote index in the background, offers
 * the table's languages that the index mentions, and passes the chosen one to downloadPack, which
 * unzips the archive into tessdata and rescans. showUninstallDialog deletes a language's files and
 * rescans. All state is static, and the list is replaced from background threads as well as read
 * on the UI thread.
 */
package jalveno.scan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class LanguagePacks {
    /**
     * Shared list of installed packs in table order; scanInstalled replaces it with a new list and
     * handleResult appends to it.
     */
    static ArrayList<LanguagePack> languages = new ArrayList<LanguagePack>();
    private static Boolean dirty = false;

    // triples: tessdata code, display name, two-letter code
    private static String[] languageTable = {
        "ara", "Arabic", "ar",
                "aze", "Azerbauijani", "az",
                "bul", "Bulgarian", "bg",
                "cat", "Catalan", "ca",
                "ces", "Czech", "cs",
                "chi_sim", "Simplified Chinese", "zh",
                "chi_tra", "Traditional Chinese", "zh",
                "chr", "Cherokee", "",
                "dan", "Danish", "da",
                "dan-frak", "Danish Fraktur", "",
                "deu", "German", "de",
                "ell", "Greek", "el",
                "eng", "English", "en",
                "enm", "Old English", "",
                "epo", "Esperanto", "eo",
                "est", "Estonian", "et",
                "fin", "Finnish", "fi",
                "fra", "French", "fr",
                "frm", "Old French", "",
                "glg", "Galician", "gl",
                "heb", "Hebrew", "he",
                "hin", "Hindi", "hi",
                "hrv", "Croatian", "hr",
                "hun", "Hungarian", "hu",
                "ind", "Indonesian", "id",
                "ita", "Italian", "it",
                "jpn", "Japanese", "ja",
                "kor", "Korean", "ko",
                "lav", "Latvian", "lv",
                "lit", "Lithuanian", "lt",
                "nld", "Dutch", "nl",
                "nor", "Norwegian", "no",
                "pol", "Polish", "pl",
                "por", "Portuguese", "pt",
                "ron", "Romanian", "ro",
                "rus", "Russian", "ru",
                "slk", "Slovakian", "sk",
                "slv", "Slovenian", "sl",
                "sqi", "Albanian", "sq",
                "spa", "Spanish", "es",
        "srp",          "Serbian", "sr",
                "swe", "Swedish", "sv",
                "tam", "Tamil",     "ta",
                "tel", "Telugu",    "te",
                "tgl", "Tagalog", "tl",
                "tha", "Thai",      "th",
                "tur", "Turkish", "tr",
                "ukr", "Ukrainian", "uk",
                "vie", "Vietnamese", "vi"
    };

    /**
     * Groups of four strings per entry: a display name, a download address, a package name and a
     * service action name.
     */
    private static String[] ocrPacks = {
        "English",      "http://www.droidbin.com/p191vf1rp8hml1vtkaik178vt7c3", "com.calroren.mdscan.ocr.english",
            "com.calroren.mdscan.ocr.english.OCR_SERVICE",
        "\u043f\u0457\u0405\u043f\u0457\u0405\u043f\u0457\u0405\u043f\u0457\u0405\u043f\u0457\u0405\u043f\u0457\u0405\u043f\u0457\u0405",
            "http://www.droidbin.com/p191vnlsviqb05ocb7e3kr14i23",     "com.calroren.mdscan.ocr.russian",
            "com.calroren.mdscan.ocr.russian.OCR_SERVICE"
    };
    /**
     * Message of the last failed index fetch or download, reset to null at the start of each; null
     * or empty means nothing was recorded.
     */
    static String lastError;

    /**
     * Stale when the list was never built or the number of traineddata files now on storage
     * differs from its size, e.g. the list holds eng and deu but deu.traineddata was removed, so
     * count gives 1 against a size of 2.
     */
    public static boolean needsReload(Activity activity) {
        return (languages == null || count(activity) != languages.size());
    }

    // built from "name#code#path"
    public static class LanguagePack {
        public String name;
        public String code;
        public String path;

        /**
         * Splits on '#', so "German#deu#/data" gives name German, code deu and path /data; parts
         * past the third are ignored, so the path itself must not contain '#'.
         */
        public LanguagePack(String str) {
            String[] parts = str.split("#");
            // With fewer than three parts the pack keeps null name, code and path.
            if(parts == null || parts.length < 3) return;
            name = parts[0];
            code = parts[1];
            path = parts[2];
        }
    }

    /** The packs on storage now, counted as scanInstalled lists them. */
    static int count(Activity activity) {
        String dir = Environment.getExternalStorageDirectory().toString() + "/" + MarketConfig.ocrDataFolder;
        int found = 0;
        // Steps through the table a triple at a time; only the first string of each triple names a
        // file.
        for (int i = 0; i < languageTable.length / 3; i++)
            if (new File(dir + "/tessdata/" + languageTable[i * 3] + ".traineddata").exists())
                found++;
        return found;
    }

    /**
     * Builds a fresh list from disk in table order; every pack gets the same path, the data folder
     * that holds tessdata, not the file itself.
     */
    static void scanInstalled(Activity activity) {
        languages = new ArrayList<LanguagePack>();
        dirty = false;
        String dir = Environment.getExternalStorageDirectory().toString() + "/" + MarketConfig.ocrDataFolder;
        int size = languageTable.length / 3;
        for(int i=0; i<size; i++) {
            File f = new File(dir + "/tessdata/" + languageTable[i * 3] + ".traineddata");
            if (!f.exists()) continue;
            // Assembled in the "name#code#path" form the constructor splits, e.g.
            // "English#eng#<storage>/<ocrDataFolder>".
            languages.add(new LanguagePack(languageTable[i * 3 + 1] + "#"
                    + languageTable[i * 3] + "#"
                    + dir));
        }
    }

    /**
     * Any OK result for the language pack request counts as handled and returns true, even when
     * the extra is absent; every other request or result code returns false so the caller can
     * handle it.
     */
    static boolean handleResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if(requestCode == ScanApp.REQUEST_LANGUAGE_PACK && resultCode == Activity.RESULT_OK) {
            String packageName = data.getStringExtra("Name_path");
            if(packageName != null) {
                // The extra must already be in "name#code#path" form; no duplicate check is made,
                // and the next scanInstalled replaces the list anyway.
                languages.add(new LanguagePack(packageName));
            }
            return true;
        }
        return false;
    }

    /**
     * Because scanned packs all share one path, this is the data folder; null when no pack is
     * listed.
     */
    public static String firstPath(Activity activity) {
        return languages.size() > 0 ?  languages.get(0).path : null;
    }

    /**
     * Returns null rather than an empty array when nothing is installed; indexes line up with
     * getCodes, which the uninstall dialog relies on.
     */
    public static CharSequence[] getNames() {
        if(languages == null || languages.size() == 0) return null;
        int size = languages.size();
        CharSequence[] names = new CharSequence[languages.size()];
        for(int i=0; i<size; i++) {
            names[i] = languages.get(i).name;
        }
        return names;
    }

    /**
     * Same order and null rule as getNames, so codes[i] belongs to names[i].
     */
    public static CharSequence[] getCodes() {
        if(languages == null || languages.size() == 0) return null;
        int size = languages.size();
        CharSequence[] codes = new CharSequence[languages.size()];
        for(int i=0; i<size; i++) {
            codes[i] = languages.get(i).code;
        }
        return codes;
    }

    /**
     * The index is read on a background thread, and the choice dialog is built in onPostExecute on
     * the UI thread.
     */
    public static void showInstallDialog(final Activity activity) {
        AsyncTask<Void, Void, String[]> installTask =
                new AsyncTask<Void, Void, String[]>() {
                    @Override
                    protected String[] doInBackground(Void... v) {
                        String[] ss;
                        HttpURLConnection urlConnection = null;
                        try {
                            lastError = null;
                            // Names are appended directly, so ocrServerUrl must already end with a
                            // separator.
                            String url = MarketConfig.ocrServerUrl + "index.txt";
                            URL link = new URL(url);
                            urlConnection = (HttpURLConnection) link.openConnection();
                            urlConnection.setRequestMethod("GET");
                            urlConnection.connect();
                            InputStream inputStream = urlConnection.getInputStream();
                            byte[] buff = new byte[4096];
                            // the whole index, however many reads it arrives in
                            java.io.ByteArrayOutputStream index = new java.io.ByteArrayOutputStream();
                            int read;
                            // Reads until end of stream into a growing buffer, so an index larger
                            // than 4096 bytes is still read whole.
                            while ((read = inputStream.read(buff)) != -1)
                                index.write(buff, 0, read);
                            // Decoded with the platform default charset.
                            String str = index.toString();
                            int size = languageTable.length/3;
                            ArrayList<String> array = new ArrayList<String>();
                            for(int i=0; i<size; i++) {
                                // A plain substring test, so an index that lists only "dan-frak"
                                // also makes Danish match through "dan".
                                if(!str.contains(languageTable[i*3])) continue;
                                array.add(languageTable[i*3+1]);
                            }
                            size = array.size();
                            ss = new String[size];
                            for(int i=0; i<size; i++) {
                                ss[i] = array.get(i);
                            }
                        } catch(Exception e) {
                            // Any failure, including an error status raised by getInputStream,
                            // returns null; onPostExecute then replaces this message with its own.
                            lastError = e.getLocalizedMessage();
                            return null;
                        } finally {
                            // Runs on success and failure alike, releasing the connection once the
                            // index is in memory.
                            if (urlConnection != null)
                                urlConnection.disconnect();
                        }
                        return ss;
                    }

                    @Override
                    protected void onPreExecute() {}

                    @Override
                    protected void onPostExecute(String[] ss) {
                        // Both a failed fetch (null) and an index naming no known language (empty)
                        // end in the same toast.
                        if(languageTable == null || ss == null || ss.length == 0) {
                            lastError = activity.getString(R.string.httpError);
                            Toast.makeText(activity,
                                    lastError, Toast.LENGTH_LONG).show();
                            return;
                        }

                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setTitle(R.string.install_langugepack).setItems(
                                ss,
                                new DialogInterface.OnClickListener() {
                                    // Maps the clicked display name back to its tessdata code;
                                    // display names are unique in the table, so the first match is
                                    // the right one.
                                    public void onClick(DialogInterface dialog, int which) {
                                        String code = null;
                                        int size = languageTable.length/3;
                                        for(int i=0; i<size; i++) {
                                            if (ss[which].equals(languageTable[i * 3 + 1])) {
                                                code = languageTable[i * 3];
                                                break;
                                            }
                                        }
                                        if(code == null)  return;
                                        // When MarketConfig.checkPayment returns true, the
                                        // purchase flow is shown and nothing is downloaded.
                                        if(MarketConfig.checkPayment(activity, R.id.ocr_feature))
                                        {
                                            HelpNavigator.requirePurchase(activity, R.id.ocr_feature);
                                            return;
                                        }
                                        // The archive is named after the tessdata code, e.g.
                                        // "deu.zip".
                                        downloadPack(activity, MarketConfig.ocrServerUrl + code + ".zip");
                                    }
                                });
                        builder.show();
                    }
                };
        installTask.execute();
    }

    final static int BUFFER = 8192;
    /**
     * Extracts every entry below whereToExtract, creating folders as needed and streaming each
     * file through an 8192-byte buffer.
     */
    public static final void unzip(InputStream is, File whereToExtract)
            throws IOException {
        ZipInputStream zis = new ZipInputStream(new BufferedInputStream(is));
        int count;
        byte data[] = new byte[BUFFER];
        ZipEntry ze;
        String basePath = whereToExtract.getCanonicalPath();
        while ((ze = zis.getNextEntry()) != null) {
            File f = new File(whereToExtract, ze.getName());
            String targetPath = f.getCanonicalPath();
            // Rejects any entry whose canonical path leaves the target, e.g. "../x"; the separator
            // suffix keeps a sibling such as "tessdata2/x" from passing as a prefix of "tessdata".
            // Files written before the bad entry stay on disk.
            if (!targetPath.equals(basePath) && !targetPath.startsWith(basePath + File.separator)) {
                zis.close();
                throw new IOException("Zip entry outside target folder: " + ze.getName());
            }
            if (ze.isDirectory()) {
                f.mkdirs();
            }
            else {
                if(!f.getParentFile().exists()) {
                    f.getParentFile().mkdirs();
                }
                BufferedOutputStream dest = new BufferedOutputStream(
                        new FileOutputStream(f));
                // zis.read returns -1 at the end of the current entry, so each file gets only its
                // own entry's bytes.
                while ((count = zis.read(data)) != -1) {
                    dest.write(data, 0, count);
                }
                dest.close();
            }
        }
        zis.close();
    }

    /**
     * Shows a progress dialog, downloads and unpacks on a background thread, then reports the
     * outcome on the UI thread.
     */
    private static void downloadPack(final Activity activity, final String url) {
        AsyncTask<Void, Void, Boolean> downloadTask =
                new AsyncTask<Void, Void, Boolean>() {
                    private ProgressDialog progressDialog;

                    @Override
                    protected void onPreExecute() {
                        progressDialog = ProgressDialog.show(activity, "", activity.getString(R.string.processing), true);
                    }

                    @Override
                    protected void onPostExecute(Boolean result) {finish(result);}

                    // Called from doInBackground; returns false on any failure after recording
                    // why.
                    protected Boolean download(Void... v) {//will run in background thread
                        try {
                            HttpURLConnection urlConnection;
                            lastError = null;
                            URL link = new URL(url);
                            urlConnection = (HttpURLConnection) link.openConnection();
                            urlConnection.setRequestMethod("GET");
                            urlConnection.connect();
                            InputStream inputStream = urlConnection.getInputStream();

                            // Creates the data folder and then tessdata one level at a time,
                            // checking existence again after each attempt.
                            File folder = new File(Environment.getExternalStorageDirectory().toString() + "/" + MarketConfig.ocrDataFolder);
                            if(!folder.exists()) {
                                // mkdir creates only the last level, so the parent must already
                                // exist.
                                if(!folder.mkdir()) {
                                    // Folder failures are reported through ScanApp.lastError
                                    // rather than this class's message, which selects the error
                                    // path in finish.
                                    ScanApp.lastError = ScanApp.ErrorCode.ERROR_FOLDERS;
                                    return false;
                                }
                            }
                            if(!folder.exists()) {
                                ScanApp.lastError = ScanApp.ErrorCode.ERROR_FOLDERS;
                                return false;
                            }

                            folder = new File(Environment.getExternalStorageDirectory().toString() + "/" + MarketConfig.ocrDataFolder + "/tessdata");
                            if(!folder.exists()) {
                                if(!folder.mkdir()) {
                                    ScanApp.lastError = ScanApp.ErrorCode.ERROR_FOLDERS;
                                    return false;
                                }
                            }
                            if(!folder.exists()) {
                                ScanApp.lastError = ScanApp.ErrorCode.ERROR_FOLDERS;
                                return false;
                            }
                            // Entries are placed relative to tessdata, so an entry
                            // "deu.traineddata" lands where count and scanInstalled look.
                            unzip(inputStream, folder);
                            // Rescans on the background thread, replacing the shared list before
                            // finish runs.
                            scanInstalled(activity);
                            return true;
                        } catch(Exception e) {
                            // Other failures keep their message here for the toast in finish.
                            lastError = e.getLocalizedMessage();
                            return false;
                        }
                    }

                    protected void finish(Boolean success) {
                        try {
                            // Any error from dismissing, e.g. once the activity has gone, is
                            // ignored so the outcome is still reported.
                            progressDialog.dismiss();
                        } catch(Throwable e) {}

                        // On success nothing is shown, since the list was already rescanned.
                        if (!success) {
                            // A folder error recorded in ScanApp takes precedence; otherwise the
                            // local message is toasted, with a fixed text when none was recorded.
                            if (ScanApp.lastError != ScanApp.ErrorCode.ERROR_OK) {
                                ScanApp.showError(activity);
                            } else {
                                if (lastError == null || lastError.length() == 0) {
                                    lastError = "Conection error";
                                }
                                Toast.makeText(activity, lastError, Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                    @Override
                    protected Boolean doInBackground(Void... params) {
                        return download(params);
                    }
                };
        downloadTask.execute();
    }

    /**
     * Names and codes are captured once when the dialog opens, so the clicked index always maps to
     * the same pack; nothing is shown when no pack is installed.
     */
    public static void showUninstallDialog(final Activity activity) {
        final CharSequence[] items = getNames();
        if(items == null || items.length == 0) return;
        final CharSequence[] codes = getCodes();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.uninstall_ocr).setItems(
                items,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Deletes first, then rescans so the list matches the disk.
                        deleteLanguage((String)codes[which]);
                        scanInstalled(activity);
                    }
        });
        builder.show();
    }

    /**
     * Removes every file in tessdata whose name starts with the code and a dot, e.g.
     * "deu.traineddata".
     */
    private static void deleteLanguage(String lang) {
        String root = Environment.getExternalStorageDirectory().toString() + "/" + MarketConfig.ocrDataFolder +"/tessdata";
        File dir = new File(root);
        String children[] = dir.list();
        for(String child: children)
        {
            // Only the language's own files: "dan." leaves dan-frak alone.
            if (child.startsWith(lang + ".")) {
                new File(Environment.getExternalStorageDirectory().toString() + "/" + MarketConfig.ocrDataFolder +"/tessdata/" + child).delete();
            }
        }
    }

    /**
     * Returns "" for unknown codes and also for entries whose short code is empty, such as "chr";
     * both "chi_sim" and "chi_tra" give "zh".
     */
    public static String toShortCode(String code) {
        int size = languageTable.length/3;
        for(int i=0; i<size; i++) {
            if(languageTable[i*3].equals(code)) return languageTable[i*3+2];
        }
        return "";
    }
    /**
     * Returns "" when the code is not in the table.
     */
    public static String toDisplayName(String code) {
        int size = languageTable.length/3;
        for(int i=0; i<size; i++) {
            if(languageTable[i*3].equals(code)) return languageTable[i*3+1];
        }
        return "";
    }
}
