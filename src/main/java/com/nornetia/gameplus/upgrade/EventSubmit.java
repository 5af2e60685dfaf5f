/*
 * Builds JSON event reports for the upgrade flow and posts them asynchronously through one shared
 * instance. Callers run Init with a Context first, then fill identifiers, versions, server IP,
 * HTTP response code and byte count through the setters. sendReport reads those fields and
 * refreshes device and network details through updateEventInfo and getNetworkType. It then sends
 * the JSON with the joined event code. A sequence number and a session ID taken from construction
 * time tie the reports together, and a start time kept between calls lets a later end event report
 * elapsed seconds.
 */
package com.nornetia.gameplus.upgrade;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.nornetia.gameplus.upgradeutil.HttpUtils;
import com.nornetia.gameplus.upgradeutil.http.HttpHandler;
import com.nornetia.gameplus.upgradeutil.okhttp.OkHttpUtil;

import java.io.File;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public class EventSubmit extends UtilityBase{
	
	private static EventSubmit			_instance = null;
	private Context						appContext;
	private String						strDeviceID;
	private String 						strChannelID;
	private String                      strPackageName;
	private String						strAppID;
	
	private String strSessionID;
	
	private String						m_strManufacturer;//设备
	private String						m_strModel;//型号
	private String						m_strNetworkType;//网络
	private int							m_nAPILevel;
	private long						lLastGetDeviceInfo;
	private String                      m_strAppInfo;
	
	private String strCurrentVersion;
	private String strTargetVersion;
	private String strHttpResCode;
	private long mTime;
	private long startTime;
	private long stopTime;
	private long totalBytes;
	private String strServerIP;
	
	private int nSeqID;
	private static String m_strSubmitUrl;
	
	private HttpUtils httpUtils;
	private HttpHandler httpHandler;
	private Logger myLog;
	private static boolean m_bInitSubmitUrl;
	LinkedBlockingQueue eventSubmitQueue = new LinkedBlockingQueue(1000); 
	
	public EventSubmit(){
		
		mTime=0;
		startTime=0;
		stopTime=0;
		totalBytes=0;
		httpUtils=null;
		httpHandler=null;
		myLog=null;
		// These two fields are static, so building any new instance clears the cached submit URL
		// and makes the next report resolve it again.
		m_bInitSubmitUrl=false;
		m_strSubmitUrl=null;
		
		m_nAPILevel=0;
		lLastGetDeviceInfo=0;
		
		nSeqID = 0;
		
		// The session ID is the current milliseconds times 1000, so 1500 ms gives "1500000". It
		// stays fixed for the instance unless setStrSessionID replaces it.
		strSessionID = Long.toString(System.currentTimeMillis()*1000);
	}	

	private String getAppInfo() {
		String result = "";
		// 获取包管理器
		PackageManager pManager = appContext.getPackageManager();
		// 返回所有已安装的应用包
		List<PackageInfo> list = pManager.getInstalledPackages(0);
		for (PackageInfo packageInfo : list) {
		    ApplicationInfo app = packageInfo.applicationInfo;
		    // 判断是否为非系统预装的应用程序  
	        if ((app.flags & ApplicationInfo.FLAG_SYSTEM) <= 0) {
	        	result +=
	                    app.loadLabel(appContext.getPackageManager())
	                    .toString() + ",";
	        }
		}
		
		return result.substring(0, result.length() - 1);
	}

	/**
	 * Creates the instance on the first call and returns that same object afterward. The
	 * constructor is public, so separate instances can still be made.
	 */
	public static EventSubmit getInstance(){
		if (_instance == null) {
			_instance = new EventSubmit();
		}
		
		return _instance;
	}

	/**
	 * Writes into m_strNetworkType and clears it first, so a status other than 1, 2 or 3 leaves it
	 * empty. For status 2 the label is operator, "-", then the mobile subtype number, e.g.
	 * "unknown-13".
	 */
	private void getNetworkType(){
		int nValue = CommonUtility.isNetworkAvailable(appContext);
		m_strNetworkType="";
		
		if( 1 == nValue ){
			m_strNetworkType="WIFI";
		}
		else if( 3 == nValue ){
			m_strNetworkType="other";
		}
		else if( 2 == nValue ){
			m_strNetworkType=GetNetworkOperator();
			m_strNetworkType+="-";
			ConnectivityManager connManager = (ConnectivityManager)appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connManager.getActiveNetworkInfo() != null) {
				NetworkInfo netType = connManager.getActiveNetworkInfo();
				if(netType!=null&&netType.getType()==ConnectivityManager.TYPE_MOBILE){
					m_strNetworkType += netType.getSubtype();			
				}
			}
		}
	}	 

    /**
     * Matches the subscriber ID prefix against the listed codes. When the subscriber ID is null,
     * it uses the SIM operator code instead, but only if the SIM state is ready. Every unmatched
     * or unavailable case, including a null context, returns "unknown".
     */
    public String GetNetworkOperator()
    {
    	if( appContext == null ){
    		return "unknown";
    	}
    	String str = "unknown";
    	TelephonyManager tm = (TelephonyManager)appContext.getSystemService(Context.TELEPHONY_SERVICE);
    	String imsi = tm.getSubscriberId();
    	if( imsi == null ){
    		if( TelephonyManager.SIM_STATE_READY == tm.getSimState() ){
    			String simOperator = tm.getSimOperator();
    			if (simOperator != null) {
    		        if (simOperator.equals("46000") || simOperator.equals("46002") || simOperator.equals("46007")) {
    		            str = "CMCC";
    		        } else if (simOperator.equals("46001")||simOperator.equals("46006")) {
    		            str = "CUCC";
    		        } else if (simOperator.equals("46003")||simOperator.equals("46005")) {
    		            str = "CTCC";
    		        }
    			}
    		}    		
    	}    		
    	else{ 	
	    	if (imsi.startsWith("46000") || imsi.startsWith("46002") || imsi.startsWith("46007")) {  
	            str = "CMCC";  
	        } else if (imsi.startsWith("46001") || imsi.startsWith("46006")) {  
	            str = "CUCC";  
	        } else if (imsi.startsWith("46003") || imsi.startsWith("46005")) {  
	            str = "CTCC";  
	        }
    	}    	    	
		return str;    	    	
    }
	
	/**
	 * Must run before sendReport, which needs the context for network lookups. A null context is
	 * still stored, and the method returns false.
	 */
	public boolean Init(Context c_Context){
		appContext = c_Context;
		strDeviceID = CommonUtility.getDeviceId(appContext);
		return (null != appContext);
	}
	
	public String getAPKCurrentVersion(){
		return strCurrentVersion;
	}
	
	public String getAPKTargetVersion(){
		return strTargetVersion;
	}
	
	/**
	 * Creates the logger on first use, registered under UpgradeUtility rather than this class.
	 */
	public Logger getLogger(){
		if (myLog==null) {
			myLog = Logger.getLogger(UpgradeUtility.class);
		}
		return myLog;
	}
	
	public String getServerIP(){
		return strServerIP;
	}

	public String getStrAppID() {
		return strAppID;
	}
	
	public String getStrChannelID() {
		return strChannelID;
	}
	
	public String getStrHttpResCode() {
		return strHttpResCode;
	}
	
	public String getStrSessionID(){
		return strSessionID;
	}
	
	/**
	 * Returns "1" when an su file exists at either of the two paths and "0" otherwise. Any
	 * exception from the checks also leaves "0".
	 */
	public String isRoot(){
		
		String result = "0";
		
		try{
		    if((new File("/system/bin/su")).exists() || (new File("/system/xbin/su")).exists()) {
		    	result = "1";
		    }
		}catch(Exception e){		    
		}
		
		return result;
	}
	
	/**
	 * Passes an empty description, so no "msg" key is added.
	 */
	public void sendReport(String strMajor, String strMinor, String strCategory, String strCode){

		sendReport(strMajor, strMinor, strCategory, strCode,"");
	}
	
	public void sendReport(String strMajor, String strMinor, String strCategory, String strCode, String desc){
		
		// The four parts must be decimal integers, otherwise parseInt throws
		// NumberFormatException and nothing is sent. The event code joins the raw strings, so
		// "12","2","0","4" gives "12204".
		int major = Integer.parseInt(strMajor);
		int minor = Integer.parseInt(strMinor);
		int cat = Integer.parseInt(strCategory);
		int code = Integer.parseInt(strCode);
		
		String strEventCode = strMajor+strMinor+strCategory+strCode;
		
		// The timestamp is taken before the device refresh and JSON build, so "mtime" marks when
		// the call began.
		mTime = System.currentTimeMillis();
		
		updateEventInfo();
		
		JSONObject jb = new JSONObject();
		try{
			jb.put("apilevel", Integer.toString(m_nAPILevel));
			jb.put("uuid", strDeviceID); //deviceid
			jb.put("networktype", m_strNetworkType);
			jb.put("platform", "android");
			jb.put("root", isRoot());
			jb.put("packagename", strPackageName);
			jb.put("device", m_strManufacturer + m_strModel);
			jb.put("projectid", strAppID); //appid
			jb.put("dversion", "1");
			
			jb.put("sessionid", strSessionID);
			jb.put("sequence", Integer.toString(nSeqID));
			jb.put("sdk_version", "2.1.1.1");
			jb.put("apkcversion", this.getAPKCurrentVersion());
			jb.put("channelid", strChannelID);
			jb.put("mtime", Long.toString(mTime));
			
			//触发下载
			if( (major == 12) && (minor == 2) && (cat == 0) && (code==4) ){
				startTime = System.currentTimeMillis();
			}
			
			//下载结束
			if( (major == 12) && (minor == 2) && (cat == 0) && ((code==6)||(code==7))){
				stopTime = System.currentTimeMillis();
				if( (startTime > 0) && (stopTime > startTime) ){
					long iminus = (stopTime-startTime)/1000;
					if(iminus>0){
						jb.put("totaltime", Long.toString(iminus));
						jb.put("totalbytes", Long.toString(totalBytes));
					}
				}
			}
			
			//已获得版本信息以后
			if( (major == 12) && (minor == 2) && (cat == 0) && (code>=4) && (code<=7)){
				jb.put("apktversion", getAPKTargetVersion());
			}
			
			//获得服务器IP 后
			if( (major == 12) && (minor == 99) && (cat == 2) && (code>=2) && (code<=4)){
				jb.put("serverip", getServerIP());
			}
			
			//http请求后，添加返回码
			if( (major == 12) && (minor == 99) && (cat == 2) && (code==3)){
				jb.put("httpresponse", getStrHttpResCode());
			}
			
			// desc must not be null, and an empty string adds no "msg" key.
			if( desc.length() > 0 ){
				jb.put("msg", desc);
			}
			
		}catch (JSONException e) {
			// A JSON error is only logged. Whatever keys were already put are still sent.
			getLogger().error("get EventSubmit info json error:["+ e.getMessage()+"]");
		}
		
		String strParam = jb.toString();
		
		getLogger().debug("submit Code == "+strEventCode);		
		
		// The URL is resolved once from UpgradeUtility.m_dataSubmitUrl, falling back to the
		// built-in default when that is null or empty. Later changes to that field are ignored
		// until the flag is cleared again by constructing an instance.
		if( !m_bInitSubmitUrl ){
			m_strSubmitUrl = UpgradeUtility.m_dataSubmitUrl;
			if((m_strSubmitUrl == null) || (m_strSubmitUrl.length() == 0)){
				m_strSubmitUrl = "http://events.example:8080/launchersubmit/eventInfoSubmit";
			}
			
			getLogger().debug("submit url : "+m_strSubmitUrl);
			m_bInitSubmitUrl = true;
		}
		if( false ){
			String result = OkHttpUtil.getInstance().sendSubmitSync(m_strSubmitUrl,strEventCode,strParam);
			getLogger().debug("sendPostSync return:"+result);
		}else{
			OkHttpUtil.getInstance().sendSubmitAsync(m_strSubmitUrl, strEventCode, strParam);
		}
		
		// The counter advances only after a report is dispatched, so the first report carries "0".
		// A parse failure at the top throws before this line and leaves the count unchanged.
		nSeqID++;
	}
	
	public void setAPKCurrentVersion(String strCurrent){
		strCurrentVersion = strCurrent;
	}
	
	public void setAPKTargetVersion(String strTarget){
		strTargetVersion = strTarget;
	}
	
	/**
	 * This count is reported only together with totaltime on a 12/2/0 end event.
	 */
	public void setDownloadBytes(long iBytes){
		totalBytes = iBytes;
	}
	
	public void setPackageName(String strPkName){
		strPackageName = strPkName;
	}
	
	public void setServerIP(String strIP){
		strServerIP = strIP;
	}
	
	public void setStrAppID(String strAppID) {
		this.strAppID = strAppID;
	}
	
	public void setStrChannelID(String strChannelID) {
		this.strChannelID = strChannelID;
	}
	
	public void setStrHttpResCode(String strHttpResCode) {
		this.strHttpResCode = strHttpResCode;
	}
	
	public void setStrSessionID(String strSessionID){
		this.strSessionID = strSessionID;
	}
	
	/**
	 * Manufacturer, model and API level are read once, on the first call that has a context. The
	 * network type is recomputed on every call, because it can change between reports.
	 */
	public void updateEventInfo(){
		if(lLastGetDeviceInfo == 0 && null != appContext){
			m_strManufacturer=Build.MANUFACTURER;
			m_strModel=Build.MODEL;
			m_nAPILevel=CommonUtility.getAndroidVersion();
			lLastGetDeviceInfo=System.currentTimeMillis();
		}
				
		getNetworkType();		
	}

}
