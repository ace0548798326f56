/*
 * Shows the installed apps in a four-column grid and lets the user choose whether the selected
 * apps are allowed or prohibited, storing that mode in the shared AppConfig through ConfigStore.
 * Every resume reloads the app list on IConstant.threadPool and then posts back to the activity's
 * handler to refill the adapter. In the refilled list, apps named in the config's selected-app
 * string come first. The radio listener is attached before the stored mode is checked, so
 * restoring the mode also saves the config once.
 */
package com.mellevex.tibeiv.main;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.RadioGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mellevex.tibeiv.IConstant;
import com.mellevex.tibeiv.R;
import com.mellevex.tibeiv.adapters.AppListAdapter;
import com.mellevex.tibeiv.model.AppConfig;
import com.mellevex.tibeiv.model.AppItem;
import com.mellevex.tibeiv.support.ConfigStore;
import com.mellevex.tibeiv.support.NetUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AppFilterActivity extends BaseVpnActivity {
    AppListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.res_cgrsfpp);
        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new GridLayoutManager(context, 4));
        recyclerView.setAdapter(adapter = new AppListAdapter(context));
        RadioGroup group = findViewById(R.id.rg);
        // Filter mode: 1 = allow selected apps, 2 = prohibit selected apps
        group.setOnCheckedChangeListener((radioGroup, checkedId) -> {
            // The config is read fresh on every change and saved whole. A checkedId matching
            // neither button saves it unchanged.
            AppConfig config = ConfigStore.getConfig();
            switch (checkedId) {
                case R.id.allow_app:
                    config.setAppFilterMode(1);
                    break;
                case R.id.prohibit_app:
                    config.setAppFilterMode(2);
                    break;
            }
            ConfigStore.saveConfig(config);
        });
        // Any stored mode other than 1 or 2 leaves neither button checked.
        switch (ConfigStore.getConfig().getAppFilterMode()) {
            case 1:
                group.check(R.id.allow_app);
                break;
            case 2:
                group.check(R.id.prohibit_app);
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The loading indicator stays up until the posted block in loadApps calls closeLoading.
        // The list is rebuilt on every resume, including on return from another screen.
        showLoading();
        IConstant.threadPool.submit(() -> {
            loadApps();
        });
    }

    private void loadApps() {
        // This call runs on the pool thread; only the adapter work is posted back.
        List<AppItem> items = NetUtils.getInstalledApps(context);
        // The adapter is refilled on the main thread, where the list reads it.
        handler.post(() -> {
            try {
                AppConfig config = ConfigStore.getConfig();
                adapter.clear();
                if (!TextUtils.isEmpty(config.getSelectedApps())) {
                    // Selected apps are listed first, the rest after them
                    List<String> selected = Arrays.asList(TextUtils.split(config.getSelectedApps(), IConstant.separator));
                    List<AppItem> others = new ArrayList<>();
                    for (AppItem item : items) {
                        if (selected.contains(item.getPackageName())) {
                            adapter.add(item);
                        } else {
                            others.add(item);
                        }
                    }
                    adapter.addAll(others);
                } else {
                    adapter.addAll(items);
                }
                closeLoading();
                adapter.notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }
}
