/*
 * Tracks which kinds of connected network (Wi-Fi, Ethernet, VPN) are present as a bitmask, and on
 * each connectivity broadcast compares that mask with the bits already handled in lastFlags. When
 * every kind has dropped out, stopAll shuts down the mDNS resolver, the AppRuntime and
 * ListenerRegistry connections, the device pingers and the applets. When a kind appears, startAll
 * reacquires the network and schedules a restart, giving preference to Wi-Fi, then Ethernet, then
 * VPN. onReceive runs under networkLock, and collectNetworkFlags records interface names only
 * while it holds powerLock.
 */
package app.action;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;

import app.applet.AppletBase;
import app.device2.AddressUtil;
import app.device2.Device;

import com.jalraren.mobile.JalrarenHelper;
import com.jalraren.mobile.MainActivity;

import app.logging.AppRuntime;
import app.logging.ListenerRegistry;
import app.logging.MdnsResolver;
import app.logging.ZoneManager;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Timer;
import java.util.concurrent.TimeUnit;

public final class NetworkChangeReceiver extends BroadcastReceiver
{
    /**
     * Each network type has its own bit, so several can be ORed into one mask; NONE means no
     * connected network of these types.
     */
    public final static int NONE             = 0x0;
    private final static int WIFI            = 0x2;
    private final static int ETHERNET        = 0x8;
    private final static int VPN             = 0x10;

    /**
     * Bits of the network types already started for; bits are only added until the whole mask is
     * reset to NONE.
     */
    public int                        lastFlags;

    /**
     * Fetched lazily in onReceive; collectNetworkFlags relies on onReceive having set it.
     */
    public ConnectivityManager        connectivityManager;

    /**
     * Default constructor.
     */
    public NetworkChangeReceiver()
    {
        lastFlags = 0;
        connectivityManager = null;
    }

    /**
     * Maps a connected network to its single bit; null, disconnected or other networks, such as
     * mobile data, give NONE.
     */
    public int flagForNetwork(NetworkInfo networkInfo)
    {
        int ret = NONE;
        if (networkInfo != null && networkInfo.isConnected())
        {
            if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI)
            {
                ret = WIFI;
            }
            if (networkInfo.getType() == ConnectivityManager.TYPE_ETHERNET)
            {
                ret = ETHERNET;
            }
            if (networkInfo.getType() == ConnectivityManager.TYPE_VPN)
            {
                ret = VPN;
            }
        }
        return ret;
    }

    /**
     * ORs the bits of all networks, so Wi-Fi plus VPN gives 0x2 | 0x10 = 0x12. On API 21 and later
     * it also records Ethernet and VPN interface names in the helper's sets, but only while
     * holding powerLock; if that lock is not free within one second, only the bits are collected.
     * Older versions use getAllNetworkInfo and record no names.
     */
    public int collectNetworkFlags(AddressUtil wifiHelper)
    {
        int ret = NONE;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            Network[] networkList = connectivityManager.getAllNetworks();

            if (networkList != null)
            {
                boolean locked = false;
                try
                {
                    if (JalrarenHelper.powerLock.tryLock(1000L, TimeUnit.MILLISECONDS))
                    {
                        locked = true;
                        for (Network network : networkList)
                        {
                            int active = flagForNetwork(connectivityManager.getNetworkInfo(network));
                            if (active != NONE)
                            {
                                ret |= active;
                                LinkProperties lp = connectivityManager.getLinkProperties(network);
                                try
                                {
                                    NetworkInterface iface = NetworkInterface.getByName(lp.getInterfaceName());
                                    if (iface != null)
                                    {
                                        if (active == ETHERNET)
                                        {
                                            String name = iface.getName();
                                            // The name sets are created on first use.
                                            if (wifiHelper.ethernetInterfaces == null)
                                            {
                                                wifiHelper.ethernetInterfaces = new HashSet<>();
                                            }
                                            wifiHelper.ethernetInterfaces.add(name);
                                        }
                                        if (active == VPN)
                                        {
                                            String name = iface.getName();
                                            if (wifiHelper.vpnInterfaces == null)
                                            {
                                                wifiHelper.vpnInterfaces = new HashSet<>();
                                            }
                                            wifiHelper.vpnInterfaces.add(name);
                                        }
                                    }
                                }
                                catch (SocketException e)
                                {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    else
                    {
                        for (Network network : networkList)
                        {
                            ret |= flagForNetwork(connectivityManager.getNetworkInfo(network));
                        }
                    }
                }
                catch (InterruptedException ie)
                {
                }
                finally
                {
                    // Unlocks only when tryLock succeeded; if the wait was interrupted, no lock is
                    // held and NONE is returned.
                    if (locked)
                    {
                        JalrarenHelper.powerLock.unlock();
                    }
                }
            }
        }
        else
        {
            NetworkInfo[] networkList = connectivityManager.getAllNetworkInfo();

            if (networkList != null)
            {
                for (NetworkInfo networkInfo : networkList)
                {
                    ret |= flagForNetwork(networkInfo);
                }
            }
        }
        return ret;
    }

    /**
     * Action to perform when the network connectivity changes.
     *
     * @param context context of the application
     * @param intent  intent that stimulated the action
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Cached, so later broadcasts reuse the service.
        if (connectivityManager == null)
        {
            connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        try
        {
            // If the lock cannot be had within a second, or the wait is interrupted, lastFlags
            // drops to NONE, so the next broadcast treats every active network as new and calls
            // startAll.
            if (JalrarenHelper.networkLock.tryLock(1000L, TimeUnit.MILLISECONDS))
            {
                try
                {
                    AddressUtil wifiHelper = JalrarenHelper.wifiHelper;
                    // Without the helper nothing is started or stopped; the reset makes the next
                    // broadcast start from scratch.
                    if (wifiHelper == null)
                    {
                        lastFlags = NONE;
                        return;
                    }
                    int activeFlags = collectNetworkFlags(wifiHelper);

                    // stopAll runs only on the change from some networks to none; further empty
                    // broadcasts return at once.
                    if (activeFlags == NONE)
                    {
                        if (lastFlags != NONE)
                        {
                            lastFlags = NONE;
                            stopAll(context, wifiHelper);
                        }
                        return;
                    }
                    //wifi was activated
                    if ((activeFlags & WIFI) != 0 && (lastFlags & WIFI) == 0)
                    {
                        // With lastFlags 0x8 (Ethernet) and Wi-Fi now also up (0xA), only this
                        // block acts and startAll runs once. Bits are never removed one at a time,
                        // so if Wi-Fi drops while Ethernet stays up and later returns, no restart
                        // happens.
                        lastFlags |= WIFI;
                        //start with preference to wifi:
                        startAll(context, wifiHelper);
                    }
                    // Ethernet triggers startAll only when Wi-Fi has not been recorded; otherwise
                    // only its bit is added.
                    if ((activeFlags & ETHERNET) != 0 && (lastFlags & (ETHERNET)) == 0)
                    {
                        lastFlags |= ETHERNET;
                        //start with preference if wifi not already active:
                        if ((lastFlags & WIFI) == 0)
                        {
                            startAll(context, wifiHelper);
                        }
                    }
                    // VPN triggers startAll only when neither Wi-Fi nor Ethernet has been
                    // recorded.
                    if ((activeFlags & VPN) != 0 && (lastFlags & (VPN)) == 0)
                    {
                        lastFlags |= VPN;
                        //start with preference if wifi and ethernet not already active:
                        if ((lastFlags & (WIFI | ETHERNET)) == 0)
                        {
                            startAll(context, wifiHelper);
                        }
                    }
                }
                finally
                {
                    JalrarenHelper.networkLock.unlock();
                }
            }
            else
            {
                lastFlags = NONE;
            }
        }
        catch (InterruptedException ie)
        {
            lastFlags = NONE;
        }
    }

    /**
     * Pause all activities that require network access.
     *
     * @param context context of the application
     */
    public void stopAll(Context context, AddressUtil wifiHelper)
    {
        // The helper is cleared first and the Wi-Fi and power locks are released last; everything
        // in between runs only while a session exists.
        wifiHelper.clearAll();

        if (JalrarenHelper.session != null) {

            // suspend the mDNS resolver and close its sockets
            MdnsResolver resolver = MdnsResolver.getInstance();
            synchronized (resolver)
            {
                // The suspended flag, read and set under the resolver's monitor, makes repeated
                // stopAll calls skip this teardown.
                if (!resolver.suspended)
                {
                    resolver.suspended = true;
                    // The sockets are closed while socketLock is held, so code taking the same
                    // lock does not use them in the meantime.
                    resolver.socketLock.lock();
                    try
                    {
                        MulticastSocket multicastSocket = resolver.multicastSocket;
                        if (multicastSocket != null)
                        {
                            try
                            {
                                // A failed leaveGroup is ignored, so the socket is still closed.
                                multicastSocket.leaveGroup(resolver.multicastGroup);
                            }
                            catch (IOException e)
                            {
                            }
                            resolver.multicastSocket.close();
                        }
                        DatagramSocket unicastSocket = resolver.unicastSocket;
                        if (unicastSocket != null)
                        {
                            unicastSocket.close();
                        }
                        resolver.socketsJoined = false;
                    }
                    finally
                    {
                        resolver.socketLock.unlock();
                    }
                    synchronized (resolver.pendingRequests)
                    {
                        for (MdnsResolver.PendingRequest request : (HashSet<MdnsResolver.PendingRequest>) resolver.pendingRequests)
                        {
                            // Each pending request decrements its service's counter and releases
                            // the multicast lock once; release throws a RuntimeException when the
                            // lock is no longer held, and that exception is swallowed.
                            request.service.stats.decrement();
                            try
                            {
                                WifiManager.MulticastLock multicastLock = resolver.multicastLock;
                                if (multicastLock != null)
                                {
                                    multicastLock.release();
                                }
                            }
                            catch (RuntimeException e)
                            {
                            }
                        }
                        resolver.pendingRequests.clear();
                    }
                    Handler resolverHandler = resolver.handler;
                    if (resolverHandler != null)
                    {
                        // Drops queued messages with what == 1 from the resolver's handler.
                        resolverHandler.removeMessages(1);
                    }
                }
            }

            AppRuntime runtime = AppRuntime.getInstance();
            // Clearing the flags and closing the socket makes a thread blocked on socket I/O fail
            // out and see that it must stop; interrupt() covers waits that do not involve the
            // socket.
            runtime.running = false;
            runtime.connected = false;
            Socket runtimeSocket = runtime.socket;
            if (runtimeSocket != null)
            {
                try
                {
                    runtimeSocket.close();
                }
                catch (IOException e)
                {
                }
            }
            runtime.interrupt();
            // The timer and the worker are cleared under the runtime's monitor, the same monitor
            // processDevices holds when it starts this thread.
            synchronized (runtime)
            {
                Timer timer = runtime.keepAliveTimer;
                if (timer != null)
                {
                    timer.cancel();
                    runtime.keepAliveTimer = null;
                }
                Thread workerThread = runtime.workerThread;
                if (workerThread != null)
                {
                    workerThread.interrupt();
                    runtime.workerThread = null;
                }
            }

            // Re-enables every zone and resets its command state; the same loop runs again after
            // the registry has been stopped.
            for (ZoneManager.Zone zone : ZoneManager.getInstance().zones)
            {
                zone.enabled = true;
                if (zone.commandState != null)
                {
                    zone.commandState.resetFlags();
                }
            }

            // Stopped in the same steps as the runtime above.
            ListenerRegistry registry = ListenerRegistry.getInstance();
            registry.running = false;
            registry.connected = false;
            Socket registrySocket = registry.socket;
            if (registrySocket != null)
            {
                try
                {
                    registrySocket.close();
                }
                catch (IOException e)
                {
                }
            }
            registry.interrupt();
            synchronized (registry)
            {
                Timer timer = registry.keepAliveTimer;
                if (timer != null)
                {
                    timer.cancel();
                    registry.keepAliveTimer = null;
                }
                Thread workerThread = registry.workerThread;
                if (workerThread != null)
                {
                    workerThread.interrupt();
                    registry.workerThread = null;
                }
            }

            for (ZoneManager.Zone zone : ZoneManager.getInstance().zones)
            {
                zone.enabled = true;
                if (zone.commandState != null)
                {
                    zone.commandState.resetFlags();
                }
            }
            // Devices without a static IP forget their address, and running pingers are asked to
            // stop and then interrupted.
            for ( Device device : JalrarenHelper.session.devices )
            {
                if ( !device.staticIp )
                {
                    device.address = null;
                }
                if ( device.pinger != null )
                {
                    device.ensurePinger().stopRequested = true;
                    device.ensurePinger().interrupt();
                }
            }
            ZoneManager.getInstance().ready = false;
            // Applets are paused only when the context is the MainActivity.
            if (context instanceof MainActivity )
            {
                MainActivity mainActivity = (MainActivity) context;
                if ( mainActivity.applets != null )
                {
                    for ( AppletBase applet : (ArrayList<AppletBase>) mainActivity.applets )
                    {
                        applet.pause();
                    }
                }
            }
        }
        // Runs even when there is no session.
        if (JalrarenHelper.wifiAndPower != null) {
            JalrarenHelper.wifiAndPower.releaseAll();
        }
    }

    /**
     * Resume all activities that require network access.
     *
     * @param context     context of the application
     */
    public void startAll(Context context, AddressUtil wifiHelper) {

        // Clears the helper, reacquires the network and then schedules the restart; nothing is
        // scheduled when the activity is not visible and the resolver has no handler.
        wifiHelper.clearAll();

        JalrarenHelper.acquireNetwork();

        Handler resolverHandler = MdnsResolver.getInstance().awaitHandler();

        // For a visible MainActivity, message 14 carrying the context is sent after one second, to
        // the resolver's handler if there is one and otherwise to the main handler.
        if (context instanceof MainActivity && (((MainActivity)context).visible))
        {
            if (resolverHandler != null) {
                resolverHandler.sendMessageDelayed(resolverHandler.obtainMessage(14, context), 1000);
            }
            else
            {
                Handler mainHandler = JalrarenHelper.getHandler();
                if (mainHandler != null)
                {
                    mainHandler.sendMessageDelayed(mainHandler.obtainMessage(14, context), 1000);
                }
            }
        }
        else if (resolverHandler != null)
        {
            // Otherwise an e_2 runnable built from this receiver, the handler and the context is
            // posted after 100 ms.
            resolverHandler.postDelayed(new androidx.emoji2.text.e_2(this,resolverHandler,context, 3), 100);
        }
    }
}
