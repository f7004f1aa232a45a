/*
 * Receives parsed XML elements for a media player and acts only on the element at depth 0. For
 * that element it calls playUri with the item's title and the Result attribute after
 * normalizeDidl. When setCurrent is true, the same title also becomes the player's nextUri.
 * Elements at other depths are ignored, and the element name and both extra parameters are never
 * read.
 */
package app.tasks;

import com.jalraren.mobile.Applets.Impl.JalrarenMediaPlayer;
import com.jalraren.mobile.Applets.Impl.JalrarenMediaPlayer.MediaItem;

import app.http.XmlElementHandler;

import java.util.jar.Attributes;

public final class ResultParserHandler
implements XmlElementHandler
{
  public final boolean setCurrent;
  public final JalrarenMediaPlayer player;
  public final MediaItem item;
  
  public ResultParserHandler(JalrarenMediaPlayer player, MediaItem item, boolean setCurrent)
  {
    this.player = player;
    this.item = item;
    this.setCurrent = setCurrent;
  }
  
  @Override
  public final void onElement(String elementName, int depth, Attributes attributes, Object param, Object param2)
  {
    JalrarenMediaPlayer localJalrarenMediaPlayer = this.player;
    MediaItem localMediaItem = this.item;
    boolean bool = this.setCurrent;
    if (depth == 0)
    {
      localJalrarenMediaPlayer.playUri(localMediaItem.title, localJalrarenMediaPlayer.normalizeDidl(attributes.getValue("Result")), true, null);
      if (bool) {
        localJalrarenMediaPlayer.nextUri = localMediaItem.title;
      }
    }
  }
}
