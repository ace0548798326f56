/*
 * Lists servers grouped by country in an expandable list, filled by ServerListLoader and refreshed
 * by a swipe. Picking an entry stops a running VPN and asks the loader for the first usable server
 * of that entry's country, then starts the VPN with it. If none answers, the list is reloaded once
 * and the same country is tried again. Before the stop it sets HomeActivity's static flags, so the
 * home screen runs its ad flow on connect and skips the stats screen for this stop.
 */
package com.mellevex.tibeiv.main;

import android.os.Bundle;
import android.widget.ExpandableListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.mellevex.tibeiv.R;
import com.mellevex.tibeiv.adapters.CountryExpandableAdapter;
import com.mellevex.tibeiv.dialog.OkDialog;
import com.mellevex.tibeiv.model.ProxyInfo;
import com.mellevex.tibeiv.support.NetUtils;
import com.mellevex.tibeiv.support.ServerListLoader;

public class ServerGroupActivity extends BaseVpnActivity {

    ExpandableListView serverList;

    CountryExpandableAdapter adapter;

    SwipeRefreshLayout swipeRefresh;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_server_group);
        serverList = findViewById(R.id.recycler_view);
        serverList.setAdapter(adapter = new CountryExpandableAdapter(context));
        // Only the country code of the picked entry is used; the whole country group from the
        // adapter is offered to deliverFirstServer.
        adapter.setOnItemSelectedListener((proxy) -> {
            showLoading();
            // Both flags are set before stopVPN, so the disconnect it causes does not open the
            // stats screen and the coming connect counts as pending.
            HomeActivity.vpnStartPending = true;
            HomeActivity.autoNavigate = false;
            if (isVPNRunning())
                stopVPN();
            ServerListLoader.deliverFirstServer(adapter.get(proxy.getCountryCode()), (p2) -> {
                if (p2 == null) {
                    // No server of the cached list answered: reload the list and try again once.
                    try {
                        ServerListLoader.loadServerList(context, (countries) -> {
                            // Only a null list counts as a failure here; it closes loading and
                            // shows OkDialog.
                            if (countries == null) {
                                handler.post(() -> {
                                    closeLoading();
                                    new OkDialog(context).show();
                                });
                            } else {
                                // The adapter is refilled with the fresh list before the second
                                // try, so the screen shows the new servers as well.
                                adapter.clear();
                                adapter.putAll(countries);
                                adapter.notifyDataSetChanged();
                                ServerListLoader.deliverFirstServer(adapter.get(proxy.getCountryCode()), (p) -> {
                                    // A second null ends the attempt with OkDialog; there is no
                                    // further retry.
                                    if (p == null) {
                                        handler.post(() -> {
                                            closeLoading();
                                            new OkDialog(context).show();
                                        });
                                    } else {
                                        startServerVpn(p);
                                    }
                                });
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                        handler.post(() -> {
                            closeLoading();
                            new OkDialog(context).show();
                        });
                    }
                } else {
                    startServerVpn(p2);
                }
            });

        });

        swipeRefresh = findViewById(R.id.swipeRefreshLayout);
        swipeRefresh.setOnRefreshListener(this::loadServers);
        loadServers();
    }

    private void startServerVpn(ProxyInfo server) {
        try {
            // Saves the chosen server and starts the VPN. An error closes the loading dialog and
            // shows OkDialog.
            NetUtils.saveServerConfig(server, true, true);
            startVPN(true);
        } catch (Exception e) {
            e.printStackTrace();
            closeLoading();
            new OkDialog(context).show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        bindVPNService();
    }

    @Override
    protected void onPause() {
        super.onPause();
        unBindVPNService();
    }

    /**
     * Shows the refresh spinner and loads the list; on success it replaces the adapter contents
     * and leaves only the first country expanded. A null result keeps the old list, and the
     * spinner stop is posted to the handler in both cases.
     */
    private void loadServers() {
        try {
            swipeRefresh.setRefreshing(true);
            ServerListLoader.loadServerList(context, (contries) -> {
                handler.post(() -> {
                    swipeRefresh.setRefreshing(false);
                });
                if (contries != null) {
                    adapter.clear();
                    adapter.putAll(contries);
                    adapter.notifyDataSetChanged();
                    // Collapsing every other group also closes groups left open from an earlier
                    // load.
                    for (int i = 0; i < adapter.getGroupCount(); i++) {
                        if (i == 0)
                            serverList.expandGroup(i);
                        else serverList.collapseGroup(i);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            // If loadServerList throws, no callback will stop the spinner, so it is stopped here.
            swipeRefresh.setRefreshing(false);
        }
    }
}
