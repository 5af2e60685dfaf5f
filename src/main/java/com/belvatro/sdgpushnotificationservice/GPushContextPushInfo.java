/*
 * Holds one app's push settings and state: identity strings, an alias and tags, a stop flag,
 * allowed days, a push hour window, a silence window in hours and minutes, a cap on kept
 * notifications, and the builders and ids for its notifications. All fields are public and the
 * class has no methods.
 */
package com.belvatro.sdgpushnotificationservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GPushContextPushInfo {
	
	private static final int DEFAULT_MAX_NOTIFICATION_COUNTS = 5;
	
	public String m_strPackageName;
	public String m_strClassName;
	public String m_strAppID;
	public String m_strAppVersion = "0.0.0.0";
	public String m_strAlias;
	
	public boolean m_bIsPushStopped = false;
	
	public Set<Integer> m_setPushDays = null;
	
	public int m_nPushStartHour = 0;
	/**
	 * The push window starts out as the whole day, hours 0 through 23.
	 */
	public int m_nPushEndHour = 23;
	
	public int m_nMaxReservedNotifications = DEFAULT_MAX_NOTIFICATION_COUNTS;
	
	public int m_nSilenceTimeStartHour = 0;
	/**
	 * The silence window starts and ends at 0:00 by default.
	 */
	public int m_nSilenceTimeEndHour = 0;
	public int m_nSilenceTimeStartMinute = 0;
	public int m_nSilenceTimeEndMinute = 0;
	
	public Set<String> m_setTags = null;
	
	public GPushBasicNotificationBuilder m_basicBuilder = new GPushBasicNotificationBuilder();
	
	public List<Integer> m_listNotificationIDs = new ArrayList<Integer>();
	public Map<Integer, GPushCustomNotificationBuilder> m_mapCustomBuilder = new HashMap<Integer, GPushCustomNotificationBuilder>();

}
