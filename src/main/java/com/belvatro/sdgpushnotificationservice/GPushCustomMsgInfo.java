/*
 * Plain holder for one custom push message: the target package, the message id and its extra
 * payload text.
 */
package com.belvatro.sdgpushnotificationservice;

/**
 * A custom message as the push server sends it, handed on to the app's receiver.
 */
public class GPushCustomMsgInfo {
	public String m_strPackageName;
	public int m_nMsgID;
	public String m_strMsgExtra;
}
