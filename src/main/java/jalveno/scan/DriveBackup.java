/*
 * Uploads a local file to the Drive root folder and restores a backup from it, using the Play
 * services Drive API through one static GoogleApiClient. Each operation builds a new client,
 * connects, and chains asynchronous callbacks. An upload first finds existing root files with the
 * same title, then creates new contents and a new file; UploadTask then writes the bytes off the
 * UI thread, commits, and deletes the older same-title files. A restore queries by title, sorted
 * by modified date, and RestoreTask passes the newest match's stream to a StreamConsumer on the UI
 * thread. Upload completion and every failure path disconnect and null the client, while a
 * successful restore leaves the client and contents for disconnect() to release.
 */
package jalveno.scan;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.drive.query.Filters;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.drive.query.SearchableField;
import com.google.android.gms.drive.query.SortOrder;
import com.google.android.gms.drive.query.SortableField;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class DriveBackup
{
  /**
   * Shared by both flows and both tasks; starting an operation replaces it, so only one operation
   * can run at a time.
   */
  static GoogleApiClient apiClient = null;
  /**
   * Contents opened by a restore, kept here so that disconnect() can discard them after the
   * consumer is done.
   */
  private static DriveContents contents = null;

  
  /**
   * Posts to the UI thread because callers include background task code and API result callbacks.
   */
  private static void showToast(final Activity activity, final String message)
  {
    activity.runOnUiThread(new Runnable()
    {
      public void run()
      {
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
      }
    });    
  }
  
  
  public static boolean checkPlayServices(Context context)
  {
    return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
  }
  
  
  public static void backupFile(Activity activity, String path)
  {
    new DriveBackup().uploadFile(activity, path);
  }
  
  
  /**
   * The callbacks are declared from last step to first because each one refers to the next; they
   * run in the order onConnected, metadataCallback, contentsCallback, fileCallback, then
   * UploadTask.
   */
  private void uploadFile(final Activity activity, String path)
  {
    final File file = new File(path);
    final String name = file.getName();
    // Collects the existing files with the same title before the new one is created, so UploadTask
    // deletes only older copies, and only after its commit succeeds.
    final ArrayList<Metadata> metadataList = new ArrayList<Metadata>();

    
    // Start the upload once the file has been created
    ResultCallback<DriveFolder.DriveFileResult> fileCallback = 
    new ResultCallback<DriveFolder.DriveFileResult>() 
    {
      @Override
      public void onResult(DriveFolder.DriveFileResult result) 
      {
        if (!result.getStatus().isSuccess()) 
        {
          showToast(activity, "Error while trying to create the file");
          apiClient.disconnect();
          apiClient = null;
          return;
        }
        else
        {
          new UploadTask(activity, file, metadataList).execute(new DriveFile[]{result.getDriveFile()});
        }
      }
    };
    
    ResultCallback<DriveApi.DriveContentsResult> contentsCallback = 
    new ResultCallback<DriveApi.DriveContentsResult>() 
    {
      @Override
      public void onResult(DriveApi.DriveContentsResult result) 
      {
        if (!result.getStatus().isSuccess()) 
        {
          showToast(activity, "Error while trying to create new file contents");
          apiClient.disconnect();
          apiClient = null;
          return;
        }
        else
        {
          // Create the backup file
          MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
          .setTitle(name).setMimeType("application/zip").build();
          // Creates a zip-typed file named like the local file in the root folder, holding the
          // empty contents from the previous step.
          Drive.DriveApi.getRootFolder(apiClient).createFile(apiClient, changeSet, result.getDriveContents()).setResultCallback(fileCallback);
        }
      }
    };
    
    ResultCallback<DriveApi.MetadataBufferResult> metadataCallback = 
    new ResultCallback<DriveApi.MetadataBufferResult>() 
    {
      @Override
      public void onResult(DriveApi.MetadataBufferResult result) 
      {
        if (!result.getStatus().isSuccess()) 
        {
          showToast(activity, "Problem while retrieving file");
          apiClient.disconnect();
          apiClient = null;
          return;
        }
        else
        {
          // Copies every match into metadataList; an empty result simply means there is nothing to
          // delete after the upload.
          int size = result.getMetadataBuffer().getCount();
          for (int i = 0; i < size; ++i)
          {
            metadataList.add(result.getMetadataBuffer().get(i));
          }
          
          Drive.DriveApi.newDriveContents(apiClient).setResultCallback(contentsCallback);
        }
      }
    };
    
    
    // ConnectonCallbacks
    GoogleApiClient.ConnectionCallbacks connectionCallbacks = 
    new GoogleApiClient.ConnectionCallbacks() 
    {
      @Override
      public void onConnected(Bundle connectionHint) 
      {
        // Get a list of existing backup files
        SortOrder order = new SortOrder.Builder().build();
        Query query = new Query.Builder()
            .addFilter(Filters.eq(SearchableField.TITLE, name)).build();
        
        Drive.DriveApi.getRootFolder(apiClient).queryChildren(apiClient, query).setResultCallback(metadataCallback);
      }
  
      @Override
      public void onConnectionSuspended(int cause) 
      {
      }
    };
  
    // OnConnectionFailedListener
    GoogleApiClient.OnConnectionFailedListener connectionFailedListener = 
    new GoogleApiClient.OnConnectionFailedListener() 
    {
      @Override
      public void onConnectionFailed(ConnectionResult result) 
      {
        // startResolutionForResult shows the resolution screen; its result reaches
        // onActivityResult with REQUEST_DRIVE_RESOLUTION, which reconnects this same client so
        // that onConnected continues the chain.
        if (result.hasResolution()) 
        {
          // let the user resolve the failure
          try 
          {
            result.startResolutionForResult(activity, ScanApp.REQUEST_DRIVE_RESOLUTION);
          } 
          catch (IntentSender.SendIntentException e) 
          {
            // Leave empty
          }
        } 
        else 
        {
          // show the error dialog for the failure
          GoogleApiAvailability.getInstance().getErrorDialog(activity, result.getErrorCode(), 0).show();
          apiClient = null;
        }
      }
    };

    
    // Create API client and call connect
    apiClient = new GoogleApiClient.Builder(activity)
        .addApi(Drive.API)
        .addScope(Drive.SCOPE_FILE)
        .addScope(Drive.SCOPE_APPFOLDER)
        .addConnectionCallbacks(connectionCallbacks)
        .addOnConnectionFailedListener(connectionFailedListener)
        .build();

    // Connecting is asynchronous: onConnected or onConnectionFailed runs later.
    apiClient.connect();
  }

  
  /**
   * Reconnects only after a successful resolution; a cancelled resolution leaves apiClient set but
   * not connected.
   */
  public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) 
  {
    if (requestCode == ScanApp.REQUEST_DRIVE_RESOLUTION && resultCode == Activity.RESULT_OK) 
    {
      apiClient.connect();
    }
  }
  

  // Upload the file to Google drive
  public class UploadTask extends AsyncTask
  {
    /**
     * Constructor arguments kept for the background work and result handling; bytesSent counts
     * upward from 0 toward totalBytes for the progress bar.
     */
    Activity activity;
    File file;
    ArrayList<Metadata> metadataList;
    long totalBytes;
    long bytesSent;
    String errorMessage = "Error";
    private ProgressDialog progressDialog;
    
    
    /**
     * Shows a non-cancelable 0–100 progress dialog at construction, before execute is called, so
     * it is already visible when the upload starts.
     */
    public UploadTask(Activity activity, File file,
                      ArrayList<Metadata> metadataList)
    {
      this.activity = activity;
      this.file = file;
      this.metadataList = metadataList;
      totalBytes = file.length();
      bytesSent = 0;
      progressDialog = new ProgressDialog(activity);
      progressDialog.setMax(100);
      progressDialog.setMessage(activity.getString(R.string.uploading));
      progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
      progressDialog.setProgress(0);
      progressDialog.setCancelable(false);
      progressDialog.show();      
    }
    
    
    @Override
    protected Object doInBackground(Object... params)
    {
      // The cast works because fileCallback passes a DriveFile[] to execute.
      return uploadInBackground((DriveFile[])params);
    }
    
    
    /**
     * Uses blocking await calls, so it runs only on the AsyncTask worker thread. It returns false
     * when opening or committing fails or an IOException occurs, with errorMessage holding the
     * reason.
     */
    protected Boolean uploadInBackground(DriveFile... params) 
    {
      DriveFile file = params[0];
      Boolean success = true;
      
      try
      {
        // open in write-only mode
        DriveApi.DriveContentsResult contentsResult =
          file.open(apiClient, 536870912, null).await();

        if (!contentsResult.getStatus().isSuccess()) 
        {
          success = false;
        }
        else
        {
          DriveContents contents = contentsResult.getDriveContents();
          OutputStream outputStream = contents.getOutputStream();
          InputStream inputStream = new FileInputStream(this.file);
          byte[] buffer = new byte[1024];
          int len;

          try
          {
            // read returns -1 at end of file, so the loop stops there; each chunk of up to 1024
            // bytes publishes the running total.
            while ((len = inputStream.read(buffer)) > 0) 
            {
              outputStream.write(buffer, 0, len);
              bytesSent += len;
              publishProgress(new Long[]{bytesSent});
            }
          }
          finally
          {
            inputStream.close();
          }
                            
          // Older copies are deleted only after the commit succeeds, so a failed upload keeps the
          // previous backups; the results of the deletes are not checked.
          com.google.android.gms.common.api.Status status = contents.commit(apiClient, null).await();
          errorMessage = status.getStatusMessage();
          success = status.getStatus().isSuccess();
          int size = metadataList.size();
          
          if (success && size > 0)
          {
            for (int i = 0; i < size; ++i)
            {
              // remove the identified file
              DriveFile driveFile = metadataList.get(i).getDriveId().asDriveFile();
              driveFile.delete(apiClient).await();
            }
          }
        }
      }
      
      catch (IOException ex)
      {
        // Only IOException is caught; any other exception escapes doInBackground.
        success = false;
        errorMessage = ex.getLocalizedMessage();
      }
      
      return success;
    }
      
    
    protected void onUploadProgress(Long... params)
    {
      // Rounds to the nearest percent: 1024 of 3000 bytes gives 34.13 + 0.5 = 34.63, which
      // truncates to 34.
      int percent = (int)((100.0 * params[0] / totalBytes) + 0.5);
      progressDialog.setProgress(percent);
    }
    
    
    @Override
    protected void onProgressUpdate(Object[] params)
    {
      // The cast holds because publishProgress is given a Long[].
      onUploadProgress((Long[])params);
    }
    
    
    /**
     * Runs on the UI thread after the upload: closes the dialog, reports success or errorMessage,
     * then releases the shared client.
     */
    protected void onUploadResult(Boolean result) 
    {
      progressDialog.dismiss();
      
      if (result)
      {
        showToast(activity, activity.getString(R.string.backup_uploaded));
      }
      else
      {
        showToast(activity, errorMessage);
      }
      
      apiClient.disconnect();
      apiClient = null;
    }
    
    
    @Override
    protected void onPostExecute(Object result)
    {
      onUploadResult((Boolean)result);
    }
  }

  
  
  public static void restoreBackup(Activity activity, String fileName,
                                   StreamConsumer restoreCallback)
  {
    new DriveBackup().restoreFromDrive(activity, fileName, restoreCallback);
  }
  
  
  /**
   * Connects a new client, queries the root folder for files titled name in ascending
   * modified-date order, and starts RestoreTask on the last match.
   */
  private void restoreFromDrive(final Activity activity, final String name,
    final StreamConsumer restoreCallback)
  {
    // Callbacks
    ResultCallback<DriveApi.MetadataBufferResult> callback = 
    new ResultCallback<DriveApi.MetadataBufferResult>() 
    {
      @Override
      public void onResult(DriveApi.MetadataBufferResult result) 
      {
        if (!result.getStatus().isSuccess()) 
        {
          showToast(activity, "Problem while retrieving file");
          apiClient.disconnect();
          apiClient = null;
          return;
        }
        else
        {
          int metadataCount = result.getMetadataBuffer().getCount();
          // Zero matches is reported like a failed query and ends the operation.
          if (metadataCount == 0)
          {
            showToast(activity, "Problem while retrieving file");
            apiClient.disconnect();
            apiClient = null;
            return;
          }
          else
          {
            // Take the last file of the sorted list
            Metadata metadata = result.getMetadataBuffer().get(metadataCount - 1);
            metadata.getDriveId();
            metadata.getTitle();

            new RestoreTask(activity, restoreCallback).execute(metadata);
          }
        }
      }
    };
    
    
    // ConnectonCallbacks
    GoogleApiClient.ConnectionCallbacks connectionCallbacks = 
    new GoogleApiClient.ConnectionCallbacks()
    {
      @Override
      public void onConnected(Bundle connectionHint) 
      {
        // Get a list of backup file matching name (if any)
        SortOrder order = new SortOrder.Builder()
          .addSortAscending(SortableField.MODIFIED_DATE).build();
        Query query = new Query.Builder()
          .addFilter(Filters.eq(SearchableField.TITLE, name))
          .setSortOrder(order).build();
  
        Drive.DriveApi.getRootFolder(apiClient).queryChildren(apiClient, query).setResultCallback(callback);
      }
  
      @Override
      public void onConnectionSuspended(int cause)
      {
      }
    };
  
  
    // OnConnectionFailedListener
    GoogleApiClient.OnConnectionFailedListener connectionFailedListener =
    new GoogleApiClient.OnConnectionFailedListener()
    {
      @Override
      public void onConnectionFailed(ConnectionResult result)
      {
        if (result.hasResolution())
        {
          // connection failed - let the user resolve the failure
          try 
          {
            result.startResolutionForResult(activity, ScanApp.REQUEST_DRIVE_RESOLUTION);
          } 
          catch (IntentSender.SendIntentException e) 
          {
          }
        } 
        else 
        {
          GoogleApiAvailability.getInstance().getErrorDialog(activity, result.getErrorCode(), 0).show();
          apiClient = null;
        }
      }
    };

    
    // Create API client and call connect
    apiClient = new GoogleApiClient.Builder(activity)
      .addApi(Drive.API)
      .addScope(Drive.SCOPE_FILE)
      .addScope(Drive.SCOPE_APPFOLDER)
      .addConnectionCallbacks(connectionCallbacks)
      .addOnConnectionFailedListener(connectionFailedListener)
      .build();

    apiClient.connect();
  }
  
  
  // Download the backup file and hand its stream to the consumer
  private class RestoreTask extends AsyncTask
  {
    /**
     * Calling activity, used for toasts and UI-thread posting, and the consumer that receives the
     * downloaded stream.
     */
    Activity activity;
    StreamConsumer restoreCallback;
    
    
    public RestoreTask(Activity activity, StreamConsumer restoreCallback)
    {
      this.activity = activity;
      this.restoreCallback = restoreCallback;
    }
    
    
    @Override
    protected Object doInBackground(Object... params)
    {
      // Wraps the single Metadata in an array for downloadContents.
      Metadata[] metadata = new Metadata[1];
      metadata[0] = (Metadata)params[0];
      return downloadContents(metadata);
    }

    
    /**
     * Opens the file read-only and blocks until done. On success it stores the contents statically
     * and posts the stream to the consumer on the UI thread, returning true before the consumer
     * has run.
     */
    protected Boolean downloadContents(Metadata... params) 
    {
      Metadata metadata = params[0];
      DriveFile file = metadata.getDriveId().asDriveFile();
      
      // open in read-only mode
      DriveApi.DriveContentsResult contentsResult = file.open(apiClient,
        268435456, null).await();
      
      if (!contentsResult.getStatus().isSuccess()) 
      {
        return false;      
      }
      // Kept in the static field so that disconnect() can discard the contents after the consumer
      // has read the stream.
      contents = contentsResult.getDriveContents();
      
      // Hand the stream to the consumer on the UI thread
      final InputStream istream = contents.getInputStream();
        
      activity.runOnUiThread(new Runnable() 
      {
        public void run() 
        {
          restoreCallback.consume(istream);
        }
      });
      
      return true;
    }
    
    
    /**
     * Acts only on failure; on success the client stays connected because the consumer may still
     * be reading.
     */
    protected void onRestoreResult(Boolean result)
    {
    	if (!result)
      {
        showToast(activity, "Cannot restore backup!");
        apiClient.disconnect();
        apiClient = null;
      }
    }
    
    
    @Override
    protected void onPostExecute(Object result)
    {
      onRestoreResult((Boolean)result);
    }
    
    
    /**
     * No progress is ever published by this task, so this is never reached.
     */
    protected void onRestoreProgress(Long... params)
    {
    }

    @Override
    protected void onProgressUpdate(Object[] params)
    {
      onRestoreProgress((Long[])params);
    }

  } // RestoreTask
  
  
  /**
   * Discards any open restore contents before disconnecting, since discard needs the client, then
   * clears both static fields; it can be called when nothing is open.
   */
  public static void disconnect()
  {
    if (contents != null)
      contents.discard(apiClient);

    contents = null;

    if (apiClient != null)
      apiClient.disconnect();
    
    apiClient = null;
  }
}
