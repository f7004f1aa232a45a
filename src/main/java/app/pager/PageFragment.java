/*
 * A base fragment for grid pages: subclasses supply selectItem and may override onItemLongClick.
 * The grid is looked up once the view exists, and an adapter set before then is kept and attached
 * at that point.
 */
package app.pager;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import androidx.fragment.app.Fragment;

import app.applet.TaskRunnable;

/**
 * A fragment showing its adapter in the GridView with id android.R.id.list of its view: a click
 * selects the item, a long click goes to onItemLongClick.
 */
public abstract class PageFragment extends Fragment {
    public final Handler handler = new Handler();
    public ArrayAdapter adapter;
    public GridView rootView;

    public abstract void selectItem(int itemIndex);

    public boolean onItemLongClick(GridView parent, View view, int position, long id) {
        return false;
    }

    public final void setListAdapter(ArrayAdapter adapter) {
        this.adapter = adapter;
        // Before onViewCreated, rootView is null, so the adapter is only stored here and is
        // attached in onViewCreated.
        if (rootView != null) {
            rootView.setAdapter(adapter);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The layout must contain a GridView with this id; if findViewById returns null, the next
        // line throws.
        rootView = (GridView) view.findViewById(android.R.id.list);
        rootView.setAdapter(adapter);
        rootView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                selectItem(position);
            }
        });
        rootView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
                // Passes the grid on so that subclasses receive it typed. The return value tells
                // whether the long click was consumed.
                return PageFragment.this.onItemLongClick((GridView) parent, v, position, id);
            }
        });
        // Posted rather than run directly, so the TaskRunnable runs later on the handler's thread,
        // after view creation has finished.
        handler.post(new TaskRunnable(this, 7));
    }
}
