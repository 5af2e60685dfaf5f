/*
 * Static helpers for the push service code: a debug logger gated by a flag file that appends
 * timestamped lines on external storage, UTF-8 text file reading and writing, lookups of packages
 * and receivers through PackageManager, a reflection check against an R class, and
 * single-character tests. doPushServiceLogger relies on isLoggerOpen, which checks for the flag
 * file once per process and caches the answer, and on writeTxtFile in append mode.
 */
package com.belvatro.sdgpushnotificationservice;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.lang.reflect.Field;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.List;

public class GPushBaseUtility {
	/**
	 * Cached result of the flag-file check; it is only meaningful once m_bIsCheckedLoggerFlag is
	 * true.
	 */
	private static boolean m_bIsLoggerOpen = false;
	private static boolean m_bIsCheckedLoggerFlag = false;
	
	
	private static boolean isLoggerOpen()
	{
		// After the first call the answer is fixed for the life of the process, so creating or
		// deleting the flag file later has no effect until a restart.
		if (m_bIsCheckedLoggerFlag == true)
		{
			return m_bIsLoggerOpen;
		}
		File loggerFlagFile = new File("/sdcard/GPushServiceOpenLogger.txt"); 
		m_bIsLoggerOpen = loggerFlagFile.exists();
		
		m_bIsCheckedLoggerFlag = true;
		
		return m_bIsLoggerOpen;
	}
	
	public static void doPushServiceLogger(String strContent)
	{
		if (isLoggerOpen() == false)
		{
			return;
		}
		
		String strExternalRootPath = null; 
		// No logging happens while external storage is not mounted.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			File pathFile = Environment.getExternalStorageDirectory();
			strExternalRootPath = pathFile.toString();
		}
		else
		{
			return;
		}
		
		Date nowDay;
		// S is the millisecond field and is not zero-padded, so 5 ms prints as 5, not 005;
		// java.sql.Date still holds the full time, so the hours and minutes format normally.
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:S");
		long nowTime = System.currentTimeMillis();
		nowDay = new Date(nowTime);
		strContent = "[" + fmt.format(nowDay) + "] " + strContent + "\n";
		
		String strLogFile = strExternalRootPath + "/GPushServiceLog.log";
		// The two-argument writeTxtFile appends, so the log file grows with every call.
		GPushBaseUtility.writeTxtFile(strLogFile, strContent);		
		
		
		
	}
	
	
	public static String getAppVersion(Context context)
	{
		return getPackageInfo(context).versionName;
	}
	
	public static int generateUniqueNotificationID(Object objContent)
	{
		// The id is the object's hashCode, so equal contents give the same id, different objects
		// can produce the same id, and the value can be negative.
		return objContent.hashCode();
	}
	
	private static PackageInfo getPackageInfo(Context context)
	{
		// Stays null on any lookup failure, after the stack trace is printed.
		PackageInfo pi = null;
		try
		{
			PackageManager pm = context.getPackageManager();
			PackageInfo pinfo = pm.getPackageInfo(context.getPackageName(),
					PackageManager.GET_CONFIGURATIONS);
			pi = pinfo;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return pi;
	}
	
	
	
	
	
	/**
	 * Returns a directory named after this class's Java package. With external storage mounted it
	 * is <external root>/<package>; otherwise it sits next to the app's own external data folder;
	 * failing both, it is /sdcard/<package>.
	 */
	public static String getPushFilesDir(Context context)
	{
		String strPkgName = GPushBaseUtility.class.getPackage().getName();
		String strFileDir = "/sdcard/" + strPkgName;

		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			File file = Environment.getExternalStorageDirectory();
			String strExternalPath = file.toString();
			strFileDir = strExternalPath + "/" + strPkgName;
		}
		else if (null != context && null != context.getExternalFilesDir(null))
		{
			strFileDir = context.getExternalFilesDir(null).getParent();
			// getParent turns .../Android/data/<app>/files into .../Android/data/<app>; cutting
			// just after the last '/' leaves .../Android/data/, and the package name is then
			// appended.
			strFileDir = strFileDir.substring(0, strFileDir.lastIndexOf('/') + 1);
			strFileDir += strPkgName;
		}

		return strFileDir;
	}
	
	/**
	 * Returns the whole file decoded as UTF-8, or null when the file does not exist or any read
	 * error occurs.
	 */
	public static String readTxtFile(String strAbsPath)
	{
		String strContent = null;
		try
		{
			File file = new File(strAbsPath);
			try
			{
				if (!file.exists())
				{
					return strContent; // it just get the default value
				}
			}
			catch (Exception e)
			{
			}

			FileInputStream fis = new FileInputStream(file);
			DataInputStream dinstream = new DataInputStream(fis);

			try
			{
				char[] buffer = new char[64];
				Reader reader = new InputStreamReader(dinstream, "UTF-8");
				StringBuffer sbBuffer = new StringBuffer();
				int nRet = 0;
				// Each read fills at most 64 chars, and only nRet of them are appended, so a short
				// final chunk does not bring along leftover chars from the previous read.
				while ((nRet = reader.read(buffer)) != -1)
				{
					sbBuffer.append(buffer, 0, nRet);
				}
				strContent = sbBuffer.toString();
			}
			finally
			{
				fis.close();
				dinstream.close();
			}
		}
		catch (Exception e)
		{
		}
		return strContent;
	}

	public static void writeTxtFile(String strAbsPath, String strContent)
	{
		writeTxtFile(strAbsPath, strContent, true);
	}
	
	/**
	 * bIsWriteOrAppend is passed as the FileOutputStream append flag: true appends and false
	 * overwrites. Missing parent directories and the file are created first, and if either
	 * creation returns false nothing is written; every exception is swallowed.
	 */
	public static void writeTxtFile(String strAbsPath, String strContent, boolean bIsWriteOrAppend)
	{
		boolean bNeedWrite = true;
		try
		{
			File file = new File(strAbsPath);
			try
			{
				String strDirPath = file.getParent();
				File dirFile = new File(strDirPath);
				if (!dirFile.exists())
				{
					bNeedWrite = dirFile.mkdirs();
				}

				if (bNeedWrite && !file.exists())
				{
					bNeedWrite = file.createNewFile();
				}
			}
			catch (Exception e)
			{
			}

			if (bNeedWrite)
			{
				FileOutputStream fos = new FileOutputStream(file, bIsWriteOrAppend);
				DataOutputStream doutstream = new DataOutputStream(fos);
				try
				{
					OutputStreamWriter writer = new OutputStreamWriter(doutstream, "UTF-8");
					writer.write(strContent);
					writer.flush();
				}
				finally
				{
					doutstream.close();
					fos.close();
				}
			}
		}
		catch (Exception e)
		{
		}
	}
	
	/**
	 * Returns true when no installed package matches appPkgName, compared ignoring case.
	 */
	public static boolean isAppUninstalled(Context context, String appPkgName)
	{
		PackageManager pm = context.getPackageManager();
		boolean bUninstalled = true;
		List<PackageInfo> listInstalledPackage = pm.getInstalledPackages(0);
		for (PackageInfo pkgInfo : listInstalledPackage)
		{
			if (pkgInfo.applicationInfo.packageName.equalsIgnoreCase(appPkgName))
			{
				bUninstalled = false;
				break;
			}
		}
		return bUninstalled;
	}
	
	/**
	 * True when some receiver for strActionName, disabled ones included, belongs to
	 * strMatchPkgName, or to this app's package when strMatchPkgName is null.
	 */
	public static boolean isRegisteredReceiver(Context context, String strMatchPkgName, String strActionName)
	{
		if (context == null)
		{
			return false;
		}
		
		PackageManager packageManager = context.getPackageManager();
		if (packageManager == null)
		{
			return false;
		}
		
		String strPkgName = null;
		if (strMatchPkgName != null)
		{
			strPkgName = strMatchPkgName;
		}
		else
		{
			strPkgName = context.getPackageName();
		}
		
		Intent intent = new Intent(strActionName);
		List<ResolveInfo> receiverList = packageManager.queryBroadcastReceivers(intent, PackageManager.GET_DISABLED_COMPONENTS);
		for (int i = 0; i < receiverList.size(); i ++)
		{
			ResolveInfo targetInfo = receiverList.get(i); 
			if (targetInfo.activityInfo.packageName.equals(strPkgName))
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Finds the nested class of <package>.R whose simple name matches strFileType ignoring case,
	 * such as "string", and scans its public fields for the value nIdValueInR. A missing R class
	 * gives false; any other reflection failure, such as a field that is not an int, becomes an
	 * IllegalArgumentException.
	 */
	public static boolean isIdInResources(String strPackageName, String strFileType, int nIdValueInR) throws IllegalArgumentException
	{
		try
		{
			Class<?> c = Class.forName(strPackageName + ".R");
			if (c != null)
			{
				Class<?>[] bps = c.getClasses();
				if (bps != null)
				{
					for (Class<?> cc : bps)
					{
						if (cc.getSimpleName().equalsIgnoreCase(strFileType))
						{
							Field[] fields = cc.getFields();
							for (Field f : fields)
							{
								if (nIdValueInR == f.getInt(null))
								{
									return true;
								}
							}
						}
					}
				}
			}
		}
		catch (ClassNotFoundException e)
		{
			// nothing to do
		}
		catch (Exception e)
		{
			throw new IllegalArgumentException();
		}
		
		return false;
	}
	
	
	public static boolean isDigit(char cCheck)
	{
		return '0' <= cCheck && '9' >= cCheck;
	}
	
	public static boolean isAlpha(char cCheck)
	{
		return ('A' <= cCheck && 'Z' >= cCheck) || ('a' <= cCheck && 'z' >= cCheck);
	}
	
	public static boolean isChineseChar(char cCheck)
	{
		// Covers only the code points 0x4E00 through 0x9FBB inclusive, a range inside the CJK
		// Unified Ideographs block; anything outside it, including CJK punctuation, returns false.
		return (cCheck >= 0x4e00 && cCheck <= 0x9fbb);
	}

	
}
