package app.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.DragEvent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.jalraren.mobile.MainActivity;
import com.jalraren.mobile.PageHarness;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowView;

/**
 * Touches on the containers of a shown page: gestures that collapse them, groups of buttons
 * hidden and shown, and items a user selects, deletes and keeps deleted. The swipe, pinch and
 * double-tap action strings of a container go through the blank JalrarenHelper.pattern and are
 * not run here.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp")
public class ContainerTouchTest {
    static String button(int id, int left, int top, String extra) {
        return "<BUTTON><ID>" + id + "</ID><LEFT>" + left + "</LEFT><TOP>" + top + "</TOP><WIDTH>100</WIDTH><HEIGHT>50</HEIGHT><TEXT>B" + id + "</TEXT>" + extra + "</BUTTON>";
    }

    static String box(int id, int top, String flags, String content) {
        return "<CONTAINER><ID>" + id + "</ID><YGNODE><size width=\"300\" height=\"200\"/><position Left=\"0\" Top=\"" + top + "\" Type=\"1\"/></YGNODE>"
                + "<ATTRIBUTES><collapse height=\"60\" heightU=\"1\" flags=\"" + flags + "\"/></ATTRIBUTES>" + content + "</CONTAINER>";
    }

    // show_hide_flags 4: shown while the container is not collapsed
    static final String FOLLOWS = "<ATTRIBUTES><show_hide_flags>4</show_hide_flags></ATTRIBUTES>";

    static final String GESTURES = "<LAYOUT><PAGE><ID>1</ID><ATTRIBUTES><rounded_corners/></ATTRIBUTES>"
            // 0x8000001: double tap and pinch collapse, spread expands
            + box(5, 100, "134217729", button(51, 10, 100, FOLLOWS))
            // 0x4000001: a single tap collapses and expands
            + box(6, 400, "67108865", button(61, 10, 100, FOLLOWS) + button(62, 150, 100, FOLLOWS))
            + button(70, 350, 20, "<HIDEGROUP>1</HIDEGROUP>")
            + "</PAGE></LAYOUT>";

    @After
    public void plainAnimations() {
        ShadowView.setUseRealViewAnimations(false);
    }

    @Test(timeout = 120000)
    public void doubleTapAndPinchCollapseAContainerAndSpreadExpandsIt() throws Exception {
        MainActivity activity = PageHarness.start(GESTURES);
        View box = activity.findViewById(5 + 262140);
        View follower = activity.findViewById(51 + 65535);
        assertEquals(200, box.getHeight());
        PageHarness.tap(activity, box, 150, 30);
        PageHarness.tap(activity, box, 150, 30);
        PageHarness.pass(600);
        assertEquals(60, box.getHeight());
        assertEquals(View.GONE, follower.getVisibility());
        PageHarness.pinch(activity, box, 150, 30, 100, 250);
        PageHarness.pass(600);
        assertEquals(200, box.getHeight());
        assertEquals(View.VISIBLE, follower.getVisibility());
        PageHarness.pinch(activity, box, 150, 30, 150, 40);
        PageHarness.pass(600);
        assertEquals(60, box.getHeight());
    }

    @Test(timeout = 120000)
    public void groupsOfButtonsHideAndShow() throws Exception {
        MainActivity activity = PageHarness.start(GESTURES);
        // a HIDEGROUP button starts hidden
        assertEquals(View.GONE, activity.findViewById(70 + 65535).getVisibility());
        View box = activity.findViewById(6 + 262140);
        View first = activity.findViewById(61 + 65535), second = activity.findViewById(62 + 65535);
        assertEquals(View.VISIBLE, first.getVisibility());
        PageHarness.tap(activity, box, 150, 30);
        PageHarness.pass(400);
        assertEquals(View.GONE, first.getVisibility());
        assertEquals(View.GONE, second.getVisibility());
        PageHarness.tap(activity, box, 150, 30);
        PageHarness.pass(400);
        assertEquals(View.VISIBLE, first.getVisibility());
        assertEquals(View.VISIBLE, second.getVisibility());
    }

    static String item(int id) {
        // allowed_selection_functions 5: select by long press, delete by swipe; the items are in
        // the order of their z-order
        return "<CONTAINER><ID>" + id + "</ID><YGNODE><size width=\"400\" height=\"80\"/><zorder>" + id + "</zorder></YGNODE>"
                + "<ATTRIBUTES><allowed_selection_functions>5</allowed_selection_functions></ATTRIBUTES>"
                + button(id * 10 + 1, 0, 0, "") + "</CONTAINER>";
    }

    /** A drag event as the system sends it to the window at x, y of view. */
    static void dragEvent(MainActivity activity, View view, int action, float x, float y) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        activity.getWindow().getDecorView().getViewRootImpl().dispatchDragEvent(
                DragEventBuilder.newBuilder().setAction(action).setX(at[0] + x).setY(at[1] + y).setResult(true).build());
        PageHarness.pass(400);
    }

    @Test(timeout = 120000)
    public void anItemDraggedBelowAnotherMovesThereAndStaysAfterARestart() throws Exception {
        // the selected item pulses; its animation runs only when frames are drawn
        ShadowView.setUseRealViewAnimations(true);
        MainActivity activity = PageHarness.start(LIST.replace(item(12), item(12) + item(13)));
        Container first = (Container) activity.findViewById(11 + 262140);
        Container second = (Container) activity.findViewById(12 + 262140);
        assertTrue(first.getTop() < second.getTop());
        long down = android.os.SystemClock.uptimeMillis();
        PageHarness.touch(activity, first, android.view.MotionEvent.ACTION_DOWN, 300, 40, down);
        PageHarness.pass(700);
        PageHarness.touch(activity, first, android.view.MotionEvent.ACTION_UP, 300, 40, down);
        // the selected item dragged by its finger onto the lower half of the next one, and dropped
        PageHarness.drag(activity, first, 300, 40, 300, 140, 10);
        dragEvent(activity, first, DragEvent.ACTION_DRAG_STARTED, 300, 40);
        dragEvent(activity, second, DragEvent.ACTION_DRAG_LOCATION, 300, 60);
        dragEvent(activity, second, DragEvent.ACTION_DROP, 300, 60);
        dragEvent(activity, second, DragEvent.ACTION_DRAG_ENDED, 300, 60);
        assertTrue(second.getTop() < first.getTop());
        // a double tap ends select mode and keeps the order for the next start
        PageHarness.tap(activity, second, 300, 40);
        PageHarness.tap(activity, second, 300, 40);
        MainActivity again = PageHarness.start(LIST.replace(item(12), item(12) + item(13)));
        assertTrue(again.findViewById(12 + 262140).getTop() < again.findViewById(11 + 262140).getTop());
    }

    static final String LIST = "<LAYOUT><PAGE><ID>1</ID>"
            + "<CONTAINER><ID>10</ID><YGNODE><size width=\"400\" height=\"300\"/><position Left=\"0\" Top=\"100\" Type=\"1\"/></YGNODE>"
            + "<ATTRIBUTES><parentage_id>7</parentage_id></ATTRIBUTES>" + item(11) + item(12) + "</CONTAINER></PAGE></LAYOUT>";

    @Test(timeout = 120000)
    public void aDeletedItemStaysDeletedAfterARestart() throws Exception {
        // the selected item pulses; its animation runs only when frames are drawn
        ShadowView.setUseRealViewAnimations(true);
        MainActivity activity = PageHarness.start(LIST);
        Container list = (Container) activity.findViewById(10 + 262140);
        Container first = (Container) activity.findViewById(11 + 262140);
        Container second = (Container) activity.findViewById(12 + 262140);
        // a long press selects the item and puts the list in select mode
        long down = android.os.SystemClock.uptimeMillis();
        PageHarness.touch(activity, first, android.view.MotionEvent.ACTION_DOWN, 300, 40, down);
        PageHarness.pass(700);
        PageHarness.touch(activity, first, android.view.MotionEvent.ACTION_UP, 300, 40, down);
        assertEquals(1, list.attributes.selectMode);
        assertTrue(first.isSelected());
        // a swipe to the left uncovers its delete button, which asks before deleting
        PageHarness.drag(activity, first, 300, 40, 150, 40, 10);
        PageHarness.pass(300);
        assertEquals(first.deleteView.getWidth(), first.deleteView.offset);
        PageHarness.tap(activity, first, first.deleteView.getLeft() + first.deleteView.getWidth() / 2f, 40);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        PageHarness.idle();
        assertEquals(1, list.children.size());
        // a double tap on an item ends select mode and keeps the choice
        PageHarness.tap(activity, second, 300, 40);
        PageHarness.tap(activity, second, 300, 40);
        assertEquals(0, list.attributes.selectMode);
        SharedPreferences overrides = RuntimeEnvironment.getApplication().getSharedPreferences("0::UserInterfaceOverride", 0);
        assertTrue(overrides.getStringSet("ContainersHostingOverrides", null).contains("1:10"));
        assertTrue(new JSONObject(overrides.getString("1:10idOverrides", null)).getInt("11") < 0);
        // the layout loaded again leaves it out
        MainActivity again = PageHarness.start(LIST);
        assertNull(again.findViewById(11 + 262140));
        assertNotNull(again.findViewById(12 + 262140));
    }
}
