/*
 * Backs up a local file to Dropbox and restores one from it. It reuses a token stored in the
 * "dropbox_send_link" preferences, or takes one left by a finished login, and otherwise starts
 * Dropbox's OAuth2 login. Both entry points save the activity and path in static fields, set up
 * the shared client through DropboxClientHolder, and then run an UploadTask or a DownloadTask
 * behind a spinner dialog that can't be cancelled. When login has to start, a pending flag is set,
 * and resumeAfterAuth must be called once the screen resumes to store the token and finish the
 * transfer.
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
import java.io.FileInputStream;
import java.io.FileNotFoundException;

public class DropboxBackupManager 
{
	/**
	 * Static state for the current transfer; each start call overwrites it.
	 */
	static Activity activity;
    /**
     * Set only when login is launched, and cleared by resumeAfterAuth before it reads the token.
     */
    private static boolean pendingUpload = false;
    private static boolean pendingDownload = false;
    static String  filePath;
    static StreamConsumer restoreCallback = null;

	/**
	 * Token order: first the stored preference, then a token a finished login left with Auth, and
	 * only when both are missing does it launch login. In that last case the upload waits for
	 * resumeAfterAuth.
	 */
	static void startUpload(Activity activity, String filePath)
	{
		DropboxBackupManager.activity = activity;
		DropboxBackupManager.filePath = filePath;
		
		// The same preference file and key that DropboxSender uses, so one login serves both.
		final SharedPreferences prefs = DropboxBackupManager.activity.getSharedPreferences("dropbox_send_link", Context.MODE_PRIVATE);
		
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
        		pendingUpload = true;
		        Auth.startOAuth2Authentication(DropboxBackupManager.activity, "YOUR_DROPBOX_APP_KEY");
        	}
        } 
        else 
        {
            initClient(accessToken);
            uploadFile();
        }
	}
	
	/**
	 * DropboxClientHolder builds its client only on the first call; later tokens don't replace it.
	 */
	private static void initClient(String accessToken) 
	{
        DropboxClientHolder.initClient(accessToken);
        ImageLoaderSetup.init(activity, DropboxClientHolder.getClient());
    }
	
	/**
	 * Uploads filePath through UploadTask with an empty second argument and false as the task's
	 * last flag. On success a toast names the uploaded file; on error it shows the exception's
	 * message.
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
	                    Toast.makeText(activity, activity.getString(R.string.backup_store_as) + " " + (new File(filePath)).getName(), Toast.LENGTH_LONG).show();
					}

					@Override
					public void onError(Exception e) 
					{
	                    progressDialog.dismiss();
	                    // Falls back to a generic text when the exception or its message is
	                    // missing.
	                    String msg = (e==null)?null:e.getLocalizedMessage();
	                    if ((msg == null) || (msg.length()==0))
	                    	msg = "An error has occurred";
	                    else
	                    	msg = "ERROR: " + msg;
	                    
	                    Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
					}
        	
        		}, false);

        // upload the file as an async task
        task.execute(localUri.toString(), "");
    }
	
	/**
	 * Needs activity, filePath and the client set up beforehand, as startDownload and
	 * resumeAfterAuth do; getClient throws otherwise. filePath is the argument given to
	 * DownloadTask.
	 */
	static void downloadFile()
	{
        final ProgressDialog progressDialog = new ProgressDialog(activity);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(activity.getString(R.string.downloading));
        progressDialog.show();
        
        new DownloadTask(activity, DropboxClientHolder.getClient(), 
        		new DownloadTask.DownloadListener()
        		{
					@Override
					public void onSuccess(File result) 
					{
	                    progressDialog.dismiss();
	                    // Nothing is restored unless a callback is present.
	                    if (restoreCallback==null)
	                    	return;
	                    
	                    try 
	                    {
	                    	// A null result is reported as a backup error instead of being opened.
	                    	if (result == null)
	                    	{
			                    Toast.makeText(activity, activity.getString(R.string.error_backup), Toast.LENGTH_LONG).show(); // File download failed
			                    return;
	                    	}
	                    	FileInputStream fis;
	                    	
	                    	// The stream is passed to the callback still open, and this method
	                    	// does not close it.
	                    	fis = new FileInputStream(result);
							restoreCallback.consume(fis);
						} 
	                    catch (FileNotFoundException e) 
	                    {
							// A missing local file is only logged; the user sees no message.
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
	                    
	                    Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
					}
        		}).execute(filePath);
	}
	
	/**
	 * Uses the same token order as startUpload. The callback is stored first, so it is in place
	 * whether the download runs now or after login.
	 */
	public static void startDownload(Activity activity, String filePath, StreamConsumer callback)
	{
		restoreCallback = callback;
		DropboxBackupManager.activity = activity;
		DropboxBackupManager.filePath = filePath;
		
		final SharedPreferences prefs = DropboxBackupManager.activity.getSharedPreferences("dropbox_send_link", Context.MODE_PRIVATE);
		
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
                downloadFile();
        	}
        	else
        	{
        		pendingDownload = true;
		        Auth.startOAuth2Authentication(DropboxBackupManager.activity, "YOUR_DROPBOX_APP_KEY");
        	}
        } 
        else 
        {
            initClient(accessToken);
            downloadFile();
        }
	}
	
	/**
	 * Meant to be called after the login screen returns. Each pending flag is cleared before the
	 * token is read, so when no token came back the transfer is dropped without a message. Uses
	 * the activity saved at start time.
	 */
	protected static void resumeAfterAuth()
	{
		if (pendingUpload)
		{
			pendingUpload = false;
	        String accessToken = Auth.getOAuth2Token();
	        if (accessToken != null)
	        {
	        	activity.getSharedPreferences("dropbox_send_link", Context.MODE_PRIVATE).edit().putString("access-token", accessToken).apply();
	        	initClient(accessToken);
	            uploadFile();
	        }
		}
		if (pendingDownload)
		{
			pendingDownload = false;
	        String accessToken = Auth.getOAuth2Token();
	        if (accessToken != null)
	        {
	        	activity.getSharedPreferences("dropbox_send_link", Context.MODE_PRIVATE).edit().putString("access-token", accessToken).apply();
	        	initClient(accessToken);
	        	downloadFile();
	        }
		}
	}
}
