/*
 * Keeps per-package push settings for registered apps in memory and mirrors them to a JSON file in
 * the push files directory. Two maps link a package name to its context info, and that context
 * info to its push settings; addContext and removeContext update both together. Most mutators
 * change the in-memory settings and then call saveAppInfo, which rewrites the whole file after
 * merging the changed entry into the stored ones by package name. readAppInfos parses the file
 * back into a list, while isInPushTime and isPushInSilenceTime answer time-window questions from
 * the in-memory settings. init must run first, since every save uses the context it stores.
 */
package com.belvatro.sdgpushnotificationservice;

import android.content.Context;
import android.text.format.Time;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The maps start empty and readAppInfos does not fill them, so they hold only contexts registered
 * through addContext.
 */
public class GPushContextPushInfoMgr {
	/**
	 * Keys of the stored JSON: the root holds an array of per-app objects, and each object holds
	 * these fields. Days, tags and notification IDs are stored as comma-joined strings, not
	 * arrays. Stored files use these exact key strings, so changing any value here would stop
	 * existing entries from being read.
	 */
	private static final String APP_INFOS_ROOT_NODE = "app_infos";
	private static final String APP_INFOS_APP_ID = "app_id";
	private static final String APP_INFOS_PACKAGE_NAME = "package_name";
	private static final String APP_INFOS_CLASS_NAME = "class_name";
	private static final String APP_INFOS_PUSH_TIME_START_HOUR = "push_time_start_hour";
	private static final String APP_INFOS_PUSH_TIME_END_HOUR = "push_time_end_hour";
	private static final String APP_INFOS_MAX_RESERVED_NOTIFICATIONS = "max_reserved_notifications";
	private static final String APP_INFOS_SILENCE_TIME_START_HOUR = "slience_time_start_hour";
	private static final String APP_INFOS_SILENCE_TIME_END_HOUR = "slience_time_end_hour";
	private static final String APP_INFOS_SILENCE_TIME_START_MINUTE = "slience_time_start_minute";
	private static final String APP_INFOS_SILENCE_TIME_END_MINUTE = "slience_time_end_minute";
	private static final String APP_INFOS_ALIAS = "alias";
	private static final String APP_INFOS_TAGS = "tags";
	private static final String APP_INFOS_NOTIFICATION_IDS = "notification_ids";
	private static final String APP_INFOS_VERSION_NO = "version_no";
	private static final String APP_INFOS_PUSH_TIME_DAYS = "push_time_days";
	private static final String APP_INFOS_BASIC_BUILDER_INFO = "bacis_builder_info";
	private static final String APP_INFOS_BASIC_BUILDER_STATUS_BAR_ICON = "bacis_builder_status_bar_icon";
	private static final String APP_INFOS_BASIC_BUILDER_DEFAULTS = "bacis_builder_defaults";
	private static final String APP_INFOS_BASIC_BUILDER_FLAGS = "bacis_builder_flags";
	private static final String APP_INFOS_CUSTOM_BUILDER_INFOS = "custom_builder_infos";
	private static final String APP_INFOS_CUSTOM_BUILDER_ID = "custom_builder_id";
	private static final String APP_INFOS_CUSTOM_BUILDER_STATUS_BAR_ICON = "custom_builder_status_bar_icon";
	private static final String APP_INFOS_CUSTOM_BUILDER_FLAGS = "custom_builder_flags";
	private static final String APP_INFOS_CUSTOM_BUILDER_DEFAULTS = "custom_builder_defaults";
	private static final String APP_INFOS_CUSTOM_BUILDER_LAYOUT_ID = "custom_builder_layout_id";
	private static final String APP_INFOS_CUSTOM_BUILDER_LAYOUT_ICON_ID = "custom_builder_layout_icon_id";
	private static final String APP_INFOS_CUSTOM_BUILDER_LAYOUT_TITLE_ID = "custom_builder_title_id";
	private static final String APP_INFOS_CUSTOM_BUILDER_LAYOUT_TEXT_ID = "custom_builder_text_id";
	private static final String APP_INFOS_CUSTOM_BUILDER_SOUND_ID = "custom_builder_sound_id";
	private static final String APP_INFOS_CUSTOM_BUILDER_LARGE_ICON = "custom_builder_large_icon";
	/**
	 * Every read and write in this class builds the path as GPushBaseUtility.getPushFilesDir, then
	 * "/", then this name.
	 */
	private static final String APP_INFOS_FILE_NAME = "push_app_infos.json";
	
	/**
	 * Looks up context info by package name; it is changed together with m_mapContextToPushInfo so
	 * both hold the same contexts.
	 */
	private Map<String, GPushContextInfo> m_mapPackageNameToContext = new HashMap<String, GPushContextInfo>();
	/**
	 * Holds the push settings of each registered context; most public methods look settings up
	 * here and do nothing when the context is absent.
	 */
	private Map<GPushContextInfo, GPushContextPushInfo> m_mapContextToPushInfo = new HashMap<GPushContextInfo, GPushContextPushInfo>();
	
	/**
	 * Context passed to every save triggered by the public mutators; null until init is called.
	 */
	private Context m_pushServiceContext = null;
	
	public void init(Context ctx)
	{
		m_pushServiceContext = ctx;
	}
	
	/**
	 * Fills the builders of the given settings from the optional basic-builder object and the
	 * custom-builder array. A key that is missing or JSON null leaves its setter uncalled, so that
	 * field keeps what the builder already held. A JSONException stops parsing where it occurs and
	 * keeps whatever was set before it.
	 */
	private void parseAppBuilderInfo(JSONObject jsonContext, GPushContextPushInfo context_push_info)
	{
		try
		{
			if (jsonContext != null)
			{
				if (!jsonContext.isNull(APP_INFOS_BASIC_BUILDER_INFO))
				{			
					JSONObject jsonBuilder = jsonContext.getJSONObject(APP_INFOS_BASIC_BUILDER_INFO);
					
					if (!jsonBuilder.isNull(APP_INFOS_BASIC_BUILDER_STATUS_BAR_ICON))
					{
						context_push_info.m_basicBuilder.setStatusbarIcon(jsonBuilder.getInt(APP_INFOS_BASIC_BUILDER_STATUS_BAR_ICON));
					}
					
					if (!jsonBuilder.isNull(APP_INFOS_BASIC_BUILDER_DEFAULTS))
					{
						context_push_info.m_basicBuilder.setNotificationDefaults(jsonBuilder.getInt(APP_INFOS_BASIC_BUILDER_DEFAULTS));						
					}
					
					if (!jsonBuilder.isNull(APP_INFOS_BASIC_BUILDER_FLAGS))
					{
						context_push_info.m_basicBuilder.setNotificationFlags(jsonBuilder.getInt(APP_INFOS_BASIC_BUILDER_FLAGS));	
					}
				}
				
				if (!jsonContext.isNull(APP_INFOS_CUSTOM_BUILDER_INFOS))
				{
					JSONArray jsonCustomBuilders = jsonContext.getJSONArray(APP_INFOS_CUSTOM_BUILDER_INFOS);
					
					// Custom builders are read in array order; a later element with the same ID
					// replaces an earlier one in the map.
					for (int nBuilder = 0; nBuilder < jsonCustomBuilders.length(); nBuilder++)
					{
						JSONObject jsonBuilder = jsonCustomBuilders.getJSONObject(nBuilder);
						
						GPushCustomNotificationBuilder customBuilder = new GPushCustomNotificationBuilder();
						
						if (!jsonBuilder.isNull(APP_INFOS_CUSTOM_BUILDER_STATUS_BAR_ICON))
						{
							customBuilder.setStatusbarIcon(jsonBuilder.getInt(APP_INFOS_CUSTOM_BUILDER_STATUS_BAR_ICON));
						}
						
						if (!jsonBuilder.isNull(APP_INFOS_CUSTOM_BUILDER_FLAGS))
						{						
							customBuilder.setNotificationFlags(jsonBuilder.getInt(APP_INFOS_CUSTOM_BUILDER_FLAGS));	
						}
						
						if (!jsonBuilder.isNull(APP_INFOS_CUSTOM_BUILDER_DEFAULTS))
						{
							customBuilder.setNotificationDefaults(jsonBuilder.getInt(APP_INFOS_CUSTOM_BUILDER_DEFAULTS));
						}
						
						// A custom layout is applied only when all four layout keys are present,
						// so an entry with just some of them gets no layout.
						if (!jsonBuilder.isNull(APP_INFOS_CUSTOM_BUILDER_LAYOUT_ID) &&
							!jsonBuilder.isNull(APP_INFOS_CUSTOM_BUILDER_LAYOUT_ICON_ID) &&
							!jsonBuilder.isNull(APP_INFOS_CUSTOM_BUILDER_LAYOUT_TITLE_ID) &&
							!jsonBuilder.isNull(APP_INFOS_CUSTOM_BUILDER_LAYOUT_TEXT_ID))
						{
							customBuilder.setCustomLayout(jsonBuilder.getInt(APP_INFOS_CUSTOM_BUILDER_LAYOUT_ID),
														jsonBuilder.getInt(APP_INFOS_CUSTOM_BUILDER_LAYOUT_ICON_ID),
														jsonBuilder.getInt(APP_INFOS_CUSTOM_BUILDER_LAYOUT_TITLE_ID),
														jsonBuilder.getInt(APP_INFOS_CUSTOM_BUILDER_LAYOUT_TEXT_ID));
						}
						
						if (!jsonBuilder.isNull(APP_INFOS_CUSTOM_BUILDER_SOUND_ID) )
						{
							customBuilder.setNotificationSound(jsonBuilder.getInt(APP_INFOS_CUSTOM_BUILDER_SOUND_ID));
						}
						
						if (!jsonBuilder.isNull(APP_INFOS_CUSTOM_BUILDER_LARGE_ICON) )
						{
							customBuilder.setLargeIcon(jsonBuilder.getInt(APP_INFOS_CUSTOM_BUILDER_LARGE_ICON));
						}
						
						// A custom builder with no ID key is built but never stored, so it is
						// dropped.
						if (!jsonBuilder.isNull(APP_INFOS_CUSTOM_BUILDER_ID))
						{
							int nBuilderID = jsonBuilder.getInt(APP_INFOS_CUSTOM_BUILDER_ID);
							
							context_push_info.m_mapCustomBuilder.put(nBuilderID, customBuilder);
						}
					}
				}	
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds one settings object from a single app's JSON text; absent or null keys keep whatever
	 * a new GPushContextPushInfo holds. On a JSONException the partly filled object is returned
	 * rather than null.
	 */
	private GPushContextPushInfo parseAppInfo(String strAppInfos)
	{
		GPushContextPushInfo context_push_info = new GPushContextPushInfo();
		
		try
		{
			JSONObject jsonContext = new JSONObject(strAppInfos);
			
			if (!jsonContext.isNull(APP_INFOS_APP_ID))
			{
				context_push_info.m_strAppID = jsonContext.getString(APP_INFOS_APP_ID);
			}
			
			if (!jsonContext.isNull(APP_INFOS_PACKAGE_NAME))
			{
				context_push_info.m_strPackageName = jsonContext.getString(APP_INFOS_PACKAGE_NAME);
			}
			
			if (!jsonContext.isNull(APP_INFOS_CLASS_NAME))
			{
				context_push_info.m_strClassName = jsonContext.getString(APP_INFOS_CLASS_NAME);
			}
			
			if (!jsonContext.isNull(APP_INFOS_VERSION_NO))
			{
				context_push_info.m_strAppVersion = jsonContext.getString(APP_INFOS_VERSION_NO);
			}
			
			if (!jsonContext.isNull(APP_INFOS_PUSH_TIME_DAYS))
			{
				String days = jsonContext.getString(APP_INFOS_PUSH_TIME_DAYS);
				// StringTokenizer skips empty tokens, so "1,,3" gives {1, 3}. Each token goes to
				// Integer.parseInt, which throws NumberFormatException on anything but a plain
				// integer, including one with spaces, and the JSONException handler below does not
				// catch that.
				StringTokenizer st = new StringTokenizer(days, ",");
				
				// A fresh set replaces any earlier value, so the stored string alone defines the
				// days.
				context_push_info.m_setPushDays = new HashSet<Integer>();
				
				while (st.hasMoreElements())
				{
					String strDay = st.nextToken();
					
					context_push_info.m_setPushDays.add(Integer.parseInt(strDay));
				}
			}
			
			if (!jsonContext.isNull(APP_INFOS_PUSH_TIME_START_HOUR))
			{
				context_push_info.m_nPushStartHour = jsonContext.getInt(APP_INFOS_PUSH_TIME_START_HOUR);
			}
			
			if (!jsonContext.isNull(APP_INFOS_PUSH_TIME_END_HOUR))
			{
				context_push_info.m_nPushEndHour = jsonContext.getInt(APP_INFOS_PUSH_TIME_END_HOUR);
			}
			
			if (!jsonContext.isNull(APP_INFOS_MAX_RESERVED_NOTIFICATIONS))
			{
				context_push_info.m_nMaxReservedNotifications = jsonContext.getInt(APP_INFOS_MAX_RESERVED_NOTIFICATIONS);
			}
			
			if (!jsonContext.isNull(APP_INFOS_SILENCE_TIME_START_HOUR))
			{
				context_push_info.m_nSilenceTimeStartHour = jsonContext.getInt(APP_INFOS_SILENCE_TIME_START_HOUR);
			}
			
			if (!jsonContext.isNull(APP_INFOS_SILENCE_TIME_END_HOUR))
			{
				context_push_info.m_nSilenceTimeEndHour = jsonContext.getInt(APP_INFOS_SILENCE_TIME_END_HOUR);
			}
			
			if (!jsonContext.isNull(APP_INFOS_SILENCE_TIME_START_MINUTE))
			{
				context_push_info.m_nSilenceTimeStartMinute = jsonContext.getInt(APP_INFOS_SILENCE_TIME_START_MINUTE);
			}
			
			if (!jsonContext.isNull(APP_INFOS_SILENCE_TIME_END_MINUTE))
			{
				context_push_info.m_nSilenceTimeEndMinute = jsonContext.getInt(APP_INFOS_SILENCE_TIME_END_MINUTE);
			}
			
			if (!jsonContext.isNull(APP_INFOS_ALIAS))
			{
				context_push_info.m_strAlias = jsonContext.getString(APP_INFOS_ALIAS);
			}
			
			if (!jsonContext.isNull(APP_INFOS_TAGS))
			{
				String tags = jsonContext.getString(APP_INFOS_TAGS);
				// Tags are split on commas: "a,b" yields {"a", "b"}, and repeated tags collapse in
				// the set.
				StringTokenizer st = new StringTokenizer(tags, ",");
				
				context_push_info.m_setTags = new HashSet<String>();
				
				while (st.hasMoreElements())
				{	
					context_push_info.m_setTags.add(st.nextToken());
				}
			}
			
			if (!jsonContext.isNull(APP_INFOS_NOTIFICATION_IDS))
			{
				String notificationIDs = jsonContext.getString(APP_INFOS_NOTIFICATION_IDS);
				StringTokenizer st = new StringTokenizer(notificationIDs, ",");
				
				// A list, not a set, keeps the stored order of notification IDs; addNotificationID
				// relies on index 0 being the oldest.
				context_push_info.m_listNotificationIDs = new ArrayList<Integer>();
				
				while (st.hasMoreElements())
				{
					String strID = st.nextToken();
					
					context_push_info.m_listNotificationIDs.add(Integer.parseInt(strID));
				}
			}
			
			// Builder info is read from the same object after the top-level fields are set.
			parseAppBuilderInfo(jsonContext, context_push_info);
			
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		
		return context_push_info;
	}
	
	/**
	 * Parses the whole file text into one settings object per element of the root array, in array
	 * order. Each element is turned back into text and parsed again by parseAppInfo. A missing
	 * root key gives an empty list, and a JSONException partway keeps the entries parsed before
	 * it.
	 */
	private List<GPushContextPushInfo> parseAppInfos(String strAppInfos)
	{
		List<GPushContextPushInfo> listPushInfos = new ArrayList<GPushContextPushInfo>();
		
		try 
		{
			JSONObject jsonRoot = new JSONObject(strAppInfos);
			
			if (!jsonRoot.isNull(APP_INFOS_ROOT_NODE))
			{
				JSONArray jsonAppInfos = jsonRoot.getJSONArray(APP_INFOS_ROOT_NODE);
				
				for (int nApp = 0; nApp < jsonAppInfos.length(); nApp++)
				{
					JSONObject jsonAppInfo = jsonAppInfos.getJSONObject(nApp);
					
					listPushInfos.add(parseAppInfo(jsonAppInfo.toString()));
				}
			}
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}
		
		return listPushInfos;
	}
	
	/**
	 * Writes builder settings into the given app object and leaves out each value equal to 0, or
	 * -1 for defaults, so those values are not stored and read back as whatever a new builder
	 * holds. A failure while filling the basic builder returns before any custom builder is
	 * written.
	 */
	private void generateAppBuilderInfo(JSONObject jsonContext, GPushContextPushInfo context_push_info)
	{
		JSONObject jsonBuilder = null;
		
		try
		{
			// jsonBuilder is created by whichever field is written first, so a basic builder with
			// every field at its default adds no basic-builder key.
			if (context_push_info.m_basicBuilder.getStatusbarIcon() != 0)
			{
				if (jsonBuilder == null)
				{
					jsonBuilder = new JSONObject();
				}
				
				jsonBuilder.put(APP_INFOS_BASIC_BUILDER_STATUS_BAR_ICON, context_push_info.m_basicBuilder.getStatusbarIcon());
			}
			
			// Defaults use -1 as the unset value, where the other fields use 0.
			if (-1 != context_push_info.m_basicBuilder.getNotificationDefaults())
			{
				if (jsonBuilder == null)
				{
					jsonBuilder = new JSONObject();
				}
				
				jsonBuilder.put(APP_INFOS_BASIC_BUILDER_DEFAULTS, context_push_info.m_basicBuilder.getNotificationDefaults());
			}
			
			if (context_push_info.m_basicBuilder.getNotificationFlags() != 0)
			{
				if (jsonBuilder == null)
				{
					jsonBuilder = new JSONObject();
				}
				
				jsonBuilder.put(APP_INFOS_BASIC_BUILDER_FLAGS, context_push_info.m_basicBuilder.getNotificationFlags());
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			
			return;
		}
		
		try
		{
			if (jsonBuilder != null)
			{
				jsonContext.put(APP_INFOS_BASIC_BUILDER_INFO, jsonBuilder);
			}
			
			// Each custom builder becomes one array element; its map key is always written as the
			// ID, unlike the other fields.
			if (!context_push_info.m_mapCustomBuilder.isEmpty())
			{
				JSONArray jsonArray = new JSONArray();
				Iterator<Entry<Integer, GPushCustomNotificationBuilder>> iter = context_push_info.m_mapCustomBuilder.entrySet().iterator();
				
				while (iter.hasNext())
				{
					Entry<Integer, GPushCustomNotificationBuilder> entry = iter.next();
					
					JSONObject jsonCustomBuilder = new JSONObject();
					
					jsonCustomBuilder.put(APP_INFOS_CUSTOM_BUILDER_ID, entry.getKey().intValue());
					
					if (entry.getValue().getStatusbarIcon() != 0)
					{
						jsonCustomBuilder.put(APP_INFOS_CUSTOM_BUILDER_STATUS_BAR_ICON, entry.getValue().getStatusbarIcon());
					}
					
					if (-1 != entry.getValue().getNotificationDefaults())
					{
						jsonCustomBuilder.put(APP_INFOS_CUSTOM_BUILDER_DEFAULTS, entry.getValue().getNotificationDefaults());
					}
					
					if (entry.getValue().getNotificationFlags() != 0)
					{
						jsonCustomBuilder.put(APP_INFOS_CUSTOM_BUILDER_FLAGS, entry.getValue().getNotificationFlags());
					}
					
					// Layout IDs are written one by one when nonzero, but parseAppBuilderInfo
					// restores a layout only when all four are present.
					if (entry.getValue().getLayoutId() != 0)
					{
						jsonCustomBuilder.put(APP_INFOS_CUSTOM_BUILDER_LAYOUT_ID, entry.getValue().getLayoutId());
					}
					
					if (entry.getValue().getLayoutIconId() != 0)
					{
						jsonCustomBuilder.put(APP_INFOS_CUSTOM_BUILDER_LAYOUT_ICON_ID, entry.getValue().getLayoutIconId());
					}
					
					if (entry.getValue().getLayoutTitleId() != 0)
					{
						jsonCustomBuilder.put(APP_INFOS_CUSTOM_BUILDER_LAYOUT_TITLE_ID, entry.getValue().getLayoutTitleId());
					}
					
					if (entry.getValue().getLayoutTextId() != 0)
					{
						jsonCustomBuilder.put(APP_INFOS_CUSTOM_BUILDER_LAYOUT_TEXT_ID, entry.getValue().getLayoutTextId());
					}
					
					if (entry.getValue().getNotificationSound() != 0)
					{
						jsonCustomBuilder.put(APP_INFOS_CUSTOM_BUILDER_SOUND_ID, entry.getValue().getNotificationSound());
					}
					
					if (entry.getValue().getLargeIcon() != 0)
					{
						jsonCustomBuilder.put(APP_INFOS_CUSTOM_BUILDER_LARGE_ICON, entry.getValue().getLargeIcon());
					}
				
					jsonArray.put(jsonCustomBuilder);
				}
				
				jsonContext.put(APP_INFOS_CUSTOM_BUILDER_INFOS, jsonArray);
			}
		} 
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Serializes one settings object to JSON using the same keys parseAppInfo reads. Identity
	 * fields and the hour, minute and limit values are always written; days, alias, tags and
	 * notification IDs are written only when non-empty. A JSONException stops the filling and
	 * returns the object as far as it got.
	 */
	private JSONObject generateAppPushInfo(GPushContextPushInfo context_push_info)
	{
		JSONObject jsonContext = new JSONObject();
		
		try
		{
			jsonContext.put(APP_INFOS_APP_ID, context_push_info.m_strAppID);
			
			jsonContext.put(APP_INFOS_PACKAGE_NAME, context_push_info.m_strPackageName);
			
			jsonContext.put(APP_INFOS_CLASS_NAME, context_push_info.m_strClassName);
			
			jsonContext.put(APP_INFOS_VERSION_NO, context_push_info.m_strAppVersion);
			
			if (context_push_info.m_setPushDays != null && !context_push_info.m_setPushDays.isEmpty())
			{
				StringBuffer sbDays = new StringBuffer();
				Iterator<Integer> iterDays = context_push_info.m_setPushDays.iterator();
				
				// nCount counts the commas written so far, and no comma follows the element that
				// comes when it reaches size - 1. Example: days {1, 3, 5} append "1,", then "3,",
				// then "5", giving "1,3,5".
				int nCount = 0;
				
				while (iterDays.hasNext())
				{
					Integer integ = iterDays.next();
					
					sbDays.append(Integer.toString(integ.intValue()));
					if (nCount != context_push_info.m_setPushDays.size() - 1)
					{
						sbDays.append(',');
						
						nCount++;
					}
				}
				
				jsonContext.put(APP_INFOS_PUSH_TIME_DAYS, sbDays.toString());
			}
			
			generateAppBuilderInfo(jsonContext, context_push_info);
			
			// These seven numeric fields are always written, so after a reload they hold the saved
			// values even if they were never set.
			jsonContext.put(APP_INFOS_PUSH_TIME_START_HOUR, context_push_info.m_nPushStartHour);
			jsonContext.put(APP_INFOS_PUSH_TIME_END_HOUR, context_push_info.m_nPushEndHour);
			jsonContext.put(APP_INFOS_MAX_RESERVED_NOTIFICATIONS, context_push_info.m_nMaxReservedNotifications);
			jsonContext.put(APP_INFOS_SILENCE_TIME_START_HOUR, context_push_info.m_nSilenceTimeStartHour);
			jsonContext.put(APP_INFOS_SILENCE_TIME_END_HOUR, context_push_info.m_nSilenceTimeEndHour);
			jsonContext.put(APP_INFOS_SILENCE_TIME_START_MINUTE, context_push_info.m_nSilenceTimeStartMinute);
			jsonContext.put(APP_INFOS_SILENCE_TIME_END_MINUTE, context_push_info.m_nSilenceTimeEndMinute);
			
			// An empty alias is left out, so it reads back the same as no alias.
			if (context_push_info.m_strAlias != null && !context_push_info.m_strAlias.isEmpty())
			{
				jsonContext.put(APP_INFOS_ALIAS, context_push_info.m_strAlias);
			}
			
			if (context_push_info.m_setTags != null && !context_push_info.m_setTags.isEmpty())
			{
				StringBuffer sbTags = new StringBuffer();
				Iterator<String> iterTags = context_push_info.m_setTags.iterator();
				
				int nCount = 0;
				
				while (iterTags.hasNext())
				{
					String strTag = iterTags.next();
					
					sbTags.append(strTag);
					if (nCount != context_push_info.m_setTags.size() - 1)
					{
						sbTags.append(',');
						
						nCount++;
					}
				}
				
				jsonContext.put(APP_INFOS_TAGS, sbTags.toString());
			}
			
			// IDs are joined in list order, so the oldest-first order survives a save and reload.
			if (context_push_info.m_listNotificationIDs != null && !context_push_info.m_listNotificationIDs.isEmpty())
			{
				StringBuffer sbIDs = new StringBuffer();
				Iterator<Integer> iterIDs = context_push_info.m_listNotificationIDs.iterator();
				
				int nCount = 0;
				
				while (iterIDs.hasNext())
				{
					Integer integID = iterIDs.next();
					
					sbIDs.append(Integer.toString(integID.intValue()));
					if (nCount != context_push_info.m_listNotificationIDs.size() - 1)
					{
						sbIDs.append(',');
						
						nCount++;
					}
				}
				
				jsonContext.put(APP_INFOS_NOTIFICATION_IDS, sbIDs.toString());
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		
		return jsonContext;
	}
	
	/**
	 * Stores one app's settings by rewriting the whole file. With no stored text, the file becomes
	 * a root array holding just this entry. Otherwise every stored entry is parsed and indexed by
	 * package name, and the given entry is added or replaces its match before all are written
	 * back. Only the given entry comes from memory; the others are copied from the file, and they
	 * are rewritten in HashMap order, not file order.
	 */
	private void saveAppInfo(Context context, GPushContextPushInfo context_push_info)
	{
		StringBuilder sbFileName = new StringBuilder(String.valueOf(GPushBaseUtility.getPushFilesDir(context)));
		
		 sbFileName.append("/");
		 sbFileName.append(APP_INFOS_FILE_NAME);
		
		String fileName = sbFileName.toString();
		String strAppInfos = GPushBaseUtility.readTxtFile(fileName);
		
		// Null and empty text are both handled as no stored data.
		if (strAppInfos == null || strAppInfos.isEmpty())
		{
			JSONObject jsonContext = new JSONObject();
			JSONObject jsonContextPush = generateAppPushInfo(context_push_info);
			
			try 
			{
				JSONArray jsonArray = new JSONArray();
				
				jsonArray.put(jsonContextPush);
				
				jsonContext.put(APP_INFOS_ROOT_NODE, jsonArray);
			} 
			catch (JSONException e)
			{
				e.printStackTrace();
			}
			
			strAppInfos = jsonContext.toString();
		}
		else
		{
			List<GPushContextPushInfo> listPushInfos = parseAppInfos(strAppInfos);
			
			Map<String, GPushContextPushInfo> mapPackageNameToPushInfo = new HashMap<String, GPushContextPushInfo>();
			
			// Stored entries with the same package name collapse into one, and the one later in
			// the file wins.
			for (GPushContextPushInfo push_info : listPushInfos)
			{	
				mapPackageNameToPushInfo.put(push_info.m_strPackageName, push_info);
			}
			
			// the given info replaces the stored entry of the same package
			mapPackageNameToPushInfo.put(context_push_info.m_strPackageName, context_push_info);
			
			JSONObject jsonRoot = new JSONObject();
			JSONArray jsonArray = new JSONArray();
			
			Iterator<Entry<String, GPushContextPushInfo>> iter = mapPackageNameToPushInfo.entrySet().iterator();
			
			while (iter.hasNext())
			{
				JSONObject jsonContext = generateAppPushInfo(iter.next().getValue());
				
				jsonArray.put(jsonContext);
			}
			
			try 
			{
				jsonRoot.put(APP_INFOS_ROOT_NODE, jsonArray);
				
				strAppInfos = jsonRoot.toString();
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		
		GPushBaseUtility.writeTxtFile(fileName, strAppInfos, false);
	}
	
	/**
	 * Replaces the file with exactly the given entries and ignores what it held. The root object
	 * is rebuilt on each pass, so strAppInfos always holds the full array so far. With an empty
	 * list the loop never runs and an empty string is written.
	 */
	public void saveAppInfo(Context context, List<GPushContextPushInfo> listPushInfo)
	{
		StringBuilder sbFileName = new StringBuilder(String.valueOf(GPushBaseUtility.getPushFilesDir(context)));

		sbFileName.append("/");
		sbFileName.append(APP_INFOS_FILE_NAME);

		String fileName = sbFileName.toString();
		String strAppInfos = "";
		JSONArray jsonArray = new JSONArray();
		
		for (GPushContextPushInfo push_info : listPushInfo)
		{
			JSONObject jsonContext = new JSONObject();
			
			jsonArray.put(generateAppPushInfo(push_info));
			
			try
			{
				jsonContext.put(APP_INFOS_ROOT_NODE, jsonArray);
				
				strAppInfos = jsonContext.toString();
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		
		GPushBaseUtility.writeTxtFile(fileName, strAppInfos, false);
	}
	
	/**
	 * Returns null, not an empty list, when the file text is null or empty, and the parsed entries
	 * otherwise; the in-memory maps are left untouched.
	 */
	public List<GPushContextPushInfo> readAppInfos(Context context)
	{
		StringBuilder sbFileName = new StringBuilder(String.valueOf(GPushBaseUtility.getPushFilesDir(context)));

		sbFileName.append("/");
		sbFileName.append(APP_INFOS_FILE_NAME);

		String fileName = sbFileName.toString();
		String strAppInfos = GPushBaseUtility.readTxtFile(fileName);
		
		if (strAppInfos == null || strAppInfos.isEmpty())
		{
			return null;
		}
		else
		{
			return parseAppInfos(strAppInfos);
		}	
	}
	
	/**
	 * Returns a new list, but its elements are the live settings objects, so changing them changes
	 * this manager's state without saving it.
	 */
	public List<GPushContextPushInfo> getAllAppPushInfos()
	{
		List<GPushContextPushInfo> listPushInfos = new ArrayList<GPushContextPushInfo>();
		
		Iterator<GPushContextPushInfo> iter =  m_mapContextToPushInfo.values().iterator();
		
		while (iter.hasNext())
		{
			listPushInfos.add(iter.next());
		}
		
		return listPushInfos;
	}
	
	public GPushContextInfo getContextInfo(String strPackageName)
	{
		return m_mapPackageNameToContext.get(strPackageName);
	}
	
	/**
	 * Resolves the package name through both maps; the result is null when either lookup misses.
	 */
	public GPushContextPushInfo getContextPushInfo(String strPackageName)
	{
		GPushContextPushInfo context_push_info = null;
		GPushContextInfo context_info = m_mapPackageNameToContext.get(strPackageName);
		
		if (context_info != null)
		{
			context_push_info = m_mapContextToPushInfo.get(context_info);
		}
		
		return context_push_info;
	}
	
	/**
	 * Registers a context, or replaces its settings, and persists them. The lookup map is keyed by
	 * the context's package name, while the file entry is keyed by the settings' own
	 * m_strPackageName.
	 */
	public void addContext(GPushContextInfo context_info, GPushContextPushInfo context_push_info)
	{
		if (context_info != null)
		{
			m_mapContextToPushInfo.put(context_info, context_push_info);
			m_mapPackageNameToContext.put(context_info.m_strPackageName, context_info);
			
			saveAppInfo(m_pushServiceContext, context_push_info);
		}
	}
	
	/**
	 * Registers a context only if it has no settings yet, creating settings that copy its package,
	 * class, app ID and version. A context that is already known keeps its settings, and nothing
	 * is saved.
	 */
	public void addContext(GPushContextInfo context_info)
	{
		if (context_info != null && !m_mapContextToPushInfo.containsKey(context_info))
		{
			GPushContextPushInfo context_push_info = new GPushContextPushInfo();
			
			context_push_info.m_strPackageName = context_info.m_strPackageName;
			context_push_info.m_strClassName = context_info.m_strClassName;
			context_push_info.m_strAppID = context_info.m_strAppID;
			context_push_info.m_strAppVersion = context_info.m_strAppVersion;
			
			m_mapContextToPushInfo.put(context_info, context_push_info);
			m_mapPackageNameToContext.put(context_info.m_strPackageName, context_info);
			
			saveAppInfo(m_pushServiceContext, context_push_info);
		}
	}
	
	/**
	 * Drops a context from both maps and rewrites the file from the remaining in-memory entries
	 * alone, so file entries not registered in memory are removed as well. An unknown package name
	 * changes nothing.
	 */
	public void removeContext(String strPackageName)
	{
		GPushBaseUtility.doPushServiceLogger("into removeContext.");
		
		GPushContextInfo context_info = getContextInfo(strPackageName);
		
		if (context_info != null)
		{
			m_mapContextToPushInfo.remove(context_info);
			m_mapPackageNameToContext.remove(strPackageName);
			
			List<GPushContextPushInfo> listPushInfos = new ArrayList<GPushContextPushInfo>();
			
			Iterator<GPushContextPushInfo> iter =  m_mapContextToPushInfo.values().iterator();
			
			while (iter.hasNext())
			{
				listPushInfos.add(iter.next());
			}
			
			saveAppInfo(m_pushServiceContext, listPushInfos);
		}
	}
	
	/**
	 * True when the settings allow pushing at the given time, or at the current time when
	 * timeOfNow is null. A null or empty day set allows every day; otherwise Time.weekDay, where 0
	 * is Sunday, must be in the set. Both hour bounds are inclusive: with 8 to 20, hours 8 through
	 * 20 match and 21 does not. A context without settings gives false.
	 */
	public boolean isInPushTime(GPushContextInfo context_info, Time timeOfNow)
	{
		boolean bIsInPushTime = false;
		GPushContextPushInfo context_push_info = m_mapContextToPushInfo.get(context_info);
		
		if (context_push_info != null)
		{	
			// timeOfNow is used as given; only a null argument falls back to the current time
			// through setToNow.
			Time now = timeOfNow;
		
			if (timeOfNow == null)
			{
				now = new Time();
				now.setToNow();
			}
			
			if ((context_push_info.m_setPushDays == null || context_push_info.m_setPushDays.isEmpty()) ||
				(context_push_info.m_setPushDays.contains(now.weekDay)))
			{
				if (context_push_info.m_nPushStartHour <= now.hour &&
					context_push_info.m_nPushEndHour >= now.hour)
				{
					bIsInPushTime = true;
				}
			}
		}
		
		return bIsInPushTime;
	}
	
	/**
	 * True when the given time, or the current time when timeOfNow is null, falls in the context's
	 * silence window; a context without settings gives false.
	 */
	public boolean isPushInSilenceTime(GPushContextInfo context_info, Time timeOfNow)
	{
		boolean bIsInSilencePushTime = false;
		
		GPushContextPushInfo context_push_info = m_mapContextToPushInfo.get(context_info);
		
		if (context_push_info != null)
		{
			Time now = timeOfNow;
		
			if (timeOfNow == null)
			{
				now = new Time();
				now.setToNow();
			}
			
			// The time of day is tested against the inclusive range from start to end. Example:
			// with 22:10 to 23:50, 22:30 and 23:05 match, but 22:05 does not.
			int nNowMinutes = now.hour * 60 + now.minute;
			if (context_push_info.m_nSilenceTimeStartHour * 60 + context_push_info.m_nSilenceTimeStartMinute <= nNowMinutes &&
				context_push_info.m_nSilenceTimeEndHour * 60 + context_push_info.m_nSilenceTimeEndMinute >= nNowMinutes)
			{
				bIsInSilencePushTime = true;
			}
		}
		
		return bIsInSilencePushTime;
	}
	
	/**
	 * Stores the value as the cap on kept notification IDs that addNotificationID uses, then
	 * persists it. The list is not trimmed here.
	 */
	public void setLatestNotificationNumber(GPushContextInfo context_info, int nLatestNotificationNumber)
	{
		GPushContextPushInfo context_push_info = m_mapContextToPushInfo.get(context_info);
		
		if (context_push_info != null)
		{
			context_push_info.m_nMaxReservedNotifications = nLatestNotificationNumber;
			
			saveAppInfo(m_pushServiceContext, context_push_info);
		}
	}
	
	/**
	 * Overwrites all four silence bounds and persists them; the values are stored without checks,
	 * and isPushInSilenceTime combines them as minutes of the day.
	 */
	public void setSilenceTime(GPushContextInfo context_info, int nSilenceTimeStartHour, int nSilenceTimeStartMinute, int nSilenceTimeEndHour, int nSilenceTimeEndMinute)
	{
		GPushContextPushInfo context_push_info = m_mapContextToPushInfo.get(context_info);
		
		if (context_push_info != null)
		{
			context_push_info.m_nSilenceTimeStartHour = nSilenceTimeStartHour;
			context_push_info.m_nSilenceTimeEndHour = nSilenceTimeEndHour;
			context_push_info.m_nSilenceTimeStartMinute = nSilenceTimeStartMinute;
			context_push_info.m_nSilenceTimeEndMinute = nSilenceTimeEndMinute;
			
			saveAppInfo(m_pushServiceContext, context_push_info);
		}
	}
	
	/**
	 * Sets the alias and replaces the tags with a set built from the list, which drops duplicates.
	 * A null list clears the tags, and a null or empty alias is left out of the saved file.
	 */
	public void setAliasAndTags(GPushContextInfo context_info, String strAlias, List<String> listTags)
	{
		GPushContextPushInfo context_push_info = m_mapContextToPushInfo.get(context_info);
		
		if (context_push_info != null)
		{
			context_push_info.m_strAlias = strAlias;
			
			Set<String> setTags = null;
			
			if (listTags != null)
			{
				setTags = new HashSet<String>();
				
				for (String strTag : listTags)
				{
					setTags.add(strTag);
				}
			}
			
			context_push_info.m_setTags = setTags;
			
			saveAppInfo(m_pushServiceContext, context_push_info);
		}
	}
	
	/**
	 * Sets both hour bounds and, when setDays is non-null, replaces the day set with a copy; a
	 * null setDays keeps the previous days. An empty set is stored as empty, which isInPushTime
	 * treats as every day.
	 */
	public void setPushTime(GPushContextInfo context_info, Set<Integer> setDays, int nPushStartHour, int nPushEndHour)
	{
		GPushContextPushInfo context_push_info = m_mapContextToPushInfo.get(context_info);
		
		if (context_push_info != null)
		{
			context_push_info.m_nPushStartHour = nPushStartHour;
			context_push_info.m_nPushEndHour = nPushEndHour;
			
			if (setDays != null)
			{
				context_push_info.m_setPushDays = new HashSet<Integer>();
				
				Iterator<Integer> iterDays = setDays.iterator();
				
				while (iterDays.hasNext())
				{
					context_push_info.m_setPushDays.add(iterDays.next().intValue());
				}
			}
			
			saveAppInfo(m_pushServiceContext, context_push_info);
		}
	}
	
	/**
	 * Appends an ID to the package's kept list and returns the ID removed to make room, or -1 when
	 * none was. A removal happens only when the list size equals the cap, and it takes index 0,
	 * the oldest. Example: with cap 3 and list [5, 6, 7], adding 8 removes 5, leaves [6, 7, 8] and
	 * returns 5. Duplicate IDs are not checked.
	 */
	public int addNotificationID(String strPackageName, int nNotificationID)
	{
		int nDeletedID = -1;
		GPushContextInfo context_info = m_mapPackageNameToContext.get(strPackageName);
		
		if (context_info != null)
		{
			GPushContextPushInfo context_push_info = m_mapContextToPushInfo.get(context_info);
			
			if (context_push_info != null)
			{
				if (context_push_info.m_listNotificationIDs.size() == context_push_info.m_nMaxReservedNotifications)
				{
					nDeletedID = context_push_info.m_listNotificationIDs.get(0);
					
					context_push_info.m_listNotificationIDs.remove(0);
				}
				
				context_push_info.m_listNotificationIDs.add(nNotificationID);
				
				saveAppInfo(m_pushServiceContext, context_push_info);
			}
		}
		
		return nDeletedID;
	}
	
	/**
	 * Removes the first matching ID for a package and saves even when nothing matched.
	 * remove(nLoop) gets an int, so it removes by position, not by value.
	 */
	public void deleteNotificationById(String strPackageName, int nNotificationID)
	{
		GPushContextInfo context_info = m_mapPackageNameToContext.get(strPackageName);
		
		if (context_info != null)
		{
			GPushContextPushInfo context_push_info = m_mapContextToPushInfo.get(context_info);
			
			if (context_push_info != null)
			{
				for (int nLoop = 0; nLoop < context_push_info.m_listNotificationIDs.size(); nLoop++)
				{
					if (context_push_info.m_listNotificationIDs.get(nLoop).intValue() == nNotificationID)
					{
						context_push_info.m_listNotificationIDs.remove(nLoop);
						
						break;
					}
				}
				
				saveAppInfo(m_pushServiceContext, context_push_info);
			}
		}
	}
	
	/**
	 * Same removal as deleteNotificationById, but the settings are found by context info instead
	 * of by package name.
	 */
	public void clearNotificationById(GPushContextInfo context_info, int nNotificationID)
	{
		GPushContextPushInfo context_push_info = m_mapContextToPushInfo.get(context_info);
		
		if (context_push_info != null)
		{	
			for (int nLoop = 0; nLoop < context_push_info.m_listNotificationIDs.size(); nLoop++)
			{
				if (context_push_info.m_listNotificationIDs.get(nLoop).intValue() == nNotificationID)
				{
					context_push_info.m_listNotificationIDs.remove(nLoop);
					
					break;
				}
			}
			
			saveAppInfo(m_pushServiceContext, context_push_info);
		}
	}
	
	/**
	 * Empties the kept ID list, so addNotificationID removes nothing until the list grows back to
	 * the cap.
	 */
	public void clearAllNotifications(GPushContextInfo context_info)
	{	
		GPushContextPushInfo context_push_info = m_mapContextToPushInfo.get(context_info);
		
		if (context_push_info != null)
		{
			context_push_info.m_listNotificationIDs.clear();
			
			saveAppInfo(m_pushServiceContext, context_push_info);
		}	
	}
	
	/**
	 * Stores the given builder object itself as the basic builder and persists it.
	 */
	public void setBasicNotificationBuilder(GPushContextInfo context_info, GPushBasicNotificationBuilder builder)
	{
		GPushContextPushInfo context_push_info = m_mapContextToPushInfo.get(context_info);
		
		if (context_push_info != null)
		{
			context_push_info.m_basicBuilder = builder;
			
			saveAppInfo(m_pushServiceContext, context_push_info);
		}	
	}
	
	/**
	 * Adds or replaces the custom builder under the ID, which becomes its stored key in the file.
	 */
	public void setCustomNotificationBuilder(GPushContextInfo context_info, int nBuilderID, GPushCustomNotificationBuilder builder)
	{
		GPushContextPushInfo context_push_info = m_mapContextToPushInfo.get(context_info);
		
		if (context_push_info != null)
		{
			context_push_info.m_mapCustomBuilder.put(nBuilderID, builder);
			
			saveAppInfo(m_pushServiceContext, context_push_info);
		}
	}
	
	/**
	 * Sets the stop flag in memory only; generateAppPushInfo writes no such field, so the flag is
	 * neither saved nor restored by readAppInfos.
	 */
	public void stopPush(GPushContextInfo context_info)
	{
		GPushContextPushInfo context_push_info = m_mapContextToPushInfo.get(context_info);
		
		if (context_push_info != null)
		{
			context_push_info.m_bIsPushStopped = true;
		}
	}
	
	/**
	 * Clears the stop flag in memory only, with no save, the same as stopPush.
	 */
	public void resumePush(GPushContextInfo context_info)
	{
		GPushContextPushInfo context_push_info = m_mapContextToPushInfo.get(context_info);
		
		if (context_push_info != null)
		{
			context_push_info.m_bIsPushStopped = false;
		}
	}
	
	/**
	 * Returns false when the context is unknown, the same as when push is running.
	 */
	public boolean isPushStopped(GPushContextInfo context_info)
	{
		GPushContextPushInfo context_push_info = m_mapContextToPushInfo.get(context_info);
		boolean bIsPushStopped = false;
		
		if (context_push_info != null)
		{
			bIsPushStopped = context_push_info.m_bIsPushStopped;
		}
		
		return bIsPushStopped;
	}
}
