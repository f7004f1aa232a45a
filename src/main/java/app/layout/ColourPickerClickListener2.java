/*
 * Handles the confirm button of a zone-group dialog whose ViewFlipper shows one of several pages,
 * and acts on whichever child is displayed. On the preset or custom picker page, it copies the
 * picked colour into whichever panel is stored as the flipper's tag, then returns to child 0. On
 * child 3, it detaches zones from the group, sends one text command listing the detached indexes,
 * regroups, and schedules an export and a refresh. On any other child, it writes the name and both
 * panel colours into the group, starts a highlight pass and closes the dialog.
 */
package app.layout;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewFlipper;

import app.applet.ExportTask;
import app.logging.AppRuntime;
import app.logging.ZoneManager;

import com.jalraren.mobile.JalrarenHelper;
import com.jalraren.mobile.ColourPicker.ColorPanelView;
import com.jalraren.mobile.ColourPicker.ColorPickerCustom;
import com.jalraren.mobile.ColourPicker.ColorPickerPreset;
import com.jalraren.mobile.MainActivity;

public final class ColourPickerClickListener2 implements View.OnClickListener
{
    public final Container layout;
    public final ViewFlipper flipper;
    public final ColorPickerPreset picker;
    public final ColorPanelView fgPanel;
    public final ColorPanelView bgPanel;
    public final ColorPickerCustom customPicker;
    public final ZoneManager.ZoneGroup zoneGroup;
    /**
     * May be null, and every use is guarded. In the last branch, null selects the delayed check
     * path instead of the immediate highlight.
     */
    public final Container.SelectState state;
    public final androidx.appcompat.app.AlertDialog dialog;
    public final TextView nameView;
    
    public ColourPickerClickListener2(Container layout, ViewFlipper flipper, ColorPickerPreset picker, ColorPanelView fgPanel, ColorPanelView bgPanel, ColorPickerCustom customPicker, ZoneManager.ZoneGroup zoneGroup, Container.SelectState state,
                               androidx.appcompat.app.AlertDialog dialog, TextView nameView)
    {
        this.layout = layout;
        this.flipper = flipper;
        this.picker = picker;
        this.fgPanel = fgPanel;
        this.bgPanel = bgPanel;
        this.customPicker = customPicker;
        this.zoneGroup = zoneGroup;
        this.state = state;
        this.dialog = dialog;
        this.nameView = nameView;
    }
    
    @Override
    public final void onClick(View ignored)
    {
        Container layout = this.layout;
        ViewFlipper flipper = this.flipper;
        ColorPickerPreset picker = this.picker;
        ColorPanelView fgPanel = this.fgPanel;
        ColorPanelView bgPanel = this.bgPanel;
        ColorPickerCustom customPicker = this.customPicker;
        ZoneManager.ZoneGroup zoneGroup = this.zoneGroup;
        Container.SelectState state = this.state;
        androidx.appcompat.app.AlertDialog dialog = this.dialog;
        TextView nameView = this.nameView;
        
        // Child 1 is the preset picker, and the flipper's tag holds the panel being edited. A tag
        // that matches neither panel drops the colour but still returns to child 0.
        if (flipper.getDisplayedChild() == 1)
        {
            int selectedColour = picker.color;
            if (fgPanel == flipper.getTag())
                fgPanel.setColor(selectedColour);
            else if (bgPanel == flipper.getTag())
                bgPanel.setColor(selectedColour);
            // Returning to child 0 and clearing the tag end the edit, so a later pick cannot land
            // on the old panel.
            flipper.setDisplayedChild(0);
            flipper.setTag(null);
        }
        else if (flipper.getDisplayedChild() == 2)
        {
            int selectedColour = customPicker.color;
            if (fgPanel == flipper.getTag())
                fgPanel.setColor(selectedColour);
            else if (bgPanel == flipper.getTag())
                bgPanel.setColor(selectedColour);
            flipper.setDisplayedChild(0);
            flipper.setTag(null);
        }
        else if (flipper.getDisplayedChild() == 3)
        {
            // The command starts as a fixed six-character prefix. Later steps either append two
            // hex digits per detached zone or rewrite its last two characters.
            StringBuilder renameCommand = new StringBuilder("18FF20");
            
            // Count zones in this group
            ZoneManager zm = ZoneManager.getInstance();
            // Pinned zones are counted apart from unpinned ones, and only unpinned zone indexes
            // are ever appended to the command.
            int labeledCount = 0;
            int unlabeledCount = 0;
            for (ZoneManager.Zone z : zm.zones)
            {
                if (z.group == zoneGroup)
                {
                    if (z.pinned) labeledCount++;
                    else unlabeledCount++;
                }
            }
            
            if (labeledCount == 0)
            {
                // No labeled zones: remove all zones from the group, the last one goes into the command
                for (ZoneManager.Zone z : zm.zones)
                if (z.group == zoneGroup)
                {
                    z.group = null;
                    --unlabeledCount;
                    // Each member is cleared from the group as it is met. When the countdown hits
                    // zero, the current zone is the last member in array order, and its index
                    // replaces characters 4 and 5. Example: index 5 turns 18FF20 into 18FF2105. An
                    // empty group sends the prefix unchanged.
                    if (unlabeledCount == 0)
                    {
                        renameCommand
                        .replace(4, 6, String.format("21%02X", z.index));
                    }
                }
            }
            else
            {
                // Labeled zones present: append all but one unlabeled index, remove those from the group
                if (unlabeledCount >= 2)
                {
                    // Walking from the highest array index down, unpinned members are appended and
                    // detached until one unpinned zone is left. Example: one pinned zone plus
                    // unpinned indexes 2, 4 and 7 appends 07 and then 04, giving 18FF200704, and
                    // keeps zone 2 in the group.
                    for (int i = zm.zones.length - 1; i >= 0; i--)
                    {
                        ZoneManager.Zone z = zm.zones[i];
                        if (z.group != zoneGroup) continue;
                        if (z.pinned) continue;
                        if (unlabeledCount <= 1) break;
                        renameCommand.append(String.format("%02X", z.index));

                        z.group = null;
                        --unlabeledCount;
                    }
                }
                // A single zone left: remove it from the group
                if (labeledCount + unlabeledCount == 1)
                {
                    // In this branch the sum can be one only when the group held a single pinned
                    // zone and no unpinned ones. That zone is detached without being added to the
                    // command.
                    ZoneManager.Zone z;
                    for (ZoneManager.Zone zone : zm.zones)
                    if (zone.group == zoneGroup)
                    {
                        z = zone;
                        z.group = null;
                        break;
                    }
                }
            }
            
            if (state != null)
            {
                // Drops the selected group from the caller's selection and marks it confirmed.
                state.selectedZoneGroup = null;
                state.confirmed = true;
            }
            
            AppRuntime rt = AppRuntime.getInstance();
            // CRLF ends the command. getBytes uses the platform default charset, which covers the
            // hex digits and the line ending.
            byte[] bytes = renameCommand.append("\r\n").toString().getBytes();
            rt.send(bytes, bytes.length);
            
            // Regrouping runs after every detach above, so it sees the zones that were removed.
            ZoneManager.ZoneGroup.regroupZones(zm);
            
            // The export is posted to run 3000 ms after the command is sent.
            JalrarenHelper.postDelayedTask(new ExportTask(zm, 7), 3000);
            
            // A refresh is requested only when the view's context resolves to MainActivity.
            Activity act = LayoutUtils.getActivity(layout.getContext());
            if (act instanceof MainActivity)
            {
                ((MainActivity) act).scheduleRefresh(8);
            }
            
            dialog.dismiss();
        }
        else
        {
            CharSequence name = nameView.getText();
            int fgColour = fgPanel.getColor();
            int bgColour = bgPanel.getColor();
            zoneGroup.name = name.toString();
            zoneGroup.activeColour = fgColour;
            zoneGroup.inactiveColour = bgColour;
            // With a selection state, the group gets load state 2 and is highlighted at once.
            // Without one, a runnable is posted after 500 ms and the page is visited with a check
            // task for this group.
            if (state != null)
            {
                zoneGroup.loadState = 2;
                state.confirmed = true;
                layout.page.visit(new HighlightTask(layout));
            }
            else
            {
                JalrarenHelper.postDelayedTask(PostRunnable.INSTANCE, 500);
                layout.page.visit(new HighlightCheckTask(layout, zoneGroup));
            }
            dialog.dismiss();
        }
    }
}
