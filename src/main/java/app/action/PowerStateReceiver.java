package app.action;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.applet.AppletBase;

import com.jalraren.mobile.MainActivity;

import java.util.ArrayList;

/**
 * BroadcastReceiver for {@code ACTION_POWER_CONNECTED} /
 * {@code ACTION_POWER_DISCONNECTED}. Translates the intent into a
 * connected/disconnected state, stores it in the host
 * {@link MainActivity}'s {@code powerDisconnected} flag, then walks
 * every registered {@link app.applet.AppletBase} and calls its
 * {@code onConnectionChanged(boolean)} with the connected state.
 */
public final class PowerStateReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();

        int powerStatus;

        // Comparing from the constant also handles a null action.
        if (Intent.ACTION_POWER_CONNECTED.equals(action))
        {
            powerStatus = 1;
        }
        else if (Intent.ACTION_POWER_DISCONNECTED.equals(action))
        {
            powerStatus = 0;
        }
        else
        {
            // Any other action is ignored.
            powerStatus = -1;
        }
        // A receiver registered with a non-MainActivity context does nothing.
        if (powerStatus != -1 && (context instanceof MainActivity))
        {
            MainActivity mainActivity = (MainActivity) context;
            boolean connected = powerStatus == 1;
            // Stored inverted: true means the power is disconnected.
            mainActivity.powerDisconnected = !connected;
            for ( AppletBase applet : (ArrayList<AppletBase>) mainActivity.applets )
            {
                applet.onConnectionChanged(connected);
            }
        }
    }
}
