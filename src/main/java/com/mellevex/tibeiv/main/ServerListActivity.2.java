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

import java.util.LinkedHashMap;
import java.util.List;

/**
 * Servers grouped by country. Choosing one stops a running VPN and connects to the first server
 * delivered for that country. If none is delivered, the list is fetched again once and the attempt
 * repeated.
 */
public class ServerListActivity extends BaseVpnActivity {
    SwipeRefreshLayout swipeRefreshLayout;
    ExpandableListView recycler_view;
    CountryExpandableAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.res_atmngg);
        recycler_view = findViewById(R.id.recycler_view);
        recycler_view.setAdapter(adapter = new CountryExpandableAdapter(context));
        adapter.setOnItemSelectedListener(new CountryExpandableAdapter.OnItemSelectedListener() {
            @Override
            public void onItemSelected(ProxyInfo item) {
                showLoading();
                // Both flags are set before any stopVPN call for this selection.
                ConnectFlags.vpnStartPending = true;
                ConnectFlags.autoNavigate = false;
                if (isVPNRunning()) {
                    stopVPN();
                }
                // Taken from the adapter's current data by the item's country code.
                List<ProxyInfo> list = adapter.get(item.getCountryCode());
                ServerListLoader.deliverFirstServer(list, new ServerListLoader.ServerCallback() {
                    @Override
                    public void onServer(ProxyInfo server) {
                        // Nothing was delivered from the cached list, so the list is refetched,
                        // the adapter contents are replaced and the same country is tried once
                        // more. A null map or a second miss ends in the error dialog, with no
                        // further retry.
                        if (server == null) {
                            try {
                                ServerListLoader.loadServerList(context, new ServerListLoader.DataCallback() {
                                    @Override
                                    public void onLoaded(LinkedHashMap<String, List<ProxyInfo>> datas) {
                                        if (datas != null) {
                                            adapter.clear();
                                            adapter.putAll(datas);
                                            adapter.notifyDataSetChanged();
                                            List<ProxyInfo> list = adapter.get(item.getCountryCode());
                                            ServerListLoader.deliverFirstServer(list, new ServerListLoader.ServerCallback() {
                                                @Override
                                                public void onServer(ProxyInfo server) {
                                                    if (server == null) {
                                                        handler.post(() -> {
                                                            closeLoading();
                                                            new OkDialog(context).show();
                                                        });
                                                    } else {
                                                        setVPN(server);
                                                    }
                                                }
                                            });
                                        } else {
                                            handler.post(() -> {
                                                closeLoading();
                                                new OkDialog(context).show();
                                            });
                                        }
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
                            setVPN(server);
                        }
                    }
                });
            }
        });
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        // The same method serves pull-to-refresh and the initial load.
        swipeRefreshLayout.setOnRefreshListener(this::loadData);
        loadData();
    }

    private void setVPN(ProxyInfo server) {
        try {
            // The server config is saved before startVPN(true). Any exception is only logged.
            NetUtils.saveServerConfig(server, true, true);
            startVPN(true);
        } catch (Exception e) {
            e.printStackTrace();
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
     * The spinner is cleared for every result. A null map leaves the adapter's old contents in
     * place. After a refresh only the first group is expanded.
     */
    private void loadData() {
        try {
            swipeRefreshLayout.setRefreshing(true);
            ServerListLoader.loadServerList(context, new ServerListLoader.DataCallback() {
                @Override
                public void onLoaded(LinkedHashMap<String, List<ProxyInfo>> datas) {
                    handler.post(() -> {
                        swipeRefreshLayout.setRefreshing(false);
                    });
                    if (datas != null) {
                        adapter.clear();
                        adapter.putAll(datas);
                        adapter.notifyDataSetChanged();
                        for (int i = 0; i < adapter.getGroupCount(); i++) {
                            if (i == 0) {
                                recycler_view.expandGroup(i);
                            } else {
                                recycler_view.collapseGroup(i);
                            }
                        }
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
