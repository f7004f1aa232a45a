package app.core;

import android.view.View;

import androidx.lifecycle.ViewModelStoreOwner;

import androidx.constraintlayout.solver.LinearSystem;
import androidx.constraintlayout.solver.widgets.ConstraintAnchor;
import androidx.constraintlayout.solver.widgets.ConstraintWidget;
import androidx.constraintlayout.solver.widgets.ConstraintWidgetContainer;

import httpcore.HeaderEntry;
import httpcore.HeaderLine;
import httpcore.ProtocolVersion;
import httpcore.StatusLine;

import com.jalraren.mobileapp.R;

import httputil.CharArrayText;

/**
 * 레이아웃/UI 유틸리티/헬퍼 처리 클래스입니다.
 * <p>
 * 앱/동작/유틸리티/헬퍼 처리 로직과 검증 규칙을 담습니다.
 */
public final class LayoutHelper {
    public static boolean[] flags;
    public static final LayoutHelper INSTANCE;
    public static final int DEFAULT_MODE;
    public static final LayoutHelper ALT_INSTANCE;

    public CharArrayText formatProtocolVersion(final CharArrayText sb, final ProtocolVersion ver) {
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

    public CharArrayText formatHeader(CharArrayText charArrayBuffer, final HeaderEntry header) {
        if (header == null) {
            throw new IllegalArgumentException("Header may not be null");
        }
        if (header instanceof HeaderLine) {
            charArrayBuffer = ((HeaderLine)header).getBuffer();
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

    public CharArrayText formatStatusLine(final CharArrayText charArrayBuffer, final StatusLine statusLine) {
        if (statusLine == null) {
            throw new IllegalArgumentException("Status line may not be null");
        }
        final CharArrayText initBuffer = this.initBuffer(charArrayBuffer);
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

    public CharArrayText initBuffer(CharArrayText charArrayBuffer) {
        if (charArrayBuffer != null) {
            charArrayBuffer.length = 0;
        }
        else {
            charArrayBuffer = new CharArrayText(64);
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
    public static void resolveWidgetBounds(final ConstraintWidgetContainer container, final LinearSystem system, final ConstraintWidget widget) {
        widget.mHorizontalResolution = -1;
        widget.mVerticalResolution = -1;
        if (container.mListDimensionBehaviors[0] != ConstraintWidget.DimensionBehaviour.WRAP_CONTENT && widget.mListDimensionBehaviors[0] == ConstraintWidget.DimensionBehaviour.MATCH_PARENT) {
            final int left = widget.mLeft.mMargin;
            final int right = container.getWidth() - widget.mRight.mMargin;
            final ConstraintAnchor leftAnchor = widget.mLeft;
            system.createObjectVariable(leftAnchor);
            final ConstraintAnchor rightAnchor = widget.mRight;
            system.createObjectVariable(rightAnchor);
            system.addEquality(widget.mLeft.getSolverVariable(), left);
            system.addEquality(widget.mRight.getSolverVariable(), right);
            widget.mHorizontalResolution = 2;
            widget.setX(left);
            widget.setWidth(right - left);
            final int width = widget.getWidth();
            final int minWidth = widget.getMinWidth();
            if (width < minWidth) {
                widget.setWidth(minWidth);
            }
        }
        if (container.mListDimensionBehaviors[1] != ConstraintWidget.DimensionBehaviour.WRAP_CONTENT && widget.mListDimensionBehaviors[1] == ConstraintWidget.DimensionBehaviour.MATCH_PARENT) {
            final int top = widget.mTop.mMargin;
            final int bottom = container.getHeight() - widget.mBottom.mMargin;
            final ConstraintAnchor topAnchor = widget.mTop;
            system.createObjectVariable(topAnchor);
            final ConstraintAnchor bottomAnchor = widget.mBottom;
            system.createObjectVariable(bottomAnchor);
            system.addEquality(widget.mTop.getSolverVariable(), top);
            system.addEquality(widget.mBottom.getSolverVariable(), bottom);
            if (widget.getBaselineDistance() > 0 || widget.getVisibility() == 8) {
                final ConstraintAnchor baselineAnchor = widget.mBaseline;
                system.createObjectVariable(baselineAnchor);
                system.addEquality(widget.mBaseline.getSolverVariable(), top + widget.getBaselineDistance());
            }
            widget.mVerticalResolution = 2;
            widget.setY(top);
            widget.setHeight(bottom - top);
            final int height = widget.getHeight();
            final int minHeight = widget.getMinHeight();
            if (height < minHeight) {
                widget.setHeight(minHeight);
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
