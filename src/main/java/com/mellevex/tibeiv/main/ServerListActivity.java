/*
 * Lists servers grouped by country and connects the VPN to the country the user picks. loadData
 * fills the adapter from ServerListLoader on create and on each swipe-to-refresh. A pick stops any
 * running connection, asks for the country's first server, and if none arrives reloads the list
 * once and retries before showing an error dialog.
 */
package com.mellevex.tibeiv.main;

import android.os.Bundle;
import android.widget.ExpandableListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.mellevex.tibeiv.R;
import com.mellevex.tibeiv.model.ProxyInfo;
import com.mellevex.tibeiv.dialog.OkDialog;
import com.mellevex.tibeiv.support.ServerListLoader;
import com.mellevex.tibeiv.support.NetUtils;
import com.mellevex.tibeiv.adapters.CountryExpandableAdapter;

public class ServerListActivity extends BaseVpnActivity {

    ExpandableListView recycler_view;
    CountryExpandableAdapter adapter;
    SwipeRefreshLayout swipeRefreshLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.res_atmngg);

        recycler_view = findViewById(R.id.recycler_view);
        adapter = new CountryExpandableAdapter(context);
        recycler_view.setAdapter(adapter);

        // The loading indicator shown here stays up until setVPN starts the connection or an error
        // path closes it.
        adapter.setOnItemSelectedListener((country) -> {
            showLoading();
            HomeActivity.vpnStartPending = true;
            HomeActivity.autoNavigate = false;
            if (isVPNRunning())
                stopVPN();
            // adapter.get looks up the servers held for the country code; a null profile in the
            // callback means none could be delivered from the current list.
            ServerListLoader.deliverFirstServer(adapter.get(country.getCountryCode()), (profile1) -> {
                if (profile1 == null) {
                    try {
                        // Fallback: fetch a fresh list, replace the adapter contents, and retry
                        // the same country once; a second null or a null list ends in the error
                        // dialog, not another reload.
                        ServerListLoader.loadServerList(context, (configs) -> {
                            if (configs != null) {
                                adapter.clear();
                                adapter.putAll(configs);
                                adapter.notifyDataSetChanged();
                                ServerListLoader.deliverFirstServer(adapter.get(country.getCountryCode()), (profile2) -> {
                                    if (profile2 == null) {
                                        handler.post(() -> {
                                            closeLoading();
                                            new OkDialog(context).show();
                                        });
                                    } else
                                        setVPN(profile2);
                                });

                            } else {
                                handler.post(() -> {
                                    closeLoading();
                                    new OkDialog(context).show();
                                });
                            }
                        });
                    } catch (Exception err) {
                        // Handles a failure thrown while the reload is being started; the dialog
                        // work is posted through handler like the other error paths.
                        err.printStackTrace();
                        handler.post(() -> {
                            closeLoading();
                            new OkDialog(context).show();
                        });
                    }
                } else setVPN(profile1);
            });
        });

        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(this::loadData);
        loadData();
    }


    /**
     * Saves the profile through NetUtils with both flags true, then starts the VPN; any exception
     * closes the loading indicator and shows the error dialog instead.
     */
    private void setVPN(ProxyInfo profile) {
        try {
            NetUtils.saveServerConfig(profile, true, true);
            startVPN(true);
        } catch (Exception err) {
            err.printStackTrace();
            closeLoading();
            new OkDialog(context).show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Binding here and unbinding in onPause keeps the service connection only while the screen
        // is in the foreground.
        bindVPNService();
    }

    @Override
    protected void onPause() {
        super.onPause();
        unBindVPNService();
    }

    private void loadData() {
        try {
            swipeRefreshLayout.setRefreshing(true);
            ServerListLoader.loadServerList(context, (configs) -> {
                handler.post(() -> swipeRefreshLayout.setRefreshing(false));
                if (configs != null) {
                    adapter.clear();
                    adapter.putAll(configs);
                    adapter.notifyDataSetChanged();
                    // Only the first group is expanded; with three groups, group 0 opens while
                    // groups 1 and 2 collapse.
                    for (int i = 0; i < adapter.getGroupCount(); i++)
                        if (i == 0) recycler_view.expandGroup(i);
                        else recycler_view.collapseGroup(i);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            swipeRefreshLayout.setRefreshing(false);
        }
    }
}
