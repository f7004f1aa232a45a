package com.jalraren.mobile.Applets.Impl;

import android.annotation.SuppressLint;

import app.applet.AppletBase;
import app.applet.AppletSocketThread;
import app.layout.ActionButton;
import app.layout.SliderView;
import app.layout.TextElement;
import app.layout2.LayoutListener;
import app.logging.LogHandler;
import app.logging.NetworkEvent;
import com.jalraren.mobile.JalrarenHelper;

import java.util.BitSet;

@SuppressLint("DefaultLocale")
public final class CBus_Lighting extends AppletBase {
    public static final byte[] EMPTY_BYTES = new byte[]{};
    public static final char[] HEX_CHARS = "0123456789ABCDEF".toCharArray();
    public static final byte[] CRLF_BYTES = "\r\n".getBytes();
    public int sceneCount = 0;
    public boolean isExtended = false;
    public byte address = 0x38;
    public char[] addressChars = null;
    // 0 group, 1 state (bit 7 = queued in the current frame), 2 level, 3 ramp target,
    // 4 elapsed ms, 5 ramp duration ms, 6 status block | (offset + 1) << 8, 7 route low, 8 route high
    public final int[][] channels = new int[1024][9];
    public int channelCount = 0;
    public int refreshTicks = 0;
    public final BitSet directionBits = new BitSet(1024); // set when the last started ramp went up
    public int activeSceneMask = 0;
    public int activeScene = -1;
    public boolean sceneRamping = false;
    public int sendDelay = -200;
    public int resyncTicks = 0;
    public int frameLength = 377;
    public int pendingTasks;
    public int sequenceNumber = 0;
    public String plainPrefix;
    public String framePrefix;
    public String levelSuffixA;
    public String levelSuffixB;
    public Scene[] scenes;
    public boolean crlf;

    public static final class SceneLevel {
        public int group = -1;
        public int level = -1;
        public int rampUpRate = -1;
        public int rampDownRate = -1;
        public int extraLow = 0;
        public int extraHigh = 0;
    }

    public static final class Scene {
        public int levelCount = 0;
        public SceneLevel[] levels = null;
    }

    public CBus_Lighting(AppletSocketThread aThis) {
        super(aThis);
        aThis.device = this;
    }

    @Override
    public final boolean startApplet() {
        enabled = true;

        LogHandler.logInfo("CBus_Lighting Applet", "init");
        if (isExtended) {
            pendingTasks = 6;
        } else {
            pendingTasks = 24;
        }

        switch (getCurrentIndex()) {
            case 1:
                crlf = false;
                if (!startIfPresent()) {
                    return false;
                }
                break;
            case 2:
                crlf = true;
                if (!startWith((byte) 0)) {
                    return false;
                }
                thread.terminatorMode = true;
                thread.endMarker = '\r';
                thread.altEndMarker = '\n';
                break;
            default:
                return false;
        }

        super.startApplet();
        return true;
    }

    @Override
    public final void setStatus(String status) {
        final String[] args = JalrarenHelper.splitChar(status, '|', 2048);
        final int argCount = args.length;

        // sceneCount|extended|address|hasRoute|..|..|then per scene: levelCount and its entries
        sceneCount = Integer.parseInt(args[0]);
        isExtended = Integer.parseInt(args[1]) > 0;

        address = (byte) Integer.parseInt(args[2]);
        if (address == 0) {
            address = 0x38;
        }
        String addrHex = Integer.toHexString(address).toUpperCase();
        addressChars = addrHex.toCharArray();
        levelSuffixA = "" + addrHex;
        levelSuffixB = "" + addrHex;
        frameLength = address + 377;
        plainPrefix = "" + addrHex + "";
        framePrefix = "";
        sequenceNumber += address;

        boolean hasRoute = Integer.parseInt(args[3]) > 0;
        int stride = hasRoute ? 5 : 4;
        scenes = new Scene[sceneCount];
        int idx = 6;
        int sceneIdx = 0;
        while (idx < argCount) {
            Scene scene = new Scene();
            int levelCount = Integer.parseInt(args[idx]);
            scene.levelCount = levelCount;
            idx++;
            if (levelCount > 0) {
                scene.levels = new SceneLevel[levelCount];
                int pos = idx + 1;
                int extra = 0;
                int levelIdx = 0;
                for (; pos < scene.levelCount * stride + idx + extra; pos += stride) {
                    SceneLevel level = new SceneLevel();
                    level.group = Integer.parseInt(args[pos]);
                    level.level = Integer.parseInt(args[pos + 1]);
                    level.rampUpRate = Integer.parseInt(args[pos + 2]);
                    level.rampDownRate = Integer.parseInt(args[pos + 3]);
                    if (hasRoute) {
                        int routeCount = Integer.parseInt(args[pos + 4]);
                        int low = Math.min(3, routeCount);
                        int high = Math.min(3, routeCount - low);
                        int k = 0;
                        int lowCount;
                        while (true) {
                            lowCount = low & 0xff;
                            if (k >= lowCount) {
                                break;
                            }
                            low += Integer.parseInt(args[pos + 5 + k]) << k * 8 + 8;
                            k++;
                        }
                        for (; k < (high & 0xff) + lowCount; k++) {
                            high += Integer.parseInt(args[pos + 5 + k]) << (k - lowCount) * 8 + 8;
                        }
                        pos += k;
                        extra += k;
                        level.extraLow = low;
                        level.extraHigh = high;
                    }
                    scene.levels[levelIdx] = level;
                    levelIdx++;
                }
                idx = pos;
            } else {
                idx++;
            }
            scenes[sceneIdx] = scene;
            sceneIdx++;
        }
    }

    @Override
    public final byte[] getInitialData() {
        return EMPTY_BYTES;
    }

    @Override
    public final int getType() {
        if (paused) {
            paused = false;
            onIdle();
            return 1000;
        }

        sendDelay += 20;
        if (sendDelay >= 0) {
            if (!thread.connected) {
                return 800;
            }

            int tasks = pendingTasks;
            if ((tasks & 1) != 0) {
                pendingTasks = tasks & ~1;
                return 5000;
            }
            if ((tasks & 2) != 0 && sendBytes("".getBytes(), 6)) {
                pendingTasks &= ~2;
            }
            int remaining = pendingTasks;
            if ((remaining & 4) != 0) {
                if (sendBytes("".getBytes(), 9)) {
                    pendingTasks &= ~4;
                }
            } else if ((remaining & 8) != 0) {
                if (sendBytes("".getBytes(), 11)) {
                    pendingTasks &= ~8;
                }
            } else if ((remaining & 16) != 0) {
                if (sendBytes("".getBytes(), 12)) {
                    pendingTasks &= ~16;
                }
            } else if (!sendPendingMask(14576)) {
                sendPendingMask(16385);
            }
        }

        boolean needsPost = false;
        refreshTicks += 20;
        if (refreshTicks >= 2500) {
            for (int i = 0; i < channelCount; i++) {
                int state = getState(i);
                if (state == 1) {
                    setState(i, 0);
                }
                channels[i][4] += 20;
                if (state == 9 || state == 8 || state == 10) {
                    needsPost = true;
                }
            }
            refreshTicks = 0;
        } else {
            for (int i = 0; i < channelCount; i++) {
                channels[i][4] += 20;
                int state = getState(i);
                if (state == 9 || state == 8 || state == 10) {
                    needsPost = true;
                }
            }
        }

        resyncTicks += 20;
        if (resyncTicks >= 300000) {
            for (int i = 0; i < channelCount; i++) {
                setState(i, 0);
            }
            resyncTicks = 0;
        }

        if (needsPost) {
            postResult(new NetworkEvent(this, 0, 255));
        }
        return 20;
    }

    @Override
    public final int getCommandCode(String message) {
        int len = message.length();

        final char[] chars = message.toCharArray();
        int offset = 0;
        if (crlf) {
            // Split the input into CR (or CRLF) terminated frames
            if (chars[0] == '\n') {
                offset = 1;
            } else {
                offset = 0;
            }

            do {
                int x = offset;
                for (; x < len; x++) {
                    if (chars[x] == '\r') {
                        if (x + 1 < len && chars[x + 1] == '\n') {
                            x++;
                        }
                        x++;
                        char[] msg = new char[x - offset];
                        System.arraycopy(chars, offset, msg, 0, msg.length);
                        processFrame(msg);
                        offset = x;
                        break;
                    }
                }
                if (x >= len) {
                    return len;
                }
            } while (true);
        } else {
            if (len > 2) {
                if (chars[offset] == '\n') {
                    char[] msg = new char[len - 1];
                    System.arraycopy(chars, 1, msg, 0, msg.length);
                    processFrame(msg);
                } else if (chars[offset] == '\r') {
                    if (chars[1] == '\n') {
                        char[] msg = new char[len - 2];
                        System.arraycopy(chars, 2, msg, 0, msg.length);
                        processFrame(msg);
                    } else {
                        char[] msg = new char[len - 1];
                        System.arraycopy(chars, 1, msg, 0, msg.length);
                        processFrame(msg);
                    }
                } else {
                    processFrame(chars);
                }
            }
        }
        return len;
    }

    public final boolean sendPendingMask(int mask) {
        boolean result = false;
        for (int i = 0; i < channelCount; i++) {
            int state = getState(i);
            if ((mask & 1 << state) != 0) {
                if (state != 0) {
                    if (state != 4 && state != 5 && state != 6 && state != 7) {
                        switch (state) {
                            case 11:
                            case 12:
                            case 13:
                                break;
                            case 14: {
                                if (channels[i][4] >= channels[i][5]) {
                                    setLevel(i, getLevel(i));
                                    setState(i, 3);
                                    channels[i][5] = 4000;
                                    continue;
                                }
                                postResult(new NetworkEvent(this, 0, 255));
                                continue;
                            }
                            default:
                                continue;
                        }
                    }

                    // Collect every queued command that shares a route into one frame:
                    // [0] builder, [1] checksum, [2] builder offset, [3] route
                    Object[] frame = new Object[4];
                    StringBuilder builder = new StringBuilder(45);
                    Integer zero = 0;
                    frame[0] = builder;
                    frame[1] = sequenceNumber;
                    frame[2] = zero;
                    frame[3] = zero;
                    int routeLength = 0;
                    int count = 0;
                    for (int j = 0; j < channelCount && ((Integer) frame[2]).intValue() < 31 - routeLength * 2; j++) {
                        switch (getState(j)) {
                            case 4:
                                count++;
                                routeLength = Math.max(routeLength, appendFrameChunk(channels[j], 2, getLevel(j), frame));
                                break;
                            case 5: {
                                count++;
                                Object[] params = {zero, zero};
                                if (j >= 0) {
                                    int rate = channels[j][4];
                                    int level = channels[j][2];
                                    int target = channels[j][3];
                                    float ratio;
                                    if (target != 0) {
                                        if (level != 0) {
                                            ratio = level < target ? 1.0F - (float) level / target : 1.0F - (float) target / level;
                                        } else {
                                            ratio = target / 255.0F;
                                        }
                                    } else {
                                        ratio = level / 255.0F;
                                    }
                                    channels[j][4] = 0;
                                    channels[j][5] = getFadeDuration(rate, ratio);
                                    params[0] = rate;
                                    params[1] = Math.max(0, Math.min(255, target));
                                }
                                routeLength = Math.max(routeLength,
                                        appendFrameChunk(channels[j], ((Integer) params[0]).intValue(), ((Integer) params[1]).intValue(), frame));
                                break;
                            }
                            case 6:
                                count++;
                                routeLength = Math.max(routeLength, appendFrameChunk(channels[j], 121, -1, frame));
                                break;
                            case 7:
                                count++;
                                routeLength = Math.max(routeLength, appendFrameChunk(channels[j], 1, -1, frame));
                                break;
                            case 11:
                                count++;
                                routeLength = Math.max(routeLength, appendFrameChunk(channels[j], 10, 255, frame));
                                break;
                            case 12:
                                count++;
                                routeLength = Math.max(routeLength, appendFrameChunk(channels[j], 10, 0, frame));
                                break;
                            case 13: {
                                count++;
                                Object[] params = {zero, zero};
                                boolean found = false;
                                if (activeScene >= 0) {
                                    int levelCount = scenes[activeScene].levelCount;
                                    for (int k = 0; k < levelCount; k++) {
                                        SceneLevel entry = scenes[activeScene].levels[k];
                                        if (entry.group == channels[j][0] && entry.extraLow == channels[j][7]
                                                && entry.extraHigh == channels[j][8]) {
                                            int level = channels[j][2];
                                            int target;
                                            if (sceneRamping) {
                                                target = entry.level * 255 / 100;
                                            } else {
                                                target = 0;
                                            }
                                            float ratio;
                                            if (target != 0) {
                                                if (level != 0) {
                                                    float smaller;
                                                    float larger;
                                                    if (level < target) {
                                                        smaller = level;
                                                        larger = target;
                                                    } else {
                                                        smaller = target;
                                                        larger = level;
                                                    }
                                                    ratio = 1.0F - smaller / larger;
                                                } else {
                                                    ratio = target / 255.0F;
                                                }
                                            } else {
                                                ratio = level / 255.0F;
                                            }
                                            channels[j][4] = 0;
                                            channels[j][5] = getFadeDuration(level < target ? entry.rampUpRate : entry.rampDownRate, ratio);
                                            params[0] = level < target ? entry.rampUpRate : entry.rampDownRate;
                                            params[1] = Math.max(0, Math.min(255, target));
                                            found = true;
                                            break;
                                        }
                                    }
                                } else {
                                    setState(j, 0);
                                }
                                if (found) {
                                    routeLength = Math.max(routeLength,
                                            appendFrameChunk(channels[j], ((Integer) params[0]).intValue(), ((Integer) params[1]).intValue(), frame));
                                }
                                break;
                            }
                            default:
                                break;
                        }
                    }
                    if (routeLength > 0) {
                        int sum = (Integer) frame[1];
                        frame[1] = computeChecksum(routeLength, (Long) frame[3]) + sum + 3;
                    } else {
                        frame[1] = ((Integer) frame[1]).intValue() + 5;
                    }
                    if (count > 0) {
                        boolean sent = sendMessage(new StringBuilder(routeLength > 0
                                ? framePrefix + encodeHexBytes(routeLength, ((Long) frame[3]).longValue()) + new String(addressChars)
                                : plainPrefix).append(frame[0].toString()).toString(), (Integer) frame[1]);
                        if (sent) {
                            sendDelay = -200;
                            int handled = 0;
                            for (int k = 0; k < channelCount && handled < count; k++) {
                                int flags = channels[k][1];
                                if ((flags & 0x80) != 0) {
                                    channels[k][1] &= ~0x80;
                                    switch (flags & 0x7f) {
                                        case 4:
                                            handled++;
                                            setState(k, 3);
                                            break;
                                        case 5:
                                            handled++;
                                            setState(k, 10);
                                            break;
                                        case 6:
                                            handled++;
                                            setLevel(k, 255);
                                            setState(k, 3);
                                            break;
                                        case 7:
                                            handled++;
                                            setLevel(k, 0);
                                            setState(k, 3);
                                            break;
                                        case 11: {
                                            handled++;
                                            setState(k, 8);
                                            channels[k][4] = 0;
                                            channels[k][3] = 255;
                                            float ratio;
                                            if (channels[k][3] != 0) {
                                                if (channels[k][2] != 0) {
                                                    ratio = 1.0F - (float) channels[k][2] / channels[k][3];
                                                } else {
                                                    ratio = channels[k][3] / 255.0F;
                                                }
                                            } else {
                                                ratio = channels[k][2] / 255.0F;
                                            }
                                            if (ratio < 0.0F) {
                                                ratio += 1.0F;
                                            }
                                            channels[k][5] = getFadeDuration(10, ratio);
                                            break;
                                        }
                                        case 12: {
                                            handled++;
                                            setState(k, 9);
                                            channels[k][4] = 0;
                                            channels[k][3] = 0;
                                            float ratio;
                                            if (channels[k][3] != 0) {
                                                if (channels[k][2] != 0) {
                                                    ratio = 1.0F - (float) channels[k][2] / channels[k][3];
                                                } else {
                                                    ratio = channels[k][3] / 255.0F;
                                                }
                                            } else {
                                                ratio = channels[k][2] / 255.0F;
                                            }
                                            if (ratio < 0.0F) {
                                                ratio += 1.0F;
                                            }
                                            channels[k][5] = getFadeDuration(10, ratio);
                                            break;
                                        }
                                        case 13:
                                            handled++;
                                            setState(k, 14);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                        }
                        if (sent) {
                            result = true;
                        }
                    }
                    return result;
                }

                // Idle channel: request its current level
                if (channels[i][6] != 0) {
                    int statusBlock = channels[i][6] & 0xff;
                    int checksum = statusBlock + 6 + 42 + 20 + 6;
                    StringBuilder builder = new StringBuilder("");
                    int routeLength = (channels[i][7] & 0xff) + (channels[i][8] & 0xff);
                    if (routeLength > 0) {
                        checksum += computeChecksum(routeLength, (channels[i][7] >> 8) + ((long) channels[i][8] << 16));
                        builder.append(encodeHexBytes(routeLength, (channels[i][7] >> 8) + ((long) channels[i][8] << 16)));
                        builder.append(Integer.toHexString(statusBlock).toUpperCase());
                        int length = builder.length();
                        int pos = routeLength * 2;
                        if (length < pos + 5) {
                            pos += 3;
                            builder.insert(pos, '0');
                        }
                        builder.append("");
                    } else {
                        builder.append(Integer.toHexString(statusBlock).toUpperCase());
                        if (builder.length() < 5) {
                            builder.insert(3, '0');
                        }
                        builder.append("");
                    }
                    if (sendMessage(builder.toString(), checksum)) {
                        for (int k = 0; k < channelCount; k++) {
                            if (statusBlock == (channels[k][6] & 0xff) && channels[i][7] == channels[k][7]
                                    && channels[i][8] == channels[k][8]) {
                                setState(i, 1);
                            }
                        }
                        refreshTicks = 0;
                    }
                    return true;
                }
                if (!isExtended) {
                    int[] channel = channels[i];
                    int groupBlock = channels[i][0] & 0xe0;
                    int routeLength = (channel[7] & 0xff) + (channel[8] & 0xff);
                    String prefix;
                    int checksum;
                    if (routeLength > 0) {
                        prefix = framePrefix + encodeHexBytes(routeLength, (channel[7] >> 8) + ((long) channel[8] << 16)) + levelSuffixB;
                        checksum = computeChecksum(routeLength, (channel[7] >> 8) + ((long) channel[8] << 16)) + 3;
                    } else {
                        prefix = levelSuffixA;
                        checksum = 5;
                    }
                    StringBuilder builder = new StringBuilder();
                    builder.append(Integer.toHexString(groupBlock).toUpperCase());
                    if (builder.length() < 2) {
                        builder.insert(0, '0');
                    }
                    if (sendMessage(new StringBuilder(prefix).append(builder.toString()).toString(),
                            checksum + frameLength + groupBlock)) {
                        for (int k = 0; k < channelCount; k++) {
                            if (getState(k) == 0
                                    && channels[k][6] == 0
                                    && channels[k][7] == channel[7]
                                    && channels[k][8] == channel[8]
                                    && groupBlock == (channels[k][0] & 0xe0)) {
                                setState(k, 1);
                            }
                        }
                        refreshTicks = 0;
                    }
                    return true;
                }
                setState(i, 2);
            }
        }
        return false;
    }

    /** Appends one command for the channel to the frame being assembled.
     *  Returns the channel's route length, or -1 if its route differs from the frame's. */
    public final int appendFrameChunk(int[] channel, int command, int value, Object[] frame) {
        StringBuilder builder = (StringBuilder) frame[0];
        if (((Integer) frame[2]).intValue() != 0
                && ((Long) frame[3]).longValue() != (channel[7] >> 8) + ((long) channel[8] << 16)) {
            channel[1] &= ~0x80;
            return -1;
        }
        if (((Integer) frame[2]).intValue() == 0) {
            frame[3] = (channel[7] >> 8) + ((long) channel[8] << 16);
        }
        int offset = ((Integer) frame[2]).intValue();
        builder.append(Integer.toHexString(command).toUpperCase());
        if (builder.length() < offset + 2) {
            builder.insert(offset, '0');
        }
        builder.append(Integer.toHexString(channel[0]).toUpperCase());
        if (builder.length() < offset + 4) {
            builder.insert(offset + 2, '0');
        }
        frame[1] = ((Integer) frame[1]).intValue() + command + channel[0];
        if (value >= 0) {
            builder.append(Integer.toHexString(value).toUpperCase());
            if (builder.length() < offset + 6) {
                builder.insert(offset + 4, '0');
            }
            frame[1] = ((Integer) frame[1]).intValue() + value;
            frame[2] = offset + 6;
        } else {
            frame[2] = offset + 4;
        }
        channel[1] |= 0x80;
        return (channel[7] & 0xff) + (channel[8] & 0xff);
    }

    public final int hexDigitValue(char[] chars, int index) {
        if (chars[index] >= '\0') {
            for (int i = 0; i < 16; i++) {
                if (chars[index] == HEX_CHARS[i]) {
                    return i;
                }
            }
        }
        return -1;
    }

    public final String encodeHexBytes(int count, long route) {
        StringBuilder builder = new StringBuilder();
        builder.append(Integer.toHexString((byte) (int) (route & 0xffL)).toUpperCase());
        if (builder.length() < 2) {
            builder.insert(0, '0');
        }
        builder.append(Integer.toHexString((byte) ((count << 3) + count)).toUpperCase());
        if (builder.length() < 4) {
            builder.insert(2, '0');
        }
        for (int i = 1; i < count; i++) {
            builder.append(Integer.toHexString((byte) (int) (route >> i * 8 & 0xffL)).toUpperCase());
            int length = builder.length();
            int pos = i * 2;
            if (length < pos + 4) {
                pos += 2;
                builder.insert(pos, '0');
            }
        }
        return builder.toString();
    }

    public final boolean sendMessage(String frame, int checksum) {
        frame.length();
        StringBuilder builder = new StringBuilder();
        builder.append(Integer.toHexString(-checksum & 0xff).toUpperCase());
        boolean result = false;
        if (builder.length() < 2) {
            builder.insert(0, '0');
        }
        String message = new StringBuilder(frame).append(builder.toString()).append("\r").toString();

        byte[] bytes = message.getBytes();
        if (sendBytes(bytes, bytes.length)) {
            // Local echo so the sent commands update the channel state
            if (crlf) {
                getCommandCode(message);
            }
            result = true;
        }
        return result;
    }

    @Override
    public final void close2() {
        super.close2();
    }

    @Override
    public final boolean handleEvent(int eventType, ActionButton Item) {
        int channel = resolveChannel(Item);
        switch (eventType) {
            case 1500:
            case 1502:
            case 1525:
            case 1526:
            case 1527:
                if (channel >= 0 && getLevel(channel) > 0) {
                    return true;
                }
                break;
            case 1501:
                if (channel >= 0) {
                    return getLevel(channel) == 0;
                }
                break;
            case 1505:
            case 1506:
            case 1507:
            case 1508:
            case 1509:
            case 1510:
            case 1511:
            case 1512:
            case 1513:
            case 1514:
                return ((1 << (eventType - 1505)) & activeSceneMask) != 0;
            case 1515:
            case 1516:
            case 1517:
            case 1518:
            case 1519:
            case 1520:
            case 1521:
            case 1522:
            case 1523:
            case 1524:
                return ((1 << (eventType - 1515)) & activeSceneMask) == 0;
            case 1528:
                if (channel >= 0) {
                    int flags = getStoredFlags(Item);
                    if (flags >= 0) {
                        return getLevel(channel) == (flags & 0xff) * 255 / 100;
                    }
                }
                break;
            default:
                break;
        }
        return false;
    }

    @Override
    public final void onMaxChanged(SliderView Item) {
        Item.setOnSliderChangeListener(
                new LayoutListener() {
                    @Override
                    public final void onItemChanged(SliderView item, int value, boolean fromUser) {
                        if (fromUser) {
                            int channel = CBus_Lighting.this.resolveChannel(item);
                            if (channel >= 0) {
                                CBus_Lighting.this.setLevel(channel, value);
                                CBus_Lighting.this.setState(channel, 4);
                            }
                        }
                    }

                    @Override
                    public final void onShown() {
                    }

                    @Override
                    public final void onHidden() {
                    }
                }
        );
    }

    /** Executes a button command; queryOnly handles the press-and-hold phase */
    @Override
    public final int dispatch(int eventType, boolean queryOnly, boolean synchronous, ActionButton Item) {
        int channel = resolveChannel(Item);
        if (!queryOnly) {
            switch (eventType) {
                case 1500:
                    if (channel >= 0) {
                        if (!Item.confirmRequired) {
                            setState(channel, getLevel(channel) > 0 ? 7 : 6);
                            break;
                        }
                        Item.confirmRequired = false;
                        if (isFading(channel)) {
                            snapLevel(channel);
                            setState(channel, 4);
                        }
                    }
                    break;
                case 1501:
                    if (channel >= 0) {
                        setState(channel, 7);
                    }
                    break;
                case 1502:
                    if (channel >= 0) {
                        setState(channel, 6);
                    }
                    break;
                case 1503:
                    if (channel >= 0) {
                        if (!Item.confirmRequired) {
                            setLevel(channel, Math.min(255, (int) (getLevel(channel) + 25.5F)));
                            setState(channel, 4);
                            break;
                        }
                        Item.confirmRequired = false;
                        snapLevel(channel);
                        setState(channel, 4);
                    }
                    break;
                case 1504:
                    if (channel >= 0) {
                        if (!Item.confirmRequired) {
                            setLevel(channel, Math.max(0, (int) (getLevel(channel) - 25.5F)));
                            setState(channel, 4);
                            break;
                        }
                        Item.confirmRequired = false;
                        snapLevel(channel);
                        setState(channel, 4);
                    }
                    break;
                case 1505:
                case 1506:
                case 1507:
                case 1508:
                case 1509:
                case 1510:
                case 1511:
                case 1512:
                case 1513:
                case 1514:
                    loadScene(eventType - 1505, true);
                    break;
                case 1515:
                case 1516:
                case 1517:
                case 1518:
                case 1519:
                case 1520:
                case 1521:
                case 1522:
                case 1523:
                case 1524:
                    loadScene(eventType - 1515, false);
                    break;
                case 1525:
                    if (channel >= 0) {
                        setState(channel, 7);
                    }
                    break;
                case 1526:
                    if (channel >= 0) {
                        setState(channel, getLevel(channel) > 0 ? 7 : 6);
                    }
                    break;
                case 1527:
                    if (channel >= 0) {
                        if (!Item.confirmRequired) {
                            setState(channel, 6);
                            break;
                        }
                        Item.confirmRequired = false;
                        setState(channel, 7);
                    }
                    break;
                case 1528:
                    if (channel >= 0) {
                        int flags = getStoredFlags(Item);
                        int level = (flags & 0xff) * 255 / 100;
                        if (channels[channel][2] != level) {
                            setState(channel, 5);
                            channels[channel][3] = level;
                            channels[channel][4] = flags >> 8 & 0xff;
                        }
                    }
                    break;
                default:
                    break;
            }
        } else if (channel >= 0) {
            switch (eventType) {
                case 1500:
                    if (!synchronous) {
                        return 400;
                    }
                    if (!Item.confirmRequired) {
                        Item.confirmRequired = true;
                        int level = getLevel(channel);
                        if (level == 0) {
                            startRamp(channel, 1);
                        } else if (level == 255) {
                            startRamp(channel, -1);
                        } else {
                            startRamp(channel, 0);
                        }
                    }
                    break;
                case 1525:
                    if (!synchronous) {
                        setState(channel, 6);
                    }
                    break;
                case 1527:
                    if (!synchronous) {
                        return 400;
                    }
                    if (!Item.confirmRequired) {
                        Item.confirmRequired = true;
                    }
                    break;
                case 1503:
                    if (!synchronous) {
                        return 400;
                    }
                    if (!Item.confirmRequired) {
                        Item.confirmRequired = true;
                        startRamp(channel, 1);
                    }
                    break;
                case 1504:
                    if (!synchronous) {
                        return 400;
                    }
                    if (!Item.confirmRequired) {
                        Item.confirmRequired = true;
                        startRamp(channel, -1);
                    }
                    break;
                default:
                    break;
            }
        }
        return 0;
    }

    /** Starts a ramp up (direction > 0), down (< 0) or opposite to the last one (0) */
    public final void startRamp(int index, int direction) {
        if (isFading(index)) {
            snapLevel(index);
        }
        int state = 12;
        if (direction == 0 ? !directionBits.get(index) : direction > 0) {
            state = 11;
        }
        setState(index, state);
        channels[index][4] = 0;
        if (!directionBits.get(index) == (state == 11)) {
            directionBits.flip(index);
        }
    }

    /** Returns the display label for a button (level as percentage) */
    @Override
    public final String getLabel(Object item) {
        int ret = getLevel(resolveChannel(item));
        if (ret == -1) {
            return "";
        }
        return Integer.toString(Math.round(ret * 100.0F / 255.0F));
    }

    public final int getState(int addr) {
        if (addr >= 0) {
            return channels[addr][1] & 0x7f;
        }
        return 2;
    }

    public final void setState(int addr, int state) {
        if (addr >= 0) {
            channels[addr][1] = (channels[addr][1] & 0x80) + state;
        }
    }

    public final boolean isFading(int addr) {
        switch (getState(addr)) {
            case 8:
            case 9:
            case 10:
                return true;
            default:
                return false;
        }
    }

    public final void snapLevel(int addr) {
        setLevel(addr, getLevel(addr));
    }

    /** Stores a level and clears every active scene that no longer matches it */
    public final void setLevel(int addr, int level) {
        if (addr >= 0) {
            channels[addr][2] = level;
            for (int i = 0; i < sceneCount; i++) {
                int bit = 1 << i;
                if ((activeSceneMask & bit) != 0) {
                    int levelCount = scenes[i].levelCount;
                    for (int j = 0; j < levelCount; j++) {
                        SceneLevel entry = scenes[i].levels[j];
                        if (entry.group == channels[addr][0]
                                && entry.extraLow == channels[addr][7]
                                && entry.extraHigh == channels[addr][8]
                                && entry.level * 255 / 100 != level) {
                            activeSceneMask &= ~bit;
                        }
                    }
                }
            }
        }
    }

    /** Returns the current level, interpolated while a ramp is running */
    public final int getLevel(int addr) {
        if (addr >= 0) {
            int state = getState(addr);
            if (state != 2) {
                if (state != 14) {
                    switch (state) {
                        case 8:
                        case 9:
                        case 10: {
                            int[] channel = channels[addr];
                            int level;
                            if (channel[4] >= channel[5]) {
                                channel[2] = channel[3];
                                channel[1] = (channel[1] & 0x80) + 3;
                                level = channel[2];
                            } else if ((state == 10 && channel[2] < channel[3] ? 8 : state) == 8) {
                                int ramped = Math.round((float) ((channel[3] - channel[2]) * channel[4]) / channel[5]) + channel[2];
                                level = Math.max(channel[2], Math.min(channel[3], ramped));
                            } else {
                                int ramped = channel[2] - Math.round((float) ((channel[2] - channel[3]) * channel[4]) / channel[5]);
                                level = Math.max(channel[3], Math.min(255, ramped));
                            }
                            return level;
                        }
                        default:
                            return channels[addr][2];
                    }
                }
                // Scene ramp
                int[] channel = channels[addr];
                if (activeScene >= 0) {
                    int levelCount = scenes[activeScene].levelCount;
                    int sceneLevel = 0;
                    for (int i = 0; i < levelCount; i++) {
                        SceneLevel entry = scenes[activeScene].levels[i];
                        if (entry.group == channel[0] && entry.extraLow == channel[7] && entry.extraHigh == channel[8]) {
                            sceneLevel = entry.level * 255 / 100;
                            break;
                        }
                    }
                    if (sceneRamping) {
                        if (channel[2] > sceneLevel) {
                            float span = channel[2] - sceneLevel;
                            return Math.max(sceneLevel, Math.min(255, channel[2] - Math.round((float) channel[4] / channel[5] * span)));
                        }
                        int ramped = Math.round((float) (channel[4] * sceneLevel) / channel[5]) + channel[2];
                        return Math.max(channel[2], Math.min(sceneLevel, ramped));
                    }
                    return Math.max(0, Math.min(255, Math.min(sceneLevel, channel[2]) - Math.round((float) (channel[4] * sceneLevel) / channel[5])));
                }
                return channel[2];
            }
        }
        return -1;
    }

    /** Loads a scene (on or off) */
    public final void loadScene(int scene, boolean on) {
        for (int i = 0; i < channelCount; i++) {
            int state = getState(i);
            if (state == 13 || state == 14) {
                if (on || activeScene != scene) {
                    JalrarenHelper.sendStatus("Please wait for the current scene to finish before loading another scene");
                    return;
                }
                setLevel(i, getLevel(i));
                setState(i, 3);
            }
        }

        if (scene < sceneCount) {
            int levelCount = scenes[scene].levelCount;
            for (int i = 0; i < levelCount; i++) {
                int addr = findOrAddChannel(
                        scenes[scene].levels[i].group,
                        scenes[scene].levels[i].extraLow,
                        scenes[scene].levels[i].extraHigh,
                        true);
                if (addr >= 0) {
                    setState(addr, 13);
                    channels[addr][4] = 0;
                }
            }

            if (on) {
                activeSceneMask |= 1 << scene;
            } else {
                activeSceneMask &= ~(1 << scene);
            }
            activeScene = scene;
            sceneRamping = on;
        }
    }

    /** Handles a level report (command 7) or a status block reply */
    public final void processLevelsFrame(char[] msg, int len, int statusBlock, int low, int high) {
        int i = 0;
        if (len > 4 && msg[0] > '\u00e0' && msg[2] == address) {
            int command = msg[1] & 0xbf;
            int count = msg[0] - 224 - 3;
            shiftChars(msg, 3, len);
            if (command == 7) {
                int group = msg[0];
                int k = 0;
                while (k < count) {
                    int lowNibble = hexDigitValue(msg, k + 1);
                    k += 2;
                    int highNibble = hexDigitValue(msg, k);
                    int addr = findOrAddChannel(group, low, high, false);
                    if (lowNibble >= 0 && highNibble >= 0) {
                        switch (getState(addr)) {
                            case 0:
                            case 1:
                            case 2:
                            case 3:
                                setLevel(addr, lowNibble | highNibble << 4);
                                setState(addr, 3);
                                break;
                            case 8:
                            case 9:
                            case 10:
                            case 11:
                            case 12:
                                setLevel(addr, lowNibble | highNibble << 4);
                                break;
                            default:
                                break;
                        }
                    } else if (getState(addr) == 1) {
                        setState(addr, 2);
                    }
                    group++;
                }
            }
        } else if (msg[0] <= '\u00c0' && len > 2 && msg[0] > '\u0080' && msg[1] == '\u0014') {
            int count = msg[0] - 128 - 2;
            shiftChars(msg, 2, len);
            for (; i < channelCount; i++) {
                if (statusBlock == (channels[i][6] & 0xff) && low == channels[i][7] && high == channels[i][8]) {
                    int offset = (channels[i][6] >> 8) - 1;
                    if (offset < count) {
                        setLevel(i, msg[offset]);
                        setState(i, 3);
                    }
                }
            }
        }
    }

    public final int processFrame(char[] msg) {
        int len = msg.length;

        if (len > 0) {
            if (len > 3 && msg[len - 3] == '+') {
                if (isExtended) {
                    pendingTasks = 7;
                } else {
                    pendingTasks = 25;
                }
            } else if (len > 2) {
                if (msg[0] == '8' && msg[1] == '6') {
                    shiftChars(msg, 2, len);
                    int decoded = decodeHexChars(msg, msg.length);
                    int dataLen = decoded - 1;
                    if (verifyChecksum(msg, decoded, 134)) {
                        char statusBlock = msg[0];
                        char routeCount = msg[2];
                        int low = Math.min(3, routeCount);
                        int high = Math.min(3, routeCount - low);
                        if (routeCount > '\0') {
                            low += statusBlock << 8;
                            int idx = 1;
                            int lowCount;
                            while (true) {
                                lowCount = low & 0xff;
                                if (idx >= lowCount) {
                                    break;
                                }
                                low += msg[idx + 2] << idx * 8 + 8;
                                idx++;
                            }
                            for (; idx < (high & 0xff) + lowCount; idx++) {
                                high += msg[idx + 2] << (idx - lowCount) * 8 + 8;
                            }
                            statusBlock = msg[idx + 2];
                        }
                        shiftChars(msg, routeCount + 3, dataLen);
                        processLevelsFrame(msg, dataLen - routeCount - 3, statusBlock, low, high);
                    }
                    postResult(new NetworkEvent(this, 0, 255));
                } else {
                    if (len > 7 && msg[0] == '\\' && msg[1] == '0' && msg[2] == '5') {
                        if (msg[3] == addressChars[0] && msg[4] == addressChars[1] && msg[5] == '0' && msg[6] == '0') {
                            shiftChars(msg, 7, len);
                            processBlock(msg, 5, 0, 0);
                            postResult(new NetworkEvent(this, 0, 255));
                            return len;
                        }
                    }
                    if (msg[0] == '0' && msg[1] == '5') {
                        shiftChars(msg, 2, len);
                        int decoded = decodeHexChars(msg, msg.length);
                        int dataLen = decoded - 1;
                        if (verifyChecksum(msg, decoded, 5) && dataLen >= 3 && msg[1] == address) {
                            char first = msg[0];
                            char routeCount = msg[2];
                            int low = Math.min(3, routeCount);
                            int high = Math.min(3, routeCount - low);
                            if (routeCount > '\0' && dataLen >= routeCount + 3) {
                                low += first << 8;
                                int idx = 1;
                                int lowCount;
                                while (true) {
                                    lowCount = low & 0xff;
                                    if (idx >= lowCount) {
                                        break;
                                    }
                                    low += msg[idx + 2] << idx * 8 + 8;
                                    idx++;
                                }
                                for (; idx < (high & 0xff) + lowCount; idx++) {
                                    high += msg[idx + 2] << (idx - lowCount) * 8 + 8;
                                }
                            }
                            int off = 0;
                            while (off < dataLen) {
                                int valuePos = routeCount + 5 + off;
                                if (dataLen >= valuePos) {
                                    int addr = findOrAddChannel(msg[routeCount + 4 + off], low, high, false);
                                    char command = msg[routeCount + 3 + off];
                                    if (command != '\u0001') {
                                        if (command == '\u0002') {
                                            if (dataLen >= routeCount + 6 + off && addr >= 0) {
                                                setLevel(addr, msg[valuePos]);
                                                setState(addr, 3);
                                            }
                                            off += 3;
                                            continue;
                                        }
                                        if (command == '\t') {
                                            if (addr >= 0) {
                                                snapLevel(addr);
                                                setState(addr, 0);
                                            }
                                        } else {
                                            if (command == '\n') {
                                                if (dataLen >= routeCount + 6 + off && addr >= 0) {
                                                    int[] channel = channels[addr];
                                                    char target = msg[valuePos];
                                                    if ((channel[1] & 0x7f) != 10) {
                                                        int state = target > channel[2] ? 8 : 9;
                                                        channel[1] = (channel[1] & 0x80) + state;
                                                        channel[4] = 0;
                                                        channel[3] = target;
                                                        channel[5] = 4000;
                                                    }
                                                }
                                                off += 3;
                                                continue;
                                            }
                                            if (command != 'y') {
                                                off += 3;
                                                continue;
                                            }
                                            if (addr >= 0) {
                                                setLevel(addr, 255);
                                                setState(addr, 3);
                                            }
                                        }
                                    } else if (addr >= 0) {
                                        setLevel(addr, 0);
                                        setState(addr, 3);
                                    }
                                    off += 2;
                                    continue;
                                }
                                off = dataLen;
                            }
                        }
                        postResult(new NetworkEvent(this, 0, 255));
                    } else if (msg[0] < 'g' || msg[0] > 'z') {
                        if (len > 7 && msg[0] == '\\' && msg[1] == '0' && msg[2] == '3') {
                            int numBridges = JalrarenHelper.parseDigits(msg, 5, 2, 16) & 7;
                            long route = 0L;
                            try {
                                int firstBridge = JalrarenHelper.parseDigits(msg, 3, 2, 16);
                                int sum = firstBridge + JalrarenHelper.parseDigits(msg, 5, 2, 16);
                                route = Math.min(3, numBridges);
                                route = route + (Math.min(3L, numBridges - route) << 32) + (firstBridge << 8);
                                int k = 1;
                                for (; k < (route & 0xffL); k++) {
                                    int value = JalrarenHelper.parseDigits(msg, k * 2 + 7, 2, 16);
                                    sum += value;
                                    route += (long) (value << k * 8 + 8);
                                }
                                while (true) {
                                    long pos = k;
                                    long lowCount = route & 0xffL;
                                    if (pos >= (route >> 32 & 0xffL) + lowCount) {
                                        break;
                                    }
                                    int value = JalrarenHelper.parseDigits(msg, k * 2 + 7, 2, 16);
                                    sum += value;
                                    route += (long) (value << (int) ((pos - lowCount) * 8L + 8L)) << 32;
                                    k++;
                                }
                                msg[0] = (char) sum;
                            } catch (Exception e) {
                                LogHandler.logWarning("get_bridges_from_route", "num_bridges: " + numBridges + "" + new String(msg));
                                e.printStackTrace();
                            }
                            int low = (int) (route & ~0L);
                            int high = (int) (~0L & route >> 32);
                            char seed = msg[0];
                            int dataStart = numBridges * 2 + 7;
                            if (len > dataStart) {
                                shiftChars(msg, dataStart, len);
                                processBlock(msg, seed + 3, low, high);
                                postResult(new NetworkEvent(this, 0, 255));
                            }
                        } else if (msg[0] != '\\' && isExtended) {
                            int decoded = decodeHexChars(msg, msg.length);
                            int dataLen = decoded - 1;
                            if (verifyChecksum(msg, decoded, 0)) {
                                processLevelsFrame(msg, dataLen, -1, 0, 0);
                            }
                            postResult(new NetworkEvent(this, 0, 255));
                        }
                    }
                }
            }
        }
        return len;
    }

    /** Decodes hex text in place into one char per byte and returns the byte count */
    public final int decodeHexChars(char[] msg, int len) {
        if ((len & 1) != 0) {
            len--;
        }

        for (int x = 0; x < len; x += 2) {
            if (msg[x] == '\r' || msg[x] == '\n') {
                return x / 2;
            }
            try {
                msg[x / 2] = (char) JalrarenHelper.parseDigits(msg, x, 2, 16);
            } catch (NumberFormatException e) {
                return x / 2;
            }
        }
        return len / 2;
    }

    public final int processBlock(char[] msg, int checksumSeed, int bridge1, int bridge2) {
        int decoded = decodeHexChars(msg, msg.length);
        int dataLen = decoded - 1;
        if (verifyChecksum(msg, decoded, sequenceNumber + checksumSeed)) {
            int x = 0;
            while (x < dataLen) {
                int next = x + 2;
                if (dataLen >= next) {
                    int addr = findOrAddChannel(msg[x + 1], bridge1, bridge2, false);
                    char command = msg[x];
                    if (command == '\u0001') { // off
                        if (addr >= 0 && (getState(addr) == 3 || isFading(addr))) {
                            setLevel(addr, 0);
                            setState(addr, 3);
                        }
                        x = next;
                        continue;
                    }
                    if (command == '\u0002') { // set level
                        x += 3;
                        if (dataLen >= x && addr >= 0 && (getState(addr) == 3 || isFading(addr))) {
                            setLevel(addr, msg[next]);
                            setState(addr, 3);
                        }
                        continue;
                    }
                    if (command == '\n' || command == '\u0012' || command == '\u001a' || command == '"'
                            || command == '*' || command == '2' || command == ':') { // ramp
                        int after = x + 3;
                        if (dataLen >= after && addr >= 0 && (getState(addr) == 3 || isFading(addr))) {
                            int[] channel = channels[addr];
                            char target = msg[next];
                            char rate = msg[x];
                            if ((channel[1] & 0x7f) != 10) {
                                int state = target > channel[2] ? 8 : 9;
                                channel[1] = (channel[1] & 0x80) + state;
                                channel[4] = 0;
                                channel[3] = target;
                                float ratio;
                                if (channel[3] != 0) {
                                    if (channel[2] != 0) {
                                        ratio = 1.0F - (float) channel[2] / channel[3];
                                    } else {
                                        ratio = channel[3] / 255.0F;
                                    }
                                } else {
                                    ratio = channel[2] / 255.0F;
                                }
                                if (ratio < 0.0F) {
                                    ratio += 1.0F;
                                }
                                channel[5] = getFadeDuration(rate, ratio);
                            }
                        }
                        x = after;
                        continue;
                    }
                    if (command == 'y') { // on
                        if (addr >= 0 && (getState(addr) == 3 || isFading(addr))) {
                            setLevel(addr, 255);
                            setState(addr, 3);
                        }
                        x = next;
                        continue;
                    }
                }
                x = dataLen;
            }
        }
        return dataLen * 2;
    }

    public final int computeChecksum(int count, long route) {
        int sum = (count << 3) + count;
        for (int shift = 0; shift < count; shift++) {
            sum = (int) (sum + (route >> shift * 8 & 0xffL));
        }
        return sum;
    }

    public final int findOrAddChannel(int group, int low, int high, boolean create) {
        if (group < 0) {
            return -1;
        }
        for (int i = 0; i < channelCount; i++) {
            if (channels[i][0] == group && channels[i][7] == low && channels[i][8] == high) {
                return i;
            }
        }
        if (create && channelCount < 1024) {
            int index = channelCount;
            channels[index][0] = group;
            channels[index][7] = low;
            channels[index][8] = high;
            channelCount = index + 1;
            return index;
        }
        return -1;
    }

    public final int resolveChannel(Object item) {
        int result = -1;
        try {
            int[] values;
            if (item instanceof ActionButton) {
                if (((ActionButton) item).minWidth != -1) {
                    return findOrAddChannel(((ActionButton) item).minWidth, ((ActionButton) item).focusedIndex, ((ActionButton) item).hoverIndex, true);
                }
                if (((ActionButton) item).dataKey != null) {
                    String[] args = JalrarenHelper.splitChar(((ActionButton) item).dataKey, '|', 16);
                    values = new int[11];
                    values[0] = Integer.parseInt(args[0]);
                    values[1] = Integer.parseInt(args[1]);
                    values[2] = Integer.parseInt(args[2]);
                    values[3] = Integer.parseInt(args[3]);
                    values[4] = Integer.parseInt(args[4]);
                    int k;
                    for (k = 5; k < values[4] + 5; k++) {
                        values[k] = Integer.parseInt(args[k]);
                    }
                    if (args.length > k) {
                        int low = Integer.parseInt(args[k]) & 0xff;
                        int high = Integer.parseInt(args[k + 1]) & 0xff;
                        ((ActionButton) item).tag = low + (high << 8);
                    }
                } else {
                    values = null;
                }
            } else if (item instanceof SliderView) {
                if (((SliderView) item).preset != -1) {
                    return findOrAddChannel(((SliderView) item).preset, ((SliderView) item).source, ((SliderView) item).passive, true);
                }
                if (((SliderView) item).variableLabel != null) {
                    String[] args = JalrarenHelper.splitChar(((SliderView) item).variableLabel, '|', 16);
                    values = new int[11];
                    values[0] = Integer.parseInt(args[0]);
                    values[1] = Integer.parseInt(args[1]);
                    values[2] = Integer.parseInt(args[2]);
                    values[3] = Integer.parseInt(args[3]);
                    values[4] = Integer.parseInt(args[4]);
                    for (int k = 5; k < values[4] + 5; k++) {
                        values[k] = Integer.parseInt(args[k]);
                    }
                } else {
                    values = null;
                }
            } else if (item instanceof TextElement) {
                if (((TextElement) item).stateX != -1) {
                    return findOrAddChannel(((TextElement) item).stateX, ((TextElement) item).stateY, ((TextElement) item).stateZ, true);
                }
                if (((TextElement) item).formatPattern != null) {
                    String[] args = JalrarenHelper.splitChar(((TextElement) item).formatPattern, '|', 16);
                    values = new int[11];
                    values[0] = Integer.parseInt(args[0]);
                    values[1] = Integer.parseInt(args[1]);
                    values[2] = Integer.parseInt(args[2]);
                    values[3] = Integer.parseInt(args[3]);
                    values[4] = Integer.parseInt(args[4]);
                    for (int k = 5; k < values[4] + 5; k++) {
                        values[k] = Integer.parseInt(args[k]);
                    }
                } else {
                    values = null;
                }
            } else {
                values = null;
            }

            if (values != null) {
                // Pack the route: low byte holds the bridge count, the next bytes the bridges
                int low = Math.min(3, values[4]);
                int high = Math.min(3, values[4] - low);
                int k = 0;
                int lowCount;
                while (true) {
                    lowCount = low & 0xff;
                    if (k >= lowCount) {
                        break;
                    }
                    low += values[k + 5] << k * 8 + 8;
                    k++;
                }
                for (; k < (high & 0xff) + lowCount; k++) {
                    high += values[k + 5] << (k - lowCount) * 8 + 8;
                }

                result = findOrAddChannel(values[0], low, high, true);
                if (result >= 0) {
                    channels[result][6] = values[1] != 0 ? values[2] | values[3] << 8 : 0;
                }

                if (item instanceof ActionButton) {
                    ((ActionButton) item).minWidth = values[0];
                    ((ActionButton) item).focusedIndex = low;
                    ((ActionButton) item).hoverIndex = high;
                    return result;
                }
                if (item instanceof SliderView) {
                    ((SliderView) item).preset = values[0];
                    ((SliderView) item).source = low;
                    ((SliderView) item).passive = high;
                    return result;
                }
                ((TextElement) item).stateX = values[0];
                ((TextElement) item).stateY = low;
                ((TextElement) item).stateZ = high;
                return result;
            }
        } catch (Exception ignored) {
        }

        return result;
    }

    public final int getStoredFlags(Object Item) {
        try {
            if (Item instanceof ActionButton) {
                if (((ActionButton) Item).minWidth != -1) {
                    return (Integer) ((ActionButton) Item).tag;
                }
                if (((ActionButton) Item).dataKey != null) {
                    String[] args = JalrarenHelper.splitChar(((ActionButton) Item).dataKey, '|', 16);
                    int index = Integer.parseInt(args[4]) + 5;
                    if (args.length > index) {
                        int low = Integer.parseInt(args[index]) & 0xff;
                        int high = Integer.parseInt(args[index + 1]) & 0xff;
                        ((ActionButton) Item).tag = low + (high << 8);
                        return (Integer) ((ActionButton) Item).tag;
                    }
                }
            }
        } catch (Exception ignored) {
        }

        return -1;
    }

    public final boolean verifyChecksum(char[] msg, int len, int checksum) {
        while (len > 0) {
            checksum = (checksum + msg[len-- - 1]) & 0xFF;
        }
        return (checksum & 0xFF) == 0;
    }

    public final int getFadeDuration(int rampRate, float ratio) {
        switch (rampRate) {
            default:
                ratio *= 4000;
                break;
            case 2:
                ratio *= 1000;
                break;
            case 18:
                ratio *= 8000;
                break;
            case 26:
                ratio *= 12000;
                break;
            case 34:
                ratio *= 20000;
                break;
            case 42:
                ratio *= 30000;
                break;
            case 50:
                ratio *= 40000;
                break;
            case 58:
                ratio *= 60000;
                break;
            case 66:
                ratio *= 90000;
                break;
            case 74:
                ratio *= 120000;
                break;
            case 82:
                ratio *= 180000;
                break;
            case 90:
                ratio *= 300000;
                break;
            case 98:
                ratio *= 420000;
                break;
            case 106:
                ratio *= 600000;
                break;
            case 114:
                ratio *= 900000;
                break;
            case 122:
                ratio *= 1020000;
                break;
        }
        return (int) ratio;
    }

    /** Moves msg[start..count) to the front and clears the rest */
    public final void shiftChars(char[] msg, int start, int count) {
        System.arraycopy(msg, start, msg, 0, (count - start));
        for (start = count - start; start < count; start++) {
            msg[start] = 0;
        }
    }

    @Override
    public final void onIdle() {
        resyncTicks = 0;
        refreshTicks = 0;
        for (int i = 0; i < channelCount; i++) {
            setState(i, 0);
        }
        if (isExtended) {
            pendingTasks = 6;
        } else {
            pendingTasks = 24;
        }
    }

    @Override
    public final byte[] getResponseData() {
        if (crlf) {
            return CRLF_BYTES;
        }
        return new byte[]{0};
    }

    @Override
    public final boolean isSupportedType(int eventId) {
        return eventId >= 1500 && eventId <= 1528;
    }

    @Override
    public final int getTimeoutMs() {
        return 30000;
    }

    @Override
    public final boolean isBticinoApplet() {
        return true;
    }

    @Override
    public final int getMaxValue(Object Item) {
        return 255;
    }

    @Override
    public final int getValue(Object item) {
        return getLevel(resolveChannel(item));
    }
}
