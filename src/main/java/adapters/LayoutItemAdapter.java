/*
 * Lets ArrayAdapter inflate or reuse each row, then overwrites the text view textId with the
 * pair's value. Because of that overwrite, the closed spinner and its drop-down never show the
 * pair's toString.
 */
package adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import app.model.NameValuePair2;

/**
 * Spinner adapter over name/value pairs: a row shows the pair's value in the text view textId of
 * the given layout; the drop-down uses dropDownResource. The selected item is the pair itself.
 */
public class LayoutItemAdapter extends ArrayAdapter<NameValuePair2> {

    public int dropDownResource;
    public int textId;

    public LayoutItemAdapter(Context context, int resource, int textId, ArrayList<NameValuePair2> items) {
        super(context, resource, textId, items);
        // The row layout is reused as the drop-down layout.
        this.dropDownResource = resource;
        this.textId = textId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return valued(position, super.getView(position, convertView, parent));
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Set again before each drop-down view is made, so drop-down rows use the same layout as
        // the closed spinner.
        setDropDownViewResource(dropDownResource);
        return valued(position, super.getDropDownView(position, convertView, parent));
    }

    public View valued(int position, View view) {
        ((TextView) view.findViewById(textId)).setText(getItem(position).value);
        return view;
    }
}
