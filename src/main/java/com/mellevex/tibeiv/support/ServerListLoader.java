/*
 * Fetches the grouped proxy server list from a remote endpoint and hands it to a GroupCallback,
 * and reads the current country code from the stored config. loadServerList posts an "act":"get"
 * request through NetworkHelper and parses the response asynchronously in its listener. A status
 * code of 0 means success, and the payload maps each group key to an array of server JSON strings.
 * Every failure path, whether a bad status, a parse exception or a network error, delivers null to
 * the callback.
 */
package com.mellevex.tibeiv.support;

import android.content.Context;
import android.text.TextUtils;

import com.mellevex.tibeiv.callback.ItemCallback;
import com.mellevex.tibeiv.callback.GroupCallback;
import com.mellevex.tibeiv.model.ProxyInfo;
import com.mellevex.tibeiv.model.ApiResponse;
import com.mellevex.tibeiv.model.AppConfig;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServerListLoader {
	private static final String URL_SERVER = "https://api.example/api.php";

	public static final String getCountryCode() {
		AppConfig config = ConfigStore.getConfig();
		return TextUtils.isEmpty(config.getProfileName())
				|| config.getProfileName().length() <= 2 ? null : config
				.getProfileName().substring(0, 2);
	}

	public static final void deliverFirstServer(List<ProxyInfo> servers,
			ItemCallback deliver) {
		if (deliver == null) {
			return;
		}
		// The callback gets null for a null or empty list, otherwise the first server.
		deliver.onItemLoaded(servers == null || servers.isEmpty() ? null
				: servers.get(0));
	}

	/**
	 * 加载服务器列表
	 */
	public static final void loadServerList(Context context,
			GroupCallback deliver) throws Exception {
		JSONObject params = new JSONObject();
		params.put("act", "get");

		NetworkHelper.postRequest(context, URL_SERVER, params,
				response -> {
					try {
						ApiResponse resp = new ApiResponse().parseJson(response);
						// Any status other than 0 is treated as failure and delivers null instead
						// of a map.
						if (resp.getStatusCode() == 0) {
							// payload: 每个键对应一组服务器
							JSONObject payloadMap = new JSONObject(resp.getPayload());
							// LinkedHashMap keeps the groups in the order the payload's keys are
							// iterated.
							LinkedHashMap<String, List<ProxyInfo>> retMap = new LinkedHashMap<>();
							
							Iterator<String> iter = payloadMap.keys();
							while(iter.hasNext()) {
								String key = iter.next();
								JSONArray value = payloadMap.getJSONArray(key);
								
								List<ProxyInfo> svrList = new ArrayList<>();
								int svrCount = value.length();

								for (int i = 0; i < svrCount; i+=1) {
									ProxyInfo vpn = new ProxyInfo().parseJson(value.getString(i));
									// The first five servers of each group, indexes 0 to 4, are
									// marked active and the rest inactive, e.g. a group of 8 has 5
									// active and 3 inactive.
									vpn.setActive(i < 5);
									svrList.add(vpn);
								}
								
								// Groups with an empty array are dropped, so callers never receive
								// an empty list for a key.
								if(!svrList.isEmpty())
									retMap.put(key, svrList);
							}

							if (deliver != null) {
								deliver.onGroupsLoaded(retMap);
							}
						} else if (deliver != null) {
							deliver.onGroupsLoaded(null);
						}
					} catch (Exception e) {
						// A malformed payload or server entry drops the whole result rather than
						// the single bad group.
						e.printStackTrace();
						if (deliver != null) {
							deliver.onGroupsLoaded(null);
						}
					}
				}, error -> {
					// Network errors and timeouts, after Volley's retries, also reach the callback
					// as null.
					if (deliver != null) {
						deliver.onGroupsLoaded(null);
					}
				});
	}
}
