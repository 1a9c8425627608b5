/*
 * Shows OtherAttributeInfo items in a spinner using the platform's simple item layouts. The text
 * ArrayAdapter would set is replaced with each attribute's name, both in the closed view and in
 * the drop-down rows.
 */
package adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import app.model.OtherAttributeInfo;

/**
 * Spinner adapter over the company's extra contact attributes: each row shows the attribute's
 * name, and the selected item is the OtherAttributeInfo itself.
 */
public class TextItemAdapter extends ArrayAdapter<OtherAttributeInfo> {

    public TextItemAdapter(Context context, ArrayList<OtherAttributeInfo> items) {
        super(context, android.R.layout.simple_spinner_item, items);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return named(position, super.getView(position, convertView, parent));
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return named(position, super.getDropDownView(position, convertView, parent));
    }

    public View named(int position, View view) {
        ((TextView) view).setText(getItem(position).name);
        return view;
    }
}
