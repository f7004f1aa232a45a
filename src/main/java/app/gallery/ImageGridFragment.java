/*
 * Shows an image wizard page's items as a single-choice grid of rendered page previews. onAttach
 * takes the host as a DeviceLookup, onCreateView finds the page by the UUID under "key" and copies
 * its items into the adapter, and selecting a cell stores the item in page.bundle under "_" and
 * notifies the page. ImageAdapter fills each cell and, when an item has no cached bitmap, starts
 * an ImageLoadTask on the shared SerialExecutor for the session page with the same zOrder. The
 * task lays out that page's view tree at the session's size, paints its background, draws it into
 * a bitmap cached on the item, and onPostExecute shows it only if the cell still holds that item.
 * A long press opens a full-screen dialog with the cell's current drawable.
 */
package app.gallery;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Shader;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalraren.mobile.JalrarenHelper;
import com.jalraren.mobile.UIElements.CheckedImageView;


import app.applet.TaskRunnable2;

import app.fragment.DispatchRunnable;

import app.layout.Container;
import app.layout.LayoutItem;
import app.layout.Page2;
import app.layout.Page;
import app.layout.YogaAnimatedView;

import app.layout2.ScaledBitmapDrawable;

import app.logging.LogHandler;

import app.wizard.ImageWizardPage;

import app.flex.FlexLayout;

import lookup.DeviceLookup;
import app.pager.PageFragment;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executor;

public class ImageGridFragment extends PageFragment {
    public static final int DEFAULT_INDEX = 0;
    /**
     * Host seen as a DeviceLookup; it is set in onAttach and cleared in onDetach, so findNode can
     * only be reached between the two.
     */
    public DeviceLookup callbacks;
    /**
     * Copy of page.items built in onCreateView and handed to ImageAdapter; each element is an
     * ImageWizardPage.ImageItem.
     */
    public ArrayList items;
    public ImageWizardPage page;

    @Override
    public final void selectItem(int itemIndex) {
        // adapter is the one installed by setListAdapter and its elements are ImageItem objects,
        // so ImageItem must be Parcelable for this cast to succeed; each choice replaces what was
        // stored under "_" before.
        page.bundle.putParcelable("_", (Parcelable) adapter.getItem(itemIndex));
        // Notifying only after the put means anything reacting to the change already finds the new
        // selection in the bundle.
        page.notifyChanged();
    }

    @Override
    public final boolean onItemLongClick(GridView parent, View view, int position, long id) {
        // With no view there is nothing to preview, so false leaves the long press unconsumed.
        if (view != null) {
            ImageView imageView = new ImageView(getActivity());
            // The preview takes the cell icon's drawable as it is now; getView clears it before
            // loading, so a cell whose ImageLoadTask has not finished gives an empty preview.
            imageView.setImageDrawable(((CheckedImageView) view.findViewById(android.R.id.icon)).getDrawable());
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setAdjustViewBounds(true);

            Dialog dialog = new Dialog(getActivity(), com.jalraren.mobileapp.R.style.FullScreenDialog_BlackBackground);
            dialog.setOnShowListener(new FullScreenShowListener(imageView));
            // -1 is MATCH_PARENT for width and height, so the image fills the dialog's content
            // area.
            ViewGroup.LayoutParams fullScreenParams = new ViewGroup.LayoutParams(-1, -1);
            dialog.addContentView(imageView, fullScreenParams);

            // The window height is set to the full pixel height of the activity's default display;
            // for a display 1920 pixels tall, windowParams.height becomes 1920.
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int height = displayMetrics.heightPixels;
            WindowManager.LayoutParams windowParams = new WindowManager.LayoutParams();
            // Starting from a copy of the dialog's current attributes means only the height
            // changes.
            windowParams.copyFrom(dialog.getWindow().getAttributes());
            windowParams.height = height;
            dialog.getWindow().setAttributes(windowParams);
            dialog.show();

            return true;
        }
        return false;
    }

    @Override
    public final void onDetach() {
        super.onDetach();
        // Dropping the reference keeps the fragment from holding its former host after detach.
        callbacks = null;
    }

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        // Any host that does not implement DeviceLookup makes attach fail with ClassCastException.
        if (context instanceof DeviceLookup) {
            callbacks = (DeviceLookup) context;
            return;
        }
        throw new ClassCastException("Activity must implement PageFragmentCallbacks");
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // onAttach runs before onCreateView, so callbacks is set here; the arguments must hold a
        // UUID under "key" that findNode resolves to an ImageWizardPage, or the cast fails.
        UUID pageId = (UUID) getArguments().getSerializable("key");
        page = (ImageWizardPage) callbacks.findNode(pageId);
        // The list is rebuilt on each view creation, so it matches page.items as they are at that
        // moment.
        items = new ArrayList();
        for (int x = 0; x < page.items.size(); x++) {
            items.add((ImageWizardPage.ImageItem) page.items.get(x));
        }

        View rootView = inflater.inflate(com.jalraren.mobileapp.R.layout.wizard_pager_gridview_fragment, container, false);
        ((TextView) rootView.findViewById(android.R.id.title)).setText(page.title);

        GridView gridView = (GridView) rootView.findViewById(android.R.id.list);
        ArrayAdapter gridAdapter = new ImageAdapter<>(getActivity(), items);
        setListAdapter(gridAdapter);
        // 1 is single-choice mode, so the grid keeps at most one checked cell.
        gridView.setChoiceMode(1);
        // Posting through the inherited handler makes DispatchRunnable run after onCreateView
        // returns.
        handler.post(new DispatchRunnable(this, gridView, 16));
        return rootView;
    }

    public static final class ImageAdapter<T> extends ArrayAdapter {
        public int layoutResId = com.jalraren.mobileapp.R.layout.wizard_pager_gridview_image_item;

        public ImageAdapter(Context context, List items) {
            super(context, com.jalraren.mobileapp.R.layout.wizard_pager_gridview_image_item, items);
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            // Only a null convertView inflates a new cell; recycled cells are refilled below.
            if (row == null) {
                row = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(layoutResId, parent, false);
            }

            CheckedImageView imageView = (CheckedImageView) row.findViewById(android.R.id.icon);
            // The layout listener is registered only for newly inflated cells; recycled cells keep
            // the one added when they were created.
            if (convertView == null) {
                parent.addOnLayoutChangeListener(new SquareLayoutChangeListener(imageView));
            }
            ImageWizardPage.ImageItem imageItem = (ImageWizardPage.ImageItem) getItem(position);
            // The tag records which item this icon currently shows; ImageLoadTask.onPostExecute
            // compares it to decide whether its bitmap still belongs here.
            imageView.setTag(imageItem);
            // Clearing first stops a recycled icon from showing the previous item's image while
            // the new one loads.
            imageView.setImageDrawable(null);
            // A cached bitmap is reused. Otherwise a render starts only when a session exists and
            // no task is pending for this item, so repeated getView calls do not queue duplicates.
            // If no page has a matching zOrder, nothing loads and the icon is left empty.
            if (imageItem.bitmap != null) {
                imageView.setImageBitmap(imageItem.bitmap);
            } else if (JalrarenHelper.session != null && imageItem.loadTask == null) {
                // Render a preview of the first page matching this item
                Iterator it = JalrarenHelper.session.pages.iterator();
                while (it.hasNext()) {
                    Page2 panel = (Page2) it.next();
                    if (panel.zOrder == imageItem.zOrder) {
                        // Storing the task on the item marks the load as pending until
                        // onPostExecute sets it back to null; the icon goes in as the third
                        // argument so the task can return it.
                        imageItem.loadTask = new ImageLoadTask()
                                .executeOnExecutor(ImageLoadTask.SERIAL_EXECUTOR,
                                        panel, imageItem, imageView);
                        break;
                    }
                }
            }
            return row;
        }
    }

    /**
     * Renders one page preview in doInBackground; arguments are (Page2, ImageItem, ImageView) and
     * the result is {ImageItem, ImageView}.
     */
    public static final class ImageLoadTask extends AsyncTask<Object, Object, Object[]> {
        /**
         * A single static executor shared by every ImageLoadTask, so all previews go through one
         * queue.
         */
        public static final SerialExecutor SERIAL_EXECUTOR = new SerialExecutor();

        @Override
        public final Object[] doInBackground(Object... args) {
            Page2 panel = (Page2) args[0];
            ImageWizardPage.ImageItem imageItem = (ImageWizardPage.ImageItem) args[1];

            // The root is emptied and each child in panel.detach.children is re-added through
            // loadPanels, so the tree is rebuilt from that list and not from the views attached
            // before.
            panel.detach.removeAllViews();
            Iterator it = panel.detach.children.iterator();
            while (true) {
                if (!it.hasNext()) {
                    break;
                }
                loadPanels(panel, panel.detach, (LayoutItem) it.next());
            }
            // The root is sized to the session's hSize by vSize before relayoutNow, and the bitmap
            // below takes the resulting measured size, so this order sets the preview's size;
            // Bitmap.createBitmap throws IllegalArgumentException if either measured dimension is
            // 0.
            panel.detach.setMeasured(JalrarenHelper.session.sessionHandle.hSize, JalrarenHelper.session.sessionHandle.vSize);
            panel.detach.relayoutNow();
            // Unlike showBackground, this always decodes, so the page's styleSheet is reloaded
            // from its file on every render, even in stage 6, where the colour is used instead.
            decodeBitmap(panel);
            if (panel.stage == 6) {
                panel.detach.setBackgroundColor(panel.detach.getCurrentHighlightColour());
            } else {
                panel.detach.setBackground(panel.styleSheet);
            }
            Bitmap bitmap = Bitmap.createBitmap(panel.detach.getMeasuredWidth(), panel.detach.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
            // Drawing through a Canvas onto the new ARGB_8888 bitmap captures the laid-out page
            // together with its background.
            panel.detach.draw(new Canvas(bitmap));
            // Caching the bitmap on the item lets later getView calls show it without rendering
            // again.
            imageItem.bitmap = bitmap;
            // args[2] passes through unchanged so onPostExecute knows which icon asked for this
            // render.
            return new Object[]{imageItem, args[2]};
        }

        /**
         * Attaches one layout item, and recursively its children, under parentLayout; page is the
         * top-level page being rendered and is passed down unchanged, so every nested item gets
         * the same page.
         */
        public final void loadPanels(Page2 page, Container parentLayout, LayoutItem item) {
            item.setPage(page);
            // A Page item embeds another Page2, whose root is moved into this panel's node at
            // index 0 and filled with its own children. A YogaAnimatedView gets setPage and
            // nothing more. Containers recurse over their children, and any other item is attached
            // directly.
            if (item instanceof Page) {
                Page panel = (Page) item;
                panel.setParentLayout(parentLayout);
                Page2 subPage = panel.getContents();
                // The sub page takes the outer page's selectedIndex only when its updatesEnabled
                // flag is set.
                if (subPage.updatesEnabled) {
                    subPage.selectedIndex = page.selectedIndex;
                }
                showBackground(subPage);
                try {
                    subPage.detach.removeAllViews();
                    // The sub page's root is detached from any earlier parent and the panel's node
                    // is cleared before the root is added at index 0, so the node is left holding
                    // just that root.
                    subPage.detach.detachFromParent();
                    panel.getNode().clearChildren();
                    panel.getNode().addChildAt(subPage.detach.getNode(), 0);
                    panel.attachTo(panel.getParentLayout());
                    Iterator it = subPage.detach.children.iterator();
                    while (it.hasNext()) {
                        loadPanels(page, subPage.detach, (LayoutItem) it.next());
                    }
                } catch (IllegalStateException e) {
                    LogHandler.logWarning("LoadScrollPanels", "IllegalStateException!!");
                    subPage.detach.removeAllViews();
                    return;
                }
                // Reached only when attaching succeeded: the root gets fresh FlexLayout params and
                // becomes a view of the panel's layout.
                FlexLayout.LayoutParams params = new FlexLayout.LayoutParams();
                subPage.detach.setLayoutParams(params);
                panel.getLayout().addView(subPage.detach);
            } else if (!(item instanceof YogaAnimatedView)) {
                if (item instanceof Container) {
                    Container container = (Container) item;
                    container.setParentLayout(parentLayout);
                    try {
                        container.removeAllViews();
                        container.attachTo(container.getParentLayout());
                        Iterator it = container.children.iterator();
                        while (it.hasNext()) {
                            loadPanels(page, container, (LayoutItem) it.next());
                        }
                    } catch (IllegalStateException e) {
                        LogHandler.logWarning("loadContainer", "IllegalStateException!!");
                        container.removeAllViews();
                    }
                } else {
                    item.setParentLayout(parentLayout);
                    item.setPage(page);
                    // Leaf items get onAttach before attachTo.
                    item.onAttach();
                    item.attachTo(item.getParentLayout());
                }
            }
        }

        /** A sub page's background: its image, or the highlight colour in stage 6. */
        public final void showBackground(Page2 subPage) {
            // The file is decoded only while the sub page has no styleSheet, so later calls reuse
            // the drawable already decoded.
            if (subPage.styleSheet == null) {
                decodeBitmap(subPage);
            }
            if (subPage.stage == 6) {
                subPage.detach.setBackgroundColor(subPage.detach.getCurrentHighlightColour());
            } else {
                subPage.detach.setBackground(subPage.styleSheet);
            }
        }

        @SuppressLint({"RtlHardcoded"})
        public final void decodeBitmap(Page2 subPage) {
            // The path is the backgrounds directory joined directly to subPage.attach, with no
            // separator added.
            String filePath = JalrarenHelper.getBackgroundsDir() + subPage.attach;
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // The first pass reads only the bounds; when the file cannot be decoded, outWidth and
            // outHeight are not positive and the sample-size step is skipped.
            opts.inJustDecodeBounds = true;
            ScaledBitmapDrawable styleSheet;
            BitmapFactory.decodeFile(filePath, opts);
            if (opts.outWidth > 0 && opts.outHeight > 0) {
                // The bounds and the screen's pixel width and height go to
                // JalrarenHelper.calculateSampleSize together with the same opts object that the
                // second decode uses.
                JalrarenHelper.calculateSampleSize(opts, subPage.detach.getResources().getDisplayMetrics().widthPixels, subPage.detach.getResources().getDisplayMetrics().heightPixels);
            }
            try {
                // The second pass decodes the pixels using the same options.
                opts.inJustDecodeBounds = false;
                ScaledBitmapDrawable bitmapDrawable = new ScaledBitmapDrawable(subPage.detach.getResources(), BitmapFactory.decodeFile(filePath, opts));
                // Density is set only when decodeFile returned a bitmap; when it returned null, a
                // drawable is still built and stored.
                if (bitmapDrawable.getBitmap() != null) {
                    bitmapDrawable.getBitmap().setDensity(subPage.detach.getResources().getDisplayMetrics().densityDpi);
                }
                // 51 = TOP|LEFT, 119 = FILL, 17 = CENTER
                switch (subPage.stage) {
                    case 0:
                        bitmapDrawable.setGravity(51);
                        break;
                    case 1:
                    case 2:
                    case 3:
                        bitmapDrawable.setGravity(119);
                        break;
                    case 4:
                        // Stage 4 tiles the bitmap, repeating horizontally and mirroring
                        // vertically, and sets no gravity.
                        bitmapDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.MIRROR);
                        break;
                    case 5:
                        bitmapDrawable.setGravity(17);
                        break;
                }
                styleSheet = bitmapDrawable;
            } catch (OutOfMemoryError e) {
                styleSheet = null;
                LogHandler.logError("LoadImage", "Failed", e);
            }
            subPage.styleSheet = styleSheet;
        }

        @Override
        public final void onPreExecute() {
        }

        @Override
        public final void onProgressUpdate(Object... progress) {
        }

        @Override
        public final void onPostExecute(Object[] results) {
            ImageView target = (ImageView) results[1];
            // The bitmap is shown only if the icon's tag still names this item, so a recycled cell
            // now bound to another item keeps its own image; the bitmap stays cached on the item
            // either way.
            if (target.getTag() == results[0]) {
                target.setImageBitmap(((ImageWizardPage.ImageItem) results[0]).bitmap);
            }
            ((ImageWizardPage.ImageItem) results[0]).loadTask = null;
        }

        // Runs queued tasks one at a time on the shared thread pool
        public static final class SerialExecutor implements Executor {
            /**
             * Wrapped tasks waiting to run, oldest first.
             */
            public final ArrayDeque<Runnable> tasks;
            /**
             * The task last handed to the thread pool, or null once scheduleNext found the queue
             * empty; execute starts work only while it is null.
             */
            public Runnable active;

            public SerialExecutor() {
                tasks = new ArrayDeque<>();
            }

            @Override
            public final synchronized void execute(Runnable command) {
                // Synchronized with scheduleNext, so queuing and the active check happen together;
                // each command is wrapped in a TaskRunnable2 that holds this executor.
                this.tasks.offer(new TaskRunnable2(this, command, 13));
                if (active == null) {
                    scheduleNext();
                }
            }

            public final synchronized void scheduleNext() {
                // Polling takes the oldest task; on an empty queue active becomes null, so the
                // next execute starts at once.
                active = this.tasks.poll();
                if (active != null) {
                    AsyncTask.THREAD_POOL_EXECUTOR.execute(active);
                }
            }
        }
    }
}
