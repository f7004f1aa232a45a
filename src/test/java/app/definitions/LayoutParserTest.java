package app.definitions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.action.AppState;
import app.action.LayoutInfo;
import app.layout.ActionButton;
import app.layout.Page2;
import app.layout.SliderView;
import app.layout.TextElement;
import app.layout.VerticalSliderView;

import java.io.File;
import java.io.FileReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Parses the hand-written layout of layout-engine.md 1.8 (a page with a button, two sliders and a
 * text item, long tag names) and checks that each value lands in the field the views read.
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutParserTest {

    private static Page2 parsePage() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AppState session = new AppState();
        session.sessionHandle = new LayoutInfo();
        File file = new File(LayoutParserTest.class.getResource("/layouts/page_button_slider_text.xml").toURI());
        new LayoutParser(context, session, new FileReader(file), 0);
        assertNotNull(session.pages);
        assertEquals(1, session.pages.size());
        return session.pages.get(0);
    }

    // Pixel layouts sort the children by type, so items are looked up by view id.
    private static Object child(Page2 page, int viewId) {
        for (Object item : page.detach.children) {
            if (((android.view.View) item).getId() == viewId) return item;
        }
        throw new AssertionError("no child with id " + viewId);
    }

    @Test
    public void pageButtonSliderAndTextLandInTheModel() throws Exception {
        Page2 page = parsePage();
        assertEquals(1, page.zOrder);
        assertEquals(0, page.selectedIndex);
        assertTrue(page.updatesEnabled);
        assertTrue(page.pendingIds.contains(0));
        assertEquals(4, page.detach.children.size());

        ActionButton button = (ActionButton) child(page, 1 + 65535);
        assertEquals(1, button.actionCode);
        assertEquals(0, button.index);
        assertEquals(1, button.sourceCode);
        assertEquals("Power", button.normalText);
        assertEquals("DELAY", button.actionTarget);
        assertEquals(0xFFFFFFFF, button.normalTextColor);
        assertEquals(17, button.borderWidth);

        SliderView slider = (SliderView) child(page, 2 + 131070);
        assertEquals(2, slider.id);
        assertEquals(0, slider.orientation);
        assertEquals(0, slider.controlType);
        assertEquals(0xFF00A0FF, slider.colour);

        TextElement text = (TextElement) child(page, 3 + 196605);
        assertEquals(3, text.id);
        assertEquals("Hello", text.text);
        assertNotNull(text.label);
    }

    @Test
    public void mode129MakesAVerticalSliderWithoutImages() throws Exception {
        SliderView slider = (SliderView) child(parsePage(), 4 + 131070);
        assertTrue(slider instanceof VerticalSliderView);
        assertEquals(4, slider.id);
        assertEquals(1, slider.orientation);
        assertTrue(slider.thumbLayout);
    }
}
