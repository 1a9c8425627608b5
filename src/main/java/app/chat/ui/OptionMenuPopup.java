/*
 * Shows a menu as a four-column grid of icons and labels in a full-width popup that drops below an
 * anchor view. setMenu copies the visible items of a Menu into the adapter and the grid renders
 * them. Taps on cells flow through OptionItemClickListener to itemSelectedListener, while the
 * panel around the grid carries a PopupDismissClickListener. show sizes the popup to the screen
 * area under the anchor before displaying it.
 */
package app.chat.ui;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.syriza.cmp.freecall.R;

import java.util.ArrayList;

public class OptionMenuPopup {
    public Context context;
    public PopupWindow popupWindow;
    public OptionMenuAdapter adapter;
    /**
     * Receives taps on grid cells; it may stay null, and then taps do nothing.
     */
    public OptionItemSelectedListener itemSelectedListener;
    public PopupWindow.OnDismissListener dismissListener;
    public View.OnKeyListener keyListener;
    public TextView headerView;
    /**
     * Pixel height of the screen. It is read from the display metrics on the first show while
     * still 0; a nonzero value set beforehand is used as it is.
     */
    public int screenHeight=0;

    public interface OptionItemSelectedListener {
        public void onOptionsItemSelected(MenuItem item);
    }

    /**
     * Builds the whole view tree once: a vertical panel holding the hidden header and the grid,
     * wrapped in a focusable popup that fills its parent. The key listener and the dismiss
     * listener are attached only when they are non-null.
     */
    public OptionMenuPopup(Context context, PopupWindow.OnDismissListener dismissListener, View.OnKeyListener keyListener) {
        this.context = context;
        adapter = new OptionMenuAdapter(context);
        this.dismissListener = dismissListener;
        this.keyListener = keyListener;

        // Create PopupWindow's content view
        LinearLayout panel = new LinearLayout(this.context);
        panel.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setOnClickListener(new PopupDismissClickListener(this));
        if(this.keyListener != null){
            panel.setFocusableInTouchMode(true); // 元件需要能被Focus
            panel.setOnKeyListener(this.keyListener);
        }

        // Converts 4 dp to pixels for the header padding; at a density of 2.0 that is 8 px.
        int padding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, this.context.getResources().getDisplayMetrics());

        // Header TextView (hidden by default)
        headerView = new TextView(this.context);
        FrameLayout.LayoutParams headerParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        headerView.setLayoutParams(headerParams);
        headerView.setBackgroundColor(0xFFFAFAFA);
        headerView.setTextColor(0xFFFF0000);
        headerView.setGravity(Gravity.CENTER);
        headerView.setPadding(padding, padding, padding, padding);
        headerView.setVisibility(View.GONE);
        panel.addView(headerView);

        // GridView with 4 columns
        GridView opgrid = new GridView(this.context);
        opgrid.setNumColumns(4);
        opgrid.setBackgroundColor(0xFFFAFAFA);
        opgrid.setOnItemClickListener(new OptionItemClickListener(this));
        FrameLayout.LayoutParams gridParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        opgrid.setLayoutParams(gridParams);
        opgrid.setAdapter(adapter);
        opgrid.setVerticalScrollBarEnabled(false);
        opgrid.setHorizontalScrollBarEnabled(false);
        panel.addView(opgrid);

        popupWindow = new PopupWindow(panel, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // INPUT_METHOD_NOT_NEEDED keeps the popup from interacting with the soft keyboard.
        popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
        popupWindow.setBackgroundDrawable(new ColorDrawable(0x7F000000));
        popupWindow.setFocusable(true);
        popupWindow.update();
        if(this.dismissListener != null) {
            popupWindow.setOnDismissListener(this.dismissListener);
        }
    }

    public void dismiss(){
        if(popupWindow != null){
            popupWindow.dismiss();
        }
    }

    /**
     * Rebuilds the item list from scratch on each call and keeps only visible items, so grid
     * positions can differ from menu indices. With item 2 of 5 hidden, grid position 2 holds menu
     * item 3. A null menu leaves an empty list.
     */
    public void setMenu(Menu menu) {
        adapter.menu = menu;
        adapter.items = new ArrayList<MenuItem>();
        if (menu != null) {
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                if (item.isVisible())
                    adapter.items.add(item);
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Shows the popup below anchorView, offset by x and y, and does nothing if the anchor is null.
     */
    public void show(View anchorView,int x,int y){

        if (popupWindow != null && anchorView != null) {

            //得到targetView绝对定位的信息
            int[] location = new int[2];
            anchorView.getLocationOnScreen(location);
            if(screenHeight == 0){
                DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
                screenHeight = displayMetrics.heightPixels;
            }
            //动态设置popupWindow的height占据剩余窗口
            popupWindow.setHeight(screenHeight-location[1]-anchorView.getHeight());
            popupWindow.update();

            popupWindow.showAsDropDown(anchorView,x,y);

        }
    }

    /**
     * Serves the popup's MenuItems to the grid. items is null until setMenu runs, and getCount
     * reports 0 until then, so the grid requests no cells.
     */
    public class OptionMenuAdapter extends BaseAdapter {

        public Context context;
        public Menu menu;
        public ArrayList<MenuItem> items;

        public OptionMenuAdapter(Context context) {
            this.context = context;
        }

        /**
         * Disabled items report false here, so the grid does not treat taps on them as item
         * clicks.
         */
        @Override
        public boolean isEnabled(int position) {
            MenuItem item = items.get(position);
            return item.isEnabled();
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
            MenuItem item = items.get(position);
            return item.getItemId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled cells are reused as they are. The icon, label and both alphas are set below
            // each time, so nothing from a previous item carries over.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(this.context);
                convertView = inflater.inflate(R.layout.panel_optionmenu_item, parent, false);
            }
            ImageView icon = (ImageView) convertView.findViewById(R.id.image);
            TextView label = (TextView) convertView.findViewById(R.id.text);
            MenuItem item = items.get(position);
            label.setText(item.getTitle());

            Drawable iconDrawable = item.getIcon();
            // Disabled items are dimmed: an icon alpha of 76 out of 255 is about 0.3, matching the
            // label's 0.3f. Enabled items reset both to full, which matters because the
            // convertView or the drawable may have been dimmed earlier.
            if (item.isEnabled()) {
                if (iconDrawable != null)
                    iconDrawable.setAlpha(255);
                label.setAlpha(1.0f);
            } else {
                if (iconDrawable != null)
                    iconDrawable.setAlpha(76);
                label.setAlpha(0.3f);
            }
            icon.setImageDrawable(iconDrawable);
            return convertView;
        }
    }

}
