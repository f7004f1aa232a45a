/*
 * Exercises SourcePageWizard, the step-by-step pager for setting up a source in zone 0. Choosing a
 * row in the current page's list adds the next step, Next and Prev move the ViewPager, and Next on
 * the page after the last step opens a confirm dialog. The second test re-creates the activity
 * while that dialog is shown, to check that it survives. Every click is followed by an idle of the
 * main looper so the pager and fragments have settled before the asserts.
 */
package com.jalraren.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.jalraren.mobileapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SourcePageWizardTest {

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The view of the pager adapter's primary item, which is the page currently shown.
     */
    static View page(SourcePageWizard wizard) {
        return wizard.pagerAdapter.primaryItem.getView();
    }

    /**
     * Clicks row index of the current page's list, which is how a choice is made and how the steps
     * after it are added.
     */
    static void choose(SourcePageWizard wizard, int index) {
        AbsListView list = (AbsListView) page(wizard).findViewById(android.R.id.list);
        list.performItemClick(list, index, index);
        idle();
    }

    /** OK in the confirm dialog closes the wizard with RESULT_OK. */
    static void confirmCloses(SourcePageWizard wizard) {
        // Looked up by tag on each call rather than kept, so that after a re-creation the restored
        // fragment in the new activity is the one found.
        DialogFragment confirm = (DialogFragment) wizard.getSupportFragmentManager().findFragmentByTag("place_order_dialog");
        ((AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The result code is read through the Robolectric shadow, because Activity has no public
        // getter for it.
        assertEquals(Activity.RESULT_OK, shadowOf(wizard).getResultCode());
        assertTrue(wizard.isFinishing());
    }

    /** A source set up step by step: the choices bring in their pages, Prev goes back, and the page after the last step confirms. */
    @Test
    public void stepThroughAndConfirm() {
        Application app = RuntimeEnvironment.getApplication();
        // visible() attaches the window so the pager lays out and page views exist before the
        // first lookup.
        SourcePageWizard wizard = Robolectric.buildActivity(SourcePageWizard.class,
                new Intent(app, SourcePageWizard.class).putExtra("Zone", 0)).setup().visible().get();
        idle();
        assertEquals(0, wizard.zone);
        assertEquals("Source type", ((TextView) page(wizard).findViewById(android.R.id.title)).getText().toString());
        // Prev is hidden on the first page, because there is nothing to go back to.
        assertEquals(View.INVISIBLE, wizard.prevButton.getVisibility());

        choose(wizard, 1); // A/V Receiver
        // One choice gives two steps: the type page and the page it brings in. The pager strip's
        // page count follows the step list.
        assertEquals(2, wizard.steps.size());
        assertEquals(2, wizard.pagerStrip.pageCount);
        wizard.nextButton.performClick();
        idle();
        assertEquals("A/V Receivers", ((TextView) page(wizard).findViewById(android.R.id.title)).getText().toString());
        assertEquals(View.VISIBLE, wizard.prevButton.getVisibility());

        choose(wizard, 9); // Sony, whose code list follows
        assertEquals(3, wizard.steps.size());
        wizard.nextButton.performClick();
        idle();
        // The code list page brought in by that choice has two rows.
        assertEquals(2, ((AbsListView) page(wizard).findViewById(android.R.id.list)).getCount());
        wizard.prevButton.performClick();
        idle();
        // Prev goes back from item 2 to item 1, and the two Next clicks after it reach item 3.
        assertEquals(1, wizard.viewPager.getCurrentItem());
        wizard.nextButton.performClick();
        idle();
        wizard.nextButton.performClick();
        idle();
        assertEquals(3, wizard.viewPager.getCurrentItem());
        // On the page after the last step, Next reads "finish", and clicking it opens the confirm
        // dialog instead of moving on.
        assertEquals(wizard.getString(R.string.finish), wizard.nextButton.getText().toString());

        wizard.nextButton.performClick();
        idle();
        confirmCloses(wizard);
    }

    /** Turned while the confirm dialog is shown: the re-created wizard shows it again, and it still closes the wizard. */
    @Test
    public void confirmOutlivesARotation() {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<SourcePageWizard> controller = Robolectric.buildActivity(SourcePageWizard.class,
                new Intent(app, SourcePageWizard.class).putExtra("Zone", 0)).setup().visible();
        SourcePageWizard wizard = controller.get();
        idle();
        choose(wizard, 1);
        wizard.nextButton.performClick();
        idle();
        choose(wizard, 9);
        // From item 1, three Next clicks reach item 2, then item 3, and the third opens the
        // confirm dialog.
        for (int i = 0; i < 3; i++) {
            wizard.nextButton.performClick();
            idle();
        }
        // recreate() destroys the activity and builds a new one from saved state, so the dialog
        // fragment must be restored by the fragment manager.
        controller.recreate();
        idle();
        // The old reference points at the destroyed activity, so the new one is fetched again.
        wizard = controller.get();
        confirmCloses(wizard);
    }
}
