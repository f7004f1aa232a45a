/*
 * Runnable that takes three untyped arguments and a kind, which picks one of four actions. Kinds 0
 * and 2 put loaded artwork in the left drawable slot of a list row and mark its tag as having art.
 * Kind 1 focuses an Apple TV text field, shows the soft keyboard and sets the text. Any other kind
 * applies a zone grouping change: it builds command lines for zones to add and remove and sends
 * them, with a trailing line, through AppRuntime. In that branch it always flags the selection for
 * refresh and visits the page with a RefreshTask.
 */
package app.tasks;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.inputmethod.InputMethodManager;

import app.layout.Container;
import app.layout.LayoutUtils;
import app.layout.RefreshTask;
import app.layout.RefreshTask2;
import app.layout2.ScaledBitmapDrawable;
import app.logging.AppRuntime;
import app.logging.ZoneManager;
import com.jalraren.mobile.JalrarenHelper;
import com.jalraren.mobile.MainActivity;
import com.jalraren.mobile.Applets.Impl.AppleTV;
import com.jalraren.mobile.Applets.Impl.GraceReciva;
import com.jalraren.mobile.UIElements.AXTextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class QueueTask implements Runnable {
    public final int kind;
    public final Object arg1;
    public final Object arg2;
    public final Object arg3;

    public QueueTask(Object arg1, Object arg2, Object arg3, int kind) {
        this.kind = kind;
        this.arg1 = arg1;
        this.arg2 = arg2;
        this.arg3 = arg3;
    }

    @Override
    public final void run() {
        switch(kind) {
        case 0: {
            AppleTV.PlaylistItem itemTag = (AppleTV.PlaylistItem)arg1;
            AXTextView textView = (AXTextView)arg2;
            ScaledBitmapDrawable drawable = (ScaledBitmapDrawable)arg3;
            Bitmap blank = AppleTV.BLANK_BITMAP;
            itemTag.hasArtwork = true;
            textView.setPadding(3, 0, 0, 0);
            textView.setCompoundDrawablePadding(5);
            // Slot 2 of the compound drawables is the right-hand one; it is kept, and only the
            // left slot is replaced.
            textView.setCompoundDrawables(drawable, null, textView.getCompoundDrawables()[2], null);
            return;
        }
        default: {
            Container container = (Container)arg1;
            Container.SelectState selectState = (Container.SelectState)arg2;
            List list = (List)arg3;
            Container.ContainerVisitor action = Container.clearSelectionAction;
            container.getClass();
            // Without a selected group, no command is built or sent, but the refresh at the end
            // still runs.
            if (selectState.selectedZoneGroup != null) {
                ArrayList list2 = new ArrayList();
                for (ZoneManager.Zone z : ZoneManager.getInstance().zones) {
                    // Unlocked zones in the selected group that are not in the requested list are
                    // collected for removal and lose their group right away; list holds boxed
                    // Integer indexes, so contains is called with a boxed z.index.
                    if (z.group == selectState.selectedZoneGroup && !z.locked && !list.contains(z.index)) {
                        Integer ind = Integer.valueOf(z.index);
                        list2.add(ind);
                        z.group = null;
                    }
                }
                StringBuilder temp = new StringBuilder();
                // A join line is written only for two or more zones.
                if (list.size() >= 2) {
                    String cmd = "18FF10";
                    temp.append(cmd);
                    int contid = selectState.container.containerId;
                    // The selection's own container id, when it is in 0..95 and present in the
                    // list, is moved to the end; for example [4, 7, 9] with container 7 becomes
                    // [4, 9, 7].
                    if (contid >= 0 && contid < 96 && list.remove(Integer.valueOf(contid))) {
                        list.add(Integer.valueOf(selectState.container.containerId));
                    }
                    for (Integer ind : (List<Integer>) list) {
                        // Each index is written as uppercase hex padded to two digits, so 10
                        // becomes 0A.
                        temp.append(String.format("%02X", ind));
                        // With matchCount -1, the listed zones are assigned to the group locally
                        // at once; each index must be valid for the zones array.
                        if (selectState.selectedZoneGroup.matchCount == -1) {
                            ZoneManager.Zone zone = ZoneManager.getInstance().zones[ind.intValue()];
                            zone.group = selectState.selectedZoneGroup;
                        }
                    }
                    temp.append("\r\n");
                }
                // A removal line is written only when there are zones to remove and matchCount is
                // not -1.
                if (list2.size() >= 1 && selectState.selectedZoneGroup.matchCount != -1) {
                    String cmd = "18FF20";
                    temp.append(cmd);
                    Iterator iter = list2.iterator();
                    while (iter.hasNext()) {
                        temp.append(String.format("%02X", (Integer) iter.next()));
                    }
                    temp.append("\r\n");
                    // When at most one zone remains requested, zones are regrouped now,
                    // RefreshTask2 is posted after 3000 ms, and if the context's activity is
                    // MainActivity a refresh with argument 8 is scheduled.
                    if (list.size() <= 1) {
                        ZoneManager.ZoneGroup.regroupZones(ZoneManager.getInstance());
                        JalrarenHelper.postDelayedTask(RefreshTask2.INSTANCE, 3000);
                        Activity activity = LayoutUtils.getActivity(container.getContext());
                        if (activity instanceof MainActivity) {
                            ((MainActivity)activity).scheduleRefresh(8);
                        }
                    }
                }
                // The shortest possible line is 10 characters (6-character prefix, two hex digits,
                // CRLF), so a length over 8 means at least one line was written; otherwise nothing
                // is sent.
                if (temp.length() > 8) {
                    AppRuntime runtime = AppRuntime.getInstance();
                    StringBuilder command = temp.append("18FF82\r\n");
                    runtime.getClass();
                    byte[] bytes = command.toString().getBytes();
                    runtime.send(bytes, bytes.length);
                }
            }
            // Runs whether or not a command was sent, so the page is always redrawn after the
            // grouping attempt.
            selectState.refreshPending = true;
            container.page.visit(new RefreshTask(container));
            return;
        }
        case 2: {
            GraceReciva.ItemTag tag = (GraceReciva.ItemTag)arg1;
            AXTextView text = (AXTextView)arg2;
            ScaledBitmapDrawable dr = (ScaledBitmapDrawable)arg3;
            Bitmap placeholder = GraceReciva.placeholderBitmap;
            tag.artLoaded = true;
            text.setPadding(3, 0, 0, 0);
            text.setCompoundDrawablePadding(5);
            Drawable[] drawables = text.getCompoundDrawables();
            text.setCompoundDrawables(dr, null, drawables[2], null);
            return;
        }
        case 1: {
            AppleTV appleTv = (AppleTV)arg1;
            InputMethodManager imm = (InputMethodManager)arg2;
            String text = (String)arg3;
            // Focus is cleared and then requested before and after showSoftInput with flag 1
            // (SHOW_IMPLICIT), and the text is set last.
            appleTv.textInput.clearFocus();
            appleTv.textInput.requestFocus();
            imm.showSoftInput(appleTv.textInput, 1);
            appleTv.textInput.requestFocus();
            appleTv.textInput.setText(text);
            return;
        }
        }
    }
}
