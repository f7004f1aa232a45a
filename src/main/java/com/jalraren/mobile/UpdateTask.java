/*
 * Runs one update operation in the background for an update screen, over one of two paths chosen
 * by whether uri is set. With no uri it talks to devices on the local network on port 17056: UDP
 * broadcast discovery, receiving replies, or a TCP query or install command whose line replies are
 * read back. With an http or https uri it posts a form request to list, check or install updates.
 * onPreExecute fills in defaults and prepares the views, doInBackground does the network work, and
 * publishProgress codes drive onProgressUpdate, which edits the shared statusText. parseUpdates
 * turns text replies into UpdateInfo records, which go to the live UpdateManager or, without one,
 * into static lists and an update notification.
 */
package com.jalraren.mobile;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;
import androidx.emoji2.text.l_2;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalraren.mobile.UIElements.DonutProgress;
import com.jalraren.mobileapp.R;

import app.action.AppState;
import app.action.LayoutInfo;
import app.action.LogFormatter;
import app.device2.Device;
import app.logging.LogHandler;
import resources.ResourceColors;
import app.core.AppHelper;
import app.tasks.DispatchTask;
import app.device.Charsets;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;

public final class UpdateTask extends AsyncTask {
  
  // Fields
  public WeakReference<UpdateManager> managerRef = new WeakReference<>(null);
  // Task result
  public boolean succeeded = true;
  // The following params are supplied by the requester
  public Uri uri = null;
  /**
   * String command that selects the branch in both onPreExecute and doInBackground; onPreExecute
   * may set it to "LIST" when empty, or to null when no project hash can be found.
   */
  public String action = null;
  public String projectHash = null;
  public String deviceId = null;
  public String passwordHash = null;
  /**
   * The record being queried or installed on the device paths and by INSTALL; its address is the
   * TCP target and its view gets the progress ring.
   */
  public UpdateInfo update = null;
  //
  public final StringBuilder statusText = new StringBuilder();
  /**
   * Used by the discovery branch to send and by the receive branch to read, so a receive task must
   * have this set before it runs; closing it ends the receive loop with an IOException.
   */
  public DatagramSocket broadcastSocket = null;
  /**
   * Static set of device sockets currently open across all tasks; every add and remove
   * synchronizes on the set itself.
   */
  public static final HashSet openSockets = new HashSet<>();
  
  
  // Constructor
  public UpdateTask(UpdateManager manager) {
    // Only the weak reference is kept; the remaining request fields are set by the caller before
    // execute.
    this.managerRef = new WeakReference<>(manager);
  }

  // Helper
  public final void readResponse(Socket con, boolean ui) throws IOException {
    // Read the response
    final DataInputStream dataIn = new DataInputStream(con.getInputStream());
    
    try {
      // Fetched once up front; it may already be null, in which case the progress ring is never
      // updated.
      final UpdateManager manager = getManager();
      
      final String updateInfo = "Updating " + update.name;
      
      // Show in status
      if (ui) {
        publishProgress(0, updateInfo);
      }
      
      boolean wait = true;
      // A single buffer reused for every chunk; a chunk never grows past its length.
      final byte[] buf = new byte[1500];
    
      while (wait) {
        // Reset per chunk; 1 accounts for the byte already taken by readByte.
        int cnt = 1;
        try {
          buf[0] = dataIn.readByte();
          // Cleared only once, after the first byte of the reply, so the caller's timeout applies
          // only to the wait for the device's first answer.
          if (con.getSoTimeout() != 0) {
            con.setSoTimeout(0);
          }
          
          // A bare CR or LF left from a previous line is skipped so a chunk never starts empty.
          if (buf[0] == (byte) 0x0D || buf[0] == (byte) 0x0A) {
            LogHandler.logWarning("Orvex - HUP", "First byte was termination char!!");
            continue;
          }
          
          // Read first part
          cnt = 1 + dataIn.read(buf, 1, 1459);
          if (cnt == 0) {
            throw new EOFException();
          }
          
          // Read reposnse
          if (buf[cnt - 1] != (byte) 0x0A) {
            // Read rest of response
            do {
              // When the buffer is nearly full before an LF arrives, cnt is walked back to the
              // index of the last LF, so only whole lines before it are parsed; with no LF at all
              // cnt reaches 0 and the chunk is skipped.
              if (cnt >= buf.length - 1) {
                // Buffer full: cut back to the last complete line
                for (int i = cnt; i > 0; i--) {
                  cnt = i - 1;
                  if (buf[cnt] == 10) {
                    break;
                  }
                }
                
                break;
              }
              
              // Byte-by-byte until the chunk ends in LF, so each parsed chunk holds complete
              // lines.
              buf[cnt] = dataIn.readByte();
              cnt++;
            } while (buf[cnt - 1] != (byte) 0x0A);
          }
          
        } catch (IOException e) {
          if (e instanceof SocketTimeoutException) {
            publishProgress(2, "Connection timeout");
          } else {
            publishProgress(2, "Connection lost");
          }
          throw e;
        }
        
        // Handle response
        if (cnt > 0) {
          // A chunk may hold several lines; index walks forward through it so that each PROGRESS
          // line is handled in order.
          final String result = new String(buf, 0, cnt);
          
          int index = 0;
          while (index != -1) {
            final int progressIndex = result.indexOf("PROGRESS='", index);
            if (progressIndex != -1) {
              index = progressIndex + 10;      // "PROGRESS='".length
              // The value runs from after the opening quote to the "'\r\n" terminator; for
              // "PROGRESS='42'\r\n" index is 10 and the substring is "42", giving " - 42%".
              final int progress = Integer.parseInt(result.substring(index, result.indexOf("'\r\n", index)));
              final String progStr = " - " + progress + "%";
              LogHandler.logWarning("Device update", updateInfo + progStr);
              
              // Update progressbar in listview item
              if (manager != null && manager.listShown) {
                // Code 4 drives the ring in the list row, and only while the list is visible.
                publishProgress(4, progress);
              }
    
              // Update text
              publishProgress(1, updateInfo, progStr);
              // Goes back to look for a further PROGRESS after this one; once none is left, the
              // same index is used to search for OK or ERROR.
              continue;
            }
            // OK ends the wait loop and the method returns normally.
            if (result.indexOf("OK\r\n", index) != -1) {
              LogHandler.logWarning("Device update", "Device Update Complete");
              publishProgress(1, updateInfo, " - OK");
              wait = false;
              break;
            }
            // When no ERROR follows either, index becomes -1, the inner loop ends and the next
            // chunk is read.
            index = result.indexOf("ERROR", index);
            if (index != -1) {
              index += 5;
              if (result.indexOf("\r\n", index) != -1) {
                String errorDetail = "Failed";
                // An optional quoted detail after ERROR, as in ERROR='text', replaces the default
                // "Failed" shown and logged.
                int i2 = result.indexOf("='", index);
                if (i2 != -1) {
                  i2 += 2;
                  errorDetail = result.substring(i2, result.indexOf("'", i2));
                }
                
                LogHandler.logWarning("Device update", errorDetail);
                publishProgress(1, updateInfo, " - " + errorDetail);
                wait = false;
                break;
              }
            }
          }
        }
      }
    } finally {
      // Close input stream
      try {
        dataIn.close();
      } catch (IOException e) {
      }
    }
  }
  
  /**
   * Opens a TCP connection to update.address on port 17056 with Nagle disabled; returns null on
   * any failure after closing the socket, and on success the caller owns the socket and must close
   * it.
   */
  public final Socket connect() {
    final Socket con = new Socket();
    
    try {
      // Zero means no read timeout; callers set their own timeout after connecting.
      con.setSoTimeout(0);
      con.connect(new InetSocketAddress(update.address, 17056));
      con.setTcpNoDelay(true);
      
      if (!con.isConnected()) {
        con.close();
        return null;
      }
    } catch (IOException e) {
      LogHandler.logDebug("Orvex OUC", e.getMessage());
      try {
        con.close();
      } catch (IOException ioEx) {
      }
      return null;
    }
    
    return con;
  }
  
  /**
   * Connects, sends nothing, and reads the device's unsolicited reply with a 5 second limit for
   * the first byte; the socket sits in openSockets only while open and is always closed and
   * removed in finally.
   */
  public final void queryDevice() {
    // Connect and disconnect quickly
    final Socket con = connect();
    if (con != null) {
      synchronized (openSockets) {
        openSockets.add(con);
      }
      try {
        con.setSoTimeout(5000);
        // ui false skips the opening "Updating" line; progress, OK and ERROR lines are still
        // posted.
        readResponse(con, false);
      } catch (IOException e) {
        LogHandler.logWarning("Orvex - QDU", e.getMessage());
      } finally {
        try {
          con.close();
        } catch (IOException e) {
        }
        synchronized (openSockets) {
          openSockets.remove(con);
        }
      }
    }
  }
  
  /**
   * POSTs func=check with the project hash and device id and hands a 200 body to parseUpdates with
   * no sender address, so results are treated as server results, not device replies. 404 is
   * treated as no update and is not a failure; any other status, or an error reading the response,
   * clears succeeded.
   */
  public final void checkUpdate(HttpURLConnection con) throws IOException {
    // Without both values no request is sent at all and succeeded stays true.
    if (projectHash == null || deviceId == null) {
      // projecthash and deviceid needed!
      return;
    }
    
    con.setDoOutput(true);
    final String postData = "func=check&projecthash=" + projectHash + "&device=" + deviceId;
    con.addRequestProperty("Content-Type", "application/x-www-form-urlencoded");
    con.addRequestProperty("Accept-Encoding", "identity");
    // The body size is fixed before the output stream is opened, so the bytes written next must
    // match this length.
    con.setFixedLengthStreamingMode(postData.length());
    final OutputStream out = new BufferedOutputStream(con.getOutputStream());
    out.write(postData.getBytes());
    out.flush();
    try {
      final int code = con.getResponseCode();
      switch (code) {
      case HttpURLConnection.HTTP_OK:
        final ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // The whole body is buffered first because parseUpdates works on a complete byte array.
        AppHelper.copyStream(con.getInputStream(), buf);
        parseUpdates(buf.toByteArray(), null);
        break;
      case HttpURLConnection.HTTP_NOT_FOUND:
        break;
      default:
        LogHandler.logWarning("Remote Update", "check http_code: " + code);
        succeeded = false;
        break;
      }
    } catch (IOException e) {
      e.printStackTrace();
      succeeded = false;
    }
  }
  
  /**
   * POSTs func=list for the project hash, asking for mobile app entries including custom firmware,
   * and parses any non-empty 200 body. Afterwards it counts down the shared pending-request
   * counter when the manager wants to close on no results.
   */
  public final void listUpdates(HttpURLConnection con) throws IOException {
    con.setDoOutput(true);
    final String postData = "func=list&projecthash=" + projectHash + "&type=MobileApp&include_custom_firmware";
    con.addRequestProperty("Content-Type", "application/x-www-form-urlencoded");
    con.addRequestProperty("Accept-Encoding", "identity");
    con.setFixedLengthStreamingMode(postData.length());
    final OutputStream out = new BufferedOutputStream(con.getOutputStream());
    out.write(postData.getBytes());
    out.flush();
    try {
      final int code = con.getResponseCode();
      switch (code) {
      case HttpURLConnection.HTTP_OK:
        final ByteArrayOutputStream buf = new ByteArrayOutputStream();
        AppHelper.copyStream(con.getInputStream(), buf);
        // Check for data
        if (buf.size() > 0) {
          parseUpdates(buf.toByteArray(), null);
        }
        break;
      case HttpURLConnection.HTTP_NOT_FOUND:
        break;
      default:
        LogHandler.logWarning("Remote Update", "list http_code: " + code);
        succeeded = false;
        break;
      }
    } catch (IOException e) {
      e.printStackTrace();
      succeeded = false;
    }
    
    // Count down pending list requests
    final UpdateManager manager = getManager();
    // Reached after the response is handled or a response read error is caught, so each list
    // request that gets this far counts down once.
    if (manager != null && manager.closeIfNoResults) {
      synchronized (JalrarenHelper.class) {
        // The counter is shared by all list tasks and guarded by the JalrarenHelper class lock;
        // only the request that takes it to exactly 0 posts the DispatchTask to the UI thread.
        if (--JalrarenHelper.pendingRequests == 0) {
          manager.runOnUiThread(new DispatchTask(manager, 11));
        }
      }
    }
  }

  /**
   * POSTs func=install with the project hash, device id and password hash; on 200 the response
   * stream is handed to the comms manager, and this thread polls its transfer stats until it
   * finishes. 401 is shown as a wrong password, while 404 and other codes only log and clear
   * succeeded.
   */
  public final void installLayout(HttpURLConnection con) throws IOException {
    // Send data
    con.setDoOutput(true);
    final String postData = "func=install&projecthash=" + projectHash + "&device=" + deviceId + "&passwordhash=" + passwordHash;
    con.addRequestProperty("Content-Type", "application/x-www-form-urlencoded");
    con.setFixedLengthStreamingMode(postData.length());
    final OutputStream out = new BufferedOutputStream(con.getOutputStream());
    out.write(postData.getBytes());
    out.flush();
    
    publishProgress(0, "Installing layout");
    LogHandler.logWarning("Remote Update", "Installing layout");
    
    try {
      final int code = con.getResponseCode();
      switch (code) {
      case HttpURLConnection.HTTP_OK:
        final UpdateManager manager = getManager();
        // Without a manager the stream is never handed over and the method returns without marking
        // failure.
        if (manager == null) {
          return;
        }
        
        JalrarenHelper.CommsManager.startReceiving(manager, con.getInputStream(), deviceId);
        
        int progCount = 0;
        int prevProgress = 0;
        int progress = 0;
        
        while (true) {
          final JalrarenHelper.CommsManager.CommsThread active = JalrarenHelper.CommsManager.commsThread;
          // The loop ends when the comms thread is gone or its input stream has been cleared,
          // which is taken as the transfer being finished.
          if (active == null || active.is == null) {
            break;
          }
          
          // Avoid pinning CPU
          final Thread commsThread = JalrarenHelper.CommsManager.commsThread;
          if (commsThread != null) {
            try {
              // Waits at most 50 ms per pass; join also returns at once when the thread ends, so
              // the loop notices completion quickly.
              commsThread.join(50);
            } catch (InterruptedException e) {
            }
          }
          
          final long[] progressData = JalrarenHelper.CommsManager.getTransferStats();
          if (progressData[1] > 0) {
            // Percent of bytes received so far; 3,000 of 12,000 gives 300,000 / 12,000 = 25. With
            // a zero total the previous value is kept.
            progress = (int) (((double) (progressData[0] * 100)) / ((double) progressData[1]));
          }
          // Avoid spamming UI
          if (++progCount >= 10 || progress != prevProgress) {
            publishProgress(1, "Installing layout", " - " + progress + "%");
            
            if (manager.listShown) {
              publishProgress(4, progress);
            } else {
              // With the list hidden, code 3 appends a dot without a newline as a plain activity
              // indicator.
              publishProgress(3, ".");
            }
            
            progCount = 0;
            prevProgress = progress;
          }
        }
        
        publishProgress(1, "Installing layout", " - OK");
        
        // Update progress
        Thread.sleep(500);
        
        break;
      case HttpURLConnection.HTTP_NOT_FOUND:
        LogHandler.logWarning("Remote Update", "Error! File not found");
        succeeded = false;
        return;
      case HttpURLConnection.HTTP_UNAUTHORIZED:
        LogHandler.logWarning("Remote Update", "Incorrect password");
        // Code 0 adds the reason as its own line; the code 2 call after it rewrites the installing
        // line's suffix and then clears statusText once it has been shown.
        publishProgress(0, "Wrong password");
        publishProgress(2, "Installing layout", " - Failed");
        succeeded = false;
        return;
      default:
        LogHandler.logWarning("Remote Update", "Error! http_code " + code);
        succeeded = false;
        break;
      }
    } catch (IOException e) {
      e.printStackTrace();
      publishProgress(2, "Installing layout", " - Failed");
      succeeded = false;
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
  }

  /**
   * Both commands go in one datagram, each ending in CRLF; the same bytes are sent to the general
   * and the directed broadcast addresses.
   */
  public static final byte[] GET_UPDATE_REQUEST = "GET_UPDATE\r\nGET_PROJECTUPDATE\r\n".getBytes();
  public static final byte[] INSTALL_UPDATE_REQUEST = "INSTALL_UPDATE\r\n".getBytes();
  public static final byte[] INSTALL_PROJECTBUNDLE_REQUEST = "INSTALL_PROJECTBUNDLE\r\n".getBytes();
  
  @Override
  public final Object doInBackground(Object[] params) {
    if (action == null) {
      return null;
    }
    
    if (uri == null) {
      // Internal
      int action = -1;
      if ("SEND_GETUPDATE".equals(this.action)) {
        action = 0;     // Discover
      } else if ("RECV_GETUPDATE".equals(this.action)) {
        action = 1;     // Receive
      } else if ("SEND_INSTALLUPDATE".equals(this.action)) {
        action = 3;     // Install
      } else if ("QUERY_DEVICE".equals(this.action)) {
        action = 2;     // Query device
      }
      
      switch (action) {
      case 0:
        // Discover
        try {
          // On a SocketException here or from setBroadcast the sends are skipped, but the 10
          // second wait below still runs and broadcastSocket may stay null.
          broadcastSocket = new DatagramSocket();
          broadcastSocket.setBroadcast(true);
          final Handler handler = new Handler(Looper.getMainLooper());
          // Posted to the main thread after the socket exists.
          handler.post(new l_2(this, 8));
          
          // Four rounds two seconds apart; with the 10 second wait after, the socket stays open
          // for about 18 seconds for replies to arrive.
          for (int i = 0; i < 4; i++) {
            try {
              final InetAddress bcastAd = InetAddress.getByName("255.255.255.255");
              final DatagramPacket packet = new DatagramPacket(GET_UPDATE_REQUEST, GET_UPDATE_REQUEST.length, bcastAd, 17056);
              broadcastSocket.send(packet);
            } catch (IOException e) {
              // Try directed broadcasts if general fails
              try {
                // Fallback when the limited broadcast send fails: each up, non-loopback
                // interface's own broadcast address gets the request, and a failure on one address
                // does not stop the others.
                final Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
                while (interfaces.hasMoreElements()) {
                  final NetworkInterface networkInterface = interfaces.nextElement();
                  if (networkInterface.isLoopback() || !networkInterface.isUp()) {
                    continue;   // Don't want to broadcast to the loopback interface
                  }
                  final Iterator<InterfaceAddress> iterator = networkInterface.getInterfaceAddresses().iterator();
                  while (iterator.hasNext()) {
                    final InetAddress bcastAd = iterator.next().getBroadcast();
                    if (bcastAd != null) {
                      try {
                        final DatagramPacket packet = new DatagramPacket(GET_UPDATE_REQUEST, GET_UPDATE_REQUEST.length, bcastAd, 17056);
                        broadcastSocket.send(packet);
                      } catch (IOException ex) {
                      }
                    }
                  }
                }
              } catch (IOException ex) {
              }
            }
            // Sleep a bit
            try {
              Thread.sleep(2000);
            } catch (InterruptedException e) {
              // Interruption ends the send rounds early but still falls through to the final wait
              // and close.
              break;
            }
          }
        } catch (SocketException e) {
        }
        // Sleep for additional 10s
        try {
          Thread.sleep(10000);
        } catch (InterruptedException e) {
        }
        // Close socket to signal the receiver
        if (broadcastSocket != null) {
          // Closing ends the receive loop reading this socket, because its blocked receive throws.
          broadcastSocket.close();
        }
        break;
      case 1: // Receive
        // Read responses_
        try {
          while (true) {
            // A fresh 1460-byte buffer per datagram, and the sender's address is passed along so
            // the reply is routed as a device reply in parseUpdates.
            final byte[] responseBuf = new byte[1460];
            final DatagramPacket packet = new DatagramPacket(responseBuf, responseBuf.length);
            // Blocks until a datagram arrives; the IOException raised when the socket is closed is
            // the only way out of this loop.
            broadcastSocket.receive(packet);
            parseUpdates(packet.getData(), packet.getAddress());
          }
        } catch (IOException e) {
        }
        break;
      case 2:
        // Connect and disconnect quickly
        queryDevice();
        break;
      case 3:
        // Connect
        final Socket con = connect();
        if (con == null) {
          break;
        }
        synchronized (openSockets) {
          openSockets.add(con);
        }
        LogFormatter.log(update);
        DataOutputStream dataOut = null;
        try {
          // Thirty seconds for the device's first reply byte; readResponse clears the timeout
          // after that.
          con.setSoTimeout(30000);
          dataOut = new DataOutputStream(con.getOutputStream());
          // Firmware updates use INSTALL_BUNDLE with the URL when one is known and INSTALL_UPDATE
          // otherwise; project updates use INSTALL_PROJECTBUNDLE.
          if (update.isUpdate) {
            if (update.url == null) {
              dataOut.write(INSTALL_UPDATE_REQUEST, 0, INSTALL_UPDATE_REQUEST.length);
            } else {
              final byte[] b = ("INSTALL_BUNDLE " + update.url + "\r\n").getBytes();
              dataOut.write(b, 0, b.length);
            }
          } else {
            // Send command
            dataOut.write(INSTALL_PROJECTBUNDLE_REQUEST, 0, INSTALL_PROJECTBUNDLE_REQUEST.length);
          }
          dataOut.flush();
          // ui true posts the "Updating name" line first so the later progress suffixes have a
          // line to attach to.
          readResponse(con, true);
        } catch (IOException e) {
          LogHandler.logWarning("UpdateTask", e.getMessage());
        } finally {
          if (dataOut != null) {
            try {
              dataOut.close();
            } catch (IOException e) {
            }
          }
          try {
            con.close();
          } catch (IOException e) {
          }
          synchronized (openSockets) {
            openSockets.remove(con);
          }
        }
        break;
      }
      return null;
    }
    
    final String scheme = uri.getScheme();
    // Opaque URIs and any scheme other than http or https are ignored without marking failure.
    if (uri.isOpaque() || scheme == null || !(scheme.equals("http") || scheme.equals("https"))) {
      return null;
    }
    
    // Connect
    HttpURLConnection con = null;
    try {
      con = (HttpURLConnection) new URL(uri.toString()).openConnection();
      // Five seconds to connect and 30 seconds per read; a timeout from either lands in the
      // SocketTimeoutException branch.
      con.setConnectTimeout(5000);
      con.setReadTimeout(30000);
      con.setRequestProperty("User-Agent", "YOUR_USER_AGENT_TOKEN");
      // An action other than LIST, CHECK or INSTALL opens the connection but sends nothing.
      if ("LIST".equals(action)) {
        listUpdates(con);
      } else if ("CHECK".equals(action)) {
        checkUpdate(con);
      } else if ("INSTALL".equals(action)) {
        installLayout(con);
      }
    } catch (MalformedURLException e) {
      e.printStackTrace();
      publishProgress(0, "MUE Failed to download update package");
      succeeded = false;
    } catch (SocketTimeoutException e) {
      LogHandler.logWarning("Remote Update", "Connection or read timeout");
      publishProgress(0, "STE Failed to download update package ");
      succeeded = false;
    } catch (IOException e) {
      e.printStackTrace();
      publishProgress(0, "IOE Failed to download update package ");
      succeeded = false;
    } finally {
      // The connection is released whatever the outcome, including an early return from
      // installLayout.
      if (con != null) {
        con.disconnect();
      }
    }
    
    return null;
  }
  
  @Override
  public final void onPreExecute() {
    if (action == null || action.length() == 0) {
      action = "LIST";
      // Retrieve project hash from session
      final AppState session = JalrarenHelper.session;
      final LayoutInfo layout = session != null ? session.sessionHandle : null;
      if (layout != null) {
        // When the layout has a device guid, the hash is SHA-256 of the project guid bytes as
        // uppercase hex: 32 digest bytes give 64 characters, two per byte.
        if (layout.deviceGuid != null) {
          // Hash layout
          final byte[] data = layout.projectGuid;
          // Create hash from data
          try {
            final MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(data);
            final byte[] hash = digest.digest();
            // Convert to hex string
            final StringBuilder sb = new StringBuilder(64);
            for (byte b : hash) {
              // The high nibble comes first, so a byte 0x3A appends "3A".
              sb.append("0123456789ABCDEF".charAt((b & 0xf0) >> 4))
              .append("0123456789ABCDEF".charAt((b & 0x0f)));
            }
            projectHash = sb.toString();
          } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
          }
        } else {
          String firmwareHash = null;
          String dataProvider = null;
          // Among labelled devices, type 6 wins at once; otherwise the last type 7 label is used,
          // and failing that the first label of any other type.
          for (Device device : session.devices) {
            if (device.label == null) {
              continue;
            }
            if (device.deviceType == 6) {
              projectHash = device.label;
              break;
            }
            if (device.deviceType == 7) {
              dataProvider = device.label;
            } else if (firmwareHash == null) {
              firmwareHash = device.label;
            }
          }
          if (projectHash == null) {
            projectHash = dataProvider != null ? dataProvider : firmwareHash;
          }
        }
      } else {
        // Load from version file
        final String[][] versionInfo = JalrarenHelper.loadVersionInfo();
        // Column 3 of the first version entry that has one; null rows are skipped.
        for (String[] installed : versionInfo) {
          if (installed == null || installed[3] == null) {
            continue;
          }
          
          projectHash = installed[3];
          break;
        }
      }
      
      if (projectHash == null) {
        // With no hash there is nothing to request: doInBackground returns at once and
        // onPostExecute just shows the list.
        action = null;
        return;
      }
    }
    
    UpdateManager act = getManager();
    if (act == null) {
      return;
    }
    
    if ("CHECK".equals(action)) {
      // Each slot keeps its own update file under baseDir followed by the slot number.
      for (int slot = 0; slot < JalrarenHelper.uploadSlots; slot++) {
        final File updateFile = new File(JalrarenHelper.baseDir + slot + "/update");
        String updateLine = null;
        if (updateFile.exists()) {
          FileInputStream inputFile = null;
          BufferedReader reader = null;
          try {
            inputFile = new FileInputStream(updateFile);
            reader = new BufferedReader(new InputStreamReader(inputFile, Charsets.DEFAULT));
              
            // Read three lines, plus an optional fourth
            String line1 = reader.readLine();
            String line2 = null;
            String line3 = null;
            String line4 = null;
            if (line1 != null) {
              // readLine strips line ends, so CRLF is put back to match the separator the
              // UpdateInfo string constructor splits on.
              line1 += "\r\n";
              if ((line2 = reader.readLine()) != null) {
                line2 += "\r\n";
                if ((line3 = reader.readLine()) != null) {
                  line3 += "\r\n";
                  line4 = reader.readLine();
                }
              }
            }
              
            if (line1 != null && line2 != null && line3 != null) {
              updateLine = line1 + line2 + line3 + (line4 != null ? line4 : "");
            }
          } catch (FileNotFoundException e) {
          } catch (IOException e) {
            e.printStackTrace();
          } finally {
            if (reader != null) {
              try {
                reader.close();
              } catch (IOException e) {
                e.printStackTrace();
              }
            }
            if (inputFile != null) {
              try {
                inputFile.close();
              } catch (IOException e) {
                e.printStackTrace();
              }
            }
          }
        }
        if (updateLine != null) {
          // Construct UpdateInfo object from lines
          UpdateInfo update = new UpdateInfo(updateLine);
          // The slot is not in the file and is restored from the loop index.
          update.slot = (byte) slot;
          // Update list on UI thread
          act.updateItemOnUiThread(update, 1);
        }
      }
    } else if ("INSTALL".equals(action) || "SEND_INSTALLUPDATE".equals(action)) {
      // Set progress view
      update.inProgress = true;
      final View view = act.getViewForItem(update);
      if (view != null) {
        final DonutProgress progressPB = (DonutProgress) view.findViewById(R.id.update_manager_list_progress);
        final TextView statusTV = (TextView) view.findViewById(R.id.update_manager_list_detail);
  
        progressPB.setShowText(false);
        
        // An indeterminate spin: progress sweeps 0 to 100 while the start angle turns a full
        // circle every 1.5 s, repeating until code 4 cancels it.
        ObjectAnimator progressAnimator = ObjectAnimator.ofPropertyValuesHolder(progressPB, PropertyValuesHolder.ofInt("progress", 0, 100),
            PropertyValuesHolder.ofInt("startingDegree", 0, 360));
        progressAnimator.setDuration(1500);
        progressAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        progressAnimator.start();
        // Stored on the view so that progress code 4 can find and cancel it when a real percentage
        // arrives.
        progressPB.setObjectAnimator(progressAnimator);
        
        progressPB.setVisibility(View.VISIBLE);
        statusTV.setVisibility(View.INVISIBLE);
      }
    }
  }
  
  @Override
  public final void onProgressUpdate(Object... values) {
    // Process command
    if (values.length > 1) {
      final Integer progressAction = (Integer) values[0];
      switch (progressAction.intValue()) {
      case 0:
        // Append text
        statusText.append(values[1]);
        // Append newline
        statusText.append("\r\n");
        break;
      case 1:
      case 2:
        // Update text
        if (values.length > 2) {
          final String previousText = (String) values[1];
          final int found = statusText.indexOf(previousText);
          if (found != -1) {
            // The replaced span starts right after the prefix; with "Updating X - 10%\r\n" and
            // prefix "Updating X", " - 10%" becomes the new suffix.
            final int replaceStart = previousText.length() + found;
            final int replaceEnd = statusText.indexOf("\r\n", replaceStart);
            // Without a CRLF after the prefix, as after a code 3 dot, nothing is replaced.
            if (replaceEnd != -1) {
              // Replace text
              statusText.replace(replaceStart, replaceEnd, (String) values[2]);
            }
          } else {
            // Append previous and current text
            statusText.append(previousText);
            statusText.append(values[2]);
            statusText.append("\r\n");
          }
        } else if (progressAction.intValue() == 2) {
          // The single-value form of code 2 discards all earlier lines and keeps only this
          // message.
          statusText.replace(0, statusText.length(), (String) values[1]);
          statusText.append("\r\n");
        }
        break;
      case 3:
        // Append text
        statusText.append(values[1]);
        break;
      case 4:
        // Update progressbar
        final UpdateManager act = getManager();
        if (act != null) {
          final View view = act.getViewForItem(update);
          if (view != null) {
            final DonutProgress progressPB = (DonutProgress) view.findViewById(R.id.update_manager_list_progress);
            // A real percentage turns on the ring's text and stops the spin animation started in
            // onPreExecute.
            progressPB.setShowText(true);
            if (progressPB.getObjectAnimator() != null) {
              progressPB.getObjectAnimator().cancel();
            }
            progressPB.setProgress((Integer) values[1]);
          }
        }
        break;
      }
      
      final UpdateManager act = getManager();
      if (act != null) {
        final TextView statusTV = (TextView) act.findViewById(R.id.status_text);
        // While the list is visible, or another item is selected, the shared status view is
        // cleared instead of showing this task's text.
        if (act.listShown || act.selectedItem != update) {
          statusTV.setText("");
        } else {
          statusTV.setText(statusText);
          act.findViewById(R.id.statusArea).setVisibility(View.VISIBLE);
        }
      }
        
      // Clear status text once an error message has been shown
      if (progressAction.intValue() == 2) {
        // After an error has been displayed the buffer starts empty, so later messages are not
        // appended to the old lines.
        statusText.delete(0, statusText.length());
      }
    }
  }

  @Override
  public final void onPostExecute(Object result) {
    final UpdateManager manager = getManager();
    if (manager != null) {
      if (action == null) {
        manager.showList();
      } else {
        // The accumulated status text is logged for every action that reached the network stage.
        LogHandler.logWarning("UpdateTask", statusText.toString());
        
        if ("LIST".equals(action) || "CHECK".equals(action)) {
          manager.showList();
        } else if ("INSTALL".equals(action)) {
          ((Button) manager.findViewById(R.id.button_install)).setVisibility(View.VISIBLE);
          update.inProgress = false;
          
          final View view = manager.getViewForItem(update);
          if (view != null) {
            final DonutProgress progressPB = (DonutProgress) view.findViewById(R.id.update_manager_list_progress);
            final TextView statusTV = (TextView) view.findViewById(R.id.update_manager_list_detail);
            progressPB.setVisibility(View.INVISIBLE);
            statusTV.setVisibility(View.VISIBLE);
          }
        } else if ("SEND_INSTALLUPDATE".equals(action)) {
          update.inProgress = false;
          final View view = manager.getViewForItem(update);
          if (view != null) {
            final DonutProgress progressPB = (DonutProgress) view.findViewById(R.id.update_manager_list_progress);
            final TextView statusTV = (TextView) view.findViewById(R.id.update_manager_list_detail);
            progressPB.setVisibility(View.INVISIBLE);
            statusTV.setVisibility(View.VISIBLE);
          }
        } else if ("QUERY_DEVICE".equals(action)) {
          update.inProgress = false;
          final View view = manager.getViewForItem(update);
          if (view != null) {
            final DonutProgress progressPB = (DonutProgress) view.findViewById(R.id.update_manager_list_progress);
            final TextView statusTV = (TextView) view.findViewById(R.id.update_manager_list_detail);
            progressPB.setVisibility(View.INVISIBLE);
            statusTV.setVisibility(View.VISIBLE);
          }
        }
      }
    }
    
    if (!succeeded) {
      LogHandler.logWarning("Remote Update", "Task failed");
    }
  }

  // Helpers
  public final void parseUpdates(byte[] responseBuf, InetAddress from) {
    // Parse responses
    try {
      final UpdateManager act = getManager();
      final String response = new String(responseBuf, Charsets.DEFAULT);
      for (String msg : JalrarenHelper.splitString(response, "\r\n\r\n", 32)) {
        final UpdateInfo update = new UpdateInfo();
        update.address = from;
        boolean devices = false;
        int index;
        int section;
        // PROJECTUPDATE must be tested before UPDATE because "UPDATE" also occurs inside
        // "PROJECTUPDATE".
        int start = msg.indexOf("PROJECTUPDATE");
        if (start != -1) {
          // indexOf returns -1 when the key is absent, so -1 + 8 gives 7; index != 7 therefore
          // means the key was found, and the same pattern holds for each length below.
          index = msg.indexOf("DEVICE='", start) + 8;
          if (index != 7) {
            update.guid = msg.substring(index, msg.indexOf("'", index));
          }
          index = msg.indexOf("NAME='", start) + 6;
          if (index != 5) {
            update.name = msg.substring(index, msg.indexOf("'", index));
          }
          index = msg.indexOf("TYPE='", start) + 6;
          if (index != 5) {
            update.type = msg.substring(index, msg.indexOf("'", index));
          }
          
          // Version keys are searched from the section header onward, so the VERSION and INSTALLED
          // blocks reuse the same key names without clashing.
          section = msg.indexOf("\r\nVERSION");
          if (section != -1) {
            index = msg.indexOf("MAJOR='", section) + 7;
            if (index != 6) {
              update.versionMajor = Integer.parseInt(msg.substring(index, msg.indexOf("'", index)));
            }
            index = msg.indexOf("MINOR='", section) + 7;
            if (index != 6) {
              update.versionMinor = Integer.parseInt(msg.substring(index, msg.indexOf("'", index)));
            }
            index = msg.indexOf("MICRO='", section) + 7;
            if (index != 6) {
              update.versionMicro = Integer.parseInt(msg.substring(index, msg.indexOf("'", index)));
            }
            index = msg.indexOf("BETA='", section) + 6;
            if (index != 5) {
              update.versionBeta = Integer.parseInt(msg.substring(index, msg.indexOf("'", index)));
            }
          }
          section = msg.indexOf("\r\nINSTALLED");
          if (section != -1) {
            index = msg.indexOf("MAJOR='", section) + 7;
            if (index != 6) {
              update.installedMajor = Integer.parseInt(msg.substring(index, msg.indexOf("'", index)));
            }
            index = msg.indexOf("MINOR='", section) + 7;
            if (index != 6) {
              update.installedMinor = Integer.parseInt(msg.substring(index, msg.indexOf("'", index)));
            }
            index = msg.indexOf("MICRO='", section) + 7;
            if (index != 6) {
              update.installedMicro = Integer.parseInt(msg.substring(index, msg.indexOf("'", index)));
            }
            index = msg.indexOf("BETA='", section) + 6;
            if (index != 5) {
              update.installedBeta = Integer.parseInt(msg.substring(index, msg.indexOf("'", index)));
            }
          }
          
          // Project update
          devices = true;
        } else if ((start = msg.indexOf("UPDATE")) != -1) {
          update.isUpdate = true;
          index = msg.indexOf("DEVICE='", start) + 8;
          if (index != 7) {
            update.type = msg.substring(index, msg.indexOf("'", index));
            // Fix obsolete AXSTR4 device type
            if ("AXSTR4".equals(update.type)) {
              update.type = "AXMINI4";
            }
          }
          index = msg.indexOf("GUID='", start) + 6;
          if (index != 5) {
            update.guid = msg.substring(index, msg.indexOf("'", index));
            // Retrieve device address from session
            final AppState session = JalrarenHelper.session;
            // A session device with a matching guid supplies the address, replacing the sender
            // address for this entry.
            if (session != null) {
              for (Device device : session.devices) {
                if (update.guid.equals(device.guid)) {
                  update.address = device.address;
                  break;
                }
              }
            }
          }
          index = msg.indexOf("NAME='", start) + 6;
          if (index != 5) {
            update.name = msg.substring(index, msg.indexOf("'", index));
          }
          index = msg.indexOf("URL='", start) + 5;
          if (index != 4) {
            update.url = msg.substring(index, msg.indexOf("'", index));
          }
          
          section = msg.indexOf("\r\nVERSION");
          if (section != -1) {
            index = msg.indexOf("MAJOR='", section) + 7;
            if (index != 6) {
              update.versionMajor = Integer.parseInt(msg.substring(index, msg.indexOf("'", index)));
            }
            index = msg.indexOf("MINOR='", section) + 7;
            if (index != 6) {
              update.versionMinor = Integer.parseInt(msg.substring(index, msg.indexOf("'", index)));
            }
            index = msg.indexOf("MICRO='", section) + 7;
            if (index != 6) {
              update.versionMicro = Integer.parseInt(msg.substring(index, msg.indexOf("'", index)));
            }
            index = msg.indexOf("BETA='", section) + 6;
            if (index != 5) {
              update.versionBeta = Integer.parseInt(msg.substring(index, msg.indexOf("'", index)));
            }
          }
          section = msg.indexOf("\r\nINSTALLED");
          if (section != -1) {
            index = msg.indexOf("MAJOR='", section) + 7;
            if (index != 6) {
              update.installedMajor = Integer.parseInt(msg.substring(index, msg.indexOf("'", index)));
            }
            index = msg.indexOf("MINOR='", section) + 7;
            if (index != 6) {
              update.installedMinor = Integer.parseInt(msg.substring(index, msg.indexOf("'", index)));
            }
            index = msg.indexOf("MICRO='", section) + 7;
            if (index != 6) {
              update.installedMicro = Integer.parseInt(msg.substring(index, msg.indexOf("'", index)));
            }
            index = msg.indexOf("BETA='", section) + 6;
            if (index != 5) {
              update.installedBeta = Integer.parseInt(msg.substring(index, msg.indexOf("'", index)));
            }
          }
        } else {
          // Unknown
          continue;
        }
        
        // Fix version
        if (update.versionBeta == 0) {
          // Assume production release
          update.versionBeta = 0xFF;
        }
        // Fix installed version
        if (update.installedBeta == 0) {
          // Assume production release
          update.installedBeta = 0xFF;
        }
        
        if (devices) {
          // A device reply with no live manager is kept in devicesList; remove then add replaces
          // an equal entry, since equals ignores versions, and only an entry that was not there
          // before can raise a notification.
          if (from != null) {
            if (act != null) {
              act.updateItemOnUiThread(update, 2);
            } else {
              final ArrayList list = UpdateManager.devicesList;
              boolean isNewUpdate;
              synchronized (list) {
                isNewUpdate = !list.remove(update);
                list.add(update);
              }
              // Show notification for this update
              if (isNewUpdate) {
                // New update
                final long updateTime = (long) update.versionMajor << 24 | update.versionMinor << 16 | update.versionMicro << 8 | update.versionBeta;
                final long installedTime = (long) update.installedMajor << 24 | update.installedMinor << 16 | update.installedMicro << 8 | update.installedBeta;
                if (updateTime > installedTime) {
                  final Intent intent = new Intent(JalrarenApplication.appContext, UpdateServiceManager.class);
                  intent.putExtra("name", update.name);
                  // Starting the service adds this name to the shared update notification.
                  JalrarenApplication.appContext.startService(intent);
                }
              }
            }
          } else if (act != null) {
            act.updateItemOnUiThread(update, 1);
          } else {
            // Get version and update from version.dat
            final String[][] vi = JalrarenHelper.loadVersionInfo();
            int slot;
            // Searches the version info for the entry whose column 2 matches the guid; the entry's
            // index becomes the slot.
            for (slot = 0; slot < vi.length; ++slot) {
              final String[] entry = vi[slot];
              if (entry != null && update.guid.equals(entry[2])) {
                final String[] version = JalrarenHelper.splitChar(entry[0], '.', 4);
                if (version.length < 4) {
                  // Upgrade from old version.dat format
                  final float f = Float.parseFloat(entry[0]);
                  update.installedMajor = (int) f;
                  update.installedMinor = Math.round((f % 1) * 100);
                } else {
                  update.installedMajor = Integer.parseInt(version[0]);
                  update.installedMinor = Integer.parseInt(version[1]);
                  update.installedMicro = Integer.parseInt(version[2]);
                  update.installedBeta  = Integer.parseInt(version[3]);
                }
                update.slot = (byte) slot;
                break;
              }
            }
            // Fix installed version
            if (update.installedBeta == 0) {
              // Assume production release
              update.installedBeta = 0xFF;
            }
            // Installed 0.0.0 with beta 0xFF packs to exactly 0xFF, meaning no installed version
            // was found; only with a known installed version is a notification considered and the
            // slot's update file written.
            if ((update.installedMajor << 24 | update.installedMinor << 16 | update.installedMicro << 8 | update.installedBeta) != 0xFF) {
              final long updateTime = (long) update.versionMajor << 24 | update.versionMinor << 16 | update.versionMicro << 8 | update.versionBeta;
              final long installedTime = (long) update.installedMajor << 24 | update.installedMinor << 16 | update.installedMicro << 8 | update.installedBeta;
              if (updateTime > installedTime) {
                final Intent intent = new Intent(JalrarenApplication.appContext, UpdateServiceManager.class);
                intent.putExtra("name", update.name);
                JalrarenApplication.appContext.startService(intent);
              }
              
              JalrarenHelper.writeUpdate(slot, update);
            }
            
            final ArrayList list = UpdateManager.layoutsList;
            synchronized (list) {
              list.remove(update);
              list.add(update);
            }
          }
        } else if (update.address != null) {
          final long updateTime = (long) update.versionMajor << 24 | update.versionMinor << 16 | update.versionMicro << 8 | update.versionBeta;
          final long installedTime = (long) update.installedMajor << 24 | update.installedMinor << 16 | update.installedMicro << 8 | update.installedBeta;
          if (updateTime > installedTime) {
            if (act != null) {
              act.updateItemOnUiThread(update, 3);
            } else {
              final ArrayList list = UpdateManager.firmwaresList;
              synchronized (list) {
                if (!list.remove(update)) {
                  final Intent intent = new Intent(JalrarenApplication.appContext, UpdateServiceManager.class);
                  intent.putExtra("name", update.name);
                  JalrarenApplication.appContext.startService(intent);
                }
                list.add(update);
              }
            }
          }
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  /**
   * May return null once the manager has been collected.
   */
  public final UpdateManager getManager() {
    return managerRef.get();
  }
  
  
  /**
   * One available update as shown in the lists. equals and hashCode use only identity fields
   * (kind, slot, guid, url, name, type, address), so list remove-then-add replaces an entry whose
   * versions have changed. A beta of 0xFF stands for a production release, and fresh records
   * default to version 1.0.0 and installed 0.0.0.
   */
  public static final class UpdateInfo {
    public boolean inProgress;      // Update in progress
    public String guid = null;
    public String url = null;
    public String name = null;
    public String type = null;
    public int versionMajor = 1;
    public int versionMinor = 0;
    public int versionMicro = 0;
    public int versionBeta  = 0xFF;
    public int installedMajor = 0;
    public int installedMinor = 0;
    public int installedMicro = 0;
    public int installedBeta  = 0xFF;
    public InetAddress address = null;
    /**
     * True for firmware updates, false for project updates; it selects the install command and the
     * list an entry goes to.
     */
    public boolean isUpdate = false;
    /**
     * Index of the storage slot; part of equality, so the same update in two slots counts as two
     * entries.
     */
    public byte slot = 0;
    
    public UpdateInfo() {
    }
    
    /**
     * Parses the guid, name, version and optional installed lines written by write. Fewer than
     * three lines leaves every default; a two-part version such as "1.2" keeps micro 0, and its
     * beta 0 then becomes 0xFF.
     */
    public UpdateInfo(String infoLines) {
      // Expecting:
      //  - guid + \r\n
      //  - name + \r\n
      //  - version string + \r\n
      //  - [installed string]
      final String[] lines = JalrarenHelper.splitString(infoLines, "\r\n", 4);
      if (lines.length < 3) {
        return; // Malformed lines
      }
      
      guid = lines[0];            // GUID
      name = lines[1];            // Name
      // Every record built from lines is marked as a mobile app entry.
      type = "MobileApp";         // Type
      
      // Version
      final String[] versionParts = JalrarenHelper.splitChar(lines[2], '.', 4);
      if (versionParts.length >= 4) {
        // Four-part version string
        versionMajor = Integer.parseInt(versionParts[0]);
        versionMinor = Integer.parseInt(versionParts[1]);
        versionMicro = Integer.parseInt(versionParts[2]);
        versionBeta  = Integer.parseInt(versionParts[3]);
      } else {
        // Two-part version string
        versionMajor = Integer.parseInt(versionParts[0]);
        versionMinor = Integer.parseInt(versionParts[1]);
      }
      // Fix version
      if (versionBeta == 0) {
        // Assume production release
        versionBeta = 0xFF;
      }
      
      if (lines.length >= 4) {
        // Installed version present
        final String[] installedParts = JalrarenHelper.splitChar(lines[3], '.', 4);
        // The installed line is read as major.minor.micro.beta.
        installedMajor = Integer.parseInt(installedParts[0]);
        installedMinor = Integer.parseInt(installedParts[1]);
        installedMicro = Integer.parseInt(installedParts[2]);
        installedBeta  = Integer.parseInt(installedParts[3]);
        // Fix version
        if (installedBeta == 0) {
          // Assume production release
          installedBeta = 0xFF;
        }
      }
    }

    /**
     * Writes the four-line layout the String constructor reads back; the last line has no trailing
     * CRLF, and type, url, address and slot are not stored.
     */
    public final void write(OutputStream out) throws IOException {
      final String data = guid + "\r\n" + name + "\r\n" +
                    versionMajor + "." + versionMinor + "." + versionMicro + "." + versionBeta + "\r\n" +
                    installedMajor + "." + installedMinor + "." + installedMicro + "." + installedBeta;
      out.write(data.getBytes());
    }

    @Override
    public final boolean equals(Object o) {
      if (o instanceof UpdateInfo) {
        final UpdateInfo u = (UpdateInfo) o;
        // Each reference field compares equal when both are null or equals holds; versions and
        // inProgress are left out on purpose so list updates can find the older entry.
        return (u.isUpdate == this.isUpdate && u.slot == this.slot && (guid == u.guid || guid != null && guid.equals(u.guid)) &&
                  (url == u.url || url != null && url.equals(u.url)) && (name == u.name || name != null && name.equals(u.name)) &&
                  (type == u.type || type != null && type.equals(u.type)) && (address == u.address || address != null && address.equals(u.address)));
      }
      return false;
    }

    @Override
    public final int hashCode() {
      // Uses the same fields as equals, with a constant in place of each null field, so equal
      // records always hash alike.
      return slot * 551 + 14619 + (guid == null ? 123 : guid.hashCode()) + (url == null ? 607 : url.hashCode()) +
              (name == null ? 453 : name.hashCode()) + (type == null ? 673 : type.hashCode()) +
              (address == null ? 983 : address.hashCode()) + (isUpdate ? 17 : 4312);
    }

    @Override
    public final String toString() {
      // Includes type and url lines only when set, so this text does not follow the layout the
      // String constructor reads.
      return (type == null ? "" : type + "\r\n") + guid + "\r\n" + name + "\r\n" +
            (url == null ? "" : url + "\r\n") +
            versionMajor + "." + versionMinor + "." + versionMicro + "." + versionBeta + "\r\n" +
            installedMajor + "." + installedMinor + "." + installedMicro + "." + installedBeta;
    }
  }
  
  
  /**
   * Holds the state of the available-updates notification.
   */
  public static final class UpdateNotifier extends BroadcastReceiver {
    /**
     * Created on the first start command and reused afterwards, so later updates only change the
     * text.
     */
    public NotificationCompat.Builder notificationBuilder;
    public boolean isShowing = false;
    /**
     * Comma-separated names collected across start commands; null until the first name arrives.
     */
    public String updateNames = null;
    public final UpdateServiceManager service;
    public final NotificationManager notificationManager;
    
    
    public UpdateNotifier(UpdateServiceManager service) {
      this.service = service;
      // The service is its context, so the channel and cancelAll act on this app's notifications.
      this.notificationManager = (NotificationManager) this.service.getSystemService(Context.NOTIFICATION_SERVICE);
      // Clear all notifications
      if (this.notificationManager != null) {
        // Notification channels exist from Android 8.0; the "updates" id must match the one given
        // to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          final NotificationChannel channel = new NotificationChannel("updates", "Updates",
              NotificationManager.IMPORTANCE_HIGH);
          channel.setDescription("Available updates notification");
          notificationManager.createNotificationChannel(channel);
        }
        // Any notification left from before starts cleared when the service is created.
        this.notificationManager.cancelAll();
      }
    }
    
    
    @Override
    public final void onReceive(Context context, Intent intent) {
    }
  }
  
  
  /**
   * Started service that keeps one update notification, id 413, listing every update name it has
   * been given; each start adds a name and reposts the notification.
   */
  public static class UpdateServiceManager extends Service {
    public UpdateNotifier notifier;
    
  
    @Override
    public final void onCreate() {
      super.onCreate();
      this.notifier = new UpdateNotifier(this);
      // The local registration uses an empty filter, so it matches no actions; onDestroy undoes
      // it.
      LocalBroadcastManager.getInstance(UpdateServiceManager.this).registerReceiver(this.notifier, new IntentFilter());
    }
    
    @Override
    public final void onDestroy() {
      // The system receiver registration is made only when the notification is first shown, so it
      // is removed only in that state.
      if (this.notifier.isShowing) {
        this.notifier.isShowing = false;
        try {
          this.notifier.notificationManager.cancel(413);
          // unregisterReceiver throws IllegalArgumentException for a receiver that is not
          // registered, which is caught.
          this.notifier.service.unregisterReceiver(this.notifier);
        } catch (IllegalArgumentException e) {
        }
      }
      
      LocalBroadcastManager.getInstance(UpdateServiceManager.this).unregisterReceiver(this.notifier);
      super.onDestroy();
    }
    
    @Override
    public final int onStartCommand(Intent intent, int flags, int startID) {
      final UpdateNotifier notifier = this.notifier;
      // Names accumulate: "A", then "A, B" after a second start.
      final String updateName = intent.getStringExtra("name");
      if (updateName != null) {
        if (notifier.updateNames == null) {
          notifier.updateNames = updateName;
        } else {
          notifier.updateNames = notifier.updateNames + ", " + updateName;
        }
      }
      
      final Notification notification;
      // Set up new message
      if (notifier.isShowing) {
        notifier.notificationBuilder.setContentText("Update available for " + notifier.updateNames);
        notification = notifier.notificationBuilder.build();
      } else {
        // First display: the builder is built once and kept so that later starts only change its
        // text.
        notifier.notificationBuilder = new NotificationCompat.Builder(notifier.service, "updates");
        final Bitmap largeIcon = BitmapFactory.decodeResource(notifier.service.getResources(), R.drawable.ic_launcher);
        final NotificationCompat.Builder builder = notifier.notificationBuilder;
        // Build the notification flags
        builder.setOnlyAlertOnce(true);
        // Set the icon color
        builder.setColor(ResourceColors.getColor(notifier.service, android.R.color.transparent));
        // Set the notification small icon drawable
        builder.setSmallIcon(android.R.drawable.ic_dialog_info);
        // Set up the intent (will launch the update manager)
        final Intent messagesIntent = new Intent(notifier.service, UpdateManager.class);
        messagesIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        messagesIntent.setAction("NONE");
        // Android 6.0 and later also get the immutable flag; CANCEL_CURRENT replaces any earlier
        // pending intent with request code 100.
        int pendingFlags = PendingIntent.FLAG_CANCEL_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
          pendingFlags |= PendingIntent.FLAG_IMMUTABLE;
        }
        builder.setContentIntent(PendingIntent.getActivity(notifier.service, 100, messagesIntent, pendingFlags));
        // Set the content title
        builder.setContentTitle("Update available");
        // Set the content text
        builder.setContentText("Update available for " + notifier.updateNames);
        // Set the number of items referenced by this notification
        builder.setNumber(1);
        // Set the large icon
        builder.setLargeIcon(largeIcon);
        notification = notifier.notificationBuilder.build();
        // Register receiver
        notifier.service.registerReceiver(notifier, new IntentFilter());
      }
      
      // The fixed id 413 makes each post replace the previous notification, and onDestroy cancels
      // the same id.
      notifier.notificationManager.notify(413, notification);
      notifier.isShowing = true;
      // After a restart the system resends the last intent, so the name extra is still present.
      return START_REDELIVER_INTENT;
    }
    
    @Override
    public final IBinder onBind(Intent arg0) {
      // Started only, never bound.
      return null;
    }
  
  }
}
