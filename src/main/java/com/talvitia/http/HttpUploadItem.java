package com.talvitia.http;

/**
 * One file of a multipart upload: its bytes and either a file name or an extension such as ".jpg".
 */
public class HttpUploadItem {
	private byte[] fileData;
	/**
	 * Used only when filename is null. It keeps its leading dot, as in ".jpg".
	 */
	private String fileExt;
	private String filename;

	public byte[] getFileData() {
		return fileData;
	}

	public void setFileData(byte[] fileData) {
		this.fileData = fileData;
	}

	public String getFileExt() {
		return fileExt;
	}

	public void setFileExt(String fileExt) {
		this.fileExt = fileExt;
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}
}
