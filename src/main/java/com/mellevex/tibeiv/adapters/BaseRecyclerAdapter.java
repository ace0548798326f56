/*
 * Holds the item list for a RecyclerView adapter and gives subclasses list editing, bounded
 * lookup, a checked index and an empty click handler to override. Subclasses bind the views and
 * override onClick. The list methods change the data without notifying the RecyclerView, so
 * callers must send the notify calls themselves.
 */
package com.mellevex.tibeiv.adapters;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class BaseRecyclerAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> implements View.OnClickListener {

    protected List<T> tList;
    protected Context context;
    protected LayoutInflater inflater;
    protected DisplayMetrics displayMetrics;
    /**
     * Starts at 0, so getCheckedPosition returns the first item until this is set. A value of -1
     * means nothing is checked.
     */
    protected int checkIdx;
    protected OnItemSelectedListener onItemSelectedListener;

    public BaseRecyclerAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.tList = new ArrayList<>();
        this.displayMetrics = this.context.getResources().getDisplayMetrics ();
    }

    public BaseRecyclerAdapter(Context context, List<T> tList) {
        this.context = context;
        // The given list is stored as is, so later edits through this adapter change the caller's
        // list. On this path displayMetrics stays null.
        this.tList = tList;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public long getItemId(int position) {
        setHasStableIds(true);
        // Ids come from the item's hashCode, so they follow the item rather than its position.
        return getPosition(position).hashCode();
    }

    public int getCheckIdx() {
        return checkIdx;
    }

    public void setCheckIdx(int checkIdx) {
        this.checkIdx = checkIdx;
    }

    public OnItemSelectedListener getOnItemSelectedListener() {
        return onItemSelectedListener;
    }

    public void setOnItemSelectedListener(OnItemSelectedListener onItemSelectedListener) {
        this.onItemSelectedListener = onItemSelectedListener;
    }

    public List<T> getList() {
        return tList;
    }

    public boolean add(T t){
        return tList.add(t);
    }

    public boolean addAll(Collection<T> list){
        if(list == null)return false;
        return tList.addAll(list);
    }

    public boolean remove(T t){
        return tList.remove(t);
    }

    public T remove(int idx){
        return tList.remove(idx);
    }

    public boolean contains(T t){
        return tList.contains(t);
    }

    public T setPosition(int idx, T t){
        return tList.set(idx, t);
    }

    public void clear(){
        tList.clear();
    }

    public T getPosition(int position){
        // Positions at or past the end give null instead of throwing: with three items, position 3
        // returns null. Negative positions still reach List.get.
        if(position < getItemCount()){
            return tList.get(position);
        }
        return null;
    }

    public T getCheckedPosition(){
        if(checkIdx == -1)return null;
        return getPosition(checkIdx);
    }

    @Override
    public int getItemCount() {
        // A null list, which the two-argument constructor allows, counts as empty.
        return tList == null ? 0 : tList.size();
    }

    @Override
    public void onClick(View v) {

    }

    public interface OnItemSelectedListener{
         void onItemSelected(RecyclerView.Adapter<?> adapter, int position);
    }
}
