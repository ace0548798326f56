/*
 * Sends Volley POST requests whose JSON body is Base64-encoded into a single "data" form field,
 * and provides the Base64 helpers that ConfigStore also uses for stored text. postRequest builds
 * the headers and parameters, sets a retry policy, creates the shared request queue on first use
 * and adds the request to it. The encode and decode helpers use NO_WRAP, so output has no line
 * breaks, and on failure they return their input unchanged instead of throwing.
 */
package com.mellevex.tibeiv.support;

import android.content.Context;
import android.util.Base64;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 
 * 网络辅助工具
 *
 */
public final class NetworkHelper {

	/**
	 * 所有请求共用一个请求队列
	 */
	private static RequestQueue requestQueue;
	
	/**
	 * 发送请求，JSON参数经BASE64编码后放在"data"字段中
	 */
	public static final synchronized void postRequest(Context context, String url,
			JSONObject jsonObject, Response.Listener<String> listener,
			Response.ErrorListener errorListener) {
		// A null context gives no request and no callback, so neither listener is ever called.
		if (context == null) {
			return;
		}

		try {
			Map<String, String> params = new HashMap<String, String>();
			Map<String, String> headers = new HashMap<String, String>();
			headers.put("X-requested-with", context.getPackageName());
			if (jsonObject != null) {
				params.put("data", encodeString(jsonObject.toString()));
			}

			// PostStringRequest is given the form parameters and headers and reports through the
			// two listeners.
			Request<String> request = new PostStringRequest(url, params,
					headers, listener, errorListener);
			int socketTimeout = 60000; // 60秒
			// Each try waits up to 60 seconds, with Volley's default retry count and backoff
			// multiplier.
			RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
					DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
					DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
			request.setRetryPolicy(policy);
			// Created lazily from the application context so the shared queue does not hold on to
			// the context of the first caller; the method lock keeps it from being created twice.
			if (requestQueue == null) {
				requestQueue = Volley.newRequestQueue(context.getApplicationContext());
			}
			requestQueue.add(request);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	/**
	 * BASE64解码，失败时返回原数据
	 */
	static final byte[] decodeBytes(byte[] in ){
		byte[] out = in;
		try {
			// Base64.decode throws IllegalArgumentException on bad input; that is caught, so
			// undecodable text comes back as its raw bytes.
			out = Base64.decode(in, Base64.NO_WRAP);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return out;
		
	}
	
	/**
	 * BASE64解码
	 */
	public static final byte[] decodeBytes(String in){
		return decodeBytes(in.getBytes());
	}
	
	/**
	 * BASE64解码
	 */
	public static final String decodeString(String in ){
		// Converts between String and bytes with the platform default charset, so encode and
		// decode must run with the same default to give back the original text.
		return new String(decodeBytes(in));
	}
	
	/**
	 * BASE64编码
	 */
	public static final String encodeString(String in ){
		return new String(encodeBase64(in));
	}
	
	
	/**
	 * BASE64编码，失败时返回原数据
	 */
	public static final byte[] encodeBase64(byte[] in){
		byte[] out = in;
		try {
			out = Base64.encode(in, Base64.NO_WRAP);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return out;
	}
	
	
	/**
	 * BASE64编码
	 */
	public static final byte[] encodeBase64(String in){
		return encodeBase64(in.getBytes());
	}
	
	

}
