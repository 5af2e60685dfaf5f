package com.belvatro.sdgpushnotificationservice;

import com.belvatro.sdgpushnotificationservice.GPushContextInfo;
import com.belvatro.sdgpushnotificationservice.GPushBasicNotificationBuilder;
import com.belvatro.sdgpushnotificationservice.GPushCustomNotificationBuilder;

// The push service's calls, made by GPushInterface once it is bound.
interface IGPushService {
	void setPushTime(in GPushContextInfo contextInfo, in List<String> lstDays, int nBeginTime, int nEndTime);
	void setLatestNotificationNumber(in GPushContextInfo contextInfo, int nNum);
	void resumePush(in GPushContextInfo contextInfo);
	void clearNotificationById(in GPushContextInfo contextInfo, int nNotificationID);
	void clearAllNotifications(in GPushContextInfo contextInfo);
	void stopPush(in GPushContextInfo contextInfo);
	void setBasicNotificationBuilder(in GPushContextInfo contextInfo, in GPushBasicNotificationBuilder builder);
	void setCustomNotificationBuilder(in GPushContextInfo contextInfo, int nNotificationID, in GPushCustomNotificationBuilder builder);
	boolean isPushStopped(in GPushContextInfo contextInfo);
	void setSilenceTime(in GPushContextInfo contextInfo, int nBeginHour, int nBeginMinute, int nEndHour, int nEndMinute);
	void setAliasAndTags(in GPushContextInfo contextInfo, String strAlias, in List<String> lstTags);
	void unregisterApp(String strAppID);
}
