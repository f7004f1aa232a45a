/*
 * Groups stateless helpers for the app: working out an HTTP message's body length, building a
 * request object from its method name, a runtime-permission and app-op check, stream copy and read
 * utilities, argument guards, hex decoding and an animator-set helper. newHttpRequest passes the
 * method-name arrays to containsIgnoreCase and tries them in a fixed order. The stream helpers
 * share an 8192-byte buffer size but differ in which streams they close and whether errors reach
 * the caller. The class has no instance fields, so INSTANCE, ALT_INSTANCE and any new object
 * behave the same.
 */
package app.core;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.app.AppOpsManager;
import android.content.Context;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.util.Log;

import httpcore.BasicRequest;
import httpcore.EntityRequest;
import httpcore.HeaderEntry;
import httpcore.HeaderParseException;
import httpcore.HttpMessage;
import httpcore.MethodNotSupportedException;
import httpcore.ProtocolException;
import httpcore.RequestLine;

import com.jalraren.mobileapp.R;

import androidx.core.app.AppOpsManagerCompat;
import androidx.core.util.ObjectsCompat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringWriter;
import java.util.List;

import app.device.Charsets;

import rpc.Rpc;

import tasks.Action;

/**
 * 앱/동작/유틸리티/헬퍼 처리 클래스입니다.
 * <p>
 * HTTP 메시지 길이 판별/요청 생성, 권한 검사, 스트림 IO 유틸을 제공합니다.
 */
public class AppHelper {
    // 기본 HTTP 메서드 처리용입니다.
    public static final String[] METHODS_GET = { "GET" };
    public static final String[] METHODS_POST_PUT = { "POST", "PUT" };
    public static final String[] METHODS_OTHER = { "HEAD", "OPTIONS", "DELETE", "TRACE", "CONNECT" };
    // 기본 HTTP 메서드 처리용입니다.
    public static final String[] METHODS_PATCH = { "PATCH" };
    /**
     * Attribute id lists, android ones first and then app ones, in the order their values are read
     * back by index.
     */
    public static final int[] COLOR_ATTRS = { android.R.attr.color, android.R.attr.alpha, android.R.attr.lStar, R.attr.alpha, R.attr.lStar };
    public static final int[] FONT_PROVIDER_ATTRS = { R.attr.fontProviderAuthority, R.attr.fontProviderCerts, R.attr.fontProviderFetchStrategy, R.attr.fontProviderFetchTimeout, R.attr.fontProviderPackage, R.attr.fontProviderQuery, R.attr.fontProviderSystemFontFamily };
    public static final int[] FONT_ATTRS = { android.R.attr.font, android.R.attr.fontWeight, android.R.attr.fontStyle, android.R.attr.ttcIndex, android.R.attr.fontVariationSettings, R.attr.font, R.attr.fontStyle, R.attr.fontVariationSettings, R.attr.fontWeight, R.attr.ttcIndex };
    public static final int[] GRADIENT_ATTRS = { android.R.attr.startColor, android.R.attr.endColor, android.R.attr.type, android.R.attr.centerX, android.R.attr.centerY, android.R.attr.gradientRadius, android.R.attr.tileMode, android.R.attr.centerColor, android.R.attr.startX, android.R.attr.startY, android.R.attr.endX, android.R.attr.endY };
    public static final int[] GRADIENT_STOP_ATTRS = { android.R.attr.color, android.R.attr.offset };
    /**
     * Shared ready-made object, since the class has no per-object state.
     */
    public static final AppHelper INSTANCE = new AppHelper();

    public AppHelper() {
    }

    /**
     * The argument is not stored, so this builds the same object as the no-argument constructor.
     */
    public AppHelper(final int variant) {
    }

    // chunked 전송이면 -2, 그 밖의 전송 인코딩이면 -1, 아니면 Content-Length 값(잘못되면 -1)을 반환합니다.
    public long determineLength(final HttpMessage msg) throws ProtocolException {
        if (msg == null) {
            throw new IllegalArgumentException("HTTP message may not be null");
        }
        // Transfer-Encoding takes precedence, so any Content-Length is ignored whenever it is
        // present.
        final HeaderEntry beField = msg.getFirstHeader("Transfer-Encoding");
        if (beField != null) {
            try {
                final httpcore.HeaderElement[] beval = beField.getElements();
                final int len = beval.length;
                final String s = beField.getValue();
                // A header that is exactly "identity" means a body with no length marker, so it is
                // read until the connection closes.
                if ("identity".equalsIgnoreCase(s)) {
                    return -1L;
                }
                // Only the last coding counts: "gzip, chunked" gives -2, but "chunked, gzip" gives
                // -1.
                if (len > 0 && "chunked".equalsIgnoreCase(beval[len - 1].name)) {
                    return -2L;
                }
                return -1L;
            }
            catch (final HeaderParseException px) {
                throw new ProtocolException("Invalid Transfer-Encoding header value: " + beField, px);
            }
        }
        if (msg.getFirstHeader("Content-Length") != null) {
            final HeaderEntry[] av = msg.getHeaders();
            // Scans from the last header back. A non-numeric value is skipped in favour of an
            // earlier one, and a negative value yields -1 rather than another search.
            for (int j = av.length - 1; j >= 0; --j) {
                final HeaderEntry header = av[j];
                if (!"Content-Length".equalsIgnoreCase(header.getName())) {
                    continue;
                }
                final long len;
                try {
                    len = Long.parseLong(header.getValue());
                }
                catch (final NumberFormatException ex) {
                    continue;
                }
                return len >= 0L ? len : -1L;
            }
            return -1L;
        }
        // No Transfer-Encoding and no Content-Length means an empty body.
        return 0L;
    }

    // GET, POST/PUT, 기타, PATCH 메소드에 대해 각각 요청 객체 생성
    public BasicRequest newHttpRequest(final RequestLine request) throws MethodNotSupportedException {
        // Method matching is case-insensitive.
        final String method = request.method;
        // GET and the bodiless methods give a plain request, while POST, PUT and PATCH give a
        // request that can carry an entity.
        if (containsIgnoreCase(AppHelper.METHODS_GET, method)) {
            return new BasicRequest(request);
        }
        if (containsIgnoreCase(AppHelper.METHODS_POST_PUT, method)) {
            return new EntityRequest(request);
        }
        if (containsIgnoreCase(AppHelper.METHODS_OTHER, method)) {
            return new BasicRequest(request);
        }
        if (containsIgnoreCase(AppHelper.METHODS_PATCH, method)) {
            return new EntityRequest(request);
        }
        throw new MethodNotSupportedException(method + " method not supported");
    }

    /**
     * Drains in to EOF, then closes both streams even if the copy fails. Read or write errors are
     * only printed, so the caller cannot tell a partial copy from a full one.
     */
    public static void copyStream(final InputStream in, final OutputStream out) {
        try {
            final byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > -1) {
                out.write(buffer, 0, count);
            }
        }
        catch (final IOException e) {
            e.printStackTrace();
        }
        finally {
            try {
                in.close();
            }
            catch (final IOException ex) {}
            try {
                out.close();
            }
            catch (final IOException ex2) {}
        }
    }

    public static int checkNotNegative(final int value, final String name) {
        if (value < 0) {
            throw new IllegalArgumentException(name + " may not be negative");
        }
        return value;
    }

    public static Object checkNotNull(final Object object, final String name) {
        if (object == null) {
            throw new IllegalArgumentException(name + " may not be null");
        }
        return object;
    }

    public static void playAllTogether(final AnimatorSet animatorSet, final List<Animator> list) {
        final int size = list.size();
        long max = 0L;
        for (int i = 0; i < size; ++i) {
            final Animator animator = list.get(i);
            // The set's span is the latest end time, e.g. (delay 100, duration 200) and (delay 0,
            // duration 250) give 300.
            max = Math.max(max, animator.getStartDelay() + animator.getDuration());
        }
        // A do-nothing 0-to-0 animator lasting that span is put first, so the set runs for the
        // full span. The list must be mutable, since it is changed in place.
        final Animator ofInt = ValueAnimator.ofInt(new int[] { 0, 0 });
        ofInt.setDuration(max);
        list.add(0, ofInt);
        animatorSet.playTogether(list);
    }

    public static long checkContentLength(final long length) {
        if (length < 0L) {
            throw new IllegalArgumentException("Content length may not be negative");
        }
        return length;
    }

    public static final AppHelper ALT_INSTANCE = new AppHelper();

    // 권한이 허용되면 0, 권한이 없으면 -1, 앱 작업(AppOps)이 거부되면 -2 를 반환합니다.
    public static int checkAppPermission(final Context context, final String permission) {
        final int myPid = Process.myPid();
        final int myUid = Process.myUid();
        String packageName = context.getPackageName();
        // Checks the permission itself first, so a missing grant is -1 before any app-op is looked
        // at.
        if (context.checkPermission(permission, myPid, myUid) == -1) {
            return -1;
        }
        final String op = AppOpsManagerCompat.permissionToOp(permission);
        // A permission with no matching app-op counts as granted once the plain check passes.
        if (op == null) {
            return 0;
        }
        if (packageName == null) {
            // If the context gives no package name, the first package sharing this uid is used,
            // and a uid with no packages is denied.
            final String[] packagesForUid = context.getPackageManager().getPackagesForUid(myUid);
            if (packagesForUid == null || packagesForUid.length <= 0) {
                return -1;
            }
            packageName = packagesForUid[0];
        }
        int sameApp = 1;
        if (Process.myUid() != myUid || !ObjectsCompat.equals(context.getPackageName(), packageName)) {
            sameApp = 0;
        }
        int mode;
        if (sameApp != 0) {
            if (Build.VERSION.SDK_INT >= 29) {
                final AppOpsManager manager = context.getSystemService(AppOpsManager.class);
                // On API 29 and later the op is checked for the calling uid first, then for this
                // app's own uid and op package. The second check runs only if the first returns 0
                // (allowed).
                mode = manager.checkOpNoThrow(op, Binder.getCallingUid(), packageName);
                if (mode == 0) {
                    mode = manager.checkOpNoThrow(op, myUid, context.getOpPackageName());
                }
            }
            else {
                mode = AppOpsManagerCompat.noteProxyOpNoThrow(context, op, packageName);
            }
        }
        else {
            mode = AppOpsManagerCompat.noteProxyOpNoThrow(context, op, packageName);
        }
        // Any mode other than 0, whether ignored, errored or default, is reported as -2.
        if (mode != 0) {
            return -2;
        }
        return 0;
    }

    /**
     * Entries must be non-null. A null str matches nothing and gives false.
     */
    public static boolean containsIgnoreCase(final String[] array, final String str) {
        for (int length = array.length, i = 0; i < length; ++i) {
            if (array[i].equalsIgnoreCase(str)) {
                return true;
            }
        }
        return false;
    }

    // 최대 limit 바이트를 복사하고 복사한 바이트 수를 counter[0] 에 더합니다. 출력 스트림은 항상 닫힙니다.
    public static long copyBytes(final InputStream inputStream, final OutputStream outputStream, final int limit, final long[] counter) {
        int total = 0;
        try {
            final byte[] buffer = new byte[8192];
            int read;
            // Each read asks for at most the bytes still allowed. With limit 10000 the first read
            // asks for 8192 and the next for 1808. counter[0] grows after each write, so a caller
            // sees partial progress even if a later read fails.
            for (int chunk = Math.min(limit, 8192); total < limit && (read = inputStream.read(buffer, 0, chunk)) > -1; total += read, counter[0] += read, chunk = Math.min(limit - total, 8192)) {
                outputStream.write(buffer, 0, read);
            }
            return total;
        }
        catch (final Exception ex2) {
            return total;
        }
        finally {
            try {
                outputStream.close();
            }
            catch (final IOException ex3) {}
        }
    }

    /**
     * Turns a finished task into its result, cast to a Bundle, or into an IOException with the
     * task's exception as cause. The failure is logged only when the "Rpc" tag allows DEBUG (level
     * 3).
     */
    public Object then(final Action rpc) throws IOException {
        final int requestCounter = Rpc.requestCounter;
        if (rpc.isSuccessful()) {
            return (Bundle) rpc.getResult();
        }
        if (Log.isLoggable("Rpc", 3)) {
            final String value = String.valueOf(rpc.getException());
            Log.d("Rpc", new StringBuilder(value.length() + 22).append("Error making request: ").append(value).toString());
        }
        throw new IOException("SERVICE_NOT_AVAILABLE", rpc.getException());
    }

    /**
     * Reads until read returns 0 or less. Any exception gives an empty array, so an empty array
     * can mean either no data or a failed read. The stream is not closed.
     */
    public static byte[] readAllBytes(final InputStream inputStream) {
        byte[] buffer = null;
        try {
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            buffer = new byte[8192];
            while (true) {
                final int read = inputStream.read(buffer);
                if (read <= 0) {
                    return byteArrayOutputStream.toByteArray();
                }
                byteArrayOutputStream.write(buffer, 0, read);
            }
        }
        catch (final IllegalStateException ex) {
            ex.printStackTrace();
        }
        catch (final IOException ex2) {
            ex2.printStackTrace();
        }
        catch (final Exception ex3) {}
        return new byte[0];
    }

    public static byte[] hexToBytes(final String s) {
        // Empty input also fails, because the pattern needs at least one digit.
        if (s.length() % 2 != 0 || !s.matches("[0-9A-Fa-f]+")) {
            throw new IllegalArgumentException("Input string is not a valid hexadecimal string!");
        }
        final byte[] array = new byte[s.length() / 2];
        for (int i = 0; i < s.length(); i += 2) {
            // Two hex digits make one byte, high nibble first, e.g. "0aFF" gives {0x0A, (byte)
            // 0xFF}.
            array[i / 2] = (byte)((Character.digit(s.charAt(i), 16) << 4) + Character.digit(s.charAt(i + 1), 16));
        }
        return array;
    }

    /**
     * Decodes with Charsets.DEFAULT up to end of stream. The reader and stream stay open, and IO
     * errors go to the caller.
     */
    public static String readAsString(final InputStream inputStream) throws IOException {
        final char[] cbuf = new char[4096];
        final InputStreamReader inputStreamReader = new InputStreamReader(inputStream, Charsets.DEFAULT);
        final StringWriter out = new StringWriter();
        int read;
        while ((read = inputStreamReader.read(cbuf)) != -1) {
            out.write(cbuf, 0, read);
        }
        return out.toString();
    }
}
