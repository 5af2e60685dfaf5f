/*
 * Extends the shared channel data with the Baidu app key, secret key and pay callback URL.
 */
package com.meizu.flyme.gamepolysdk.baidu;

import com.meizu.flyme.gamepolysdk.dataitem.ChannelInfo;

/**
 * 百度渠道信息
 */
public class BaiduChannelInfo extends ChannelInfo {
    public String payCallbackUrl;
    public String appKey;
    public String secretKey;
}
