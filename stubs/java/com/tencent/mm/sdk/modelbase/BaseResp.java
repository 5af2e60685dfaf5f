/*
 * Stand-in for the WeChat SDK's response: its type, error code and error text.
 */
package com.tencent.mm.sdk.modelbase;

public abstract class BaseResp {
    public int errCode;
    public String errStr;

    public abstract int getType();
}
