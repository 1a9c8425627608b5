/*
 * Displays a fixed notice that a feature is not yet available. It reuses the address book search
 * layout, puts the notice in the list's empty view and hides the search bar.
 */
package app.addressbook.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import com.syriza.cmp.freecall.R;

// shows the notice for a function that is not published yet
public class UnpublishedFragment extends ListFragment {
    /**
     * The list's empty view, holding the not-yet-published message.
     */
    public TextView unpublishText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View root = (View)inflater.inflate(R.layout.fragment_addressbook_search, container, false);
        unpublishText = (TextView)root.findViewById(android.R.id.empty);
        unpublishText.setText(R.string.unpublish_function);
        unpublishText.setTextColor(Color.BLACK);

        ListView listview = (ListView)root.findViewById(android.R.id.list);
        // No adapter is set on the list, so it stays empty and its empty view shows the notice.
        listview.setEmptyView(unpublishText);
        LinearLayout searchLayout = (LinearLayout)root.findViewById(R.id.search_layout);
        // The shared layout includes the search bar, which has no use on this screen.
        searchLayout.setVisibility(View.GONE);
        return root;

    }
}
