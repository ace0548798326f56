/*
 * Shows apps in a RecyclerView, with an icon, title, package name and switch on each row, and lets
 * the user toggle which packages belong to the selected set kept by ConfigStore. Each bind reads
 * the saved set to decide whether the switch is checked. A click on the row or the switch adds or
 * removes that package, saves the config and rebinds only that row, so the switch follows what was
 * stored.
 */
package com.mellevex.tibeiv.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.mellevex.tibeiv.IConstant;
import com.mellevex.tibeiv.R;
import com.mellevex.tibeiv.model.AppConfig;
import com.mellevex.tibeiv.model.AppItem;
import com.mellevex.tibeiv.support.ConfigStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AppListAdapter extends BaseRecyclerAdapter<AppItem, AppListAdapter.AppViewHolder> {

    public AppListAdapter(Context context) {
        super(context);
    }

    /**
     * Every row uses the same layout, and viewType is ignored.
     */
    @NonNull
    @Override
    public AppViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        return new AppViewHolder (inflater.inflate (R.layout.res_nfybxdur, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(@NonNull AppListAdapter.AppViewHolder holder, int position) {
        AppItem item = getPosition (position);
        holder.logo.setImageDrawable (item.getIcon ());
        holder.nameText.setText (item.getTitle ());
        holder.pkgNameText.setText (item.getPackageName ());
        // The row and the switch both carry the AppItem as their tag and share this adapter as
        // their click listener, so onClick can recover the item from whichever view was tapped.
        holder.itemView.setTag (item);
        holder.itemView.setOnClickListener (this);

        holder.toggle.setTag (item);
        holder.toggle.setOnClickListener (this);
        // The switch state comes from the saved config on every bind, not from the view, so a
        // recycled row does not keep another app's checked state.
        holder.toggle.setChecked (isPackageSelected (item.getPackageName ()));
    }

    // The config keeps the selected packages as one comma-separated string.
    private final boolean isPackageSelected(String pkgName){
        AppConfig appConfig = ConfigStore.getConfig ();
        // An empty or null selection gives false without splitting. Otherwise entries are compared
        // whole, so "a.b" does not match a stored "a.b.c".
        return !TextUtils.isEmpty (appConfig.getSelectedApps ()) && Arrays.asList (TextUtils.split (appConfig.getSelectedApps (), IConstant.separator)).contains (pkgName);
    }

    @Override
    public void onClick(View v) {
        super.onClick (v);
        try {
            // A null tag or a tag that is not an AppItem throws inside this try before the config
            // is touched, and the exception is only printed.
            AppItem item = (AppItem) v.getTag ();
            AppConfig appConfig = ConfigStore.getConfig ();
            if (isPackageSelected (item.getPackageName ())) {
                String selectedApps = appConfig.getSelectedApps ();
                // The whole name is removed with its comma, e.g. "a.b,c.d" minus "c.d" gives "a.b",
                // and minus "a.b" gives "c.d".
                List<String> names = new ArrayList<> (Arrays.asList (TextUtils.split (selectedApps, IConstant.separator)));
                names.remove (item.getPackageName ());
                selectedApps = TextUtils.join (IConstant.separator, names);
                appConfig.setSelectedApps (selectedApps);
            } else {
                // Adding appends a comma only when something is already stored: "" plus "c.d"
                // gives "c.d", and "a.b" plus "c.d" gives "a.b,c.d".
                StringBuilder sb = new StringBuilder (appConfig.getSelectedApps ());
                if(sb.length () > 0){
                    sb.append (",");
                }
                sb.append (item.getPackageName ());
                appConfig.setSelectedApps (sb.toString ());
            }
            ConfigStore.saveConfig (appConfig);
            // The row at the item's index is rebound so that its switch is recomputed from the
            // updated config.
            notifyItemChanged (getList ().indexOf (item));
        }catch (Exception e){
            e.printStackTrace ();
        }
    }

    static class AppViewHolder extends RecyclerView.ViewHolder {
        ImageView logo;
        TextView nameText;
        TextView pkgNameText;
        SwitchCompat toggle;

        public AppViewHolder(@NonNull View itemView) {
            super (itemView);
            logo = itemView.findViewById (R.id.item_logo);
            nameText = itemView.findViewById (R.id.item_name);
            pkgNameText = itemView.findViewById (R.id.item_pkgname);
            toggle = itemView.findViewById (R.id.item_switch);
        }
    }
}
