/*
 * When an XML reply arrives, sends an AddURIToQueue action for the stored URI and metadata through
 * the given queue service, asking for the URI to be enqueued as next on instance 0. The reply's
 * name, status and attributes are not examined, so the action is sent for any reply.
 */
package app.tasks;

import app.http.ContentDirectoryService;
import app.http.XmlElementHandler;
import net.jalvovia.header.NameValuePair;

import com.jalraren.mobile.Applets.Impl.Sonos;

import java.util.jar.Attributes;

public final class SonosEnqueueHandler implements XmlElementHandler {
   public final Sonos sonos;
   public final ContentDirectoryService queue;
   public final String uri;
   public final String metadata;

   @Override
   public final void onElement(String name, int status, Attributes attributes, Object tag, Object extra) {
      Sonos sonos = this.sonos;
      ContentDirectoryService queue = this.queue;
      String enqueuedURI = this.uri;
      String metaData = this.metadata;
      // With no queue service nothing is sent, and page1Index is left unchanged.
      if (queue != null) {
         NameValuePair[] params = new NameValuePair[]{new NameValuePair("InstanceID", "0"), new NameValuePair("EnqueuedURI", enqueuedURI), new NameValuePair("EnqueuedURIMetaData", metaData), new NameValuePair("DesiredFirstTrackNumberEnqueued", "0"), new NameValuePair("EnqueueAsNext", "True")};

         try {
            // page1Index is reset before the call, so it stays 0 even if invokeAction throws; any
            // exception is swallowed.
            sonos.page1Index = 0;
            queue.invokeAction("AddURIToQueue", params, null, null, null);
         } catch (Exception e) {
         }
      }
   }

   public SonosEnqueueHandler(Sonos sonos, ContentDirectoryService queue, String uri, String metadata) {
      this.sonos = sonos;
      this.queue = queue;
      this.uri = uri;
      this.metadata = metadata;
   }
}
