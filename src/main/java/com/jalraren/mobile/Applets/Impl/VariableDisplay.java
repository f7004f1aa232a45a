/*
 * Shows a local HTML page in a WebView, passing the current values of configured variables in the
 * page URL's query string. setStatus turns the config into one VariableEntry per variable, and
 * each entry subscribes through the pinger of the session device whose index matches its slot.
 * startApplet builds the first URL, and when a subscribed entry holding a value receives an event,
 * the URL is rebuilt and each visible widget is posted an update. The entries array also serves as
 * the lock guarding entry values between listener callbacks and URL building. close2 unsubscribes
 * and detaches every entry.
 */
package com.jalraren.mobile.Applets.Impl;

import android.content.Context;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.applet.AppletBase;
import app.applet.AppletSocketThread;
import app.applet.DispatchRunnable2;
import app.applet.PageHostView;
import app.device2.Device;
import app.layout.ActionButton;
import app.layout.WidgetElement;
import app.logging.NetworkEvent;
import app.logging.ZoneManager;
import app.tasks.TouchHandler;
import com.jalraren.mobile.JalrarenHelper;

import java.util.Set;
import java.util.regex.Matcher;

public final class VariableDisplay extends AppletBase {
   public String pagePath = null;
   /**
    * Rebuilt by buildUrl and loaded by createInstance.
    */
   public String pageUrl = null;
   public int entryCount = 0;
   public VariableDisplay.VariableEntry[] entries = null;
   /**
    * Set from the optional last config field; it enables scrolling, zoom and touch input in the
    * web view.
    */
   public boolean interactive = false;

   public VariableDisplay(AppletSocketThread thread) {
      super(thread);
      thread.device = this;
   }

   // Builds the page URL with one query parameter per variable: b=, i=, s= by type, u=0 when unknown.
   public final void buildUrl() {
      StringBuilder url = new StringBuilder("file://");
      byte layoutIndex = JalrarenHelper.layoutIndex;
      // The page comes from baseDir plus layoutSubdir plus "html/" when layoutIndex is 0 or at
      // least 10 and a layoutName is set; otherwise it comes from layoutDir.
      url.append((0 == layoutIndex || layoutIndex >= 10) && JalrarenHelper.layoutName != null ? new StringBuilder().append(JalrarenHelper.baseDir).append(JalrarenHelper.layoutSubdir).append("html/").toString() : JalrarenHelper.layoutDir);
      url.append(this.pagePath);
      synchronized (this.entries) {
         boolean first = true;

         // Keys repeat, so the page must read the values by position. Example: entries holding
         // true, 42 and no value give "?b=1&i=42&u=0".
         for (VariableDisplay.VariableEntry entry : this.entries) {
            if (first) {
               url.append("?");
               first = false;
            } else {
               url.append("&");
            }

            if (entry.value == null) {
               url.append("u=0");
            } else {
               switch (entry.value.getType()) {
                  case 0:
                     url.append("b=");
                     url.append(((Boolean)entry.value.getValue()).booleanValue() ? 1 : 0);
                     break;
                  case 1:
                     url.append("i=");
                     url.append(((Integer)entry.value.getValue()).intValue());
                     break;
                  case 2:
                     url.append("s=");
                     // String values are URI-encoded so separators inside them cannot split the
                     // query.
                     url.append(android.net.Uri.encode((String)entry.value.getValue()));
               }
            }
         }
      }

      this.pageUrl = url.toString();
   }

   @Override
   public final void close2() {
      this.pagePath = null;
      this.pageUrl = null;
      this.entryCount = 0;
      synchronized (this.entries) {
         // Each entry is unsubscribed from the first device whose index equals its slotId. It is
         // then marked detached so late callbacks ignore it.
         if (JalrarenHelper.session != null) {
            for (VariableDisplay.VariableEntry entry : this.entries) {
               for (Device device : JalrarenHelper.session.devices) {
                  if (device.index == entry.slotId) {
                     device.ensurePinger().unsubscribe(entry);
                     break;
                  }
               }

               entry.value = null;
               entry.detached = true;
               entry.data = null;
               entry.source = null;
            }
         }
      }

      this.entries = null;
      super.close2();
   }

   @Override
   public final PageHostView createInstance(WidgetElement element) {
      VariableDisplay.VariableDisplayView view = new VariableDisplay.VariableDisplayView(this.thread.context, element, this);
      (view.webView = new WebView(view.getContext())).setId(4098);
      // pin the web view to all four sides of the parent
      view.constraints.connect(view.webView.getId(), 1, 0, 1);
      view.constraints.connect(view.webView.getId(), 2, 0, 2);
      view.constraints.connect(view.webView.getId(), 3, 0, 3);
      view.constraints.connect(view.webView.getId(), 4, 0, 4);
      // A transparent style clears the web view background so the widget behind it shows through.
      if (this.textStyle.isTransparent()) {
         view.webView.setBackgroundColor(0);
      }

      // With size 0 and 0 under ConstraintLayout, the four constraints above decide the web view's
      // size.
      view.addView(view.webView, new ConstraintLayout.LayoutParams(0, 0));
      view.webView.getSettings().setJavaScriptEnabled(true);
      view.webView.getSettings().setUseWideViewPort(true);
      view.webView.getSettings().setLoadWithOverviewMode(true);
      // Without the interactive flag, scrollbars are hidden and touches go to the default handler.
      // With it, zoom works by gesture only because the on-screen zoom controls are hidden.
      if (!this.interactive) {
         view.webView.setVerticalScrollBarEnabled(false);
         view.webView.setHorizontalScrollBarEnabled(false);
         view.webView.setOnTouchListener(TouchHandler.defaultTouch);
      } else {
         view.webView.setWebChromeClient(new WebChromeClient());
         view.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
         view.webView.getSettings().setBuiltInZoomControls(true);
         view.webView.getSettings().setDisplayZoomControls(false);
      }

      view.webView.setInitialScale(100);
      // Setting a WebViewClient keeps link navigation inside this web view.
      view.webView.setWebViewClient(new WebViewClient());
      view.webView.loadUrl(this.pageUrl);
      return view;
   }

   @Override
   public final int dispatch(int command, boolean pressed, boolean repeat, ActionButton button) {
      return 0;
   }

   @Override
   public final boolean handleEvent(int command, ActionButton button) {
      return false;
   }

   @Override
   public final boolean startApplet() {
      // There is no socket traffic, so auto-reconnect is turned off. A failure to build the URL
      // closes the applet and reports that start-up failed.
      this.enabled = false;
      this.thread.autoReconnect = false;

      try {
         this.buildUrl();
         return true;
      } catch (Exception e) {
         this.close2();
         return false;
      }
   }

   // Config: "page|count|variable 1|...|variable n[|YES to allow scrolling and zoom]".
   @Override
   public final void setStatus(String config) {
      // Example: "gauge.html|2|a|b|yes" gives page gauge.html, two entries from "a" and "b", and
      // interactive true, since the match ignores case.
      String[] parts = JalrarenHelper.splitChar(config, '|', 128);
      int position = 0;
      this.pagePath = parts[position++];
      this.entryCount = Integer.parseInt(parts[position++]);
      this.entries = new VariableDisplay.VariableEntry[this.entryCount];

      for (int index = 0; index < this.entryCount; index++) {
         VariableDisplay.VariableEntry entry = new VariableDisplay.VariableEntry();
         entry.source = parts[position++];
         entry.load();
         this.entries[index] = entry;
      }

      if (parts.length > position) {
         this.interactive = "YES".equalsIgnoreCase(parts[position++]);
      }
   }

   @Override
   public final void pause() {
   }

   @Override
   public final int getType() {
      return 0;
   }

   @Override
   public final boolean isSupportedType(int command) {
      return false;
   }

   public static final class VariableDisplayView extends PageHostView {
      public static final int DEFAULT_FLAGS;
      /**
       * Created and loaded by createInstance.
       */
      public WebView webView;

      static {
         DEFAULT_FLAGS = 0;
      }

      public VariableDisplayView(Context context, WidgetElement element, AppletBase applet) {
         super(context, element, applet);
      }
   }

   public final class VariableEntry implements NetworkEvent.SessionListener {
      public final VariableDisplay owner = VariableDisplay.this;
      public byte[] data = null;
      /**
       * Stays -1 until load parses the source.
       */
      public int slotId = -1;
      public String source = null;
      public ZoneManager.Attribute value = null;
      /**
       * Set by close2, and checked by onEnabled and onReport so that they skip updates.
       */
      public boolean detached = false;

      @Override
      public final void onEnabled(boolean enabled) {
         // The array is read into a local once, so the null check and the lock use the same
         // object.
         VariableDisplay.VariableEntry[] lock = VariableDisplay.this.entries;
         if (lock == null || this.detached) {
            return;
         }

         synchronized (lock) {
            this.value = null;
         }

         // Re-enabling parses the source again, or subscribes again if it was already parsed.
         if (enabled && !this.detached) {
            this.load();
         }
      }

      @Override
      public final void onReport(ZoneManager.Attribute value) {
         if (!this.detached) {
            synchronized (VariableDisplay.this.entries) {
               this.value = value;
            }
         }
      }

      // Parses the source on first use, then subscribes to the matching device.
      public final void load() {
         if (this.data == null && this.source != null) {
            // Up to three first-group matches of the helper pattern are collected. All three are
            // needed: the second becomes the subscription key bytes and the third is the device
            // index. Without a session, data stays null and the next call parses again.
            int count = 0;
            String[] groups = new String[3];
            Matcher matcher = JalrarenHelper.pattern.matcher(this.source);

            while (count < groups.length && matcher.find()) {
               groups[count++] = matcher.group(1);
            }

            if (count > 2 && JalrarenHelper.session != null) {
               this.data = JalrarenHelper.uuidFromString(groups[1]);
               this.slotId = Integer.parseInt(groups[2]);

               for (Device device : JalrarenHelper.session.devices) {
                  if (device.index == this.slotId) {
                     device.ensurePinger().subscribe(this.data, this);
                     break;
                  }
               }
            }
         } else if (JalrarenHelper.session != null) {
            // Once parsed, the stored key and slot are reused to subscribe again.
            for (Device device : JalrarenHelper.session.devices) {
               if (device.index == this.slotId) {
                  device.ensurePinger().subscribe(this.data, this);
                  break;
               }
            }
         }
      }

      @Override
      public final boolean onStatus(int status) {
         return false;
      }

      @Override
      public final void onEvent(NetworkEvent event) {
         // Nothing happens until a value has been reported, and the URL is rebuilt only when a
         // widget is visible.
         if (this.value != null) {
            Set<WidgetElement> visible = VariableDisplay.this.getVisibleApplets(-1);
            if (!visible.isEmpty()) {
               VariableDisplay.this.buildUrl();

               for (WidgetElement element : visible) {
                  VariableDisplay.this.postNow(new DispatchRunnable2(this, element, 13));
               }
            }
         }
      }

      @Override
      public final boolean isActive() {
         return false;
      }

      @Override
      public final boolean isReady() {
         return true;
      }

      @Override
      public final byte[] getData() {
         return this.data;
      }
   }
}
