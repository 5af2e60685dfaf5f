/*
 * Stand-in for ShareSDK's WeChat app-extend media (a social SDK that can't be had).
 */
package cn.sharesdk.wechat.utils;

public class WXAppExtendObject implements WXMediaMessage.IMediaObject {
    public String extInfo;
}
