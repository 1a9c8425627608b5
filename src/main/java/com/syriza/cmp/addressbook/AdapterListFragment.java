/*
 * Hosts a list in a fragment whose whole view is a vertical RecyclerView built in code and bound
 * to whatever adapter the caller stored in the public adapter field. ActionItemAdapter is one such
 * adapter. It shows a list of map records, each as an icon, a heading and a detail line, with one
 * click listener shared by every row. Each row's view carries its position as its tag, so that one
 * listener can tell the rows apart. The adapter field must be set before onCreateView runs,
 * because it is read only there.
 */
package com.syriza.cmp.addressbook;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.syriza.cmp.freecall.R;

import java.util.List;
import java.util.Map;

public class AdapterListFragment extends Fragment {

    /**
     * Read once in onCreateView. Assigning it later does not reach a view that already exists, and
     * a null value leaves the list with no adapter.
     */
    public RecyclerView.Adapter<? extends RecyclerView.ViewHolder> adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView recyclerView = new RecyclerView(getContext());
        recyclerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The fixed-size hint holds because the list fills its parent in both directions, so a
        // change in content never changes the list's own size.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        recyclerView.setAdapter(adapter);

        return recyclerView;
    }

    public static class ActionItemAdapter extends RecyclerView.Adapter<ActionItemAdapter.ActionItemViewHolder> {
        public Context context;
        /**
         * Each map is read with the keys image (an int resource id, required), actionHead,
         * actionItem and an optional textColor. A null list shows zero rows.
         */
        public List<? extends Map<String, ?>> items;
        /**
         * The same listener is set on every row; a handler reads the clicked view's tag to get the
         * row position.
         */
        public View.OnClickListener itemClickListener;

        public ActionItemAdapter(Context context, List<? extends Map<String, ?>> items, View.OnClickListener listener) {
            super();
            this.context = context;
            this.items = items;
            this.itemClickListener = listener;
        }

        @Override
        public int getItemCount() {
            return (items == null) ? 0 : items.size();
        }

        /**
         * Always returns 0, so every row uses the same layout and onCreateViewHolder ignores
         * viewType.
         */
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public ActionItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(context)
                    .inflate(R.layout.fragment_addressbook_detail2_item, parent, false);

            return new ActionItemViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ActionItemViewHolder holder, int position) {
            if (items != null) {
                // The tag holds the adapter position at bind time, which is how the shared click
                // listener finds the record that was clicked.
                holder.itemView.setTag(position);
                holder.itemView.setOnClickListener(itemClickListener);
                Map<String, ?> record = items.get(position);
                // This is an unboxing cast, so an image entry that is missing or not an Integer
                // throws here.
                int image = (int) record.get("image");
                String headText = (String) record.get("actionHead");
                String itemText = (String) record.get("actionItem");
                Integer textColor = (Integer) record.get("textColor");

                holder.icon.setImageResource(image);
                holder.headText.setText(headText);
                holder.itemText.setText(itemText);
                if (textColor != null) {
                    holder.headText.setTextColor(textColor);
                    holder.itemText.setTextColor(textColor);
                } else {
                    // Without a textColor, the heading is set to opaque black and the detail text
                    // to opaque dark grey. Both are reset on every bind so that a recycled view
                    // does not keep the previous row's color.
                    holder.headText.setTextColor(0xFF000000);
                    holder.itemText.setTextColor(0xFF4D4D4D);
                }
                // With 3 items, only position 2 hides its divider. The else branch shows the
                // divider again, because views are recycled between positions.
                if (position == getItemCount() - 1) {
                    // hide the last bottom divider
                    holder.divider.setVisibility(View.GONE);
                } else {
                    holder.divider.setVisibility(View.VISIBLE);
                }
            }
        }

        public class ActionItemViewHolder extends RecyclerView.ViewHolder {
            public ImageView icon;
            public TextView headText;
            public TextView itemText;
            public View divider;

            public ActionItemViewHolder(View itemView) {
                super(itemView);
                icon = itemView.findViewById(R.id.ivIcon);
                headText = itemView.findViewById(R.id.tvActionHead);
                itemText = itemView.findViewById(R.id.tvActionItem);
                divider = itemView.findViewById(com.google.firebase.R.id.line1);
            }
        }
    }
}
