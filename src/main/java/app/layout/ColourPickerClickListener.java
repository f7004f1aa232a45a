/*
 * Routes clicks in a colour-picker dialog to pages of one ViewFlipper: page 1 is the preset
 * picker, 2 the custom picker and 3 the dissolve-group page, and any other id goes to page 0. The
 * flipper's tag records which colour panel, active or inactive, is being edited. Clicking a panel
 * sets the tag, and going back to page 0 clears it, here or in BackKeyListener. When the user
 * moves between the preset and custom pages, the tag decides whose colour seeds the picker.
 */
package app.layout;

import android.view.View;
import android.widget.ViewFlipper;

import com.jalraren.mobile.ColourPicker.ColorPanelView;
import com.jalraren.mobile.ColourPicker.ColorPickerCustom;
import com.jalraren.mobile.ColourPicker.ColorPickerPreset;
import com.jalraren.mobileapp.R;

public final class ColourPickerClickListener implements View.OnClickListener
{
  public final ViewFlipper flipper;
  public final ColorPanelView activePanel;
  public final ColorPickerPreset presetPicker;
  public final ColorPanelView inactivePanel;
  public final ColorPickerCustom customPicker;

  @Override
  public final void onClick(View view)
  {
    ViewFlipper flipper=this.flipper;
    ColorPanelView activePanel=this.activePanel;
    ColorPickerPreset presetPicker=this.presetPicker;
    ColorPanelView inactivePanel=this.inactivePanel;
    ColorPickerCustom customPicker=this.customPicker;
    int vid=view.getId();
    if(vid==R.id.gotoPreset)
    {
      flipper.setDisplayedChild(1);
      // The tag is compared by identity with each panel. If the tag is null or anything else, the
      // picker keeps the colour it already has.
      if(activePanel==flipper.getTag())
        presetPicker.setColor(activePanel.getColor());
      else if(inactivePanel==flipper.getTag())
        presetPicker.setColor(inactivePanel.getColor());
    }
    else if(vid==R.id.gotoCustom)
    {
      flipper.setDisplayedChild(2);
      if(activePanel==flipper.getTag())
        customPicker.setColor(activePanel.getColor());
      else if(inactivePanel==flipper.getTag())
        customPicker.setColor(inactivePanel.getColor());
    }
    else if(vid==R.id.dissolveGroup)
    {
      flipper.setDisplayedChild(3);
    }
    else if(vid==R.id.activeColour)
    {
      // A panel click always opens the preset picker first, seeded with that panel's colour.
      flipper.setDisplayedChild(1);
      presetPicker.setColor(activePanel.getColor());
      // Storing the clicked view lets a later switch to the preset or custom page know which
      // panel's colour to load.
      flipper.setTag(view);
    }
    else if(vid==R.id.inactiveColour)
    {
      flipper.setDisplayedChild(1);
      presetPicker.setColor(inactivePanel.getColor());
      flipper.setTag(view);
    }
    else
    {
      // Any unrecognised id leaves editing: it shows page 0 and forgets the panel being edited.
      flipper.setDisplayedChild(0);
      flipper.setTag(null);
    }
  }

  public ColourPickerClickListener(ViewFlipper flipper, ColorPanelView activePanel, ColorPickerPreset presetPicker, ColorPanelView inactivePanel, ColorPickerCustom customPicker)
  {
    this.flipper=flipper;
    this.activePanel=activePanel;
    this.presetPicker=presetPicker;
    this.inactivePanel=inactivePanel;
    this.customPicker=customPicker;
  }
}
