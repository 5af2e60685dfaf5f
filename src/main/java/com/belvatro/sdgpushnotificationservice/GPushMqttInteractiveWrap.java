package com.belvatro.sdgpushnotificationservice;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttPersistenceException;
import org.eclipse.paho.client.mqttv3.MqttSecurityException;
import org.eclipse.paho.client.mqttv3.MqttUtility;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONException;
import org.json.JSONObject;

public class GPushMqttInteractiveWrap 
{
	/**
	 * Publish type codes, written unchanged by formatPayLoad into the "type" field of every
	 * outgoing JSON payload.
	 */
	private static final int PUBLISH_REGISTER_TYPE = 1;
	private static final int PUBLISH_UNREGISTER_TYPE = 2;
	private static final int PUBLISH_BIND_TAGS_TYPE = 3;
	private static final int PUBLISH_UNBIND_TAGS_TYPE = 4;
	private static final int PUBLISH_BIND_ALIAS_TYPE = 5;
	private static final int PUBLISH_UNBIND_ALIAS_TYPE = 6;
	//application receive a notification.    
	private static final int PUBLISH_RECEIVED_NOTIFICATION_TYPE = 100;
	
	/**
	 * Types 100 to 102 report what happened to a notification, with the message id as the data.
	 */
	private static final int PUBLISH_USER_CLICK_NOTIFICATION_TYPE = 101;
	private static final int PUBLISH_USER_CANCEL_NOTIFICATION_TYPE = 102;
	
	/**
	 * CONNECT_TIME_OUT and KEEP_ALIVE_INTERVAL go to MqttConnectOptions in seconds; the retry,
	 * lost-reconnect and max-connect values are milliseconds used by Thread.sleep and the HTTP
	 * timeout parameter.
	 */
	private static final int CONNECT_TIME_OUT = 5;
	private static final int RETRY_CONNECT_SERVER_INTERVAL = 5 * 1000;
	//it is 4.5 min
	private static final int KEEP_ALIVE_INTERVAL = 4 * 60 + 30;
	//5 minutes.
	private static final int MAX_LOST_RECONNECT_SERVER_INTERVAL = 5 * 60 * 1000;
	private static final int MAX_CONNECT_TIMEOUT = 5 * 1000;
	
	/**
	 * Default dispatcher address, used unless the config file read by queryDispatcherURI holds
	 * non-empty text.
	 */
	private final static String DISPATCHER_QUERY_PUSH_SERVER_URL = "https://dispatcher.example/?secure";
	/**
	 * Both helpers are created with the wrapper; the constructor gives the processor a reference
	 * back to this instance.
	 */
	private MQTTCallbackImpl m_mqttCallback = new MQTTCallbackImpl();
	private GPushMsgProcessor m_msgProcessor = new GPushMsgProcessor();

	/**
	 * Replaced on every connectServer(factory, ...) attempt, so publisher threads always use the
	 * most recently created client.
	 */
	private MqttClient m_mqttClient = null;
	private Context m_context = null;
	/**
	 * Package names that already had a register publish queued; guarded by m_objLockPublish, it
	 * stops register from sending twice for one package until unregister removes the name.
	 */
	private Set<String> m_setRegisterAppPackageName = new HashSet<String>();
	private GPushContextPushInfoMgr m_contextPushInfoMgr = null;
	/**
	 * Pending payloads, filled by publish and drained by its worker threads, always under
	 * m_objLockPublish.
	 */
	private List<PublishInfo> m_listPublishInfos = new ArrayList<PublishInfo>();
	/**
	 * volatile because publisher threads poll it while connect, disconnect and the MQTT callback
	 * thread set it.
	 */
	private volatile boolean m_bIsConnectAccessServer = false;
	/**
	 * Set once by startConnectServerProc and never reset, so the initial connect loop starts at
	 * most once per instance.
	 */
	private boolean m_bIsStartConnectServerProc = false;
	
	private Object m_objLockPublish = new Object();
	/**
	 * m_objLockReceivedMsgs guards m_listReceivedMsgs, the batch of keys awaiting receipt
	 * confirmation; m_setReceivedMsgs keeps every key seen so far for duplicate filtering.
	 */
	private Object m_objLockReceivedMsgs = new Object();
	private Set<MsgFilterKey> m_setReceivedMsgs = new HashSet<MsgFilterKey>();
	private List<MsgFilterKey> m_listReceivedMsgs = new ArrayList<MsgFilterKey>();
	private boolean m_bIsUseSSL = false;
	
	/**
	 * Pairs a formatted JSON payload with the context whose package name becomes the MQTT topic.
	 */
	private class PublishInfo
	{
		public String m_strPublishInfo;
		public GPushContextInfo m_contextInfo;
	}
	
	/**
	 * Identifies a received message by its topic package name and message id, used both for
	 * confirmation batches and duplicate filtering.
	 */
	class MsgFilterKey
	{
		public String m_strPackageName;
		public int m_nMsgId;
		
		/**
		 * Equal when package names match ignoring case and ids match; for example ("com.a", 7)
		 * equals ("COM.A", 7) but not ("com.a", 8).
		 */
		public boolean equals(Object obj)
		{
			boolean bRet = false;
			
			if(null != obj)
			{
				if(obj == this)
				{
					bRet = true;
				}
				else if(obj instanceof MsgFilterKey)
				{
					MsgFilterKey filterKey = (MsgFilterKey) obj;
					if(filterKey.m_strPackageName.equalsIgnoreCase(m_strPackageName)&&
							filterKey.m_nMsgId == m_nMsgId)
					{
						bRet = true;
					}
				}
			}
			
			return bRet;
		}
		
		public int hashCode()
		{
			// Sums the package name's String hash and the message id.
			return m_strPackageName.hashCode() + m_nMsgId;
		}
	}

	public GPushMqttInteractiveWrap()
	{
		if(null != m_msgProcessor)
		{
			m_msgProcessor.setMqttWrap(this);
		}
		
		GPushBaseUtility.doPushServiceLogger("in constructor, current mqtt obj is: " + this.toString());
	}
	
	public void SetContext(Context context)
	{
		m_context = context;
	}
	
	/**
	 * Shares the manager with the message processor, so both read the same per-package push
	 * settings.
	 */
	public void SetContextPushInfoMgr(GPushContextPushInfoMgr contextPushInfoMgr)
	{
		m_contextPushInfoMgr = contextPushInfoMgr;
		if(null != m_msgProcessor)
		{
			m_msgProcessor.setContextPushInfoMgr(contextPushInfoMgr);
		}
	}
	
	//register the application.
	public boolean appRegister(GPushContextInfo contextInfo)
	{
		// Starts the background connect loop on first use, then queues a register publish; always
		// returns true because sending happens later on another thread.
		startConnectServerProc();
		GPushBaseUtility.doPushServiceLogger("register the app package name is: " + contextInfo.m_strPackageName);
		register(contextInfo);
		return true;
	}
	
	//unregister the application.
	public void appUnregister(GPushContextInfo contextInfo)
	{
		// Starts the connect loop too, so an unregister queued before any register can still be
		// delivered.
		startConnectServerProc();
		unregister(contextInfo);
	}
	
	//bind tags which you want to bind.
	public void bindTags(GPushContextInfo contextInfo, List<String> listTags)
	{
		// Joins tags with commas, e.g. ["news","sport","vip"] gives "news,sport,vip"; nIndex stops
		// at the last index so no comma follows the last tag. An empty list or an empty join
		// publishes nothing.
		if(!listTags.isEmpty())
		{
			StringBuffer sbBuff = new StringBuffer();
			int nIndex = 0;
			for(String strTag:listTags)
			{
				sbBuff.append(strTag);
				if(nIndex != listTags.size() - 1)
				{
					sbBuff.append(',');
					nIndex++;
				}
			}
			
			String strPublishText = sbBuff.toString();
			if(!strPublishText.isEmpty())
			{
				publish(contextInfo, PUBLISH_BIND_TAGS_TYPE, strPublishText);
			}
		}
	}
	
	//bind alias to the push service.
	public void bindAlias(GPushContextInfo contextInfo, String strAlias)
	{
		// An empty alias publishes nothing.
		if(!strAlias.isEmpty())
		{
			publish(contextInfo, PUBLISH_BIND_ALIAS_TYPE, strAlias);
		}
	}
	
	//unbind all binded tags.
	public void unbindTags(GPushContextInfo contextInfo)
	{
		// Sends the unbind type with empty data, so the payload carries only the app id, type and
		// timestamp.
		publish(contextInfo, PUBLISH_UNBIND_TAGS_TYPE, "");
	}
	
	//unbind binded aliases.
	public void unbindAlias(GPushContextInfo contextInfo)
	{
		publish(contextInfo, PUBLISH_UNBIND_ALIAS_TYPE, "");
	}
	
	/**
	 * Returns true at once when already connected; otherwise fetches the server list from the
	 * dispatcher and tries each entry in order, stopping at the first success. Returns false on a
	 * bad URI, a non-200 response, an I/O error or when every server fails.
	 */
	public boolean connectServer()
	{
		boolean bRet = false;

		if(m_bIsConnectAccessServer)
		{
			bRet = true;
		}
		else
		{
			GPushBaseUtility.doPushServiceLogger("into connect push server.");
			DefaultHttpClient httpClient = new DefaultHttpClient();
			HttpGet get =null;
			
			HttpParams params =  httpClient.getParams();
			// Connection timeout for the dispatcher request, 5000 ms.
			params.setParameter("http.connection.timeout", MAX_CONNECT_TIMEOUT);
			String strDispatcherURI = queryDispatcherURI();
			try
			{		
				// HttpGet rejects a malformed URI, for example one read from the config file, with
				// an exception; returning false lets the retry loop try again later.
				get = new HttpGet(strDispatcherURI);
			}
			catch(Exception ex)
			{
				GPushBaseUtility.doPushServiceLogger("dispatcher uri is not valid, the uri is" + strDispatcherURI);
				return bRet;
			}

			try 
			{
				// For https dispatchers, registers the library's default SSL socket factory for
				// port 443 in this client's scheme registry.
				if(true == strDispatcherURI.startsWith("https"))
				{
					GPushBaseUtility.doPushServiceLogger("the dispatcher is using https protocol.");
					ClientConnectionManager clientConnectionMgr = httpClient.getConnectionManager();
					if(null == clientConnectionMgr)
					{
						GPushBaseUtility.doPushServiceLogger("clientConnectionMgr getting failed.");
						return bRet;
					}
		
					SchemeRegistry schemeRegistry = clientConnectionMgr.getSchemeRegistry();
					if(null == schemeRegistry)
					{
						GPushBaseUtility.doPushServiceLogger("schemeRegistry getting failed.");
						return bRet;
					}
					
					Scheme scheme = new Scheme("https",org.apache.http.conn.ssl.SSLSocketFactory.getSocketFactory(),443);
					schemeRegistry.register(scheme);
				}

				HttpResponse response = httpClient.execute(get);
			
				if(response.getStatusLine().getStatusCode() == 200)
				{
					String strResult = EntityUtils.toString(response.getEntity());
					GPushBaseUtility.doPushServiceLogger("will connect push server list is:\n" + strResult);
					// Each line of the body is one server address without a scheme; tokenizing on
					// "\r\n" skips blank lines, so "a:1883\r\n\r\nb:1883" yields two entries.
					StringTokenizer st = new StringTokenizer(strResult, "\r\n");
					List<String> listLinkURI = new ArrayList<String>();
					
					// The device id is used as the MQTT client id for every attempt.
					String strDeviceID  = GPushInterface.getDeviceID(m_context);
					while(st.hasMoreElements())
					{
						String strPushServerURI = st.nextToken();
						listLinkURI.add(strPushServerURI);
					}		

                    //use ssl when a socket factory is available, otherwise plain tcp.
                    for(String strURI:listLinkURI)
                    {
                    	SocketFactory factory = generateSSLFactory();
                    	if(factory == null)
                    	{
                    		strURI = "tcp://" + strURI;
                    	}
                    	else
                    	{
                    		strURI = "ssl://" + strURI;
                    	}
                    	
                    	// Passes false for clean session, so under MQTT the broker keeps session
                    	// state for this client id across connections.
                    	bRet = connectServer(factory, strURI, strDeviceID, false);
                    	if(true == bRet)
                    	{
                    		GPushBaseUtility.doPushServiceLogger("connect push server succeed." + strURI);
                    		break;
                    	}
                    }
				} 
			} 
			catch (ClientProtocolException e) 
			{
				e.printStackTrace();
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			} 	
			finally
			{
				// Releases the dispatcher's HTTP connections on every path, including the early
				// returns above.
				httpClient.getConnectionManager().shutdown();
			}
		}
		
		return bRet;
	}
	
	/**
	 * Clears the flag first so new publisher threads wait instead of using the client being
	 * disconnected; disconnect errors are only logged.
	 */
	public void disconnectServer()
	{
		m_bIsConnectAccessServer = false;
		try 
		{
			if(null != m_mqttClient)
			{
				m_mqttClient.disconnect();
			}
		} catch (MqttException e) 
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads GPushDispatcherInfo.dat from the app's files directory; non-empty content replaces the
	 * default URL. Needs SetContext to have been called.
	 */
	private String queryDispatcherURI()
	{
		String strRet = DISPATCHER_QUERY_PUSH_SERVER_URL;
		
		String config_path = m_context.getFilesDir() + "/GPushDispatcherInfo.dat";
		String strTemp = GPushBaseUtility.readTxtFile(config_path);
		if(null != strTemp && !strTemp.isEmpty())
		{
			strRet = strTemp;
			GPushBaseUtility.doPushServiceLogger("dispatcher server is read from config file, the uri is " + strRet);
		}
		
		return strRet;
	}
	
	/**
	 * Builds a query-string style device description sent as the MQTT user name, e.g.
	 * "platform=0&osVersion=...&networkType=..."; platform is always 0.
	 */
	private String generateUserNameInfo()
	{
		int platForm = 0;
		
		String strRet = String.format("platform=%d&osVersion=%s&sdkVersion=%s&manufacturer=%s&model=%s&networkType=%s", 
				platForm, GPushDeviceInfoMgr.getOsVersion(), "1.0.6.0", 
				GPushDeviceInfoMgr.getDeviceManufacturer(), GPushDeviceInfoMgr.getDeviceModel(), 
				GPushDeviceInfoMgr.GetNetworkType(m_context));
		
		return strRet;
	}
	
	/**
	 * Runs under m_objLockPublish, and publish takes the same lock again on this thread, which
	 * Java monitors allow.
	 */
	private void register(GPushContextInfo contextInfo)
	{
		synchronized(m_objLockPublish)
		{
			if(!m_setRegisterAppPackageName.contains(contextInfo.m_strPackageName))
			{
				// The name is added before publishing, so the auto-register check inside publish
				// sees it and does not call register again.
				m_setRegisterAppPackageName.add(contextInfo.m_strPackageName);
				//need append app version to the request text.
				String strPublishText = "appVersion=" + contextInfo.m_strAppVersion;
				publish(contextInfo, PUBLISH_REGISTER_TYPE, strPublishText);
			}
		}
	}	

	public void unregister(GPushContextInfo contextInfo)
	{
		synchronized(m_objLockPublish)
		{
			// Removing the name lets a later call register again; the unregister publish itself is
			// exempt from auto-registration.
			m_setRegisterAppPackageName.remove(contextInfo.m_strPackageName);
		}
		publish(contextInfo, PUBLISH_UNREGISTER_TYPE, "");
	}
	
	//notification received content.
	private void confirmNotificationReceived(GPushContextInfo contextInfo, int nMsgId)
	{
		// Message ids travel as decimal strings, e.g. 42 becomes "42".
		String strMsgId = String.format("%d", nMsgId);
		publish(contextInfo, PUBLISH_RECEIVED_NOTIFICATION_TYPE, strMsgId);
	}
	
	//user clicked the notification
	public void userClickedNotification(GPushContextInfo contextInfo, int nMsgId)
	{
		String strMsgId = String.format("%d", nMsgId);
		publish(contextInfo, PUBLISH_USER_CLICK_NOTIFICATION_TYPE, strMsgId);
	}
	
	//user cancel the notification.
	public void userCancelNotification(GPushContextInfo contextInfo, int nMsgId)
	{
		String strMsgId = String.format("%d", nMsgId);
		publish(contextInfo, PUBLISH_USER_CANCEL_NOTIFICATION_TYPE, strMsgId);
	}
	
	/**
	 * The Intent-based overloads only forward to the processor, which holds the back-reference set
	 * in the constructor.
	 */
	public void userClickedNotification(Context context, Intent intent)
	{
		if(null != m_msgProcessor)
		{
			m_msgProcessor.userClickedNotification(context, intent);
		}
	}
	
	public void userCancelNotification(Context context, Intent intent)
	{
		if(null != m_msgProcessor)
		{
			m_msgProcessor.userCancelNotification(context, intent);
		}
	}

	/**
	 * Spawns one thread that calls connectServer every 5 seconds until it succeeds; later calls do
	 * nothing because the flag is never cleared. Reconnects after a lost connection go through
	 * reconnectServer.
	 */
	private void startConnectServerProc()
	{
		if(!m_bIsStartConnectServerProc)
		{
			m_bIsStartConnectServerProc = true;
			GPushBaseUtility.doPushServiceLogger("into start connect server proc.");
			if(!m_bIsConnectAccessServer)
			{
				new Thread(new Runnable()
				{
					public void run()
					{
						boolean bConnectRet = false;
						while(true != bConnectRet)
						{
							bConnectRet = connectServer();
							
							if(true == bConnectRet)
							{
								break;
							}
							
							try 
							{
								Thread.sleep(RETRY_CONNECT_SERVER_INTERVAL);
							} 
							catch (InterruptedException e) 
							{
								e.printStackTrace();
							}
						}
					}
				}).start();
			}
		}
	}
	
	/**
	 * Initializes a TLS context with GPushX509TrustManager and a new SecureRandom; any exception
	 * returns null, which the caller treats as plain TCP.
	 */
	private SocketFactory generateSSLFactory()
	{
		SSLSocketFactory factory = null;
		try
		{
			GPushX509TrustManager trustManager = new GPushX509TrustManager();
			SSLContext sslContext = SSLContext.getInstance("TLS");
			if(null != sslContext)
			{
				sslContext.init(null, new TrustManager[]{trustManager}, new SecureRandom());
				
				factory = sslContext.getSocketFactory();
			}
		}
		catch(Exception ex)
		{
			factory = null;
			ex.printStackTrace();
		}
		
		return factory;
	}
	
	/**
	 * For type 3 with data "a,b" this yields an object with appId, type 3, the current millisecond
	 * timestamp and data "a,b"; a JSONException is only logged, leaving whatever keys were already
	 * put.
	 */
	private String formatPayLoad(GPushContextInfo contextInfo, int nPublishType, String strPublishData)
	{
		JSONObject objReturn = new JSONObject();
		
		try 
		{
			objReturn.put("appId", contextInfo.m_strAppID);
			objReturn.put("type", nPublishType);
			objReturn.put("timestamp", System.currentTimeMillis());
			objReturn.put("data", strPublishData);		
		} catch (JSONException e) 
		{
			e.printStackTrace();
		}
		
		return objReturn.toString();
	}
	
	/**
	 * Ignores a null context. Otherwise it queues the payload and starts a new worker that waits
	 * for a connection, takes the whole queue and sends every entry, so one worker may send
	 * entries other calls queued and a later worker may find the queue empty.
	 */
	private void publish(GPushContextInfo contextInfo, int nPublishType, String strPublishData)
	{
		if(null != contextInfo)
		{	
			String strPayLoad = formatPayLoad(contextInfo, nPublishType, strPublishData);
			PublishInfo publishInfo = new PublishInfo();
			
			publishInfo.m_strPublishInfo = strPayLoad;
			publishInfo.m_contextInfo = contextInfo;
			
			// Auto-registering and queuing under one lock places the register payload ahead of the
			// payload that triggered it.
			synchronized(m_objLockPublish)
			{
				//auto register.
				if(PUBLISH_UNREGISTER_TYPE != nPublishType 
						&& !m_setRegisterAppPackageName.contains(contextInfo.m_strPackageName))
				{	        			
					register(contextInfo);
				}
				
				m_listPublishInfos.add(publishInfo);
			}

			new Thread(new Runnable()
			{
				public void run()
				{
					boolean bIsAllPublished = false;
					while(!bIsAllPublished)
					{
						// Polls the connected flag every 500 ms with no limit, so the worker lives
						// until a connection exists.
						while(!m_bIsConnectAccessServer)
						{
							try {
								Thread.sleep(500);
							} catch (InterruptedException e) 
							{
								e.printStackTrace();
							}
						}

						// Copies and clears the queue under the lock, so the slow network sends
						// happen without holding it.
						List<PublishInfo> listPublishInfos = new ArrayList<PublishInfo>();
						synchronized(m_objLockPublish)
						{
							for(PublishInfo infos:m_listPublishInfos)
							{
								listPublishInfos.add(infos);
							}
							
							m_listPublishInfos.clear();
						}

						bIsAllPublished = true;
						for(PublishInfo infos:listPublishInfos)
						{
							byte[] publishData = infos.m_strPublishInfo.getBytes();
							try
							{
								GPushBaseUtility.doPushServiceLogger("current publish data is: " + infos.m_strPublishInfo);
								// The topic is the package name, with QoS 1 and no retain flag.
								m_mqttClient.publish(infos.m_contextInfo.m_strPackageName, 
										publishData, 1, false);  
							}
							catch(MqttPersistenceException ex)
							{
								// A persistence error drops this entry without requeueing it.
								ex.printStackTrace();
							}
							catch(MqttException ex)
							{
								//keep it queued, and send it again once connected.
								ex.printStackTrace();
								// Requeued entries are retried after a 5-second pause, once the
								// connected flag is true again.
								bIsAllPublished = false;
								synchronized(m_objLockPublish)
								{
									m_listPublishInfos.add(infos);
								}
							}
						}

						if(!bIsAllPublished)
						{
							try {
								Thread.sleep(RETRY_CONNECT_SERVER_INTERVAL);
							} catch (InterruptedException e) 
							{
								e.printStackTrace();
							}
						}
					}

				}
			}).start();
		}
	}
	
	/**
	 * Creates a new client with in-memory persistence for the given URI, installs the callback and
	 * connects; only a successful connect sets the connected flag that releases waiting
	 * publishers. Returns false if creating the client or connecting throws.
	 */
	public boolean connectServer(SocketFactory factory, String strPushURI, String strDeviceID, boolean bIsClientConnectNewInfo)
	{
		boolean bRet = true;

		try 
		{
			String clientId = strDeviceID;
			MqttUtility.SetMqttContext(m_context);

			MemoryPersistence persistence = new MemoryPersistence();
			
			m_mqttClient = new MqttClient(strPushURI, clientId, persistence);
			MqttConnectOptions connOpt = new MqttConnectOptions();
			
			// Both callers pass false.
			connOpt.setCleanSession(bIsClientConnectNewInfo); //always false.
			connOpt.setKeepAliveInterval(KEEP_ALIVE_INTERVAL);
			connOpt.setConnectionTimeout(CONNECT_TIME_OUT);
			String strUserName = generateUserNameInfo();
			if(null != factory)
			{
				connOpt.setSocketFactory(factory);
			}
			
			connOpt.setUserName(strUserName);
			//set before connecting, so that messages and a loss right after connecting are handled.
			m_mqttClient.setCallback(m_mqttCallback);
            try
            {
    			m_mqttClient.connect(connOpt);
    			GPushBaseUtility.doPushServiceLogger("current connect info is , URI is:" 
    					+ strPushURI + " client id is:" + clientId);
            }
            catch(MqttSecurityException ex)
            {
            	bRet = false;
    			ex.printStackTrace();
            }
            catch(MqttException ex)
            {
            	bRet = false;
    			ex.printStackTrace();
            }
			
			//only mark as connected when the connect call succeeded.
			if(bRet)
			{
				m_bIsConnectAccessServer = true;
			}
		} 
		catch (MqttException e) 
		{
			bRet = false;
			e.printStackTrace();
		}				

		return bRet;
	}	
	
	/**
	 * Fills a GPushNotificationMsgInfo with defaults for missing fields: open type 0, title
	 * "GPush", description "GPush Info". It is passed on only when the package has push info and
	 * context info, push is not stopped and isInPushTime accepts now; malformed JSON is logged and
	 * dropped.
	 */
	private void processNotificationReceived(String strPackageName, String strContent)
	{
		if(null != m_msgProcessor)
		{
			try 
			{
				
				GPushBaseUtility.doPushServiceLogger("into processNotificationReceived");
				JSONObject jsonObj = new JSONObject(strContent);
				GPushNotificationMsgInfo notificationMsgInfo = new GPushNotificationMsgInfo();
				
				notificationMsgInfo.m_strPackageName = strPackageName;
				
				if (!jsonObj.isNull("msgId")) 
				{
					notificationMsgInfo.m_nMsgID = jsonObj.getInt("msgId");
				}
				
				if(!jsonObj.isNull("msg"))
				{
					// Notification details sit in a nested "msg" object; without it only the
					// package name and id are set. A non-object "msg" throws JSONException, caught
					// below.
					JSONObject msgObj = jsonObj.getJSONObject("msg");
					if (!msgObj.isNull("openType"))
					{
						notificationMsgInfo.m_nOpenType = msgObj.getInt("openType");
					}
					else
					{
						//default is 0.
						notificationMsgInfo.m_nOpenType = 0;
					}
					
					if (!msgObj.isNull("title"))
					{
						notificationMsgInfo.m_strNotificationTitle = msgObj.getString("title");
					}
					else
					{
						notificationMsgInfo.m_strNotificationTitle = "GPush";
					}
					
					if (!msgObj.isNull("notifBuilderId"))
					{
						notificationMsgInfo.m_nBuilderId = msgObj.getInt("notifBuilderId"); 
					}
					
					if (!msgObj.isNull("notifBasicStyle"))
					{
						notificationMsgInfo.m_nBasicStyle = msgObj.getInt("notifBasicStyle");
					}
					
					if (!msgObj.isNull("pkgContent"))
					{
						notificationMsgInfo.m_strUri = msgObj.getString("pkgContent");
					}
					
					if (!msgObj.isNull("url"))
					{
						notificationMsgInfo.m_strUrl = msgObj.getString("url");
					}
					
					if (!msgObj.isNull("description"))
					{
						notificationMsgInfo.m_strNotificationContents = msgObj.getString("description");
					}
					else
					{
						notificationMsgInfo.m_strNotificationContents = "GPush Info";
					}
					
					if (!msgObj.isNull("customContent"))
					{
						notificationMsgInfo.m_strNotificationExtra = msgObj.getString("customContent");
					}
				}

				if(null != m_contextPushInfoMgr)
				{
					GPushBaseUtility.doPushServiceLogger("context push info mgr is ok.");
					GPushContextPushInfo pushInfo = m_contextPushInfoMgr.getContextPushInfo(strPackageName);
					GPushContextInfo contextInfo = m_contextPushInfoMgr.getContextInfo(strPackageName);
					if(null != pushInfo && null != contextInfo)
					{
						if(!m_contextPushInfoMgr.isPushStopped(contextInfo)
								&& m_contextPushInfoMgr.isInPushTime(contextInfo, null))
						{
							GPushBaseUtility.doPushServiceLogger("msg processor will process the notification.");
							m_msgProcessor.processNotificationReceived(m_context, pushInfo, notificationMsgInfo);
						}
						else
						{
							GPushBaseUtility.doPushServiceLogger("current time is not in the push time.");
						}
					}
				}
			} 
			catch (JSONException e) 
			{
				e.printStackTrace();
			}
		}		
	}
	
	/**
	 * Same gating as notifications without the push-time check; "msg" is read as a string, e.g.
	 * {"msgId":5,"msg":"hello"} gives id 5 and extra "hello".
	 */
	private void processCustomMsgReceived(String strPackageName, String strMsg)
	{
		if(null != m_msgProcessor)
		{
			try 
			{
				JSONObject obj = new JSONObject(strMsg);
				GPushCustomMsgInfo msgInfo = new GPushCustomMsgInfo();
				if(!obj.isNull("msgId"))
				{
					msgInfo.m_nMsgID = obj.getInt("msgId");
				}
				
				if(!obj.isNull("msg"))
				{
					msgInfo.m_strMsgExtra = obj.getString("msg");
				}
				
				msgInfo.m_strPackageName = strPackageName;
				
				if(null != m_contextPushInfoMgr)
				{
					GPushContextPushInfo pushInfo = m_contextPushInfoMgr.getContextPushInfo(strPackageName);
					GPushContextInfo contextInfo = m_contextPushInfoMgr.getContextInfo(strPackageName);
					if(null != pushInfo && null != contextInfo)
					{
						if(!m_contextPushInfoMgr.isPushStopped(contextInfo))
						{
							m_msgProcessor.processCustomMsgReceived(m_context, pushInfo, msgInfo);
						}
						else
						{
							GPushBaseUtility.doPushServiceLogger("current push is stopped.");
						}
					}
				}
			}
			catch (JSONException e) 
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Starts a thread that sleeps a random delay before each connectServer attempt and repeats
	 * until one succeeds, then rebinds alias and tags for every app; the method itself always
	 * returns false immediately.
	 */
	private boolean reconnectServer()
	{
		new Thread(new Runnable()
		{
			public void run()
			{
				boolean bRet = false;
				while(true != bRet)
				{
					//wait a random time before reconnecting.
					long lRetry = (int) (MAX_LOST_RECONNECT_SERVER_INTERVAL * Math.random());
					try 
					{
						Thread.sleep(lRetry);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					bRet = connectServer();
				}
				
				if(null != m_contextPushInfoMgr)
				{
					List<GPushContextPushInfo> listContextPushInfos = m_contextPushInfoMgr.getAllAppPushInfos();
					for(GPushContextPushInfo pushInfo:listContextPushInfos)
					{
						bindAliasAndTags(pushInfo);
					}
				}
			}
		}).start();
		
		
		return false;
	}
    
	/**
	 * Builds a context with only package name, app id and class name, then queues an alias bind if
	 * an alias exists and a tag bind with the tags that pass GPushInterface.filterValidTags.
	 */
	public void bindAliasAndTags(GPushContextPushInfo pushInfo)
	{
    	GPushContextInfo contextInfo = new GPushContextInfo();
    	contextInfo.m_strPackageName = pushInfo.m_strPackageName;
    	contextInfo.m_strAppID = pushInfo.m_strAppID;
    	contextInfo.m_strClassName = pushInfo.m_strClassName;
    	
    	if(null != pushInfo.m_strAlias && !pushInfo.m_strAlias.isEmpty())
    	{
    		bindAlias(contextInfo, pushInfo.m_strAlias);
    	}
    	
    	if(null != pushInfo.m_setTags && !pushInfo.m_setTags.isEmpty())
    	{
    		List<String> listTags = new ArrayList<String>();
    		Set<String> tempTagSet = GPushInterface.filterValidTags(pushInfo.m_setTags);
    		
    		for(String strTag:tempTagSet)
    		{
    			listTags.add(strTag);
    		}
    		
    		bindTags(contextInfo, listTags);
    	}		
	}
	
    /**
     * Runs on the MQTT client's thread and reaches the wrapper's state through the enclosing
     * instance.
     */
    private class MQTTCallbackImpl implements MqttCallback 
    {

	@Override
	public void connectionLost(Throwable excep) 
	{
		GPushBaseUtility.doPushServiceLogger("in mqtt connect lost, current mqtt obj is: " + GPushMqttInteractiveWrap.this.toString());
		// Clearing the flag first makes new publisher threads wait until reconnectServer succeeds.
		m_bIsConnectAccessServer = false;
		reconnectServer();
	}	
	
	@Override
	public void deliveryComplete(IMqttDeliveryToken token) 
	{
		MqttMessage msg = null;
		try 
		{
			msg = token.getMessage();
		} catch (MqttException e) 
		{
			e.printStackTrace();
		}
		if(null != msg)
		{
			String strMessage = new String(msg.getPayload());			
			strMessage = StringEscapeUtils.unescapeHtml(strMessage);
		}
	}

	/**
	 * The topic is treated as the package name. The payload is HTML-unescaped before parsing, and
	 * "type" and "msgId" are required: if either is missing, getInt throws before anything is
	 * recorded.
	 */
	@Override
	public void messageArrived(String strPackageName, MqttMessage message) throws Exception 
	{
		String strMessage = new String(message.getPayload());			
		strMessage = StringEscapeUtils.unescapeHtml(strMessage);
        GPushBaseUtility.doPushServiceLogger("in mqtt message Arrived, current mqtt obj is: " + GPushMqttInteractiveWrap.this.toString());
        GPushBaseUtility.doPushServiceLogger("in mqtt message Arrived, topic is:" + strPackageName + ", msg is: " + strMessage);
        JSONObject obj = new JSONObject(strMessage);
        
        int nType = obj.getInt("type");
        int nMsgId = obj.getInt("msgId");
        MsgFilterKey key = new MsgFilterKey();
        key.m_strPackageName = strPackageName;
        key.m_nMsgId = nMsgId;
        // Every arrival, including a duplicate, joins the confirmation batch, so repeated messages
        // are acknowledged too.
        synchronized(m_objLockReceivedMsgs)
        {
        	m_listReceivedMsgs.add(key);
        }
        
        // Each arrival schedules a one-shot task one second later that confirms every batched key
        // and clears the batch. For two messages 200 ms apart, the task at 1.0 s confirms both and
        // the one at 1.2 s finds an empty list.
        Timer timer = new Timer();
        
        timer.schedule(new TimerTask()
        {
        	public void run()
        	{
        		synchronized(m_objLockReceivedMsgs)
        		{
        			if(null != m_contextPushInfoMgr)
        			{
        				for(MsgFilterKey key:m_listReceivedMsgs)
        				{
        					GPushContextInfo contextInfo = m_contextPushInfoMgr.getContextInfo(key.m_strPackageName);
        					if(null != contextInfo)
        					{
        						confirmNotificationReceived(contextInfo, key.m_nMsgId);
        					}
        				}
        			}
        			m_listReceivedMsgs.clear();
        		}
        	}
        }, 1 * 1000);
        
        // Seen keys are never removed, so an id repeated for the same package is ignored for the
        // life of this instance.
        if(m_setReceivedMsgs.contains(key))
        {
        	GPushBaseUtility.doPushServiceLogger(String.format("current msg is received before, the msg id is: %d", nMsgId));
        	return;
        }
        else
        {
        	m_setReceivedMsgs.add(key);
        }
        
        // Type 0 is a notification and type 1 a custom message; any other type is recorded and
        // confirmed but not processed.
        switch (nType) 
        {
			case 0:
			{
				processNotificationReceived(strPackageName, strMessage);
			}
				break;
			case 1:
			{
				processCustomMsgReceived(strPackageName, strMessage);
			}
			break;
		}
	}
	}
}
