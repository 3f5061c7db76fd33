package be.pellatix.red.mobile.android.ipaper.exceptions;

import java.net.ConnectException;

/**
 * throw if we are unable to create a connection to the DMZ.
 */
public class DmzConnectionException extends ConnectException 
{

	private boolean removeAlreadyDownloadedFiles;
	
	/**
	 * constructor 
	 */
	public DmzConnectionException() {
		super();
		// The no-argument form defaults to asking for downloaded files to be removed.
		removeAlreadyDownloadedFiles = true;
	}
	
	/**
	 * constructor 
	 */
	public DmzConnectionException(boolean removeFiles) {
		super();
		removeAlreadyDownloadedFiles = removeFiles;
	}
	
	/**
	 * getter
	 * @return remove all downloaded files if any
	 */
	public boolean getRemoveAlreadyDownloadedFiles() {
		return removeAlreadyDownloadedFiles;
	}
	
	/**
	 * setter
	 */
	public void setRemoveAlreadyDownloadedFiles(boolean removeFiles) {
		// The flag can still be changed after construction, so whoever catches the exception sees
		// the latest value.
		removeAlreadyDownloadedFiles = removeFiles;
	}
	
}
