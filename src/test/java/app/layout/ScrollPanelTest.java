package app.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import app.logging.AppRuntime;
import app.logging.ZoneManager;

import com.jalraren.mobile.MainActivity;
import com.jalraren.mobile.PageHarness;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.AxAmplifier;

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
        ZoneManager.reset();
        try (AxAmplifier amp = new AxAmplifier("00112233-4455-6677-8899-aabbccddeeff")) {
            MainActivity activity = Screen.start(PageHarness.DEFINITIONS.replace("</DEFINITIONS>", "<AXIUMDEVICE>00112233-4455-6677-8899-aabbccddeeff"
                    + "<AXIUMAMPSTACK></AXIUMAMPSTACK><ID>0</ID><NAME>Amp</NAME><PORT>" + amp.port() + "</PORT><IP_ADDRESS>127.0.0.1</IP_ADDRESS></AXIUMDEVICE></DEFINITIONS>"), LAYOUT);
            // as AmpControlTest.start: the amp thread waiting since an earlier amp went away is woken
            if (AppRuntime.getInstance().getState() == Thread.State.WAITING)
                AppRuntime.getInstance().wake();
            PagingScrollView panel = (PagingScrollView) activity.findViewById(8 + 393210);
            // the amp's own zone 0, then a unit serving zones 3 and 5 joins its link; the last button fills up to 8
            amp.add(new AxAmplifier.Unit(2, 0x0084, "0a0b0c0d-1111-2222-3333-444455556666", new int[] {3, 5}));
            Screen.waitFor(() -> List.of(3, 5, 0, -1, -1, -1, -1, -1).equals(shown(panel)));
        }
    }

    /** The zones of the copies the panel shows. */
    static List<Integer> shown(PagingScrollView panel) {
        List<Integer> zones = new ArrayList<>();
        for (int i = 0; i < panel.contents.detach.getChildCount(); i++)
            zones.add(((LayoutItem) panel.contents.detach.getChildAt(i)).getZone());
        return zones;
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
