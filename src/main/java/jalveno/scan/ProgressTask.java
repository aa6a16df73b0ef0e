package jalveno.scan;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Message;

abstract public class ProgressTask {
	public ProgressTask(final Activity activity){
		final ProgressDialog progressDialog=ProgressDialog.show(activity, "", activity.getString(R.string.processing), true);
		// The handler binds to the constructing thread's looper, so onFinished runs there, only
		// after work returns and the dialog is dismissed.
		final Handler handler = new Handler(){
   			 public void handleMessage(Message msg) {
   				try{
   					progressDialog.dismiss();
   				}catch(Throwable e){}
   				onFinished(); 
   			 }
   		};
   		
   		// The worker starts once the constructing call has returned, so a subclass's fields are
   		// set before work() runs.
   		handler.post(new Runnable(){ public void run(){
   		new Thread(){ public void run(){
   			work();
   			handler.sendEmptyMessage(0); 
   		}}.start();
   		}});
	}
	
	abstract void work();
	
	abstract void onFinished();
}
