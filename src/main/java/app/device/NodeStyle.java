/*
 * Holds per-node style and behaviour settings, with two Yoga nodes, Yoga size limits and several
 * action strings, and answers bit queries against behaviourFlags. hasPositionFlag and computeMask
 * read the same behaviourFlags bits (1024 up to 65536): the first tests one requested value, the
 * second builds all of them into one cached mask. hasEdge reads the low bits 1 to 64 of the same
 * field in the same pattern. The cached positionMask is worked out only while it still holds -1,
 * so behaviourFlags should be set before computeMask is first called.
 */
package app.device;

import com.facebook.yoga.YogaNode;
import com.facebook.yoga.YogaValue;

import java.util.ArrayList;

public final class NodeStyle implements Cloneable {
    public int activeColour;
    public boolean roundedBackground;
    public ArrayList children;
    public YogaValue maxWidth;
    public YogaValue maxHeight;
    public YogaNode toggledNode;
    public YogaNode defaultNode;
    public int behaviourFlags;
    public int visibilityFlags;
    public String swipeLeftAction;
    public String swipeRightAction;
    public String pinchInAction;
    public String pinchOutAction;
    public String doubleTapAction;
    public float opacity;
    public float opacityOffset;
    public float scaleY;
    public float rotation;
    /**
     * -1 marks the mask as not yet computed; computeMask replaces it on first call and returns the
     * stored value after that.
     */
    public int positionMask = -1;
    public int edgeMask = -1;
    public int sizeMask = -1;
    public int inactiveColour;
    public int sourceActiveColour;
    public int sourceInactiveColour;
    public int selectedHighlightColour;
    public int highlightColour;
    public int selectMode;
    public int selectFlags;
    public int groupId;
    public int populateType;
    public int populateOptions;
    public int itemId;
    public int toggleState;
    public int visibilityState;
    public int defaultValue;
    public int linkType;

    /**
     * Value 1 is always true. 2 through 128 map in order onto behaviourFlags bits 1024 through
     * 65536, and 256 reads the same bit as 128, so those two always agree. Any other value returns
     * false.
     */
    public final boolean hasPositionFlag(int flag) {
        switch(flag) {
            case 1:
                return true;
            case 2:
                return (this.behaviourFlags & 1024) != 0;
            case 4:
                return (this.behaviourFlags & 2048) != 0;
            case 8:
                return (this.behaviourFlags & 4096) != 0;
            case 16:
                return (this.behaviourFlags & 8192) != 0;
            case 32:
                return (this.behaviourFlags & 16384) != 0;
            case 64:
                // The char literal is widened to its code point and used as an int mask, the bit
                // between 16384 and 65536.
                return (this.behaviourFlags & '耀') != 0;
            case 128:
                return (this.behaviourFlags & 65536) != 0;
            case 256:
                return (this.behaviourFlags & 65536) != 0;
            default:
                return false;
        }
    }

    /**
     * Example: behaviourFlags = 1024 | 65536 gives 2 | 384 = 386. The value 1 that hasPositionFlag
     * always accepts is never put into the mask. Later edits to behaviourFlags are not seen unless
     * positionMask is set back to -1.
     */
    public final int computeMask() {
        if(this.positionMask == -1) {
            this.positionMask = 0;
            if((this.behaviourFlags & 1024) != 0) {
                this.positionMask |= 2;
            }

            if((this.behaviourFlags & 2048) != 0) {
                this.positionMask |= 4;
            }

            if((this.behaviourFlags & 4096) != 0) {
                this.positionMask |= 8;
            }

            if((this.behaviourFlags & 8192) != 0) {
                this.positionMask |= 16;
            }

            if((this.behaviourFlags & 16384) != 0) {
                this.positionMask |= 32;
            }

            if((this.behaviourFlags & '耀') != 0) {
                this.positionMask |= 64;
            }

            if((this.behaviourFlags & 65536) != 0) {
                // 384 sets both 128 and 256, matching the shared bit that hasPositionFlag reads
                // for those two values.
                this.positionMask |= 384;
            }
        }

        return this.positionMask;
    }

    /**
     * Only unit codes 4 through 8 are accepted.
     */
    public static boolean isValidUnit(int unit) {
        switch(unit) {
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                return true;
            default:
                return false;
        }
    }

    /**
     * Same layout as hasPositionFlag, but on the low bits: 1 is always true, 2 through 128 read
     * bits 1 through 64, and 256 shares bit 64 with 128.
     */
    public final boolean hasEdge(int edge) {
        switch(edge) {
            case 1:
                return true;
            case 2:
                return (this.behaviourFlags & 1) != 0;
            case 4:
                return (this.behaviourFlags & 2) != 0;
            case 8:
                return (this.behaviourFlags & 4) != 0;
            case 16:
                return (this.behaviourFlags & 8) != 0;
            case 32:
                return (this.behaviourFlags & 16) != 0;
            case 64:
                return (this.behaviourFlags & 32) != 0;
            case 128:
                return (this.behaviourFlags & 64) != 0;
            case 256:
                return (this.behaviourFlags & 64) != 0;
            default:
                return false;
        }
    }

    /**
     * Object.clone makes a shallow copy, so the children list, the Yoga nodes and the YogaValue
     * objects are shared between the original and the copy.
     */
    @Override
    public final Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /**
     * Pairs a unit code with a start and an end YogaValue.
     */
    public static final class Spacing {
        public int unit;
        public YogaValue start;
        public YogaValue end;
    }
}
