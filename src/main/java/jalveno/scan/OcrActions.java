/*
 * Static actions on OCR text: copy it to the clipboard, save it as a text file, and translate it.
 * Saving goes through the system create-document picker, whose result writeResult is written to
 * take. If the picker is unavailable, or export folders are preferred, a file-name dialog writes
 * into the pages folder instead. Translation begins in translateText, which starts a
 * LanguagePicker; its confirm listener calls requestTranslation, whose ProgressTask fetches the
 * result and opens TranslatedTextActivity. Failures go through showException and
 * showTranslationError.
 */
package jalveno.scan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.json.JSONArray;
import org.json.JSONObject;

public class OcrActions {
	
	static void copyToClipboard(Activity a,String txt){
		ClipboardManager clipboard = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData clip = ClipData.newPlainText("OCR Text", txt);
		clipboard.setPrimaryClip(clip);
	}
	
	static void saveText(final Activity a, final String txt){
		try{
			// Throwing here jumps straight to the catch block, so the export-folder preference and
			// a missing document picker both end in the same fallback dialog.
			if(Prefs.isUseExportFolders(a)) throw new ActivityNotFoundException();
			String outputFileTitle=Document.getInstance().getFileTitle()+".txt";
			Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TITLE, outputFileTitle);
			// The picked location comes back through the activity result under the
			// ScanApp.requestOpenPdf code.
			a.startActivityForResult(intent, ScanApp.requestOpenPdf);
		}catch(Exception e){
			// Fall back to a file name dialog that saves into the pages folder
			final Dialog dialog = new Dialog(a);
            dialog.setContentView(R.layout.filename_dialog);
            CheckBox c=(CheckBox)dialog.findViewById(R.id.not_use_default_folder);
            c.setVisibility(View.GONE);
            dialog.setTitle(a.getString(R.string.save));
 		
            // The page index is zero-based, so index 0 suggests "<title> Page 1".
            String fName = Document.getInstance().getFileTitle() + " Page " + Integer.toString(Document.getCurrentPage()+1);
            EditText fileName = (EditText) dialog.findViewById(R.id.fileName);
            fileName.setText(fName);
    		String msg = a.getString(R.string.willbesaved) + "\n" + ScanApp.getPagesFolder(a);
    		TextView fNotice = (TextView) dialog.findViewById(R.id.foldertext);
    		fNotice.setText(msg);
 		
    		// The folder is read again at click time, so a folder changed through changeFolder is
    		// the one used.
    		dialog.findViewById(R.id.fileSaveLoad).setOnClickListener(new View.OnClickListener(){
    			public void onClick(View v){
    				EditText fileName = (EditText) dialog.findViewById(R.id.fileName);
    				String folderPath=ScanApp.getPagesFolder(a);
    				// The typed name is passed through sanitizeFileName, and ".txt" is appended
    				// under the pages folder.
    				String txtFileName = folderPath+ "/" + HelpNavigator.sanitizeFileName(fileName.getText().toString())+ ".txt";
    				Document.getInstance().getPage(Document.getCurrentPage()).savePageData();
    				dialog.dismiss();
    				// The media scan and the toast happen only when writeTextFile reports success;
    				// a failed write gives no message here.
    				if(HelpNavigator.writeTextFile(txt, txtFileName)){
    					new MediaScanTrigger(a, new File(txtFileName));
    					
    					String msg = a.getString(R.string.filesaved) + " " + txtFileName;
    					Toast t = Toast.makeText(a, msg, Toast.LENGTH_LONG);
    					t.setGravity(Gravity.CENTER, 0,0);
    					t.show();		
    				}
    			}
    		});
 		
    		dialog.findViewById(R.id.fileCancel).setOnClickListener(new View.OnClickListener() {
    			public void onClick(View v){
    				dialog.dismiss();
    			}
    		});
 		
    		dialog.findViewById(R.id.changeFolder).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
           
                	com.galdatec.filedialog.FileSelectListener listener=new com.galdatec.filedialog.FileSelectListener(){
            			public void onFileSelected(final String fpath, final boolean hasWritePermission) {
            				new HelpNavigator.ConfirmAction(a,hasWritePermission){
            					void run(Activity a){
            						// The new folder is stored in Prefs, and the notice is
            						// refreshed so the dialog shows where the save will go.
            						Prefs.setPagesDir(a, fpath);
                    				String msg = a.getString(R.string.willbesaved)+ "\n" + ScanApp.getPagesFolder(a);
                    				TextView fNotice = (TextView) dialog.findViewById(R.id.foldertext);
                    				fNotice.setText(msg);
            					}
            				};
            			}
            		}; 
            		new com.galdatec.filedialog.FileDialog(a, com.galdatec.filedialog.FileDialogMode.FOLDER_SAVE_IMG,listener, null).show();
                    	
                }
            });
 		
    		dialog.show();
 		
		}
	}
	
	/**
	 * Writes txt with the default charset to the document the user picked. A null or empty txt
	 * leaves an empty file. A place that can't be written is told.
	 */
	public static void writeResult(Activity a,int requestCode, int resultCode, Intent resultData,final String txt){
		try{
        	// A null resultData or an unopenable Uri throws and lands in the toast below.
        	Uri resultUri = resultData.getData();
        	OutputStream out = a.getContentResolver().openOutputStream(resultUri);
        	
        	// No charset is given, so the platform default encoding is used.
        	OutputStreamWriter stream = new OutputStreamWriter(out);
        	if(txt!=null && txt.length()!=0){
        		stream.write(txt);
        	}
        	stream.close();
		}catch(Exception e){
			Toast.makeText(a, R.string.cantsdcard, Toast.LENGTH_LONG).show();
		}
	}
	
	public static void translateText(Activity a,final String txt){
		// The locale's language code, e.g. "en", is used as the UI language for the names in the
		// picker.
		String uiLanguage=a.getResources().getConfiguration().locale.getLanguage();
		// The constructor starts the task itself, so the object needs no further call.
		new LanguagePicker(a,uiLanguage,a,txt);
	}
	
	static void requestTranslation(final Activity activity,final String language,final String text){
		new ProgressTask(activity){
			JSONObject answer=null;
			Exception error=null;
			void work(){
				InputStream inStream = null;
				try {
					DefaultHttpClient client = new DefaultHttpClient(new BasicHttpParams());
					String translateURL = MarketConfig.translateServerUrl + "translate?" +
						"key=YOUR_YANDEX_TRANSLATE_API_KEY" +
						"&text=" + URLEncoder.encode(text, "UTF-8") + "&lang="+language;
					HttpGet getter = new HttpGet(translateURL);
					getter.setHeader("Content-type", "application/json");
					HttpResponse response = client.execute(getter);
	            	HttpEntity entity = response.getEntity();
	            	inStream = entity.getContent();
	                BufferedReader reader = new BufferedReader
	                  (new InputStreamReader(inStream, "UTF-8"), 8);
	                StringBuilder builder = new StringBuilder();
	                String line = null;
	                while ((line  = reader.readLine()) != null) {
	                    builder.append(line + "\n");
	                }
	                String json=builder.toString();
	                if(json!=null){
	                	answer=new JSONObject(json);
	                }
					
				}catch(Exception e){
					// The exception is kept for onFinished, and clearing answer sends onFinished down
					// the error path.
					error=e;
					answer=null;
				}
				finally{
					if(inStream!=null){
						try{
							inStream.close();
						}catch(Exception e){}
					}
				}
			}
			
			void onFinished(){
				try{
					if(answer==null){
						showException(activity,error);
					}else{
						// The "code" field is parsed with Integer.decode, so "200" gives 200; any
						// other status shows the generic message.
						String code=answer.getString("code");
						if(code==null){
							showTranslationError(activity,null);
						}else{
							int status=Integer.decode(code);
							if(status!=200){
								showTranslationError(activity,null);
							}else{
								// Items are joined with "\n" between them, e.g. ["a","b"] gives
								// "a\nb", with no trailing newline.
								JSONArray textArr=answer.getJSONArray("text");
								if(textArr==null || textArr.length()==0){
									showTranslationError(activity,null);
								}else{
									int len=textArr.length();
									String text="";
									for(int i=0;i<len;i++){
										text+=textArr.getString(i);
										if(i!=(len-1)) text+="\n";
									}
									if(text==null || text.length()==0){
										showTranslationError(activity,null);
									}else{
										// The joined text and an attribution message and link go
										// to the viewer.
										openTranslatedText(activity,text,
												"Powered by Yandex.Translate",
												" http://translate.yandex.com/");
									}
								}
							}
						}
							
					}
					
				}catch(Exception e){
					// Any JSON problem, such as a missing key or a non-numeric code, ends in the
					// generic service message.
					showTranslationError(activity,null);
				}
			}
		};
	}
	
	/**
	 * A null lang gives the generic service message. Otherwise the message names the languages
	 * that cannot be translated from, as the picker lists them by name.
	 */
	static void showTranslationError(Activity a, final String lang){
		String msg= (lang==null)?
				a.getString(R.string.service_unavailable):
				a.getString(R.string.cant_translate_from)+" "+lang;
		AlertDialog.Builder d=new AlertDialog.Builder(a);
		d.setMessage(msg);
		d.show();
	}
	
	/**
	 * A null exception, e.g. answer null with nothing caught, falls back to the generic message.
	 */
	static void showException(Activity a,Exception e){
		if(e==null) {
			showTranslationError(a,null);
			return;
		}
		// The dialog shows the exception's localized message as its only text.
		String msg=e.getLocalizedMessage();
		AlertDialog.Builder d=new AlertDialog.Builder(a);
		d.setMessage(msg);
		d.show();
	}
	
	/**
	 * The viewer reads the text, the attribution message and the link from the "TEXT", "MESSAGE"
	 * and "LINK" extras.
	 */
	private static void openTranslatedText(Activity a, final String text,final String msg,final String link){
		Intent viewerIntent=new Intent(a,TranslatedTextActivity.class);
		viewerIntent.putExtra("TEXT",text);
		viewerIntent.putExtra("MESSAGE",msg);
		viewerIntent.putExtra("LINK",link);
		a.startActivity(viewerIntent);
	}
}
