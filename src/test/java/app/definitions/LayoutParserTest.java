/*
 * Runs LayoutParser over a layout file and inspects the children of the resulting Page2, found by
 * their Android view ids. The parser is built only for its side effect of filling session.pages.
 * Files it loads, such as fonts, are resolved under JalrarenHelper.layoutDir, which each test
 * points at the app's files directory before parsing.
 */
package app.definitions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.action.AppState;
import app.action.LayoutInfo;
import app.layout.ActionButton;
import app.layout.Page2;
import app.layout.SliderView;
import app.layout.TextElement;

import com.jalraren.mobile.JalrarenHelper;

import java.io.File;
import java.io.FileReader;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start's layout (StartExample shows its items): the values the views act on, zone, class,
 * action, colours, alignment and slider mode, land in the fields they read.
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutParserTest {

    // Pixel layouts sort the children by type, so items are looked up by view id.
    private static Object child(Page2 page, int viewId) {
        // Throws AssertionError when no child has the id, so a wrong expected id fails with that
        // id in the message.
        for (Object item : page.detach.children) {
            if (((android.view.View) item).getId() == viewId) return item;
        }
        throw new AssertionError("no child with id " + viewId);
    }

    @Test
    public void valuesLandInTheFieldsTheViewsRead() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Set before parsing because the parser resolves the files it loads under this directory.
        JalrarenHelper.layoutDir = context.getFilesDir() + "/";
        AppState session = new AppState();
        session.sessionHandle = new LayoutInfo();
        File file = new File(LayoutParserTest.class.getResource("/start/0/layout.xml").toURI());
        new LayoutParser(context, session, new FileReader(file), 0);
        Page2 page = session.pages.get(0);
        assertEquals(0, page.selectedIndex);
        assertTrue(page.pendingIds.contains(0));

        // The expected view id is the item's ID plus an offset that depends on the view type:
        // 65535 for this button, 131070 for both sliders and 196605 for the text element.
        ActionButton button = (ActionButton) child(page, 1 + 65535);
        assertEquals(1, button.actionCode);
        assertEquals(0, button.index);
        assertEquals(1, button.sourceCode);
        assertEquals("DELAY", button.actionTarget);
        // 0xFFFFFFFF is -1 as an int, which is opaque white in Android's ARGB colour ints.
        assertEquals(0xFFFFFFFF, button.normalTextColor);
        assertEquals(17, button.borderWidth);

        SliderView slider = (SliderView) child(page, 2 + 131070);
        assertEquals(2, slider.id);
        assertEquals(0, slider.orientation);
        assertEquals(0, slider.controlType);
        assertEquals(0xFF00A0FF, slider.colour);

        assertEquals(3, ((TextElement) child(page, 3 + 196605)).id);

        // MODE 129: vertical, without images
        SliderView vertical = (SliderView) child(page, 4 + 131070);
        assertEquals(4, vertical.id);
        // Orientation 1 here, against 0 for the first slider.
        assertEquals(1, vertical.orientation);
        assertTrue(vertical.thumbLayout);
    }

    /** FONT_STYLE B (bit 1) takes the font's bold file, Face+B.ttf. */
    @Test
    public void boldTextLoadsTheBoldFontFile() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        JalrarenHelper.layoutDir = context.getFilesDir() + "/";
        // Only the file's presence matters; the test checks just that a typeface was set.
        Files.write(new File(JalrarenHelper.layoutDir, "Face+B.ttf").toPath(), new byte[16]);
        AppState session = new AppState();
        session.sessionHandle = new LayoutInfo();
        File layout = new File(JalrarenHelper.layoutDir, "layout.xml");
        // One page with one IMAGE of ID 3 holding the bold TEXT, so it is looked up as a text
        // element at 3 + 196605.
        Files.writeString(layout.toPath(), "<LAYOUT><PAGE><ID>1</ID><IMAGE><ID>3</ID><LEFT>0</LEFT><TOP>0</TOP><WIDTH>300</WIDTH>"
                + "<HEIGHT>40</HEIGHT><TEXT FONT=\"Face\" FONT_STYLE=\"1\">Bold</TEXT></IMAGE></PAGE></LAYOUT>");
        new LayoutParser(context, session, new FileReader(layout), 0);
        assertTrue(((TextElement) child(session.pages.get(0), 3 + 196605)).typeface != null);
    }
}
