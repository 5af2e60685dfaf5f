/*
 * Mutable bean holding the update server's answer plus the download progress. The answer fields
 * are boxed Integers and Strings, so any the server left out stay null and must be checked before
 * unboxing. fileSize and downloadSize are primitives that start at 0.
 */
package com.nornetia.gameplus.upgrade;

/**
 * What the update server answered, and how much of the package has been downloaded.
 */
public class UpgradeData {
	/**
	 * Boxed so that an absent value is null rather than 0; auto-unboxing a null value throws
	 * NullPointerException.
	 */
	private Integer retCode;
	private String retDesc;
	private Integer needUpdate;
	private Integer forceUpdate;
	private String lastVersion;
	private String downloadUrl;
	private String md5String;
	private long fileSize;
	/**
	 * Bytes already downloaded; stays 0 until setDownloadSize is called.
	 */
	private long downloadSize;

	public Integer getRetCode() {
		return retCode;
	}

	public void setRetCode(Integer retCode) {
		this.retCode = retCode;
	}

	public String getRetDesc() {
		return retDesc;
	}

	public void setRetDesc(String retDesc) {
		this.retDesc = retDesc;
	}

	public Integer getNeedUpdate() {
		return needUpdate;
	}

	public void setNeedUpdate(Integer needUpdate) {
		this.needUpdate = needUpdate;
	}

	public Integer getForceUpdate() {
		return forceUpdate;
	}

	public void setForceUpdate(Integer forceUpdate) {
		this.forceUpdate = forceUpdate;
	}

	public String getLastVersion() {
		return lastVersion;
	}

	public void setLastVersion(String lastVersion) {
		this.lastVersion = lastVersion;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}

	public String getMd5String() {
		return md5String;
	}

	public void setMd5String(String md5String) {
		this.md5String = md5String;
	}

	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public long getDownloadSize() {
		return downloadSize;
	}

	public void setDownloadSize(long downloadSize) {
		this.downloadSize = downloadSize;
	}
}
