package com.calroren.fonts;

import java.io.File;
import java.util.List;

/** Common font utilities */
public interface FileLister {
	/**
	 * 
	 * @return search paths that exist and are readable
	 */
	List<File> findFiles();
}
