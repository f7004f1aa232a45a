package app.device;

import com.jalraren.mobile.JalrarenHelper;

import java.util.Arrays;

public final class IntPairArray {
    public final int[] xs;
    public final int[] ys;
    public final int count;

    // Parses a list of "(x,y)" pairs of up to four decimal digits each.
    public static IntPairArray parse(String data) {
        char[] chars = data.toCharArray();
        int len = chars.length;
        int count = 0;
        char[] numBuf = chars;
        int i = chars.length;

        for(int x = 0; x < i; ++x) {
            if(numBuf[x] == 44) {
                ++count;
            }
        }

        IntPairArray result = new IntPairArray(new int[count], new int[count], count);
        int i1 = -1;
        numBuf = new char[4];

        for(int x = 0; x < len; ++x) {
            if(chars[x] == 40) {
                Arrays.fill(numBuf, '\u0000');
                ++x;
                ++i1;

                for(int j = 0; chars[x] != 44; ++j) {
                    numBuf[j] = chars[x++];
                }

                i = 0;
                boolean flag = JalrarenHelper.pendingFlag;

                for(int j = 0; j < 4; ++j) {
                    char digit = numBuf[j];
                    if(digit != 0) {
                        i = i * 10 + (digit & 15);
                    }
                }

                result.xs[i1] = i;
            }

            if(chars[x] == 44) {
                Arrays.fill(numBuf, '\u0000');
                ++x;

                for(int j = 0; chars[x] != 41; ++j) {
                    numBuf[j] = chars[x++];
                }

                i = 0;
                boolean flag = JalrarenHelper.pendingFlag;

                for(int j = 0; j < 4; ++j) {
                    char digit = numBuf[j];
                    if(digit != 0) {
                        i = i * 10 + (digit & 15);
                    }
                }

                result.ys[i1] = i;
            }
        }

        return result;
    }

    public static IntPairArray scale(IntPairArray original, float sx, float sy) {
        if(sx == 1.0F && sy == 1.0F) {
            return original;
        } else {
            int count = original.count;
            int[] dx = new int[count];
            int[] dy = new int[count];

            for(int i = 0; i < original.count; ++i) {
                dy[i] = Math.round((float)original.ys[i] * sy);
                dx[i] = Math.round((float)original.xs[i] * sx);
            }

            return new IntPairArray(dx, dy, original.count);
        }
    }

    public IntPairArray(int[] xs, int[] ys, int count) {
        this.xs = xs;
        this.ys = ys;
        this.count = count;
    }

    // Hex form: each pair is two 8-digit hex values.
    public IntPairArray(String data) {
        this.count = data.length() / 2 / 8;
        this.ys = new int[this.count];
        this.xs = new int[this.count];
        int x = 0;

        for(int i = 0; i < this.count; ++i) {
            this.xs[i] = Integer.parseInt(data.substring(x * 8, ++x * 8), 16);
            this.ys[i] = Integer.parseInt(data.substring(x * 8, ++x * 8), 16);
        }

    }
}
