/*
 * Callback receiving proxy entries grouped by string key, in the map's insertion order.
 */
package com.mellevex.tibeiv.callback;

import com.mellevex.tibeiv.model.ProxyInfo;

import java.util.LinkedHashMap;
import java.util.List;

public interface GroupCallback {
    void onGroupsLoaded(LinkedHashMap<String, List<ProxyInfo>> result);
}
