/*
 * Builds a session from a downloaded screen template. The worker thread object serves as a lock,
 * and the int array as a status cell, both shared with whoever waits on that worker. Status 1 is
 * written while a new LayoutInfo and the shared layout paths are filled in. The template for the
 * screen size is then downloaded, and the optional definitions, the layout XML and the optional
 * macros are parsed into the session. When pages result, it publishes the session, resets the zone
 * manager and seeds the pages with the bound zones. Finally it notifies the waiter and writes
 * status 2.
 */
package app.action;

import android.app.ProgressDialog;
import android.graphics.Point;

import app.definitions.DefinitionsParser;
import app.definitions.FlowXmlParser;
import app.definitions.LayoutParser;
import app.device2.Device;
import app.layout.Container;
import app.layout.Page2;
import app.logging.ZoneManager;
import com.jalraren.mobile.JalrarenHelper;
import com.jalraren.mobile.MainActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

// Loads the screen template for the first device of type 6 and wakes the waiting thread.
public final class TemplateLoader implements Runnable {
   public final AppState state;
   public final Thread worker;
   public final int[] progress;
   public final String templateName;
   public final MainActivity activity;
   public final int mode;
   public final ProgressDialog dialog;

   public TemplateLoader(AppState state, Thread worker, int[] progress, String templateName, MainActivity activity, int mode, ProgressDialog dialog) {
      this.state = state;
      this.worker = worker;
      this.progress = progress;
      this.templateName = templateName;
      this.activity = activity;
      this.mode = mode;
      this.dialog = dialog;
   }

   @Override
   public final void run() {
      AppState session = state;
      Object lock = worker;
      int[] status = progress;
      String layoutName = templateName;
      MainActivity mainActivity = activity;
      int renderMode = mode;
      ProgressDialog spinner = dialog;

      Set<Device> devices = session.devices;
      // With no device set the method returns here, before the final block, so no notify is sent
      // and status is not set to 2.
      if (devices == null) {
         return;
      }

      Device templateDevice = null;
      // Only the first type-6 device met in the set's iteration order is used; without one, only
      // the final notify runs.
      for (Device dev : devices) {
         if (dev.deviceType == 6) {
            templateDevice = dev;
            break;
         }
      }

      if (templateDevice != null) {
         Point size;
         StringBuilder layoutPath;
         // Status 1 and the shared path fields are written under the worker lock, so a thread
         // holding that lock sees them together.
         synchronized(lock) {
            status[0] = 1;
            JalrarenHelper.layoutSubdir = "templates/" + layoutName;
            layoutPath = new StringBuilder(JalrarenHelper.baseDir).append(JalrarenHelper.layoutSubdir).append('/');
            LayoutInfo metrics = new LayoutInfo();
            session.sessionHandle = metrics;

            // homePage is read later as the start page index, and orientation as the orientation code; 2
            // lets the screen follow the device.
            metrics.homePage = 0;
            metrics.projectGuid = JalrarenHelper.uuidFromString("00112233-4455-6677-8899-AABBCCDDEEFF");
            metrics.orientation = 2;
            metrics.immersive = true;
            size = JalrarenHelper.getScreenSize(mainActivity);
            // vSize takes size.x and hSize takes size.y. The folder name is written vSize then hSize.
            metrics.vSize = size.x;
            metrics.hSize = size.y;
            // Layout folder is named after the screen size, e.g. "1080x1920/"
            layoutPath.append(metrics.vSize).append('x').append(metrics.hSize).append('/');
            JalrarenHelper.layoutDir = layoutPath.toString();
         }

         // The download runs outside the lock. A false result skips all parsing and overrides and
         // goes straight to the final notify.
         boolean downloaded = JalrarenHelper.downloadTemplateForScreen(renderMode, size, mainActivity, spinner);
         if (downloaded) {
            mainActivity.runOnUiThread(new androidx.emoji2.text.l_2(spinner, 9));
            LayoutParser layoutParser = null;
            FileReader xmlReader = null;

            // A missing definitions file is ignored and parsing goes on to the layout.
            try {
               xmlReader = new FileReader(JalrarenHelper.layoutDir + "/definitions.xml");
               DefinitionsParser.load(session, xmlReader, true);
            } catch (FileNotFoundException e) {
            }

            try {
               File layoutFile = new File(JalrarenHelper.layoutDir + "ALL.xml");
               // layoutPath still holds the layoutDir text here, so the file opened is the one
               // checked.
               if (layoutFile.exists()) {
                  xmlReader = new FileReader(layoutPath.append("ALL.xml").toString());
               } else {
                  // Otherwise the layout file is named after the first word of the device name
                  String nameHint = templateDevice.name;
                  // 32 is a space. A name with no space leaves xmlReader null, so no layout is
                  // parsed.
                  xmlReader = null;
                  int separator = nameHint.indexOf(32);
                  if (separator >= 0) {
                     // For a device named "Panel 10", the file read is layoutDir plus "Panel.xml".
                     xmlReader = new FileReader(layoutPath.append(nameHint.substring(0, separator)).append(".xml").toString());
                  }
               }

               if (xmlReader != null) {
                  layoutParser = new LayoutParser(mainActivity, session, xmlReader, renderMode);

                  // Macros and zone setup happen only when the layout parse left a page list on
                  // the session. A fresh command queue list is filled from macros.xml, or left
                  // empty if that file is missing.
                  if (session.pages != null) {
                     session.commandQueues = new ArrayList<>();

                     try {
                        FileReader macroReader = new FileReader(JalrarenHelper.layoutDir + "macros.xml");
                        FlowXmlParser.parse(session.commandQueues, macroReader, true);
                     } catch (FileNotFoundException e) {
                     }

                     synchronized(lock) {
                        JalrarenHelper.session = session;
                        ZoneManager zoneManager = ZoneManager.getInstance();
                        zoneManager.lastZone = -1;
                        zoneManager.currentZone = -1;
                        int firstZone = 0;
                        HashSet<Integer> zoneIds = new HashSet<>();
                        ZoneManager.Zone[] zones = zoneManager.zones;
                        int zoneCount = zones.length;

                        // Collects the indexes of zones that have a bound input. firstZone is the
                        // first such index met, or 0 if there is none; zones 3 and 7 bound give
                        // firstZone 3 and the set {3, 7}.
                        for(int i = 0; i < zoneCount; ++i) {
                           ZoneManager.Zone zone = zones[i];
                           if (zone.boundInput != null) {
                              zoneIds.add(zone.index);
                              if (zoneIds.size() == 1) {
                                 firstZone = zone.index;
                              }
                           }
                        }

                        // Every page and its parent get the same firstZone and share one set
                        // instance, so a change to one page's pendingIds is seen by all of them.
                        for (Page2 page : session.pages) {
                           page.selectedIndex = firstZone;
                           page.pendingIds = zoneIds;
                           Page2 parent = page.parentPage;
                           if (parent != null) {
                              parent.selectedIndex = firstZone;
                              parent.pendingIds = zoneIds;
                           }
                        }
                     }
                  }
               }
            } catch (IOException ex) {
               ex.printStackTrace();
            }

            // Overrides are restored after any successful download, even if no layout was parsed.
            Container.restoreOverrides(session, mainActivity);
            if (layoutParser != null) {
               synchronized(lock) {
                  JalrarenHelper.pendingItems = layoutParser.bitmapList;
               }
            }
         }
      }

      // The notify happens inside the lock, so the woken thread cannot resume until this block
      // ends, by which time status is 2.
      synchronized(lock) {
         lock.notify();
         status[0] = 2;
      }
   }
}
