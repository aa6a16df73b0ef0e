/*
 * Lets Picasso load Dropbox thumbnails. A URI with scheme and host "dropbox" is answered by asking
 * the Dropbox client for a 1024x768 JPEG thumbnail of the URI's path, and that stream is returned
 * as a network load.
 */
package jalveno.scan;

import com.dropbox.core.DbxDownloader;
import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.ThumbnailFormat;
import com.dropbox.core.v2.files.ThumbnailSize;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

import java.io.IOException;

public class DropboxThumbnailHandler extends RequestHandler 
{
    private final DbxClientV2 client;

    public DropboxThumbnailHandler(DbxClientV2 client) 
    {
        this.client = client;
    }

    @Override
    public boolean canHandleRequest(Request data)
    {
        // Both the scheme and the host must be "dropbox"; any other URI is left to Picasso's other
        // handlers.
        return "dropbox".equals(data.uri.getScheme())
                && "dropbox".equals(data.uri.getHost());
    }

    @Override
    public Result load(Request data, int networkPolicy) throws IOException 
    {
        try 
        {
            DbxDownloader<FileMetadata> downloader = client.files()
                    .getThumbnailBuilder(data.uri.getPath())
                    .withFormat(ThumbnailFormat.JPEG)
                    .withSize(ThumbnailSize.W1024H768)
                    .start();
            
            return new Result(downloader.getInputStream(), Picasso.LoadedFrom.NETWORK);
        }
        catch (DbxException e)
        {
            // Dropbox API errors are wrapped as IOException, the only checked type load may throw.
            throw new IOException(e);
        }
    }
}
