/*
 * Shows a text wizard page's items as a single-choice list, each row labelled with the item's
 * toString. onAttach takes the host as a DeviceLookup. onCreateView resolves the TextWizardPage
 * from the UUID under "key", copies page.items into SingleChoiceAdapter and posts a
 * UiActionRunnable on a new Handler. A click stores the chosen item in page.bundle under "_" and
 * calls notifyChanged, replacing any earlier choice.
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

import app.fragment.UiActionRunnable;

import app.wizard.TextWizardPage;

import lookup.DeviceLookup;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class SingleChoiceListFragment extends ListFragment {
    public static final int DEFAULT_INDEX = 0;
    public DeviceLookup callbacks;
    public ArrayList items;
    public TextWizardPage page;

    @Override
    public final void onListItemClick(ListView listView, View view, int itemIndex, long id) {
        // The stored item must be Serializable or the cast fails.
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
        // TextWizardPage or the cast fails.
        page = (TextWizardPage) callbacks.findNode(pageId);
        items = new ArrayList();
        for (int x = 0; x < page.items.size(); x++) {
            // Each element of page.items is cast to Serializable here, so any other type throws
            // ClassCastException while the view is being created.
            items.add((Serializable) page.items.get(x));
        }

        View rootView = inflater.inflate(com.jalraren.mobileapp.R.layout.wizard_pager_listview_ir_output_fragment, container, false);
        ((TextView) rootView.findViewById(android.R.id.title)).setText(page.title);

        ListView listView = (ListView) rootView.findViewById(android.R.id.list);
        ArrayAdapter adapter = new SingleChoiceAdapter<>(getActivity(), items);
        setListAdapter(adapter);
        // 1 is single-choice mode, matching the single-choice row layout.
        listView.setChoiceMode(1);
        // new Handler() uses the Looper of the thread creating the view, so UiActionRunnable runs
        // after onCreateView returns.
        new Handler().post(new UiActionRunnable(this, listView, 13));
        return rootView;
    }

    public static final class SingleChoiceAdapter<T> extends ArrayAdapter {
        public int layoutResId = android.R.layout.simple_list_item_single_choice;

        public SingleChoiceAdapter(Context context, List items) {
            super(context, android.R.layout.simple_list_item_single_choice, items);
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            // Only a null convertView inflates a new row; recycled rows get new text.
            if (row == null) {
                row = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(layoutResId, parent, false);
            }

            ((TextView) row.findViewById(android.R.id.text1)).setText(getItem(position).toString());
            return row;
        }
    }
}
