/*
 * Transmits one infrared code, given as space-separated hex words. On API 19 and later it uses
 * ConsumerIrManager; below that it calls a reflectively found write_irsend method on the irda
 * service. run sends nothing unless the shared session has a device with an address and no host.
 * The static irLock lets only one instance transmit at a time, and each code goes out once plus
 * repeatCount more times.
 */
package app.device;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.ConsumerIrManager;
import android.os.Build;

import com.jalraren.mobile.JalrarenHelper;
import com.jalraren.mobileapp.R;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.locks.ReentrantLock;

import app.device2.Device;
import app.logging.LogHandler;

public final class IrCommandThread extends Thread {
    public static final ReentrantLock irLock;

    public Context context;
    public Object irService;
    public Method writeMethod;
    /**
     * Set true only on API 19 and later when an emitter is reported; hasIrda is set only below API
     * 19, so at most one send path is used.
     */
    public final boolean hasEmitter;
    public boolean hasIrda;
    public int carrierFrequency;
    public int[] pattern;
    public String command;
    public final int repeatCount;

    static {
        irLock = new ReentrantLock();
    }

    @SuppressLint({"NewApi"})
    public IrCommandThread(Context context, String command, int repeatCount) {
        this.hasIrda = false;
        this.context = context;
        if (Build.VERSION.SDK_INT >= 19) {
            this.irService = context.getSystemService("consumer_ir");
            if (((ConsumerIrManager) this.irService).hasIrEmitter()) {
                this.hasEmitter = true;
            } else {
                final String errorMessage = context.getString(R.string.ir_emitter);
                LogHandler.logWarning("IRCommand", errorMessage);
                JalrarenHelper.sendStatus(errorMessage);
                this.hasEmitter = false;
            }
        } else {
            this.hasEmitter = false;
            this.irService = context.getSystemService("irda");
            if (this.irService != null) {
                this.hasIrda = true;
                Class<?> class1 = this.irService.getClass();
                final Class[] array = {String.class};
                try {
                    this.writeMethod = class1.getMethod("write_irsend", array);
                }
                catch (NoSuchMethodException ex) {
                    ex.printStackTrace();
                }
            } else {
                this.hasIrda = false;
            }
        }
        this.command = command;
        this.repeatCount = repeatCount;
    }

    /**
     * Rewrites the hex code as comma-separated decimals: the carrier frequency first, then the
     * durations from word 4 onward, still counted in carrier cycles. For example, 0000 006D 0000
     * 0001 0016 0040 gives 38028,22,64.
     */
    public void sendIrdaCommand(final String s) {
        final char c = ' ';
        final String[] parts = JalrarenHelper.splitChar(s, c, s.length() / 2);
        String s2 = null;
        if (parts.length >= 4) {
            final int int2 = Integer.parseInt(parts[1], 16);
            for (int i = 4; i < parts.length; ++i) {
                // Shifts each duration down three places so they occupy indices 1 to length - 4,
                // which the builder below reads.
                parts[i - 3] = Integer.toString(Integer.parseInt(parts[i], 16));
            }
            // Uses the same conversion as run: period 0x6D = 109 units of 0.241246 µs is about
            // 26.3 µs, giving 38028 Hz.
            parts[0] = Integer.toString((int)(1000000.0 / (int2 * 0.241246)));
            final StringBuilder sb = new StringBuilder(s.length());
            sb.append(parts[0]);
            for (int j = 1; j < parts.length - 3; ++j) {
                sb.append(',');
                sb.append(parts[j]);
            }
            s2 = sb.toString();
        }
        // Fewer than four words produce no string, and nothing is sent.
        if (s2 != null) {
            try {
                this.writeMethod.invoke(this.irService, s2);
                for (int k = 0; k < this.repeatCount; ++k) {
                    this.writeMethod.invoke(this.irService, s2);
                }
            }
            catch (IllegalArgumentException ex) {
                ex.printStackTrace();
            }
            catch (IllegalAccessException ex2) {
                ex2.printStackTrace();
            }
            catch (InvocationTargetException ex3) {
                ex3.printStackTrace();
            }
        }
    }

    @Override
    public void run() {
        boolean hasController = false;

        if (JalrarenHelper.session != null) {
            for (Device device : JalrarenHelper.session.devices) {
                if (device.address != null && device.host == null) {
                    hasController = true;
                    break;
                }
            }
        }

        if (!hasController) {
            LogHandler.logDebug("IPCommand", "Free Version with no Jalraren Controller..");
            JalrarenHelper.sendStatus(context.getString(R.string.ir_free));
        } else {
            // Held for the whole send so codes from concurrent threads do not overlap on the
            // emitter.
            irLock.lock();
            try {
                if (!this.hasEmitter) {
                    if (this.hasIrda) {
                        sendIrdaCommand(this.command);
                    }
                } else {
                    final String s = this.command;
                    final String[] split = JalrarenHelper.splitChar(s, ' ', s.length() / 2);
                    // Words 0 to 3 are a header and n durations follow; with n <= 0, pattern is
                    // not set here, and a new thread then transmits nothing.
                    int n = split.length - 4;

                    if (n > 0) {
                        final String s3 = split[1];

                        // Carrier frequency in Hz from the period word (units of 0.241246 us)
                        final int frequency = (int) (1000000.0 / (Integer.parseInt(s3, 16) * 0.241246));
                        this.carrierFrequency = frequency;

                        this.pattern = new int[n];
                        for (int i = 0; i < n; ++i) {
                            final int digits = Integer.parseInt(split[i + 4], 16);
                            // Converts cycles to microseconds, widening to long so the product
                            // cannot overflow int; at 38028 Hz, 0x16 = 22 cycles gives 22000000 /
                            // 38028 = 578 µs.
                            this.pattern[i] = (int) ((long) digits * 1000000L / frequency);
                        }
                    }

                    final long currentTimeMillis = System.currentTimeMillis();
                    if (this.carrierFrequency > 0 && this.pattern != null) {
                        ((ConsumerIrManager) this.irService).transmit(this.carrierFrequency, this.pattern);

                        // The first transmit plus repeatCount more, so repeatCount 2 sends the
                        // code three times.
                        for (int j = 0; j < this.repeatCount; ++j) {
                            ((ConsumerIrManager) this.irService).transmit(this.carrierFrequency, this.pattern);
                        }
                    }
                    LogHandler.logWarning("IRCommand", "transmit millis: " + (System.currentTimeMillis() - currentTimeMillis));
                }
            } finally {
                irLock.unlock();
            }

            // Drops references once sending is done, so the finished thread no longer holds the
            // Context or the service.
            this.context = null;
            this.irService = null;
            this.writeMethod = null;
            this.command = null;
        }
    }
}
