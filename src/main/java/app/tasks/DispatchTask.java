/*
 * Runs one of twelve small UI or housekeeping actions on a target object; the kind passed to the
 * constructor picks the action, and the target is cast to the type that kind expects. A kind and
 * target that don't match fail with a ClassCastException when run. The longest branches re-wake
 * network workers and applets (kind 5), and refresh a text element from zone, attribute or applet
 * state (kind 9). The default branch finishes the UpdateManager once UpdateManager.layoutsList is
 * empty.
 */
package app.tasks;

import android.app.Activity;
import android.content.Intent;

import app.applet.AppletBase;
import app.applet.PageHostView;
import app.device.ObjectHandler;
import app.device.VariableHandler;
import app.device2.Device;
import app.device2.Registry;
import app.layout.ElementState;
import app.layout.LayoutUtils;
import app.layout.Page2;
import app.layout.TextElement;
import app.layout.WidgetElement;
import app.logging.AppRuntime;
import app.logging.ListenerRegistry;
import app.logging.MdnsResolver;
import app.logging.ZoneManager;

import com.jalraren.mobile.JalrarenHelper;
import com.jalraren.mobile.Applets.Impl.AnalogueInputThreshold;
import com.jalraren.mobile.Applets.Impl.Nest;
import com.jalraren.mobile.Applets.Impl.Sonos;
import com.jalraren.mobile.Applets.Impl.SonosBrowseParser;
import com.jalraren.mobile.MainActivity;
import com.jalraren.mobile.UIElements.AXTextView;
import com.jalraren.mobile.UpdateManager;

import java.util.ArrayList;
import java.util.Iterator;

public final class DispatchTask implements Runnable {
   /**
    * Chooses the branch in run. Every value above 10 or below 0 goes to the UpdateManager branch.
    */
   public final int kind;
   public final Object target;

   @Override
   public final void run() {
      switch(this.kind) {
      case 0: {
         AnalogueInputThreshold appletBase = (AnalogueInputThreshold)this.target;
         // A state of 0 is replaced by 2048. Any nonzero state is left as it is.
         if (appletBase.state == 0) {
            appletBase.state = 2048;
         }
         return;
      }
      case 1: {
         PageHostView.StackedPageView pageView = (PageHostView.StackedPageView)this.target;
         pageView.remeasure();
         return;
      }
      case 2: {
         PlaybackStartTask task = (PlaybackStartTask)this.target;
         AppletBase applet = task.player;
         // Adds a progress row to the view of each element returned for 69 on the player; each of
         // those views must be a SlidingPageView.
         for (WidgetElement element : applet.getVisibleApplets(69)) {
            PageHostView.SlidingPageView pageView = (PageHostView.SlidingPageView)element.view;
            task.player.addProgressRow(pageView, true);
         }
         // The timestamp is taken after the rows are added, so it marks when this refresh
         // finished.
         task.player.lastUpdateMillis = System.currentTimeMillis();
         return;
      }
      case 3: {
         Nest nest = (Nest)this.target;
         nest.closeConnection();
         return;
      }
      case 4: {
         Sonos sonos = ((SonosBrowseParser)this.target).sonos;
         // The link is the extraField1 text of the Sonos instance the parser belongs to, and that
         // Sonos is passed along with it.
         JalrarenHelper.handleLink(sonos.extraField1, sonos);
         return;
      }
      case 5: {
         MainActivity activity = (MainActivity)this.target;
         // Wake the background workers again once the network is available
         if (JalrarenHelper.session.devices != null && JalrarenHelper.acquireNetwork()) {
            // Because of &&, acquireNetwork is only called when a device list exists, and nothing
            // here runs unless both checks hold.
            MdnsResolver.getInstance().onNetworkChanged();
            // Devices without an address get a new resolve request, with replies sent to the
            // activity's main handler.
            for (Device device : JalrarenHelper.session.devices) {
               if (device.address == null) {
                  MdnsResolver.getInstance().submitRequest(device, activity.mainHandler, null);
               }
            }

            // A worker is woken only when it is parked in WAITING; one that is running or in
            // TIMED_WAITING is left as it is.
            if (AppRuntime.getWorker().getState() == Thread.State.WAITING) {
               AppRuntime.getWorker().wake();
            }

            if (ListenerRegistry.getWorker().getState() == Thread.State.WAITING) {
               ListenerRegistry.getWorker().wake();
            }

            for (Device device : JalrarenHelper.session.devices) {
               if (device.isPingerAlive()) {
                  VariableHandler pinger = device.ensurePinger();
                  // paused is changed and notify is called while holding the pinger's own monitor,
                  // as Object.notify requires. needsResend is set only when the pinger was
                  // actually paused.
                  synchronized(pinger) {
                     if (pinger.paused) {
                        pinger.paused = false;
                        pinger.needsResend = true;
                        pinger.notify();
                     }
                  }
               }

               // Workers get the same unpause and notify, but without a resend flag.
               if (device.isWorkerAlive()) {
                  ObjectHandler worker = device.ensureWorker();
                  synchronized(worker) {
                     if (worker.paused) {
                        worker.paused = false;
                        worker.notify();
                     }
                  }
               }
            }

            // Each content applet runs one cycle, after the workers have been woken.
            for (AppletBase applet : (ArrayList<AppletBase>)activity.contentViews) {
               applet.runCycle();
            }

            for (ElementState state : (ArrayList<ElementState>)activity.webViewItems) {
               // Each web view item gets a DispatchTask2 of kind 3 posted to its anchor view. When
               // a current page exists, the activity also resumes the web view with that page's
               // detach value.
               state.anchorView.post(new DispatchTask2(state, 3));
               Page2 page = activity.currentPage;
               if (page != null) {
                  activity.resumeWebview(page.detach, state.anchorView);
               }
            }
         }
         return;
      }
      case 6:
         ((Activity)this.target).finish();
         return;
      case 7:
         ZoneManager.ZoneGroup.saveGroups((ZoneManager)this.target);
         return;
      case 8: {
         Registry registry = (Registry)this.target;
         // prune runs while holding the registry's monitor, so it doesn't overlap other code that
         // synchronizes on the same registry.
         synchronized(registry) {
            registry.prune();
         }
         return;
      }
      case 9: {
         TextElement textElement = (TextElement)this.target;
         int zone = textElement.zone;
         // Text is refreshed only for single-line elements tied to a zone index in 0 to MAX_ZONES
         // - 1, an applet, or a variable.
         if ((zone >= 0 && zone < ZoneManager.MAX_ZONES || textElement.applet != null || textElement.variableId != -1) && textElement.singleLine) {
            // With no variable, valueKind picks which zone value is shown; with a variable, the
            // highlight attribute is shown instead.
            if (textElement.variableId == -1) {
               switch(textElement.valueKind) {
               case 0:
                  // This clamps the stored volume down to the maximum volume, so the shown level
                  // never exceeds the maximum.
                  if (ZoneManager.getInstance().zones[textElement.zone].volume > ZoneManager.getInstance().zones[textElement.zone].maxVolume) {
                     ZoneManager.getInstance().zones[textElement.zone].volume = ZoneManager.getInstance().zones[textElement.zone].maxVolume;
                  }

                  // Volume is divided by 1.6 and truncated: a stored 80 shows as 50, and 81 also
                  // shows as 50 (81 / 1.6 = 50.625).
                  textElement.text = Integer.toString((int)((double)ZoneManager.getInstance().zones[textElement.zone].volume / 1.6D));
                  textElement.label.setText(textElement.text);
                  break;
               case 1:
                  textElement.text = Integer.toString(ZoneManager.getInstance().zones[textElement.zone].bass);
                  textElement.label.setText(textElement.text);
                  break;
               case 2:
                  textElement.text = Integer.toString(ZoneManager.getInstance().zones[textElement.zone].treble);
                  textElement.label.setText(textElement.text);
                  break;
               case 3:
                  textElement.text = Integer.toString(ZoneManager.getInstance().zones[textElement.zone].balance);
                  textElement.label.setText(textElement.text);
                  break;
               case 4:
                  // Max volume, min volume (kind 9) and group value (kind 10) use the same 1.6
                  // scaling and truncation.
                  textElement.text = Integer.toString((int)((double)ZoneManager.getInstance().zones[textElement.zone].maxVolume / 1.6D));
                  textElement.label.setText(textElement.text);
                  break;
               case 5:
                  textElement.text = Integer.toString(zone);
                  textElement.label.setText(textElement.text);
                  break;
               case 6: {
                  ZoneManager.Zone zoneState = ZoneManager.getInstance().zones[textElement.zone];
                  int column = textElement.columnIndex;
                  // Levels are shown multiplied by five, from the column given by columnIndex, so
                  // a level of 7 shows as 35. A column outside 0 to 15 falls back to level 0.
                  if (column >= 0 && column < 16) {
                     textElement.text = Integer.toString(zoneState.levels[column] * 5);
                     textElement.label.setText(textElement.text);
                     break;
                  }

                  textElement.text = Integer.toString(zoneState.levels[0] * 5);
                  textElement.label.setText(textElement.text);
                  break;
               }
               case 7: {
                  int column = textElement.columnIndex;
                  // Outside 0 to 15 the text is left as it was.
                  if (column >= 0 && column < 16) {
                     textElement.text = Integer.toString(ZoneManager.getInstance().sources[textElement.columnIndex].getPriority(ZoneManager.getInstance().zones[textElement.zone].boundInput));
                     textElement.label.setText(textElement.text);
                  }
                  break;
               }
               case 8:
                  textElement.text = Integer.toString(ZoneManager.getInstance().zones[textElement.zone].maxBass);
                  textElement.label.setText(textElement.text);
                  break;
               case 9:
                  textElement.text = Integer.toString((int)((double)ZoneManager.getInstance().zones[textElement.zone].minVolume / 1.6D));
                  textElement.label.setText(textElement.text);
                  break;
               case 10: {
                  ZoneManager.ZoneGroup group = ZoneManager.getInstance().zones[textElement.zone].group;
                  // The group value is shown only when the zone has a group and receivesVolume is
                  // set; otherwise the old text stays.
                  if (group != null && ZoneManager.getInstance().zones[textElement.zone].receivesVolume) {
                     textElement.text = Integer.toString((int)((double)group.value / 1.6D));
                     textElement.label.setText(textElement.text);
                  }
                  break;
               }
               default:
                  // Any other valueKind takes its label from the first content applet that reports
                  // this element on its page. Any exception is swallowed, so the text simply stays
                  // unchanged.
                  if (textElement.applet != null) {
                     try {
                        Activity activity = LayoutUtils.getActivity(textElement.getContext());
                        if (activity instanceof MainActivity) {
                           Iterator iterator = ((MainActivity)activity).contentViews.iterator();

                           while(iterator.hasNext()) {
                              AppletBase applet = (AppletBase)iterator.next();
                              if (applet.isOnPage(textElement)) {
                                 textElement.text = applet.getLabel(textElement);
                                 textElement.label.setText(textElement.text);
                                 break;
                              }
                           }
                        }
                     } catch (Exception e) {
                     }
                  }
                  break;
               }
            } else {
               ZoneManager.Attribute attribute = textElement.highlight;
               if (attribute != null) {
                  // Type 0 holds a Boolean shown as 1 or 0, and type 2 holds a String shown as it
                  // is. Other types leave the text unchanged.
                  if (attribute.getType() == 0) {
                     textElement.text = Integer.toString((Boolean)attribute.getValue() ? 1 : 0);
                     textElement.label.setText(textElement.text);
                  } else if (attribute.getType() == 1) {
                     // Shown as a percentage of the attribute's range; a positive value never shows as 0
                     int rangeKind = attribute.flags & 0x1e;
                     // Bits 0x1e give a range kind; kinds 2 and 6 use the index bounds below
                     // instead of min and max.
                     if (rangeKind != 2 && rangeKind != 6) {
                        int minValue = attribute.min;
                        int maxValue = attribute.max;
                        int value = (Integer)attribute.getValue();
                        // Example: min 0, max 1000 and value 3 give round(0.3) = 0, which is shown
                        // as 1 because the value is positive; value 500 gives 50. Negative results
                        // are clamped to 0.
                        int percent = Math.max(0, Math.round((value - minValue) / ((maxValue - minValue) / 100.0F)));
                        textElement.text = Integer.valueOf(percent != 0 || value <= 0 ? percent : 1).toString();
                        textElement.label.setText(textElement.text);
                     } else {
                        // Example: min 0, minIndex 1, maxIndex 11 and max 20 give lower 0 (the
                        // larger of 0 and 1 - 1) and upper 11, so value 11 shows as 100.
                        int upper = Math.min(attribute.max, attribute.maxIndex);
                        short altMin = attribute.minIndex;
                        int lower;
                        if (altMin != 0) {
                           lower = Math.max(attribute.min, altMin - 1);
                        } else {
                           lower = 0;
                        }

                        int value = (Integer)attribute.getValue();
                        int percent = Math.max(0, Math.round((value - lower) / ((upper - lower) / 100.0F)));
                        textElement.text = Integer.valueOf(percent != 0 || value <= 0 ? percent : 1).toString();
                        textElement.label.setText(textElement.text);
                     }
                  } else if (attribute.getType() == 2) {
                     textElement.text = (String)attribute.getValue();
                     textElement.label.setText(textElement.text);
                  }
               }
            }
         }
         return;
      }
      case 10:
         AXTextView.refreshSelection((AXTextView)this.target);
         return;
      default: {
         UpdateManager manager = (UpdateManager)this.target;
         ArrayList layouts = UpdateManager.layoutsList;
         // The size check and the finish happen under the list's lock, so code synchronized on the
         // list can't add a layout between them. Result code 0 is Activity.RESULT_CANCELED. A
         // non-empty list leaves the activity open.
         synchronized(layouts) {
            if (layouts.size() == 0) {
               manager.setResult(0, new Intent());
               manager.finish();
            }
         }
         return;
      }
      }
   }

   public DispatchTask(Object target, int kind) {
      this.kind = kind;
      this.target = target;
   }
}
