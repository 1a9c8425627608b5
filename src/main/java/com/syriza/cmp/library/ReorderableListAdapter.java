/*
 * Shows a mutable list in a drag-sort list view. Each row is inflated from a right-handle layout
 * and labelled with the item's toString. Drop and remove callbacks edit the shared list in place,
 * then refresh the view.
 */
package com.syriza.cmp.library;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.syriza.cmp.freecall.R;

import java.util.List;

public class ReorderableListAdapter<E> extends BaseAdapter implements DragSortListView.DragSortListener {

    public Context context;
    public List<E> items;

    public ReorderableListAdapter(Context context, List<E> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public void drag(int from, int to) {}

    @Override
    public void drop(int from, int to) {
        // Removing before inserting shifts the later items. With [A,B,C], drop(0,2) removes A to
        // give [B,C], then inserts at 2 to give [B,C,A].
        E item = items.remove(from);
        items.add(to, item);
        notifyDataSetChanged();
    }

    @Override
    public void remove(int which) {
        items.remove(which);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an item's id changes after each drop or remove.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            view = inflater.inflate(R.layout.list_item_handle_right, parent, false);
        }

        TextView text = (TextView) view.findViewById(com.google.firebase.R.id.text);
        text.setText(items.get(position).toString());

        return view;
    }
}
