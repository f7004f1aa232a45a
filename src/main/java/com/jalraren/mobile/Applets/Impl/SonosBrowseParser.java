/*
 * Turns a browse reply into clickable rows. On START_DOCUMENT it unescapes the DIDL-Lite text held
 * in the "Result" attribute and appends a synthetic "Folders" container. It then pull-parses that
 * text, building one styled AXTextView per container with an ItemTag holding its index, object id,
 * resource URI and art. Each finished row is posted to the UI and the focused row is tracked in
 * sonos.focusedIndex. Afterwards it stores the item count and root container id and either scrolls
 * to the focused row or posts a follow-up task. Every step is skipped once sonos.requestCounter
 * moves past browseId, which drops stale replies.
 */
package com.jalraren.mobile.Applets.Impl;

import android.view.View;

import android.view.MotionEvent;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;

import com.jalraren.mobile.UIElements.AXTextView;

import app.applet.AppletBase;
import app.applet.DispatchRunnable;
import app.applet.TaskRunnable;
import app.device.TextViewHelper;
import app.http.XmlElementHandler;
import app.logging.IconCache;
import app.tasks.HolderTask;
import app.tasks.ItemMenuClickListener;
import app.tasks.ScrollRunnable;
import app.tasks.SonosContextMenuBuilder;

import escape.Escapers;

import java.io.IOException;
import java.io.StringReader;
import java.net.URL;
import java.net.URLDecoder;
import java.util.jar.Attributes;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * browseId is compared against sonos.requestCounter throughout, so a newer browse makes this
 * handler abandon its work.
 */
public final class SonosBrowseParser implements XmlElementHandler {
   public final Sonos sonos;
   public final boolean selectCurrent;
   public final int browseId;

   public SonosBrowseParser(Sonos sonos, boolean selectCurrent, int browseId) {
      this.sonos = sonos;
      this.selectCurrent = selectCurrent;
      this.browseId = browseId;
   }

   @Override
   public void onElement(String tag, int type, Attributes attribs, 
            Object userStrA, Object userIntA) {
      // items counts closed containers, currentText holds the last text node, and current is the
      // row under construction.
      int items = 0;
      String currentText = null;
      AXTextView current = null;
      // Only START_DOCUMENT does parsing; every other event type goes straight to the
      // browseInFlight reset at the end.
      if (type == XmlPullParser.START_DOCUMENT) {
         this.sonos.postNow(new HolderTask(this, 0));
         StringBuilder sb = new StringBuilder(Escapers.unescapeXml(attribs.getValue("Result")));
         final int idx = sb.lastIndexOf("</DIDL-Lite>");
         // Append a synthetic "Folders" container to the browse result
         sb.insert(idx, "<container id=\"S:\" parentID=\"_axmusiclibrary_\" restricted=\"false\"><dc:title>Folders</dc:title><upnp:class>object.container</upnp:class></container>");
         // Only a fresh browse pushes a navigation entry; reselecting the current level keeps the
         // existing one.
         if (!selectCurrent) {
            sonos.pushNavEntry();
         }
         try {
            XmlPullParser parser = Sonos.Parser.createPullParser();
            parser.setInput(new StringReader(sb.toString()));
            int index = 0;
            // The first next() moves past START_DOCUMENT so the loop begins at the first real
            // event.
            int eventType = parser.next();
            // inResource is set when a container opens and cleared by its first res end tag, so
            // only the first resource URI per container is stored.
            boolean inResource = false;
            // focusedIndex holds the highlighted index. -1 means no container has matched
            // rootContainerId yet.
            this.sonos.focusedIndex = selectCurrent ? -1 : 0;
            try {
               // If a newer request has already started, no rows are built, but the finally block
               // and the count check below still run.
               if (browseId == this.sonos.requestCounter) {
                  current = null;
                  while (eventType != XmlPullParser.END_DOCUMENT) {
                     switch (eventType) {
                        case XmlPullParser.START_TAG: {
                           // Only container elements create rows; later title, res and art end
                           // tags apply to the row in current.
                           if (parser.getName().equals("container")) {
                              current = new AXTextView(this.sonos.thread.context);
                              current.setHorizontalFadingEdgeEnabled(true);
                              TextViewHelper.applyEllipsize(current, null, TextUtils.TruncateAt.MARQUEE, 1);
                              current.setMaxLines(1);
                              current.setAllCaps(false);
                              current.setGravity(Gravity.LEFT);
                              current.setPadding(3, 0, 0, 0);
                              current.setCompoundDrawablesWithIntrinsicBounds((Drawable) sonos.drawableCache.get(IconCache.getInstance().leftIcon), 
                                       null,
                                       (Drawable) sonos.drawableCache.get(IconCache.getInstance().rightIcon), 
                                       null);
                              current.setCompoundDrawablePadding(5);
                              TextViewHelper.applyTextStyle(current, sonos.textStyle);
                              // Attribute 0 is read as the container id. When reselecting, the
                              // container matching rootContainerId takes the focus; for example,
                              // if the third container matches, focusedIndex becomes 2.
                              if (this.selectCurrent && parser.getAttributeValue(0).equals(sonos.rootContainerId)) {
                                 this.sonos.focusedIndex = index;
                              }
                              // This runs after the possible update above, so the matched row is
                              // highlighted as it is built.
                              if (this.sonos.focusedIndex == index) {
                                 sonos.highlightView(current, sonos.drawableCache);
                              } else {
                                 sonos.unhighlightView(current, sonos.drawableCache);
                              }
                              current.setTypeface(sonos.textStyle.typeface);
                              Sonos.ItemTag data = new Sonos.ItemTag();
                              // Indexes count up from 0 in document order, giving each row its
                              // position in the list.
                              data.index = index++;
                              data.container = true;
                              data.objectId = parser.getAttributeValue(0);
                              current.setTag(data);
                              current.setClickable(true);
                              inResource = true;
                           }
                           break;
                        }
                        case XmlPullParser.TEXT: {
                           // Only the latest text node is kept, and it is cleared after every end
                           // tag.
                           currentText = parser.getText();
                           break;
                        }
                        case XmlPullParser.END_TAG: {
                           final String value = parser.getName();
                           // An end tag with no text in front of it sees an empty string, never
                           // null.
                           if (currentText == null) {
                              currentText = "";
                           }
                           if (value.equals("title") && current != null) {
                              current.setText(currentText);
                           } else if (value.equals("res") && inResource && current != null) {
                              ((Sonos.ItemTag) current.getTag()).resourceUri = currentText.replace("&", "&amp;");
                              inResource = false;
                           } else if (value.equals("albumArtURI") && current != null) {
                                 // Relative art paths are resolved against the device's host and port
                                 if (!Sonos.isHttpUrl(currentText)) {
                                    final URL url = new URL(this.sonos.device.location);
                                    currentText = ("http://" + url.getHost() + ":" + url.getPort() + URLDecoder.decode(currentText, "UTF-8"));
                                 }
                                 ((Sonos.ItemTag) current.getTag()).albumArt = currentText;
                                 if (currentText != null) {
                                    final Bitmap bitmap = (Bitmap) sonos.bitmapCache.get(currentText);
                                    // Only real cached art replaces the left icon. The placeholder
                                    // bitmap or a missing cache entry keeps the default icon.
                                    if ((bitmap != null) && (bitmap != Sonos.placeholderBitmap)) { 
                                       final BitmapDrawable drawable = (BitmapDrawable) sonos.drawableCache.get(bitmap);
                                       if (drawable != null) {
                                          ((Sonos.ItemTag) current.getTag()).hasArt = true;
                                          current.setPadding(3, 0, 0, 0);
                                          current.setCompoundDrawablePadding(5);
                                          // The right drawable (index 2) is carried over, so only
                                          // the left icon changes.
                                          current.setCompoundDrawables(
                                                   drawable, 
                                                   null, 
                                                   current.getCompoundDrawables()[2], 
                                                   null);
                                       }
                                    }
                                 }
                           } else if (value.equals("container")) {
                              // A newer browse request superseded this one
                              if (browseId != this.sonos.requestCounter) {
                                 // Returning here still runs the finally block below. It skips the
                                 // item count update, the browseInFlight reset and the
                                 // pending-request clearing.
                                 return;
                              }
                              // Only containers with a resource URI get a context menu.
                              if (((Sonos.ItemTag) current.getTag()).resourceUri != null) {
                                 current.setHapticFeedbackEnabled(true);
                                 ItemMenuClickListener menuItemClickListener = new ItemMenuClickListener(this, current);
                                 current.setOnCreateContextMenuListener(new SonosContextMenuBuilder(this, menuItemClickListener));
                              }
                              ++items;
                              current.setOnTouchListener(new AppletBase.AppletListener() {
                                 @Override
                                 public void onTextBound(AXTextView item) {
                                    if (!((Sonos.ItemTag) item.getTag()).container) {
                                       item.setPressed(true);
                                       item.performLongClick();
                                    } else {
                                       // The tapped row is highlighted first, then the row at the
                                       // old focusedIndex is unhighlighted unless it is the same
                                       // view. Only after that is focusedIndex moved.
                                       sonos.highlightView(item, sonos.drawableCache);
                                       // This relies on child order in trackContainer matching
                                       // ItemTag.index.
                                       AXTextView unhiliteView = (AXTextView) sonos.findBrowseParent(item).trackContainer.getChildAt(sonos.focusedIndex);
                                       if ((unhiliteView != null) && (unhiliteView != item)) {
                                          sonos.unhighlightView(unhiliteView, sonos.drawableCache);
                                       }
                                       sonos.focusedIndex = ((Sonos.ItemTag) item.getTag()).index;
                                       sonos.stateFlags |= 8;
                                       android.support.v4.media.c_2.c(sonos.label, sonos.thread.settings.host);
                                    }
                                 }
         
                                 @Override
                                 public void onTextUnbound(AXTextView item) {
                                    // The focused row keeps its highlight when unbound.
                                    if (((Sonos.ItemTag) item.getTag()).index != sonos.focusedIndex) {
                                       sonos.unhighlightView(item, sonos.drawableCache);
                                    }
                                 }
         
                                 @Override
                                 public int getHighlightColor() {
                                    return sonos.highlightColor;
                                 }
         
                                 @Override
                                 public boolean isEnabled() {
                                    return sonos.loading;
                                 }

                                 @Override
                                 public Runnable createUpdate(AXTextView item) {
                                    return android.support.v4.media.c_2.a(this, item);
                                 }

                                 @Override
                                 public boolean onTouch(View view, MotionEvent event) {
                                    android.support.v4.media.c_2.b(this, view, event);
                                    return false;
                                 }
                              });
                              // Nulling current means stray title or art tags after a container
                              // closes are ignored until the next container opens.
                              sonos.postNow(new DispatchRunnable(this, current, 12));
                              current = null;
                           }
                           // Resetting after every end tag keeps one element's text from leaking
                           // into the next.
                           currentText = null;
                           break;
                        }
                        default: { }
                     }
                     eventType = parser.next();
                  }
               }
            } finally {
               // If no container matched rootContainerId while reselecting, focus falls back to
               // the first row.
               if(sonos.focusedIndex == -1) {
                  sonos.focusedIndex = 0;
               }
            }
            if (browseId == this.sonos.requestCounter) {
               sonos.itemCount = items;
               // The object just browsed becomes the new root, and currentObjectId is cleared for
               // the next request.
               sonos.rootContainerId = sonos.currentObjectId;
               sonos.currentObjectId = null;
               if (this.selectCurrent) {
                  float pos = 0f;
                  if (items > 0) {
                     // The scroll position is the focused row's fraction of the list; for example,
                     // focusedIndex 3 of 12 items gives 0.25. With zero items it stays at 0.
                     pos = (float) sonos.focusedIndex / (float) items;
                  }
                  sonos.postNow(new ScrollRunnable(this, pos, 2));
               } else {
                  sonos.postNow(new TaskRunnable(this, 2));
               }
            }
         } catch (final XmlPullParserException e) {
            // A parse error is only logged, and control still reaches the browseInFlight reset
            // below.
            e.printStackTrace();
         } catch (final IOException e) {
            e.printStackTrace();
         }
      }
      // Reached for every event type, except after the early stale return inside the loop.
      this.sonos.browseInFlight = false;
      synchronized (this.sonos.pendingRequests) {
         // Pending requests are cleared only when this reply is still the latest one, checked
         // under the lock.
         if (this.browseId != this.sonos.requestCounter) {
            return;
         }
         this.sonos.pendingRequests.clear();
      }
   }
}
