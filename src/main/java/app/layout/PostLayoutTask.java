/*
 * Runnable that performs one deferred step for a container, chosen by mode: mode 0 repaints the
 * background with the container's current highlight colour, and any other mode asks the hosting
 * MainActivity for a refresh.
 */
package app.layout;

import android.app.Activity;

import com.jalraren.mobile.MainActivity;

public final class PostLayoutTask implements Runnable
{
    public final int mode;
    public final Container layout;

    public PostLayoutTask(Container item, int apply)
    {
        this.mode = apply;
        this.layout = item;
    }

    @Override
    public final void run()
    {
        switch (this.mode)
        {
            case 0:
                this.layout.setBackgroundColor(this.layout.getCurrentHighlightColour());
                break;
            default:
            {
                // Nothing happens when the context does not resolve to MainActivity.
                Activity h = LayoutUtils.getActivity(this.layout.getContext());
                if (h instanceof MainActivity)
                {
                    ((MainActivity) h).scheduleRefresh(16);
                }
                break;
            }
        }
    }
}
