/*
 * Declares callbacks for a slider item change and for shown and hidden events.
 */
package app.layout2;

import app.layout.SliderView;

public interface LayoutListener
{
	public void onItemChanged(SliderView v, int idx, boolean paramBoolean);
	public void onShown();
	public void onHidden();
}
