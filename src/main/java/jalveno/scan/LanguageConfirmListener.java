/*
 * Handles the OK button of the target-language dialog: it stores the picker's selectedIndex in
 * Prefs, then asks OcrActions for a translation of the picker's text, or does nothing if no item
 * was chosen.
 */
package jalveno.scan;

import android.content.DialogInterface;

import java.util.ArrayList;

class LanguageConfirmListener implements android.content.DialogInterface.OnClickListener{
	final LanguagePicker p;
	final ArrayList<String> sourceLanguages;
	final ArrayList<String> targetLanguages;
	LanguageConfirmListener(LanguagePicker p,ArrayList<String> sourceLanguages,ArrayList<String> targetLanguages){
		this.p=p;
		this.sourceLanguages=sourceLanguages;
		this.targetLanguages=targetLanguages;
	}
	public void onClick(DialogInterface dialog, int which) {
		Prefs.setTranslateTo(p.activity,p.selectedIndex);
		// nothing chosen in the list
		if(p.selectedIndex<0) return;
		// With exactly one source language the request names a direction, e.g. "en"+"-"+"ru" gives
		// "en-ru"; with several, only the target code is sent.
		if(sourceLanguages.size()==1)
			OcrActions.requestTranslation(p.activity, sourceLanguages.get(0)+"-"+targetLanguages.get(p.selectedIndex), p.text);
		else
			OcrActions.requestTranslation(p.activity, targetLanguages.get(p.selectedIndex), p.text);
	}
}
