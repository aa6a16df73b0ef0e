/*
 * Builds the translation-language dialog. Building a picker starts the ProgressTask: work()
 * fetches supported directions and language names from the translation server on a worker thread,
 * and onFinished() runs afterwards on the UI thread. onFinished() finds the targets reachable from
 * the current page's OCR languages and shows them as a single-choice list. The select listener
 * writes selectedIndex, and the confirm listener reads it together with text and activity to
 * request the translation.
 */
package jalveno.scan;

import android.app.Activity;
import android.app.AlertDialog;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.json.JSONArray;
import org.json.JSONObject;

final class LanguagePicker extends ProgressTask{
	final String text;
	final Activity activity;
	final String uiLanguage;
	/**
	 * A null answer after work() means failure, and error holds the cause for onFinished().
	 */
	JSONObject answer=null;
	Exception error=null;
	/**
	 * Shared with both dialog listeners; -1 means no item is chosen.
	 */
	int selectedIndex=-1;
	
	/**
	 * a owns the progress dialog, and activity receives results and dialogs; translateText passes
	 * the same Activity for both.
	 */
	LanguagePicker(Activity a,final String uiLanguage,final Activity activity,final String text){
		super(a);
		this.uiLanguage=uiLanguage;
		this.activity=activity;
		this.text=text;
	}
	
	void work(){
		InputStream inStream = null;
    	DefaultHttpClient client = new DefaultHttpClient(new BasicHttpParams());
    	// The query carries the UI language code, and the "langs" object read back supplies the
    	// display names shown in the dialog.
    	String getLangURL = MarketConfig.translateServerUrl + "getLangs?" +
        	"key=YOUR_YANDEX_TRANSLATE_API_KEY" +
        	"&ui="+uiLanguage;
    	HttpGet getter = new HttpGet(getLangURL);
    	getter.setHeader("Content-type", "application/json");
    	try{
    		HttpResponse response = client.execute(getter);
    		HttpEntity entity = response.getEntity();
    		inStream = entity.getContent();
    		BufferedReader reader = new BufferedReader
    		(new InputStreamReader(inStream, "UTF-8"), 8);
    		StringBuilder builder = new StringBuilder();
    		String line = null;
    		while ((line  = reader.readLine()) != null) {
    			// readLine strips line ends, so one "\n" is added back after each line before the
    			// whole body is parsed as a single JSON object.
    			builder.append(line + "\n");
    		}
    		String json=builder.toString();
			if(json!=null){
				answer=new JSONObject(json);
			}
    	}catch(Exception e){
    		// Any network or parse failure leaves answer null, which sends onFinished() to the
    		// error dialog.
    		answer=null;
    		error=e;
    	}finally{
    		if(inStream!=null){
    			try{
    				inStream.close();
    			}catch(Exception e){}
    		}
    	}
	}
	
	void onFinished(){
    	if(answer==null){
    		OcrActions.showException(activity,error);
    	}else{
    		String langs="";
    		try{
    			// The page's language string is split at each '+', e.g. "a+b" gives ["a","b"];
    			// each part supplies a display name for error messages and a short code for
    			// matching directions.
    			String[] srcLangs=Document.getInstance().readOcrText(activity).split("\\+");
    			for(int i=0;i<srcLangs.length;i++){
    				if(langs.length()!=0) langs+= ", ";
    				langs+=LanguagePacks.toDisplayName(srcLangs[i]);
    			}
    		
    			ArrayList<String> sourceLanguages= new ArrayList<String>();
    			for(int i=0;i<srcLangs.length;i++){
    				sourceLanguages.add(LanguagePacks.toShortCode(srcLangs[i]));
    			}
    			if(sourceLanguages.size()==0)
    				OcrActions.showTranslationError(activity,langs);
    			else{
    				JSONArray dirs=answer.getJSONArray("dirs");
    				int entries = dirs.length();
    				ArrayList<String> targetLanguages= new ArrayList<String>();
    				// Sources are scanned in order, so all targets of the first source come before
    				// those of later ones, and this order is the order of the dialog items.
    				for(int s=0;s<sourceLanguages.size();s++){
    					// Example: source "en" with dirs ["en-ru","en-de","ru-en"] gives targets
    					// ["ru","de"], because substring(3) drops the "en-" prefix.
    					for(int i=0;i<entries;i++){
    						// directions look like "src-dst"; keep the target code
    						// a target that two sources share is listed once
    						if(dirs.getString(i).startsWith(sourceLanguages.get(s)) && !targetLanguages.contains(dirs.getString(i).substring(3)))
    							targetLanguages.add(dirs.getString(i).substring(3));
    					}
    				}
    				if(targetLanguages.size()==0)
    					OcrActions.showTranslationError(activity,langs);
    				else{	
    					JSONObject jLangs = answer.getJSONObject("langs");
    					if(jLangs==null)
    						OcrActions.showTranslationError(activity,langs);
    					else{
    						int n=targetLanguages.size();
    						CharSequence[] languages=new CharSequence[n];
    						// Item i shows the name of targetLanguages.get(i), so a chosen index
    						// also picks the matching code in the confirm listener.
    						for(int i=0;i<n;i++){
    							// A target code missing from langs throws, and the outer catch
    							// shows the error.
    							languages[i]=jLangs.getString(targetLanguages.get(i));
    						}
    						AlertDialog.Builder builder=new AlertDialog.Builder(activity);
    						builder.setTitle(R.string.sel_language);
    						// The stored index from an earlier choice is preselected; if the list
    						// is now shorter, e.g. stored 5 with n=3, it becomes -1 and no item is
    						// checked.
    						selectedIndex=Prefs.getTranslateTo(activity);
    						if(selectedIndex>=n) selectedIndex=-1;
    						builder.setSingleChoiceItems(languages, selectedIndex, new LanguageSelectListener(this));
    						builder.setPositiveButton(android.R.string.ok, new LanguageConfirmListener(this,sourceLanguages,targetLanguages));
    						builder.show();
    					}
    				}
    			}
    		}catch(Exception e){	
    			OcrActions.showException(activity,e);
    		}
    	}
	}
}
