package app.layout;

import static org.junit.Assert.assertEquals;

import com.jalraren.mobile.MainActivity;
import com.jalraren.mobile.StartExample;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A layout that fits any screen (ORIENTATION -1): the page takes the content view's size, one point
 * is 1/72 inch (here 144 dpi, so 2 pixels), and the page's flex rules place its items.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h800dp-144dpi")
public class PageLayoutTest {

    @Test(timeout = 60000)
    public void flexPageFitsTheScreen() throws Exception {
        StartExample.start("/flexpage/0");
        // 360x720 pixels are 180x360 points; the page's padding is 10 points
        assertEquals(List.of("Container at 0,0 size 360x720",
                // absolute: 10 from the left and the bottom, 100x30
                "  TextElement at 20,640 size 200x60",
                "    AXTextView 'Hello' at 0,0 size 200x60",
                // first in the column, 100% of the inner width, 40 high
                "  ActionButton 'Power' at 20,20 size 320x80",
                // 10 below the button, 50% wide, centred
                "  SliderView at 100,120 size 160x40"),
                StartExample.controls(MainActivity.rootView, "", new ArrayList<>()));
    }
}
