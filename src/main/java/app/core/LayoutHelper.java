package app.core;

import android.view.View;

import androidx.lifecycle.ViewModelStoreOwner;

import http.FormattedHeader;
import http.HeaderElement;
import http.ProtocolVersion;
import http.StatusLine;

import com.jalraren.mobileapp.R;

import solver.LinearSystem;

import text.CharArrayBuffer;

import widgets.Anchor;
import widgets.Widget;
import widgets.WidgetContainer;

/**
 * 레이아웃/UI 유틸리티/헬퍼 처리 클래스입니다.
 * <p>
 * 앱/동작/유틸리티/헬퍼 처리 로직과 검증 규칙을 담습니다.
 */
public final class LayoutHelper implements v4.Component, message.Macro {
    public static boolean[] flags;
    public static final LayoutHelper INSTANCE;
    public static final int DEFAULT_MODE;
    public static final LayoutHelper ALT_INSTANCE;

    public CharArrayBuffer formatProtocolVersion(final CharArrayBuffer sb, final ProtocolVersion ver) {
        if (ver == null) {
            throw new IllegalArgumentException("Protocol version may not be null");
        }
        sb.ensureCapacity(protocolVersionLength(ver));
        sb.append(ver.protocol);
        sb.appendChar('/');
        sb.append(Integer.toString(ver.major));
        sb.appendChar('.');
        sb.append(Integer.toString(ver.minor));
        return sb;
    }

    public int protocolVersionLength(final ProtocolVersion version) {
        return version.protocol.length() + 4;
    }

    public CharArrayBuffer formatHeader(CharArrayBuffer charArrayBuffer, final HeaderElement header) {
        if (header == null) {
            throw new IllegalArgumentException("Header may not be null");
        }
        if (header instanceof FormattedHeader) {
            charArrayBuffer = ((FormattedHeader)header).getBuffer();
        }
        else {
            charArrayBuffer = this.initBuffer(charArrayBuffer);
            final String name = header.getName();
            final String value = header.getValue();
            charArrayBuffer.ensureCapacity(name.length() + 2 + ((value == null) ? 0 : value.length()));
            charArrayBuffer.append(name);
            charArrayBuffer.append(": ");
            if (value != null) {
                charArrayBuffer.ensureCapacity(charArrayBuffer.length + value.length());
                for (int i = 0; i < value.length(); ++i) {
                    char ch = value.charAt(i);
                    // 줄바꿈/제어 공백 문자는 공백으로 바꿉니다.
                    if (ch == '\r' || ch == '\n' || ch == '\f' || ch == '\u000b') {
                        ch = ' ';
                    }
                    charArrayBuffer.appendChar(ch);
                }
            }
        }
        return charArrayBuffer;
    }

    public CharArrayBuffer formatStatusLine(final CharArrayBuffer charArrayBuffer, final StatusLine statusLine) {
        if (statusLine == null) {
            throw new IllegalArgumentException("Status line may not be null");
        }
        final CharArrayBuffer initBuffer = this.initBuffer(charArrayBuffer);
        int capacity = this.protocolVersionLength(statusLine.getProtocolVersion()) + 1 + 3 + 1;
        final String reason = statusLine.getReasonPhrase();
        if (reason != null) {
            capacity += reason.length();
        }
        initBuffer.ensureCapacity(capacity);
        this.formatProtocolVersion(initBuffer, statusLine.getProtocolVersion());
        initBuffer.appendChar(' ');
        initBuffer.append(Integer.toString(statusLine.getStatusCode()));
        initBuffer.appendChar(' ');
        if (reason != null) {
            initBuffer.append(reason);
        }
        return initBuffer;
    }

    public CharArrayBuffer initBuffer(CharArrayBuffer charArrayBuffer) {
        if (charArrayBuffer != null) {
            charArrayBuffer.length = 0;
        }
        else {
            charArrayBuffer = new CharArrayBuffer(64);
        }
        return charArrayBuffer;
    }

    public static void checkArgument(final boolean condition, final Object message) {
        if (!condition) {
            throw new IllegalArgumentException(String.valueOf(message));
        }
    }

    public static int checkNonNegative(final int value) {
        if (value >= 0) {
            return value;
        }
        throw new IllegalArgumentException();
    }

    public static int requireNonNegative(final int value, final String message) {
        if (value >= 0) {
            return value;
        }
        throw new IllegalArgumentException(message);
    }

    public static Object requireNonNull(final Object object, final Object message) {
        if (object == null) {
            throw new NullPointerException(String.valueOf(message));
        }
        return object;
    }

    public static void checkState(final boolean condition, final String message) {
        if (!condition) {
            throw new IllegalStateException(message);
        }
    }

    public static final boolean hasFlags(final int value, final int mask) {
        return (value & mask) == mask;
    }

    public static boolean isWhitespace(final char ch) {
        return ch == ' ' || ch == '\t' || ch == '\r' || ch == '\n';
    }

    // 부모에 맞춰 늘어나는 위젯의 가로/세로 위치와 크기를 직접 정합니다.
    public static void resolveWidgetBounds(final WidgetContainer container, final LinearSystem system, final Widget widget) {
        widget.horizontalResolution = -1;
        widget.verticalResolution = -1;
        if (container.dimensionBehaviors[0] != 2 && widget.dimensionBehaviors[0] == 4) {
            final int left = widget.leftAnchor.margin;
            final int right = container.getWidth() - widget.rightAnchor.margin;
            final Anchor leftAnchor = widget.leftAnchor;
            leftAnchor.solverVariable = system.createObjectVariable(leftAnchor);
            final Anchor rightAnchor = widget.rightAnchor;
            rightAnchor.solverVariable = system.createObjectVariable(rightAnchor);
            system.addEquality(widget.leftAnchor.solverVariable, left);
            system.addEquality(widget.rightAnchor.solverVariable, right);
            widget.horizontalResolution = 2;
            widget.x = left;
            widget.width = right - left;
            final int width = widget.width;
            final int minWidth = widget.minWidth;
            if (width < minWidth) {
                widget.width = minWidth;
            }
        }
        if (container.dimensionBehaviors[1] != 2 && widget.dimensionBehaviors[1] == 4) {
            final int top = widget.topAnchor.margin;
            final int bottom = container.getHeight() - widget.bottomAnchor.margin;
            final Anchor topAnchor = widget.topAnchor;
            topAnchor.solverVariable = system.createObjectVariable(topAnchor);
            final Anchor bottomAnchor = widget.bottomAnchor;
            bottomAnchor.solverVariable = system.createObjectVariable(bottomAnchor);
            system.addEquality(widget.topAnchor.solverVariable, top);
            system.addEquality(widget.bottomAnchor.solverVariable, bottom);
            if (widget.baselineDistance > 0 || widget.visibility == 8) {
                final Anchor baselineAnchor = widget.baselineAnchor;
                baselineAnchor.solverVariable = system.createObjectVariable(baselineAnchor);
                system.addEquality(widget.baselineAnchor.solverVariable, top + widget.baselineDistance);
            }
            widget.verticalResolution = 2;
            widget.y = top;
            widget.height = bottom - top;
            final int height = widget.height;
            final int minHeight = widget.minHeight;
            if (height < minHeight) {
                widget.height = minHeight;
            }
        }
    }

    public static void setViewModelStoreOwner(final View view, final ViewModelStoreOwner owner) {
        view.setTag(R.id.view_tree_view_model_store_owner, owner);
    }

    static {
        DEFAULT_MODE = 0;
        flags = new boolean[3];
        INSTANCE = new LayoutHelper();
        ALT_INSTANCE = new LayoutHelper();
    }
}
