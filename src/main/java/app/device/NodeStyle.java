package app.device;

import com.facebook.yoga.YogaNode;
import com.facebook.yoga.YogaValue;

import java.util.ArrayList;

public final class NodeStyle implements Cloneable {
    public int textColor;
    public boolean visible;
    public ArrayList children;
    public YogaValue widthValue;
    public YogaValue heightValue;
    public YogaNode node;
    public YogaNode parentNode;
    public int flags;
    public int extraFlags;
    public String id;
    public String text;
    public String font;
    public String image;
    public String tag;
    public float marginLeft;
    public float marginTop;
    public float marginRight;
    public float marginBottom;
    public int positionMask = -1;
    public int edgeMask = -1;
    public int sizeMask = -1;
    public int left;
    public int top;
    public int right;
    public int bottom;
    public int paddingLeft;
    public int paddingTop;
    public int paddingRight;
    public int paddingBottom;
    public int width;
    public int height;
    public int backgroundColor;
    public int borderColor;

    public final boolean hasPositionFlag(int flag) {
        switch(flag) {
            case 1:
                return true;
            case 2:
                return (this.flags & 1024) != 0;
            case 4:
                return (this.flags & 2048) != 0;
            case 8:
                return (this.flags & 4096) != 0;
            case 16:
                return (this.flags & 8192) != 0;
            case 32:
                return (this.flags & 16384) != 0;
            case 64:
                return (this.flags & '耀') != 0;
            case 128:
                return (this.flags & 65536) != 0;
            case 256:
                return (this.flags & 65536) != 0;
            default:
                return false;
        }
    }

    public final int computeMask() {
        if(this.positionMask == -1) {
            this.positionMask = 0;
            if((this.flags & 1024) != 0) {
                this.positionMask |= 2;
            }

            if((this.flags & 2048) != 0) {
                this.positionMask |= 4;
            }

            if((this.flags & 4096) != 0) {
                this.positionMask |= 8;
            }

            if((this.flags & 8192) != 0) {
                this.positionMask |= 16;
            }

            if((this.flags & 16384) != 0) {
                this.positionMask |= 32;
            }

            if((this.flags & '耀') != 0) {
                this.positionMask |= 64;
            }

            if((this.flags & 65536) != 0) {
                this.positionMask |= 384;
            }
        }

        return this.positionMask;
    }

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

    public final boolean hasEdge(int edge) {
        switch(edge) {
            case 1:
                return true;
            case 2:
                return (this.flags & 1) != 0;
            case 4:
                return (this.flags & 2) != 0;
            case 8:
                return (this.flags & 4) != 0;
            case 16:
                return (this.flags & 8) != 0;
            case 32:
                return (this.flags & 16) != 0;
            case 64:
                return (this.flags & 32) != 0;
            case 128:
                return (this.flags & 64) != 0;
            case 256:
                return (this.flags & 64) != 0;
            default:
                return false;
        }
    }

    @Override
    public final Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public static final class Spacing {
        public int unit;
        public YogaValue start;
        public YogaValue end;
    }
}
