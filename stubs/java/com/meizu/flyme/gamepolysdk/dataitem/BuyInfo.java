/*
 * Stand-in for the poly SDK core (a sign-in and billing aggregator): what the game buys.
 */
package com.meizu.flyme.gamepolysdk.dataitem;

public class BuyInfo {
    public String extendParam;
    public String gameRoleId;
    public String gameRoleName;
    public String gameServerId;
    public String orderId;
    public String productBody;
    public String productDesc;
    public String productId;
    public String productName;
    public String productPerPrice;
    public String productSubject;
    public String totalPrice;
    public int buyCount;
}
