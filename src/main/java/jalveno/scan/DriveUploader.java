/*
 * Uploads one local PDF to a Drive folder, makes it readable through a shareable link, and passes
 * that link on. uploadFile stores the path and title on the shared instance, builds a static
 * credential from the saved account name, and enters startUploadFlow only once Play Services
 * reports success. Every step that needs the user starts an activity with a ScanApp request code.
 * The host activity must pass those results to handleActivityResult, which re-enters
 * startUploadFlow through getInstance so the stored path and title are reused. UploadTask runs the
 * Drive calls off the UI thread. It either returns the link or cancels itself so the error is
 * handled in onCancelled.
 */
package jalveno.scan;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.About;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.ParentReference;
import com.google.api.services.drive.model.Permission;

import java.util.Arrays;

/**
 * Uploads a PDF to Google Drive and passes the resulting link to HelpNavigator.shareLink. The flow
 * checks Play Services, then the account, then the network. Each check that needs user input
 * leaves through startActivityForResult and resumes in handleActivityResult.
 */
public class DriveUploader
{
    // API and connectivity objects
	private static GoogleApiClient apiClient = null;
	
	// Upload task
	private String filePath;
	private String viewTitle;
	
	// Connectivity and login information
	private static final String[] scopes =
		{
			"https://www.googleapis.com/auth/drive",
			"https://www.googleapis.com/auth/drive.file",
		};

	/**
	 * Static and set only by uploadFile, so handleActivityResult and startUploadFlow rely on
	 * uploadFile having run before any result arrives.
	 */
	static GoogleAccountCredential credential;	
	
	// Singleton
	private static DriveUploader instance = null;
    public static DriveUploader getInstance()
    {
    	// The constructor stores itself in instance, so creating one here fills the field before
    	// the return.
    	if (instance == null)
    		new DriveUploader();
    	return instance;
    }
	
	
    /**
     * Each construction replaces the shared instance, so the newest object is the one whose
     * filePath and viewTitle a resumed flow uses.
     */
    public DriveUploader()
	{
		instance = this;
	}
    

    // Utilities
    private static void showToastOnUiThread(final Activity activity, final String message)
    {
         // A toast must be made on the UI thread, so posting through runOnUiThread lets UploadTask
         // callbacks and other callers use this from any thread.
         activity.runOnUiThread(new Runnable()
         {
             @Override
             public void run()
             {
                 Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
             }
         });
    }


 	// Manage Play Services connectivity
   	private static boolean isPlayServicesReady(Activity activity)
   	{
   		boolean available = false;
   		// Three outcomes: a recoverable code shows the fix dialog and returns false, SUCCESS
   		// returns true, and any other code returns false with nothing shown.
   		int playServicesStatusCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
   		if (GooglePlayServicesUtil.isUserRecoverableError(playServicesStatusCode))
   		{
   			// Play Services isn't available on this device, but can be fixed
   			// Give the user a chance to fix it
   			showPlayServicesError(activity, playServicesStatusCode);
   		}
   		else if (playServicesStatusCode == ConnectionResult.SUCCESS)
   		{
   			available = true;
   		}
   		return available;
   	}
   	
   	
	static void showPlayServicesError(final Activity activity, final int playServicesStatusCode)
	{
		// The dialog reports back under requestPlayServicesError, which handleActivityResult uses
		// to check again and resume.
		Dialog dialog = GooglePlayServicesUtil.getErrorDialog(playServicesStatusCode, activity, ScanApp.requestPlayServicesError);
		dialog.show();
	}
	
	
	/**
	 * Returns true for the three request codes handled here, even when the user cancelled, so the
	 * caller can skip its own handling; any other code returns false.
	 */
	public static boolean handleActivityResult(final Activity activity, int requestCode, int resultCode, Intent data)
	{
		boolean retval = true;
		
		// Google Play Services
        if (requestCode == ScanApp.requestPlayServicesError)
        {
            // The flow resumes when the dialog reports the fix done and Play Services now
            // reports success.
            if (resultCode == Activity.RESULT_OK)
            {
	            // RESULT_OK alone is not trusted; the flow resumes only if a fresh availability
	            // check now succeeds.
	            if (isPlayServicesReady(activity))
            	{
            		// Proceed with Google Drive
            		getInstance().startUploadFlow(activity);
            	}
            }
        }

        // Account picker
        else if (requestCode == ScanApp.requestAccountPicker)
        {
        	// A cancelled picker, or one that returns no extras, ends the flow quietly and the
        	// user has to start the upload again.
        	if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null)
        	{
                String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                String authToken = data.getStringExtra(AccountManager.KEY_AUTHTOKEN);
                if (accountName != null)
                {
            		// The credential is updated before resuming, because startUploadFlow opens the
            		// picker again whenever the selected name is null.
            		credential.setSelectedAccountName(accountName);
                    SharedPreferences settings = activity.getPreferences(Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    // Same key that uploadFile reads, so the next upload starts with this account
                    // and skips the picker.
                    editor.putString("GoogleDriveAccountName", accountName);
                    editor.apply();
                    getInstance().startUploadFlow(activity);
                }
        	}
        }
        
        // Recover from an authorization exception
        else if (requestCode == ScanApp.requestAuthRecovery)
        {
        	// If the user declines consent, the picker opens so another account can be chosen;
        	// RESULT_OK retries the upload with the same account.
        	if (resultCode != Activity.RESULT_OK)
        	{
        		// Choose an account
        		startAccountPicker(activity);
        	}
        	else
        	{
        		// Proceed with Google Drive
        		getInstance().startUploadFlow(activity);
        	}
        }
        
        else
        {
        	retval = false;
        }
        
        return retval;
	}
	
	
	private static void startAccountPicker(Activity activity)
	{
		activity.startActivityForResult(credential.newChooseAccountIntent(), ScanApp.requestAccountPicker);
	}
	
	
	private boolean isNetworkAvailable(Activity activity)
	{
		ConnectivityManager cm = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
	    // getActiveNetworkInfo gives null when there is no active network, which counts as
	    // unavailable.
	    return (activeNetwork != null && activeNetwork.isConnected());
	}
   	
   	
   	/**
   	 * Checks run in order: account, then network, and each branch ends the call. The picker branch
   	 * comes back through handleActivityResult, which calls this method again.
   	 */
   	private void startUploadFlow(Activity activity)
   	{
   		// Check if we have an account
   		if (credential.getSelectedAccountName() == null)
   		{
   			// Select an account
   			startAccountPicker(activity);
   		}
   		
   		// Check if network exists
   		else if (isNetworkAvailable(activity))
   		{
   			// Upload the file
   			new UploadTask(activity, credential).execute();
   		}
   		else
   		{
   			// Show a toast indicating no connection
   			String errorStr = "No network connection available.";
   			showToastOnUiThread(activity, errorStr);
   		}
   	}
   	


    // Upload a file
	public void uploadFile(final String filePath, Activity activity, String viewTitle)
    {
		// Kept on the instance because UploadTask reads them later, possibly after a round trip
		// through another activity.
		this.filePath = filePath;
		this.viewTitle = viewTitle;
        
        // Load saved credentials
        SharedPreferences settings = activity.getPreferences(Context.MODE_PRIVATE);
        // A new credential is built on each call. Example: on first use the saved name is null, so
        // no account is selected and startUploadFlow opens the picker.
        credential = GoogleAccountCredential.usingOAuth2(activity.getApplicationContext(), Arrays.asList(scopes))
        	.setBackOff(new ExponentialBackOff())
        	.setSelectedAccountName(settings.getString("GoogleDriveAccountName", null));
        
        // Make sure Google Play is available
        if (isPlayServicesReady(activity))
        {
            // Start Google Drive upload
        	startUploadFlow(activity);
        }
    }
    

    /**
     * Non-static inner class, so it reads filePath and viewTitle from the enclosing instance when
     * it runs.
     */
    private class UploadTask extends AsyncTask<Void, Void, String>
    {
    	ProgressDialog progressDialog;
    	
        /**
         * Written by doInBackground on the worker thread and read by onCancelled on the UI thread.
         */
        private Exception error = null;
        
    	Activity activity;
    	
        private Drive driveService = null;

        public UploadTask(Activity activity, GoogleAccountCredential credential)
        {
        	// Set up the progress dialog
        	progressDialog = new ProgressDialog(activity);
        	progressDialog.setMessage(activity.getString(R.string.uploading));
        	// Not cancelable, so only showResult or onCancelled can close the dialog.
        	progressDialog.setCancelable(false);
        	this.activity = activity;
            
            // Create the Drive service
            HttpTransport httpTransport = AndroidHttp.newCompatibleTransport();
            JsonFactory jsonFactory = JacksonFactory.getDefaultInstance();
            // The credential passed in authorizes every request, and requests go to the root URL
            // from MarketConfig.
            driveService = new Drive.Builder(httpTransport, jsonFactory, credential)
            	.setApplicationName(activity.getString(R.string.app_name))
            	.setRootUrl(MarketConfig.driveServerUrl)
                .build();
        }

        @Override
        protected void onPreExecute()
        {
        	progressDialog.show();
        }
        
        
        /**
         * Finds or creates the folder, uploads the PDF, grants public read access, then moves the
         * file into the folder. Returns the file's web link, or null after any failure.
         */
        @Override
        protected String doInBackground(Void... params)
        {
            String retval = null;
            
			try
			{
		    	// Look for the MDScan PDFs folder on Google Drive
	            FileList list = driveService.files().list().setQ("title='MDScan PDFs' and mimeType='application/vnd.google-apps.folder' and trashed=false").setMaxResults(1).execute();
	            // A null list, null items or an empty list all mean the folder does not exist yet.
	            String folderId = (list == null || list.getItems() == null || list.getItems().size() == 0) ? null : list.getItems().get(0).getId();
	            
	            if (folderId == null)
	            {
					// Create the folder
	                File body = new File();
	                body.setTitle("MDScan PDFs");
	                body.setMimeType("application/vnd.google-apps.folder");
	                File folder = driveService.files().insert(body).execute();
	                folderId = folder.getId();
	            }
				
				// Create a pdf file
				java.io.File file = new java.io.File(filePath);
	            // The parents array is never set on body, so the upload goes to the default
	            // location and the folder link is added afterwards through parents().insert.
	            FileContent mediaContent = new FileContent("application/pdf", file);
	            File body = new File();
	            body.setTitle(file.getName());
	            ParentReference[] parents = new ParentReference[1];
	            parents[0] = new ParentReference();
	            parents[0].setId(folderId);
	            parents[0].setKind("drive#fileLink");
				File pdfFile = driveService.files().insert(body, mediaContent).execute();
				
		        // Create a permission
		        Permission permission = new Permission();
		        // Role reader for type anyone lets whoever has the link view the PDF without being
		        // granted access one by one.
		        permission.setValue("true");
		        permission.setRole("reader");
		        permission.setType("anyone");
		        Permission resultPermission = driveService.permissions().insert(pdfFile.getId(), permission).execute();

		        // Add the pdf file to the MDScan PDFs folder
                driveService.parents().insert(pdfFile.getId(), parents[0]).execute();
                
		        // Get the Google Drive account information
		        About about = driveService.about().get().execute();
		        
		        // Add the pdf file to the MDScan folder
		        driveService.parents().insert(pdfFile.getId(), parents[0]).execute();
		        
		        // Add a parent taken from the account information
		        driveService.parents().delete(pdfFile.getId(), about.getRootFolderId()).execute();
		        
			    // The alternate link is the web view address handed to HelpNavigator.shareLink.
			    retval = pdfFile.getAlternateLink();
			}
			catch (Exception e)
			{
				// Remember the error; it is reported in onCancelled()
				error = e;
		        // Calling cancel from doInBackground makes AsyncTask call onCancelled instead of
		        // onPostExecute, so a failure never reaches showResult.
		        cancel(true);
			}
            return retval;
        }
        

        @Override
        protected void onPostExecute(String result)
        {
            showResult(result);
        }

        
        /**
         * Only called after a successful run. A null link gives a generic toast; otherwise the
         * link is shared under the title given to uploadFile.
         */
        protected void showResult(String linkToPdf)
        {
        	progressDialog.dismiss();
            if (linkToPdf == null)
            {
                String errorStr = "Unknown error!";
                showToastOnUiThread(activity, errorStr);
            }
            else
            {
        		HelpNavigator.shareLink(activity, viewTitle, linkToPdf);
            }
        }

        
        /**
         * Each error type leads back into a resume path. A Play Services error goes to the fix
         * dialog (requestPlayServicesError), a recoverable auth error goes to the consent screen
         * (requestAuthRecovery), and anything else becomes a toast.
         */
        @Override
        protected void onCancelled()
        {
            progressDialog.dismiss();
            // With no stored exception, cancellation only closes the dialog.
            if (error != null)
            {
                if (error instanceof GooglePlayServicesAvailabilityIOException)
                {
                	showPlayServicesError(activity, ((GooglePlayServicesAvailabilityIOException)error).getConnectionStatusCode());
                }
                else if (error instanceof UserRecoverableAuthIOException)
                {
                	activity.startActivityForResult(((UserRecoverableAuthIOException)error).getIntent(), ScanApp.requestAuthRecovery);
                }
                else
                {
                    showToastOnUiThread(activity, error.getLocalizedMessage());
                }
            }
        }
    }
}
