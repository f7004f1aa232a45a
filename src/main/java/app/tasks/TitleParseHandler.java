/*
 * On a reply with status 0, takes the title out of the Result DIDL, stores it as the GraceReciva
 * menu title, and posts a GraceRecivaUpdater of kind 1 that carries the pending set. Replies with
 * any other status change nothing.
 */
package app.tasks;

import app.http.XmlElementHandler;

import com.jalraren.mobile.Applets.Impl.GraceReciva;

import escape.Escapers;

import java.util.Set;
import java.util.jar.Attributes;

public final class TitleParseHandler implements XmlElementHandler {
   public final GraceReciva reciva;
   public final Set pending;

   @Override
   public final void onElement(String name, int status, Attributes attributes, Object tag, Object extra) {
      GraceReciva reciva = this.reciva;
      Set pending = this.pending;
      if (status == 0) {
         String value = attributes.getValue("Result");
         // Cut the escaped dc:title element out of the DIDL result
         if (value.length() > 12) {
            // When no tag is found, indexOf returns -1, which makes start 11; start < 12 therefore
            // means no title, and the text becomes empty. A Result of 12 characters or fewer is
            // kept as it is.
            int start = value.indexOf("dc:title&gt;") + 12;
            int end = start < 12 ? -1 : value.indexOf("&lt;/dc:title&gt;", start);
            value = end < 0 ? "" : value.substring(start, end);
         }

         // Two passes of unescaping turn, for example, &amp;amp; into &.
         reciva.menuTitle = Escapers.unescapeXml(Escapers.unescapeXml(value));
         reciva.postNow(new GraceRecivaUpdater(pending, reciva, 1));
      }
   }

   public TitleParseHandler(GraceReciva reciva, Set pending) {
      this.reciva = reciva;
      this.pending = pending;
   }
}
