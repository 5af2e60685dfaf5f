/*
 * Stand-in for the poly SDK core (a sign-in and billing aggregator): the channel's fields.
 */
package com.meizu.flyme.gamepolysdk.dataitem;

public class ChannelInfo {
    public String channelId;
    public String channelAppId;
    public String channelUid;
    public String channelToken;
}
