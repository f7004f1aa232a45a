/*
 * Picks, by SDK level, an implementation that sets light status and navigation bar appearance for
 * a window. Levels below 20, and the controller-only constructor below 30, get BaseImpl, which
 * ignores both requests. Levels 20 to 22 store the window but still ignore them, and 23 to 25
 * handle the status bar only. Levels 26 to 29 handle both through window flags and system UI
 * visibility bits, and 30 and above use WindowInsetsController appearance bits.
 */
package app.compat.insets;

import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowInsetsController;

public final class WindowInsetsControllerCompat {

    public final BaseImpl impl;

    public static class BaseImpl {
        public void setLightNavigationBar(boolean z) {
        }

        public void setLightStatusBar(boolean z) {
        }
    }

    public static class Impl20 extends BaseImpl {
        public final Window window;

        public Impl20(Window window) {
            this.window = window;
        }
    }

    public static class Impl23 extends Impl20 {
        @Override
        public final void setLightStatusBar(boolean z) {
            if (z) {
                // The window must draw the bar background for a light bar. Translucent status
                // (67108864) is cleared, FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS (MIN_VALUE) is set,
                // then SYSTEM_UI_FLAG_LIGHT_STATUS_BAR (8192) is added.
                this.window.clearFlags(67108864);
                this.window.addFlags(Integer.MIN_VALUE);
                View decorView = this.window.getDecorView();
                decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | 8192);
            } else {
                View decorView2 = this.window.getDecorView();
                // -8193 is ~8192, so only that bit is cleared.
                decorView2.setSystemUiVisibility(decorView2.getSystemUiVisibility() & (-8193));
            }
        }

        /**
         * The view argument is not kept.
         */
        public Impl23(Window window, View view) {
            super(window);
        }
    }

    public static final class Impl30 extends BaseImpl {
        public final WindowInsetsController controller;
        public Window window;

        public Impl30(Window window) {
            WindowInsetsController insetsController = window.getInsetsController();
            this.controller = insetsController;
            this.window = window;
        }

        @Override
        public final void setLightNavigationBar(boolean z) {
            if (z) {
                // 16 is APPEARANCE_LIGHT_NAVIGATION_BARS. The second argument is the mask, so
                // passing 0 clears only that bit.
                this.controller.setSystemBarsAppearance(16, 16);
            } else {
                this.controller.setSystemBarsAppearance(0, 16);
            }
        }

        /**
         * When built from a controller alone, window stays null.
         */
        public Impl30(WindowInsetsController windowInsetsController) {
            this.controller = windowInsetsController;
        }

        @Override
        public final void setLightStatusBar(boolean z) {
            // The legacy light-status bit is cleared first when a window is known, then
            // APPEARANCE_LIGHT_STATUS_BARS (8) is set through the controller.
            if (z) {
                Window window = this.window;
                if (window != null) {
                    View decorView = window.getDecorView();
                    decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() & (-8193));
                }
                this.controller.setSystemBarsAppearance(8, 8);
            } else {
                this.controller.setSystemBarsAppearance(0, 8);
            }
        }
    }

    public static final class Impl26 extends Impl23 {
        @Override
        public final void setLightNavigationBar(boolean z) {
            if (z) {
                // The navigation bar takes the same steps: translucent navigation (134217728) is
                // cleared, then SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR (16) is added, and -17 clears
                // it.
                this.window.clearFlags(134217728);
                this.window.addFlags(Integer.MIN_VALUE);
                View decorView = this.window.getDecorView();
                decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | 16);
            } else {
                View decorView2 = this.window.getDecorView();
                decorView2.setSystemUiVisibility(decorView2.getSystemUiVisibility() & (-17));
            }
        }

        public Impl26(Window window, View view) {
            super(window, view);
        }
    }

    public WindowInsetsControllerCompat(WindowInsetsController windowInsetsController) {
        if (Build.VERSION.SDK_INT >= 30) {
            this.impl = new Impl30(windowInsetsController);
        } else {
            this.impl = new BaseImpl();
        }
    }

    public WindowInsetsControllerCompat(Window window, View view) {
        int i2 = Build.VERSION.SDK_INT;
        if (i2 >= 30) {
            this.impl = new Impl30(window);
            return;
        }
        if (i2 >= 26) {
            this.impl = new Impl26(window, view);
            return;
        }
        if (i2 >= 23) {
            this.impl = new Impl23(window, view);
        } else if (i2 >= 20) {
            this.impl = new Impl20(window);
        } else {
            this.impl = new BaseImpl();
        }
    }
}
