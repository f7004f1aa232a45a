package com.jalraren.mobile;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.transition.Fade;
import androidx.transition.Scene;
import androidx.transition.Transition;

import com.google.android.material.snackbar.Snackbar;
import com.jalraren.mobileapp.R;

import app.action.AppState;
import app.action.ClickActionListener;
import app.action.DialogClickListener;
import app.action.LayoutTaskRunnable;
import app.action.NetworkChangeReceiver;
import app.action.PermissionClickListener;
import app.action.PowerStateReceiver;
import app.action.ScreenUpdateTask;
import app.action.WifiEnableClickListener;
import app.applet.AppletBase;
import app.applet.AppletSocketThread;
import app.applet.TaskRunnable2;
import app.core.CommandUtils;
import app.definitions.DefinitionsParser;
import app.definitions.FlowXmlParser;
import app.definitions.LayoutParser;
import app.device.NodeStyle;
import app.device2.Device;
import app.discovery.ServiceDiscovery;
import app.layout.ActionButton;
import app.layout.Container;
import app.layout.ElementState;
import app.layout.LayoutItem;
import app.layout.NodeLayoutItem;
import app.layout.Page;
import app.layout.Page2;
import app.layout.WidgetElement;
import app.layout.YogaAnimatedView;
import app.layout2.ReflectiveGestureDetector;
import app.layout2.ScaledLayout;
import app.logging.AppRuntime;
import app.logging.LogHandler;
import app.logging.MdnsResolver;
import app.logging.ProtocolHandler;
import app.tasks.ActionTask;
import app.tasks.DispatchTask;
import app.tasks.DispatchTask3;
import app.tasks.MultiCallback;
import app.tasks.MultiStepTask;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * The main screen: loads the selected layout, shows its pages and owns the applets.
 */
public final class MainActivity extends FragmentActivity {
	// root view the pages are placed in by the transitions
	public static ScaledLayout rootView;
	public static ReflectiveGestureDetector gestureDetector;
	public static ReflectiveGestureDetector forwardGestureDetector;
	public static ReflectiveGestureDetector touchDetector;
	// running view animations, guarded by MainActivity.class
	public static int animationCount;
	public static boolean initialized;

	public MainHandler mainHandler;
	public ArrayList<AppletBase> applets = new ArrayList<>();
	// applets with an element on the current page
	public ArrayList<AppletBase> contentViews = new ArrayList<>();
	public ArrayList<ElementState> webViewItems = new ArrayList<>();
	public HashSet<View> visibleViews = new HashSet<>();
	public ArrayList<Page2> cachedPages = new ArrayList<>();
	// page history for the back key
	public int[] pageStack = new int[16];
	public byte pageStackSize;
	public Page2 currentPage;
	public int currentPageId = -1;
	public Object pageLayout;
	// page to show once the layout is loaded, -1 for the layout's start page
	public int pageIndex = -1;
	public int selectedIndex;
	public boolean storageReady;
	public boolean visible;
	public boolean powerDisconnected;
	// guarded by MainActivity.class
	public int pendingActions;
	public int loadingCount;
	public int activeAnimations;
	public boolean isBusy;
	public boolean isLandscape;
	public boolean dialogPending;
	public int tourStep;
	public int tourIndex;
	public Snackbar currentSnackbar;
	public Transition transition;
	public ProgressDialog progressDialog;
	public NetworkChangeReceiver networkReceiver;
	public PowerStateReceiver powerReceiver;
	public final LayoutChangeListener layoutChangeListener = new LayoutChangeListener(this);
	// refresh flags collected until the posted refresh runs
	public int refreshFlags;
	public final Runnable refreshTask = () -> {
		int flags;
		synchronized (MainActivity.this) {
			flags = refreshFlags;
			refreshFlags = 0;
		}
		final Page2 page = currentPage;
		if (page != null) {
			final app.gallery.ImageGridFragment.ImageLoadTask loader = new app.gallery.ImageGridFragment.ImageLoadTask();
			for (final LayoutItem item : collectItems(page.detach)) {
				if (item instanceof Container && ((Container) item).overlayChildren != null) {
					for (final Object child : ((Container) item).overlayChildren) {
						final NodeStyle attributes = ((LayoutItem) child).getAttributes();
						if (attributes != null && attributes.populateType != 0) {
							((Container) item).onItemsChanged((LayoutItem) child, flags);
						}
					}
					// the list's items into its views, as the page shown puts them
					((Container) item).removeAllViews();
					for (final Object child : ((Container) item).children) {
						loader.loadPanels(page, (Container) item, (LayoutItem) child);
					}
				} else if (item instanceof Page && ((Page) item).getContents().dynamic) {
					// a dynamic panel: its copies for the zones, sources or presets as they are now
					((Page) item).setScrollMode(((Page) item).getContents().selectedIndex);
					loader.loadPanels(page, item.getParentLayout(), item);
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mainHandler = new MainHandler(this);
		JalrarenHelper.handlerRef = new java.lang.ref.WeakReference<>(mainHandler);
		JalrarenHelper.setMainActivity(this);
		final GestureDetector.SimpleOnGestureListener listener = new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				final Page2 page = currentPage;
				if (page == null || e1 == null) {
					return false;
				}
				// the page's swipe actions run like link actions
				final String action;
				if (Math.abs(velocityX) > Math.abs(velocityY)) {
					action = velocityX < 0 ? page.origin : page.prefix;
				} else {
					action = velocityY < 0 ? page.query : page.reference;
				}
				if (action == null) {
					return false;
				}
				JalrarenHelper.handleUri(MainActivity.this, action);
				return true;
			}
		};
		gestureDetector = new ReflectiveGestureDetector(this, listener);
		forwardGestureDetector = new ReflectiveGestureDetector(this, listener);
		touchDetector = new ReflectiveGestureDetector(this, listener);
		initialized = true;
		// the network helpers the receivers and the applets use, before the first change arrives
		JalrarenHelper.acquireNetwork();
		networkReceiver = new NetworkChangeReceiver();
		powerReceiver = new PowerStateReceiver();
		final IntentFilter powerFilter = new IntentFilter(Intent.ACTION_POWER_CONNECTED);
		powerFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION), Context.RECEIVER_NOT_EXPORTED);
			registerReceiver(powerReceiver, powerFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
			registerReceiver(powerReceiver, powerFilter);
		}
		storageReady = JalrarenHelper.initStorage(this);
		if (storageReady) {
			showLoading();
			setupRootView();
			final PageLoaderThread loader = new PageLoaderThread();
			loader.forceRestart = true;
			loader.setPriority(10);
			loader.start();
		} else {
			showNoConfig(true);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		visible = true;
		JalrarenHelper.setMainActivity(this);
		// not while a new activity's loader is replacing the session (it sets it to null meanwhile)
		if (JalrarenHelper.session != null && currentPage != null) {
			mainHandler.post(new DispatchTask(this, 5));
		}
		// a push message's link (JalrarenMessagingService) opens once, as a link's URL does
		final String url = getIntent().getStringExtra("external_url");
		if (url != null) {
			getIntent().removeExtra("external_url");
			JalrarenHelper.dispatchAction(this, 2, new String[]{"OPEN_URL", url}, 0, null, null);
		}
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
	}

	@Override
	public void onPause() {
		visible = false;
		// the page's applets leave their connections in the background (DispatchTask 5 reopens them)
		for (AppletBase applet : contentViews) {
			applet.closeConnections();
			applet.onInit();
		}
		super.onPause();
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(networkReceiver);
		unregisterReceiver(powerReceiver);
		dismissProgress();
		if (JalrarenHelper.mainActivity == this) {
			JalrarenHelper.mainActivity = null;
			AppRuntime.getInstance().setHandler(null);
		}
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(android.view.Menu menu) {
		menu.add(R.string.demo_tour);
		return true;
	}

	/** The demo tour: the layout shown again in demo mode (no network), its hints run once it shows. */
	@Override
	public boolean onOptionsItemSelected(android.view.MenuItem item) {
		JalrarenHelper.mode = 3;
		restartApp(this, false);
		return true;
	}

	@Override
	public void onBackPressed() {
		if (pageStackSize > 0) {
			final int page = pageStack[--pageStackSize];
			pageStack[pageStackSize] = -1;
			loadPage(page, false, 0, null);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 2) {
			// a LIST request's screen closed: wake discoverProjects once every answer came back (the
			// update task counts them)
			synchronized (JalrarenHelper.class) {
				if (JalrarenHelper.pendingRequests > 0) {
					return;
				}
				JalrarenHelper.pendingRequests = 0;
			}
			synchronized (this) {
				notifyAll();
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (grantResults.length > 0 && grantResults[0] == 0 && !storageReady) {
			new ClickActionListener(this, 1).onClick(null);
		}
	}

	/** Restart the loading of the layout; keepPage keeps the page shown. */
	public static void restartApp(Activity activity, boolean keepPage) {
		if (activity instanceof MainActivity) {
			final MainActivity mainActivity = (MainActivity) activity;
			if (!keepPage) {
				mainActivity.pageIndex = -1;
			}
			mainActivity.runOnUiThread(new MultiStepTask(mainActivity, mainActivity, 15));
		}
	}

	/** Refresh the populated lists of the current page; may be called from any thread. */
	public void scheduleRefresh(int flags) {
		synchronized (this) {
			refreshFlags |= flags;
		}
		mainHandler.removeCallbacks(refreshTask);
		mainHandler.post(refreshTask);
	}

	public void changePage(boolean next, boolean wrap) {
		final AppState session = JalrarenHelper.session;
		if (session == null || session.pages == null || session.pages.isEmpty()) {
			return;
		}
		final List<Page2> pages = session.pages;
		int index = pages.indexOf(currentPage) + (next ? 1 : -1);
		if (index < 0 || index >= pages.size()) {
			if (!wrap) {
				return;
			}
			index = index < 0 ? pages.size() - 1 : 0;
		}
		loadPage(pages.get(index).zOrder, true, 0, null);
	}

	/** Show the page pageId; option is the transition, 0 for none. */
	public void loadPage(int pageId, boolean addToHistory, int option, Object payload) {
		final AppState session = JalrarenHelper.session;
		if (session == null || session.pages == null) {
			return;
		}
		Page2 page = null;
		for (Page2 candidate : session.pages) {
			if (candidate.zOrder == pageId) {
				page = candidate;
				break;
			}
		}
		if (page == null) {
			return;
		}
		if (addToHistory && currentPage != null && currentPage != page) {
			if (pageStackSize == pageStack.length) {
				System.arraycopy(pageStack, 1, pageStack, 0, pageStack.length - 1);
				pageStackSize--;
			}
			pageStack[pageStackSize++] = currentPageId;
		}
		currentPage = page;
		currentPageId = pageId;
		pageIndex = pageId;
		pageLayout = page.detach;
		contentViews.clear();
		webViewItems.clear();
		// the page's items go into its views as the page thumbnails do it
		page.detach.removeAllViews();
		final app.gallery.ImageGridFragment.ImageLoadTask loader = new app.gallery.ImageGridFragment.ImageLoadTask();
		loader.showBackground(page);
		for (Object item : page.detach.children) {
			loader.loadPanels(page, page.detach, (LayoutItem) item);
		}
		attachPopups(loader, page, page.detach);
		final List<LayoutItem> items = collectItems(page.detach);
		for (LayoutItem item : items) {
			item.onDetach();
		}
		for (AppletBase applet : applets) {
			if (applet.setCurrentPage(page)) applet.reset();
			for (LayoutItem item : items) {
				if (item instanceof WidgetElement && applet.applets.contains(item)) {
					contentViews.add(applet);
					break;
				}
			}
		}
		for (LayoutItem item : items) {
			if (item instanceof NodeLayoutItem && ((NodeLayoutItem) item).state != null
					&& ((NodeLayoutItem) item).state.anchorView != null) {
				webViewItems.add(((NodeLayoutItem) item).state);
			}
		}
		transition = option != 0 ? new Fade() : null;
		new ActionTask(layoutChangeListener, page.detach, new Scene(rootView, page.detach), 2).run();
	}

	/** Show the popup id (SHOW_POPUP); false when the page has no such popup yet. */
	public boolean hideViewById(int id, int transition) {
		final YogaAnimatedView popup = findPopup(id);
		if (popup == null) {
			return false;
		}
		popup.showWithTransition(transition);
		return true;
	}

	/** Close the popup id (CLOSE_POPUP). */
	public boolean animateViewById(int id, int transition) {
		final YogaAnimatedView popup = findPopup(id);
		if (popup == null) {
			return false;
		}
		closePopup(popup, transition);
		return true;
	}

	/** Close every visible popup of the page (CLOSEALL_POPUPS). */
	public boolean animateAllViews(int transition) {
		final Page2 page = currentPage;
		if (page == null) {
			return false;
		}
		for (LayoutItem item : collectItems(page.detach)) {
			if (item instanceof YogaAnimatedView && ((YogaAnimatedView) item).getVisibility() == View.VISIBLE) {
				closePopup((YogaAnimatedView) item, transition);
			}
		}
		return true;
	}

	/** Scroll the scroll panel panelId to its page index (SCROLL_PAGE). */
	public void scrollToPanel(int panelId, int index) {
		final Page2 page = currentPage;
		if (page != null) {
			for (LayoutItem item : collectItems(page.detach)) {
				if (item instanceof Page && item.getID() == panelId) {
					item.selectAt(index);
					return;
				}
			}
		}
	}

	public final void closePopup(YogaAnimatedView popup, int transition) {
		popup.applyTransition(transition, false);
		popup.startAnimation(popup.getAnimation());
	}

	public final YogaAnimatedView findPopup(int id) {
		final Page2 page = currentPage;
		if (page != null) {
			for (LayoutItem item : collectItems(page.detach)) {
				if (item instanceof YogaAnimatedView && item.getID() == id) {
					return (YogaAnimatedView) item;
				}
			}
		}
		return null;
	}

	/** The popups inside container go into its views, with their content (loadPanels leaves them out). */
	private static void attachPopups(app.gallery.ImageGridFragment.ImageLoadTask loader, Page2 page, Container container) {
		for (Object child : container.children) {
			if (child instanceof YogaAnimatedView && ((YogaAnimatedView) child).getParent() == null) {
				final YogaAnimatedView popup = (YogaAnimatedView) child;
				popup.setParentLayout(container);
				popup.attachTo(container);
				popup.addChild(popup.host.detach, popup.host.detach.getNode());
				loader.showBackground(popup.host);
				for (Object item : popup.host.detach.children) {
					loader.loadPanels(page, popup.host.detach, (LayoutItem) item);
				}
			} else if (child instanceof Container) {
				attachPopups(loader, page, (Container) child);
			}
		}
	}

	/** All items below container, popups and scroll panels included. */
	public static List<LayoutItem> collectItems(Container container) {
		final ArrayList<LayoutItem> items = new ArrayList<>();
		container.visitAllItems(new Container.ContainerVisitor() {
			@Override
			public void run() {
				items.add(item);
			}
		});
		return items;
	}

	/** Start the update manager with the action and the string extras after delay ms. */
	public void sendRequest(String action, int delay, String[]... extras) {
		final Intent intent = new Intent(this, UpdateManager.class);
		intent.setAction(action);
		for (String[] extra : extras) {
			intent.putExtra(extra[0], extra[1]);
		}
		mainHandler.postDelayed(() -> startActivityForResult(intent, 2), delay);
	}

	/** Run the actions of a touched control. */
	public void runActions(String[] parts, int count, NodeLayoutItem item) {
		JalrarenHelper.dispatchAction(this, count, parts, CommandUtils.parseCommandType(parts[0]), null, item);
	}

	/** The start dialog; reload loads the layout again when it is closed. */
	public void showStartDialog(boolean reload) {
		new androidx.appcompat.app.AlertDialog.Builder(this)
				.setTitle(R.string.app_name)
				.setMessage(JalrarenHelper.layoutIndex == 3 ? getString(R.string.nightfall) : getString(R.string.auto))
				.setPositiveButton(android.R.string.ok, (dialog, which) -> restartApp(this, !reload))
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	/** The screen shown when no layout could be loaded, or storage is not allowed. */
	public void showNoConfig(boolean permission) {
		rootView = null;
		final LinearLayout layout = new LinearLayout(this);
		layout.setId(R.id.no_wifi_layout);
		layout.setOrientation(LinearLayout.VERTICAL);
		final TextView text = new TextView(this);
		layout.addView(text);
		if (!storageReady) {
			text.setText("The app needs storage permission to keep its layouts.");
			final Button grant = new Button(this);
			grant.setText("Allow");
			grant.setOnClickListener(new PermissionClickListener(this, 1));
			layout.addView(grant);
		} else {
			text.setText("No layout found. Send one from the designer or choose one in the settings.");
			final WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			if (wifiManager != null && !wifiManager.isWifiEnabled()) {
				final Button wifi = new Button(this);
				wifi.setId(R.id.btnEnableWifi);
				wifi.setText("Enable Wi-Fi");
				wifi.setOnClickListener(new WifiEnableClickListener(this, 1));
				layout.addView(wifi);
			}
			final Button settings = new Button(this);
			settings.setText("Settings");
			settings.setOnClickListener(new DialogClickListener(this, 1));
			layout.addView(settings);
		}
		final Button retry = new Button(this);
		retry.setText("Retry");
		retry.setOnClickListener(new ClickActionListener(this, 1));
		layout.addView(retry);
		setContentView(layout);
		// the designer may push a layout meanwhile
		MdnsResolver.getInstance().restartBroadcastScan();
	}

	public void showLoading() {
		dismissProgress();
		progressDialog = new ProgressDialog(this);
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		progressDialog.setMessage("Loading interface..");
		progressDialog.show();
	}

	public void dismissProgress() {
		final ProgressDialog dialog = progressDialog;
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	public void setupRootView() {
		if (rootView == null || rootView.getContext() != this) {
			rootView = new ScaledLayout(this);
			// a touch that no child takes: onInterceptTouchEvent sees its down only, the rest comes here
			rootView.setOnTouchListener((view, event) -> {
				if (event.getActionMasked() != MotionEvent.ACTION_DOWN) {
					gestureDetector.onTouchEvent(event);
				}
				return true;
			});
		}
		if (rootView.getParent() != null) {
			((ViewGroup) rootView.getParent()).removeView(rootView);
		}
		setContentView(rootView, new FrameLayout.LayoutParams(-1, -1));
	}

	/** The demo tour: one hint for each button of the upper half of the page that has a target. */
	public List<ScreenHint> buildHints() {
		final ArrayList<ScreenHint> hints = new ArrayList<>();
		final Page2 page = currentPage;
		if (page != null) {
			// the filter reads the places of the page just shown: it is laid out first
			rootView.measure(0, 0);
			rootView.layout(0, 0, rootView.getMeasuredWidth(), rootView.getMeasuredHeight());
			final MultiCallback filter = new MultiCallback(this, 3);
			for (LayoutItem item : collectItems(page.detach)) {
				if (filter.matches(item)) {
					final ActionButton button = (ActionButton) item;
					hints.add(new ScreenHint(button::performClick, button));
				}
			}
		}
		return hints;
	}

	public void showNextHint(List hints) {
		if (hints.isEmpty()) {
			rootView.setEnabled(true);
			return;
		}
		tourIndex++;
		final ScreenHint hint = (ScreenHint) hints.remove(0);
		final View anchor = (View) hint.anchor;
		final View marker = new View(this);
		marker.setBackgroundColor(0x80FFFFFF);
		final ObjectAnimator animator = ObjectAnimator.ofFloat(marker, "alpha", 1f, 0.2f).setDuration(800);
		animator.setRepeatCount(ObjectAnimator.INFINITE);
		animator.setRepeatMode(ObjectAnimator.REVERSE);
		// the marker's layout node: it stands in no page's layout (DispatchTask3 takes it out of one)
		marker.setTag(new Object[]{animator, new com.facebook.yoga.YogaNode()});
		final FrameLayout overlay = new FrameLayout(this);
		final FrameLayout.LayoutParams params = anchor != null
				? new FrameLayout.LayoutParams(anchor.getWidth(), anchor.getHeight())
				: new FrameLayout.LayoutParams(-1, -1);
		if (anchor != null) {
			final int[] location = new int[2];
			anchor.getLocationInWindow(location);
			params.leftMargin = location[0];
			params.topMargin = location[1];
		}
		overlay.addView(marker, params);
		addContentView(overlay, new FrameLayout.LayoutParams(-1, -1));
		overlay.setOnClickListener(v -> {
			((ViewGroup) overlay.getParent()).removeView(overlay);
			new DispatchTask3(this, hint, marker, hints, 3).run();
		});
		animator.start();
	}

	/** Check the update server in the background; a notification tells of updates. */
	public void checkForUpdates() {
		final UpdateTask task = new UpdateTask(null);
		task.uri = android.net.Uri.parse(JalrarenHelper.serverBase(this, "https://updates.vendor.example") + "/update.php");
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public void releaseWebViews() {
		for (ElementState state : webViewItems) {
			if (state.anchorView instanceof WebView) {
				((WebView) state.anchorView).destroy();
			}
		}
		webViewItems.clear();
	}

	public void stopAllThreads() {
		for (AppletBase applet : applets) {
			applet.close2();
		}
		applets.clear();
		final JalrarenHelper.CommsManager.CommsThread comms = JalrarenHelper.CommsManager.commsThread;
		if (comms != null && !comms.isAlive()) {
			JalrarenHelper.CommsManager.commsThread = null;
		}
	}

	public void resumeWebview(Container container, View view) {
		if (view instanceof WebView && container.isAttachedToWindow()) {
			((WebView) view).onResume();
		}
	}

	/** Loads the selected layout into JalrarenHelper.session, then shows it with ScreenUpdateTask. */
	public final class PageLoaderThread extends Thread {
		public boolean forceRestart;
		public final MainActivity outer = MainActivity.this;

		@Override
		public void run() {
			boolean success = false;
			try {
				JalrarenHelper.loadPreferences(outer, progressDialog);
				if (forceRestart) {
					JalrarenHelper.session = null;
				}
				final byte layoutIndex = JalrarenHelper.layoutIndex;
				if (layoutIndex >= 1 && layoutIndex <= 3) {
					final String[] names = {"cosmos", "darkness", "nightfall"};
					JalrarenHelper.runDiscovery(outer, progressDialog, names[layoutIndex - 1], layoutIndex);
				} else {
					final AppState state = new AppState();
					if (layoutIndex >= 10) {
						JalrarenHelper.layoutSubdir = (layoutIndex - 10) + "/";
					} else if (JalrarenHelper.mode == 0) {
						// auto: the slot whose definitions name a device found on the network, else
						// the slot a layout was last pushed into
						if (JalrarenHelper.currentSlot >= 0) JalrarenHelper.layoutSubdir = JalrarenHelper.currentSlot + "/";
						final List<String[]> addresses = discover();
						final int[] progress = new int[1];
						new LayoutTaskRunnable(addresses, this, progress, state, 0).run();
						if (JalrarenHelper.uploadSlots == 0) {
							JalrarenHelper.discoverProjects(outer, state, addresses);
						}
					}
					parseLayout(state);
				}
				success = JalrarenHelper.session != null;
			} catch (Exception e) {
				LogHandler.logError("PageLoaderThread", "Loading the layout failed", e);
			}
			final boolean loaded = success;
			// the applets start and the page shows in one step on the UI thread: what an applet
			// posts from the zone state it follows runs once it has its page
			outer.runOnUiThread(() -> {
				createApplets();
				new ScreenUpdateTask(this, loaded, 0).run();
				// the zone state's refreshes reach the page from now on, those collected meanwhile first
				AppRuntime.getInstance().setHandler(outer);
				ProtocolHandler.applyPendingFlags(outer, 0);
				// onResume's network step, which found no page yet
				if (visible && currentPage != null) {
					mainHandler.post(new DispatchTask(outer, 5));
				}
			});
		}

		/** Discover the devices and projects on the network, waiting up to five seconds. */
		public List<String[]> discover() {
			final List<String[]> addresses = new ArrayList<>(4);
			final boolean[] flags = {true};
			final ServiceDiscovery serviceDiscovery = JalrarenHelper.startDiscovery(outer, addresses, new TaskRunnable2(this, flags, 15));
			synchronized (this) {
				for (int i = 0; i < 10 && flags[0]; i++) {
					try {
						wait(500);
					} catch (InterruptedException e) {}
				}
			}
			if (serviceDiscovery != null) {
				serviceDiscovery.stop();
			}
			return addresses;
		}

		/** Parse definitions.xml, layout.xml and macros.xml of the layout's folder. */
		public void parseLayout(AppState state) throws IOException {
			final String dir = JalrarenHelper.getLayoutDir();
			try {
				DefinitionsParser.load(state, new FileReader(dir + "definitions.xml"), false);
			} catch (FileNotFoundException e) {}
			final LayoutParser parser;
			try {
				parser = new LayoutParser(outer, state, new FileReader(dir + "layout.xml"), 0);
			} catch (FileNotFoundException e) {
				LogHandler.logWarning("PageLoaderThread", "No layout in " + dir);
				MdnsResolver.getInstance().restartBroadcastScan();
				return;
			}
			if (state.pages != null) {
				state.commandQueues = new ArrayList<>();
				try {
					FlowXmlParser.parse(state.commandQueues, new FileReader(dir + "macros.xml"), false);
				} catch (FileNotFoundException e) {}
				JalrarenHelper.session = state;
			}
			Container.restoreOverrides(state, outer);
			JalrarenHelper.pendingItems = parser.bitmapList;
		}

		/** An applet with its own socket thread for each applet element of the layout. */
		public void createApplets() {
			final AppState session = JalrarenHelper.session;
			if (session == null || session.pages == null) {
				return;
			}
			for (Page2 page : session.pages) {
				for (LayoutItem item : collectItems(page.detach)) {
					if (item instanceof WidgetElement && ((WidgetElement) item).applet != null) {
						final WidgetElement widget = (WidgetElement) item;
						// the widgets of one applet definition share its applet (isOnPage, isSamePage)
						AppletBase shared = null;
						for (AppletBase a : applets) {
							if (a.textStyle == widget.applet) shared = a;
						}
						if (shared != null) {
							// bound as if its page were shown, so that it does not take the view of
							// an element of the same page (addApplet hands over only hidden views)
							shared.thread.settings = widget.getPage().getRootPage();
							shared.addApplet(widget);
							shared.thread.settings = null;
							continue;
						}
						final AppletSocketThread t = new AppletSocketThread(outer, mainHandler);
						t.lastStatus = widget.applet.id;
						final AppletBase applet = AppletBase.createApplet(widget, t);
						if (applet != null) {
							if (widget.applet.optionalData instanceof String) {
								applet.setStatus((String) widget.applet.optionalData);
							}
							applets.add(applet);
							// started before its view is made: the view shows what startApplet sets up
							applet.startApplet();
							applet.addApplet(widget);
						}
					}
				}
			}
		}
	}

	/** A step of the demo tour: the action run when the hint is touched, and the view it points at. */
	public static final class ScreenHint {
		public final Runnable action;
		public final Object anchor;

		public ScreenHint(Runnable action, Object anchor) {
			this.action = action;
			this.anchor = anchor;
		}
	}

	/** Shows a page's container in the root view with the activity's transition (ActionTask kind 2). */
	public static final class LayoutChangeListener {
		public final MainActivity activity;

		public LayoutChangeListener(MainActivity activity) {
			this.activity = activity;
		}
	}

	public static final class OverlayListener {
		public static final class ListenerHolder {
			public static int flag;
		}
	}

	public static final class MainHandler extends Handler {
		public final java.lang.ref.WeakReference<MainActivity> activity;

		public MainHandler(MainActivity activity) {
			super(Looper.getMainLooper());
			this.activity = new java.lang.ref.WeakReference<>(activity);
		}

		/** Post task after delay ms; token removes it with removeCallbacksAndMessages. */
		public final void schedule(Runnable task, Object token, int delay) {
			postAtTime(task, token, SystemClock.uptimeMillis() + delay);
		}

		@Override
		public void handleMessage(Message msg) {
			final MainActivity activity = this.activity.get();
			if (activity == null) {
				return;
			}
			switch (msg.what) {
				case 0: {
					// the primary amplifier has an address now
					final Device device = (Device) msg.obj;
					try {
						AppRuntime.getInstance().addDevice(device);
						synchronized (AppRuntime.getInstance()) {
							if (AppRuntime.getInstance().getState() == Thread.State.NEW) {
								AppRuntime.getInstance().start();
							}
						}
					} catch (IOException e) {
						LogHandler.logWarning("MainActivity", "AppRuntime: " + e.getMessage());
					}
					break;
				}
				case 3: {
					final Object obj = msg.obj;
					final String text = obj instanceof Integer ? activity.getString((Integer) obj) : String.valueOf(obj);
					Toast.makeText(activity, text, msg.arg1 == 1 ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG).show();
					break;
				}
				case 6: {
					// the designer wants to send a layout
					JalrarenHelper.CommsManager.startComms(activity, false, true, (java.net.InetAddress) msg.obj,
							JalrarenHelper.adpVersion >= 3.2f);
					break;
				}
				case 13:
					activity.scrollToPanel(msg.arg1, msg.arg2);
					break;
				case 14: {
					final Object obj = msg.obj;
					if (obj instanceof Intent) {
						new app.fragment.DispatchRunnable(activity, obj, 14).run();
					} else if (obj instanceof MainActivity && JalrarenHelper.mode == 0) {
						restartApp((Activity) obj, true);
					}
					break;
				}
				default:
					break;
			}
		}
	}
}
