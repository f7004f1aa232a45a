/*
 * Builds an IntegraReceiver page from a layout and drives it with an eISCP receiver on a local
 * port. The test waits for the now-playing title from the receiver's answers. It then taps TOP to
 * list the network sources and checks the rows. DOWN moves the selection, and SELECT plays the
 * chosen item. The tapped buttons reach the receiver, and its replies come back onto the page's
 * views. That is why each step is awaited before its assertions.
 */
package com.jalraren.mobile.Applets.Impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.view.View;
import android.widget.TextView;

import com.jalraren.mobile.MainActivity;
import com.jalraren.mobile.PageHarness;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.IscpReceiver;

/** The IntegraReceiver applet as a layout makes it, against a receiver stand-in on its eISCP port. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp")
public class IntegraReceiverTest {
    MainActivity activity;

    @After
    public void stop() {
        // activity stays null when AppletHost.start throws, so there is nothing to stop.
        if (activity != null) activity.stopAllThreads();
    }

    /**
     * Each button uses its code as both ID and CLASS; it sits at TOP 410, below the applet's
     * 400-pixel height. APPLET 1 binds it to the layout's applet.
     */
    static String button(int code, int left) {
        return "<BUTTON><ID>" + code + "</ID><LEFT>" + left + "</LEFT><TOP>410</TOP><WIDTH>60</WIDTH><HEIGHT>60</HEIGHT><ZONE>0</ZONE><CLASS>" + code
                + "</CLASS><APPLET>1</APPLET></BUTTON>";
    }

    static String text(View view) {
        // A missing view reads as "", so awaits can poll before the rows exist without a
        // NullPointerException.
        return view == null ? "" : ((TextView) view).getText().toString();
    }

    void tap(int code) {
        // Looks the button up by its code on the live page, then presses it as a touch would.
        PageHarness.press(activity, AppletHost.button(activity, code));
    }

    /**
     * The longer timeout covers the layout start-up plus three round trips to the receiver.
     */
    @Test(timeout = 120000)
    public void showsTheReceiversListAndWhatPlays() throws Exception {
        try (IscpReceiver receiver = new IscpReceiver()) {
            activity = AppletHost.start("<AXIUMDEVICE><ID>0</ID><NAME>Receiver</NAME><DEVICE>2</DEVICE><URL>http://127.0.0.1/</URL><PORT>"
                    + receiver.port() + "</PORT></AXIUMDEVICE>",
                    "<LAYOUT><APPLET><ID>1</ID><APPLETCLASS>IntegraReceiver</APPLETCLASS><OPTIONAL_DATA>00FF00</OPTIONAL_DATA><DEVICE>0</DEVICE>"
                    + "<TEXT FONT_SIZE=\"14\"/></APPLET><PAGE><ID>1</ID><ZONE>0</ZONE><APPLET><ID>1</ID><EXTENDER>0</EXTENDER><LEFT>0</LEFT>"
                    + "<TOP>0</TOP><WIDTH>480</WIDTH><HEIGHT>400</HEIGHT></APPLET>" + button(10007, 0) + button(10008, 100) + button(10010, 200)
                    + "</PAGE></LAYOUT>");
            IntegraReceiver integra = AppletHost.applet(activity, IntegraReceiver.class);
            // The first applet element's view is cast to IntegraRow, the page type whose track
            // views the checks read.
            IntegraReceiver.IntegraRow page = (IntegraReceiver.IntegraRow) integra.applets.iterator().next().view;
            // Queries to the receiver start only once a controller is added, so the title await
            // comes after this.
            AppletHost.addController();
            // the receiver's answers to the queries: what plays
            AppletHost.await(() -> text(page.trackLayout.titleView).equals("Song A"));

            // TOP: its list's title and rows, an icon on those that open (folder, playlist)
            tap(10010);
            // Row 3 filled means the whole list has arrived, so rows 0 to 2 can be asserted
            // without waiting.
            AppletHost.await(() -> text(page.trackContainer.getChildAt(3)).equals("Search"));
            assertEquals("NET", text(page.textView));
            assertEquals("Music Server", text(page.trackContainer.getChildAt(0)));
            // Compound drawable index 2 is the right-hand drawable. Row 2 carries the opening
            // icon, and row 1 must have none.
            assertNotNull(((TextView) page.trackContainer.getChildAt(2)).getCompoundDrawables()[2]);
            assertNull(((TextView) page.trackContainer.getChildAt(1)).getCompoundDrawables()[2]);

            // DOWN moves the receiver's cursor; SELECT plays the item under it, which the page shows
            tap(10007);
            // Both conditions together show the selection moved from row 0 to row 1, not merely
            // added.
            AppletHost.await(() -> page.trackContainer.getChildAt(1).isSelected() && !page.trackContainer.getChildAt(0).isSelected());
            tap(10008);
            AppletHost.await(() -> text(page.trackLayout.titleView).equals("Radio One"));
            // Same instance, not equal content: the receiver's playing item must be its radio
            // object.
            assertSame(receiver.radio, receiver.playing);
            // Once an item plays, the list rows are cleared.
            assertEquals(0, page.trackContainer.getChildCount());
        }
    }
}
