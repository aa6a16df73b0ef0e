/*
 * Tracks three one-time in-app products ("opt_out_ads_watermarks", "read_pdf_feature",
 * "ocr_feature") through version 3 of the Play Store billing service interface. bind() binds the
 * service, and onServiceConnected runs queryPurchases, which checks billing support and consumes
 * each product, recording each outcome both in a boolean flag and in a private file ("Xc1", "Xc2",
 * "Xc3") whose content "ok" means unlocked. The purchase methods start the store's buy flow, and
 * onActivityResult records a completed purchase the same way. The is...Unlocked checks try the
 * trial license, then the flag, then the file, so an unlock survives restarts; those readers and
 * queryPurchases synchronize on lock.
 */
package jalveno.scan;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingManager
{
	/**
	 * Null until onServiceConnected and reset by onServiceDisconnected; the purchase methods
	 * return early while it is null.
	 */
	IInAppBillingService billingService = null;
  ServiceConnection serviceConnection = null;
  
  /**
   * Monitor shared by the is...Unlocked readers, isSubscribed and queryPurchases.
   */
  Object lock = new Object();
  /**
   * Set true only when isBillingSupported returns 0; bind, unbind and a RemoteException in
   * queryPurchases set it back to false.
   */
  boolean billingReady = false;
  Bundle pendingBundle = null;
  boolean optOutAdsPurchased = false;
  boolean pdfFeaturePurchased = false;
  boolean ocrFeaturePurchased = false;
  /**
   * Activity whose context bound the service; queryPurchases uses it for the package name and for
   * writing the unlock files, and bind unbinds it when a different activity binds.
   */
  Activity boundActivity = null;
  
  
  public BillingManager()
  {
    serviceConnection = new ServiceConnection()
    {
	    @Override
	    public void onServiceDisconnected(ComponentName name)
	    {
	      billingService = null;
	    }
	  
	    @Override
	    public void onServiceConnected(ComponentName name, IBinder service)
	    {
	      billingService = IInAppBillingService.Stub.asInterface(service);
	      // queryPurchases reads boundActivity, which bind assigns before calling bindService, so
	      // it is already set when this callback arrives.
	      queryPurchases();
	    }
    };
  }
  
  
  /**
   * True only while the service is connected and billing was reported as supported; the activity
   * argument is not read.
   */
  public boolean isSubscribed(Activity activity)
  {
    boolean result = false;
    
    synchronized (lock)
    {
      result = (billingService != null && billingReady);
    }
    
    return result;    
  }
  
  
  /**
   * Returns true on the trial license, on the in-memory flag, or when the file "Xc1" reads back
   * exactly as "ok". A missing file makes openFileInput throw, which the catch turns into false,
   * and content "ok " with a trailing space also gives false.
   */
  public boolean isOptOutAdsUnlocked(Activity activity)
  {
		// Trial version: features are unlocked
	  if (TrialLicense.isUnlocked(activity))
	  	return true;

    // Check if already purchased
    synchronized (lock)
    {
    	if (optOutAdsPurchased)
    		return true;
    
      try 
      {
        FileInputStream is = activity.openFileInput("Xc1");
        InputStreamReader streamReader = new InputStreamReader(is);
        BufferedReader reader = new BufferedReader(streamReader);
        String readStr;
        StringBuilder builder = new StringBuilder(); 

        // readLine drops line terminators and the lines are joined, so "ok\n" still compares equal
        // to "ok".
        while ((readStr = reader.readLine()) != null) 
        { 
          builder.append(readStr);
        }
        is.close();
        
        return (builder.toString().equals("ok"));
      } 
      
      catch (Exception ex) 
      {
        return false;
      }
    }
  }
  
  
  /**
   * Same lookup as isOptOutAdsUnlocked, using the flag pdfFeaturePurchased and the file "Xc2".
   */
  public boolean isPdfFeatureUnlocked(Activity activity)
  {
		// Trial version: features are unlocked
	  if (TrialLicense.isUnlocked(activity))
	  	return true;
	  
    // Check if already purchased
    synchronized (lock)
    {
    	if (pdfFeaturePurchased)
    		return true;
    
      try 
      {
        FileInputStream is = activity.openFileInput("Xc2");
        InputStreamReader streamReader = new InputStreamReader(is);
        BufferedReader reader = new BufferedReader(streamReader);
        String readStr;
        StringBuilder builder = new StringBuilder(); 

        while ((readStr = reader.readLine()) != null) 
        { 
          builder.append(readStr);
        }
        is.close();
        
        return (builder.toString().equals("ok"));
      } 
      
      catch (Exception ex) 
      {
        return false;
      }
    }
  }
  
  
  /**
   * Same lookup as isOptOutAdsUnlocked, using the flag ocrFeaturePurchased and the file "Xc3".
   */
  public boolean isOcrFeatureUnlocked(Activity activity)
  {
		// Trial version: features are unlocked
	  if (TrialLicense.isUnlocked(activity))
	  	return true;
	  
    // Check if already purchased
    synchronized (lock)
    {
    	if (ocrFeaturePurchased)
    		return true;
    
      try 
      {
        FileInputStream is = activity.openFileInput("Xc3");
        InputStreamReader streamReader = new InputStreamReader(is);
        BufferedReader reader = new BufferedReader(streamReader);
        String readStr;
        StringBuilder builder = new StringBuilder(); 

        while ((readStr = reader.readLine()) != null) 
        { 
          builder.append(readStr);
        }
        is.close();
        
        return (builder.toString().equals("ok"));
      } 
      
      catch (Exception ex) 
      {
        return false;
      }
    }
  }
  
  
  /**
   * Requests a buy intent for "opt_out_ads_watermarks". Response 0 launches the store screen,
   * whose result comes back through onActivityResult; response 7 records the unlock at once; any
   * other code or exception returns without any effect.
   */
  public void purchaseOptOutAds(Activity activity)
  {
    if (billingService == null)
      return;
    
    try
    {
			Bundle buyIntentBundle = billingService.getBuyIntent(3, 
				activity.getPackageName(), 
				"opt_out_ads_watermarks", "inapp", "kscjashvJfwsde2376rvbcqo");
			
			int response = buyIntentBundle.getInt("RESPONSE_CODE");
			
			if ( response == 0)
			{
					PendingIntent pendingIntent = 
						buyIntentBundle.getParcelable("BUY_INTENT");
	        // The request code must be ScanApp.REQUEST_PURCHASE, because onActivityResult ignores
	        // every other code.
	        activity.startIntentSenderForResult(
	            pendingIntent.getIntentSender(), ScanApp.REQUEST_PURCHASE,
	            new Intent(), 0, 0, 0);
			}
			else 
			{
				// The file write comes first, but its failure is swallowed, so the flag is still
				// set and the unlock then holds for this process only.
				if (response == 7) // ITEM_ALREADY_OWNED
				{
				  try 
				  {
		        FileOutputStream os = 
		          activity.openFileOutput("Xc1", Context.MODE_PRIVATE);
		        os.write("ok".getBytes());
		        os.close();
				  } 
		      catch (Exception ex) 
		      {
		      }
			  	Log.v("Debug InApp", "Opt-out ads OK");
					optOutAdsPurchased = true;
				}
			}
		}
		catch (Exception ex)
		{
		}
  }
  
  
  /**
   * Same flow as purchaseOptOutAds for "read_pdf_feature", recording into "Xc2" and
   * pdfFeaturePurchased.
   */
  public void purchasePdfFeature(Activity activity)
  {
    if (billingService == null)
      return;
    
    try
    {
			Bundle buyIntentBundle = billingService.getBuyIntent(3, 
				activity.getPackageName(), 
				"read_pdf_feature", "inapp", "kscjashvJfwsde2376rvbcqo");
			
			int response = buyIntentBundle.getInt("RESPONSE_CODE");
			
			if ( response == 0)
			{
					PendingIntent pendingIntent = 
						buyIntentBundle.getParcelable("BUY_INTENT");
	        activity.startIntentSenderForResult(
	            pendingIntent.getIntentSender(), ScanApp.REQUEST_PURCHASE,
	            new Intent(), 0, 0, 0);
			}
			else 
			{
				if (response == 7) // ITEM_ALREADY_OWNED
				{
				  try 
				  {
		        FileOutputStream os = 
		          activity.openFileOutput("Xc2", Context.MODE_PRIVATE);
		        os.write("ok".getBytes());
		        os.close();
				  } 
		      catch (Exception ex) 
		      {
		      }
					
					pdfFeaturePurchased = true;
				}
			}
		}
		catch (Exception ex)
		{
		}
  }
  
  
  /**
   * Same flow as purchaseOptOutAds for "ocr_feature", recording into "Xc3" and
   * ocrFeaturePurchased.
   */
  public void purchaseOcrFeature(Activity activity)
  {
    if (billingService == null)
      return;
    
    try
    {
			Bundle buyIntentBundle = billingService.getBuyIntent(3, 
				activity.getPackageName(), 
				"ocr_feature", "inapp", "kscjashvJfwsde2376rvbcqo");
			
			int response = buyIntentBundle.getInt("RESPONSE_CODE");
			
			if ( response == 0)
			{
					PendingIntent pendingIntent = 
						buyIntentBundle.getParcelable("BUY_INTENT");
	        activity.startIntentSenderForResult(pendingIntent.getIntentSender(), 
            ScanApp.REQUEST_PURCHASE, new Intent(), 0, 0, 0);
			}
			else 
			{
				if (response == 7) // ITEM_ALREADY_OWNED
				{
				  try 
				  {
		        FileOutputStream os = 
		          activity.openFileOutput("Xc3", Context.MODE_PRIVATE);
		        os.write("ok".getBytes());
		        os.close();
				  } 
		      catch (Exception ex) 
		      {
		      }
					
					ocrFeaturePurchased = true;
				}
			}
		}
		catch (Exception ex)
		{
		}
  }
  
  
  /**
   * Checks billing support, then calls consumePurchase for each of the three products in turn.
   * Response 0 writes "ok" and sets the flag, and response 8 writes "ok " and clears it; any other
   * code leaves both the file and the flag as they were. The lock is held throughout, so the
   * is...Unlocked checks wait until all three calls finish.
   */
  private void queryPurchases()
  {
    new Thread()
    {
      @Override
      public void run()
      {
  	    // Returns when the service dropped before this runs.
  	    if (billingService == null)
  	      return;
  	    
      	synchronized (lock)
      	{
      	  // Taken once under the lock so that all three products use the same activity for the
      	  // package name and the file writes.
      	  Activity activity = boundActivity;
      	  
	    		try 
	    		{
						int v = billingService.isBillingSupported(3, activity.getPackageName(), "inapp");
						if (v == 0)
						{
							billingReady = true;
						
		          // The token passed to consumePurchase has the form "inapp:<package>:<sku>".
		          String productId = "inapp:" + activity.getPackageName()
		              + ":opt_out_ads_watermarks";
		        
						  int response = billingService.consumePurchase(3, activity.getPackageName(), 
						    productId);
						
						  if (response == 0)
						  {
		            try 
		            {
			            FileOutputStream os = 
			              activity.openFileOutput("Xc1", Context.MODE_PRIVATE);
		          		os.write("ok".getBytes());
		              os.close();
		            } 
		            catch (Exception ex) 
		            {
		            }
							  optOutAdsPurchased = true;
						  }
						
						  else if (response == 8) // ITEM_NOT_OWNED
						  {
		            try 
		            {
			            FileOutputStream os = 
			              activity.openFileOutput("Xc1", Context.MODE_PRIVATE);
		          		// The trailing space makes the file read back as "ok ", which fails the
		          		// equals("ok") test, so the feature reads as locked even after a restart.
		          		os.write("ok ".getBytes());
		              os.close();
		            } 
		            catch (Exception ex) 
		            {
		            }
							  optOutAdsPurchased = false;
						  }
						
						  productId = "inapp:" + activity.getPackageName()
	              + ":read_pdf_feature";
			        
						  response = billingService.consumePurchase(3, activity.getPackageName(), 
							  productId);
							
						  if (response == 0)
						  {
			          try 
			          {
				          FileOutputStream os = 
				            activity.openFileOutput("Xc2", Context.MODE_PRIVATE);
			        		os.write("ok".getBytes());
			            os.close();
			          } 
			          catch (Exception ex) 
			          {
			          }
							  pdfFeaturePurchased = true;
						  }
							
						  else if (response == 8) // ITEM_NOT_OWNED
						  {
			          try 
			          {
				          FileOutputStream os = 
				            activity.openFileOutput("Xc2", Context.MODE_PRIVATE);
			        		os.write("ok ".getBytes());
			            os.close();
			          } 
			          catch (Exception ex) 
			          {
			          }
							  pdfFeaturePurchased = false;
						  }
							
						  productId = "inapp:" + activity.getPackageName()
		            + ":ocr_feature";
				        
						  response = billingService.consumePurchase(3, activity.getPackageName(), 
							  productId);
								
						  if (response == 0)
						  {
				        try 
				        {
					        FileOutputStream os = 
					          activity.openFileOutput("Xc3", Context.MODE_PRIVATE);
				      		os.write("ok".getBytes());
				          os.close();
				        } 
				        catch (Exception ex) 
				        {
				        }
							  ocrFeaturePurchased = true;
						  }
								
						  else if (response == 8) // ITEM_NOT_OWNED
						  {
				        try 
				        {
					        FileOutputStream os = 
					          activity.openFileOutput("Xc3", Context.MODE_PRIVATE);
				      		os.write("ok ".getBytes());
				          os.close();
				        } 
				        catch (Exception ex) 
				        {
				        }
							  ocrFeaturePurchased = false;
						  }
						}
					}
					catch (RemoteException ex)
					{
						// Flags and files already updated for earlier products in the sequence are
						// kept.
						billingReady = false;
					}
      	}
      }
    }.run();
  }
  
  
  /**
   * With the trial license unlocked, returns before any binding and leaves boundActivity
   * untouched. Otherwise it unbinds the previous activity when a different one binds, then binds
   * the store billing service with BIND_AUTO_CREATE.
   */
  public void bind(Activity activity) 
  {
		// Trial version: features are unlocked, no billing needed
  	if (TrialLicense.unlockIfEligible(activity))
  		return;
  	
  	// Purchase version starts here
  	billingReady = false;
  	
    if (boundActivity != null && boundActivity != activity)
    {
    	try
    	{
		    // An unbindService call on a connection that is not bound throws, so it is tried only
		    // while a service is connected, and any Throwable is swallowed.
		    if (billingService != null)
		      boundActivity.unbindService(serviceConnection);
    	}
    	catch (Throwable t) {}
    
  		boundActivity = null;
    }
    
    boundActivity = activity;
    
    Intent serviceIntent = 
      new Intent("com.android.vending.billing.InAppBillingService.BIND");
    // Restricting the intent to the Play Store package makes it explicit, which bindService
    // requires on newer Android versions.
    serviceIntent.setPackage("com.android.vending");
    activity.bindService(serviceIntent, serviceConnection, 
        Context.BIND_AUTO_CREATE);
  }
  
  
  /**
   * Unbinds when a service is connected, clears boundActivity only if it is this activity, and
   * always marks billing as not ready.
   */
  public void unbind(Activity activity)
  {
    if (billingService != null)
    {
    	try
    	{
    		activity.unbindService(serviceConnection);
    	}
    	catch (Throwable t) {}
    }
    
    if (boundActivity == activity)
  		boundActivity = null;
  	
  	billingReady = false;
  }
  
  
  /**
   * Handles only REQUEST_PURCHASE results with RESULT_OK. It reads the product id from the
   * INAPP_PURCHASE_DATA JSON and records that product's unlock; malformed JSON or a missing
   * "productId" throws JSONException, which is swallowed, so nothing is recorded.
   */
  public void onActivityResult(Activity activity, int requestCode, 
		int resultCode, Intent data) 
  {
    // Returned from the Google store activity.
    if (requestCode == ScanApp.REQUEST_PURCHASE
        && resultCode == Activity.RESULT_OK) 
    {
      // A missing RESPONSE_CODE extra defaults to 0 and is treated as success.
      int response = data.getIntExtra("RESPONSE_CODE", 0);

      if (response == 0) 
      {
        String purchaseData = 
          data.getStringExtra("INAPP_PURCHASE_DATA");

        if (purchaseData != null) 
        {
          String productId = "";
          
          try 
          {
            JSONObject pData = new JSONObject(purchaseData);
            productId = pData.getString("productId");

            if (productId.equals("opt_out_ads_watermarks")) 
            {
              try 
              {
                FileOutputStream os = 
                  activity.openFileOutput("Xc1", Context.MODE_PRIVATE);
    		        os.write("ok".getBytes());
                os.close();
              } 
              catch (Exception ex) 
              {
              }

              optOutAdsPurchased = true;
            }
            
            if (productId.equals("read_pdf_feature")) 
            {
              try 
              {
                FileOutputStream os = 
                  activity.openFileOutput("Xc2", Context.MODE_PRIVATE);
    		        os.write("ok".getBytes());
                os.close();
              } 
              catch (Exception ex) 
              {
              }

              pdfFeaturePurchased = true;
            }
            
            if (productId.equals("ocr_feature")) 
            {
              try 
              {
                FileOutputStream os = 
                  activity.openFileOutput("Xc3", Context.MODE_PRIVATE);
    		        os.write("ok".getBytes());
                os.close();
              } 
              catch (Exception ex) 
              {
              }

              ocrFeaturePurchased = true;
            }
            
          } 
          catch (JSONException e) 
          {
          }
        }
      }
    }
  }
}
