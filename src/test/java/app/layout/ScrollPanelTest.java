package app.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import app.device2.Device;
import app.logging.ProtocolHandler;
import app.logging.ZoneManager;

import com.jalraren.mobile.MainActivity;
import com.jalraren.mobile.PageHarness;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Scroll panels of a shown page: paging with snapping, a dynamic panel, a two-axis container. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp")
public class ScrollPanelTest {
    static String button(int id, int left, int top) {
        return "<BUTTON><ID>" + id + "</ID><LEFT>" + left + "</LEFT><TOP>" + top + "</TOP><WIDTH>100</WIDTH><HEIGHT>50</HEIGHT><TEXT>B" + id + "</TEXT></BUTTON>";
    }

    static final String LAYOUT = "<LAYOUT>"
            // three pages of 400 in a 1200 wide panel
            + "<SCROLLPANEL><ID>7</ID><WIDTH>1200</WIDTH><HEIGHT>100</HEIGHT>" + button(11, 0, 0) + button(12, 400, 0) + button(13, 800, 0) + "</SCROLLPANEL>"
            // a dynamic panel: one copy of its first button per zone, its last one fills up to 8
            + "<SCROLLPANEL><ID>8</ID><DYNAMIC>1</DYNAMIC><DYNAMIC_MODE>0</DYNAMIC_MODE><WIDTH>400</WIDTH><HEIGHT>100</HEIGHT>"
            + button(31, 0, 0) + button(32, 200, 0) + "</SCROLLPANEL>"
            + "<PAGE><ID>1</ID>"
            + "<SCROLLPANEL><MODE>128</MODE><ID>7</ID><LEFT>0</LEFT><TOP>100</TOP><WIDTH>400</WIDTH><HEIGHT>100</HEIGHT></SCROLLPANEL>"
            + "<SCROLLPANEL><MODE>0</MODE><ID>8</ID><LEFT>0</LEFT><TOP>220</TOP><WIDTH>400</WIDTH><HEIGHT>100</HEIGHT></SCROLLPANEL>"
            // overflow 2 (scroll): a 900 x 600 container seen through 300 x 200
            + "<CONTAINER><ID>3</ID><YGNODE><size width=\"300\" height=\"200\"/><position Left=\"0\" Top=\"400\" Type=\"1\"/><overflow>2</overflow></YGNODE>"
            + "<CONTAINER><ID>4</ID><YGNODE><size width=\"900\" height=\"600\"/></YGNODE>" + button(21, 0, 0) + button(22, 800, 500) + "</CONTAINER></CONTAINER>"
            + "</PAGE></LAYOUT>";

    @Test(timeout = 120000)
    public void pagingPanelSnapsToTheNearestPageOnRelease() throws Exception {
        MainActivity activity = PageHarness.start(LAYOUT);
        PagingScrollView panel = (PagingScrollView) activity.findViewById(7 + 393210);
        assertEquals(2, panel.lastPage);
        // more than half a page to the left: the next page
        PageHarness.drag(activity, panel, 300, 50, 60, 50, 12);
        PageHarness.pass(400);
        assertEquals(1, panel.currentPage);
        assertEquals(400, panel.getScrollX());
        assertEquals(400, panel.contents.offsetX);
        // less than half a page: back to the same page
        PageHarness.drag(activity, panel, 300, 50, 180, 50, 8);
        PageHarness.pass(400);
        assertEquals(1, panel.currentPage);
        assertEquals(400, panel.getScrollX());
    }

    @Test(timeout = 120000)
    public void dynamicPanelGetsACopyForEachZoneWithAnInput() throws Exception {
        MainActivity activity = PageHarness.start(LAYOUT);
        PagingScrollView panel = (PagingScrollView) activity.findViewById(8 + 393210);
        // the amplifier tells that input 1 plays in zones 0, 3 and 5
        ZoneManager.reset();
        Device amplifier = new Device();
        amplifier.cache.id = 1;
        amplifier.cache.type = 6;
        ProtocolHandler.readMessages(null, Collections.singleton(amplifier), new ByteArrayInputStream("AFFF0001000305\r\n".getBytes()), new byte[64]);
        panel.setScrollMode(0);
        List<Integer> zones = new ArrayList<>();
        for (Object item : panel.contents.detach.children) zones.add(((LayoutItem) item).getZone());
        assertEquals(List.of(3, 5, 0, -1, -1, -1, -1, -1), zones);
        assertTrue(panel.contents.pendingIds.containsAll(List.of(0, 3, 5)));
    }

    @Test(timeout = 120000)
    public void scrollContainerMovesOnBothAxes() throws Exception {
        MainActivity activity = PageHarness.start(LAYOUT);
        ViewGroup frame = (ViewGroup) activity.findViewById(3 + 262140);
        DualAxisScrollView scroll = (DualAxisScrollView) frame.getChildAt(0);
        // the inner container is scrolled by the panel, not laid over it
        assertTrue(activity.findViewById(4 + 262140).getParent().getParent() == scroll);
        PageHarness.drag(activity, scroll, 250, 180, 70, 60, 12);
        PageHarness.pass(1000);
        assertTrue(scroll.getScrollX() > 100);
        assertTrue(scroll.getScrollY() > 60);
        // never past the far corner of the content
        PageHarness.drag(activity, scroll, 290, 190, 10, 10, 12);
        PageHarness.drag(activity, scroll, 290, 190, 10, 10, 12);
        PageHarness.drag(activity, scroll, 290, 190, 10, 10, 12);
        PageHarness.pass(2000);
        assertEquals(600, scroll.getScrollX());
        assertEquals(400, scroll.getScrollY());
    }
}
