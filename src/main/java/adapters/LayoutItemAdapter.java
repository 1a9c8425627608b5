package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import app.model.NameValuePair2;

/**
 * Spinner adapter over name/value pairs: a row shows the pair's value in the text view textId of
 * the given layout; the drop-down uses dropDownResource. The selected item is the pair itself.
 */
public class LayoutItemAdapter extends BaseAdapter {

    public Context context;
    public int resource;
    public int dropDownResource;
    public int textId;
    public ArrayList<NameValuePair2> items;

    public LayoutItemAdapter(Context context, int resource, int textId, ArrayList<NameValuePair2> items) {
        this.context = context;
        this.resource = resource;
        this.dropDownResource = resource;
        this.textId = textId;
        this.items = items;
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
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return bind(resource, position, convertView, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return bind(dropDownResource, position, convertView, parent);
    }

    public View bind(int layout, int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(layout, parent, false);
        }
        ((TextView) convertView.findViewById(textId)).setText(items.get(position).value);
        return convertView;
    }
}
