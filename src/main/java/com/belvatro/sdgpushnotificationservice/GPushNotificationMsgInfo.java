/*
 * Plain data holder for one notification push: routing ids, how a tap opens it (m_nOpenType
 * together with m_strUrl or m_strUri), the texts shown, and style bits that combine, e.g. 0x5 is
 * auto-cancel plus sound.
 */
package com.belvatro.sdgpushnotificationservice;

/**
 * A notification message as the push server sends it: what GPushMqttInteractiveWrap reads and
 * GPushMsgProcessor shows.
 */
public class GPushNotificationMsgInfo {
	public String m_strPackageName;
	public int m_nMsgID;
	public int m_nNotificationID;
	// 0 opens the app's launcher activity, 1 a URL, 2 a URI.
	public int m_nOpenType;
	public String m_strNotificationTitle;
	public String m_strNotificationContents;
	public String m_strNotificationExtra;
	public int m_nBuilderId;
	// Bits: 0x1 auto-cancel, 0x2 vibrate, 0x4 sound.
	public int m_nBasicStyle;
	public String m_strUri;
	public String m_strUrl;
}
