/*
 * Gathers resolved discovery records and starts a single resolver thread for the first one of type
 * "_ax-amp._tcp". processDevices turns every gathered record into a Device, filling in version,
 * model and slave data from the record's attributes. Per call it chooses at most one primary
 * (deviceType 6) and one master (deviceType 7), first by model and slave id and then by fallback
 * rules over the whole device set. It hands these to AppRuntime and ListenerRegistry and, in mode
 * 0, starts their threads. The record set is guarded by its own monitor, while the thread start
 * and the stop callback share the monitor of stopCallback.
 */
package app.action;

import app.device2.Device;
import app.discovery.ServiceDiscovery;
import app.discovery.ServiceDiscoveryListener;
import app.discovery.ServiceRecord;
import app.tasks.ViewTask;

import com.jalraren.mobile.JalrarenHelper;

import app.logging.AppRuntime;
import app.logging.CommandHolder;
import app.logging.ListenerRegistry;
import app.logging.LogHandler;
import app.logging.ZoneManager;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Collects resolved service records in {@link #discoveredServices} and turns
 * them into {@link Device} entries of the session state in
 * {@link #processDevices()}. The resolver thread is started by the first
 * resolved {@code "_ax-amp._tcp"} record; if discovery of that type stops
 * before this happens, the stop callback runs instead.
 */
public final class DeviceDiscoveryListener implements ServiceDiscoveryListener
{
    public final AppState state;

    /**
     * Raw set of ServiceRecord objects; onServiceResolved adds to it and processDevices iterates
     * it, both under the set's own monitor, because HashSet itself is not synchronized.
     */
    public final HashSet discoveredServices;

    /**
     * Created but not started in the constructor; a Thread can be started only once, so every
     * start or stop decision first checks that it is still NEW.
     */
    public final Thread resolverThread;

    /**
     * Also used as the lock shared by onServiceResolved and onDiscoveryStopped, so in each of them
     * the NEW-state check and the following start or callback run as one step with respect to the
     * other.
     */
    public final Runnable stopCallback;

    public DeviceDiscoveryListener(AppState state, ServiceDiscovery serviceDiscovery, Runnable stopCallback)
    {
        this.state = state;

        this.stopCallback = stopCallback;

        discoveredServices = new HashSet();

        // The thread stays idle until onServiceResolved starts it for the first matching record.
        resolverThread = new Thread(new ViewTask(this, serviceDiscovery, stopCallback, 1));
    }

    @Override
    public void onServiceAdded(ServiceRecord serviceRecord)
    {
        serviceRecord.getType();

        serviceRecord.getGuid();
    }

    @Override
    public void onServiceResolved(ServiceRecord serviceRecord)
    {
        serviceRecord.getType();

        serviceRecord.getGuid();

        // Locked because processDevices may be iterating the same set on another thread.
        synchronized (discoveredServices)
        {
            discoveredServices.add(serviceRecord);
        }

        String familyKey = serviceRecord.getType();

        // Cuts the type down to the part from "_ax-" through "._tcp": for "_ax-amp._tcp.local."
        // the indexes are 0 and 7, so substring(0, 12) yields "_ax-amp._tcp" (5 is the length of
        // "._tcp"); if either marker is missing the full type is compared.
        int typeStartIndex = familyKey.indexOf( "_ax-" );
        int typeEndIndex   = familyKey.lastIndexOf( "._tcp" );

        if ( typeStartIndex != -1 && typeEndIndex != -1 )
        {
            familyKey = familyKey.substring( typeStartIndex, typeEndIndex + 5 );
        }

        synchronized (stopCallback)
        {
            // Only a thread still in NEW is started; later matching records find it RUNNABLE or
            // TERMINATED and do nothing, which avoids IllegalThreadStateException from a second
            // start().
            if ((resolverThread.getState() == java.lang.Thread.State.NEW) && familyKey.equals("_ax-amp._tcp"))
            {
                resolverThread.start();
            }
        }
    }

    /**
     * In mode 0 the device set is replaced by a new CopyOnWriteArraySet; in other modes new
     * devices join the existing set, which must then already be non-null. A host that cannot be
     * resolved ends the call with UnknownHostException, and devices added before it stay in the
     * set.
     */
    public final void processDevices()
            throws UnknownHostException
    {
        if (com.jalraren.mobile.JalrarenHelper.mode == 0) {
            state.devices = new CopyOnWriteArraySet();
        }
        // Limits this call to one newly chosen primary and one master; both the record loop and
        // the fallback pass below test these flags.
        boolean assignedPrimary = false;
        boolean assignedMaster = false;

        synchronized (this.discoveredServices)
        {
            for (Object serviceRecordObj : discoveredServices)
            {
                ServiceRecord serviceRecord = (ServiceRecord) serviceRecordObj;

                long deviceId;

                try
                {
                    // A missing or non-numeric "id" makes parseLong throw NumberFormatException,
                    // and the id falls back to 0.
                    deviceId = Long.parseLong(serviceRecord.getAttribute("id"));
                }
                catch (NumberFormatException ex)
                {
                    deviceId = 0L;
                }

                // Parts parsed before a failure keep their values; the rest stay 0
                byte versionMajor = 0;
                byte versionMinor = 0;
                byte versionPatch = 0;
                byte versionExtra = 0;

                try
                {
                    // If "vers" splits into "2" and "5beta3", major is 2, minor 5 and extra 3; if
                    // it splits into "1", "4" and "2", it gives 1, 4 and 2 for major, minor and
                    // patch. With one or four parts only major is set. Each number is cast to
                    // byte, so values above 127 wrap, and any exception thrown while parsing is
                    // swallowed.
                    String[] strapiVersionStrings = JalrarenHelper.splitChar( serviceRecord.getAttribute( "vers" ),
                                                                           '.',
                                                                           4 );

                    versionMajor = (byte) Integer.parseInt( strapiVersionStrings[ 0 ] );

                    if (strapiVersionStrings.length == 2)
                    {
                        int betaIndex = strapiVersionStrings[ 1 ].indexOf( "beta" );

                        if ( betaIndex == -1 )
                        {
                            versionMinor = (byte) Integer.parseInt( strapiVersionStrings[ 1 ] );
                        }
                        else
                        {
                            versionMinor = (byte) Integer.parseInt( strapiVersionStrings[ 1 ].substring( 0, betaIndex ).trim() );

                            versionExtra = (byte) Integer.parseInt( strapiVersionStrings[ 1 ].substring( betaIndex + 4 ).trim() );
                        }
                    }
                    else if ( strapiVersionStrings.length == 3 )
                    {
                        versionMinor = (byte) Integer.parseInt( strapiVersionStrings[ 1 ] );

                        int betaIndex = strapiVersionStrings[ 2 ].indexOf( "beta" );

                        if ( betaIndex == -1 )
                        {
                            versionPatch = (byte) Integer.parseInt( strapiVersionStrings[ 2 ] );
                        }
                        else
                        {
                            versionPatch = (byte) Integer.parseInt( strapiVersionStrings[ 2 ].substring( 0, betaIndex ).trim() );

                            versionExtra = (byte) Integer.parseInt( strapiVersionStrings[ 2 ].substring( betaIndex + 4 ).trim() );
                        }
                    }
                }
                catch (Exception ex)
                {
                }

                String zonesAttr = serviceRecord.getAttribute("zones");

                LogHandler.logInfo("zones", zonesAttr != null ? zonesAttr : "");

                boolean hasZones = zonesAttr != null;

                if (hasZones)
                {
                    // Any record with a "zones" attribute locks the ZoneManager, and the primary
                    // handling below then skips its wait loops.
                    ZoneManager.getInstance().locked = true;
                }

                // A host that cannot be resolved throws UnknownHostException here, which leaves
                // processDevices.
                InetAddress deviceAddress = java.net.InetAddress.getByName(serviceRecord.getHost());

                String modelName = serviceRecord.getAttribute("model");

                String serialNumber = serviceRecord.getGuid();

                Device device = new Device(serialNumber, deviceAddress);
                CommandHolder cache = device.cache;
                cache.major = versionMajor;
                cache.minor = versionMinor;
                cache.patch = versionPatch;
                cache.beta = versionExtra;
                // Only the low 16 bits of the id are kept: an id of 0x12345 becomes 0x2345.
                cache.id = (int)(0xFFFFL & deviceId);
                device.cache.modelId = JalrarenHelper.deviceModelId(modelName);
                device.name = modelName + " (auto)";
                device.label = serviceRecord.getAttribute("project");
                // The zone protocol threads connect to the port of the service record.
                device.lastIndex = serviceRecord.port;

                // A record without a "slave" attribute is handled as slave "F0", which parses in
                // base 16 to 240, the id the master check below looks for.
                String slaveIdHex = serviceRecord.getAttribute("slave");
                if (slaveIdHex == null)
                {
                    slaveIdHex = "F0";
                }

                byte modelId = device.cache.modelId;
                switch (modelId)
                {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 6:
                    case 7:
                    case 8:
                    case 10:
                        // The first record of these models that is not a secondary becomes the
                        // primary; all later ones, and secondaries, become ordinary devices of
                        // type 2.
                        if (!assignedPrimary && !device.cache.isSecondary())
                        {
                            LogHandler.logInfo("PrimaryAmp", modelName + "=>" + serialNumber + "=" + deviceAddress.getHostAddress());
                            device.deviceType = 6;
                            assignedPrimary = true;
                        }
                        else
                        {
                            LogHandler.logInfo("AmpDevice", modelName + "=>" + serialNumber + "=" + deviceAddress.getHostAddress());
                            device.deviceType = 2;
                        }
                        break;
                    case 5:
                    case 20:
                        try
                        {
                            // A malformed hex value leaves slaveId as the Device constructor set
                            // it.
                            device.cache.slaveId = (short) Integer.parseInt(slaveIdHex, 16);
                        }
                        catch (NumberFormatException ex)
                        {
                        }

                        // Here only slave id 240 qualifies as master; the fallback pass below also
                        // accepts 240 through 244.
                        if (!assignedMaster && device.cache.slaveId == 240)
                        {
                            LogHandler.logInfo("AMM_Master", modelName + "=>" + serialNumber + "=" + deviceAddress.getHostAddress());
                            device.deviceType = 7;
                            try
                            {
                                // The registry receives the whole device set and then this device.
                                // Its thread starts only in mode 0 and only while still NEW,
                                // checked under the registry's monitor so two callers cannot both
                                // start it. An IOException is ignored, and the device still counts
                                // as the master.
                                ListenerRegistry.getInstance().setDevices( state.devices );
                                ListenerRegistry.getInstance().addDevice(device);
                                if (com.jalraren.mobile.JalrarenHelper.mode == 0) {
                                    synchronized (ListenerRegistry.getInstance())
                                    {
                                        if (ListenerRegistry.getInstance().getState() == Thread.State.NEW) {
                                            ListenerRegistry.getInstance().start();
                                        }
                                    }
                                }
                            } catch (IOException ioe) {}
                            assignedMaster = true;
                        }
                        else
                        {
                            LogHandler.logInfo("AMMDevice", slaveIdHex + ": " + modelName + "=>" + serialNumber + "=" + deviceAddress.getHostAddress());
                            device.deviceType = 2;
                        }
                        break;
                    default:
                        LogHandler.logInfo("OtherDevice", modelName + "=>" + serialNumber + "=" + (deviceAddress != null ? deviceAddress.getHostAddress() : "<no host>"));
                        device.deviceType = 2;
                        break;
                }

                // Every record yields a device in the set, whatever type it was given.
                state.devices.add(device);

                if (hasZones)
                {
                    // Binds each listed zone to this device's cache: "0,3" binds zones 0 and 3.
                    // Entries that are not numeric or fall outside 0 to MAX_ZONES - 1 are skipped,
                    // and a later record listing the same zone replaces the binding.
                    String[] zoneNumberStrings = JalrarenHelper.splitChar(zonesAttr, ',', 16);

                    int length = zoneNumberStrings.length;

                    for (int i = 0; i < length; ++i)
                    {
                        try
                        {
                            int zoneNumber = Integer.parseInt(zoneNumberStrings[i]);
                            if (zoneNumber >= 0 && zoneNumber < ZoneManager.MAX_ZONES)
                            {
                                ZoneManager.getInstance().zones[zoneNumber].boundInput = device.cache;
                            }
                        }
                        catch (NumberFormatException ex)
                        {
                        }
                    }
                }
            }
        }

        // Second pass over every device in the set; in modes other than 0 this also includes
        // devices from earlier calls.
        for (Device dev : state.devices)
        {
            // Fallback primary when no model matched in the first pass: the first ordinary device
            // with slave id 251 that reports itself as secondary is promoted.
            if (!assignedPrimary && dev.deviceType == 2)
            {
                CommandHolder cache = dev.cache;
                if (cache.slaveId == 251)
                {
                    CommandHolder cache2 = dev.cache;
                    if (cache2.isSecondary())
                    {
                        dev.deviceType = 6;
                        assignedPrimary = true;
                    }
                }
            }
            // Every type-6 device, whether chosen in this call or an earlier one, is handed to
            // AppRuntime, whose thread is started with the same guard as the registry's.
            if (dev.deviceType == 6)
            {
                try
                {
                    ZoneManager.getInstance();
                    AppRuntime.getInstance().setDevices(state.devices);
                    AppRuntime.getInstance().addDevice(dev);
                    if (com.jalraren.mobile.JalrarenHelper.mode == 0)
                    {
                        synchronized (AppRuntime.getInstance())
                        {
                            if (AppRuntime.getInstance().getState() == Thread.State.NEW) {
                                AppRuntime.getInstance().start();
                            }
                        }
                    }
                }
                catch (IOException ioe) {}
                // Unless the zones are already locked, this waits up to 20 × 5 ms for the runtime
                // to report running, calls begin(), and then polls up to 10 × 100 ms for the zones
                // to lock. An interrupt ends the first wait early, but in the second loop it only
                // cuts one sleep short.
                if (!ZoneManager.getInstance().locked)
                {
                    int waitCount = 0;

                    while (!AppRuntime.getInstance().running && (waitCount < 20))
                    {
                        try
                        {
                            Thread.sleep(5L);

                            ++waitCount;
                        }
                        catch (InterruptedException ie)
                        {
                            break;
                        }
                    }
                    AppRuntime.getInstance().begin();
                    waitCount = 0;
                    while ((!ZoneManager.getInstance().locked) && (waitCount < 10))
                    {
                        try
                        {
                            Thread.sleep(100L);
                        }
                        catch (InterruptedException ie) {}

                        ++waitCount;
                    }
                }
            }
            else if (!assignedMaster && dev.deviceType == 2)
            {
                CommandHolder ch = dev.cache;
                // Fallback master: an ordinary device with slave id 240 to 244, taken only when no
                // master was chosen yet; primaries never reach this check because it sits in the
                // else branch.
                if (ch.slaveId >= 240 && ch.slaveId <= 244)
                {
                    dev.deviceType = 7;
                    try
                    {
                        ListenerRegistry.getInstance().setDevices(state.devices);
                        ListenerRegistry.getInstance().addDevice(dev);
                        if (com.jalraren.mobile.JalrarenHelper.mode == 0)
                        {
                            synchronized (ListenerRegistry.getInstance())
                            {
                                if (ListenerRegistry.getInstance().getState() == Thread.State.NEW) {
                                    ListenerRegistry.getInstance().start();
                                }
                            }
                        }
                    }
                    catch (IOException ioe) {}
                    assignedMaster = true;
                }
            }
        }
    }

    @Override
    public void onServiceRemoved()
    {
    }

    @Override
    public void onDiscoveryStarted()
    {
    }

    @Override
    public void onDiscoveryStopped(String serviceType)
    {
        synchronized (stopCallback)
        {
            // The callback runs only if the resolver thread never started and the stopped type is
            // exactly "_ax-amp._tcp"; unlike in onServiceResolved, the type is compared without
            // trimming.
            if ((resolverThread.getState() != java.lang.Thread.State.NEW) || !serviceType.equals("_ax-amp._tcp"))
            {
                return;
            }
            this.stopCallback.run();
        }
    }

    @Override
    public void onStartFailed(String serviceType, String errorCode)
    {
        // Failures to start or stop discovery are only logged.
        LogHandler.logWarning("discover_examplo_devices", "onStartDiscoveryFailed: " + errorCode);
    }

    @Override
    public void onStopFailed(String errorCode)
    {
        LogHandler.logWarning("discover_examplo_devices", "onStopDiscoveryFailed: " + errorCode);
    }
}
