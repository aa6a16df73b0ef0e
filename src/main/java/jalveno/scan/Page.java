/*
 * Represents one scanned page as a folder under a base directory. The folder holds shot.jpg and
 * page.jpg, a cached icon.jpg, page.dat (corners, rotation and queue settings), single-step undo
 * and redo copies (bu.jpg, redo.jpg), and the OCR outputs page.txt, page.html and page.ocr. A page
 * is built in one of two ways: it reads an existing folder's page.dat, or it claims a fresh PageN
 * folder and copies images into it. savePageData writes exactly the layout that the reading
 * constructor parses. runOcr runs Tesseract on page.jpg and writes a binary list of word boxes,
 * which drawOcrText later reads back to place text in a PageGenerator; ocrState is shared with the
 * recognizer for word count and status.
 */
package jalveno.scan;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.ExifInterface;

import com.googlecode.tesseract.android.ResultIterator;
import com.googlecode.tesseract.android.TessBaseAPI;
import com.galdatec.generator.PageGenerator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Every file path is built as baseDir/pageName/…, so pageName must be set before any file method
 * is used. When folder setup fails, pageName stays null and the constructors set ScanApp.lastError
 * to ERROR_FOLDERS.
 */
public class Page
{
    private String pageName;
    /**
     * Always four points, in the same order as the default quad (0,0), (10000,0), (10000,10000),
     * (0,10000), which isDefaultCorners and resetCorners use.
     */
    private Point [] corners;
    /**
     * Held as a float but written to page.dat as an int, so a fractional part does not survive a
     * save and reload.
     */
    private float rotation;
    private int queued; // flag if the page waits to be processed with preset and autoCrop
    /**
     * preset and autoCrop are set together by queue() and stored in page.dat after queued.
     */
    private int preset;
    private int autoCrop;
    private String baseDir;
    /**
     * Index 0 holds the word count of the last successful runOcr and index 1 holds the status set
     * by setOcrStatus. The whole array is handed to baseApi.recognize, which receives it during
     * the run, and runOcr returns early whenever index 1 is nonzero.
     */
    private int [] ocrState=new int[2];
    /**
     * Package-private overlay image; applyOverlay updates it and flattenOverlay draws it into
     * page.jpg and then drops it.
     */
    SignatureImage overlay;
    /**
     * When true, saveBitmap writes a grayscale version. For page.jpg (not shot.jpg), loadBitmap
     * turns this on when the loaded image is grayscale.
     */
    private boolean inverted;

    /**
     * Leaves pageName, baseDir and the four corner entries null; isDefaultCorners and resetCorners
     * refill a null first corner.
     */
    private Page()
    {
        corners=new Point[4];
        rotation=0;
        queued=0;
        preset=0;
        autoCrop=0;
        ocrState[0]=ocrState[1]=0;
        overlay=null;
        inverted=false;
    }

    /**
     * Loads an existing page from baseDir/name/page.dat. The defaults set first remain in place
     * for any field the file does not reach.
     */
    public Page(String basePath, String name)
    {
        corners=new Point[4];
        rotation=0;
        queued=0;
        preset=0;
        autoCrop=0;
        ocrState[0]=ocrState[1]=0;
        overlay=null;
        inverted=false;

        pageName=name;
        baseDir=basePath;

        // The default quad stays if page.dat is missing or shorter than 32 bytes, because corners
        // are replaced only after the full corner block has been read.
        corners[0]=new Point(0,0);
        corners[1]=new Point(10000,0);
        corners[2]=new Point(10000,10000);
        corners[3]=new Point(0,10000);

        // lastError becomes ERROR_OK as soon as the name is non-empty, even if page.dat later
        // fails to open or is short.
        if (pageName!=null&&pageName.length()!=0)
        {
            ScanApp.lastError=ScanApp.ErrorCode.ERROR_OK;
        }
        else
        {
            ScanApp.lastError=ScanApp.ErrorCode.ERROR_FOLDERS;
            return;
        }

        File pageDataFile=new File(baseDir+"/"+name+"/page.dat");

        FileInputStream fileInputStream=null;
        FileChannel fc=null;

        try
        {
            fileInputStream=new FileInputStream(pageDataFile);
            fc=fileInputStream.getChannel();

            // 32 bytes = 4 corners × (x,y) × 4-byte big-endian ints, in the order savePageData
            // writes them.
            ByteBuffer byteBuffer=ByteBuffer.allocate(32);
            int pc=4;

            byteBuffer.position(0);
            // A channel read can return fewer bytes than asked, so the loop repeats until the
            // buffer is full. A result of -1 means the file ended, and the constructor returns
            // with the fields read so far.
            while (byteBuffer.remaining()>0)
            {
                if (fc.read(byteBuffer)==-1)
                {
                    return;
                }
            }

            byteBuffer.position(0);

            for (int i=0;i<pc;i++)
            {
                corners[i]=new Point();
                corners[i].x=byteBuffer.getInt();
                corners[i].y=byteBuffer.getInt();
            }

            // A 4-byte buffer is reused for each remaining int field: rotation, queued, preset,
            // autoCrop.
            byteBuffer=ByteBuffer.allocate(4);
            byteBuffer.position(0);

            while (byteBuffer.remaining()>0)
            {
                if (fc.read(byteBuffer)==-1)
                {
                    return;
                }
            }

            byteBuffer.position(0);
            rotation=byteBuffer.getInt();

            // getInt leaves the position at 4, where remaining() is 0. Without this reset the next
            // loop would read nothing and reuse the rotation bytes.
            byteBuffer.position(0);

            boolean failed=false;

            while (byteBuffer.remaining()>0)
            {
                if (fc.read(byteBuffer)==-1)
                {
                    failed=true;
                    break;
                }
            }

            // If the file ends after the rotation, there is no queue data, so the page is treated
            // as not queued and preset and autoCrop stay 0.
            if (failed)
            {
                queued=0;
            }
            else
            {
                byteBuffer.position(0);
                queued=byteBuffer.getInt();

                byteBuffer.position(0);

                while (byteBuffer.remaining()>0)
                {
                    if (fc.read(byteBuffer)==-1)
                    {
                        break;
                    }
                }

                byteBuffer.position(0);
                preset=byteBuffer.getInt();

                byteBuffer.position(0);

                while (byteBuffer.remaining()>0)
                {
                    if (fc.read(byteBuffer)==-1)
                    {
                        break;
                    }
                }

                byteBuffer.position(0);
                autoCrop=byteBuffer.getInt();
            }

            fc.close();
            fileInputStream.close();
        }
        catch (Exception e)
        {
            // Any I/O or parse error keeps whatever fields were filled before it, with defaults
            // for the rest.
            return;
        }
        finally
        {
            // closeStreams runs on every exit, including the early returns on a short file and the
            // exception path.
            HelpNavigator.closeStreams(fileInputStream);
        }
    }

    /**
     * Creates a new PageN folder under basePath, copies the two given images into it as shot.jpg
     * and page.jpg, and takes over the given corners and rotation. Nothing is written to page.dat
     * here.
     */
    public Page(String basePath, String shotSrcFile, String pageSrcFile, Point [] corners,
                         float rotation)
    {
        this.corners=new Point[4];
        this.rotation=0;
        queued=0;
        preset=0;
        autoCrop=0;
        ocrState[0]=ocrState[1]=0;
        overlay=null;
        inverted=false;

        // createPageFolder sets baseDir and sets pageName only when mkdirs succeeds, so a null
        // pageName here means no folder was made.
        createPageFolder(basePath);

        if (pageName!=null&&pageName.length()!=0)
        {
            ScanApp.lastError=ScanApp.ErrorCode.ERROR_OK;
        }
        else
        {
            ScanApp.lastError=ScanApp.ErrorCode.ERROR_FOLDERS;
            return;
        }

        String pagePathP=baseDir+"/"+pageName+"/";

        HelpNavigator.copyFile(shotSrcFile,pagePathP+"shot.jpg");
        HelpNavigator.copyFile(pageSrcFile,pagePathP+"page.jpg");
        this.rotation=rotation;

        // Each non-null corner is copied into a new Point, so later edits to the caller's array or
        // points do not change this page. A null array gives the default quad.
        if (corners!=null)
        {
            for (int i=0;i<4;i++)
            {
                if (corners[i]!=null)
                {
                    this.corners[i]=new Point(corners[i]);
                }
            }
        }
        else
        {
            this.corners[0]=new Point(0,0);
            this.corners[1]=new Point(10000,0);
            this.corners[2]=new Point(10000,10000);
            this.corners[3]=new Point(0,10000);
        }
    }

    /**
     * Creates a new page from a single image file. The corrected copy becomes both shot.jpg and
     * page.jpg, with default corners and no rotation.
     */
    public Page(String basePath, String shotSrcFile, boolean moveShot)
    {
        corners=new Point[4];
        rotation=0;
        queued=0;
        preset=0;
        autoCrop=0;
        ocrState[0]=ocrState[1]=0;
        overlay=null;
        inverted=false;

        createPageFolder(basePath);

        corners[0]=new Point(0,0);
        corners[1]=new Point(10000,0);
        corners[2]=new Point(10000,10000);
        corners[3]=new Point(0,10000);

        if (pageName!=null&&pageName.length()!=0)
        {
            ScanApp.lastError=ScanApp.ErrorCode.ERROR_OK;
        }
        else
        {
            ScanApp.lastError=ScanApp.ErrorCode.ERROR_FOLDERS;
            return;
        }

        rotation=0;

        String pagePathP=baseDir+"/"+pageName+"/";

        HelpNavigator.copyFile(shotSrcFile,pagePathP+"shot.jpg");

        // Orientation is fixed on the copied shot before page.jpg is made from it, so both files
        // share the same upright pixels.
        HelpNavigator.fixOrientation(pagePathP+"shot.jpg");

        HelpNavigator.copyFile(pagePathP+"shot.jpg",pagePathP+"page.jpg");

        // Deleting the source only after both copies turns the copy into a move.
        if (moveShot)
        {
            File old=new File(shotSrcFile);
            old.delete();
        }
    }

    public void setInverted(boolean o)
    {
        inverted=o;
    }

    public boolean getInverted()
    {
        return inverted;
    }

    ////////////////////////////////////////

    private void createPageFolder(String basePath)
    {
        // Finds the lowest free PageN name by probing Page0, Page1, … in turn. For example, with
        // Page0 and Page1 present, Page0 and Page1 exist, Page2 does not, and the loop stops with
        // cur=3 and fn "Page2". If mkdirs then fails, pageName keeps its previous value, which is
        // null in every constructor.
        baseDir=basePath;
        String fn;
        File folder;
        int cur=0;

        // find the first PageN folder name that is not taken yet
        do
        {
            fn="Page"+Integer.toString(cur);
            String fullPath=basePath+"/"+fn;
            folder=new File(fullPath);
            cur++;
        }
        while (folder.exists());

        if (folder.mkdirs())
        {
            pageName=fn;
        }
    }

    ///////////////////////////////////////

    public Page(String basePath, Page src)
    {
        // Duplicates src into a new PageN folder under basePath: shot.jpg, page.jpg, the corners
        // (copied point by point) and the rotation. src's queue settings, inverted flag and OCR
        // files are not carried over.
        this (basePath,src.getShotPath(),src.getPagePath(),src.corners,src.rotation);
    }

    ///////////////////////////////////////////////

    public boolean savePageData()
    {
        // Returns true only after all 48 bytes are written and both streams are closed. Any
        // exception is swallowed and yields false, and no error code is set for it.
        boolean retValue=false;

        if (pageName!=null&&pageName.length()!=0)
        {
            ScanApp.lastError=ScanApp.ErrorCode.ERROR_OK;
        }
        else
        {
            ScanApp.lastError=ScanApp.ErrorCode.ERROR_FOLDERS;
            return retValue;
        }

        File pageDataFile=new File(baseDir+"/"+pageName+"/page.dat");

        FileOutputStream fileOutputStream=null;
        FileChannel fc=null;

        try
        {
            fileOutputStream=new FileOutputStream(pageDataFile);
            fc=fileOutputStream.getChannel();

            // page.dat is 48 bytes: four corners as x,y int pairs (32 bytes), then rotation,
            // queued, preset and autoCrop as ints. All values are big-endian, because ByteBuffer is
            // big-endian by default. The reading constructor expects exactly this order.
            ByteBuffer byteBuffer=ByteBuffer.allocateDirect(48);

            for (int i=0;i<4;i++)
            {
                byteBuffer.putInt(corners[i].x);
                byteBuffer.putInt(corners[i].y);
            }

            // The cast drops any fraction, for example 89.7 is stored as 89.
            byteBuffer.putInt((int)rotation);
            byteBuffer.putInt(queued);
            byteBuffer.putInt(preset);
            byteBuffer.putInt(autoCrop);

            // The buffer was filled exactly to its 48-byte capacity, so rewinding to 0 exposes all
            // of it to write.
            byteBuffer.position(0);

            fc.write(byteBuffer);

            fc.close();

            fileOutputStream.flush();
            fileOutputStream.close();
            retValue=true;
        }
        catch (Exception e)
        {
        }

        return retValue;
    }

    /**
     * Writes pageName as a 4-byte length followed by one 2-byte big-endian UTF-16 unit per char;
     * readString reads this format back. For example, "Page12" takes 4 + 6×2 = 16 bytes.
     * IOException is passed on to the caller.
     */
    public void writeName(FileChannel fc) throws IOException
    {
        ByteBuffer byteBuffer=ByteBuffer.allocateDirect(pageName.length()*2+4);
        int len=pageName.length();

        byteBuffer.putInt(len);
        char [] chars=new char[len];
        pageName.getChars(0,len,chars,0);

        for (int i=0;i<len;i++)
        {
            byteBuffer.putChar(chars[i]);
        }

        byteBuffer.position(0);
        fc.write(byteBuffer);
    }

    /**
     * Reads one length-prefixed UTF-16 string written by writeName and advances the channel past
     * it. It returns null if the channel ends before the length or before all chars arrive, and
     * also on IOException.
     */
    public static String readString(FileChannel fc)
    {
        String retVal=null;

        try
        {
            ByteBuffer byteBuffer=ByteBuffer.allocate(4);
            byteBuffer.position(0);

            while (byteBuffer.remaining()>0)
            {
                if (fc.read(byteBuffer)==-1)
                {
                    return retVal;
                }
            }

            byteBuffer.position(0);
            int len=byteBuffer.getInt();

            byteBuffer=ByteBuffer.allocate(len*2);
            while (byteBuffer.remaining()>0)
            {
                if (fc.read(byteBuffer)==-1)
                {
                    return retVal;
                }
            }

            byteBuffer.position(0);
            char [] chars=new char[len];

            for (int i=0;i<len;i++)
            {
                chars[i]=byteBuffer.getChar();
            }

            retVal=new String(chars);
        }
        catch (IOException e)
        {
        }

        return retVal;
    }

    /**
     * baseDir here is a full page folder path ending in "/". A cached icon.jpg is returned as is.
     * Otherwise page.jpg is scaled to fit a square box and saved as icon.jpg at JPEG quality 95
     * for the next call.
     */
    private static Bitmap createIcon(String baseDir)
    {
        String iconFileName=baseDir+"icon.jpg";

        File iconFile=new File(iconFileName);

        if (iconFile.exists())
        {
            return BitmapFactory.decodeFile(iconFileName);
        }

        String filename=baseDir+"page.jpg";

        Bitmap dst=null;

        // The box side is 128 scaled by screen density and rounded, for example density 2.0 gives
        // (int)256.5 = 256.
        int w=(int)(128*ScanApp.getDensity()+0.5f),h=(int)(128*ScanApp.getDensity()+0.5f);
        Bitmap src;

        try
        {
            src=BitmapFactory.decodeFile(filename);
        }
        catch (Throwable t)
        {
            return dst;
        }
        // An image that doesn't decode (cut off, or still being written) gives no bitmap.
        if (src==null)
            return dst;
        int dw=src.getWidth(), dh=src.getHeight();

        float scale;

        // Cross-multiplying compares the aspect ratios without division: dw*h > dh*w means the
        // image is wider than the box, so width sets the scale. For example, 1000×2000 in a 256
        // box gives 1000·256 < 2000·256, so scale = 256/2000 = 0.128 and the icon is 128×256.
        if (dw*h>dh*w)
        {
            scale=(float)w/(float)dw;
        }
        else
        {
            scale=(float)h/(float)dh;
        }

        dst=Bitmap.createBitmap((int)(dw*scale),(int)(dh*scale),Bitmap.Config.ARGB_8888);
        Canvas canvas1=new Canvas(dst);
        Paint paint1=new Paint();
        paint1.setFilterBitmap(true);
        paint1.setAntiAlias(true);
        canvas1.drawBitmap(src,new Rect(0,0,dw,dh),new Rect(0,0,(int)(dw*scale),
                                                            (int)(dh*scale)),paint1);

        // dst is a fresh bitmap, so the full-size decode can be freed at once.
        if (src!=dst) src.recycle();

        try
        {
            FileOutputStream fileOutputStream;
            fileOutputStream=new FileOutputStream(iconFile);
            dst.compress(Bitmap.CompressFormat.JPEG,95,fileOutputStream);
            fileOutputStream.close();
        }
        catch (Exception e)
        {
            // If writing icon.jpg fails, the drawn icon is discarded and null is returned.
            dst=null;
        }


        return dst;
    }

    /**
     * Builds the page folder path from the projects folder, project, document and page names, with
     * a trailing slash as createIcon expects.
     */
    public static Bitmap loadIcon(Activity context, String baseDir, String documentPath,
                                  String pagePath)
    {
        return createIcon(ScanApp.getProjectsFolder(context)+"/"+baseDir+"/"+documentPath+"/"+
                          pagePath+"/");
    }

    /**
     * Size of page.jpg in bytes, or 0 when the file does not exist.
     */
    public long getPageSize()
    {
        long pageSize=0;
        String filename=baseDir+"/"+pageName+"/page.jpg";
        File file=new File(filename);
        if (!file.exists()) return pageSize;

        pageSize=file.length();
        return pageSize;
    }

    public Bitmap getIcon()
    {
        return createIcon(baseDir + "/" + pageName + "/");
    }

    public String getPagePath()
    {
        return baseDir+"/"+pageName+"/page.jpg";
    }

    public String getShotPath()
    {
        return baseDir+"/"+pageName+"/shot.jpg";
    }

    public String getTextPath()
    {
        return baseDir + "/" + pageName + "/page.txt";
    }

    public String getHtmlPath()
    {
        return baseDir + "/" + pageName + "/page.html";
    }

    public String getOcrPath()
    {
        return baseDir+"/"+pageName+"/page.ocr";
    }

    /**
     * Below 1024 KB the text is in KB, otherwise in MB, with 0.009 added before two-decimal
     * formatting. For example, 1536000 bytes → 1500 KB → 1.4648 MB → 1.4738 → "1.47MB".
     * String.format uses the default locale, so the decimal separator follows it.
     */
    String getSizeText()
    {
        long sz=getPageSize();
        float szf=(float)sz; // size in bytes

        szf/=1024; // size in kilobytes

        String szText;

        if (szf/1024<1)  // size is less than a megabyte
        {
            szText=String.format("%.2fKB",szf+0.009);
        }
        else
        {
            szText=String.format("%.2fMB",szf/1024+0.009);
        }

        return szText;
    }

    /**
     * Loads shot.jpg or page.jpg, turns it upright by its EXIF orientation tag, then converts it
     * to the pixel format chosen in Prefs. It returns null if the file is missing or loading
     * throws or runs out of memory. A failed rotation or conversion keeps the bitmap from the step
     * before.
     */
    private Bitmap loadBitmap(Context context, boolean shot, boolean scale)
    {
        Bitmap bitmap=null;
        Bitmap tmp=null;
        String filename;
        Config cfg;

        try
        {
            if (shot)
            {
                filename=getShotPath();
            }
            else
            {
                filename=getPagePath();
            }

            File file=new File(filename);
            if (!file.exists())
            {
                return bitmap;
            }

            bitmap=HelpNavigator.loadBitmap(context,filename,scale);

            // Detection runs only while inverted is false, so once a grayscale page has turned it
            // on, this call never turns it off.
            if (!shot&&!inverted)
            {
                inverted=HelpNavigator.isGrayscale(bitmap);
            }

            // The loop runs once; break leaves it early when the EXIF data can't be read, skipping
            // rotation but still reaching the format step.
            for (;;) // hack to prevent using goto
            {
                int orientation;

                try
                {
                    ExifInterface ei=new ExifInterface(filename);
                    // A missing tag defaults to 1 (normal), which the switch maps to 0 degrees.
                    orientation=ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,1);
                }
                catch (Exception e)
                {
                    break;
                }
                catch (OutOfMemoryError error)
                {
                    break;
                }

                float degrees;
                switch (orientation)
                {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                    {
                        degrees=90;
                    }
                    break;

                    case ExifInterface.ORIENTATION_ROTATE_180:
                    {
                        degrees=180;
                    }
                    break;

                    case ExifInterface.ORIENTATION_ROTATE_270:
                    {
                        degrees=270;
                    }
                    break;

                    default:
                    {
                        degrees=0;
                    }
                    break;
                }

                try
                {
                    if (degrees!=0)
                    {
                        Matrix m=new Matrix();
                        // createBitmap with this matrix sizes the result to the rotated bounds, so
                        // 90 and 270 degrees swap width and height.
                        m.postRotate(degrees,0,0);
                        tmp=Bitmap.createBitmap(bitmap,0,0,bitmap.getWidth(),bitmap.getHeight(),
                                                m,true);
                        // The source is recycled only after the rotated copy exists; if
                        // createBitmap throws, the unrotated bitmap is kept.
                        bitmap.recycle();
                        bitmap=tmp;
                    }
                }
                catch (Exception e)
                {
                }
                catch (OutOfMemoryError error)
                {
                }

                break; // "goto cfg;"
            }

            // The 24-bit preference picks ARGB_8888; otherwise the 16-bit RGB_565 is used.
            if (Prefs.isUse24Bit(context))
            {
                cfg=Config.ARGB_8888;
            }
            else
            {
                cfg=Config.RGB_565;
            }

            // A bitmap already in the target format is returned without a copy.
            if (bitmap.getConfig()==cfg)
            {
                return bitmap;
            }

            try
            {
                tmp=bitmap.copy(cfg,true);
                bitmap.recycle();
                bitmap=tmp;
            }
            catch (Exception e)
            {
            }
            catch (OutOfMemoryError error)
            {
            }
        }
        catch (Exception e)
        {
            return null;
        }
        catch (OutOfMemoryError error)
        {
            return null;
        }

        return bitmap;
    }

    /**
     * Synchronized on this Page, as are saveBitmap and saveShot, so loading and saving through the
     * same object do not overlap.
     */
    public synchronized Bitmap loadPageBitmap(Context context, boolean scale)
    {
        return loadBitmap(context,false,scale);
    }

    public Bitmap loadShotBitmap(Context context, boolean scale)
    {
        return loadBitmap(context,true,false);
    }

    /**
     * Returns the internal array itself, so a caller's changes alter this page and are written by
     * the next savePageData.
     */
    public Point[] getCorners()
    {
        return corners;
    }

    /**
     * Removes the whole page folder from disk and then drops this page from ItemList.
     */
    public void deletePage()
    {
        HelpNavigator.deletePath(baseDir+"/"+pageName);
        ItemList.removeItem(this);
    }

    /**
     * Copies the first four points of c into new Point objects; c must hold at least four non-null
     * entries.
     */
    public void setCorners(Point [] c)
    {
        for (int i=0;i<4;i++)
        {
            corners[i]=new Point(c[i]);
        }
    }

    /**
     * A missing array or first corner is filled with the default quad and counts as default.
     */
    public boolean isDefaultCorners()
    {
        if (corners==null||corners[0]==null)
        {
            if (corners==null) corners=new Point[4];
            corners[0]=new Point(0,0);
            corners[1]=new Point(10000,0);
            corners[2]=new Point(10000,10000);
            corners[3]=new Point(0,10000);
            return true;
        }

        boolean r=true;

        // Every coordinate must match the default exactly; any single difference makes the result
        // false.
        if (corners[0].x!=0||corners[0].y!=0||corners[1].x!=10000||corners[1].y!=0||
            corners[2].x!=10000||corners[2].y!=10000||corners[3].x!=0||corners[3].y!=10000)
        {
            r=false;
        }

        return r;
    }

    /**
     * Existing Point objects are changed in place, so any Point taken earlier from getCorners sees
     * the reset.
     */
    public void resetCorners()
    {
        if (corners==null||corners[0]==null)
        {
            if (corners==null) corners=new Point[4];
            corners[0]=new Point(0,0);
            corners[1]=new Point(10000,0);
            corners[2]=new Point(10000,10000);
            corners[3]=new Point(0,10000);
            return;
        }

        corners[0].x=0;
        corners[0].y=0;
        corners[1].x=10000;
        corners[1].y=0;
        corners[2].x=10000;
        corners[2].y=10000;
        corners[3].x=0;
        corners[3].y=10000;
    }

    /**
     * Writes bitmap as page.jpg, first applying the watermark if asked and turning it grayscale if
     * inverted is set. It then deletes the stale icon, rewrites page.dat and, if makeIcon is set,
     * writes a new icon.jpg at quality 85. All exceptions are swallowed.
     */
    public synchronized void saveBitmap(Bitmap bitmap, int jpegQuality, boolean makeIcon,
                                        boolean watermark)
    {
        try
        {
            if (watermark)
            {
                new Watermark(bitmap);
            }

            Bitmap toSave;

            // makeGrayscale returns a separate bitmap that this method recycles, while the
            // caller's bitmap is never recycled here.
            if (inverted)
            {
                toSave=HelpNavigator.makeGrayscale(bitmap);
            }
            else
            {
                toSave=bitmap;
            }

            if (toSave!=null)
            {
                FileOutputStream fileOutputStream=new FileOutputStream(getPagePath());
                // If compression fails, the method returns before the icon or page.dat is touched.
                if (!toSave.compress(CompressFormat.JPEG,jpegQuality,fileOutputStream))
                {
                    if (toSave!=bitmap)
                    {
                        toSave.recycle();
                    }
                    return;
                }

                fileOutputStream.close();

                // The old icon was made from the previous page.jpg. createIcon returns any
                // existing icon.jpg, so it must be deleted or the outdated icon would keep
                // showing.
                File oldIcon=new File(baseDir+"/"+pageName+"/icon.jpg");
                oldIcon.delete();
                oldIcon=new File(baseDir+"/"+pageName+"/icon.jpg");
                if (oldIcon.exists())
                {
                    oldIcon.delete();
                }

                // page.dat is rewritten with the current corners, rotation and queue settings
                // along with each saved image.
                savePageData();

                if (!makeIcon)
                {
                    if (toSave!=bitmap)
                    {
                        toSave.recycle();
                    }
                    return;
                }

                File iconFile=new File(baseDir+"/"+pageName+"/icon.jpg");

                int dw=toSave.getWidth(), dh=toSave.getHeight();

                // Same density-scaled box and fit rule as createIcon, so icons match whichever
                // path made them.
                int w=(int)(128*ScanApp.getDensity()+0.5f),h=(int)(128*ScanApp.getDensity()+0.5f);

                float scale;

                if (dw*h>dh*w)
                {
                    scale=(float)w/(float)dw;
                }
                else
                {
                    scale=(float)h/(float)dh;
                }

                Bitmap dst=Bitmap.createBitmap((int)(dw*scale),(int)(dh*scale),Config.ARGB_8888);
                Canvas canvas1=new Canvas(dst);
                Paint paint1=new Paint();
                canvas1.drawBitmap(toSave,new Rect(0,0,dw,dh),
                                   new Rect(0,0,(int)(dw*scale),(int)(dh*scale)),paint1);
                fileOutputStream=new FileOutputStream(iconFile);
                dst.compress(CompressFormat.JPEG,85,fileOutputStream);

                if (dst!=toSave)
                {
                    dst.recycle();
                }
                fileOutputStream.close();

                if (toSave!=bitmap) toSave.recycle();
            }
        }
        catch (Exception e)
        {
        }
    }

    public boolean isQueued()
    {
        // queued is stored as the int 1 or 0, because that is how page.dat holds it.
        return queued==1;
    }

    /**
     * Stores true as 1 and false as 0, the two values isQueued and page.dat use.
     */
    void setQueued(boolean queued)
    {
        this.queued=queued?1:0;
    }

    /**
     * Marks the page for later processing with the given preset and autoCrop. Nothing is persisted
     * until savePageData runs.
     */
    public void queue(int preset, int autoCrop)
    {
        queued=1;
        this.preset=preset;
        this.autoCrop=autoCrop;
    }

    public int getPreset()
    {
        return preset;
    }

    public int getAutoCrop()
    {
        return autoCrop;
    }

    /**
     * Static form of getPagePath for a page given by project, document and page folder names,
     * without creating a Page.
     */
    public static String getPagePathFor(Activity context, String projectPath,
                                        String documentPath, String pagePath)
    {
        return ScanApp.getProjectsFolder(context)+"/"+projectPath+"/"+documentPath+"/"+pagePath+
               "/page.jpg";
    }

    /**
     * Copies page.jpg to a JPEG path named after the sanitized share text and shares that copy as
     * image/jpeg, with "<name>.jpg" as subject, so the page file itself is not handed out.
     */
    public void sharePage(Activity context,String shareText)
    {
        String tempName=HelpNavigator.getJpgPath(context,HelpNavigator.sanitizeFileName(shareText));
        HelpNavigator.copyFile(getPagePath(),tempName);

        ShareHelper shareHelper=new ShareHelper();
        String mime="image/jpeg";
        String subj=HelpNavigator.sanitizeFileName(shareText)+".jpg";
        shareHelper.shareFile(context,tempName,mime,context.getString(R.string.sendimg),subj);
    }

    /**
     * Clearing history first removes redo.jpg, since a new backup starts a new edit and the old
     * redo no longer applies. bu.jpg then becomes a copy of the current page.jpg.
     */
    public void saveBackup()
    {
        clearHistory();

        HelpNavigator.copyFile(getPagePath(),getBackupPath());
    }

    private String getBackupPath()
    {
        return baseDir+"/"+pageName+"/bu.jpg";
    }

    private String getRedoPath()
    {
        return baseDir+"/"+pageName+"/redo.jpg";
    }

    public boolean hasBackup()
    {
        File file=new File(getBackupPath());
        return file.exists();
    }

    public boolean hasRedo()
    {
        File file=new File(getRedoPath());
        return file.exists();
    }

    public void clearHistory()
    {
        File f=new File(getBackupPath());
        f.delete();

        f=new File(getRedoPath());
        f.delete();
    }

    /**
     * Keeps one step of history. Example: after saveBackup with page A and an edit to B, undo sets
     * redo.jpg=B and page.jpg=A and removes bu.jpg. A following redo sets bu.jpg=A and page.jpg=B
     * and removes redo.jpg.
     */
    public void undo()
    {
        if (!hasBackup()) return;

        HelpNavigator.copyFile(getPagePath(),getRedoPath());
        HelpNavigator.copyFile(getBackupPath(),getPagePath());
        File f=new File(getBackupPath());
        f.delete();
    }

    public void redo()
    {
        if (!hasRedo()) return;

        HelpNavigator.copyFile(getPagePath(),getBackupPath());
        HelpNavigator.copyFile(getRedoPath(),getPagePath());
        File f=new File(getRedoPath());
        f.delete();
    }

    /**
     * Count from the last successful runOcr; runOcr resets it to 0 at its start.
     */
    public int getOcrWordCount()
    {
        return ocrState[0];
    }

    /**
     * runOcr checks this status before starting and again after recognize; a nonzero value makes
     * it return {0,0}. runOcr never sets this slot itself.
     */
    public void setOcrStatus(int status)
    {
        ocrState[1]=status;
    }

    // ocr

    public int[] runOcr(Activity context)
    {
        // Returns {word count, average confidence truncated to int}, or {0,0} on any early exit.
        // The steps run in order: find the language pack, check status, load page.jpg in full,
        // recognize, write page.txt and page.html, then stream each word box into page.ocr.
        int[] retValue=new int[2];

        String lang=Prefs.getOcrLanguage(context);

        // The chosen language's pack, not just any pack, must be installed.
        String dataPath=null;
        // Only a pack whose code equals the chosen language counts; if codes repeat, the last
        // match wins.
        for (LanguagePacks.LanguagePack pack : LanguagePacks.languages)
            if (lang.equals(pack.code))
                dataPath=pack.path;

        if (dataPath==null)
        {
            return retValue;
        }

        // The count is cleared before the status check, so a skipped or failed run reports 0
        // words.
        ocrState[0]=0;

        if (ocrState[1]!=0)
        {
            return retValue;
        }

        TessBaseAPI baseApi=new TessBaseAPI();
        baseApi.init(dataPath,lang);
        Bitmap bitmap;
        bitmap=loadPageBitmap(context,false);
        if (bitmap==null)
        {
            baseApi.end();
            return retValue;
        }

        // The page may be RGB_565 under the 16-bit preference, so a 32-bit copy is made for
        // setImage. If the copy fails, the original goes through unchanged.
        if (bitmap.getConfig()!=Bitmap.Config.ARGB_8888)
        {
            try
            {
                Bitmap tmp=bitmap.copy(Bitmap.Config.ARGB_8888,true);
                bitmap.recycle();
                bitmap=tmp;
            }
            catch (Exception e)
            {
            }
            catch (OutOfMemoryError error)
            {
            }
        }

        baseApi.setImage(bitmap);
        baseApi.recognize(ocrState);

        if (ocrState[1]!=0)
        {
            baseApi.end();
            return retValue;
        }

        String retText;
        retText=baseApi.getUTF8Text();

        // An empty result leaves existing text, hOCR and word files untouched.
        if (retText.length()==0)
        {
            baseApi.end();
            return retValue;
        }

        HelpNavigator.writeTextFile(retText,getTextPath());
        // page.txt gets the plain text and page.html the hOCR markup for page 0.
        HelpNavigator.writeTextFile(baseApi.getHOCRText(0),getHtmlPath());

        ResultIterator resultIterator=baseApi.getResultIterator();

        if (resultIterator==null)
        {
            baseApi.end();
            return retValue;
        }

        resultIterator.begin();

        int wordCount=0;
        float confidenceSum=0;

        // page.ocr layout: an 8-byte header (int word count, float average confidence), then per
        // word four ints for the box, an int length and the UTF-16 chars. For example, "Hi" takes
        // 16+4+4 = 24 bytes, matching bbSize = 2×2 + 5×4.
        File serializeFile=new File(getOcrPath());
        FileOutputStream fileOutputStream=null;
        FileChannel fc=null;

        try
        {
            // If the file can't be opened, fc stays null; no word is then counted, so the run ends
            // with {0,0}.
            fileOutputStream=new FileOutputStream(serializeFile);
            fc=fileOutputStream.getChannel();

            // leave room for the header (word count and average confidence)
            fc.position(8);
        }
        catch (Exception e)
        {
        }

        do
        {
            String text=resultIterator.getUTF8Text(TessBaseAPI.PageIteratorLevel.RIL_WORD);
            int [] rect=resultIterator.getBoundingBox(TessBaseAPI.PageIteratorLevel.RIL_WORD);
            float confidence=resultIterator.confidence(
                    TessBaseAPI.PageIteratorLevel.RIL_WORD);

            confidenceSum+=confidence;

            int textSize=text.length();

            // Only words with text are written and counted, so the header count matches the number
            // of records drawOcrText reads.
            if (fc!=null&&textSize>0)
            {
                ++wordCount;
                int bbSize=textSize*2+5*4;
                ByteBuffer bb=ByteBuffer.allocateDirect(bbSize);

                // write rectangle, length and text
                for (int i=0;i<4;i++)
                {
                    bb.putInt(rect[i]);
                }
                bb.putInt(textSize);

                // write text
                char [] chars=new char[textSize];
                text.getChars(0,textSize,chars,0);
                for (int i=0;i<textSize;i++)
                {
                    bb.putChar(chars[i]);
                }

                bb.position(0);
                try
                {
                    fc.write(bb);
                }
                catch (IOException e)
                {
                }
            }
        }
        while (resultIterator.next(TessBaseAPI.PageIteratorLevel.RIL_WORD));


        // Average of the per-word confidences, for example 90, 80 and 70 over 3 words give 80.
        float avgConf=confidenceSum/(float)wordCount;

        if (fc!=null)
        {
            int bbSize=8;
            ByteBuffer bb;

            try
            {
                // The header is written last because the count is known only after the loop;
                // seeking back to 0 fills the 8 bytes skipped at the start.
                fc.position(0);
                bb=ByteBuffer.allocateDirect(bbSize);
                bb.putInt(wordCount);
                bb.putFloat(avgConf);
                bb.position(0);
                fc.write(bb);

                // force pushes the channel's content to storage before the streams close.
                fc.force(false);

                fc.close();

                fileOutputStream.flush();
                fileOutputStream.close();
            }
            catch (IOException e)
            {
            }
        }

        baseApi.end();
        // With no words, ocrState[0] stays 0 and {0,0} is returned, though page.txt and page.html
        // were already written.
        if (wordCount==0)
        {
            return retValue;
        }

        ocrState[0]=wordCount;

        retValue[0]=wordCount;
        // The cast truncates, for example 79.6 becomes 79.
        retValue[1]=(int)avgConf;
        return retValue;
    }

    /**
     * Returns "" when page.txt does not exist, so callers need no null check.
     */
    public String readText()
    {
        String filename=getTextPath();
        if (!(new File(filename)).exists()) return "";
        else return HelpNavigator.readTextFile(filename);
    }

    public boolean hasOcrFile()
    {
        return (new File(getOcrPath())).exists();
    }

    /**
     * Reads page.ocr and places each word at its box, scaled from page.jpg pixels into the target
     * rectangle at (x,y) of size w×h. It returns quietly if the file is missing, ends early, or
     * reading throws; words already added stay.
     */
    public void drawOcrText(PageGenerator pageGenerator, float x, float y, float w, float h)
    {
        File serializeFile=new File(getOcrPath());

        if (!serializeFile.exists())
        {
            return;
        }

        // get image size
        BitmapFactory.Options options=new BitmapFactory.Options();
        // Only the bounds are decoded, giving the pixel size without loading the image.
        options.inJustDecodeBounds=true;
        BitmapFactory.decodeFile(getPagePath(),options);
        final int pw=options.outWidth;
        final int ph=options.outHeight;

        FileInputStream fileInputStream=null;
        FileChannel fc=null;

        int wCount=0;

        try
        {
            fileInputStream=new FileInputStream(serializeFile);
            fc=fileInputStream.getChannel();
            ByteBuffer bb=ByteBuffer.allocateDirect(2*4);

            bb.position(0);
            while (bb.remaining()>0)
            {
                if (fc.read(bb)==-1)
                {
                    return;
                }
            }

            bb.position(0);
            wCount=bb.getInt();
            bb.getInt(); // skip average confidence

            // Each record is read as box, length, then chars. Mapping example with pw=1000,
            // ph=2000, w=500, h=1000, x=y=0 and box (100,200,300,260): left 100·500/1000 = 50, y
            // (2000−260)·1000/2000 = 870, width 200·0.5 = 100, height 60·0.5 = 30.
            for (int i=0;i<wCount;i++)
            {
                bb=ByteBuffer.allocateDirect(4*4);
                bb.position(0);
                while (bb.remaining()>0)
                {
                    if (fc.read(bb)==-1)
                    {
                        return;
                    }
                }


                bb.position(0);
                int [] rect=new int[4];

                bb.position(0);
                for (int j=0;j<4;j++)
                {
                    rect[j]=bb.getInt();
                }

                bb=ByteBuffer.allocateDirect(4);
                bb.position(0);
                while (bb.remaining()>0)
                {
                    if (fc.read(bb)==-1)
                    {
                        return;
                    }
                }

                bb.position(0);
                int len=bb.getInt();
                // len counts UTF-16 units, each 2 bytes, as runOcr wrote them.
                bb=ByteBuffer.allocateDirect(len*2);
                bb.position(0);
                while (bb.remaining()>0)
                {
                    if (fc.read(bb)==-1)
                    {
                        return;
                    }
                }
                bb.position(0);
                char [] chars=new char[len];
                for (int j=0;j<len;j++)
                {
                    chars[j]=bb.getChar();
                }

                String text=new String(chars);

                // the target's y axis points up, so the image rectangle is flipped
                pageGenerator.addText(x+rect[0]*w/pw,y+(ph-rect[3])*h/ph,
                                      (rect[2]-rect[0])*w/pw,(rect[3]-rect[1])*h/ph,
                                      text);
            }
        }
        catch (Exception e)
        {
            return;
        }
        finally
        {
            // Closes the input stream on every exit, including the early returns in the record
            // loop.
            HelpNavigator.closeStreams(fileInputStream);
        }
    }

    public void createOverlay(Context context)
    {
        // Replaces any existing overlay with a new one tied to this page.
        overlay=new SignatureImage(context,this);
    }

    public SignatureImage getOverlay()
    {
        return overlay;
    }

    public void clearOverlay()
    {
        overlay=null;
    }

    public void applyOverlay(Context context)
    {
        if (overlay!=null)
        {
            // Passes this page along so the overlay can update its bounds against it.
            overlay.updateBounds(context,this);
        }
    }

    /**
     * Draws the overlay image into its bounds on a full-size load of page.jpg, rewrites page.jpg
     * at the JPEG quality from Prefs, and then drops the overlay. On any Throwable the overlay
     * stays set.
     */
    public void flattenOverlay(Context context)
    {
        if (overlay!=null)
        {
            try
            {
                Bitmap page=loadPageBitmap(context,false);
                Bitmap sig=overlay.loadBitmap();
                Canvas canvas=new Canvas(page);
                Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);
                canvas.drawBitmap(sig,new Rect(0,0,sig.getWidth(),sig.getHeight()),overlay.bounds,
                                  paint);
                File out=new File(getPagePath());
                OutputStream outputStream=new FileOutputStream(out);
                page.compress(Bitmap.CompressFormat.JPEG,Prefs.getJpegQuality(context),
                              outputStream);
                outputStream.flush();
                outputStream.close();
                overlay=null;
            }
            catch (Throwable t)
            {
            }
        }
    }

    /**
     * Removes page.txt, page.html and page.ocr, after which hasOcrFile reports false and readText
     * returns "".
     */
    public void deleteOcrFiles()
    {
        File file=new File(getTextPath());
        file.delete();
        file=new File(getHtmlPath());
        file.delete();
        file=new File(getOcrPath());
        file.delete();
    }

    /**
     * Overwrites shot.jpg; errors are swallowed. It shares this Page's monitor with loadPageBitmap
     * and saveBitmap.
     */
    public synchronized void saveShot(Bitmap bitmap, int jpegQuality)
    {
        try
        {
            FileOutputStream fileOutputStream=new FileOutputStream(getShotPath());
            bitmap.compress(CompressFormat.JPEG,jpegQuality,fileOutputStream);
            fileOutputStream.close();
        }
        catch (Exception e)
        {
        }
    }

    // gets the image dimensions
    Point getImageSize()
    {
        // Measures page.jpg, not shot.jpg.
        return HelpNavigator.getImageSize(getPagePath());
    }
}
