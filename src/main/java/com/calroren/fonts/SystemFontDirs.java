/*
 * Supplies one fixed directory as the only search path for findFiles.
 */
package com.calroren.fonts;

public class SystemFontDirs extends BaseFileLister{
	@Override
	protected String [] getSearchPaths(){
		return new String [] {"/system/fonts"};
	}
}
