package search.filter;

import android.database.Cursor;
import android.widget.Filter;

import androidx.cursoradapter.widget.CursorAdapter;

public final class SuggestionFilter extends Filter {
	public FilterOwner owner;
	
	public SuggestionFilter(FilterOwner owner) {
		this.owner = owner;
	}
	
	public interface FilterOwner {
	}
	
	@Override
	public final Filter.FilterResults performFiltering(CharSequence constraint) {
		// The owner must be a CursorAdapter, or this cast throws ClassCastException.
		// Filtering runs on the Filter's worker thread.
		CursorAdapter pageOwnerRef = (CursorAdapter)this.owner;
		
		String term = (constraint == null ? "" : constraint.toString());
		Cursor resultCursor = null;
		
		// A SuggestionsAdapter queries only while the search view and its window are both visible.
		// Otherwise the result is empty, with count 0 and values null.
		resultCursor = pageOwnerRef.runQueryOnBackgroundThread(term);
		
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
		
		Cursor oldCursor = ((CursorAdapter)ownerRef).getCursor();
		// A null result keeps the current suggestions, and the cursor already shown is never
		// passed to changeCursor again.
		if (results.values != null && results.values != oldCursor) {
			Cursor swapCursor = (Cursor)results.values;
			((CursorAdapter)ownerRef).changeCursor(swapCursor);
		}
	}
	
	@Override
	public final CharSequence convertResultToString(Object resultValue) {
		FilterOwner ownerRef = this.owner;
		return ((CursorAdapter)ownerRef).convertToString((Cursor)resultValue);
	}
}
