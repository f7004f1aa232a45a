/*
 * Runs one user-interface action chosen by an integer selector, casting two untyped objects to
 * whatever that action needs. run() switches on kind to do a single job: rethrow a fragment policy
 * violation, drive per-slot scrolling or highlighting on an applet, parse a tagged byte buffer
 * into playlist rows, set text or images on slot views, or pass a response to a listener. Caller
 * and run() share only the three final fields, so the constructor's target and payload must match
 * the casts of the chosen case.
 */
package app.fragment;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ListView;

import app.applet.AppletBase;
import app.applet.PageHostView;
import app.device.Charsets;
import app.device.TextViewHelper;
import app.gallery.SingleChoiceListFragment;
import app.layout.ActionButton;
import app.layout.PagingScrollView2;
import app.layout.WidgetElement;
import app.logging.ByteSearch;
import app.logging.IconCache;
import app.tasks.AppleTVContextMenu;
import app.tasks.AppleTVMenuItemListener;
import app.tasks.MultiStepTask;

import com.jalraren.mobile.Applets.Impl.AppleTV;
import com.jalraren.mobile.Applets.Impl.AppleTVSlotFocusListener;
import com.jalraren.mobile.Applets.Impl.JalrarenAlarm;
import com.jalraren.mobile.Applets.Impl.JalrarenMediaPlayer;
import com.jalraren.mobile.Applets.Impl.GraceReciva;
import com.jalraren.mobile.Applets.Impl.IntegraReceiver;
import com.jalraren.mobile.Applets.Impl.Request;
import com.jalraren.mobile.Applets.Impl.Sonos;
import com.jalraren.mobile.MainActivity;
import com.jalraren.mobile.UIElements.AXTextView;

import responses.Response;

import requests.Request2;

import java.io.Serializable;
import java.util.Set;

/** User interface action runnable with discriminated payload handling. */
public final class UiActionRunnable implements Runnable {

  /**
   * Values 0 to 13 pick a case; any other value falls to default, which treats target as a
   * response listener and payload as its response.
   */
  public final int kind; // selects the action performed by run()
  /**
   * Its runtime type depends on kind; a mismatch surfaces as a ClassCastException inside run().
   */
  public final Object target;
  public final Object payload;

  public UiActionRunnable(Object target, Object payload, int kind) {
    this.kind = kind;
    this.target = target;
    this.payload = payload;
  }

  /**
   * Fits the kinds that read target as a String and payload as the applet, such as 3 and 5.
   */
  public UiActionRunnable(AppletBase applet, String fullPath, int kind) {
    // The argument order is swapped on purpose, so fullPath becomes target and the applet becomes
    // payload.
    this((Object) fullPath, (Object) applet, kind);
  }

  @Override
  public void run() {
    switch (kind) {
      case 0: {
        final String message = (String) target;
        final FragmentException violation = (FragmentException) payload;
        // Logs before rethrowing because the throw ends run() abruptly and the exception
        // propagates to whoever invoked it.
        Log.e("FragmentStrictMode", "Policy violation with PENALTY_DEATH in " + message, violation);
        throw violation;
      }
      case 1: {
        final AppleTV appleTV = (AppleTV) target;
        final ActionButton button = (ActionButton) payload;
        for (WidgetElement slot : appleTV.getAppletsByBit(1)) {
          appleTV.stepForward(button, slot);
        }
        break;
      }
      case 2: {
        final AppleTV.PlaylistLoader loader = (AppleTV.PlaylistLoader) target;
        final byte[] details = (byte[]) payload;
        final AppleTV outer = loader.outer;
        // The same slot set is used three times: to clear the lists, to add rows, and to reset
        // scrolling.
        final Set<WidgetElement> slots = outer.getAppletsByBit(2);
        for (WidgetElement slot : slots) {
          ((PageHostView.SlidingPageView) slot.view).trackContainer.removeAllViews();
        }
        // The search starts at offset 8, so the first eight bytes are never matched; the status
        // block needs 12 bytes from its tag, and Java stores 0xC8 as the signed byte -56.
        int position = ByteSearch.indexOf(details, 8, AppleTV.statusTag);
        // the last byte of the status value must be 0xC8
        if (position != -1 && fits(details, position, 12) && details[position + 11] == -56) {
          // The listing tag is searched only after the 12-byte status block.
          position = ByteSearch.indexOf(details, position + 12, AppleTV.listingTag);
          // listEnd adds the 8-byte tag-and-length header to the declared length, so a listing at
          // 40 with length 100 ends at 148; a short header gives -1, which stops the loop at once.
          int listEnd = position != -1 && fits(details, position, 8)
            ? AppleTV.readBigEndian32(details, position + 4) + position + 8
            : -1;
          // Resetting the counter makes the first row's index 0.
          outer.itemCount = 0;
          while (position != -1 && position < listEnd) {
            // The item search is not limited to listEnd; only the loop condition compares the
            // starting position.
            position = ByteSearch.indexOf(details, position, AppleTV.listItemTag);
            if (position == -1 || !fits(details, position, 8)) {
              break;
            }
            final int itemLength = AppleTV.readBigEndian32(details, position + 4);
            if (!fits(details, position + 8, itemLength)) {
              break;
            }
            // An item at 60 with length 30 gives itemEnd 98, where the next search begins.
            int itemEnd = itemLength + position + 8;
            final AXTextView item = new AXTextView(outer.thread.context);
            item.setHorizontalFadingEdgeEnabled(true);
            TextViewHelper.applyEllipsize(item, null, TextUtils.TruncateAt.MARQUEE, 1);
            item.setMaxLines(1);
            item.setAllCaps(false);
            // Gravity 3 is Gravity.LEFT.
            item.setGravity(3);
            final AppleTV.PlaylistItem metadata = new AppleTV.PlaylistItem();
            item.setTag(metadata);
            item.setClickable(true);
            // The post-increment hands out the old count, so rows get 0, 1, 2 in buffer order.
            metadata.index = outer.itemCount++;
            metadata.type = 4;
            metadata.selected = true;
            item.setHapticFeedbackEnabled(true);
            // Lengths of exactly 4 are read as 32-bit ids and any other length as 64-bit, so the
            // second fits check demands 8 readable bytes even when idLength is, say, 2.
            final int idPosition = ByteSearch.indexOf(details, position, AppleTV.itemIdTag);
            if (idPosition != -1 && fits(details, idPosition, 8)) {
              final int idLength = AppleTV.readBigEndian32(details, idPosition + 4);
              if (fits(details, idPosition + 8, idLength)
                && fits(details, idPosition + 8, idLength == 4 ? 4 : 8)) {
                metadata.itemId = idLength == 4
                  ? AppleTV.readBigEndian32(details, idPosition + 8)
                  : AppleTV.readBigEndian64(details, idPosition + 8);
                // Moving position past the id makes the title search below start after it.
                position = idPosition + 8 + idLength;
              }
            }
            final int titlePosition = ByteSearch.indexOf(details, position, AppleTV.titleTag);
            // -1 marks a missing or short header, and fits rejects a negative length, so no title
            // is set.
            final int titleLength = titlePosition != -1 && fits(details, titlePosition, 8)
              ? AppleTV.readBigEndian32(details, titlePosition + 4)
              : -1;
            if (titlePosition != -1 && fits(details, titlePosition + 8, titleLength)) {
              final String title = new String(
                details,
                titlePosition + 8,
                titleLength,
                Charsets.TEXT
              );
              item.setText(title);
              metadata.tag = title;
            }
            // A view can have only one parent, so the first slot receives the original row and
            // later slots receive clones whose tags are read back as their own playlist items.
            AXTextView firstView = item;
            for (WidgetElement slot : slots) {
              PageHostView.SlidingPageView page = (PageHostView.SlidingPageView) slot.view;
              AXTextView slotView = firstView == null
                ? (AXTextView) outer.cloneView(item)
                : item;
              AppleTV.PlaylistItem trackContext = firstView == null
                ? (AppleTV.PlaylistItem) slotView.getTag()
                : metadata;
              final AppleTVMenuItemListener listener = new AppleTVMenuItemListener(
                outer,
                trackContext,
                page
              );
              slotView.setOnCreateContextMenuListener(
                new AppleTVContextMenu(outer, page, trackContext, listener)
              );
              slotView.setOnTouchListener(new AppleTVSlotFocusListener(outer, page));
              TextViewHelper.applyTextStyle(slotView, outer.textStyle);
              // Only the row whose index equals currentIndex is highlighted; all others are
              // explicitly unhighlighted.
              if (outer.currentIndex == metadata.index) {
                outer.highlightView(slotView, outer.artworkCache);
              } else {
                outer.unhighlightView(slotView, outer.artworkCache);
              }
              slotView.setTypeface(outer.textStyle.typeface);
              slotView.setPadding(3, 0, 0, 0);
              // Left and right icons come from the artwork cache under the key names held by the
              // IconCache singleton.
              slotView.setCompoundDrawablesWithIntrinsicBounds(
                (Drawable) outer.artworkCache.get(IconCache.getInstance().leftIconKey),
                null,
                (Drawable) outer.artworkCache.get(IconCache.getInstance().rightIconKey),
                null
              );
              slotView.setCompoundDrawablePadding(5);
              page.trackContainer.addView(
                slotView,
                page.trackParams
              );
              // Clearing it after the first slot makes every later slot take the clone branch.
              firstView = null;
            }
            // Jumping to itemEnd ignores how far the id and title searches moved position.
            position = itemEnd;
          }
          // After rebuilding, every list scrolls back to the top with its change flag set first.
          for (WidgetElement slot : slots) {
            PagingScrollView2 scrollView = ((PageHostView.SlidingPageView) slot.view).scrollView;
            scrollView.scrollChanged = true;
            scrollView.scrollTo(0, 0);
          }
        }
        // busy is cleared whatever the parse outcome, including when the status check fails and
        // the lists stay empty.
        loader.outer.busy = false;
        break;
      }
      case 3: {
        final JalrarenAlarm alarm = (JalrarenAlarm) payload;
        final String text = (String) target;
        for (WidgetElement slot : alarm.getVisibleApplets(-1)) {
          ((PageHostView.TextPageView) slot.view).textView.setText(text);
        }
        break;
      }
      case 4: {
        final JalrarenMediaPlayer player = (JalrarenMediaPlayer) target;
        final ActionButton button = (ActionButton) payload;
        for (WidgetElement slot : player.getVisibleApplets(69)) {
          // When the player is shuffled only layer-2 slots scroll; otherwise every visible slot
          // does.
          if (slot.layer != 2 && player.isShuffled) {
            continue;
          }
          player.scrollUp(button, slot);
        }
        break;
      }
      case 5: {
        final JalrarenMediaPlayer player = (JalrarenMediaPlayer) payload;
        final String url = (String) target;
        // Bit 2 of stateFlags is set before the follow-up task is scheduled with a delay of 10.
        player.stateFlags |= 2;
        player.postDelayed(new MultiStepTask(player, url, 5), 10);
        break;
      }
      case 6: {
        final GraceReciva reciva = (GraceReciva) target;
        final ActionButton button = (ActionButton) payload;
        for (WidgetElement slot : reciva.getAppletsByBit(2)) {
          reciva.scrollToFocused(button, slot);
        }
        break;
      }
      case 7: {
        final Set slots = (Set) target;
        final GraceReciva reciva = (GraceReciva) payload;
        for (WidgetElement slot : (Set<WidgetElement>) slots) {
          PageHostView.SlidingPageView page = (PageHostView.SlidingPageView) slot.view;
          PagingScrollView2 scrollView = page.scrollView;
          scrollView.scrollChanged = true;
          // Restores the offset kept as the scroll view's tag.
          scrollView.scrollTo(0, (Integer) scrollView.getTag());
          // getChildAt returns null for an index outside the children, hence the check below.
          AXTextView view = (AXTextView) page.scrollView.layout.getChildAt(reciva.focusedPlaylistIndex);
          if (view != null) {
            view.setTextColor(reciva.highlightTextColor);
            view.setBackgroundColor(reciva.highlightColor);
            view.setSelected(true);
          }
        }
        break;
      }
      case 8: {
        final IntegraReceiver receiver = (IntegraReceiver) target;
        final byte[] status = (byte[]) payload;
        receiver.nowPlaying.title = receiver.parseDetails(status);
        // A null parse result hides every title view (8 is View.GONE); otherwise titles are
        // refreshed, made visible (0), centred horizontally (1) and the row is put in mode 2.
        if (receiver.nowPlaying.title == null) {
          for (WidgetElement slot : receiver.getAppletsByBit(0)) {
            ((IntegraReceiver.IntegraRow) slot.view).trackLayout.titleView.setVisibility(8);
          }
        } else {
          for (WidgetElement slot : receiver.getAppletsByBit(0)) {
            IntegraReceiver.IntegraRow row = (IntegraReceiver.IntegraRow) slot.view;
            row.trackLayout.setTitleText();
            row.trackLayout.titleView.setVisibility(0);
            row.trackLayout.titleView.setGravity(1);
            receiver.setMode(row, 2);
          }
        }
        break;
      }
      case 9: {
        final Request request = (Request) target;
        final AXTextView view = (AXTextView) payload;
        // Applies the pressed styling only if the view is still pressed when this runs.
        if (view.isPressed()) {
          view.setBackgroundColor(request.backgroundColor);
          view.setSelected(true);
        }
        break;
      }
      case 10: {
        final Sonos sonos = (Sonos) target;
        final ActionButton button = (ActionButton) payload;
        for (WidgetElement slot : sonos.getAppletsByBit(1)) {
          sonos.scrollDownPage(button, slot);
        }
        break;
      }
      case 11: {
        final Set slots = (Set) target;
        // The same bitmap instance is set on each stacked page's icon.
        final android.graphics.Bitmap bitmap = (android.graphics.Bitmap) payload;
        for (WidgetElement slot : (Set<WidgetElement>) slots) {
          ((PageHostView.StackedPageView) slot.view).trackLayout.iconView.setImageBitmap(bitmap);
        }
        break;
      }
      case 12: {
        final MainActivity activity = (MainActivity) target;
        final java.util.List hints = (java.util.List) payload;
        activity.showNextHint(hints);
        break;
      }
      case 13:
        final SingleChoiceListFragment fragment = (SingleChoiceListFragment) target;
        final ListView listView = (ListView) payload;
        // The current choice is stored under the key "_" in the page bundle.
        Serializable selected = fragment.page.bundle.getSerializable("_");
        for (int index = 0; index < fragment.items.size(); index++) {
          // Only the first equal item is checked; if none matches, nothing is checked.
          if (fragment.items.get(index).equals(selected)) {
            listView.setItemChecked(index, true);
            break;
          }
        }
        break;
      // Every unlisted kind ends up here, so a wrong kind shows up as a failed cast rather than
      // being ignored.
      default:
        ((Request2.ResponseListener) target).onResponse((Response) payload);
    }
  }

  /**
   * Checks a range against the array by subtracting instead of adding, so a huge length cannot
   * wrap past the bound: with 20 bytes, offset 12 allows length 8 but not 9, and a negative offset
   * or length fails.
   */
  private static boolean fits(byte[] data, int offset, int length) {
    return offset >= 0 && length >= 0 && length <= data.length - offset;
  }
}
