/*
 * Shows a list wizard page's items as a single-choice list. onAttach requires the host to be a
 * DeviceLookup, and onCreateView finds the ListWizardPage by the UUID under "key" and copies its
 * count() items through getItem into the adapter. A click stores the chosen item in page.bundle
 * under "_" and calls notifyChanged. ItemChoiceAdapter fills each row's text1 with the item's
 * toString.
 */
package app.gallery;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import app.applet.DispatchRunnable;

import app.wizard.ListWizardPage;

import lookup.DeviceLookup;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ItemListFragment extends ListFragment {
    public static final int DEFAULT_INDEX = 0;
    public DeviceLookup callbacks;
    public ArrayList items;
    public ListWizardPage page;

    @Override
    public final void onListItemClick(ListView listView, View view, int itemIndex, long id) {
        // The item must be Serializable or the cast fails; each click replaces the choice stored
        // before it.
        page.bundle.putSerializable("_", (Serializable) getListAdapter().getItem(itemIndex));
        page.notifyChanged();
    }

    @Override
    public final void onDetach() {
        super.onDetach();
        // Clearing callbacks leaves findNode reachable only while the fragment is attached.
        callbacks = null;
    }

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof DeviceLookup) {
            callbacks = (DeviceLookup) context;
            return;
        }
        throw new ClassCastException("Activity must implement PageFragmentCallbacks");
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        UUID pageId = (UUID) getArguments().getSerializable("key");
        // onAttach has already run, so callbacks is set; the UUID under "key" must resolve to a
        // ListWizardPage or the cast fails.
        page = (ListWizardPage) callbacks.findNode(pageId);
        items = new ArrayList();
        for (int x = 0; x < page.count(); x++) {
            items.add((ListWizardPage.ListItem) page.getItem(x));
        }

        View rootView = inflater.inflate(com.jalraren.mobileapp.R.layout.wizard_pager_listview_fragment, container, false);
        ((TextView) rootView.findViewById(android.R.id.title)).setText(page.title);

        ListView listView = (ListView) rootView.findViewById(android.R.id.list);
        ArrayAdapter adapter = new ItemChoiceAdapter<>(getActivity(), items);
        setListAdapter(adapter);
        // 1 is single-choice mode, matching the single-choice row layout.
        listView.setChoiceMode(1);
        // new Handler() binds to the Looper of the thread creating the view, so DispatchRunnable
        // runs after onCreateView returns.
        new Handler().post(new DispatchRunnable(this, listView, 15));
        return rootView;
    }

    public static final class ItemChoiceAdapter<T> extends ArrayAdapter {
        public int layoutResId = android.R.layout.simple_list_item_single_choice;

        public ItemChoiceAdapter(Context context, List items) {
            super(context, android.R.layout.simple_list_item_single_choice, items);
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            if (row == null) {
                // Only a null convertView inflates a new row; recycled rows simply get new text.
                row = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(layoutResId, parent, false);
            }

            ((TextView) row.findViewById(android.R.id.text1)).setText(getItem(position).toString());
            return row;
        }
    }
}
