/*
 * Stand-in for ShareSDK's WeChat message (a social SDK that can't be had): the media it carries.
 */
package cn.sharesdk.wechat.utils;

public class WXMediaMessage {
    public interface IMediaObject {
    }

    public IMediaObject mediaObject;
}
