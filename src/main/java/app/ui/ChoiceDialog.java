/*
 * Shows a titled list dialog of text-and-icon choices with a cancel button. Callers add entries
 * with addItem, which reads the string and drawable resources into ChoiceItem objects held by the
 * adapter, and then call show. The adapter draws each entry as a platform select_dialog_item row
 * with its icon on the left. Clicks go to ChoiceClickListener or ChoiceSelectListener, and each is
 * given this dialog.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.syriza.cmp.freecall.R;

import java.util.ArrayList;

public class ChoiceDialog {
	
	public OnChoiceListener listener = null;
	public ChoiceAdapter adapter = null;
	public Context context = null;
	
	public ChoiceDialog(Activity activity) {
		this.context = activity;
		this.adapter = new ChoiceAdapter(activity);
	}
	
	/**
	 * Pass -1 as iconId for a text-only row. objId becomes the id that getItemId reports.
	 */
	public void addItem(Resources resoures, int textId, int iconId, int objId) {
		adapter.items.add(new ChoiceItem(resoures, textId, iconId, objId));
	}
	
	public void show(String titleText) {
		Dialog dialog;
		// Prefer the AppCompat dialog, fall back to the platform one
		try {
			// If building or showing the AppCompat dialog throws, for example under a theme that
			// is not AppCompat, the platform builder is used with its own listener class.
			dialog = new androidx.appcompat.app.AlertDialog.Builder(context)
				.setTitle(titleText)
		        .setAdapter(adapter, new ChoiceClickListener(this))
		        .setNegativeButton(R.string.cancel, null)
		        .create();
			dialog.show();
        }
        catch (Exception e) {
        	dialog = new AlertDialog.Builder(context)
				.setTitle(titleText)
		        .setAdapter(adapter, new ChoiceSelectListener(this))
		        .setNegativeButton(R.string.cancel, null)
		        .create();
        	dialog.show();
        }
	}
	
	public class ChoiceAdapter extends BaseAdapter {
		
		public Context context = null;
		public ArrayList<ChoiceItem> items = new ArrayList<ChoiceItem>();
		
		public ChoiceAdapter(Context context) {
			this.context = context;
		}
		
		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Returns the caller's objId, not the position, so ids can stay stable when the order
			// of items changes.
			return items.get(position).id;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ChoiceItem item = items.get(position);
			// Padding is set only when a row is first inflated, because a recycled view already
			// has it.
			if(convertView == null) {
				convertView = LayoutInflater.from(context).inflate(android.R.layout.select_dialog_item, parent, false);
				TextView view = (TextView)convertView;
				int paddingDp = 14;
				// Converts 14dp to pixels. On a screen with density 2.0 this gives 28px, and the
				// int cast truncates any fraction.
				int paddingPx = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, paddingDp, context.getResources().getDisplayMetrics());
				view.setCompoundDrawablePadding(paddingPx);
			}
			TextView text = (TextView)convertView;
			text.setTag(item);
			text.setText(item.text);
			// A null icon leaves the row with text only.
			text.setCompoundDrawablesWithIntrinsicBounds(item.icon, null, null, null);
			return text;
		}
	}
	
	@SuppressWarnings("deprecation")
	public class ChoiceItem {
		public final CharSequence text;
		public final Drawable icon;
		public final int id;
		public ChoiceItem(Resources resoures, int textId, int iconId, int objId) {
			this.text = resoures.getString(textId);
			if(iconId != -1) {
				// Uses the deprecated getDrawable(int), which applies no theme; the class-level
				// SuppressWarnings covers this.
				this.icon = resoures.getDrawable(iconId);
			}
			else {
				this.icon = null;
			}
			this.id = objId;
		}
	}
	
	public interface OnChoiceListener {
		public void onChoiceSelected(int objId);
	}
}
