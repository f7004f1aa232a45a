/*
 * Drives a remote page list and media view over an AppletSocketThread. setStatus loads colors,
 * flags and a title/url list, startApplet opens either that list or a start page, and
 * createInstance builds the DualTrackPageView shown for each widget. Button presses in dispatch
 * and incoming messages in parseResponse mostly just set bits in pendingActions. getType is polled
 * repeatedly and turns each set bit into a short command framed by appendPayload, clearing a bit
 * only when its send succeeds. parseResponse splits the stream at page-marker terminators, updates
 * status, mode, info and row labels, and posts UI tasks; setStatus must run before startApplet
 * because the list arrays start out null.
 */
package com.jalraren.mobile.Applets.Impl;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.LinearLayout;

import androidx.appcompat.widget.d1_2;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.jalraren.mobile.JalrarenHelper;
import com.jalraren.mobile.UIElements.AXTextView;
import com.jalraren.mobileapp.R;

import app.action.AppState;
import app.applet.AppletBase;
import app.applet.AppletSocketThread;
import app.applet.ExportTask;
import app.applet.MediaInfo;
import app.applet.PageHostView;
import app.applet.PageHostView.DualTrackPageView;
import app.applet.PageHostView.SlidingPageView;
import app.applet.TaskRunnable;
import app.device2.AddressUtil;
import app.layout.ActionButton;
import app.layout.PagingScrollView2;
import app.layout.SliderView;
import app.layout.WidgetElement;
import app.layout2.LayoutListener;
import app.layout2.ScaledBitmapDrawable;
import app.logging.IconCache;
import app.logging.LogHandler;
import app.logging.NetworkEvent;
import app.tasks.AddTextViewsRunnable;
import app.tasks.ButtonPressTask;
import app.tasks.DispatchRunnable;
import app.tasks.IndexedTask;
import app.tasks.MultiStepTask;
import app.tasks.RefreshTask;
import app.tasks.RequestListUpdater;
import app.tasks.RequestUpdateTask;
import app.tasks.RequestViewAction;
import app.tasks.RequestViewReset;
import app.tasks.SwitchRunnable;
import app.tasks.SwitchRunnable2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Request extends AppletBase
{
  /**
   * -1 means the page list is shown, where 1301/1302 move currentIndex and 1305 opens a page; any
   * other value comes from a '6' message and routes those buttons to remote commands instead.
   */
  public short    status;
  /**
   * currentIndex is the 0-based position in titles/urls, and pageNumber the 1-based page opened
   * with openPage, with 0 meaning none; pageNumber is also the low nibble of every outgoing and
   * accepted marker byte.
   */
  public int      currentIndex, pageNumber;
  /**
   * Filled in parallel with urls by setStatus, one entry per line of the list field.
   */
  public String[] titles;
  public String[] urls;
  /**
   * Upper bound for currentIndex, taken from titles.length in restartLoad or from a key-18
   * message.
   */
  public int      pageCount;
  /**
   * Bitmask of queued commands, one bit per getType case from 1 to 0x1000000; bits are set by
   * dispatch, parseResponse, openPage and onIdle and are cleared by getType only after a
   * successful send.
   */
  public int      pendingActions;
  /**
   * Set from keys 2 and 3 of subtype-17 messages and reported for actions 1310 and 1311 by
   * handleEvent.
   */
  public boolean  hasPrimary, hasSecondary;
  /**
   * Set when a key-6 position message arrives and consumed by the slider listener, so at most one
   * seek is sent per received position.
   */
  public boolean  refreshPending;
  /**
   * elapsed counts up in getType and is reset by every dispatch call; idleCounter is only reset
   * here.
   */
  public int      idleCounter, elapsed;
  public char     letter;
  /**
   * -1 after restartLoad, otherwise the value of the last key-5 message; handleEvent and dispatch
   * treat 1, 2 and 3 differently.
   */
  public byte     mode;
  public MediaInfo             info;
  /**
   * Holds the scaled normal and selected icons keyed by the IconCache keys; built in
   * createInstance, emptied by onTimeout.
   */
  public HashMap   drawableCache;
  /**
   * Parsed in setStatus; textColor and backgroundColor style a selected row, baseColor goes to the
   * page header.
   */
  public int       baseColor=-1, textColor=-1,backgroundColor=-1;
  /**
   * startPage above 0 makes startApplet open that page directly; scaledValue is the slider
   * position in seconds sent by getType bit 0x20.
   */
  public int       startPage=0, scaledValue;
  /**
   * Sound played on a slider seek; setStatus stores null when the field is empty, so the fallback
   * click sounds apply.
   */
  public String    url=null;
  public boolean   active=true, loadImages=true, loadThumbnails=true;
  public ArrayList rowLabels;
  /**
   * Side length of the icons in drawableCache; 0 forces createInstance to rebuild them.
   */
  public int    cachedHeight=0;
  /**
   * Shared zero-length array returned by getResponseData, so no new array is made per call.
   */
  public final byte[]emptyBytes={};

  /////////////////////////////////////////////////////////////////////////////////////////

  public Request(AppletSocketThread t)
  { super(t);
    // Starts in the page-list state, so list navigation buttons act locally until the remote side
    // reports a status.
    status=-1;
    currentIndex=0; pageNumber=0;   // 1 based index
    titles=null;
    urls=null;
    hasPrimary=false; hasSecondary=false;

    refreshPending=false;
    idleCounter=0;
    elapsed=0;

    // Registers this applet on the socket thread.
    t.device=this;
    }

  /**
   * Rows that fit below the header: (scroll height - header height - 5) / text size, so 400, 60
   * and 30 give 335/30 = 11; a null view or zero text size gives 8.
   */
  public final int rowsFitting(DualTrackPageView v)
  { return v!=null && v.trackLayout.textSize>0 ? (v.scrollView.getHeight()-v.trackParams.height-5)/v.trackLayout.textSize : 8;
    }

  /////////////////////////////////////////////////////////////////////////////////////////

  public final void openPage(int n)
  { if(n>0)
    { pageNumber=n;
      // urls must hold at least n entries; n is 1-based, so page 1 uses urls[0]. A value of n at
      // or below 0 changes nothing.
      JalrarenHelper.handleLink(urls[n-1],this);
      // Queues bits 2 and 4 so getType sends the page-open commands tagged with the new
      // pageNumber.
      pendingActions|=6;
      }
    }

  /**
   * Unselected look: the style's text color on a transparent background; the right drawable is
   * swapped for the normal icon only when one is already set, and the left drawable is kept.
   */
  public final void applyNormalStyle(AXTextView v)
  { v.setTextColor(textStyle.textColor);
    v.setBackgroundColor(0);
    v.setSelected(false);
    if(v.getCompoundDrawables()[2]!=null)
      v.setCompoundDrawablesWithIntrinsicBounds(v.getCompoundDrawables()[0],null,(Drawable)drawableCache.get(IconCache.get().normalKey),null);
    }

  /**
   * Selected look, mirroring applyNormalStyle with textColor, backgroundColor and the selected
   * icon.
   */
  public final void applySelectedStyle(AXTextView v)
  { v.setTextColor(textColor);
    v.setBackgroundColor(backgroundColor);
    v.setSelected(true);
    if(v.getCompoundDrawables()[2]!=null)
      v.setCompoundDrawablesWithIntrinsicBounds(v.getCompoundDrawables()[0],null,(Drawable)drawableCache.get(IconCache.get().selectedKey),null);
    }

  /////////////////////////////////////////////////////////////////////////////////////////

  public final boolean isLoadingStatus(){return status==100;}
  /**
   * A status of 100 or 101 counts as loading only for 100; 240 and 241 are both handled by this
   * check.
   */
  public final boolean isFailedStatus(){return status==240 || status==241;}

///////////////////////

//BUTTONS
  /////////////////////////////////////////////////////////////////////////////////////////

  @Override
  public final void onIdle()
  {pendingActions|=7;
    }

  /**
   * Handles a press (pressed true) or release of button action codes 1300-1324, mostly by queuing
   * pendingActions bits. The returned value is 300 for an ordinary press and 150 for a long press,
   * with 800, 200 or 0 for the two-stage buttons below.
   */
  @Override
  public final int dispatch(int action, boolean pressed, boolean longPressed, ActionButton b)
  { int ret=0;
    // Any button activity restarts the idle countdown that getType uses for periodic refresh in
    // mode 2.
    elapsed=0;
    if(pressed)
    { switch(action)
      //actionDown
        {case 1301:
            applyTitle(b);
            // Outside the page list, the press becomes a remote command; in the list it just moves
            // currentIndex, bounded below by 0.
            if(status!=-1) pendingActions|=0x200;
            else if(currentIndex>0)
              { currentIndex--;
                if(isLoadingStatus()) postNow(new RequestListUpdater(this,0));
                }
            ret=!longPressed?300:150;
            break;
          case 1302:
            applyTitle(b);
            // The same as 1301, but moving forward and bounded by pageCount-1.
            if(status!=-1) pendingActions|=0x400;
            else if(currentIndex<pageCount-1)
              { currentIndex++;
                if(isLoadingStatus()) postNow(new RequestViewReset(this,0));
                }
            ret=!longPressed?300:150;
            break;
        case 1303:
            applyTitle(b);
            pendingActions|=0x800;
            ret=!longPressed?300:150;
            break;
        case 1304:
            applyTitle(b);
            pendingActions|=0x1000;
            ret=!longPressed?300:150;
            break;
        case 1306:
            applyTitle(b);
            pendingActions|=0x4000;
            ret=!longPressed?300:150;
            break;
        case 1307:
            applyTitle(b);
            pendingActions|=0x8000;
            ret=!longPressed?300:150;
            break;
        case 1313:
            // In mode 1, pressing 1313 does nothing; its release sends 0x100000 instead.
            if(mode==1) return 0;
            // First press only arms the button and returns 800; a further press while armed sets
            // confirmRequired so the release sends 0x400000 instead of 0x200000.
            if(!b.isLongClickable()) {b.setLongClickable(true);ret=800;}
            else
            { b.confirmRequired=true;
              postNow(new ButtonPressTask(b,1));
              ret=0;
              }
            break;
        case 1314:
            if(!b.isLongClickable()) {b.setLongClickable(true);ret=800;}
            else
            { b.confirmRequired=true;
              postNow(new ButtonPressTask(b,1));
              ret=0;
              }
            break;
        case 1308:
            // A short tap sends bit 0x10000 on release; if the press repeats while armed, it is a
            // hold and sends 0x1000 on each repeat, and the release then sends nothing.
            if(!b.isLongClickable()) {b.setLongClickable(true);ret=300;}
            else
            { b.dragging=true;
              pendingActions|=0x1000;
              applyTitle(b);
              ret=200;
              }
            break;
        case 1309:
            // The same hold-versus-tap scheme as 1308, with 0x800 for repeats and 0x20000 for a
            // tap.
            if(!b.isLongClickable()) {b.setLongClickable(true);ret=300;}
            else
            { b.dragging=true;
              pendingActions|=0x800;
              applyTitle(b);
              ret=200;
              }
            break;
          }
        }
    else
    { switch(action)
      //actionUp
        {case 1300:
            pendingActions|=0x100;
            break;
          case 1305:
            // currentIndex is 0-based and pages are 1-based, so the highlighted row opens page
            // currentIndex+1.
            if(status==-1) openPage(currentIndex+1);
            else pendingActions|=0x2000;
            break;
          case 1308:
            // Clearing dragging here makes the next press of this button start again as a tap.
            if(!b.dragging) pendingActions|=0x10000;
            else b.dragging=false;
            b.setLongClickable(false);
            break;
          case 1309:
            if(!b.dragging) pendingActions|=0x20000;
            else b.dragging=false;
            b.setLongClickable(false);
            break;
        case 1310:
            pendingActions|=0x40000;
            break;
        case 1311:
            pendingActions|=0x80000;
            break;
        case 1312:
            pendingActions|=0x100000;
            break;
        case 1313:
            if(mode==1) { pendingActions|=0x100000; break;}
            if(b.confirmRequired)
            { pendingActions|=0x400000;
              b.confirmRequired=false;
              }
            else pendingActions|=0x200000;
            b.setLongClickable(false);
            break;
        case 1314:
            if(b.confirmRequired)
            { pendingActions|=0x400000;
              b.confirmRequired=false;
              }
            else pendingActions|=0x200000;
            b.setLongClickable(false);
            break;
        case 1315:
          // Returns from an opened page to the list with that page highlighted, unless the applet
          // was started on a fixed startPage.
          if(startPage==0 && status!=-1)
          { currentIndex=pageNumber-1;
            pageNumber=0;
            status=-1;
            restartLoad();
            }
          break;
        case 1316:
          setLetter("");
            break;
        case 1317:
          setLetter("");
            break;
        case 1318:
          setLetter("");
            break;
        case 1319:
          setLetter("");
            break;
        case 1320:
          setLetter("");
            break;
        case 1321:
          // getType sends only the first letter, and only when it lies in A-Z.
          setLetter("PQRS");
            break;
        case 1322:
          setLetter("");
            break;
        case 1323:
          setLetter("WXYZ");
            break;
        case 1324:
          // The same command as a confirmed release of 1313/1314.
          pendingActions|=0x400000;
            break;
        }
      }
    return ret;
    }

  /**
   * Reports whether the button for an action is enabled, from the flags and mode set by
   * parseResponse.
   */
  @Override
  public final boolean handleEvent(int action, ActionButton b)
  { switch(action)
      {case 1310: return hasPrimary;
      case 1311: return hasSecondary;
      case 1312: return mode==2;
      case 1313: return mode==2;
      case 1314: return mode==3;
        }
      return false;
    }

  /**
   * Keeps only the first character; bit 0x80 makes getType send it.
   */
  public final void setLetter(String letters)
  { letter=letters.charAt(0);
    pendingActions|=0x80;
    }

  // copies the payload and appends the page marker and the 0xff 0xfb terminator
  public final int appendPayload(byte[] buff, int p1, byte[] data, int n)
  { int k=0;
    while(k<n) buff[p1++]=data[k++];
    // The marker byte is 0xf0 plus pageNumber, so page 1 gives 0xf1; parseResponse accepts only
    // messages whose marker low nibble matches pageNumber.
    buff[p1++]=(byte)(pageNumber+0xf0);
    buff[p1++]=(byte)0xff;
    buff[p1++]=(byte)0xfb;
    // Returns the next free index; for data {'0','s'}, n 2 and p1 0 the buffer holds
    // '0','s',0xf1,0xff,0xfb and 5 is returned.
    return p1;
    }

  // true if count bytes starting at p lie before the page marker at end
  private static boolean hasBytes(int p, int count, int end)
  { return count>=0 && p+count<=end;
    }

  /**
   * Frames one command into a 36-byte buffer, so n may be at most 33 to leave room for the three
   * trailer bytes; returns whether the send succeeded.
   */
  public final boolean sendBytes2(byte[]data, int n)
  { byte buff[]=new byte[36];
    int p=0;

    p=appendPayload(buff,p,data, n);

    return sendBytes(buff,p);
    }

  /**
   * Resets mode and shows the title list; titles must already be set by setStatus.
   */
  @SuppressLint("ClickableViewAccessibility")
  public final void restartLoad()
  {mode=-1;
    pageCount=titles.length;
    postNow(new RequestUpdateTask(this, 0));
    }

  /**
   * getType sees paused on its next call, clears it, queues the idle commands and returns 1000.
   */
  @Override
  public final void pause()
  {paused=true;
    postNow(new TaskRunnable(this, 1));
    thread.connected=false;
    }

  @Override
  public final void reset()
  { super.reset();
    // Rebuilds the view for the current state after a reset: the RequestViewAction task for status
    // 100, the RequestListUpdater task for 240/241.
    if(active && (isLoadingStatus() || isFailedStatus())) postNow(isLoadingStatus() ? new RequestViewAction(this, 0) : new RequestListUpdater(this, 1));
    }

  /**
   * Creates the per-run structures, then queues only bit 1 by overwriting pendingActions. With a
   * startPage it opens that page at once and marks status 100; otherwise it shows the list. It
   * returns false, without calling super.startApplet, when getCurrentIndex() is not 2 or startWith
   * fails.
   */
  @Override
  public final boolean startApplet()
  { enabled=true;
    try
    {rowLabels=new ArrayList();
      info=new MediaInfo();
      info.genre=thread.context.getString(R.string.sources);
      drawableCache=new HashMap();
      LogHandler.logInfo("Request Applet", "init");
      }
    catch(Exception e){LogHandler.logWarning("Request Applet", "init failed");super.close2();return false;}
    
    pendingActions=1;
    if(startPage>0)
      { info.genre="";
        openPage(startPage);
        status=100;
        }
    else restartLoad();
    if(getCurrentIndex()!=2 || !startWith((byte)0)) return false;
    super.startApplet();
    return true;
    }

  /**
   * Dropping the icons and zeroing cachedHeight makes the next createInstance rebuild them at its
   * own size.
   */
  @Override
  public final void onTimeout()
  { if(drawableCache!=null) drawableCache.clear();
    cachedHeight=0;
    }

  /**
   * Reads fields 0-8 of a '|'-separated status: three colors, startPage, url, three YES/NO flags
   * (case-insensitive) and the list. A non-numeric startPage throws NumberFormatException.
   */
  @Override
  public final void setStatus(String s)
  { String[]parts=JalrarenHelper.splitChar(s,'|',12);
    baseColor=JalrarenHelper.parseColor(parts[0]);
    textColor=JalrarenHelper.parseColor(parts[1]);
    backgroundColor=JalrarenHelper.parseColor(parts[2]);
    startPage=Integer.parseInt(parts[3]);
    url=parts[4];
    active=parts[5].equalsIgnoreCase("YES");
    loadImages=parts[6].equalsIgnoreCase("YES");
    loadThumbnails=parts[7].equalsIgnoreCase("YES");

    // Each list line is title, tab, url; split with limit -1, so "Home\t" keeps an empty url
    // instead of dropping it.
    String[]lines=JalrarenHelper.splitChar(parts[8],'\n',32);
    int n=lines.length;
    titles=new String[n];
    Pattern pattern= Pattern.compile("\t",Pattern.UNICODE_CASE);
    urls=new String[n];
    for(int i=0;i<n;i++)
    { String[]entry=pattern.split(lines[i],-1);
      titles[i]=entry[0];
      urls[i]=entry[1];
      }

    if(url.length()==0) url=null;
    }

  @Override
  public final void close2()
  { super.close2();
    }

  /////////////////////////////////////////////////////////////////////////////////////////

  @Override
  public final int getType()
  { if(paused) {paused=false; onIdle(); return 1000;}
    if(!thread.connected) return 800;
    for(int action=1;action<=0x1000000;action<<=1)
    { if((pendingActions&action)>0)
      { boolean actionDone=true;
        int rows=8;
      switch(action)
        {case 1:
          { byte[]buff=new byte[36];
            // The only command sent without appendPayload framing: two raw bytes with no page
            // marker.
            buff[0]=0x5f;
            buff[1]=(byte)0xa1;
            actionDone=sendBytes(buff,2);
            }
            break;
          case 2:
          { byte[]buff=new byte[36];
            int p=appendPayload(buff,0,new byte[]{},3);
            p=appendPayload(buff,p,new byte[]{},3);
            p=appendPayload(buff,p,new byte[]{},3);
            p=appendPayload(buff,p,new byte[]{},3);
            p=appendPayload(buff,p,new byte[]{},3);
            p=appendPayload(buff,p,new byte[]{},3);
            actionDone=sendBytes(buff,p);
            }
            break;
          case 4:
            actionDone=sendBytes2(new byte[]{'0','s'}, 2);
            break;
          case 8:
            actionDone=sendBytes2(new byte[]{}, 2);
            break;
          case 16:
            actionDone=sendBytes2(new byte[]{}, 2);
            break;
          case 32:
          { byte[]bb=new byte[3];
            bb[0]=68;
            bb[1]=(byte)((scaledValue>>8)&0xff);
            bb[2]=(byte)((scaledValue)&0xff);
            actionDone=sendBytes2(bb, 3);
            }
            break;
          case 64:
            actionDone=sendBytes2(new byte[]{}, 2);
            break;
          case 128:
            byte b2=(byte)letter;
            // A letter outside A-Z counts as done and is dropped without sending.
            actionDone=letter<'A'||letter>'Z'?true:sendBytes2(new byte[]{'0',b2}, 2);
            break;
          case 256:
            actionDone=sendBytes2(new byte[]{}, 2);
            break;
          case 512:
            actionDone=sendBytes2(new byte[]{}, 2);
            break;
          case 1024:
            actionDone=sendBytes2(new byte[]{}, 2);
            break;
          case 2048:
            actionDone=sendBytes2(new byte[]{}, 2);
            break;
          case 4096:
            actionDone=sendBytes2(new byte[]{}, 2);
            break;
          case 8192:
            actionDone=sendBytes2(new byte[]{}, 2);
            break;
          case 16384:
          { byte[]bb=new byte[2];
            bb[0]=69;
            // Row count is the smallest rowsFitting-1 over visible views, capped at 8; views
            // fitting 11 and 6 rows give min(8,10,5) = 5.
            for(WidgetElement e:getVisibleApplets(-1)) rows=Math.min(rows,rowsFitting((DualTrackPageView)e.view)-1);
            bb[1]=(byte)rows;
            actionDone=sendBytes2(bb, 2);
            }
            break;
          case 32768:
          { byte[]bb=new byte[2];
            bb[0]=70;
            for(WidgetElement e:getVisibleApplets(-1)) rows=Math.min(rows,rowsFitting((DualTrackPageView)e.view)-1);
            bb[1]=(byte)rows;
            actionDone=sendBytes2(bb, 2);
            }
            break;
          case 65536:
            actionDone=sendBytes2(new byte[]{}, 2);
            break;
          case 131072:
            actionDone=sendBytes2(new byte[]{}, 2);
            break;
          case 262144:
            actionDone=sendBytes2(new byte[]{}, 2);
            break;
          case 524288:
            actionDone=sendBytes2(new byte[]{}, 2);
            break;
          case 1048576:
            actionDone=sendBytes2(new byte[]{}, 2);
            break;
          case 2097152:
            actionDone=sendBytes2(new byte[]{}, 2);
            break;
          case 4194304:
            actionDone=sendBytes2(new byte[]{}, 2);
            break;
          case 8388608:
            actionDone=sendBytes2(new byte[]{}, 2);
            break;
          case 16777216:
            actionDone=sendBytes2(new byte[]{}, 2);
            break;
          default:
            actionDone=true;
            break;
            }
            if(actionDone) pendingActions&=~action;
          }
        }

    // elapsed grows by 30 per call; from 10000 on, mode 2 restarts the count and, while loading,
    // queues bit 0x10 as a periodic refresh.
    if(elapsed<10000) elapsed+=30;
    else if(mode==2)
    { elapsed=0;
      if(isLoadingStatus()) pendingActions|=0x10;
      }

    return 30;
    }

  /**
   * Scans from pos for a terminator of marker byte (0xf0-0xff), 0xff, 0xfb; the message body is
   * start..end-1, with data[pos] the command and data[pos+1] the subtype. Messages for another
   * page are skipped, and after each terminator it recurses on the remaining bytes. With no
   * terminator before n it returns 0.
   */
  @Override
  public final int parseResponse(byte[] data, int pos, int n)
  {int start=pos+2;
    int p1=start;
    while(p1<n)
    { p1++;
      int end=p1-3;
      // message ends with a page marker (0xf0 | page) followed by 0xff 0xfb
      if((data[end]&~0xf)==-16 && data[p1-2]==(byte)0xff && data[p1-1]==(byte)0xfb)
        { if((data[end]&0xf)==pageNumber)
          {
          switch(data[pos])
          { case '6':
              { short oldStatus=status;
                // 16-bit status with the high byte at pos+2 and the low byte at pos+1; bytes 0x64
                // then 0x00 give 100, and 0xff 0xff gives -1 through the short cast.
                status=(short)((data[start]&0xff)<<8|(data[pos+1]&0xff));
                // Views change only when the status actually changes, so repeated status messages
                // are harmless.
                if(status!=oldStatus)
                { switch(status)
                  { case -1:
                      currentIndex=pageNumber-1;
                      restartLoad();
                      break;
                    case 100:
                      postNow(new RequestViewAction(this,0));
                      break;
                    case 101:
                      postNow(new RequestViewReset(this,1));
                      break;
                    case 240: case 241:
                      postNow(new RequestListUpdater(this,1));
                      break;
                    default: LogHandler.logDebug("Request Applet", "status unsupported: "+status); postNow(new d1_2(this,4));
                    }
                  }
                }
              break;
            case '7':
              // The body from start to end is a path appended to the endpoint address; the bitmap
              // is loaded only for visible pages whose icon view is at least 50 pixels tall.
              if(isFailedStatus() && active && data[pos+1]==1 && thread.endpoint.address!=null && hasBytes(start,0,end))
              { String path=new String(data,start,end-pos-2);
                for(WidgetElement e:getVisibleApplets(-1))
                { DualTrackPageView page=(DualTrackPageView)e.view;
                  if(page.trackLayout.iconView.getHeight()>=50)
                  { Bitmap bitmap=JalrarenHelper.loadBitmap("http://"+AddressUtil.format(thread.endpoint.address)+path);
                    postNow(new MultiStepTask(page,bitmap,10));
                    }
                  }
                }
              break;
            case '9':
              if(isFailedStatus() && active) pendingActions|=0x1000000;
              break;
            case '2':
              if(data[pos+1]==17)
              { if(isFailedStatus())
                  for(WidgetElement e:getVisibleApplets(-1))
                  { DualTrackPageView page=(DualTrackPageView)e.view;
                    // Puts the track layout back into the scroll view when it is missing, before
                    // the value below is applied.
                    if(page.scrollView.indexOfChild(page.trackLayout)==-1) postNow(new SwitchRunnable2(this,page,8));
                    }
                switch(data[start])
                { case 2:
                    if(!hasBytes(pos+3,1,end)) break;
                    hasPrimary=(data[pos+3]!=0);
                    postResult(new NetworkEvent(this,0,0xff));
                    break;
                  case 3:
                    if(!hasBytes(pos+3,1,end)) break;
                    hasSecondary=(data[pos+3]!=0);
                    postResult(new NetworkEvent(this,0,0xff));
                    break;
                  case 5:
                    if(!hasBytes(pos+3,1,end)) break;
                    { byte oldMode=mode;
                      mode=data[pos+3];
                      if(mode==1)
                      { if(oldMode!=1) pendingActions|=8;
                        if(isFailedStatus()) postNow(new RequestListUpdater(this,1));
                        }
                      else if(mode==2 && oldMode==1) pendingActions|=0x10;
                      postResult(new NetworkEvent(this,0,0xff));
                      }
                    break;
                  case 6:
                    if(!hasBytes(pos+3,4,end)) break;
                    refreshPending=true;
                    // 32-bit little-endian value times 1000; bytes 0x2C 0x01 0 0 give 300 and
                    // store 300000.
                    info.position=((data[pos+3]&0xff)|(data[pos+4]&0xff)<<8|(data[pos+5]&0xff)<<16|(data[pos+6]&0xff)<<24)*1000;
                    if( isFailedStatus() && (loadImages||loadThumbnails))
                      postNow(new RequestUpdateTask(this,1));
                    break;
                  case 7:
                    if(!hasBytes(pos+3,4,end)) break;
                    info.duration=((data[pos+3]&0xff)|(data[pos+4]&0xff)<<8|(data[pos+5]&0xff)<<16|(data[pos+6]&0xff)<<24)*1000;
                    if( isFailedStatus() && (loadImages||loadThumbnails))
                      postNow(new SwitchRunnable(this,6));
                    break;
                  case 16:
                    if(!hasBytes(pos+3,4,end)) break;
                    info.displayMode=(data[pos+3]&0xff)|(data[pos+4]&0xff)<<8|(data[pos+5]&0xff)<<16|(data[pos+6]&0xff)<<24;
                    if(isFailedStatus())
                    { String subtype=info.displayMode+""+info.sourceType;
                      postNow(new DispatchRunnable(this,subtype,7));
                      }
                    break;
                  case 18:
                    if(!hasBytes(pos+3,4,end)) break;
                    info.sourceType=(data[pos+3]&0xff)|(data[pos+4]&0xff)<<8|(data[pos+5]&0xff)<<16|(data[pos+6]&0xff)<<24;
                    if(isFailedStatus())
                    { String source=info.displayMode+""+info.sourceType;
                      postNow(new SwitchRunnable2(this,source,9));
                      }
                    break;
                  case 12:
                    if( isFailedStatus() && hasBytes(pos+3,0,end))
                    { info.title=new String(data,pos+3,end-pos-3);
                      postNow(new RequestViewAction(this,1));
                      }
                    break;
                  case 13:
                    if(isFailedStatus() && hasBytes(pos+3,0,end))
                    { info.album =new String(data,pos+3,end-pos-3);
                      postNow(new RequestListUpdater(this,2));
                      }
                    break;
                  case 14:
                    if(isFailedStatus() && hasBytes(pos+3,0,end))
                    { info.artist=new String(data,pos+3,end-pos-3);
                      postNow(new RequestViewReset(this,2));
                      }
                    break;
                  }
                }
              else if(data[pos+1]==18)
              { if(status==100) for(WidgetElement e:getVisibleApplets(-1))
                  { SlidingPageView playerView= ((DualTrackPageView)e.view);
                    PagingScrollView2 scrollView=playerView.scrollView;
                    // With status 100, restores the scroll view's layout on any visible page that
                    // lacks it.
                    if(scrollView.indexOfChild(scrollView.layout)==-1) postNow(new ExportTask(playerView,2));
                    }
                switch(data[start])
                { case 1:
                    if(!hasBytes(pos+3,2,end)) break;
                    { int index=(data[pos+3]&0xff)|(data[pos+4]&0xff)<<8;
                      if(currentIndex!=index)
                      { if(isLoadingStatus()||status==-1) postNow(new IndexedTask(this,index,2));

                        int m=0;
                        for(WidgetElement e:getVisibleApplets(-1)) m=Math.max(m,rowsFitting((DualTrackPageView)e.view));
                        // With at most 11 fitting rows, index 10 or more clears idleCounter and
                        // queues bits 0x40 and 0x8000.
                        if(index>=m-1)
                        {idleCounter=0;
                          pendingActions|=0x8040;
                          }
                        }
                      }
                    break;
                  case 2:
                    if(!isFailedStatus() && hasBytes(pos+3,0,end)) postNow(new MultiStepTask(this,new String(data,pos+3,end-pos-3),11));
                    break;
                  case 18:
                    if(!hasBytes(pos+3,4,end)) break;
                    pageCount=(data[pos+3]&0xff)|(data[pos+4]&0xff)<<8|(data[pos+5]&0xff)<<16|(data[pos+6]&0xff)<<24;
                    break;
                  default:
                    if( data[start] >= 6 && data[start] <= 13)
                    { int row = data[start] - 6;
                      if (row == 0)rowLabels.clear();
                      else if(row>=8) return parseResponse(data, p1, n)+p1;
                      String label;
                      if(end > 6 && hasBytes(pos+3,0,end))
                       {label=new String(data, pos+3, end-pos-3);
                         // ArrayList.add at an index above size would throw, so a label is stored
                         // only when the rows before it exist; the view task is posted even for a
                         // null label.
                         if(row<=rowLabels.size()) rowLabels.add(row, label);
                         }
                      else label=null;
                      postNow(new AddTextViewsRunnable(this, row, end, label));
                      }
                    break;
                  }
                }
              break;
              }
            }
            return parseResponse(data, p1, n)+p1;
          }
        }
      return 0;
      }

  /////////////////////////////////////////////////////////////////////////////////////////

  @Override
  public final MediaInfo getPrimaryApplet()
  { return info;
    }

  /**
   * The same 1300-1324 range that dispatch handles.
   */
  @Override
  public final boolean isSupportedType(int action)
  { return action>=1300 && action<=1324;
    }

  @Override
  public final byte[] getResponseData()
  { return emptyBytes;
    }

  /**
   * Builds the page view for a widget: header text, a header height h used by rowsFitting through
   * trackParams, the track layout with its slider listener, and the shared row icons.
   */
  @Override
  public final PageHostView createInstance(WidgetElement element)
  { int h;
    DualTrackPageView page=new DualTrackPageView(thread.context, element, this);
    page.setupText(element.applet,baseColor,startPage>0?thread.context.getString(R.string.sources):"");

    h= measureTextHeight(page.textView,page,textStyle);
    // -1 is MATCH_PARENT; the ConstraintLayout width of 0 lets constraints decide the width.
    page.trackParams=new LinearLayout.LayoutParams(-1,h);
    page.textView.setLayoutParams(new ConstraintLayout.LayoutParams(0,h));

    page.setupScrollLayout(false);
    page.createTrackLayout(info,element.applet,true,loadImages,loadThumbnails, new LayoutListener()
    {
      @Override
      public void onShown()
      {
      }

      @Override
      public void onHidden()
      {
      }

      // A seek is sent only when pos is true, a position message is pending and the slider has a
      // maximum.
      @Override
      public void onItemChanged(SliderView v, int selItem, boolean pos)
      { if(pos && refreshPending && page.trackLayout.seekBar.getMax()>0)
           { refreshPending=false;
             // Slider fraction times duration in seconds: item 50 of 100 with duration 240000
             // gives 120.
             scaledValue=(int)((selItem/(float) page.trackLayout.seekBar.getMax())*info.duration)/1000;
             pendingActions|=0x20;
             if(url!=null) JalrarenHelper.SoundPlayer.playSound(url);
             else
             { AppState session=JalrarenHelper.session;
               // The session click sound name is the last group-1 match of JalrarenHelper.pattern;
               // without a session sound, the default click plays only when sounds are enabled.
               if(session!=null && session.sessionHandle.clickSound!=null)
               {String name=null;Matcher m=JalrarenHelper.pattern.matcher(JalrarenHelper.session.sessionHandle.clickSound);while(m.find()){name=m.group(1);}JalrarenHelper.SoundPlayer.playSound(name);}
               else if(JalrarenHelper.sounds) JalrarenHelper.SoundPlayer.playClickSound();
               }
             }
        }
      });

    if(!textStyle.transparent) page.setBackgroundColor(textStyle.backgroundColor);

    if(active) page.trackLayout.setupIcon(false,0);
    page.trackLayout.attachToPrevious(0);
     int n= page.trackLayout.textSize -4;
    // Icons are side textSize-4 and are rebuilt only when a larger size is needed, so smaller
    // later pages reuse the larger drawables.
    if(n>cachedHeight)
      {textBounds.set(0,0,n,n);
        cachedHeight=textBounds.height();

        IconCache iconCache=IconCache.get();
        iconCache.load(page.getResources(), 6);
        Drawable[]d=new Drawable[1];
        d[0]=new ScaledBitmapDrawable(page.getResources(),iconCache.normalKey,textBounds);
        drawableCache.put(iconCache.normalKey,d[0]);
        d[0]=new ScaledBitmapDrawable(page.getResources(),iconCache.selectedKey,textBounds);
        drawableCache.put(iconCache.selectedKey,d[0]);
        }
return page;
}
}
