/*
 * Callbacks reporting download progress, completion and failure.
 */
package com.bratavik.hyr.ndriver.common.utility;

public interface DownloadProgress {
	public void progress(int i);
	
	public void complete();
	
	public void error();
}
