/*
 * Lists proxy lines grouped by country code in an ExpandableListView, with groups in the order
 * their codes were first inserted. Group rows show an expand arrow, the country's flag and name,
 * and the line count. Child rows show a numbered line title and mark the active proxy. Tapping a
 * child row reports its ProxyInfo to the listener. Its test button shows a loading dialog, loads
 * an interstitial and, once that is ready, opens a ConnectStatusDialog for the line. The context
 * must be an Activity because the test button casts it to one.
 */
package com.mellevex.tibeiv.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mellevex.tibeiv.R;
import com.mellevex.tibeiv.lbof.AdEventListener;
import com.mellevex.tibeiv.lbof.InterstitialAdManager;
import com.mellevex.tibeiv.dialog.ConnectStatusDialog;
import com.mellevex.tibeiv.dialog.LoadingDialog;
import com.mellevex.tibeiv.model.ProxyInfo;
import com.mellevex.tibeiv.support.NetUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CountryExpandableAdapter extends BaseExpandableListAdapter {

    /**
     * Keys are country codes. LinkedHashMap keeps first-insertion order, and getGroup turns that
     * order into group positions.
     */
    LinkedHashMap<String, List<ProxyInfo>> datas = new LinkedHashMap<>();
    LayoutInflater layoutInflater;
    Context context;
    OnItemSelectedListener onItemSelectedListener;

    /**
     * This is the one loading dialog the adapter tracks: showLoading replaces it and closeLoading
     * dismisses it.
     */
    LoadingDialog loadingDialog;

    public CountryExpandableAdapter(Context context) {
        this.context = context;
        this.layoutInflater = LayoutInflater.from(context);
    }


    public void setOnItemSelectedListener(OnItemSelectedListener onItemSelectedListener) {
        this.onItemSelectedListener = onItemSelectedListener;
    }

    public void put(String key, List<ProxyInfo> values) {
        // Empty keys are dropped. Putting an existing key replaces its list but leaves the group
        // where it was.
        if (TextUtils.isEmpty(key)) return;
        datas.put(key, values);
    }

    public void putAll(Map<String, List<ProxyInfo>> values) {
        // Null or empty maps are ignored, and keys already present are overwritten in place.
        if (values == null || values.isEmpty()) return;
        datas.putAll(values);
    }

    public List<ProxyInfo> get(String key) {
        return datas.get(key);
    }

    public void add(String key, ProxyInfo value) {
        if (TextUtils.isEmpty(key)) return;
        List<ProxyInfo> list = datas.get(key);
        // The first value for a key creates its list, and the put afterwards registers that new
        // list. For an existing key the put changes nothing.
        if (list == null) {
            list = new ArrayList<>();
        }
        list.add(value);
        datas.put(key, list);
    }

    public void clear() {
        datas.clear();
    }


    @Override
    public int getGroupCount() {
        if (datas == null) return 0;
        return datas.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // A key mapped to a null list, which put allows, counts as zero children.
        List<ProxyInfo> proxyInfoList = datas.get(getGroup(groupPosition));
        if (proxyInfoList == null) return 0;
        return proxyInfoList.size();
    }

    @Override
    public String getGroup(int groupPosition) {
        // The keys are copied to a list on each call so they can be indexed: after putting "US"
        // then "JP", position 1 is "JP".
        return new ArrayList<>(datas.keySet()).get(groupPosition);
    }

    @Override
    public ProxyInfo getChild(int groupPosition, int childPosition) {
        return datas.get(getGroup(groupPosition)).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    /**
     * Ids are plain positions, so they are reported as unstable.
     */
    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        GroupViewHolder childViewHolder;
        // Recycled rows keep their holder in the view tag, so findViewById runs only when a row is
        // first inflated.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.res_hzaktwwp, parent, false);
            childViewHolder = new GroupViewHolder(convertView);
            convertView.setTag(childViewHolder);
        } else {
            childViewHolder = (GroupViewHolder) convertView.getTag();
        }

        String countryCode = getGroup(groupPosition);
        String name = NetUtils.getCountryName(countryCode);
        childViewHolder.item_rec.setImageResource(isExpanded ? R.drawable.res_xxcdvo : R.drawable.res_kjxphihy);
        childViewHolder.item_icon.setImageResource(NetUtils.getCountryFlag(countryCode));
        childViewHolder.item_country.setText(name);
        // Shows the child count in parentheses, for example "(3)" for three lines.
        childViewHolder.item_size.setText("(" + getChildrenCount(groupPosition) + ")");

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ChildViewHolder childViewHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.res_udkfhkeai, parent, false);
            childViewHolder = new ChildViewHolder(convertView);
            convertView.setTag(childViewHolder);
        } else {
            childViewHolder = (ChildViewHolder) convertView.getTag();
        }

        ProxyInfo proxyInfo = getChild(groupPosition, childPosition);
        childViewHolder.item_icon.setImageResource(proxyInfo.isActive () ? R.drawable.res_oomtned : NetUtils.getCountryFlag(proxyInfo.getCountryCode()));

        final int idx = childPosition + 1;
        String title = proxyInfo.getCountryCode() + "-Line " + idx;
        childViewHolder.item_name.setText(title);

        // INVISIBLE rather than GONE keeps the marker's space in the row layout.
        childViewHolder.item_ad.setVisibility(proxyInfo.isActive () ? View.VISIBLE : View.INVISIBLE);

        // The listeners are set on every bind because a recycled row would otherwise keep the
        // ProxyInfo captured for an earlier line.
        childViewHolder.itemView.setOnClickListener(v -> {
            if (onItemSelectedListener != null) {
                onItemSelectedListener.onItemSelected(proxyInfo);
            }
        });
        childViewHolder.item_test.setOnClickListener (v ->{
            showLoading();
            // Only the ready callback is overridden here. It closes the loading dialog and then
            // opens the status dialog with this line's title and ProxyInfo.
            new InterstitialAdManager((Activity) context, true, new AdEventListener() {
                @Override
                public void onInterstitialReady(InterstitialAdManager manager) {
                    super.onInterstitialReady(manager);
                    closeLoading();
                    new ConnectStatusDialog(context, title, proxyInfo, true).show ();
                }
            }).loadAdIfNeeded ();
        });

        return convertView;
    }


    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Children report as not selectable, so selection runs through the row click listener set
        // in getChildView.
        return false;
    }

    public interface OnItemSelectedListener {
        void onItemSelected(ProxyInfo proxyInfo);
    }

    static class GroupViewHolder {
        View itemView;
        ImageView item_rec;
        ImageView item_icon;
        TextView item_country;
        TextView item_size;

        public GroupViewHolder(View view) {
            this.itemView = view;
            this.item_rec = itemView.findViewById(R.id.item_rec);
            this.item_icon = itemView.findViewById(R.id.item_icon);
            this.item_country = itemView.findViewById(R.id.item_country);
            this.item_size = itemView.findViewById(R.id.item_size);
        }
    }

    static class ChildViewHolder {
        View itemView;
        ImageView item_icon;
        TextView item_name;
        ImageView item_ad;
        View item_test;

        public ChildViewHolder(View view) {
            this.itemView = view;
            this.item_icon = itemView.findViewById(R.id.item_icon);
            this.item_name = itemView.findViewById(R.id.item_name);
            this.item_ad = itemView.findViewById(R.id.item_ad);
            this.item_test = itemView.findViewById(R.id.item_test);
        }
    }


    protected final void closeLoading() {
        // Dismiss errors are caught and printed so that the caller carries on.
        try {
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
        }catch (Exception e){
            e.printStackTrace ();
        }
    }

    protected final void showLoading() {
        // Any earlier dialog is closed first, so repeated taps leave only one loading dialog on
        // screen.
        closeLoading();
        try {
            loadingDialog = new LoadingDialog(context);
            loadingDialog.show();
        }catch (Exception e){
            e.printStackTrace ();
        }
    }
}
