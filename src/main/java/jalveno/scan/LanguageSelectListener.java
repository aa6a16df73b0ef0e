/*
 * Records the tapped item's index in the picker, where the confirm listener reads it.
 */
package jalveno.scan;

import android.content.DialogInterface;

class LanguageSelectListener implements android.content.DialogInterface.OnClickListener{
	final LanguagePicker p;
	LanguageSelectListener(LanguagePicker p){
		this.p=p;
	}
	public void onClick(DialogInterface dialog, int which) {
		p.selectedIndex=which;
	}
}
