/*
 * Value holder for one downloadable file: its URL or path, its byte size, a container name and a
 * new-version number that stays 0 until setNewVersion is called.
 */
package uk.co.lanbetro.core.activities.classes;

public class FileInfo {

	private String mFilePath = "";
	private long mFileSize = 0;
	private String mContainer = "";
	private int mNewVersion = 0;
	
	public FileInfo(String filePath, long fileSize, String container) {
		this.mFilePath = filePath;
		this.mFileSize = fileSize;
		this.mContainer = container;
	}
	
	public void setNewVersion(int i) {
		this.mNewVersion = i;
	}
	
	
	public int getNewVersion() {
		return this.mNewVersion;
	}
	
	public String getPath() {
		return this.mFilePath;
	}
	
	public long getSize() {
		return this.mFileSize;
	}
	
	public String getContainer() {
		return this.mContainer;
	}
}
