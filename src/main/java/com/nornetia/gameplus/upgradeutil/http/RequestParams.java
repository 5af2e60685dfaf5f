/*
 * Collects form fields that HttpUtils.send turns into a POST body in the order added; fields with
 * duplicate names are all kept.
 */
package com.nornetia.gameplus.upgradeutil.http;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * The form fields of a request body.
 */
public class RequestParams {
	final List<NameValuePair> bodyParams = new ArrayList<NameValuePair>();

	public void addBodyParameter(List<NameValuePair> params) {
		bodyParams.addAll(params);
	}

	public List<NameValuePair> getBodyParams() {
		// Returns the live list, not a copy, so changes made through it change the request.
		return bodyParams;
	}
}
