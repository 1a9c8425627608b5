/*
 * Runs search-suggestion queries for a suggestions adapter and hands the resulting Cursor back to
 * it. performFiltering queries only while the search view is visible and turns a failed or skipped
 * query into an empty result. publishResults passes a cursor to the adapter only when it differs
 * from the one already shown.
 */
package app.suggest;

import android.database.Cursor;
import android.util.Log;
import android.widget.Filter;

import androidx.appcompat.widget.SuggestionsAdapter;

public class SuggestionFilter extends Filter {
    public SuggestionSource adapter;

    public SuggestionFilter(SuggestionSource adapter) {
        this.adapter = adapter;
    }

    @Override
    public CharSequence convertResultToString(Object resultCode) {
        return ((SuggestionsAdapter) adapter).convertToString((Cursor) resultCode);
    }

    @Override
    public Filter.FilterResults performFiltering(CharSequence constraint) {
        SuggestionsAdapter source = (SuggestionsAdapter) adapter;
        // A null constraint is queried as the empty string.
        String query = constraint == null ? "" : constraint.toString();
        Cursor cursor;
        // Query only while the search view is shown
        if (source.mSearchView.getVisibility() == 0 && source.mSearchView.getWindowVisibility() == 0) {
            try {
                // At most 50 suggestion rows are requested.
                cursor = source.getSearchManagerSuggestions(source.mSearchable, query, 50);
                if (cursor != null) {
                    // Calling getCount makes the cursor run its query on the filtering thread
                    // rather than later on the UI thread.
                    cursor.getCount();
                } else {
                    cursor = null;
                }
            } catch (RuntimeException e) {
                // A provider exception is logged and treated as no results.
                Log.w("SuggestionsAdapter", "Search suggestions query threw an exception.", e);
                cursor = null;
            }
        } else {
            cursor = null;
        }
        FilterResults results = new FilterResults();
        if (cursor != null) {
            results.count = cursor.getCount();
            results.values = cursor;
        } else {
            results.count = 0;
            results.values = null;
        }
        return results;
    }


    @Override
    public void publishResults(CharSequence constraint, FilterResults results) {
        Cursor oldCursor = ((SuggestionCursorAdapter) adapter).cursor;
        // An empty result or the same cursor leaves the adapter's current cursor in place.
        if (results.values != null && results.values != oldCursor) {
            ((SuggestionsAdapter) adapter).b((Cursor) results.values);
        }
    }


    public interface SuggestionSource {

    }
}
