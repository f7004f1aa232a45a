/*
 * Checks that FlexLayout and NodeView place child views where their Yoga nodes put them, with node
 * sizes given in points. Each test builds a tree with addChild, which pairs a view with its node.
 * It then measures and lays out at an exact pixel size through layOut and compares each view's
 * edges with assertBounds. After a node changes, requestLayout is called before the next layOut.
 */
package app.flex;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.view.View;


import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaJustify;
import com.facebook.yoga.YogaNode;
import com.facebook.yoga.YogaPositionType;
import com.facebook.yoga.YogaWrap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.widget.NodeView;

/** A page's items placed by the Yoga stand-in through the flex layout base. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FlexLayoutTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds a fixed-size node in points; on the scaled page each value doubles in pixels.
     */
    private static YogaNode node(float width, float height) {
        YogaNode node = new YogaNode();
        node.setWidth(width);
        node.setHeight(height);
        return node;
    }

    /**
     * EXACTLY specs make the root take the given size. For example, 960 x 640 px at 2 px per point
     * gives the 480 x 320 point page.
     */
    private static void layOut(FlexLayout page, int width, int height) {
        page.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        page.layout(0, 0, width, height);
    }

    /**
     * View edges are relative to the parent, so the label and slider are checked within the row.
     */
    private static void assertBounds(View view, int left, int top, int right, int bottom) {
        assertEquals(left, view.getLeft());
        assertEquals(top, view.getTop());
        assertEquals(right, view.getRight());
        assertEquals(bottom, view.getBottom());
    }

    /** An absolute button, a slider in a 100% row and a centred text item on a 480 x 320 point page at 2 px per point. */
    @Test
    public void placesButtonSliderAndTextOnAScaledPage() {
        // Fixes both scaling factors at 2, so the 100 x 40 point button becomes 200 x 80 px.
        FlexLayout page = new FlexLayout(context, null, 0) {
            @Override
            public float getHorizontalScalingFactor() {
                return 2f;
            }

            @Override
            public float getVerticalScalingFactor() {
                return 2f;
            }
        };
        page.getYogaNode().setWidthPercent(100f);
        page.getYogaNode().setHeightPercent(100f);

        View button = new View(context);
        YogaNode buttonNode = node(100f, 40f);
        buttonNode.setPositionType(YogaPositionType.ABSOLUTE);
        buttonNode.setPosition(YogaEdge.LEFT, 20f);
        buttonNode.setPosition(YogaEdge.TOP, 30f);
        page.addChild(button, buttonNode);

        // the slider sits in a row with 10 points of padding and takes what the row leaves
        NodeView row = new NodeView(context);
        row.getYogaNode().setFlexDirection(YogaFlexDirection.ROW);
        row.getYogaNode().setWidthPercent(100f);
        row.getYogaNode().setPadding(YogaEdge.LEFT, 10f);
        row.getYogaNode().setPadding(YogaEdge.RIGHT, 10f);
        row.getYogaNode().setMargin(YogaEdge.TOP, 100f);
        View label = new View(context);
        row.addChild(label, node(60f, 20f));
        View slider = new View(context);
        YogaNode sliderNode = new YogaNode();
        sliderNode.setFlexGrow(1f);
        sliderNode.setHeight(30f);
        row.addChild(slider, sliderNode);
        page.addChild(row, row.getYogaNode());

        View text = new View(context);
        YogaNode textNode = node(200f, 50f);
        textNode.setAlignSelf(YogaAlign.CENTER);
        page.addChild(text, textNode);

        layOut(page, 960, 640);

        // The absolute button at 20,30 points spans 40,60 to 240,140 px. The row's 100-point top
        // margin puts it at 200 px, and its height comes from the 30-point slider (60 px). The
        // label lies after the 10-point padding, at 20 to 140 px. The slider grows into 480 - 10 -
        // 10 - 60 = 400 points, which is 140 to 940 px. The text follows the row at 130 points
        // (260 px) and is centred at (480 - 200) / 2 = 140 points, which is 280 px.
        assertBounds(button, 40, 60, 240, 140);
        assertBounds(row, 0, 200, 960, 260);
        assertBounds(label, 20, 0, 140, 40);
        assertBounds(slider, 140, 0, 940, 60);
        assertBounds(text, 280, 260, 680, 360);

        // a hidden item leaves the flow, and the text item moves up into the row's place
        row.getYogaNode().setDisplay(YogaDisplay.NONE);
        // Android skips re-measuring when the specs are unchanged unless a layout has been
        // requested, so this call is needed for the hidden row to count.
        page.requestLayout();
        layOut(page, 960, 640);
        assertBounds(text, 280, 0, 680, 100);
    }

    /** Wrapping rows, justify-content and the per-line item limit. */
    @Test
    public void wrapsItemsIntoLines() {
        // The bounds show one pixel per point here. Three 90-px items fill 270 of the 300 px, and
        // space-between splits the 30 px left over into two 15-px gaps, giving 0, 105 and 210. The
        // two items on the second line go to the ends. Two 50-px lines fit in 200 px, so there is
        // no overflow.
        NodeView grid = new NodeView(context);
        grid.getYogaNode().setFlexDirection(YogaFlexDirection.ROW);
        grid.getYogaNode().setWrap(YogaWrap.WRAP);
        grid.getYogaNode().setJustifyContent(YogaJustify.SPACE_BETWEEN);
        View[] items = new View[5];
        for (int i = 0; i < items.length; i++) {
            items[i] = new View(context);
            grid.addChild(items[i], node(90f, 50f));
        }
        layOut(grid, 300, 200);
        assertBounds(items[0], 0, 0, 90, 50);
        assertBounds(items[1], 105, 0, 195, 50);
        assertBounds(items[2], 210, 0, 300, 50);
        assertBounds(items[3], 0, 50, 90, 100);
        assertBounds(items[4], 210, 50, 300, 100);
        assertEquals(false, grid.getYogaNode().getHadOverflow());

        // With at most two items per line, the 5 items form lines of 2, 2 and 1. The third line
        // starts at 100, below the 100-px height, so the node reports overflow.
        grid.getYogaNode().setMaxLineItems(2);
        grid.requestLayout();
        layOut(grid, 300, 100);
        assertBounds(items[1], 210, 0, 300, 50);
        assertBounds(items[4], 0, 100, 90, 150);
        assertEquals(true, grid.getYogaNode().getHadOverflow());
    }
}
