/*
 * Reads projects saved in an older binary layout so they can be turned into Document objects. The
 * constructor opens the file, readHeader reads the project fields and returns a page count, and
 * one LegacyPage per page then reads its fields from the same channel, so the order of reads is
 * the file format. Read errors never throw; they set the static failed flag shared by every
 * instance, which convertAll checks before deleting the old folder. offerConversion asks the user
 * once, and convertAll converts on a worker thread and reports back through a Handler.
 */
package jalveno.scan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Point;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Date;

public class LegacyProject
{
    /**
     * Set by any read error in any project or page and cleared only at the start of
     * offerConversion, so one bad file blocks deleting the old folder.
     */
    static boolean failed = false;
    /**
     * Mirrors the dialog checkbox; being static, it keeps its value for later dialogs in the same
     * process and preselects the box.
     */
    static boolean deleteOld = false;
    String projectName;
    long timestamp;
    boolean autoRotate;
    int rotation;
    /**
     * Filled only for version above 1 with a non-zero order count; null otherwise.
     */
    ArrayList<Integer> pageOrder;
    ArrayList<LegacyPage> pages;

    /**
     * Reads one page record: title length and chars, image path length and chars, four x/y int
     * pairs, then a rotation int.
     */
    class LegacyPage
    {
        Point[] corners = new Point[4];
        float rotation = 0.0f;
        String title;
        String imagePath;

        public LegacyPage(FileChannel fc)
        {
            try
            {
                ByteBuffer fl = ByteBuffer.allocate(4);
                // FileChannel.read may fill the buffer only partly, so it loops until full;
                // reaching end of file first throws EOFException, caught below.
                while (true)
                {
                    if (fl.remaining() <= 0)
                        break;
                    if (fc.read(fl) == -1)
                        throw new EOFException();
                }
                ((Buffer) fl).position(0);
                int size = fl.getInt();
                // Lengths count chars and each char takes two bytes in the buffer's default
                // big-endian order, so a length of 5 reads 10 bytes; a negative length makes
                // allocate throw, which also sets failed.
                ByteBuffer str = ByteBuffer.allocate(size * 2);
                while (true)
                {
                    if (str.remaining() <= 0)
                        break;
                    if (fc.read(str) == -1)
                        throw new EOFException();
                }
                ((Buffer) str).position(0);
                char[] cc = new char[size];
                for (int i = 0; i < size; i++)
                    cc[i] = str.getChar();
                title = new String(cc);
                ((Buffer) fl).position(0);
                while (true)
                {
                    if (fl.remaining() <= 0)
                        break;
                    if (fc.read(fl) == -1)
                        throw new EOFException();
                }
                ((Buffer) fl).position(0);
                size = fl.getInt();
                str = ByteBuffer.allocate(size * 2);
                while (true)
                {
                    if (str.remaining() <= 0)
                        break;
                    if (fc.read(str) == -1)
                        throw new EOFException();
                }
                ((Buffer) str).position(0);
                cc = new char[size];
                for (int i = 0; i < size; i++)
                    cc[i] = str.getChar();
                imagePath = new String(cc);
                // Four corners times two ints times four bytes gives 32 bytes.
                str = ByteBuffer.allocate(4*8);
                ((Buffer) str).position(0);
                while (true)
                {
                    if (str.remaining() <= 0)
                        break;
                    if (fc.read(str) == -1)
                        throw new EOFException();
                }
                ((Buffer) str).position(0);
                for (int i = 0; i < 4; i++)
                {
                    corners[i] = new Point();
                    corners[i].x = str.getInt();
                    corners[i].y = str.getInt();
                }
                ((Buffer) fl).position(0);
                while (true)
                {
                    if (fl.remaining() <= 0)
                        break;
                    if (fc.read(fl) == -1)
                        throw new EOFException();
                }
                ((Buffer) fl).position(0);
                // Stored as an int and widened into the float field, so it never carries a
                // fraction.
                rotation = fl.getInt();
            }
            catch (Exception e)
            {
                // Fields read so far stay set and the rest keep their defaults; the caller still
                // adds the page.
                failed = true;
            }
        }
    }

    /**
     * Reads the header and then exactly that many pages in sequence from one channel.
     */
    public LegacyProject(String path)
    {
        try
        {
            File f = new File(path);
            FileInputStream fis = new FileInputStream(f);
            FileChannel fc = fis.getChannel();
            int pageNo = readHeader(fc);
            pages = new ArrayList<LegacyPage>();
            for (int i=0; i<pageNo; i++)
            {
                pages.add(new LegacyPage(fc));
            }
            fc.close();
            fis.close();
        }
        catch (Exception e)
        {
            // For example a missing file; pages then stays null if the failure came before the
            // list was created.
            failed = true;
        }
    }

    // header: version, [timestamp, name length], name, page count, [extras]; returns the page count
    private int readHeader(FileChannel fc)
    {
        try
        {
            ByteBuffer fl = ByteBuffer.allocate(4);
            while (true)
            {
                if (fl.remaining() <= 0)
                    break;
                // A file with no bytes returns 0 pages without setting failed, unlike a file cut
                // short later.
                if (fc.read(fl) == -1)
                    return 0;
            }
            ((Buffer) fl).position(0);
            int version = fl.getInt();
            int size;
            // When the first int is below 1, it doubles as the name length and the timestamp is
            // taken from the current time.
            if (version >= 1)
            {
                ByteBuffer ll = ByteBuffer.allocate(8);
                while (ll.remaining() > 0)
                    if (fc.read(ll) == -1) throw new EOFException();
                ((Buffer) ll).position(0);
                timestamp = ll.getLong();

                ((Buffer) fl).position(0);
                while (fl.remaining() > 0)
                    if (fc.read(fl) == -1) throw new EOFException();
                ((Buffer) fl).position(0);
                size = fl.getInt();
            }
            else
            {
                timestamp = new Date().getTime();
                size = version;
            }
            ByteBuffer str = ByteBuffer.allocate(size * 2);
            while (str.remaining() > 0)
                if (fc.read(str) == -1) throw new EOFException();
            ((Buffer) str).position(0);
            char[] cc = new char[size];
            for (int i = 0; i < size; i++)
                cc[i] = str.getChar();
            projectName = new String(cc);
            ((Buffer) fl).position(0);
            while (fl.remaining() > 0)
                if (fc.read(fl) == -1) throw new EOFException();
            ((Buffer) fl).position(0);
            int pageNo = fl.getInt();
            // Version 1 ends after the page count; only later versions carry the extras.
            if (version > 1)
            {
                // page order, after autoRotate and rotation
                ((Buffer) fl).position(0);
                while (fl.remaining() > 0)
                    if (fc.read(fl) == -1) throw new EOFException();
                ((Buffer) fl).position(0);
                size = fl.getInt();
                // A count of 0 means neither the rotation flags nor an order follow.
                if (size != 0)
                {
                    ((Buffer) fl).position(0);
                    while (fl.remaining() > 0)
                        if (fc.read(fl) == -1) throw new EOFException();
                    ((Buffer) fl).position(0);
                    if (fl.getInt() != 0)
                        autoRotate = true;
                    else
                        autoRotate = false;

                    ((Buffer) fl).position(0);
                    while (fl.remaining() > 0)
                        if (fc.read(fl) == -1) throw new EOFException();
                    ((Buffer) fl).position(0);
                    rotation = fl.getInt();

                    pageOrder = new ArrayList<Integer>();
                    for (int j=0; j < size; j++)
                    {
                        ((Buffer) fl).position(0);
                        while (fl.remaining() > 0)
                            if (fc.read(fl) == -1) throw new EOFException();
                        ((Buffer) fl).position(0);
                        // Values are kept as read and are not checked against pageNo.
                        pageOrder.add(fl.getInt());
                    }
                }
            }
            return pageNo;
        }
        catch (Exception e)
        {
            // The constructor then reads no pages, since 0 is returned.
            failed = true;
        }
        return 0;
    }

    /**
     * Marks the check done before looking at the folder, so the offer is made at most once even
     * when no projects exist or the user declines.
     */
    public static void offerConversion(final Activity activity)
    {
        if(Prefs.isOldProjectsChecked(activity)) return;
        // Starts a new run with no recorded read errors.
        LegacyProject.failed = false;
        Prefs.markOldProjectsChecked(activity);
        String path = Environment.getExternalStorageDirectory().toString() + "/MDScan/Projects";
        File dir = new File(path);
        if (!dir.exists())
            return;
        String[] names = dir.list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                // Uses contains rather than a suffix test, so a name like "a.mds.bak" is also
                // picked up.
                return filename.contains(".mds");
            }
        });
        if(names.length == 0) return;

        //show confirmation dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getString(R.string.convertold));
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        // 8 dp converted to pixels, e.g. 16 px at density 2.0; the bottom padding is half that.
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, activity.getResources().getDisplayMetrics());
        layout.setPadding(margin, 0, margin, margin/2);
        CheckBox cb = new CheckBox(activity);
        cb.setText(R.string.deleteold);
        cb.setChecked(deleteOld);
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked)
            {
                deleteOld = isChecked;
            }
        });
        layout.addView(cb);
        builder.setView(layout);
        builder.setPositiveButton(activity.getString(android.R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                convertAll(activity);
            }
        });
        builder.setNegativeButton(activity.getString(android.R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Lists the folder again rather than reusing the dialog's list, then converts every match off
     * the UI thread.
     */
    static void convertAll(final Activity activity)
    {

        String path = Environment.getExternalStorageDirectory().toString() + "/MDScan/Projects";
        final String finalPath = path;
        File dir = new File(path);
        if (!dir.exists())
            return;
        final String[] names = dir.list(new FilenameFilter() {

            @Override
            public boolean accept(File dir, String filename)
            {
                return filename.contains(".mds");
            }
        });
        final int length = names.length;
        if(length == 0) return;
        final ProgressDialog progressDialog = ProgressDialog.show(activity, "", activity.getString(R.string.processing), true);

        // Created on the calling thread, the UI thread when reached from the dialog, so
        // handleMessage runs there and may touch views.
        final Handler handler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                progressDialog.dismiss();
                // the host's folders and documents show the converted projects
                DocsListFragment list = (DocsListFragment) ((android.support.v4.app.FragmentActivity) activity)
                        .getSupportFragmentManager().findFragmentById(R.id.docs_container);
                if (list != null && list.docsAdapter != null) {
                    list.docsAdapter.refresh();
                    list.notifyFoldersActivity();
                }
                // Removes the whole MDScan folder, not just Projects, and only when the box was
                // ticked and no project or page failed to read.
                if(deleteOld && ! failed) {
                        HelpNavigator.deleteRecursively(new File(Environment.getExternalStorageDirectory().toString() + "/MDScan"));
                }
            }
        };

        new Thread()
        {
            public void run()
            {
                for(int i=0; i<length; i++)
                {
                    // Every project is turned into a Document and saved, even one whose read set
                    // failed.
                    LegacyProject p = new LegacyProject(finalPath + "/" + names[i]);
                    Document d = new Document(activity, p);
                    d.save();
                }
                // Sent once after all projects are saved, closing the progress dialog.
                handler.sendEmptyMessage(0);
            };
        }.start();
    }
}
