/*
 * Turns each path a subclass supplies into a File and returns those that exist and are readable,
 * in the given order.
 */
package com.calroren.fonts;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Common code for concrete classes */
public abstract class BaseFileLister implements FileLister{
	protected abstract String [] getSearchPaths();
	
	@Override
	public List<File> findFiles(){
		List<File> files = new ArrayList<File>();
		String [] paths = getSearchPaths();
		
		// A null path array gives an empty list.
		if (paths != null)
			for (String path:paths){
				File file = new File (path);
				
				if (file.exists() && file.canRead()){
					files.add(file);
				}
			}
		
		return files;
	}

}
