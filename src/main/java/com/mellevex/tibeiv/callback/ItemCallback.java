/*
 * Callback that hands a single ProxyInfo result to its receiver.
 */
package com.mellevex.tibeiv.callback;

import com.mellevex.tibeiv.model.ProxyInfo;

public interface ItemCallback {
    void onItemLoaded(ProxyInfo result);
}
