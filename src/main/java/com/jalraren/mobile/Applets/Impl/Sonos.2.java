package com.jalraren.mobile.Applets.Impl;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.view.View;

import app.applet.AppletBase;
import app.applet.AppletCommand;
import app.applet.PageHostView;
import app.async.HttpRequester;
import app.http.ContentDirectoryService;
import app.http.DeviceListener;
import app.http.CachedResponse;
import app.http.XmlElementHandler;
import app.layout.Page;
import app.layout.WidgetElement;
import app.tasks.CallbackAdapter;
import app.tasks.DeviceTask;
import app.tasks.GooglePlayQueueTask;
import app.tasks.MogQueueTask;
import app.tasks.QueueRetryTask;
import app.tasks.RadioStartTask;
import app.tasks.RefreshTask;
import app.tasks.SonosResultForwarder;
import app.tasks.SonosResultHandler;
import app.tasks.SonosTask2;
import app.tasks.SonosTitleRefresh;
import app.tasks.SpotifyQueueTask;
import app.tasks.StationStartTask;
import app.tasks.TargetTask;
import com.jalraren.mobile.UIElements.AXTextView;
import com.jalraren.mobileapp.R;
import escape.Escapers;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.jar.Attributes;
import app.logging.LogHandler;
import net.jalvovia.header.NameValuePair;

/**
 * Applet that turns single-bit commands into UPnP actions on a player device and its clients, and
 * keeps the browse, queue and playback state those actions rely on.
 */
@SuppressLint("ClickableViewAccessibility")
public final class Sonos extends AppletBase implements DeviceListener, Page.PageListener {
   /**
    * A static 1x1 ALPHA_8 bitmap, shared by every instance.
    */
   public static final Bitmap EMPTY_BITMAP = Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8);
   public CachedResponse device;
   public ContentDirectoryService queueService;
   public ContentDirectoryService avTransportService;
   public ContentDirectoryService deviceProperties;
   public ContentDirectoryService contentService;
   public HashSet clients;
   public HashMap itemMap;
   public int itemCount;
   public int currentPage;
   public boolean allowSearch = true;
   public String pandoraId = null;
   public String accountId = null;
   public int browseDepth = 0;
   public volatile boolean muted = false;
   /**
    * -1 is outside the 0..3 range that the play-mode commands map, so they send a null mode until
    * it is set.
    */
   public volatile byte playMode = -1;
   public volatile boolean crossfade = false;
   public volatile int stateVersion = 0;
   public volatile int queueVersion = -2;
   public volatile int pendingVersion = -1;
   public int navDepth = 0;
   public int itemCount2 = 0;
   public int page1Index = 0;
   public boolean browsing = false;
   public String rootContainerId = "_axroot_";
   /**
    * Read from host.context while the object is constructed, so host must already have a context
    * at that point.
    */
   public String rootTitle = host.context.getString(R.string.music);
   public String avTransportUri = "";
   public String currentObjectId = null;
   public boolean atRoot = true;
   public int requestCounter = 0;
   public final ArrayList pendingRequests = new ArrayList<>();
   public String currentDeviceUdn = null;
   public String errorMessage = null;
   public int sourceType = 0;
   public boolean loading = false;
   public byte browseStage = 0;
   public boolean connected = false;
   public boolean browseInFlight = false;
   public boolean autoPlay = true;
   public HttpRequester browseFilter = new HttpRequester();
   public MogClient smapiClient = new MogClient();

   public static final class StringTriple {
      public String artUri;
      public String name;
      public String title;
   }

   public static final class ItemTag {
      public int index;
      public boolean container;
      public String objectId;
      public String resourceUri;
      public String upnpClass;
      public String albumArt;
      public String artist;
      public String description2;
      public int childCount;
      public String description3;
      public boolean broadcast = false;
      public boolean browsable = false;
      public String description = "";
      public boolean hasArt = false;
   }

   public final class BrowseCallback implements XmlElementHandler {
      @Override
      public final void onElement(String name, int status, Attributes attributes, Object requestIdObj, Object pushEntryObj) {
         // Both objects are unboxed, so the invoker must pass a non-null Integer and Boolean.
         // Command 4 passes 10 and FALSE.
         int requestId = (Integer) requestIdObj;
         // Any non-zero status counts as a failure. While the root menu is shown, only request id
         // 10 (the queue browse from command 4) is accepted, and any other result is handled as an
         // error. The error path sets bit 2 of stateFlags and returns browseStage to 0, but leaves
         // browseInFlight unchanged.
         if (status != 0 || ("_axroot_".equals(Sonos.this.currentObjectId) && requestId != 10)) {
            LogHandler.logWarning("ContentBrowseInvokeHandler - Error: ", "" + status);
            Sonos sonos = Sonos.this;
            sonos.stateFlags = sonos.stateFlags | 2;
            sonos.browseStage = 0;
         } else {
            if ((Boolean) pushEntryObj) {
               Sonos.this.pushNavEntry();
            }

            Parser.parse(Parser.createPullParser(), Sonos.this, new StringReader(Escapers.escapeJs(attributes.getValue("Result"))), requestId);
            // browseInFlight is cleared only after a successful parse, never on the error path.
            Sonos.this.browseInFlight = false;
         }
      }
   }

   /**
    * Each command is a single bit. Returns false when a command needs a device, service or target
    * applet that is absent. Otherwise returns true, even when nothing was sent or the action
    * threw.
    */
   public final boolean dispatchCommand(int command) {
      switch (command) {
         case 1:
            if (this.device == null) {
               return false;
            }

            host.post(new SonosTask2(this, 1));
            break;
         case 2: // Open the root menu or the music library
            // Stage 0 opens the root menu and stage 1 the music library. Any other stage does
            // nothing and still returns true. Both stages need at least one bit-2 applet.
            if (this.browseStage == 0) {
               if (this.getAppletsByBit(2).isEmpty()) {
                  return false;
               }

               this.itemCount = 0;
               this.itemCount2 = 0;
               this.sourceType = 0;
               this.atRoot = true;
               this.rootTitle = host.context.getString(R.string.music);
               this.rootContainerId = "_axroot_";
               this.currentObjectId = "_axroot_";
               synchronized (this.pendingRequests) {
                  // Every browse takes a new id from requestCounter and records it in
                  // pendingRequests while holding the list's lock.
                  this.pendingRequests.add(++this.requestCounter);
               }

               // Stage 0 hands the current browseInFlight to the task and leaves it set. Stage 1
               // hands it over and then clears it.
               boolean pendingOut = this.browseInFlight;
               this.navDepth = 0;
               this.setStatus(new RefreshTask(this, pendingOut, 1));
            } else if (this.browseStage == 1) {
               if (this.getAppletsByBit(2).isEmpty()) {
                  return false;
               }

               this.itemCount = 0;
               this.itemCount2 = 0;
               this.sourceType = 0;
               this.atRoot = false;
               this.rootTitle = host.context.getString(R.string.music_library);
               this.currentObjectId = "_axmusiclibrary_";
               if (this.contentService != null) {
                  int rid = ++this.requestCounter;
                  synchronized (this.pendingRequests) {
                     this.pendingRequests.add(rid);
                  }

                  this.loading = true;
                  boolean pendingIn = this.browseInFlight;
                  this.browseInFlight = false;
                  this.setStatus(new SonosTitleRefresh(this, pendingIn));
                  // One request asks for at most 500 children starting at index 0, sorted by track
                  // number and then by title.
                  NameValuePair[] args = new NameValuePair[]{
                     new NameValuePair("ObjectID", "A:"),
                     new NameValuePair("BrowseFlag", "BrowseDirectChildren"),
                     new NameValuePair("Filter", "*"),
                     new NameValuePair("StartingIndex", "0"),
                     new NameValuePair("RequestedCount", "500"),
                     new NameValuePair("SortCriteria", "+upnp:originalTrackNumber,+dc:title")
                  };

                  try {
                     this.contentService.invokeAction("Browse", args, Integer.valueOf(0), Boolean.TRUE, new SonosBrowseParser(this, pendingIn, rid));
                  } catch (Exception ignored) {
                     // A failed action is not reported
                  }
               }
            }
            break;
         case 4:
            // The queue browse runs only with a queue service, a connection and no browse under
            // way; otherwise the command returns false. Its request id 10 is the one
            // BrowseCallback accepts at the root.
            if (this.queueService != null && this.connected && !this.browsing) {
               NameValuePair[] browseArgs = new NameValuePair[]{
                  new NameValuePair("QueueID", "0"),
                  new NameValuePair("StartingIndex", "0"),
                  new NameValuePair("RequestedCount", "500")
               };

               try {
                  this.queueService.invokeAction("Browse", browseArgs, Integer.valueOf(10), Boolean.FALSE, new BrowseCallback());
               } catch (Exception ignored) {
                  // A failed action is not reported
               }
               break;
            }
            return false;
         case 8:
            if (this.device == null) {
               return false;
            }

            if (!this.loading) {
               this.onItemSelected();
            }
            break;
         case 16:
            if (this.device == null) {
               return false;
            }

            // The root has nothing above it, so the command succeeds without navigating.
            if (this.atRoot) {
               return true;
            }

            this.browseNext();
            break;
         case 32:
         case 64:
         case 512: {
            if (this.device == null) {
               return false;
            }

            AXTextView view = this.findFirstChildView();
            if (view == null) {
               break;
            }

            // The tag of the first child view must be an ItemTag.
            ItemTag tag = (ItemTag) view.getTag();
            if (this.avTransportService != null) {
               // The branch depends on whether the selected device is this applet's own device. If
               // currentDeviceUdn is null, equals fails and this remote path runs. A client whose
               // device matches currentDeviceUdn is tried first. The sourceType switch builds a
               // URI itself only when no client matches.
               if (!this.device.udn.equals(this.currentDeviceUdn)) {
                  ContentDirectoryService matchedClient = null;
                  if (this.clients != null) {
                     synchronized (this.clients) {
                        Iterator clientIterator = this.clients.iterator();

                        while (clientIterator.hasNext()) {
                           ContentDirectoryService client = (ContentDirectoryService) clientIterator.next();
                           if (client.device.udn.equals(this.currentDeviceUdn)) {
                              matchedClient = client;
                              break;
                           }
                        }
                     }
                  }

                  if (matchedClient != null) {
                     // A container without a resource URI is opened for browsing instead of being
                     // fetched as metadata.
                     if (tag.container && tag.resourceUri == null) {
                        this.openContainer(tag.objectId);
                        break;
                     }

                     NameValuePair[] args = new NameValuePair[]{
                        new NameValuePair("ObjectID", tag.objectId),
                        new NameValuePair("BrowseFlag", "BrowseMetadata"),
                        new NameValuePair("Filter", "*"),
                        new NameValuePair("StartingIndex", "0"),
                        new NameValuePair("RequestedCount", "500"),
                        new NameValuePair("SortCriteria", "")
                     };

                     try {
                        matchedClient.invokeAction("Browse", args, null, null, new SonosResultHandler(this, command, tag));
                     } catch (Exception ignored) {
                        // A failed action is not reported
                     }
                     break;
                  }

                  switch (this.sourceType) {
                     case 0:
                        // Source type 0 passes the item's own resourceUri and description straight
                        // through. 512 is the only command that sets the flag.
                        this.setTransportUri(tag.resourceUri, tag.description, command == 512, new DeviceTask(this, command, 1));
                        break;
                     case 1:
                        if (tag.objectId != null) {
                           String uri;
                           String itemId;
                           if (!"object.item.audioItem.musicTrack".equals(tag.upnpClass)) {
                              // Colons in the object id become %3a, so "a:b" ends in "a%3ab". Only
                              // music tracks use the second scheme; every other class is treated
                              // as a container.
                              uri = "x-rincon-cpcontainer:0004006c" + tag.objectId.replace(":", "%3a");
                              itemId = tag.objectId;
                           } else {
                              uri = "x-sonos-spotify:00030020" + tag.objectId.replace(":", "%3a");
                              itemId = "00030020" + tag.objectId;
                           }

                           if (command == 64) {
                              this.playUri(uri, MogClient.buildDidlLite(this.smapiClient, itemId, tag.upnpClass, "SA_RINCON3079_" + this.errorMessage));
                              break;
                           }

                           // The page is read before the request is sent, so the task keeps the
                           // page that was current when the item was chosen.
                           int page = this.currentPage;
                           this.enqueueUri(uri, MogClient.buildDidlLite(this.smapiClient, itemId, tag.upnpClass, "SA_RINCON3079_" + this.errorMessage),
                                 command == 512, new SpotifyQueueTask(this, command, page));
                        }
                        break;
                     case 2:
                        this.setTransportUri(tag.resourceUri, this.buildBroadcastMetadata((String) view.getText()), command == 512,
                              new TargetTask(this, command, 1));
                        break;
                     case 3: {
                        String objectId = tag.objectId;
                        if (objectId != null) {
                           String uri;
                           boolean enqueue;
                           if ("object.item.audioItem.musicTrack".equals(tag.upnpClass)) {
                              uri = "x-sonos-http:" + objectId + ".mp3?sid=15&flags=32";
                              enqueue = true;
                           } else if ("object.item.audioItem.audioBroadcast".equals(tag.upnpClass)) {
                              uri = "x-sonosapi-radio:" + objectId + "?sid=15&flags=104";
                              enqueue = false;
                           } else {
                              uri = "x-rincon-cpcontainer:" + objectId;
                              enqueue = true;
                           }

                           // Tracks and containers go through play or enqueue. Broadcasts always
                           // replace the transport URI with the flag false, whichever of 32, 64 or
                           // 512 was sent.
                           if (enqueue) {
                              if (command == 64) {
                                 this.playUri(uri, MogClient.buildDidlLite(this.smapiClient, tag.objectId, tag.upnpClass, "SA_RINCON3847_" + this.accountId));
                                 break;
                              }

                              int page = this.currentPage;
                              this.enqueueUri(uri, MogClient.buildDidlLite(this.smapiClient, tag.objectId, tag.upnpClass, "SA_RINCON3847_" + this.accountId),
                                    command == 512, new MogQueueTask(this, command, page));
                              break;
                           }

                           this.setTransportUri(uri, MogClient.buildDidlLite(this.smapiClient, tag.objectId, tag.upnpClass, "SA_RINCON3847_" + this.accountId),
                                 false, new RadioStartTask(this, command, 2));
                        }
                        break;
                     }
                     case 4: {
                        String objectId = tag.objectId;
                        if (objectId != null) {
                           String uri;
                           boolean enqueue;
                           if ("object.item.audioItem.musicTrack".equals(tag.upnpClass)) {
                              uri = "x-sonos-http:" + objectId + ".mp3?sid=151&flags=32";
                              enqueue = true;
                           } else if ("object.item.audioItem.audioBroadcast".equals(tag.upnpClass)) {
                              uri = "x-sonosprog-http:" + objectId + "?sid=151&flags=32";
                              enqueue = false;
                           } else {
                              uri = "x-rincon-cpcontainer:" + objectId;
                              enqueue = true;
                           }

                           if (enqueue) {
                              if (command == 64) {
                                 this.playUri(uri, MogClient.buildDidlLite(this.smapiClient, tag.objectId, tag.upnpClass, "SA_RINCON151_"));
                                 break;
                              }

                              int page = this.currentPage;
                              this.enqueueUri(uri, MogClient.buildDidlLite(this.smapiClient, tag.objectId, tag.upnpClass, "SA_RINCON151_" + this.accountId),
                                    command == 512, new GooglePlayQueueTask(this, command, page));
                              break;
                           }

                           this.setTransportUri(uri, MogClient.buildDidlLite(this.smapiClient, tag.objectId, tag.upnpClass, "SA_RINCON151_"),
                                 false, new StationStartTask(this, command, 0));
                        }
                        break;
                     }
                     default:
                        break;
                  }
                  break;
               }

               // Reached only when currentDeviceUdn names this device. Broadcasts replace the
               // transport URI, command 64 plays at once, and anything else is enqueued.
               if (tag.broadcast) {
                  this.setTransportUri(tag.resourceUri, tag.description, command == 512, new AppletCommand(this, command, 1));
                  break;
               }

               if (command == 64) {
                  this.playUri(tag.resourceUri, tag.description);
                  break;
               }

               int page = this.currentPage;
               this.enqueueUri(tag.resourceUri, tag.description, command == 512, new QueueRetryTask(this, command, page));
            }
            break;
         }
         case 128:
            if (this.device == null) {
               return false;
            }

            this.playSelected();
            break;
         case 256:
         case 4096:
            if (this.avTransportService != null) {
               // substring(5) drops the first five characters of the UDN, so "uuid:ABC" gives
               // "x-rincon-queue:ABC#0". A UDN shorter than five characters throws here.
               String queueUri = "x-rincon-queue:" + this.device.udn.substring(5) + "#0";
               // The transport URI is replaced only when it is not already the queue, so a queue
               // that is already set is not set again.
               if (!this.avTransportUri.equals(queueUri)) {
                  this.setCurrentOrNextUri(command, queueUri);
               }

               if (command == 4096) {
                  // page1Index counts from 0 and the value passed is one higher, so index 0 seeks
                  // to 1.
                  this.seekToTrack(this.page1Index + 1);
               }
            }
            break;
         case 1024:
            if (this.contentService != null && !this.loading) {
               AXTextView view = this.findFirstChildView();
               if (view == null) {
                  break;
               }

               ItemTag tag = (ItemTag) view.getTag();
               // The own device uses contentService, and otherwise the client matching
               // currentDeviceUdn is used. If neither exists, the metadata is built locally from
               // sourceType.
               ContentDirectoryService serviceTablet = null;
               if (this.device.udn.equals(this.currentDeviceUdn)) {
                  serviceTablet = this.contentService;
               } else if (this.clients != null) {
                  synchronized (this.clients) {
                     Iterator clientIterator = this.clients.iterator();

                     while (clientIterator.hasNext()) {
                        ContentDirectoryService client = (ContentDirectoryService) clientIterator.next();
                        if (client.device.udn.equals(this.currentDeviceUdn)) {
                           serviceTablet = client;
                           break;
                        }
                     }
                  }
               }

               if (serviceTablet != null) {
                  NameValuePair[] args = new NameValuePair[]{
                     new NameValuePair("ObjectID", tag.objectId),
                     new NameValuePair("BrowseFlag", "BrowseMetadata"),
                     new NameValuePair("Filter", "*"),
                     new NameValuePair("StartingIndex", "0"),
                     new NameValuePair("RequestedCount", "500"),
                     new NameValuePair("SortCriteria", "")
                  };

                  try {
                     serviceTablet.invokeAction("Browse", args, null, null, new SonosResultForwarder(this, view));
                  } catch (Exception ignored) {
                     // A failed action is not reported
                  }
                  break;
               }

               switch (this.sourceType) {
                  case 0:
                     this.createContainer(this.buildDidlMetadata((String) view.getText(), tag.albumArt, "x-sonosapi-stream:*:*:*\">", tag.resourceUri,
                           "TuneIn Station", "0", "object.item.audioItem.audioBroadcast", "SA_RINCON65031_"));
                     break;
                  case 1: {
                     String uri;
                     String itemId;
                     if (!"object.item.audioItem.musicTrack".equals(tag.upnpClass)) {
                        uri = "x-rincon-cpcontainer:0004006c" + tag.objectId.replace(":", "%3a");
                        itemId = tag.objectId;
                     } else {
                        uri = "x-sonos-spotify:" + tag.objectId.replace(":", "%3a");
                        itemId = "00030020" + tag.objectId;
                     }

                     String didl = this.buildDidlMetadata(
                        (String) view.getText(),
                        tag.albumArt,
                        "sonos.com-spotify:*:audio/x-spotify:*\">",
                        uri,
                        "By " + tag.artist,
                        itemId,
                        tag.upnpClass,
                        "SA_RINCON3079_" + this.errorMessage
                     );
                     this.createContainer(didl);
                     break;
                  }
                  case 2:
                     this.createContainer(this.buildDidlMetadata((String) view.getText(), null, "pandora.com-pndrradio:*:audio/x-pandora-radio:*\">",
                           tag.resourceUri, "Pandora Radio Station", tag.objectId, "object.item.audioItem.audioBroadcast", "SA_RINCON3_" + this.pandoraId));
                     break;
                  case 3:
                     if ("object.item.audioItem.musicTrack".equals(tag.upnpClass)) {
                        // The derived URI is written back into the view's tag, so later commands
                        // on this item see it in place of the earlier resourceUri.
                        tag.resourceUri = "x-sonos-http:" + tag.objectId + ".mp3?sid=15&flags=32";
                     } else if ("object.item.audioItem.audioBroadcast".equals(tag.upnpClass)) {
                        tag.resourceUri = "x-sonosapi-radio:" + tag.objectId + "?sid=15&flags=104";
                     } else {
                        tag.resourceUri = "x-rincon-cpcontainer:" + tag.objectId;
                     }

                     this.createContainer("object.item.audioItem.audioBroadcast".equals(tag.upnpClass)
                           ? this.buildDidlMetadata((String) view.getText(), tag.albumArt, "x-sonosapi-radio:*:*:*\">", tag.resourceUri,
                                 "MOG Radio Station", tag.objectId, tag.upnpClass, "SA_RINCON3847_" + this.accountId)
                           : this.buildDidlMetadata((String) view.getText(), tag.albumArt, "x-sonos-http:*:*:*\">", tag.resourceUri,
                                 "By " + tag.artist, tag.objectId, tag.upnpClass, "SA_RINCON3847_" + this.accountId));
                     break;
                  case 4:
                     if ("object.item.audioItem.musicTrack".equals(tag.upnpClass)) {
                        tag.resourceUri = "x-sonos-http:" + tag.objectId + ".mp3?sid=151&flags=32";
                     } else if ("object.item.audioItem.audioBroadcast".equals(tag.upnpClass)) {
                        tag.resourceUri = "x-sonosprog-http:" + tag.objectId + "?sid=151&flags=32";
                     } else {
                        tag.resourceUri = "x-rincon-cpcontainer:" + tag.objectId;
                     }

                     this.createContainer("object.item.audioItem.audioBroadcast".equals(tag.upnpClass)
                           ? this.buildDidlMetadata((String) view.getText(), tag.albumArt, "sonos.com-http:*:*:*\">", tag.resourceUri,
                                 "Google Play Radio Station", tag.objectId, tag.upnpClass, "SA_RINCON151_")
                           : this.buildDidlMetadata((String) view.getText(), tag.albumArt, "x-sonos-http:*:*:*\">", tag.resourceUri,
                                 "By " + tag.artist, tag.objectId, tag.upnpClass, "SA_RINCON151_"));
                     break;
                  default:
                     break;
               }
            }
            break;
         case 2048: // Delete the selected object
            if (this.contentService != null && !this.loading) {
               ItemTag selected = this.getSelectedTag();
               // Only browsable items are deleted, and the id comes from description3, not
               // objectId. No callback is given, so the outcome is not observed.
               if (selected != null && selected.browsable) {
                  String objectId = selected.description3;
                  if (objectId != null) {
                     NameValuePair[] args = new NameValuePair[]{new NameValuePair("ObjectID", objectId)};

                     try {
                        this.contentService.invokeAction("DestroyObject", args, null, null, null);
                     } catch (Exception ignored) {
                        // A failed action is not reported
                     }
                  }
               }
            }
            break;
         case 8192: // Remove the current track / clear the queue
         case 16384:
            if (command == 8192) {
               if (this.avTransportService != null) {
                  ItemTag selected = null;
                  // Every bit-1 applet is scanned, and the last one with a child at page1Index
                  // supplies the item. If none has such a child, nothing is removed.
                  for (WidgetElement element : this.getAppletsByBit(1)) {
                     View child = (AXTextView) ((PageHostView.SlidingPageView) element.view).scrollView.items.getChildAt(this.page1Index);
                     if (child != null) {
                        selected = (ItemTag) child.getTag();
                     }
                  }

                  if (selected == null) {
                     break;
                  }

                  NameValuePair[] args = new NameValuePair[]{
                     new NameValuePair("InstanceID", "0"),
                     new NameValuePair("ObjectID", selected.objectId),
                     new NameValuePair("UpdateID", "0")
                  };

                  try {
                     // pendingVersion is set before the action is invoked and is not rolled back
                     // if invokeAction throws. With the initial queueVersion of -2 it becomes -1.
                     this.pendingVersion = this.queueVersion + 1;
                     this.avTransportService.invokeAction("RemoveTrackFromQueue", args, null, null, new CallbackAdapter(this));
                  } catch (Exception ignored) {
                     // A failed action is not reported
                  }
               }
               break;
            }

            if (this.queueService != null) {
               NameValuePair[] args = new NameValuePair[]{
                  new NameValuePair("QueueID", "0"), new NameValuePair("UpdateID", "0")
               };

               try {
                  // The index is reset before the call, so it is 0 even if the action throws.
                  this.page1Index = 0;
                  this.queueService.invokeAction("RemoveAllTracks", args, null, null, null);
               } catch (Exception ignored) {
                  // A failed action is not reported
               }
            }
            break;
         case 32768: // Playback commands
         case 65536:
         case 131072:
            if (this.avTransportService != null) {
               NameValuePair[] args = null;
               String action = null;
               switch (command) {
                  case 32768:
                     args = new NameValuePair[]{
                        new NameValuePair("InstanceID", "0"), new NameValuePair("Speed", "1")
                     };
                     action = "Play";
                     break;
                  case 65536:
                     args = new NameValuePair[]{
                        new NameValuePair("InstanceID", "0")
                     };
                     action = "Pause";
                     break;
                  case 131072:
                     args = new NameValuePair[]{
                        new NameValuePair("InstanceID", "0")
                     };
                     action = "Stop";
               }

               try {
                  this.avTransportService.invokeAction(action, args, null, null, null);
               } catch (Exception ignored) {
                  // A failed action is not reported
               }
            }
            break;
         case 262144: // Next / Previous
         case 524288:
            if (this.avTransportService != null) {
               NameValuePair[] args = new NameValuePair[]{new NameValuePair("InstanceID", "0")};

               try {
                  // 524288 sends Next and 262144 sends Previous.
                  this.avTransportService.invokeAction(command == 524288 ? "Next" : "Previous", args, null, null, null);
               } catch (Exception ignored) {
                  // A failed action is not reported
               }
            }
            break;
         case 1048576: // Crossfade / play mode
         case 2097152:
         case 4194304:
            if (this.avTransportService != null) {
               NameValuePair[] args = new NameValuePair[2];
               args[0] = new NameValuePair("InstanceID", "0");
               String action = null;
               String mode = "SHUFFLE_NOREPEAT";
               switch (command) {
                  case 1048576:
                     // The value sent is the opposite of the cached crossfade flag. The flag is
                     // not changed here, so repeated commands before it is updated send the same
                     // value again.
                     args[1] = new NameValuePair("CrossfadeMode", this.crossfade ? "False" : "True");
                     action = "SetCrossfadeMode";
                     break;
                  case 2097152:
                     // Mapping from playMode: 0 to REPEAT_ALL, 1 to NORMAL, 2 to SHUFFLE, 3 to
                     // SHUFFLE_NOREPEAT. Any other value, including the initial -1, sends a null
                     // mode.
                     switch (this.playMode) {
                        case 0:
                           mode = "REPEAT_ALL";
                           break;
                        case 1:
                           mode = "NORMAL";
                           break;
                        case 2:
                           mode = "SHUFFLE";
                           break;
                        case 3:
                           break;
                        default:
                           mode = null;
                     }

                     args[1] = new NameValuePair("NewPlayMode", mode);
                     action = "SetPlayMode";
                     break;
                  case 4194304:
                     // Mapping from playMode: 0 to SHUFFLE_NOREPEAT, 1 to SHUFFLE, 2 to NORMAL, 3
                     // to REPEAT_ALL. Other values send a null mode.
                     switch (this.playMode) {
                        case 0:
                           break;
                        case 1:
                           mode = "SHUFFLE";
                           break;
                        case 2:
                           mode = "NORMAL";
                           break;
                        case 3:
                           mode = "REPEAT_ALL";
                           break;
                        default:
                           mode = null;
                     }

                     args[1] = new NameValuePair("NewPlayMode", mode);
                     action = "SetPlayMode";
               }

               try {
                  this.avTransportService.invokeAction(action, args, null, null, null);
               } catch (Exception ignored) {
                  // A failed action is not reported
               }
            }
            break;
         case 8388608: // Mute toggle
            if (this.deviceProperties != null) {
               // Same toggle rule as crossfade: the opposite of the cached muted flag is sent, and
               // the flag itself is left as it is.
               NameValuePair[] args = new NameValuePair[]{
                  new NameValuePair("InstanceID", "0"),
                  new NameValuePair("Channel", "Master"),
                  new NameValuePair("DesiredMute", this.muted ? "False" : "True")
               };

               try {
                  this.deviceProperties.invokeAction("SetMute", args, null, null, null);
               } catch (Exception ignored) {
                  // A failed action is not reported
               }
            }
            break;
         case 16777216: // Volume set
            if (this.deviceProperties != null) {
               NameValuePair[] args = new NameValuePair[]{
                  new NameValuePair("InstanceID", "0"),
                  new NameValuePair("Channel", "Master"),
                  new NameValuePair("DesiredVolume", Integer.toString(this.browseDepth))
               };

               try {
                  this.deviceProperties.invokeAction("SetVolume", args, null, null, null);
               } catch (Exception ignored) {
                  // A failed action is not reported
               }
            }
            break;
         case 268435456:
         case 536870912:
            if (command == 268435456) {
               // stateVersion moves by 10 before each seek, so repeated presses add up from the
               // last requested value rather than from the position the device reports.
               this.stateVersion -= 10;
               this.seekTo(this.stateVersion);
            } else {
               this.stateVersion += 10;
               this.seekTo(this.stateVersion);
            }
            break;
         case 1073741824:
            Iterator appletIterator = this.getAppletsByBit(0).iterator();

            while (appletIterator.hasNext()) {
               PageHostView.StackedPageView currentPage = (PageHostView.StackedPageView) ((WidgetElement) appletIterator.next()).view;
               // Only the first stacked page is used, and only while allowSearch is true.
               // Otherwise the loop ends without seeking.
               if (this.allowSearch) {
                  this.seekTo(currentPage.trackLayout.progressBar.getProgress());
                  break;
               }
            }
            break;
         default:
            break;
      }

      return true;
   }
}
