/*
 * Holds unrelated static helpers: checked string interleaving, int clamping, mapping command-type
 * names to integer codes, a fixed byte lookup table, a MotionEvent source-bit test and storing a
 * saved-state owner on a view tag. None of the methods depends on the others or on the static
 * fields, apart from the static block that fills TYPE_TABLE.
 */
package app.core;

import android.view.MotionEvent;
import android.view.View;

import androidx.savedstate.SavedStateRegistryOwner;

import com.jalraren.mobileapp.R;

/**
 * 동작/명령/유틸리티/유틸 처리 클래스입니다.
 * <p>
 * 앱/동작/유틸리티/유틸 처리 로직과 검증 규칙을 담습니다.
 */
public final class CommandUtils {
    public static CommandUtils instance;
    public static final byte[] TYPE_TABLE;
    public static final int[] LAYOUT_ATTRS = { R.attr.keylines, R.attr.statusBarBackground };
    public static final int[] LAYOUT_PARAMS_ATTRS = { android.R.attr.layout_gravity, R.attr.layout_anchor, R.attr.layout_anchorGravity, R.attr.layout_behavior, R.attr.layout_dodgeInsetEdges, R.attr.layout_insetEdge, R.attr.layout_keyline };

    // 두 문자열의 문자를 번갈아 이어 붙입니다. 첫 문자열은 둘째보다 같거나 한 글자 길어야 합니다.
    public static String interleave(final String input1, final String input2) {
        final int current_input1_length = input1.length();
        final int current_input2_length = input2.length();
        final int diff = current_input1_length - current_input2_length;
        if (diff < 0 || diff > 1) {
            throw new IllegalArgumentException("Invalid input received");
        }
        final StringBuilder builder = new StringBuilder(current_input1_length + current_input2_length);
        // Characters alternate starting with input1, e.g. "abc" and "xy" give "axbyc". input1's
        // last character is appended alone when it is one longer.
        for (int i = 0; i < input1.length(); ++i) {
            builder.append(input1.charAt(i));
            if (input2.length() > i) {
                builder.append(input2.charAt(i));
            }
        }
        return builder.toString();
    }

    /**
     * Returns server unchanged, or throws NullPointerException with a fixed message when it is
     * null.
     */
    public static Object checkInterface(final Object server, final String key) {
        if (server == null) {
            throw new NullPointerException("Null interface");
        }
        return server;
    }

    /**
     * n2 is the lower bound and n3 the upper bound, e.g. clamp(15, 0, 10) gives 10. The lower
     * bound is tested first, so if n2 > n3 a value below n2 still gives n2.
     */
    public static int clamp(final int n, final int n2, final int n3) {
        if (n < n2) {
            return n2;
        }
        if (n > n3) {
            return n3;
        }
        return n;
    }

    /**
     * Matches names exactly and case-sensitively, giving codes 0 to 15. Any other name gives -1,
     * and a null name throws NullPointerException from the string switch.
     */
    public static int parseCommandType(final String s) {
        final int n = -1;
        int n2 = 0;
        switch (s) {
            default: {
                n2 = n;
                break;
            }
            case "SCROLL_PAGE": {
                n2 = 12;
                break;
            }
            case "DELAY": {
                n2 = 13;
                break;
            }
            case "OPEN_URL": {
                n2 = 0;
                break;
            }
            case "CLASS_ACTION": {
                n2 = 14;
                break;
            }
            case "IR_COMMAND": {
                n2 = 9;
                break;
            }
            case "UNKNOWN": {
                n2 = 15;
                break;
            }
            case "EXIT_PROGRAM": {
                n2 = 5;
                break;
            }
            case "IP_COMMAND": {
                n2 = 6;
                break;
            }
            case "VARIABLE": {
                n2 = 10;
                break;
            }
            case "PLAY_SOUND": {
                n2 = 11;
                break;
            }
            case "CLOSEALL_POPUPS": {
                n2 = 4;
                break;
            }
            case "CLOSE_POPUP": {
                n2 = 3;
                break;
            }
            case "ROUTER_COMMAND": {
                n2 = 8;
                break;
            }
            case "MACRO_COMMAND": {
                n2 = 7;
                break;
            }
            case "SHOW_POPUP": {
                n2 = 2;
                break;
            }
            case "NAVIGATE_PAGE": {
                n2 = 1;
                break;
            }
        }
        return n2;
    }

    public static boolean hasSourceFlag(final MotionEvent motionEvent, final int n) {
        // True only if every bit of n is set in the event source. n = 0 is always true.
        return (n & motionEvent.getSource()) == n;
    }

    public static void setSavedStateRegistryOwner(final View view, final SavedStateRegistryOwner owner) {
        // Stores owner under a fixed view tag id, so a lookup by that id on this view finds it.
        view.setTag(R.id.view_tree_saved_state_registry_owner, owner);
    }

    static {
        // Nineteen entries, filled once when the class loads.
        TYPE_TABLE = new byte[] { 0, 5, 5, 4, 4, 4, 4, 9, 2, 2, 2, 1, 1, 1, 6, 8, 7, 3, 3 };
    }

    public void onTick(final long n) {
    }
}
