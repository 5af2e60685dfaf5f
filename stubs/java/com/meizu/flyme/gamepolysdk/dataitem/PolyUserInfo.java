/*
 * Stand-in for the poly SDK core (a sign-in and billing aggregator): the signed-in poly user.
 */
package com.meizu.flyme.gamepolysdk.dataitem;

import java.util.HashMap;

public class PolyUserInfo {
    public String polyUid;
    public String polyToken;
    public String userName;
    public HashMap<String, String> extInfo = new HashMap<String, String>();
}
