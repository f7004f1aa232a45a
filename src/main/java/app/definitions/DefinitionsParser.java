/*
 * Reads a definitions XML document with a pull parser and turns it into a device set, a LayoutInfo
 * and a list of TextReply objects on an AppState. load picks one of two sets of element names,
 * opens the parser and calls parseDefinitions, which walks all events in one loop. Text events
 * leave the latest non-whitespace text in the static currentText; start tags create devices or
 * read attributes; end tags consume that text into the current Device or the LayoutInfo. Devices
 * of type 6 or 7 start AppRuntime or ListenerRegistry as soon as their IP address is read. All
 * parser state is static, so parses must not overlap.
 */
package app.definitions;

import com.jalraren.mobile.JalrarenHelper;

import app.action.AppState;
import app.action.LayoutInfo;

import app.device.AesCipher;
import app.device.Base91Codec;
import app.device.Charsets;
import app.device.IntPairArray;
import app.device.TextReply;

import app.device2.Device;

import app.logging.AppRuntime;
import app.logging.ByteSearch;
import app.logging.ListenerRegistry;
import app.logging.LogHandler;
import app.logging.ZoneManager;

import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.regex.Matcher;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public final class DefinitionsParser {
    /**
     * Shared by load, parseDefinitions and readInt; load nulls the parser and the text when it
     * finishes.
     */
    public static XmlPullParser xmlParser;
    public static String currentText;
    /**
     * Holds the event that parseDefinitions is about to handle; load reads the first event before
     * the loop starts, and each branch advances it with next().
     */
    public static int eventType;
    /**
     * Used only to log the elapsed parse time in milliseconds.
     */
    public static long startTimeMillis;
    /**
     * Chooses which name set load assigns, and whether parseDefinitions fills appState's existing
     * objects or builds new ones.
     */
    public static boolean legacyMode;
    /**
     * Element names that parseDefinitions matches against; they are null until the first load
     * assigns one of the two name sets.
     */
    public static String jalrarenDeviceTag;
    public static String immersiveFullscreenTag;
    public static String hSizeTag;
    public static String vSizeTag;
    public static String ppiTag;
    public static String orientationTag;
    public static String projectGuidTag;
    public static String projectTag;
    public static String homePageTag;
    public static String standardSoundTag;
    public static String focusActionTag;
    public static String unfocusActionTag;
    public static String zoneChangeTag;
    public static String rms1Tag;
    public static String rms2Tag;
    public static String rmsTag;
    public static String sourceSelectTag;
    public static String deviceTag;
    public static String idTag;
    public static String nameTag;
    public static String ampStackTag;
    public static String ipAddressTag;
    public static String portTag;
    public static String urlTag;
    public static String optionalDataTag;
    public static String vmTriggerTag;
    public static String defaultAnimationTag;
    public static String deviceGuidTag;
    public static String imageTag;

    /**
     * Runs one full parse and logs either the elapsed time or the exception under DefsXMLParse.
     * Any exception, including a NumberFormatException from readInt, stops the parse at that
     * point. The reader is closed whether or not parsing succeeded, and a failure to close is
     * ignored.
     */
    public static void load(AppState appState, FileReader fileReader, boolean legacy) {
        xmlParser = null;
        currentText = null;
        legacyMode = legacy;
        if (!legacy) {
            jalrarenDeviceTag = "AXIUMDEVICE";
            immersiveFullscreenTag = "IMMERSIVE_FULLSCREEN";
            hSizeTag = "HSIZE";
            vSizeTag = "VSIZE";
            ppiTag = "PPI";
            orientationTag = "ORIENTATION";
            projectGuidTag = "PROJECTGUID";
            projectTag = "PROJECT";
            homePageTag = "HOMEPAGE";
            standardSoundTag = "STANDARD_SOUND";
            focusActionTag = "FOCUS_ACTION";
            unfocusActionTag = "UNFOCUS_ACTION";
            zoneChangeTag = "ZONE_CHANGE";
            rms1Tag = "RMS1";
            rms2Tag = "RMS2";
            rmsTag = "RMS";
            sourceSelectTag = "SOURCE_SELECT";
            deviceTag = "DEVICE";
            idTag = "ID";
            nameTag = "NAME";
            ampStackTag = "AXIUMAMPSTACK";
            ipAddressTag = "IP_ADDRESS";
            portTag = "PORT";
            urlTag = "URL";
            optionalDataTag = "OPTIONAL_DATA";
            vmTriggerTag = "VM_TRIGGER";
            defaultAnimationTag = "DEFAULT_ANIMATION";
            deviceGuidTag = "DEVICEGUID";
            imageTag = "IMAGE";
        } else {
            jalrarenDeviceTag = "D1";
            immersiveFullscreenTag = "H1";
            hSizeTag = "F1";
            vSizeTag = "G1";
            ppiTag = "V1";
            orientationTag = "k1";
            projectGuidTag = "S1";
            projectTag = "L1";
            homePageTag = "M1";
            standardSoundTag = "I1";
            focusActionTag = "K1";
            unfocusActionTag = "J1";
            zoneChangeTag = "X1";
            rms1Tag = "Y1";
            rms2Tag = "Z1";
            rmsTag = "e2";
            sourceSelectTag = "h3";
            deviceTag = "h1";
            idTag = "a";
            nameTag = "D1";
            ampStackTag = "B1";
            ipAddressTag = "C1";
            portTag = "E1";
            urlTag = "i1";
            optionalDataTag = "g1";
            vmTriggerTag = "c2";
            defaultAnimationTag = "d2";
            deviceGuidTag = "g2";
            imageTag = "e";
        }
        try {
            DefinitionsParser.xmlParser = XmlPullParserFactory.newInstance().newPullParser();
            xmlParser.setInput(fileReader);
            // The first event is read here because the loop dispatches on eventType before it
            // calls next().
            eventType = xmlParser.next();
            startTimeMillis = System.currentTimeMillis();
            parseDefinitions(appState);
            LogHandler.logWarning("DefsXMLParse", Long.toString(System.currentTimeMillis() - startTimeMillis));
        } catch (Exception e) {
            LogHandler.logWarning("DefsXMLParse", String.valueOf(e));
        }
        try {
            fileReader.close();
        } catch (IOException unused) {
        }
        // Dropping the parser and the text frees the document's memory; System.gc only requests a
        // collection.
        xmlParser = null;
        currentText = null;
        System.gc();
    }

    /**
     * In legacy mode, results are written straight into appState's existing sessionHandle and
     * devices set, so a failed parse leaves them partly updated. Otherwise a fresh LayoutInfo and
     * HashSet are built and published only at the end, so an exception leaves appState's layout,
     * devices and textReplies unchanged.
     */
    public static void parseDefinitions(AppState appState) throws IOException, XmlPullParserException {
        ArrayList<TextReply> arrayList = new ArrayList<>(6);
        LayoutInfo layoutInfo;
        Set set;
        if (legacyMode) {
            layoutInfo = appState.sessionHandle;
            set = appState.devices;
        } else {
            layoutInfo = new LayoutInfo();
            set = new HashSet(6);
        }
        // Tags that need the device being built are ignored while it is null. zoneChangeMode comes
        // from each ZONE_CHANGE start tag, pendingText holds text found directly inside a device
        // element, and projectText is decoded after the loop.
        Device device = null;
        int zoneChangeMode = 0;
        String pendingText = null;
        String projectText = null;
        while (true) {
            // 1 = END_DOCUMENT, 2 = START_TAG, 3 = END_TAG, 4 = TEXT
            int event = eventType;
            if (event == 1) {
                break;
            } else if (event != 2) {
                if (event != 3) {
                    if (event == 4) {
                        // Whitespace-only text clears currentText, so an end tag sees only the
                        // last non-whitespace text before it.
                        if (!xmlParser.isWhitespace()) {
                            currentText = xmlParser.getText();
                        } else {
                            currentText = null;
                        }
                    }
                } else {
                    String tagName = xmlParser.getName();
                    // Missing text becomes an empty string, so string fields get "" and not null;
                    // readInt on "" still throws NumberFormatException and aborts the whole parse.
                    if (currentText == null) {
                        currentText = "";
                    }
                    if (tagName.equals(deviceTag)) {
                        //DEVICE
                        if (!(device == null || (device.deviceType = readInt()) != 7)) {
                            device.cache.slaveId = 240;
                        }
                        currentText = null;
                    } else if (tagName.equals(optionalDataTag)) {
                        //OPTIONAL_DATA
                        if (!(device == null || !"0".equals(JalrarenHelper.splitChar(currentText, '|', 8)[0]))) {
                            device.cache.type = 9;
                        }
                        currentText = null;
                    } else if (tagName.equals(urlTag)) {
                        // The meaning of the URL depends on a type already set by an earlier
                        // deviceTag end tag. Type 2 keeps only the host, falling back to the raw
                        // text when it is not a valid URL. Type 1 stores the text as a number in
                        // resolvedId and ignores non-numeric text. Other types ignore the URL.
                        if (device != null) {
                            int type = device.deviceType;
                            if (type != 1) {
                                if (type == 2) {
                                    try {
                                        device.host = new URL(currentText).getHost();
                                    } catch (MalformedURLException unused) {
                                        device.host = currentText;
                                    }
                                }
                            } else {
                                try {
                                    device.resolvedId = readInt();
                                } catch (NumberFormatException unused) {
                                }
                            }
                        }
                        currentText = null;
                    } else {

                        //AXIUMDEVICE
                        if (tagName.equals(jalrarenDeviceTag)) {
                            // Text found directly inside the device element becomes its guid after
                            // trimming; blank text leaves guid null. The device joins the set only
                            // at its own end tag.
                            if (pendingText != null) {
                                if (!(device == null || (device.guid = pendingText.trim()).length() != 0)) {
                                    device.guid = null;
                                }
                                pendingText = null;
                            }
                            set.add(device);
                        } else if (tagName.equals(ampStackTag)) {
                            //AXIUMAMPSTACK
                            if (device != null) {
                                // Type 6 is what the IP address handler checks before it starts
                                // AppRuntime.
                                device.deviceType = 6;
                            }
                            currentText = null;
                        } else if (tagName.equals(idTag)) {
                            //ID
                            if (device != null) {
                                // Replaces the default index of set.size() given at the device
                                // start tag.
                                device.index = readInt();
                            }
                            currentText = null;
                        } else if (tagName.equals(nameTag)) {
                            if (device != null) {
                                device.name = currentText;
                            }
                            currentText = null;
                        }else if (tagName.equals(ipAddressTag)) {
                            if (device != null) {
                                try {
                                    // getByName parses a literal address or looks up a host name;
                                    // if that fails, the address is left as it was, but the device
                                    // is still marked static.
                                    device.address = InetAddress.getByName(currentText);
                                } catch (UnknownHostException e) {
                                    e.printStackTrace();
                                }
                                device.staticIp = true;
                                // Communication starts here, so the element that sets the type
                                // (deviceTag for 7, ampStackTag for 6) must come before the IP
                                // address inside the device. The thread receives the set as it
                                // stands, which in non-legacy mode is the local set replaced after
                                // the loop.
                                int type = device.deviceType;
                                if (type != 6) {
                                    if (type == 7) {
                                        try {
                                            ListenerRegistry.getInstance().setDevices(set);
                                            ListenerRegistry.getInstance().setDevice(device);
                                            ListenerRegistry.getInstance().start();
                                        } catch (IOException e) {
                                            LogHandler.logWarning("DefinitionsPullParser", "AXPICommsThread: " + e.getMessage());
                                        } catch (IllegalThreadStateException e) {
                                            LogHandler.logWarning("DefinitionsPullParser", new StringBuilder("AXPICommsThread: ").append(e.getMessage()).toString());
                                        }
                                    }
                                } else {
                                    try {
                                        try {
                                            ZoneManager.getInstance();
                                            AppRuntime.getInstance().setDevices(set);
                                            AppRuntime.getInstance().setHandler(null);
                                            AppRuntime.getInstance().setDevice(device);
                                            AppRuntime.getInstance().start();
                                        } catch (IOException unused) {
                                        }
                                    } catch (IllegalThreadStateException e) {
                                        LogHandler.logWarning("DefinitionsPullParser", new StringBuilder("JalrarenCommsThread: ").append(e.getMessage()).toString());
                                    }
                                }
                            }
                        } else if (tagName.equals(portTag)) {
                            if (device != null) {
                                int port = readInt();
                                // For type 1 the stored value is offset, for example port 1 is
                                // stored as 17040.
                                device.lastIndex = port;
                                if (device.deviceType == 1) {
                                    device.lastIndex = port + 17039;
                                }
                            }
                            currentText = null;
                        } else if (tagName.equals(hSizeTag)) {//HSIZE
                            layoutInfo.hSize = readInt();
                        } else if (tagName.equals(vSizeTag)) {//VSIZE
                            layoutInfo.vSize = readInt();
                        } else if (tagName.equals(ppiTag)) {//PPI
                            // the value is parsed but not stored
                            readInt();
                        } else if (tagName.equals(homePageTag)) {//HOMEPAGE
                                layoutInfo.homePage = readInt();
                            } else if (tagName.equals(standardSoundTag)) {//STANDARD_SOUND
                                layoutInfo.clickSound = currentText;
                            } else if (tagName.equals(focusActionTag)) {//FOCUS_ACTION
                                layoutInfo.focusAction = currentText;
                            } else if (tagName.equals(unfocusActionTag)) {//UNFOCUS_ACTION
                                layoutInfo.unfocusAction = currentText;
                            } else if (tagName.equals(zoneChangeTag)) {//ZONE_CHANGE,
                                // zoneChangeMode chooses the target: 0 stores the text as
                                // zoneChangeAction, 1 as filePath, 2 as both, and any other value
                                // stores nothing.
                                if (zoneChangeMode != 0) {
                                    if (zoneChangeMode != 1) {
                                        if (zoneChangeMode == 2) {
                                            layoutInfo.zoneChangeAction = currentText;
                                            layoutInfo.filePath = currentText;
                                        }
                                    } else {
                                        layoutInfo.filePath = currentText;
                                    }
                                } else {
                                    layoutInfo.zoneChangeAction = currentText;
                                }
                            } else if (tagName.equals(rms1Tag)) {//RMS1
                                // RMS entries below can also write these fixed slots when their
                                // index is 13 or 14.
                                layoutInfo.rmsActions[13] = currentText;
                            } else if (tagName.equals(rms2Tag)) {//RMS2
                                layoutInfo.rmsActions[14] = currentText;
                            } else if (tagName.equals(rmsTag)) {//RMS
                                // Group 1 of the first match of JalrarenHelper.pattern gives the
                                // slot index. appendReplacement with an empty string drops the
                                // matched text and appendTail adds what follows, so the stored
                                // action is the text with that match removed. Text with no match,
                                // or with an index outside rmsActions, is ignored.
                                Matcher matcher = JalrarenHelper.pattern.matcher(currentText);
                                StringBuffer stringBuffer = new StringBuffer();
                                if (matcher.find()) {
                                    int parseInt = Integer.parseInt(matcher.group(1));
                                    matcher.appendReplacement(stringBuffer, "");
                                    if (parseInt >= 0 && parseInt < layoutInfo.rmsActions.length) {
                                        layoutInfo.rmsActions[parseInt] = matcher.appendTail(stringBuffer).toString();
                                    }
                                }
                            } else if (tagName.equals(sourceSelectTag)) {//SOURCE_SELECT,
                                Matcher matcher2 = JalrarenHelper.pattern.matcher(currentText);
                                StringBuffer stringBuffer2 = new StringBuffer();
                                if (matcher2.find()) {
                                    // Two matches are needed. The first, mapped by
                                    // ByteSearch.indexOf, selects a source in ZoneManager; the
                                    // second gives the key in that source's names; the text with
                                    // both matches removed becomes the stored name. A missing
                                    // second match or an out-of-range source index stores nothing.
                                    int sourceIndex = ByteSearch.indexOf(Integer.parseInt(matcher2.group(1)));
                                    matcher2.appendReplacement(stringBuffer2, "");
                                    if (sourceIndex >= 0 && sourceIndex < ZoneManager.getInstance().sources.length && matcher2.find()) {
                                        int parseInt2 = Integer.parseInt(matcher2.group(1));
                                        matcher2.appendReplacement(stringBuffer2, "");
                                        ZoneManager.getInstance().sources[sourceIndex].names.put(parseInt2, matcher2.appendTail(stringBuffer2).toString());
                                    }
                                }
                            } else if (tagName.equals(vmTriggerTag)) {//VM_TRIGGER
                                // Triggers accumulate in document order and replace
                                // appState.textReplies at the end, in both modes.
                                arrayList.add(new TextReply(currentText));
                            } else if (tagName.equals(projectTag)) {//PROJECT,
                                // Kept raw and decoded after the loop, because decoding needs
                                // deviceGuid, which may appear later in the document.
                                projectText = currentText;
                            } else if (tagName.equals(projectGuidTag)) {//PROJECTGUID,
                                // This value is replaced if projectText decodes successfully after
                                // the loop.
                                layoutInfo.projectGuid = JalrarenHelper.uuidFromString(currentText);
                            } else if (tagName.equals(orientationTag)) {//ORIENTATION
                                layoutInfo.orientation = readInt();
                            } else if (tagName.equals(immersiveFullscreenTag)) {//IMMERSIVE_FULLSCREEN
                                // The element's presence alone turns this on; its text is ignored.
                                layoutInfo.immersive = true;
                            } else if (tagName.equals(defaultAnimationTag)) {//DEFAULT_ANIMATION
                                layoutInfo.defaultAnimation = readInt();
                            } else if (tagName.equals(deviceGuidTag)) {//DEVICEGUID,
                                layoutInfo.deviceGuid = currentText;
                            }
                    }
                }
                eventType = xmlParser.next();
            } else {
                String tagName = xmlParser.getName();
                if (tagName.equals(jalrarenDeviceTag)) {
                    // A new device gets set.size() as its default index, for example 0 when the
                    // set is empty; an idTag element can override it.
                    device = new Device();
                    device.index = set.size();
                    currentText = null;
                } else {
                    if (tagName.equals(ampStackTag)) {
                        // Text still held when a device child starts was written directly inside
                        // the device element, because whitespace clears currentText and each
                        // handled child end tag nulls it.
                        if (currentText != null) {
                            pendingText = currentText;
                        }
                    } else if (tagName.equals(deviceTag)) {
                        if (currentText != null) {
                            pendingText = currentText;
                        }
                    } else if (tagName.equals(idTag)) {
                        if (currentText != null) {
                            pendingText = currentText;
                        }
                    } else if (!tagName.equals(nameTag)) {
                        if (tagName.equals(imageTag)) {
                            // Image entries come from attributes only: image names the source, an
                            // optional clipping becomes an IntPairArray, and id is the key in
                            // drawableCache. A missing id makes readInt throw and aborts the
                            // parse.
                            LayoutInfo.CacheEntry cacheEntry = new LayoutInfo.CacheEntry(xmlParser.getAttributeValue(null, "image"));
                            currentText = xmlParser.getAttributeValue(null, "clipping");
                            if (currentText != null) {
                                cacheEntry.data = new IntPairArray(currentText);
                            }
                            currentText = xmlParser.getAttributeValue(null, "id");
                            layoutInfo.drawableCache.append(readInt(), cacheEntry);
                        } else if (tagName.equals(zoneChangeTag)) {
                            // The mode is read from an attribute whose name is the current
                            // optionalDataTag string; without that attribute the mode is 0.
                            currentText = xmlParser.getAttributeValue(null, optionalDataTag);
                            if (currentText == null) {
                                zoneChangeMode = 0;
                            } else {
                                zoneChangeMode = readInt();
                            }
                        }
                    } else if (currentText != null) {
                        pendingText = currentText;
                    }
                }
                eventType = xmlParser.next();
            }
        }
        // Any failure here, including a missing or malformed deviceGuid, is ignored and leaves
        // projectGuid as the projectGuidTag element set it.
        if (projectText != null) {
            // Decrypts the project text into the project GUID with a key derived from the device GUID
            try {
                byte[] keyBytes = "PLACEHOLDER_KEY".getBytes();
                byte[] key = ByteSearch.deriveKey(JalrarenHelper.uuidFromString(layoutInfo.deviceGuid), new byte[][]{keyBytes});
                AesCipher.Rc4Cipher rc4Cipher = new AesCipher.Rc4Cipher(key);
                // Base91 decoding runs first, then rc4Cipher.crypt with the derived key, then
                // conversion to a string in Charsets.DEFAULT, and finally parsing as a UUID.
                layoutInfo.projectGuid = JalrarenHelper.uuidFromString(new String(rc4Cipher.crypt(Base91Codec.decode(projectText.getBytes())), Charsets.DEFAULT));
            } catch (Exception unused) {
            }
        }
        if (!legacyMode) {
            // A CopyOnWriteArraySet lets other threads iterate the published set while it changes,
            // since its iterators work on a snapshot.
            if (!(set instanceof CopyOnWriteArraySet)) {
                set = new CopyOnWriteArraySet(set);
            }
            appState.devices = set;
            appState.sessionHandle = layoutInfo;
            // Communication threads started during parsing were handed the local set; these calls
            // give them the published one.
            ListenerRegistry.getInstance().setDevices(appState.devices);
            AppRuntime.getInstance().setDevices(appState.devices);
        }
        // Replaced even in legacy mode, where the layout and devices were updated in place.
        appState.textReplies = arrayList;
    }

    /**
     * Throws NumberFormatException when currentText is null or is not a decimal int; only the URL
     * handler catches it.
     */
    public static int readInt() {
        return Integer.parseInt(currentText);
    }
}
