/*
 * Extra keys and type values shared by the processor that builds the broadcasts and the receiver
 * that reads them. Both sides match on these exact strings, so changing a value stops delivery to
 * apps that still use the old one.
 */
package com.belvatro.sdgpushnotificationservice;

public class GPushNotificationParamDef
{
	public static final String REAL_INTENT_PARAM_NAME = "real_intent";
    public static final String NOTIFICATION_TITLE_PARAM_NAME = "notification_title";
    public static final String NOTIFICATION_CONTENTS_PARAM_NAME = "notification_contents";
    /**
     * The same string is also used as a key inside the real intent's bundle, where it holds the
     * message's own notification ID instead.
     */
    public static final String NOTIFICATION_ID_PARAM_NAME = "notification_id";
    public static final String WILL_REMOVE_NOTIFICATION_ID_PARAM_NAME = "should_remove_notification_id";	
    public static final String MSG_ID_PARAM_NAME = "msg_id";
    public static final String PACKAGE_NAME_PARAM_NAME = "package_name";
    public static final String NOTIFICATION_AUTO_CANCEL = "auto_cancel";
    public static final String NOTIFICATION_DEFAULTS_PARAM_NAME = "notification_defaults";
    public static final String NOTIFICATION_STATUS_BAR_ICON_ID = "status_bar_icon_id";
    public static final String NOTIFICATION_FLAGS = "notification_flags";
    public static final String NOTIFICATION_SOUND_ID = "sound_id";						//声音全局标记
    public static final String NOTIFICATION_LAYOUT_ID = "layout_id";						//布局全局标记
    public static final String NOTIFICATION_LAYOUT_ICON_ID = "layout_icon_id";
    public static final String NOTIFICATION_LAYOUT_TITLE_ID = "layout_title_id";
    public static final String NOTIFICATION_LAYOUT_TEXT_ID = "layout_text_id";
    public static final String NOTIFICATION_LARGE_ICON_ID = "large_icon_id";

    /**
     * onReceive compares these type values ignoring case and ignores any other value.
     */
    public static final String NOTIFICATION_MONITOR_TYPE = "type";
    public static final String NOTIFICATION_RECEIVED_MONITOR = "notification_received";
    public static final String USER_CLICK_NOTIFICATION = "click";
    public static final String USER_CANCEL_NOTIFICATION = "cancel";
}
