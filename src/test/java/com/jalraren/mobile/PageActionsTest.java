package com.jalraren.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;

import app.action.CredentialWebViewClient;
import app.action.SoundTouchListener;

import app.core.CommandUtils;
import app.layout.NodeLayoutItem;
import app.layout.Page2;
import app.layout.YogaAnimatedView;
import app.logging.ZoneManager;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowView;

/**
 * A shown page's web views, and the link actions run on it: go to a page, popups, open a URL or an
 * app. An action string
 * is split by JalrarenHelper.pattern, which is blank in this copy, so the actions enter at
 * JalrarenHelper.dispatchAction with the tokens the split gives: the word, then its arguments.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp")
public class PageActionsTest {
    static final String LAYOUT = "<LAYOUT>"
            + "<POPUP><ID>5</ID><WIDTH>200</WIDTH><HEIGHT>100</HEIGHT>"
            + "<BUTTON><ID>9</ID><LEFT>0</LEFT><TOP>0</TOP><WIDTH>80</WIDTH><HEIGHT>40</HEIGHT><TEXT>Close</TEXT></BUTTON></POPUP>"
            + "<PAGE><ID>1</ID><BUTTON><ID>1</ID><LEFT>20</LEFT><TOP>20</TOP><WIDTH>200</WIDTH><HEIGHT>80</HEIGHT><TEXT>One</TEXT></BUTTON>"
            + "<POPUP><ID>5</ID><MODE>1</MODE><LEFT>10</LEFT><TOP>300</TOP></POPUP></PAGE>"
            + "<PAGE><ID>2</ID><BUTTON><ID>2</ID><LEFT>20</LEFT><TOP>20</TOP><WIDTH>200</WIDTH><HEIGHT>80</HEIGHT><TEXT>Two</TEXT></BUTTON></PAGE>"
            + "</LAYOUT>";

    @After
    public void plainAnimations() {
        ShadowView.setUseRealViewAnimations(false);
    }

    private static void run(MainActivity activity, String... tokens) {
        String[] data = new String[5];
        System.arraycopy(tokens, 0, data, 0, tokens.length);
        JalrarenHelper.dispatchAction(activity, tokens.length, data, CommandUtils.parseCommandType(tokens[0]), null, null);
    }

    @Test(timeout = 120000)
    public void navigatePageShowsThatPageAndBackReturns() throws Exception {
        MainActivity activity = PageHarness.start(LAYOUT);
        Page2 first = activity.currentPage;
        assertEquals(1, activity.currentPageId);
        run(activity, "NAVIGATE_PAGE", "2", "0");
        PageHarness.idle();
        assertEquals(2, activity.currentPageId);
        assertSame(activity.currentPage.detach, MainActivity.rootView.getChildAt(0));
        assertEquals(1, MainActivity.rootView.getChildCount());
        // a page missing from the layout changes nothing
        run(activity, "NAVIGATE_PAGE", "7", "0");
        assertEquals(2, activity.currentPageId);
        activity.onBackPressed();
        PageHarness.idle();
        assertSame(first, activity.currentPage);
        assertSame(first.detach, MainActivity.rootView.getChildAt(0));
    }

    /** A swipe on an empty part of the page starts the page's swipe action, whose string stops at the blank pattern (which throws). */
    @Test(timeout = 120000)
    public void swipeOnAnEmptyPartOfThePageStartsItsSwipeAction() throws Exception {
        MainActivity activity = PageHarness.start(LAYOUT.replace("<PAGE><ID>1</ID>", "<PAGE><ID>1</ID><SWIPE_LEFT>NAVIGATE_PAGE|2|0</SWIPE_LEFT>"));
        // the page has no action for a swipe to the right
        PageHarness.drag(activity, activity.currentPage.detach, 50, 600, 400, 600, 5);
        assertThrows(IndexOutOfBoundsException.class, () -> PageHarness.drag(activity, activity.currentPage.detach, 400, 600, 50, 600, 5));
    }

    @Test(timeout = 120000)
    public void theHomePageShowsFirstAndItsZoneIsTheCurrentZone() throws Exception {
        // HOMEPAGE 1, the second page of the file
        MainActivity activity = PageHarness.start("<LAYOUT><PAGE><ID>2</ID><ZONE>4</ZONE></PAGE><PAGE><ID>1</ID><ZONE>9</ZONE></PAGE></LAYOUT>");
        assertEquals(1, activity.currentPageId);
        assertEquals(9, ZoneManager.getInstance().currentZone);
        assertEquals(9, ZoneManager.getInstance().lastZone);
    }

    @Test(timeout = 120000)
    public void popupsCloseShowAndCloseAllWithTheirTransitions() throws Exception {
        ShadowView.setUseRealViewAnimations(true);
        MainActivity activity = PageHarness.start(LAYOUT);
        YogaAnimatedView popup = activity.findPopup(5);
        // slide out downwards
        run(activity, "CLOSE_POPUP", "5", "3");
        PageHarness.frames(activity, 600);
        assertFalse(popup.getVisibility() == View.VISIBLE);
        // dissolve in: invisible until its animation starts, visible after
        run(activity, "SHOW_POPUP", "5", "1");
        assertEquals(View.INVISIBLE, popup.getVisibility());
        PageHarness.frames(activity, 600);
        assertEquals(View.VISIBLE, popup.getVisibility());
        assertFalse(popup.getAnimating());
        assertEquals(0, MainActivity.animationCount);
        // zoom out of every open popup
        run(activity, "CLOSEALL_POPUPS", "2");
        PageHarness.frames(activity, 600);
        assertFalse(popup.getVisibility() == View.VISIBLE);
        assertEquals(0, MainActivity.animationCount);
        // an unknown transition shows it at once
        run(activity, "SHOW_POPUP", "5", "11");
        assertEquals(View.VISIBLE, popup.getVisibility());
    }

    @Test(timeout = 120000)
    public void webViewsShowTheirSitesInThePage() throws Exception {
        MainActivity activity = PageHarness.start("<LAYOUT>"
                + "<WEBVIEW><ID>3</ID><URL>http://viewer:secret@127.0.0.1:8080/cam.html</URL></WEBVIEW>"
                + "<WEBVIEW><ID>4</ID><URL>http://127.0.0.1:8080/weather.html</URL><PRESSUPACTION>x</PRESSUPACTION><REFRESH_TIME>2</REFRESH_TIME></WEBVIEW>"
                + "<PAGE><ID>1</ID><WEBVIEW><ID>3</ID><LEFT>20</LEFT><TOP>300</TOP><WIDTH>400</WIDTH><HEIGHT>200</HEIGHT></WEBVIEW>"
                + "<WEBVIEW><ID>4</ID><LEFT>20</LEFT><TOP>520</TOP><WIDTH>400</WIDTH><HEIGHT>200</HEIGHT></WEBVIEW></PAGE></LAYOUT>");
        NodeLayoutItem cameraItem = (NodeLayoutItem) activity.currentPage.detach.children.get(0);
        WebView camera = (WebView) cameraItem.state.anchorView;
        WebView weather = (WebView) ((NodeLayoutItem) activity.currentPage.detach.children.get(1)).state.anchorView;
        // in the page where Yoga puts it (a web view under Robolectric keeps no frame of its own)
        assertSame(activity.currentPage.detach, camera.getParent());
        assertSame(camera, cameraItem.node.getData());
        assertEquals(20, cameraItem.node.getLayoutX(), 0);
        assertEquals(300, cameraItem.node.getLayoutY(), 0);
        assertEquals("http://viewer:secret@127.0.0.1:8080/cam.html", shadowOf(camera).getLastLoadedUrl());
        // the user and password of the URL answer the site's login
        assertArrayEquals(new String[]{"viewer", "secret"}, ((CredentialWebViewClient) shadowOf(camera).getWebViewClient()).credentials);
        // that site's alone: another host asking for a login is refused
        final String[] answer = new String[1];
        HttpAuthHandler login = new HttpAuthHandler() {
            @Override
            public void proceed(String user, String password) {
                answer[0] = user + ":" + password;
            }

            @Override
            public void cancel() {
                answer[0] = "cancelled";
            }
        };
        shadowOf(camera).getWebViewClient().onReceivedHttpAuthRequest(camera, login, "127.0.0.1", "Camera");
        assertEquals("viewer:secret", answer[0]);
        shadowOf(camera).getWebViewClient().onReceivedHttpAuthRequest(camera, login, "weather.example", "Weather");
        assertEquals("cancelled", answer[0]);
        assertNull(shadowOf(camera).getOnTouchListener());
        // a web view with a press action runs it on touch
        assertEquals("http://127.0.0.1:8080/weather.html", shadowOf(weather).getLastLoadedUrl());
        assertTrue(shadowOf(weather).getOnTouchListener() instanceof SoundTouchListener);
        // one with a refresh time loads its page again every that many seconds
        PageHarness.pass(4100);
        assertEquals(2, shadowOf(weather).getReloadInvocations());
        assertEquals(0, shadowOf(camera).getReloadInvocations());
    }

    @Test(timeout = 120000)
    public void openUrlViewsTheAddressOrLaunchesTheApp() throws Exception {
        MainActivity activity = PageHarness.start(LAYOUT);
        run(activity, "OPEN_URL", "http://127.0.0.1:8080/tv");
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("http://127.0.0.1:8080/tv"), view.getData());
        // no scheme: the app of that package is launched, if it is installed
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("org.example.player");
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "org.example.player";
        info.activityInfo.name = "org.example.player.Main";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(main, info);
        run(activity, "OPEN_URL", "org.example.player");
        Intent launch = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("org.example.player", launch.getComponent().getPackageName());
        run(activity, "OPEN_URL", "org.example.absent");
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test(timeout = 120000)
    public void pageAndPopupShowTheirBackgroundImages() throws Exception {
        File backgrounds = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "0/backgrounds");
        backgrounds.mkdirs();
        for (String[] image : new String[][] {{"page.png", "40"}, {"popup.png", "20"}}) {
            try (FileOutputStream out = new FileOutputStream(new File(backgrounds, image[0]))) {
                Bitmap.createBitmap(Integer.parseInt(image[1]), 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        MainActivity activity = PageHarness.start(LAYOUT.replace("<WIDTH>200</WIDTH><HEIGHT>100</HEIGHT>", "<WIDTH>200</WIDTH><HEIGHT>100</HEIGHT><BACKGROUND>popup.png</BACKGROUND>")
                .replace("<PAGE><ID>1</ID>", "<PAGE><ID>1</ID><BACKGROUND>page.png</BACKGROUND>"));
        assertEquals(40, ((BitmapDrawable) activity.currentPage.detach.getBackground()).getBitmap().getWidth());
        assertEquals(20, ((BitmapDrawable) activity.findPopup(5).host.detach.getBackground()).getBitmap().getWidth());
    }
}
