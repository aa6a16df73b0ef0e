/*
 * Uploads a file to a Dropbox folder and then shares a link to it, with the given title, through
 * HelpNavigator. The file, title and activity are kept in static fields. It reuses the token
 * stored in the "dropbox_send_link" preferences or one left by a finished login, and otherwise
 * starts OAuth2 login and sets awaitingAuth. The caller must then call resumeAuth when its screen
 * resumes; that stores the new token and performs the upload.
 */
package jalveno.scan;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.Toast;

import com.dropbox.core.android.Auth;
import com.dropbox.core.v2.files.FileMetadata;

import java.io.File;

public class DropboxSender 
{
	static Activity activity;
    private static boolean awaitingAuth = false;
    private static String  filePath;
    private static String title;
	
	/**
	 * Clears any earlier pending login first, so only the latest request is resumed after
	 * authentication. Although it is an instance method, all the state it sets is static.
	 */
	public void startUpload(String filePath, Activity activity, String title)
	{
		awaitingAuth = false;
		DropboxSender.filePath    = filePath;
		DropboxSender.title  = title;
		DropboxSender.activity = activity;
		
		final SharedPreferences prefs = DropboxSender.activity.getSharedPreferences("dropbox_send_link", Context.MODE_PRIVATE);
		
        final String accessToken = prefs.getString("access-token", null);
        
        // check if we already have a token
        if (accessToken == null) 
        {
        	// no token: first start the authentication process
        	final String tokenVal = Auth.getOAuth2Token();
        	
        	if (tokenVal != null)
        	{
        		prefs.edit().putString("access-token", tokenVal).apply();
                initClient(tokenVal);
                uploadFile(); 
        	}
        	else
        	{
		        awaitingAuth = true;
		        Auth.startOAuth2Authentication(DropboxSender.activity, "YOUR_DROPBOX_APP_KEY");
        	}
        } 
        else 
        {
            initClient(accessToken);
            uploadFile();
        }
        
	}
	
	private static void initClient(String accessToken) 
	{
        DropboxClientHolder.initClient(accessToken);
        ImageLoaderSetup.init(activity, DropboxClientHolder.getClient());
    }
	
	/**
	 * Passes true as UploadTask's last flag and a fixed destination folder. On success it reads
	 * the shared URL back from the task.
	 */
	private static void uploadFile() 
	{
        // file upload can take a long time, display a progress dialog while this happens
        final ProgressDialog progressDialog = new ProgressDialog(activity);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(activity.getString(R.string.uploading));
        progressDialog.show();
        
        Uri localUri = Uri.fromFile(new File(filePath));
        
        // create a task that encapsulates the upload
        UploadTask task = new UploadTask(activity, DropboxClientHolder.getClient(), 
        		new UploadTask.UploadListener()
        		{
					@Override
					public void onSuccess(FileMetadata result, UploadTask task) 
					{
	                    progressDialog.dismiss();
	                    // A failure while getting or sharing the link is only logged; the dialog
	                    // is already closed by then.
	                    try
	                    {
	                    	String sharedUrl = task.getSharedUrl();
	                    	HelpNavigator.shareLink(activity, title, sharedUrl);
	                    }
	                    catch (Exception e)
	                    {
	                    	e.printStackTrace();
	                    }
					}

					@Override
					public void onError(Exception e) 
					{
	                    progressDialog.dismiss();
	                    String msg = (e==null)?null:e.getLocalizedMessage();
	                    if ((msg == null) || (msg.length()==0))
	                    	msg = "An error has occurred";
	                    else
	                    	msg = "ERROR: " + msg;
	                    
	                    Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
					}
        	
        		}, true);

        // upload the file to this Dropbox folder as an async task
        task.execute(localUri.toString(), "/MDScan PDFs");
    }
	
	/**
	 * Returns true whenever a login was awaited, even if no token came back and nothing was
	 * uploaded, so the caller can tell that the resume belonged to this flow.
	 */
	public static boolean resumeAuth(Activity activity)
	{
		if (awaitingAuth)
		{
			awaitingAuth = false;
			// The screen that comes back may be a new one; the upload and its messages go there.
			DropboxSender.activity = activity;
	        String accessToken = Auth.getOAuth2Token();
	        if (accessToken != null)
	        {
	        	DropboxSender.activity.getSharedPreferences("dropbox_send_link", Context.MODE_PRIVATE).edit().putString("access-token", accessToken).apply();
	        	initClient(accessToken);
	            uploadFile();
	        }
	        return true;
		}
		else
			return false;
	}

}
