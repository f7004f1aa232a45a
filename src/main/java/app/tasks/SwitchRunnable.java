/*
 * Runs one of sixteen small UI or device actions, chosen by kind, on a target object that is cast
 * to the type that action needs. Kinds 0 to 14 each select one action, and any other value sets a
 * progress dialog message. The caller must therefore pair each kind with a target of the matching
 * type, or the cast throws ClassCastException. The actions include filling threshold labels,
 * fetching AppleTV artwork, updating playback time and seek bars, rebinding receiver rows,
 * resuming a Roku session, reloading addresses and waiting for scrolling to settle.
 */
package app.tasks;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.jalraren.mobile.JalrarenHelper;
import com.jalraren.mobile.Applets.Impl.AnalogueInputThreshold;
import com.jalraren.mobile.Applets.Impl.AppleTV;
import com.jalraren.mobile.Applets.Impl.JalrarenMediaPlayer.PlaybackRequest;
import com.jalraren.mobile.Applets.Impl.IntegraReceiver;
import com.jalraren.mobile.Applets.Impl.Nest;
import com.jalraren.mobile.Applets.Impl.Request;
import com.jalraren.mobile.Applets.Impl.Roku;

import app.applet.DispatchRunnable;
import app.applet.MediaInfo;
import app.applet.PageHostView;
import app.device.FontStyle;
import app.device2.AddressUtil;
import app.http.HttpResourceLoader;
import app.layout.Container;
import app.layout.DualAxisScrollView;
import app.layout.LayoutItem;
import app.layout.PagingScrollView;
import app.layout.TextElement;
import app.layout.WidgetElement;
import app.logging.ZoneManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public final class SwitchRunnable
implements Runnable
{
    public final int kind;
    public final Object target;

    public SwitchRunnable(Object target, int kind)
    {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run()
    {
        switch (this.kind)
        {
        case 0:
            execA();
            break;
        case 1:
           execB();
            break;
        case 2:
            execC();
            break;
        case 3:
            execD();
            break;
        case 4:
            execE();
            break;
        case 5:
            execF();
            break;
        case 6:
            execG();
            break;
        case 7:
            execH();
            break;
        case 8:
            execI();
            break;
        case 9:
            execJ();
            break;
        case 10:
            execK();
            break;
        case 11:
            execL();
            break;
        case 12:
            execM();
            break;
        case 13:
            execN();
            break;
        case 14:
            execO();
            break;
        default:
            execP();
        }
    }

    private void execA()
    {
        AnalogueInputThreshold localAnalogueInputThreshold = (AnalogueInputThreshold)this.target;
        // A disabled threshold leaves the text untouched. The label is copied into a
        // StringBuilder, so the stored label keeps its tokens.
        if (localAnalogueInputThreshold.enabled)
        {
            StringBuilder localStringBuilder = new StringBuilder(localAnalogueInputThreshold.label);
            String value1 = "%off%";
            int midValue;
            // With non-negative delta, %off% gets minValue and %on% gets maxValue. With negative
            // delta the two are swapped.
            if (localAnalogueInputThreshold.delta >= 0)
                midValue = localAnalogueInputThreshold.minValue;
            else
                midValue = localAnalogueInputThreshold.maxValue;
            AnalogueInputThreshold.replaceToken(localStringBuilder, value1, midValue);
            String value2 = "%on%";
            if (localAnalogueInputThreshold.delta >= 0)
                midValue = localAnalogueInputThreshold.maxValue;
            else
                midValue = localAnalogueInputThreshold.minValue;
            AnalogueInputThreshold.replaceToken(localStringBuilder, value2, midValue);
            // %mid% uses integer division, so min 10 and max 25 give 10 + 15 / 2 = 17.
            AnalogueInputThreshold.replaceToken(localStringBuilder, "%mid%", localAnalogueInputThreshold.minValue + (-localAnalogueInputThreshold.minValue + localAnalogueInputThreshold.maxValue) / 2);
            Iterator<?> localIterator = localAnalogueInputThreshold.getVisibleApplets(-1).iterator();
            while (localIterator.hasNext())
            {
                ((PageHostView.TextPageView)((WidgetElement)localIterator.next()).view).textView.setText(localStringBuilder);
            }
        }
    }

    private void execB()
    {
        ((PageHostView.StackedPageView)this.target).trackLayout.setTitleText();
    }

    /**
     * Fetches now-playing artwork sized to the largest area that fits under the icon on any page
     * the AppleTV selects by bit 0. Each page offers min(width, height minus icon top): a 300 by
     * 400 layout with the icon top at 150 gives min(300, 250) = 250. The maximum over all pages
     * becomes both mw and mh. Pages without an icon are skipped, so with none the request asks for
     * 0. Nothing is fetched when the endpoint address is null. The bitmap is posted back as a
     * DispatchRunnable of kind 2.
     */
    private void execC()
    {
        AppleTV tv = (AppleTV) this.target;
        if (tv.thread.endpoint.address != null) {
            int i = 0;
            Iterator<?> iterator = tv.getAppletsByBit(0).iterator();
            while (iterator.hasNext()) {
                WidgetElement widgetElement = (WidgetElement)iterator.next();
                PageHostView.StackedPageView stackedPageView = (PageHostView.StackedPageView)widgetElement.view;
                if (((PageHostView.StackedPageView)widgetElement.view).trackLayout.iconView != null) {
                    int size = Math.min(
                            stackedPageView.trackLayout.getWidth(),
                            (stackedPageView.trackLayout).getHeight() - ((PageHostView.StackedPageView)widgetElement.view).trackLayout.iconView.getTop());
                    i = Math.max(i, size);
                }
            }
            String str = "http://" + AddressUtil.format(tv.thread.endpoint.address) + ":3689/ctrl-int/1/nowplayingartwork?mw=" + i + "&mh=" + i + "&session-id=" + tv.sessionId;
            HashMap<String, String> hashMap = new HashMap(1);
            // The request carries a Viewer-Only-Client header set to "1", and session-id comes
            // from the stored sessionId.
            hashMap.put("Viewer-Only-Client", "1");
            Bitmap bitmap = JalrarenHelper.loadBitmap(str, false, hashMap, 8000);
            tv.postNow(new DispatchRunnable(tv, bitmap, 2));
        }
    }

    private void execD()
    {
        PlaybackRequest localPlaybackRequest = (PlaybackRequest)this.target;
        // A progress row is added to every visible sliding page first. lastUpdateMillis is stamped only
        // after all rows are added.
        Iterator<?> localIterator = localPlaybackRequest.player.getVisibleApplets(69).iterator();
        while (localIterator.hasNext())
        {
            PageHostView.SlidingPageView localSlidingPageView = (PageHostView.SlidingPageView)((WidgetElement)localIterator.next()).view;
            localPlaybackRequest.player.addProgressRow(localSlidingPageView, true);
        }
        localPlaybackRequest.player.lastUpdateMillis = System.currentTimeMillis();
    }

    private void execE()
    {
        IntegraReceiver integraReceiver = (IntegraReceiver) this.target;
        Iterator<?> it = integraReceiver.getAppletsByBit(0).iterator();
        while (it.hasNext()) {
            IntegraReceiver.IntegraRow integraRow = (IntegraReceiver.IntegraRow)((WidgetElement)it.next()).view;
            // Title, artist and album are hidden (8 is View.GONE) and the icon is cleared before
            // bindRow. A reused row therefore shows only what bindRow sets again.
            integraRow.trackLayout.titleView.setVisibility(8);
            integraRow.trackLayout.artistView.setVisibility(8);
            integraRow.trackLayout.albumView.setVisibility(8);
            ImageView imageView = integraRow.trackLayout.iconView;
            // Rows without an icon view skip the clearing step.
            if (imageView != null)
                imageView.setImageDrawable(null);
            integraReceiver.bindRow(integraRow);
        }
    }

    private void execF()
    {
        ((Nest)this.target).closeConnection();
    }

    /**
     * Position and duration are in milliseconds and shown as mm:ss / mm:ss. For example, 125000
     * gives "02:05". Minutes wrap at 60 and hours are dropped, so 3725000 also shows "02:05". The
     * time text depends on loadImages and the seek bar on loadThumbnails, each checked separately
     * for every page.
     */
    private void execG()
    {
        Request request = (Request)this.target;
        for (WidgetElement widgetElement : request.getVisibleApplets(-1))
        {
            PageHostView.DualTrackPageView pageView = (PageHostView.DualTrackPageView)widgetElement.view;
            if (request.loadImages)
            {
                MediaInfo mediaInfo = request.info;
                int position = mediaInfo.position;
                int positionSeconds = position / 1000 % 60;
                int positionMinutes = position / 60000 % 60;
                int duration = mediaInfo.duration;
                int durationSeconds = duration / 1000 % 60;
                int durationMinutes = duration / 60000 % 60;
                String time = String.format("%02d:%02d / %02d:%02d", Integer.valueOf(positionMinutes), Integer.valueOf(positionSeconds),
                        Integer.valueOf(durationMinutes), Integer.valueOf(durationSeconds));
                pageView.trackLayout.timeView.setText(time);
            }
            if (request.loadThumbnails)
            {
                // The seek bar works in raw milliseconds, with position as progress and duration
                // as max.
                pageView.trackLayout.seekBar.setProgress(request.info.position);
                pageView.trackLayout.seekBar.setMax(request.info.duration);
            }
        }
    }

    private void execH()
    {
        // A Roku without a session is left alone.
        HttpResourceLoader httpResourceLoader = ((Roku)this.target).session;
        if (httpResourceLoader != null)
            httpResourceLoader.resume();
    }

    private void execI()
    {
        ZoneManager.ZoneGroup.saveGroups((ZoneManager)this.target);
    }

    private void execJ()
    {
        AddressUtil addressUtil = (AddressUtil)this.target;
        try {
            // The cast requires readAddresses to return an ArrayList, and the field is replaced
            // only when reading succeeds.
            addressUtil.addresses = (ArrayList) addressUtil.readAddresses();
        } catch (AddressUtil.AddressException e) {
            // the previous list is kept when it cannot be read
        }
    }

    private void execK()
    {
        PagingScrollView paramnsingScrollView = (PagingScrollView)this.target;
        // The refresh is skipped while a touch is active. Nothing here posts it again later.
        if (!paramnsingScrollView.touchActive)
            paramnsingScrollView.refresh();
    }

    private void execL()
    {
        Container container = (Container)this.target;
        // Nothing happens while a layout pass is requested. Otherwise the container is reset and
        // textSize is set to 0 on every item in page.items, so each item must be a FontStyle.
        if (!container.isLayoutRequested()) {
            container.reset();
            Iterator<?> it = container.page.items.iterator();
            while (it.hasNext())
                ((FontStyle)it.next()).textSize = 0.0F;
        }
    }

    private void execM()
    {
        LayoutItem layoutItem = (LayoutItem)this.target;
        layoutItem.setBackgroundColor(layoutItem.getCurrentHighlightColour());
    }

    /**
     * Checks whether scrolling has settled. While dragging, or while either scroll coordinate
     * differs from its pending value, scrollChangedRunnable is posted again 33 ms later. Once
     * settled, onPageReady is called and both pending values are set to Integer.MAX_VALUE. With no
     * listener, nothing is posted or called.
     */
    private void execN()
    {
        DualAxisScrollView dualAxisScrollView = (DualAxisScrollView)this.target;
        if (dualAxisScrollView.scrollChangedListener != null)
        {
            if ((dualAxisScrollView.beingDragged) || (dualAxisScrollView.pendingScrollX != dualAxisScrollView.getScrollX()) || (dualAxisScrollView.pendingScrollY != dualAxisScrollView.getScrollY()))
            {
                dualAxisScrollView.postDelayed(dualAxisScrollView.scrollChangedRunnable, 33L);
                return;
            }
            dualAxisScrollView.scrollChangedListener.onPageReady(dualAxisScrollView);
            dualAxisScrollView.pendingScrollX =  Integer.MAX_VALUE;
            dualAxisScrollView.pendingScrollY =  Integer.MAX_VALUE;
        }
    }

    private void execO()
    {
        TextElement textElement = (TextElement)this.target;
        textElement.bindVariableIn(textElement.page.detach);
    }

    private void execP()
    {
        ProgressDialog progressDialog = (ProgressDialog)this.target;
        // The message is set through the dialog's own setMessage and nothing else changes.
        progressDialog.setMessage("Downloading layout..");
    }
}
