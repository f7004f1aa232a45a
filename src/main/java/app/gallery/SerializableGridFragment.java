/*
 * Shows an item wizard page's entries as a three-column single-choice grid of text cells. The host
 * must implement DeviceLookup. onCreateView resolves the ItemWizardPage from the UUID under "key",
 * copies its count() items into TextAdapter and posts a DispatchRunnable on the inherited handler.
 * Selecting a cell stores that item as a Serializable in page.bundle under "_" and notifies the
 * page, replacing any earlier choice.
 */
package app.gallery;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;

import app.fragment.DispatchRunnable;

import app.wizard.ItemWizardPage;

import lookup.DeviceLookup;
import app.pager.PageFragment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class SerializableGridFragment extends PageFragment {
    public static final int DEFAULT_INDEX = 0;
    public DeviceLookup callbacks;
    public ArrayList items;
    public ItemWizardPage page;

    @Override
    public final void selectItem(int itemIndex) {
        // adapter is the one installed by setListAdapter; an item that is not Serializable makes
        // this cast fail.
        page.bundle.putSerializable("_", (Serializable) adapter.getItem(itemIndex));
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
        // onAttach has already run, so callbacks is set; the UUID under "key" must resolve to an
        // ItemWizardPage or the cast fails.
        page = (ItemWizardPage) callbacks.findNode(pageId);
        items = new ArrayList();
        for (int x = 0; x < page.count(); x++) {
            // Items are copied as getItem returns them, without a cast, so null entries reach the
            // adapter unchanged.
            items.add(page.getItem(x));
        }

        View rootView = inflater.inflate(com.jalraren.mobileapp.R.layout.wizard_pager_gridview_fragment, container, false);
        ((TextView) rootView.findViewById(android.R.id.title)).setText(page.title);

        GridView gridView = (GridView) rootView.findViewById(android.R.id.list);
        ArrayAdapter gridAdapter = new TextAdapter<>(getActivity(), items);
        setListAdapter(gridAdapter);
        gridView.setChoiceMode(1);
        // The column count is fixed in code; with 7 items the grid shows rows of 3, 3 and 1.
        gridView.setNumColumns(3);
        // The post makes DispatchRunnable run after onCreateView returns.
        handler.post(new DispatchRunnable(this, gridView, 17));
        return rootView;
    }

    public static final class TextAdapter<T> extends ArrayAdapter {
        public int layoutResId = com.jalraren.mobileapp.R.layout.wizard_pager_gridview_item;

        public TextAdapter(Context context, List items) {
            super(context, com.jalraren.mobileapp.R.layout.wizard_pager_gridview_item, items);
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            if (row == null) {
                row = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(layoutResId, parent, false);
            }

            Serializable obj = (Serializable) getItem(position);
            // When the item is null, setText is skipped and the cell's text is not updated.
            if (obj != null) {
                ((TextView) row.findViewById(android.R.id.text1)).setText(obj.toString());
            }
            return row;
        }
    }
}
