/*
 * Builds a PDF in which each JPEG file becomes one page, the image scaled to fit the page and
 * centered. The constructor only fixes the page size; each addImage call decodes the file just to
 * learn its size and whether it is grayscale. addPage then formats that page's objects and records
 * their byte offsets in the cross-reference table, while the JPEG data stays on disk. save builds
 * the catalog, page tree, xref table and trailer, then streams the header, the per-page chunks and
 * the trailer to the output, copying each JPEG's bytes unchanged. The calls must come in that
 * order, and the files must not change between addImage and save, because every offset is computed
 * in advance from their lengths.
 */
package jalveno.scan;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Locale;

/**
 * Writes JPEG images as pages of a PDF document.
 */
public class PdfWriter
{
    /**
     * Width and height are in inches and become points in initDocument. The stream is kept until
     * save, which closes it.
     */
    public PdfWriter(float width, float height, OutputStream output)
    {
        this.output = output;

        this.initDocument(width, height);
    }

    /**
     * Returns false when the file cannot be decoded or the page limit is reached; otherwise the
     * file is queued as a page and true is returned.
     */
    public Boolean addImage(String path)
    {
        Bitmap bitmap;
        try
        {
            // Asked for ALPHA_8, the decoder gives it for a grayscale JPEG only.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ALPHA_8;
            bitmap = BitmapFactory.decodeFile(path, options);
        }
        catch (Exception e) { return false; }

        if (null == bitmap) { return false; }

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Bitmap.Config config = bitmap.getConfig();
        // Only the dimensions and the config are needed, so the pixels are released before the
        // page is queued.
        bitmap.recycle();

        // A bitmap that did not come back as ALPHA_8 is treated as color, which selects DeviceRGB
        // and ImageC in addPage.
        return this.addPage(width, height, path, Bitmap.Config.ALPHA_8 != config);
    }

    /**
     * Must be called once, after the last addImage. The byte count returned by writeTrailer is not
     * used; the result reflects only whether writing succeeded.
     */
    public Boolean save()
    {
        this.writeTrailer();
        return this.writeTo(this.output);
    }

    /**
     * Stores the 20-byte cross-reference line for an object; objectNumber -1 means the next number
     * to be assigned. A free entry gets generation 65535. Example: offset 20 with status n gives
     * 0000000020 00000 n followed by CR LF.
     */
    private void addXrefEntry(int objectNumber, int filePosition, char status)
    {
        int entryNumber = (-1 != objectNumber) ? objectNumber : this.objectNumber;

        String entry = ('f' == status) ?
                String.format("%010d 65535 f\r\n", filePosition) :
                String.format("%010d 00000 %c\r\n", filePosition, status);

        this.xrefEntries[entryNumber] = entry;
    }

    private void initDocument(float width, float height)
    {
        // String.format below uses the default locale, and the byte offsets count characters, so
        // numbers must come out as ASCII digits; the old locale is restored in writeTrailer and
        // writeTo.
        this.savedLocale = Locale.getDefault();
        Locale.setDefault(Locale.ENGLISH);

        // Converts inches to points and truncates; for example, 8.5 by 11 inches gives 612 by 792.
        this.pageWidth = (int)(width * (float)this.pointsPerInch);
        this.pageHeight = (int)(height * (float)this.pointsPerInch);

        this.offset = 0;

        // Object 0 is the free-list head that starts every xref table.
        this.addXrefEntry(0, this.offset, 'f');

        this.headerBytes = String.format("%%PDF-1.3\r\n%%%cSTOIK%c\r\n", 15, 15).getBytes();
        // The two control characters in the comment line, at index 11 and at length minus 3, are
        // replaced by 0xFF bytes, so the second line holds bytes above 127 and readers treat the
        // file as binary.
        this.headerBytes[11] = (byte)0xFF;
        this.headerBytes[this.headerBytes.length - 3] = (byte)0xFF;

        this.offset += this.headerBytes.length;

        this.imageCount = 0;
        // Object 1 is reserved for the page tree written in writeTrailer, so page objects start at
        // 2.
        this.objectNumber = 2;
    }

    /**
     * Each page uses five consecutive objects: the image XObject N, the page N+1, its content
     * stream N+2, the stream length N+3 and the resources N+4. The offset is advanced by each
     * piece in the same order writeTo emits them, so the xref entries match real positions.
     */
    private Boolean addPage(int imageWidth, int imageHeight, String path, Boolean colored)
    {
        Boolean result = false;

        PageImage pageImage = new PageImage();

        // The 256-page limit keeps object numbers within xrefEntries: 256 pages end at object
        // 1281, leaving 1282 for the catalog.
        if (this.pageCount < 256)
        {
            float pad_h = 0.0f;
            float pad_v = 0.0f;

            pageImage.width = imageWidth;
            pageImage.height = imageHeight;
            pageImage.fileLength = (int)(new File(path).length());
            pageImage.path = path;
            pageImage.next = null;

            // Compares aspect ratios by cross-multiplying. A wider image fills the page width with
            // equal bars above and below; otherwise it fills the height with bars at the sides.
            // The arithmetic is integer, so the padding is truncated. Example: page 612 by 792 and
            // image 2000 by 1000 give pad_v = (792 - 612*1000/2000)/2 = 243.
            if (pageImage.width * this.pageHeight > pageImage.height * this.pageWidth)
            {
                pad_v = (this.pageHeight - this.pageWidth * pageImage.height / pageImage.width) / 2;
            }
            else
            {
                pad_h = (this.pageWidth - this.pageHeight * pageImage.width / pageImage.height) / 2;
            }

            // The image object starts after the line break that opens its header.
            this.addXrefEntry(-1, this.offset + 2, 'n');

            // Kept so the resources object can refer back to this image after objectNumber has
            // moved on.
            int imageNumber = this.objectNumber;

            // image
            pageImage.imageHeader = String.format("\r\n%d 0 obj\r\n<</Type/XObject/Subtype/Image/Filter/DCTDecode/BitsPerComponent 8/ColorSpace/%s/Width %d/Height %d/Length %d>>\r\nstream\r\n",
                    this.objectNumber,
                    colored ? "DeviceRGB" : "DeviceGray", pageImage.width, pageImage.height, pageImage.fileLength)
                     .getBytes();
            // Counts the header, the JPEG bytes that writeTo copies verbatim, and the stream
            // terminator that begins pageBody, so offset lands on the page object.
            this.offset += pageImage.imageHeader.length + pageImage.fileLength + "\r\nendstream\r\nendobj\r\n".length();
            ++this.objectNumber;

            // page entry
            this.addXrefEntry(-1, this.offset, 'n');

            // page
            pageImage.objectNumber = this.objectNumber;
            // Contents and Resources are forward references to N+2 and N+4, the objects formatted
            // next.
            String page = String.format("%d 0 obj\r\n<</Type/Page/Parent 1 0 R/MediaBox[0 0 %d %d]/Contents %d 0 R/Resources %d 0 R>>\r\nendobj\r\n",
                    this.objectNumber, this.pageWidth, this.pageHeight, this.objectNumber + 1, this.objectNumber + 3);
            this.offset += page.length();
            ++this.objectNumber;

            // content entry
            this.addXrefEntry(-1, this.offset, 'n');

            // content
            String image = String.format(new Locale("en_US"), "q\r\n1 0 0 1 %.2f %.2f cm\r\n%.2f 0 0 %.2f 0 0 cm\r\n/I%d Do\r\nQ\r\n",
                    pad_h, pad_v, this.pageWidth - 2 * pad_h, this.pageHeight - 2 * pad_v, imageCount);
            String content = String.format("%d 0 obj\r\n<</Length %d 0 R>>stream\r\n%sendstream\r\nendobj\r\n",
                    this.objectNumber, this.objectNumber + 1, image);
            this.offset += content.length();
            ++this.objectNumber;

            // content length entry
            this.addXrefEntry(-1, this.offset, 'n');

            // content length
            String length = String.format("%d 0 obj\r\n%d\r\nendobj\r\n",
                    this.objectNumber, image.length());
            this.offset += length.length();
            ++this.objectNumber;

            // resources entry
            this.addXrefEntry(-1, this.offset, 'n');

            // resources
            String resources = String.format("%d 0 obj\r\n<</ProcSet[/PDF/%s]/XObject<</I%d %d 0 R>>>>\r\nendobj\r\n",
                    this.objectNumber,
                    colored ? "ImageC" : "ImageB",
                    imageCount, imageNumber);
            this.offset += resources.length();
            ++this.objectNumber;

            // end of the image stream followed by the page objects
            pageImage.pageBody = ("\r\nendstream\r\nendobj\r\n" + page + content + length + resources).getBytes();

            // imageCount gives each XObject a distinct resource name, and the pages are chained in
            // a singly linked list that writeTo and writeTrailer walk in insertion order.
            ++imageCount;

            ++this.pageCount;
            if (1 == this.pageCount)
            {
                this.firstPage = pageImage;
            }
            else
            {
                this.lastPage.next = pageImage;
            }

            this.lastPage = pageImage;

            result = true;
        }

        return result;
    }

    /**
     * Finishes the objects that depend on the final page count: the catalog takes the next free
     * number and the page tree takes object 1. Returns the total document length in bytes, or 0
     * when the check below fails.
     */
    int writeTrailer()
    {
        int result = 0;

        this.addXrefEntry(-1, this.offset, 'n');

        // The catalog number is also the highest object number, so the trailer's Root points at it
        // and Size is one more.
        String catalog = String.format("%d 0 obj\r\n<</Type/Catalog/Pages 1 0 R>>\r\nendobj\r\n",
                this.objectNumber);
        this.offset += catalog.length();

        // pages entry
        this.addXrefEntry(1, this.offset, 'n');

        // page reference list
        String kids = "";

        PageImage image = this.firstPage;
        while (null != image)
        {
            kids += String.format("%d 0 R ", image.objectNumber);

            image = image.next;
        }

        // With no pages, kids stays empty and the Kids array is written empty.
        int kidsLength = kids.length();
        // remove space from end
        if ((kidsLength > 1) && (' ' == kids.charAt(kidsLength - 1)))
        {
            kids = kids.substring(0, --kidsLength);
        }

        String pages = String.format("1 0 obj\r\n<</Type /Pages /Kids [%s] /Count %d>>\r\nendobj\r\n",
                kids, this.pageCount);
        this.offset += pages.length();

        // startxref must give the byte position of the xref keyword, which follows the catalog and
        // page tree.
        int startxrefPos = this.offset;

        // write xref table
        String xref = String.format("xref\r\n0 %d\r\n", this.objectNumber + 1);
        String trailers = catalog + pages + xref;
        this.offset += xref.length();

        // Every slot from 0 through objectNumber is filled by now: 0 in initDocument, 1 just
        // above, and 2 up to the catalog by addPage and this method.
        for (int i = 0; i <= this.objectNumber; ++i)
        {
            String entry = String.format("%s", this.xrefEntries[i]);

            trailers += entry;
            this.offset += entry.length();
        }

        // write trailer
        String trailer = String.format("trailer\r\n<</Root %d 0 R /Size %d>>\r\n", this.objectNumber, this.objectNumber + 1);

        trailers += trailer;
        this.offset += trailer.length();

        // write startxref entry
        String startxref = String.format("startxref\r\n%d\r\n%%%%EOF\r\n", startxrefPos);

        trailers += startxref;
        this.offset += startxref.length();

        // write trailers
        this.trailerBytes = trailers.getBytes();

        int headerSize = this.headerBytes.length;

        int trailerSize = this.trailerBytes.length;

        // Catalog and page tree are part of trailerBytes, so with no pages the total equals header
        // plus trailer and 0 is returned.
        result = ((headerSize > 0) && (trailerSize > 0) && (this.offset > headerSize + trailerSize)) ?
                this.offset : 0;

        // Formatting is finished at this point, so the default locale set in initDocument is put
        // back; writeTo restores it again on success.
        Locale.setDefault(this.savedLocale);

        return result;
    }

    /**
     * Emits the bytes in the order the offsets assumed: the header, then for each page the image
     * header, the JPEG file and pageBody, and finally the trailer. Any exception returns false and
     * skips the flush and close.
     */
    private Boolean writeTo(OutputStream output)
    {
        try
        {
            int headerSize = this.headerBytes.length;
            ByteBuffer headerByteBuffer = ByteBuffer.allocate(this.headerBytes.length);
            headerByteBuffer.put(this.headerBytes);
            ((Buffer) headerByteBuffer).position(0);
            output.write(headerByteBuffer.array());

            int current = headerSize;
            PageImage image = this.firstPage;
            while (null != image)
            {
                int imageHeaderSize = image.imageHeader.length;
                ByteBuffer imageHeaderByteBuffer = ByteBuffer.allocate(imageHeaderSize);
                imageHeaderByteBuffer.put(image.imageHeader);
                ((Buffer) imageHeaderByteBuffer).position(0);
                output.write(imageHeaderByteBuffer.array());

                current += imageHeaderSize;

                int fileLength = image.fileLength;
                File sourceFile = new File(image.path);
                FileInputStream sourceStream = new FileInputStream(sourceFile);
                FileChannel sourceChannel = sourceStream.getChannel();
                ByteBuffer sourceBuffer = ByteBuffer.allocate(image.fileLength);
                ((Buffer) sourceBuffer).position(0);
                // Reads exactly the length recorded in addPage, since every later xref offset
                // depends on it.
                while (0 < sourceBuffer.remaining()) { sourceChannel.read(sourceBuffer); }
                sourceChannel.close();

                sourceStream.close();

                ((Buffer) sourceBuffer).position(0);
                output.write(sourceBuffer.array());

                current += fileLength;

                int pageBodySize = image.pageBody.length;
                ByteBuffer pageBodyByteBuffer = ByteBuffer.allocate(pageBodySize);
                pageBodyByteBuffer.put(image.pageBody);
                ((Buffer) pageBodyByteBuffer).position(0);
                output.write(pageBodyByteBuffer.array());

                current += pageBodySize;

                image = image.next;
            }

            int trailerSize = this.trailerBytes.length;
            ByteBuffer trailerByteBuffer = ByteBuffer.allocate(trailerSize);
            trailerByteBuffer.put(this.trailerBytes);
            ((Buffer) trailerByteBuffer).position(0);
            output.write(trailerByteBuffer.array());

            current += trailerSize;

            output.flush();

            // The caller's stream is closed here, so a second document cannot be written to it.
            output.close();
        }
        catch (Exception e) { return false; }

        Locale.setDefault(this.savedLocale);

        return true;
    }

    /**
     * A queued page: the image size and path, the formatted bytes written before and after the
     * JPEG data, the page object number for the Kids list, and the link to the next page. addPage
     * replaces both byte arrays.
     */
    class PageImage
    {
        int width;
        int height;
        int fileLength;
        int objectNumber;
        String path;
        byte[] imageHeader;
        byte[] pageBody;
        PageImage next;

        public PageImage()
        {
            this.imageHeader = new byte[PdfWriter.this.smallBufferSize];
            this.pageBody = new byte[PdfWriter.this.largeBufferSize];
        }
    }

    Locale savedLocale;
    private int pageWidth;
    private int pageHeight;
    /**
     * Next object number to assign; after writeTrailer it is the catalog's number.
     */
    private int objectNumber;
    /**
     * Position in the final output that the next piece will occupy; nothing is written until save.
     */
    private int offset;
    private int imageCount;

    private PageImage firstPage;
    private PageImage lastPage;

    private int pageCount;

    final int smallBufferSize = 256;
    final int largeBufferSize = 512;
    final int mediumBufferSize = 256;
    final int noIndex = -1;
    final int pointsPerInch = 72;
    final int xrefEntrySize = 20;
    final int failureCode = 3;
    final int stepSize = 5;
    final int bufferStep = 10;
    /**
     * Holds 256 pages of five objects plus object 0, the page tree and the catalog: 256*5+3 =
     * 1283.
     */
    final int xrefCapacity = 1283;
    final int headerSize = 64;
    final int trailerSize = 28476;

    private byte[] headerBytes = new byte[headerSize];
    private byte[] trailerBytes = new byte[trailerSize];

    private String[] xrefEntries = new String[xrefCapacity];
    OutputStream output;
}
