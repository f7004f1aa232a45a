package search.filter;

import android.database.Cursor;
import android.util.Log;
import android.view.View;
import android.widget.Filter;

import androidx.appcompat.widget.SuggestionsAdapter;

public final class SuggestionFilter extends Filter {
	public FilterOwner owner;
	
	public SuggestionFilter(FilterOwner owner) {
		this.owner = owner;
	}
	
	public interface FilterOwner {
	}
	
	@Override
	public final Filter.FilterResults performFiltering(CharSequence constraint) {
		// The owner must be a SuggestionsAdapter, or this cast throws ClassCastException.
		// Filtering runs on the Filter's worker thread.
		SuggestionsAdapter pageOwnerRef = (SuggestionsAdapter)this.owner;
		
		String term = (constraint == null ? "" : constraint.toString());
		Cursor resultCursor = null;
		
		// Queries only while the search view and its window are both visible. Otherwise the result
		// is empty, with count 0 and values null.
		if (pageOwnerRef.mSearchView.getVisibility() == View.VISIBLE && pageOwnerRef.mSearchView.getWindowVisibility() == View.VISIBLE) {
			try {
				resultCursor = pageOwnerRef.h(pageOwnerRef.mSearchable, term);
				if (resultCursor != null) {
					// Ensure the cursor is populated before returning it.
					resultCursor.getCount();
				}
			} catch (RuntimeException e) {
				// A failed query is logged and reported as an empty result.
				Log.w("SuggestionsAdapter", "Search suggestions query threw an exception.", e);
			}
		}
		
		FilterResults results = new FilterResults();
        if (resultCursor != null) {
            results.count = resultCursor.getCount();
            results.values = resultCursor;
        } else {
            results.count = 0;
            results.values = null;
        }
        return results;
	}
	
	@Override
	public final void publishResults(CharSequence constraint, Filter.FilterResults results) {
		FilterOwner ownerRef = this.owner;
		
		Cursor oldCursor = ((SuggestionsAdapter)ownerRef).mCursor;
		// A null result keeps the current suggestions, and the cursor already shown is never
		// passed to changeCursor again.
		if (results.values != null && results.values != oldCursor) {
			Cursor swapCursor = (Cursor)results.values;
			((SuggestionsAdapter)ownerRef).changeCursor(swapCursor);
		}
	}
	
	@Override
	public final CharSequence convertResultToString(Object resultValue) {
		FilterOwner ownerRef = this.owner;
		return ((SuggestionsAdapter)ownerRef).convertToString((Cursor)resultValue);
	}
}
