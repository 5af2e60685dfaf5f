/*
 * Static helpers for the upgrade code: hex encoding, MD5 of files and strings, and checking a
 * partly downloaded file against its expected length. They also cover device identity, storage and
 * network state, and launching the package installer. The IMEI and Android ID are read once and
 * cached in public static fields, so later calls reuse them while they are non-empty. The storage
 * helpers work in the sdgUpdateService folder on external storage, and every method logs through
 * one lazily created log4j Logger.
 */
package com.nornetia.gameplus.upgrade;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.log4j.Logger;

public class CommonUtility {
	/**
	 * Filled by getImei and getAndroidId. An empty value does not count as cached, so the next
	 * call asks the system again.
	 */
	public static String strImei = null;
	public static String strAndroidID = null;
	private static Logger myLog = null;
	/*******************************************************************************
	 * 作用：字节数组转换为字符串 
	 * 输入：bytes所有字节数组
	 * 返回：String字符串
	 ******************************************************************************/
    public static String byteArrayToHex(byte[] bytes) {
        String strHex = "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xFF drops sign extension, so byte -1 becomes "ff" instead of
            // "ffffffff". One-digit results such as "a" for 10 are padded to "0a", giving exactly
            // two characters per byte.
            strHex = Integer.toHexString(bytes[i] & 0xFF);
            if (strHex.length() == 1) {
                sb.append("0").append(strHex);
            } else {
                sb.append(strHex);
            }
        }
        return sb.toString();
    }

	/*******************************************************************************
	 * 作用：检查本地文件是否存在，如果存在，检查本地文件的完整性
	 * 输入：fileName本地文件全名;nFileLen文件长度
	 * 返回：int   0代表文件不存在，文件长度为0或长度不对(已删除)  1代表文件存在，但不完整
	 * 		2代表文件存在且完整
	 ******************************************************************************/
    public static int checkFileExists(String fileName,long nFileLen) {
        // Example with nFileLen 1000: a missing file or size 0 gives 0, size 400 gives 1, size
        // 1000 gives 2, and size 1200 deletes the file and gives 0. A missing file and an empty
        // file both measure 0, so 0 means nothing usable remains.
        File localFile = new File(fileName);
        long fileSize = 0;
    	if (localFile.isFile() && localFile.exists()) { 
    		fileSize = localFile.length();    	
        }

    	if(fileSize == 0){
    		getLogger().debug("checkFileExists,FileLen[ 0 ],Return 0");
    		return 0;
    	}else if(fileSize>0 && fileSize < nFileLen){
    		getLogger().debug("checkFileExists,FileLen["+fileSize+"],Return 1");
    		return 1 ;
    	}else if(fileSize == nFileLen){
    		getLogger().debug("checkFileExists,FileLen["+fileSize+"],Return 2");
    		return 2;
    	}else{
    		// A file longer than expected cannot be resumed, so it is removed; 0 is returned even
    		// if the delete fails.
    		if(localFile.delete()){
    			getLogger().debug("checkFileExists,FileLen["+fileSize+"],Del OK,Return 0");
    		}else{
    			getLogger().debug("checkFileExists,FileLen["+fileSize+"],Del Fail,Return 0");
    		}
    		
    		return 0;  
    	}
    }

	/*******************************************************************************
	 * 作用：生成本地文件的MD5校验码 
	 * 输入：fileName本地文件名
	 * 返回：String字符串
	 ******************************************************************************/
	public static String fileMD5(String fileName) throws IOException {
		FileInputStream fis = null;
		DigestInputStream dis = null;
		String strValue = null;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			fis = new FileInputStream(fileName);
			// Every read through the DigestInputStream also feeds the bytes into md, so the empty
			// loop hashes the whole file in 256 KB chunks.
			dis = new DigestInputStream(fis, md);
			byte[] buffer = new byte[256 * 1024];
			// For this non-empty buffer, read returns -1 at end of file and never 0, so the loop
			// stops exactly at the end.
			while (dis.read(buffer) > 0) {
				;
			}
			byte[] b = dis.getMessageDigest().digest();
			strValue = byteArrayToHex(b);
			getLogger().debug("fileMD5 Gen OK:[" + strValue + "]");
		} catch (NoSuchAlgorithmException e) {
			getLogger().error("fileMD5 Gen Fail:[No Such Algorithm Exception:"+e.getMessage()+"]");
		} finally{
			if (dis != null) {
				dis.close();
			}
			if (fis != null) {
				fis.close();
			}
		}
		return strValue;
	}
    

	public static String stringMD5(String strPara) {
		String strValue = null;
		MessageDigest md;
		try {
			md = MessageDigest.getInstance("MD5");
			// getBytes uses the platform default charset, so non-ASCII input can hash differently
			// under different defaults; a null strPara throws a NullPointerException.
			md.update(strPara.getBytes());
			byte[] b = md.digest();
			strValue = byteArrayToHex(b);
		} catch (NoSuchAlgorithmException e) {
			getLogger().error("stringMD5 Gen Fail:[No Such Algorithm Exception:"+e.getMessage()+"]");
		}
		return strValue;
	}
    
    private static String getAndroidId(Context context){
		if(strAndroidID != null && strAndroidID.length() >0){
			return strAndroidID;
		}
		try {
			// String concatenation turns a null result into the text "null", which is non-empty
			// and so stays cached.
			strAndroidID = ""
					+ Settings.Secure.getString(
							context.getContentResolver(),
							Settings.Secure.ANDROID_ID);

		} catch (Exception e) {
			getLogger().error(
					"CommonUtility getDeviceId Exception:[" + e.getMessage() + "]");
			strAndroidID = "";
		}
		return strAndroidID;
	}
    
    public static int getAndroidVersion()  
    {  
        return Build.VERSION.SDK_INT;  
    }  
    
    public static String getDeviceId(Context context){
    	// This local shadows the static strImei; the static cache is filled inside getImei.
    	String strImei = getImei(context);
    	String strAndroidId = getAndroidId(context);
    	
    	// Missing parts become zeros (fifteen for the IMEI, sixteen for the Android ID), so the
    	// result is always IMEI-ANDROIDID with both parts non-empty.
    	if(strImei == null || strImei.length() == 0){
    		strImei = "000000000000000";
    	}
    	
    	if(strAndroidId == null || strAndroidId.length() == 0){
    		strAndroidId = "0000000000000000";
    	}
    	String strDeviceId = strImei + "-" +strAndroidId;
    	getLogger().debug("CommonUtility getDeviceId:[" + strDeviceId + "]");
    	return strDeviceId;
    }
    
    
	/*******************************************************************************
	 * 作用：获得本地文件的文件大小（无sdcard访问）
	 * 输入：msg指定源文件名
	 * 返回：长度数值
	 ******************************************************************************/
	public static long getFileLen(String msg) {
		File f = new File(msg);
		if (f.isFile() && f.exists()) {
			return (f.length());
		}
		return 0;
	}
	
	private static String getImei(Context context){
		if(strImei != null && strImei.length() >0){
			return strImei;
		}
		
		try {
			// Any exception, such as a missing permission, is caught and stored as "", so the
			// lookup is tried again on the next call.
			strImei = ((TelephonyManager) context
							.getSystemService(Context.TELEPHONY_SERVICE))
							.getDeviceId();
		} catch (Exception e) {
			getLogger().error(
					"CommonUtility getDeviceId Exception:[" + e.getMessage() + "]");
			strImei = "";
		}
		return strImei;
		
	}
	
	private static Logger getLogger(){
		if(myLog == null){
			myLog = Logger.getLogger(CommonUtility.class);
		}
		return myLog;
	}

	/*******************************************************************************
	 * 作用：获得SDCARD的剩余空间 
	 * 输入：无
	 * 返回：字节数存储空间
	 ******************************************************************************/
	public static long getSDCardInfo() {

		boolean sdCardExist = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
		if (sdCardExist) {
			File sDCardDir = Environment.getExternalStorageDirectory();
			StatFs sf = new StatFs(sDCardDir.getPath());

			long blockSize = sf.getBlockSize();
			long freeBlocks = sf.getFreeBlocks();
			// Free bytes are block size times free blocks, e.g. 4096 × 1000 = 4,096,000; the
			// result is 0 when storage is not mounted.
			return blockSize * freeBlocks;
		} else {
			return 0;
		}
	}
	
	public static boolean getSdcardWriteAuthority(){
	    boolean status = false;
	    String SDPATH = null;
	    
	    try{
            SDPATH = Environment.getExternalStorageDirectory().getAbsolutePath();
            SDPATH = SDPATH + File.separator + "sdgUpdateService" + File.separator;
	        
            String AuthorityTestFile = SDPATH+"write_test.flag";
            
	        File DirFile = new File(SDPATH);  
	        if (!DirFile.exists()) {  
	        	DirFile.mkdirs();  
	        }
	        
	        File fTest = new File(AuthorityTestFile);
	        // An existing flag file counts as writable and is deleted. Otherwise a new file is
	        // created and removed, and the result of that creation is the answer. Any exception
	        // leaves the answer false.
	        if (fTest.exists()){
	            fTest.delete();
	            status = true;
	        }else{
	            status = fTest.createNewFile();
	            if (fTest.exists())
	                fTest.delete();
	        }  
	    }catch(Exception ex){
	        System.out.println("getSdcardWriteAuthority err! " + ex);
	    }
	    
	    return status;
	}
	
	/**
	 * The same folder that getSdcardWriteAuthority tests; the path ends with a separator, so a
	 * file name can be appended directly.
	 */
	public static String getStorageDir(){
		
		String SDPATH = Environment.getExternalStorageDirectory().getAbsolutePath();
    	SDPATH = SDPATH + File.separator + "sdgUpdateService" + File.separator;
    	
    	return SDPATH;
    	
	}
	/*******************************************************************************
	 * 作用：安装本地安装文件 
	 * 输入：context上下文;strPathFileName安装文件全名
	 * 返回：true/false 
	 ******************************************************************************/
	public static boolean install(Context context, String strPathFileName) {
		// The report is sent before the file check, so it goes out even when the file is missing.
		EventSubmit.getInstance().sendReport("12", "02", "00","08");
		// ---检查文件的完整性
		File fileApkFile = new File(strPathFileName);
		boolean bRet = true;

		// length returns 0 for a missing file, so the length test on its own already rejects
		// missing and empty files.
		if (fileApkFile != null && fileApkFile.length() > 0
				&& fileApkFile.exists() && fileApkFile.isFile()) {

			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.parse("file://" + strPathFileName),
					"application/vnd.android.package-archive");
			// NEW_TASK lets a context that is not an Activity start the installer activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
			getLogger().debug("install OK:[Start Intent package_install]");
			// True means only that the installer was launched, not that the installation finished.
			return bRet;
		} else {
			getLogger().error("install Fail:[File Error]");
			return false;
		}
	}
	
	// 返回：0无网络，1 WIFI可用，2移动网络可用，3有已连接网络(WIFI/移动网络状态优先)
	public static int isNetworkAvailable(Context context){
		int status = 0;
		if (context == null){   
			return status;
		}
		ConnectivityManager connectivity = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);   
		NetworkInfo activeNetInfo = connectivity.getActiveNetworkInfo();
		if (activeNetInfo!=null&& activeNetInfo.isConnected())   
		{
			// 3 is set first and overwritten below, so Wi-Fi availability wins, then mobile. For
			// example, an active mobile connection with Wi-Fi available gives 1.
			status = 3;
		}
		NetworkInfo wifiNetInfo = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);   
		NetworkInfo mobileNetInfo = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);   
		if(wifiNetInfo!=null){   
			if(mobileNetInfo!=null){   
				if(wifiNetInfo.isAvailable()){
					status = 1;
				}else if(mobileNetInfo.isAvailable()){
					status = 2;
				}
			}
			else{   
				if(wifiNetInfo.isAvailable()){
					status = 1;
				}
			}
		}else{   
			if(mobileNetInfo !=null && mobileNetInfo.isAvailable()){
				status = 2;		
			}   
		}   
		return status;
	}
}
