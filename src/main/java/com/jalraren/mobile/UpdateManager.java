/*
 * Runs an update screen that lists layouts, devices and firmware with their available and
 * installed versions, and lets the user open an item's details or start updates. Three static
 * lists, each locked on itself, hold UpdateInfo items; one adapter per list draws its rows, and
 * the view pager shows one list per page, or only the layouts page when the "layouts_only" extra
 * is present. onResume picks the start page from which list has an item whose available version is
 * newer than its installed one, reads the intent and may start the main UpdateTask. It then sends
 * a "QUERY_DEVICE" task for every device and firmware item. Background work reports back through
 * updateItemOnUiThread, and rows are found again through each adapter's view cache. The loading,
 * list and details layouts are switched only by onResume, showList, showDetails and onBackPressed.
 */
package com.jalraren.mobile;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.jalraren.mobile.UIElements.DonutProgress;
import com.jalraren.mobile.UpdateTask.UpdateInfo;
import com.jalraren.mobileapp.R;

import action.CompleteTask;
import app.action.LayoutContextMenuListener;
import app.action.LayoutItemClickListener;
import app.action.LayoutMenuItemClickListener;
import action.PopUpContainer;

import app.tasks.ListRefreshTask;
import tasks.RefreshListener;

import listeners.PrevButtonClickListener;

import permission.PermissionHelper;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public final class UpdateManager extends FragmentActivity implements LayoutFragment.LayoutFragmentListener {
    /**
     * Shared by every instance of the screen and emptied in onDestroy; each read or write in this
     * class locks the list itself, because UpdateTask work on other threads may use it too.
     */
    public static final ArrayList devicesList = new ArrayList();
    public static final ArrayList layoutsList = new ArrayList();
    public static final ArrayList firmwaresList = new ArrayList();
    public ViewPager viewPager;

    /**
     * Base for the three list adapters: inflates the common row layout and keeps a map from each
     * item to the row view now showing it, so a single row can be found and redrawn later.
     */
    public abstract static class BaseListAdapter extends BaseAdapter {
        public LayoutInflater inflater;
        /**
         * Each row view appears in this map at most once, because getView removes a recycled
         * view's old entry before adding the new one.
         */
        public HashMap viewCache = new HashMap<UpdateInfo, View>();

        public BaseListAdapter(Context context) {
            this.inflater = (LayoutInflater) context.getSystemService("layout_inflater");
        }

        @Override
        public final long getItemId(int position) {
            return (long) position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = this.inflater.inflate(R.layout.update_manager_list_item, parent, false);
            }
            UpdateInfo item = (UpdateInfo) getItem(position);
            // A recycled convertView may still be mapped to the item it showed before; dropping
            // that entry stops getViewForItem from returning a row that now shows another item.
            this.viewCache.values().remove(convertView);
            this.viewCache.put(item, convertView);
            return convertView;
        }

        /**
         * Clearing the cache first means lookups return null until the list calls getView again
         * and rebinds each visible row.
         */
        @Override
        public final void notifyDataSetChanged() {
            this.viewCache.clear();
            super.notifyDataSetChanged();
        }
    }

    /**
     * Gives the pager one LayoutFragment per page; positions 0, 1 and 2 map to the layouts,
     * devices and firmware layouts, which onFragmentInteraction later fills with the matching list
     * adapter.
     */
    public final class UpdatePagerAdapter extends FragmentPagerAdapter {
        public UpdatePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public final Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return LayoutFragment.newInstance(R.layout.update_manager_layouts);
                case 1:
                    return LayoutFragment.newInstance(R.layout.update_manager_devices);
                default:
                    // Position 2 and any higher position both get the firmware page; getCount
                    // never allows more than three pages.
                    return LayoutFragment.newInstance(R.layout.update_manager_firmwares);
            }
        }

        @Override
        public final int getCount() {
            // With layoutsOnly set only position 0 exists; onResume calls notifyDataSetChanged on
            // this adapter after changing the flag so the pager reads the count again.
            return layoutsOnly ? 1 : 3;
        }

        @Override
        public final CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return getResources().getString(R.string.update_src_layouts);
                case 1:
                    return getResources().getString(R.string.update_src_devices);
                case 2:
                    return getResources().getString(R.string.update_src_firmware);
                default:
                    return null;
            }
        }
    }

    /**
     * Draws rows for devicesList; version text is filled only for items that are not updates and
     * have an address.
     */
    public static final class DeviceAdapter extends BaseListAdapter {
        public DeviceAdapter(Context context) {
            super(context);
        }

        @Override
        public final int getCount() {
            int size;
            synchronized (devicesList) {
                size = devicesList.size();
            }
            return size;
        }

        @Override
        public final Object getItem(int position) {
            Object obj;
            synchronized (devicesList) {
                obj = devicesList.get(position);
            }
            return obj;
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            View v = super.getView(position, convertView, parent);
            TextView titleView = (TextView) v.findViewById(R.id.update_manager_list_title);
            TextView subtitleView = (TextView) v.findViewById(R.id.update_manager_list_subtitle);
            TextView detailView = (TextView) v.findViewById(R.id.update_manager_list_detail);
            ImageView thumbView = (ImageView) v.findViewById(R.id.update_manager_list_thumbnail);
            DonutProgress progressView = (DonutProgress) v.findViewById(R.id.update_manager_list_progress);
            UpdateInfo item = (UpdateInfo) getItem(position);
            titleView.setText(item.name);
            // While an item is in progress the progress ring takes the place of the detail text;
            // INVISIBLE rather than GONE keeps the row's layout fixed.
            if (item.inProgress) {
                progressView.setVisibility(View.VISIBLE);
                detailView.setVisibility(View.INVISIBLE);
            } else {
                progressView.setVisibility(View.INVISIBLE);
                detailView.setVisibility(View.VISIBLE);
            }
            if (!item.isUpdate && item.address != null) {
                String betastr;
                // Versions are packed as major << 24 | minor << 16 | micro << 8 | beta and
                // compared as numbers, so a beta of 255 counts as the final release, ahead of
                // every numbered beta. For example 1.3.0 beta 2 gives 16973826 and installed 1.2.5
                // (beta 255) gives 16909823, so an update is shown.
                if (((long) item.versionMajor << 24 | item.versionMinor << 16 | item.versionMicro << 8 | item.versionBeta) > ((long) item.installedMajor << 24 | item.installedMinor << 16 | item.installedMicro << 8 | item.installedBeta)) {
                    // A beta byte of 255 adds no suffix; any other value adds " beta" and its
                    // number as the last format argument.
                    if (item.versionBeta != 255) {
                        betastr = " beta" + item.versionBeta;
                    } else {
                        betastr = "";
                    }
                    subtitleView.setText(subtitleView.getContext().getString(R.string.update_available, new Object[]{Integer.valueOf(item.versionMajor), Integer.valueOf(item.versionMinor), Integer.valueOf(item.versionMicro), betastr}));
                } else {
                    subtitleView.setText(R.string.installed_latest_version);
                }
                // The detail line shows the installed version, e.g. 2.1.0 for beta 255 or "2.1.0
                // beta3" for beta 3.
                StringBuilder sb = new StringBuilder(12);
                sb.append(item.installedMajor);
                sb.append('.');
                sb.append(item.installedMinor);
                sb.append('.');
                sb.append(item.installedMicro);
                if (item.installedBeta != 255) {
                    sb.append(" beta");
                    sb.append(item.installedBeta);
                }
                detailView.setText(sb.toString());
                thumbView.setImageResource(R.drawable.ic_launcher);
            }
            return v;
        }
    }

    /**
     * Draws rows for firmwaresList; version text is filled only for items marked as updates.
     */
    public static final class FirmwareAdapter extends BaseListAdapter {
        public FirmwareAdapter(Context context) {
            super(context);
        }

        @Override
        public final int getCount() {
            int size;
            synchronized (firmwaresList) {
                size = firmwaresList.size();
            }
            return size;
        }

        @Override
        public final Object getItem(int position) {
            Object obj;
            synchronized (firmwaresList) {
                obj = firmwaresList.get(position);
            }
            return obj;
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            String betastr;
            View v = super.getView(position, convertView, parent);
            TextView titleView = (TextView) v.findViewById(R.id.update_manager_list_title);
            TextView subtitleView = (TextView) v.findViewById(R.id.update_manager_list_subtitle);
            TextView detailView = (TextView) v.findViewById(R.id.update_manager_list_detail);
            ImageView thumbView = (ImageView) v.findViewById(R.id.update_manager_list_thumbnail);
            DonutProgress progressView = (DonutProgress) v.findViewById(R.id.update_manager_list_progress);
            UpdateInfo item = (UpdateInfo) getItem(position);
            titleView.setText(item.name);
            if (item.inProgress) {
                progressView.setVisibility(View.VISIBLE);
                detailView.setVisibility(View.INVISIBLE);
            } else {
                progressView.setVisibility(View.INVISIBLE);
                // When the item has an address and its installed version packs to 255 (0.0.0 with
                // beta 255), the detail text is hidden, because there is no installed version to
                // show.
                detailView.setVisibility(item.address != null && (item.installedMajor << 24 | item.installedMinor << 16 | item.installedMicro << 8 | item.installedBeta) == 255 ? View.INVISIBLE : View.VISIBLE);
            }
            if (item.isUpdate) {
                if (((long) item.versionMajor << 24 | item.versionMinor << 16 | item.versionMicro << 8 | item.versionBeta) > ((long) item.installedMajor << 24 | item.installedMinor << 16 | item.installedMicro << 8 | item.installedBeta)) {
                    if (item.versionBeta != 255) {
                        betastr = " beta" + item.versionBeta;
                    } else {
                        betastr = "";
                    }
                    // With an installed version the text reads as an available update; when the
                    // installed version packs to 255 it just states the firmware version on offer,
                    // using the same four format arguments.
                    subtitleView.setText(subtitleView.getContext().getString((item.installedMajor << 24 | item.installedMinor << 16 | item.installedMicro << 8 | item.installedBeta) != 255 ? R.string.firmware_update_available : R.string.firmware_version, new Object[]{Integer.valueOf(item.versionMajor), Integer.valueOf(item.versionMinor), Integer.valueOf(item.versionMicro), betastr}));
                } else {
                    subtitleView.setText(R.string.installed_latest_version);
                }
                StringBuilder sb = new StringBuilder(24);
                sb.append(item.installedMajor);
                sb.append('.');
                sb.append(item.installedMinor);
                sb.append('.');
                sb.append(item.installedMicro);
                if (item.installedBeta != 255) {
                    sb.append(" beta");
                    sb.append(item.installedBeta);
                }
                detailView.setText(sb.toString());
                thumbView.setImageResource(R.drawable.ic_launcher);
            }
            return v;
        }
    }

    /**
     * Draws rows for layoutsList; version text is filled only for items that are not updates and
     * have no address.
     */
    public static final class LayoutAdapter extends BaseListAdapter {
        public LayoutAdapter(Context context) {
            super(context);
        }

        @Override
        public final int getCount() {
            int size;
            synchronized (layoutsList) {
                size = layoutsList.size();
            }
            return size;
        }

        @Override
        public final Object getItem(int position) {
            Object obj;
            synchronized (layoutsList) {
                obj = layoutsList.get(position);
            }
            return obj;
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            String betastr;
            View v = super.getView(position, convertView, parent);
            TextView titleView = (TextView) v.findViewById(R.id.update_manager_list_title);
            TextView subtitleView = (TextView) v.findViewById(R.id.update_manager_list_subtitle);
            TextView detailView = (TextView) v.findViewById(R.id.update_manager_list_detail);
            ImageView thumbView = (ImageView) v.findViewById(R.id.update_manager_list_thumbnail);
            DonutProgress progressView = (DonutProgress) v.findViewById(R.id.update_manager_list_progress);
            UpdateInfo item = (UpdateInfo) getItem(position);
            titleView.setText(item.name);
            if (item.inProgress) {
                progressView.setVisibility(View.VISIBLE);
                detailView.setVisibility(View.INVISIBLE);
            } else {
                progressView.setVisibility(View.INVISIBLE);
                detailView.setVisibility(View.VISIBLE);
            }
            if (!item.isUpdate && item.address == null) {
                // an installed version of 0.0.0.255 marks a layout that is not installed
                if ((item.installedMajor << 24 | item.installedMinor << 16 | item.installedMicro << 8 | item.installedBeta) == 255) {
                    // A layout that is not installed shows the version on offer in the detail line
                    // rather than an installed version.
                    subtitleView.setText(R.string.not_installed);
                    StringBuilder sb = new StringBuilder(12);
                    sb.append(item.versionMajor);
                    sb.append('.');
                    sb.append(item.versionMinor);
                    sb.append('.');
                    sb.append(item.versionMicro);
                    if (item.versionBeta != 255) {
                        sb.append(" beta");
                        sb.append(item.versionBeta);
                    }
                    detailView.setText(sb.toString());
                    thumbView.setImageResource(R.drawable.ic_launcher);
                } else {
                    if (((long) item.versionMajor << 24 | item.versionMinor << 16 | item.versionMicro << 8 | item.versionBeta) > ((long) item.installedMajor << 24 | item.installedMinor << 16 | item.installedMicro << 8 | item.installedBeta)) {
                        if (item.versionBeta != 255) {
                            betastr = " beta" + item.versionBeta;
                        } else {
                            betastr = "";
                        }
                        subtitleView.setText(subtitleView.getContext().getString(R.string.update_available, new Object[]{Integer.valueOf(item.versionMajor), Integer.valueOf(item.versionMinor), Integer.valueOf(item.versionMicro), betastr}));
                    } else if (item.versionMajor == 0) {
                        subtitleView.setText(R.string.installed_locally);
                    } else {
                        subtitleView.setText(R.string.installed_latest_version);
                    }
                    StringBuilder sb2 = new StringBuilder(12);
                    sb2.append(item.installedMajor);
                    sb2.append('.');
                    sb2.append(item.installedMinor);
                    sb2.append('.');
                    sb2.append(item.installedMicro);
                    if (item.installedBeta != 255) {
                        sb2.append(" beta");
                        sb2.append(item.installedBeta);
                    }
                    detailView.setText(sb2.toString());
                    thumbView.setImageResource(R.drawable.ic_launcher);
                }
            }
            return v;
        }
    }

    /**
     * Item whose details are shown; set by showDetails and read when its details animation ends.
     */
    public UpdateTask.UpdateInfo selectedItem;
    /**
     * Main update task created by onResume; while it exists, a resume with no new action does not
     * start another one.
     */
    public UpdateTask updateTask;
    /**
     * True once showList has shown the list, false while the loading or details layout is up.
     */
    public boolean listShown;
    /**
     * Set in onResume when the intent carries the "close_if_no_results" extra with any value.
     */
    public boolean closeIfNoResults;
    /**
     * Set in onResume from the "layouts_only" extra; limits the pager to the layouts page and
     * disables pull-to-refresh.
     */
    public boolean layoutsOnly;
    public LayoutAdapter layoutAdapter;
    public DeviceAdapter deviceAdapter;
    public FirmwareAdapter firmwareAdapter;
    public final PrevButtonClickListener updateAllListener = new PrevButtonClickListener(this, 3);

    @Override
    public final void onBackPressed() {
        // Result code 0 is RESULT_CANCELED and is set before any branch, so every way of leaving
        // through back reports cancelled.
        Intent res = new Intent();
        setResult(0, res);
        // With the list showing, back leaves the screen as usual.
        if (findViewById(R.id.listLayout).getVisibility() == View.VISIBLE) {
            super.onBackPressed();
            return;
        }
        final View detailsLayout = findViewById(R.id.detailsLayout);
        // With details showing, back cross-fades to the list over 300 ms rather than leaving the
        // screen.
        if (detailsLayout.getVisibility() == View.VISIBLE) {
            final View listLayout = findViewById(R.id.listLayout);
            detailsLayout.animate().setDuration(300).alpha(0.0f).setListener(null);
            listLayout.setAlpha(0.0f);
            // The page index is 1-based here: 1 is layouts, 2 devices, 3 firmware.
            int index = this.viewPager.getCurrentItem() + 1;
            listLayout.animate().setDuration(300).alpha(1.0f).setListener(new AnimatorListenerAdapter() {
                @Override
                @TargetApi(11)
                public final void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    UpdateManager.this.showList();
                    // Restores the details layout's opacity after fading it out, since showList
                    // has just hidden it.
                    detailsLayout.setAlpha(1.0f);
                }
            });
            // Refreshing only the current page's adapter redraws that list, including any change
            // made from the details view.
            switch (index) {
                case 1:
                    this.layoutAdapter.notifyDataSetChanged();
                    return;
                case 2:
                    this.deviceAdapter.notifyDataSetChanged();
                    return;
                case 3:
                    this.firmwareAdapter.notifyDataSetChanged();
                    return;
                default:
                    return;
            }
        }
        // Reached while the loading layout is showing; back then leaves the screen.
        super.onBackPressed();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.update_manager);
        // The adapters must exist before the pager creates its fragments, since
        // onFragmentInteraction attaches them to the fragments' lists.
        this.layoutAdapter = new LayoutAdapter(this);
        this.deviceAdapter = new DeviceAdapter(this);
        this.firmwareAdapter = new FirmwareAdapter(this);
        // A null deviceUuid is taken to mean shared storage and preferences are not loaded yet, so
        // they are loaded before any update work.
        if (JalrarenHelper.deviceUuid == null) {
            JalrarenHelper.initStorage(this);
            JalrarenHelper.loadPreferences(this, null);
        }
        final SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refreshLayout);
        refreshLayout.setColorSchemeColors(-65536, -256, -65281, -16711936, -16711681, -16776961);
        refreshLayout.setOnRefreshListener(new RefreshListener(this, refreshLayout));
        final Button updateAllButton = (Button) findViewById(R.id.button_update_all);
        updateAllButton.setOnClickListener(this.updateAllListener);
        this.viewPager = (ViewPager) findViewById(R.id.viewPager);
        this.viewPager.setAdapter(new UpdatePagerAdapter(getSupportFragmentManager()));
        // A limit of 2 keeps all three pages alive at once, so every list stays bound to its
        // adapter while the user swipes.
        this.viewPager.setOffscreenPageLimit(2);
        ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public final void onPageScrolled(int i, float v, int px) {
            }

            @Override
            public final void onPageSelected(int i) {
                // Pull-to-refresh works only on the layouts page.
                refreshLayout.setEnabled(i == 0);
                // 4 is View.INVISIBLE and 0 View.VISIBLE: the update-all button is hidden on the
                // layouts page and shown on the devices and firmware pages, the same rule showList
                // uses.
                updateAllButton.setVisibility(1 + UpdateManager.this.viewPager.getCurrentItem() == 1 ? 4 : 0);
            }

            @Override
            public final void onPageScrollStateChanged(int i) {
            }
        };
        this.viewPager.addOnPageChangeListener(pageChangeListener);
    }

    /**
     * Empties the three shared lists so a later instance of the screen starts with no items.
     */
    @Override
    public final void onDestroy() {
        synchronized (devicesList) {
            devicesList.clear();
        }
        synchronized (layoutsList) {
            layoutsList.clear();
        }
        synchronized (firmwaresList) {
            firmwaresList.clear();
        }
        super.onDestroy();
    }

    /**
     * Receives a page fragment's root view and binds whichever of the three list views it contains
     * to its adapter and click handling; a view with none of them is left as it is.
     */
    @Override
    public void onFragmentInteraction(View v) {
        ListView list = (ListView) v.findViewById(R.id.layoutsListView);
        if (list != null) {
            list.setAdapter(this.layoutAdapter);
            list.setOnItemClickListener(new LayoutItemClickListener(this));
            // Only the layouts list gets a context menu.
            list.setOnCreateContextMenuListener(new LayoutContextMenuListener(new LayoutMenuItemClickListener(this)));
        }
        list = (ListView) v.findViewById(R.id.devicesListView);
        if (list != null) {
            list.setAdapter(this.deviceAdapter);
            list.setOnItemClickListener(new PopUpContainer(this));
        }
        list = (ListView) v.findViewById(R.id.firmwaresListView);
        if (list != null) {
            list.setAdapter(this.firmwareAdapter);
            list.setOnItemClickListener(new CompleteTask(this));
        }
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so the following onResume reads its action and extras.
        setIntent(intent);
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Clearing the intent makes a later resume with no new intent take the null-action path,
        // which starts a task only if none exists yet.
        setIntent(null);
        // Closes every socket UpdateTask has open while holding its lock; an IOException from one
        // close is ignored so the rest still get closed.
        synchronized (UpdateTask.openSockets) {
            Iterator iterator = UpdateTask.openSockets.iterator();
            while (iterator.hasNext()) {
                try {
                    ((Socket) iterator.next()).close();
                } catch (IOException e) {
                }
            }
        }
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Handles only request code 0 and ignores an empty result array, which a cancelled request
        // can produce.
        if (grantResults.length > 0 && requestCode == 0) {
            // 0 is PERMISSION_GRANTED and -1 PERMISSION_DENIED; a denial shows a long toast only
            // when a rationale should be shown.
            if (grantResults[0] == 0) {
                JalrarenHelper.pressBack(this);
            } else if (grantResults[0] == -1 && PermissionHelper.shouldShowRationale(this)) {
                Toast.makeText(this, "The app needs storage permissions to work properly!", 1).show();
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public final void onResume() {
        boolean beta = false;
        Intent intent;
        Uri uri;
        String scheme = null;
        String action;
        super.onResume();
        // -1 is RESULT_OK, the default result until onBackPressed sets cancelled.
        setResult(-1);
        // versions are packed as major << 24 | minor << 16 | micro << 8 | beta
        boolean found = false;
        synchronized (layoutsList) {
            Iterator iterator = layoutsList.iterator();
            while (iterator.hasNext()) {
                UpdateInfo item = (UpdateInfo) iterator.next();
                if (((long) item.versionMajor << 24 | item.versionMinor << 16 | item.versionMicro << 8 | item.versionBeta) > ((long) item.installedMajor << 24 | item.installedMinor << 16 | item.installedMicro << 8 | item.installedBeta)) {
                    found = true;
                    break;
                }
            }
        }
        if (found) {
            this.viewPager.setCurrentItem(0);
            this.layoutAdapter.notifyDataSetChanged();
        } else {
            synchronized (devicesList) {
                Iterator iterator = devicesList.iterator();
                while (iterator.hasNext()) {
                    UpdateInfo item = (UpdateInfo) iterator.next();
                    if (((long) item.versionMajor << 24 | item.versionMinor << 16 | item.versionMicro << 8 | item.versionBeta) > ((long) item.installedMajor << 24 | item.installedMinor << 16 | item.installedMicro << 8 | item.installedBeta)) {
                        // Here beta flags that some device has a newer version.
                        beta = true;
                        break;
                    }
                }
            }
            if (beta) {
                this.viewPager.setCurrentItem(1);
                this.deviceAdapter.notifyDataSetChanged();
            } else {
                boolean firmwareFound = false;
                synchronized (firmwaresList) {
                    Iterator iterator = firmwaresList.iterator();
                    while (iterator.hasNext()) {
                        UpdateInfo item = (UpdateInfo) iterator.next();
                        if (((long) item.versionMajor << 24 | item.versionMinor << 16 | item.versionMicro << 8 | item.versionBeta) > ((long) item.installedMajor << 24 | item.installedMinor << 16 | item.installedMicro << 8 | item.installedBeta)) {
                            firmwareFound = true;
                            break;
                        }
                    }
                }
                if (firmwareFound) {
                    this.viewPager.setCurrentItem(2);
                    this.firmwareAdapter.notifyDataSetChanged();
                } else {
                    this.viewPager.setCurrentItem(0);
                    this.layoutAdapter.notifyDataSetChanged();
                }
            }
        }
        intent = getIntent();
        if (intent != null) {
            // Only the presence of these extras counts; any value, even an empty string, turns the
            // flag on.
            this.layoutsOnly = intent.getStringExtra("layouts_only") != null;
            if (this.layoutsOnly) {
                ((SwipeRefreshLayout) findViewById(R.id.refreshLayout)).setEnabled(false);
            }
            // Makes the pager read getCount again, so it switches between one and three pages
            // after layoutsOnly changes.
            this.viewPager.getAdapter().notifyDataSetChanged();
            this.closeIfNoResults = intent.getStringExtra("close_if_no_results") != null;
            action = intent.getAction();
        } else {
            action = null;
        }
        // the "NONE" action only shows the list without starting a new update task
        boolean skipLoading = true;
        // A VIEW intent always starts a fresh task: the action is cleared for both the old task
        // and the new one.
        if ("android.intent.action.VIEW".equals(action)) {
            if (this.updateTask != null) {
                this.updateTask.action = null;
            }
            action = null;
            skipLoading = false;
        } else if (!"NONE".equals(action)) {
            skipLoading = false;
        }
        // A new task starts when none exists or an explicit action is set; a resume with a null
        // action and an existing task does nothing here. For NONE with no task yet the list is
        // shown without loading.
        if (this.updateTask == null || action != null) {
            if (!skipLoading) {
                View progressLayout = findViewById(R.id.loadingLayout);
                final View detailsLayout = findViewById(R.id.detailsLayout);
                final View listLayout = findViewById(R.id.listLayout);
                // 0 is View.VISIBLE and 8 View.GONE: only the loading layout shows while the task
                // is set up.
                progressLayout.setVisibility(0);
                detailsLayout.setVisibility(8);
                listLayout.setVisibility(8);
                this.listShown = false;
                this.updateTask = new UpdateTask(this);
                getCallingActivity();
                this.updateTask.action = action;
                if (intent != null) {
                    // Each extra may be missing, in which case the task gets null.
                    this.updateTask.projectHash = intent.getStringExtra("projecthash");
                    this.updateTask.deviceId = intent.getStringExtra("deviceguid");
                    this.updateTask.passwordHash = intent.getStringExtra("passwordhash");
                    this.updateTask.uri = intent.getData();
                }
                uri = this.updateTask.uri;
                if (uri != null) {
                    scheme = uri.getScheme();
                }
                // Without a URI from the intent the task uses the server base from JalrarenHelper
                // followed by "/update.php".
                if (this.updateTask.uri == null) {
                    this.updateTask.uri = Uri.parse(JalrarenHelper.serverBase(this, "https://updates.vendor.example") + "/update.php");
                } else if (scheme != null && scheme.startsWith("jalraren")) {
                    // A URI whose scheme starts with "jalraren" becomes an https URI with the same
                    // authority and path; any query or fragment is not copied over.
                    this.updateTask.uri = new Uri.Builder().scheme("https").encodedAuthority(this.updateTask.uri.getEncodedAuthority()).path(this.updateTask.uri.getPath()).build();
                }
                scheme = this.updateTask.uri.getScheme();
                // Only schemes starting with "http" (so http and https) run the task; anything
                // else shows the list with no request made.
                if (scheme == null || !scheme.startsWith("http")) {
                    showList();
                } else {
                    this.updateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    // On the layouts page the loading layout stays up while the task runs; on any
                    // other page the list is shown at once.
                    if (this.viewPager.getCurrentItem() != 0) {
                        showList();
                    }
                }
            } else {
                showList();
            }
        }
        ((TextView) findViewById(R.id.status_text)).setText("");
        findViewById(R.id.statusArea).setVisibility(8);
        stopService(new Intent(this, UpdateTask.UpdateServiceManager.class));
        // Runs after the start page and the main task are settled, so each device and firmware row
        // is queried again on every resume.
        queueDeviceQueries();
    }

    @Override
    public final void onStart() {
        super.onStart();
        // The extra window flag is added only when checkboxPref is set.
        if (JalrarenHelper.checkboxPref) {
            getWindow().addFlags(1024);
        }
    }

    /**
     * Finds the row view showing the item, looking only in the current page's adapter; returns
     * null if the item is on another page or its row has not been bound since the cache was last
     * cleared.
     */
    public final View getViewForItem(UpdateInfo item) {
        int index = this.viewPager.getCurrentItem() + 1;
        if (index == 1) {
            return (View) this.layoutAdapter.viewCache.get(item);
        }
        if (index == 2) {
            return (View) this.deviceAdapter.viewCache.get(item);
        }
        if (index != 3) {
            return null;
        }
        return (View) this.firmwareAdapter.viewCache.get(item);
    }

    /**
     * Cross-fades from the list to the details layout over 300 ms, then fills the details with a
     * fresh copy of the tapped row taken from view.
     */
    public final void showDetails(final BaseListAdapter adapter, final View view, UpdateInfo item) {
        final View progressLayout = findViewById(R.id.loadingLayout);
        final View detailsLayout = findViewById(R.id.detailsLayout);
        final View listLayout = findViewById(R.id.listLayout);
        listLayout.animate().setDuration(300).alpha(0.0f).setListener(null);
        // The details layout must be visible at alpha 0 before its fade-in begins, or the
        // animation would not be seen.
        detailsLayout.setVisibility(View.VISIBLE);
        detailsLayout.setAlpha(0.0f);
        detailsLayout.animate().setDuration(300).alpha(1.0f).setListener(new AnimatorListenerAdapter() {
            @Override
            @TargetApi(11)
            public final void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                progressLayout.setVisibility(View.GONE);
                detailsLayout.setVisibility(View.VISIBLE);
                listLayout.setVisibility(View.GONE);
                UpdateManager.this.listShown = false;
                // The list was faded to 0 and is now hidden, so its opacity is restored for the
                // next time showList makes it visible.
                listLayout.setAlpha(1.0f);
                ((ViewGroup) UpdateManager.this.findViewById(R.id.detailsItem)).removeAllViews();
                // Attaching the inflated row to detailsItem returns that container, so the lookups
                // that follow search inside it.
                View layout = adapter.inflater.inflate(R.layout.update_manager_list_item, (ViewGroup) UpdateManager.this.findViewById(R.id.detailsItem), true);
                TextView dtitle = (TextView) layout.findViewById(R.id.update_manager_list_title);
                TextView dsubtitle = (TextView) layout.findViewById(R.id.update_manager_list_subtitle);
                TextView ddetail = (TextView) layout.findViewById(R.id.update_manager_list_detail);
                ImageView dthumb = (ImageView) layout.findViewById(R.id.update_manager_list_thumbnail);
                TextView title = (TextView) view.findViewById(R.id.update_manager_list_title);
                TextView subtitle = (TextView) view.findViewById(R.id.update_manager_list_subtitle);
                TextView detail = (TextView) view.findViewById(R.id.update_manager_list_detail);
                ImageView thumb = (ImageView) view.findViewById(R.id.update_manager_list_thumbnail);
                dtitle.setText(title.getText());
                dsubtitle.setText(subtitle.getText());
                ddetail.setText(detail.getText());
                // Uses selectedItem, which is already set to item by the time the animation ends:
                // detail text is hidden when the item has an address and its installed version
                // packs to 255.
                ddetail.setVisibility((UpdateManager.this.selectedItem.address == null || (UpdateManager.this.selectedItem.installedMajor << 24 | UpdateManager.this.selectedItem.installedMinor << 16 | UpdateManager.this.selectedItem.installedMicro << 8 | UpdateManager.this.selectedItem.installedBeta) != 255) ? View.VISIBLE : View.INVISIBLE);
                Drawable.ConstantState draw = thumb.getDrawable().getConstantState();
                if (draw != null) {
                    // newDrawable gives the details row its own drawable instance instead of
                    // sharing the list row's; with no constant state the inflated default image
                    // remains.
                    dthumb.setImageDrawable(draw.newDrawable());
                }
            }
        });
        // Set right after the animation starts; the end listener runs later, so it reads this
        // item.
        this.selectedItem = item;
    }

    /**
     * Starts one "QUERY_DEVICE" task per device and per firmware item, run in parallel on the
     * thread pool; layouts are not queried and empty lists start nothing.
     */
    public final void queueDeviceQueries() {
        synchronized (devicesList) {
            Iterator iterator = devicesList.iterator();
            while (iterator.hasNext()) {
                UpdateTask task = new UpdateTask(this);
                task.action = "QUERY_DEVICE";
                task.update = (UpdateInfo) iterator.next();
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
        synchronized (firmwaresList) {
            Iterator iterator = firmwaresList.iterator();
            while (iterator.hasNext()) {
                UpdateTask task = new UpdateTask(this);
                task.action = "QUERY_DEVICE";
                task.update = (UpdateInfo) iterator.next();
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    /**
     * Shows the list layout and hides loading and details at once, with no animation; the
     * update-all button follows the same per-page rule as the page listener.
     */
    public final void showList() {
        View progressLayout = findViewById(R.id.loadingLayout);
        View detailsLayout = findViewById(R.id.detailsLayout);
        View listLayout = findViewById(R.id.listLayout);
        View updateAll = (Button) findViewById(R.id.button_update_all);
        progressLayout.setVisibility(8);
        detailsLayout.setVisibility(8);
        listLayout.setVisibility(0);
        updateAll.setVisibility(1 + this.viewPager.getCurrentItem() == 1 ? 4 : 0);
        this.listShown = true;
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Lets background work update one item: ListRefreshTask runs on the UI thread with the
     * activity, the nc value and the item.
     */
    public final void updateItemOnUiThread(UpdateInfo update, int nc) {
        runOnUiThread(new ListRefreshTask(this, nc, update));
    }
}
