/*
 * A base RecyclerView adapter that keeps its rows in a list and reports a click on any row to one
 * listener as that row's current adapter position. Subclasses create and fill the view holders,
 * and should call super.onBindViewHolder to keep the click reporting. Some of the list mutators
 * call notifyDataSetChanged and some do not.
 */
package com.pellevik.android.onair;

import android.view.LayoutInflater;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public abstract class MyBaseAdapter<T, V extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<V> {
    private final static String TAG = MyBaseAdapter.class.getSimpleName();
    protected LayoutInflater layoutInflater;
    protected List<T> items=new ArrayList<>();
    protected OnItemSelectListener itemSelectListener;

    public interface OnItemSelectListener {
        void onItemSelected(int position);
    }

    public void setOnItemSelectListener(OnItemSelectListener itemSelectListener) {
        this.itemSelectListener = itemSelectListener;
    }

    /**
     * Copies the given rows into the adapter's own list and redraws all rows, so later changes to
     * the caller's list do not reach the adapter.
     */
    public void swapItems(List<T> items) {
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }
    /**
     * Adopts the caller's list itself without notifying, so the caller must trigger the redraw. A
     * null list makes getItemCount return 0.
     */
    public void setItems(List<T> items) {
        this.items=items;
    }
    /**
     * Inserts without notifying the adapter of the change.
     */
    public void insert(int position,List<T> items) {
        this.items.addAll(position, items);
    }

    public void appendItems(List<T> items) {
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    public T getItem(int position){
        // Out-of-range positions, -1 included, return null instead of throwing.
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    public T getLastItem() {
        // Throws IndexOutOfBoundsException on an empty list, as getFirstItem does.
        return items.get(items.size() - 1);
    }

    public T getFirstItem() {
        return items.get(0);
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public void onBindViewHolder(V holder, final int position) {
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read when the click happens rather than the bound one, so it
                // stays right after rows shift; it is -1 if the row has been removed.
                if (itemSelectListener != null) itemSelectListener.onItemSelected(holder.getAdapterPosition());
            }
        });
    }
    public boolean isEmpty() {
        return getItemCount() == 0;
    }
}
