/*
 * Drives a networked audio receiver over the applet socket with short ASCII commands ending in CR,
 * for the zone chosen by setStatus. User actions in dispatch and the volume slider only set bits
 * in pendingFlags. getType is polled repeatedly: it sends the lowest pending command, clears its
 * bit and returns the wait in milliseconds before the next poll. parseResponse splits incoming
 * bytes into CR-terminated lines, strips the zone's reply prefix and updates power, mute, volume,
 * input and sound mode, posting a NetworkEvent on changes. handleEvent and getValue read that
 * state back, and startApplet, onIdle and a paused poll reload the query bits (13) to refresh it.
 */
package com.jalraren.mobile.Applets.Impl;

import app.applet.AppletBase;
import app.applet.AppletSocketThread;
import app.device.Charsets;
import app.layout.ActionButton;
import app.layout.SliderView;
import app.layout2.LayoutListener;
import app.logging.LogHandler;
import app.logging.NetworkEvent;
import com.jalraren.mobile.JalrarenHelper;

/**
 * Keeps two kinds of state side by side: values read from replies (powerOn, muteOn,
 * inputSelection, soundModeSelection, volume) and requested values (inputIndex, soundModeIndex,
 * volume) that getType turns into commands.
 */
public final class Denon_Marantz extends AppletBase {
   // Bit mask of commands still waiting to be sent to the receiver
   public int pendingFlags = 0;
   /**
    * Last power state read from a reply; dispatch uses it to pick the opposite command when the
    * power button is pressed.
    */
   public boolean powerOn;
   /**
    * Last mute state read from a reply; dispatch uses it the same way for the mute button.
    */
   public boolean muteOn;
   /**
    * Input the receiver last reported, set by matchInputSource; handleEvent compares input buttons
    * against it.
    */
   public int inputSelection = 0;
   public int soundModeSelection = 0;
   /**
    * Input requested by dispatch, read by getType only when bit 24 is sent.
    */
   public int inputIndex;
   /**
    * Sound mode requested by dispatch, read by getType only when bit 25 is sent.
    */
   public int soundModeIndex;
   /**
    * Shared by both directions: replies overwrite it, and a user slide sets it just before bit 26
    * sends it.
    */
   public int volume;
   /**
    * Set by startApplet; when true getResponseData returns CR LF instead of a single zero byte.
    */
   public boolean zoneMode;
   /**
    * -1 while no button is held; dispatch adds 200 per repeat of volume up or down to pick the
    * repeat pace.
    */
   public int delayCounter = -1;
   /**
    * CR LF, returned by getResponseData in zone mode.
    */
   public static final byte[] lineTerminator = new byte[]{13, 10};
   /**
    * Returned as is by getInitialData, so every caller receives this same array.
    */
   public static final byte[] initPacket = new byte[]{
      Byte.MIN_VALUE,
      37,
      0,
      0,
      0,
      8,
      1,
      0,
      1,
      0,
      0,
      0,
      0,
      0,
      0,
      0,
      0,
      13,
      0,
      0,
      0,
      0,
      0,
      0,
      0,
      20,
      -121,
      0,
      0,
      0,
      0
   };
   // Controlled zone, 1 is the main zone
   public int zone = 1;
   /**
    * Row zone - 1 holds the reply prefixes parseResponse matches, and a prefix's position in its
    * row is the case number parseResponse switches on. Element 1 of rows 2 to 4 is the mute prefix
    * that is tried on its own first.
    */
   public static final String[][] zoneCommandTable = new String[][]{
      {"ZM", "MU", "MV", "SI", "MS"}, {"Z2", "Z2MU", "MS"}, {"Z3", "Z3MU", "MS"}, {"Z4", "Z4MU", "MS"}
   };

   /**
    * Registers this applet as the socket thread's device so the thread can call back into it.
    */
   public Denon_Marantz(AppletSocketThread socketThread) {
      super(socketThread);
      socketThread.device = this;
   }

   @Override
   public int getTimeoutMs() {
      return 30000;
   }

   @Override
   public boolean startApplet() {
      LogHandler.logWarning("Denon/Marantz", "init");
      this.enabled = true;
      // Queues query bits 0, 2 and 3 (ZM?, MU? and MV? in zone 1) so the first polls read power,
      // mute and volume.
      this.pendingFlags = 13;
      // Index 1 starts without zone mode and index 2 with it. Any other index, or a start call
      // that fails, leaves the applet unstarted and returns false.
      switch (this.getCurrentIndex()) {
         case 1:
            this.zoneMode = false;
            if (this.startIfPresent()) {
               super.startApplet();
               return true;
            }
            break;
         case 2:
            this.zoneMode = true;
            if (this.startWith((byte)0)) {
               super.startApplet();
               return true;
            }
      }

      return false;
   }

   // Returns the index of the token the buffer starts with (removing it if strip is set), or -1
   public final int consumeToken(byte[] buffer, String[] tokens, boolean strip) {
      // Only the zero-terminated content counts, so the 0 that parseResponse writes over a CR ends
      // the line here.
      int length = this.cStringLength(buffer);
      int index = 0;

      // Tokens are tried in array order and the first one that is a prefix wins, so a shorter
      // token listed first hides longer tokens that start with it.
      for (String token : tokens) {
         byte[] tokenBytes = token.getBytes();
         // A token longer than the content can never match and is skipped.
         if (tokenBytes.length <= length) {
            int offset = -1;
            int pos = 0;

            while (true) {
               if (pos < tokenBytes.length) {
                  // Matching always starts at index 0; offset becomes 0 only when the last byte of
                  // the token has matched.
                  if (buffer[pos] == tokenBytes[pos]) {
                     if (pos == tokenBytes.length - 1) {
                        offset = 0;
                     } else {
                        pos++;
                        continue;
                     }
                  } else {
                     offset = -1;
                  }
               }

               if (offset > -1) {
                  if (strip) {
                     // Example: content MUON with token MU gives remaining 2. ON moves to index 0
                     // and bytes 2 and 3 become 0, while bytes past the content are left
                     // untouched.
                     int remaining = length - (tokenBytes.length + offset);
                     System.arraycopy(buffer, tokenBytes.length + offset, buffer, offset, remaining);

                     for (int clear = offset + remaining; clear < offset + remaining + tokenBytes.length; clear++) {
                        buffer[clear] = 0;
                     }
                  }

                  return index;
               }
               break;
            }

            index++;
         }
      }

      return -1;
   }

   @Override
   public boolean handleEvent(int id, ActionButton button) {
      // Reports whether a button is lit: power and mute come from replies, ids 10004 to 10035 test
      // inputSelection against inputs 0 to 31, and ids 10036 to 10045 test soundModeSelection
      // against modes 0 to 9; every other id reads false.
      switch (id) {
         case 10000:
            return this.powerOn;
         case 10001:
            return this.muteOn;
         case 10002:
         case 10003:
         case 10046:
         case 10047:
         case 10048:
         case 10049:
         case 10050:
         case 10051:
         default:
            return false;
         case 10004:
         case 10005:
         case 10006:
         case 10007:
         case 10008:
         case 10009:
         case 10010:
         case 10011:
         case 10012:
         case 10013:
         case 10014:
         case 10015:
         case 10016:
         case 10017:
         case 10018:
         case 10019:
         case 10020:
         case 10021:
         case 10022:
         case 10023:
         case 10024:
         case 10025:
         case 10026:
         case 10027:
         case 10028:
         case 10029:
         case 10030:
         case 10031:
         case 10032:
         case 10033:
         case 10034:
         case 10035:
            return this.inputSelection == id - 10004;
         case 10036:
         case 10037:
         case 10038:
         case 10039:
         case 10040:
         case 10041:
         case 10042:
         case 10043:
         case 10044:
         case 10045:
            return this.soundModeSelection == id - 10036;
      }
   }

   @Override
   public void onIdle() {
      // Replaces the whole mask with the three refresh queries, dropping any command not yet sent.
      this.pendingFlags = 13;
   }

   @Override
   public byte[] getResponseData() {
      return this.zoneMode ? lineTerminator : new byte[]{0};
   }

   @Override
   public boolean isSupportedType(int id) {
      // Exactly the 52 ids 10000 to 10051 that dispatch and handleEvent deal with.
      return id >= 10000 && id <= 10051;
   }

   @Override
   public int dispatch(int id, boolean repeat, boolean option, ActionButton button) {
      // Held buttons come here again and again; the return value is the wait in milliseconds
      // before the next repeat, and 0 for ids without repeat handling.
      if (repeat) {
         // The first repeat of a hold starts the counter at 0.
         if (this.delayCounter == -1) {
            this.delayCounter = 0;
         }

         int delay = 0;
         switch (id) {
            case 10002:
               this.pendingFlags |= 1024;
               if (this.delayCounter != -1) {
                  this.delayCounter = this.delayCounter + 200;
               }

               // Example: each repeat adds 200, so repeats 1 to 12 (200 to 2400) wait 200 ms. From
               // repeat 13 (2600) on, the wait drops to 50 ms and a long hold steps faster.
               if (this.delayCounter > 2500) {
                  delay = 50;
               } else {
                  delay = 200;
               }
               break;
            case 10003:
               this.pendingFlags |= 2048;
               if (this.delayCounter != -1) {
                  this.delayCounter = this.delayCounter + 200;
               }

               // Same speed-up as volume up, applied to the MVDOWN bit.
               if (this.delayCounter > 2500) {
                  delay = 50;
               } else {
                  delay = 200;
               }
               break;
            case 10046:
               // Ids 10046 to 10049 repeat at a fixed 250 ms and queue MNCUP, MNCDN, MNCLT and
               // MNCRT, in that order.
               this.pendingFlags |= 65536;
               delay = 250;
               break;
            case 10047:
               this.pendingFlags |= 131072;
               delay = 250;
               break;
            case 10048:
               this.pendingFlags |= 262144;
               delay = 250;
               break;
            case 10049:
               this.pendingFlags |= 524288;
               delay = 250;
         }

         return delay;
      } else {
         switch (id) {
            case 10000:
               // Power acts as a toggle based on the last reply: when powered it queues ZMOFF (bit
               // 7), otherwise ZMON (bit 6).
               this.pendingFlags |= this.powerOn ? 128 : 64;
               break;
            case 10001:
               // Mute toggles the same way: MUOFF (bit 9) when muted, MUON (bit 8) otherwise.
               this.pendingFlags |= this.muteOn ? 512 : 256;
               break;
            case 10050:
               // Ids 10050 and 10051 queue MNENT and MNRTN.
               this.pendingFlags |= 1048576;
               break;
            case 10051:
               this.pendingFlags |= 2097152;
               break;
            default:
               // Ids 10004 to 10035 map to inputs 0 to 31 and ids 10036 to 10045 to sound modes 0
               // to 9. The index is stored before the bit is set, so getType reads it when it
               // sends.
               if (id >= 10004 && id <= 10035) {
                  this.inputIndex = id - 10004;
                  this.pendingFlags |= 16777216;
               } else if (id >= 10036 && id <= 10045) {
                  this.soundModeIndex = id - 10036;
                  this.pendingFlags |= 33554432;
               }
         }

         // A plain press ends any hold, so the next hold starts again at the slow 200 ms pace.
         this.delayCounter = -1;
         return 0;
      }
   }

   @Override
   public int getMaxValue(Object control) {
      // The slider runs from 0 to 100; in zone 1 the top value goes out as the hex digits 64.
      return 100;
   }

   @Override
   public int getValue(Object control) {
      return this.volume;
   }

   // Sends the first pending command and returns the delay before the next call
   @Override
   public int getType() {
      // After a pause the mask is reset to the three queries and the next poll waits 1000 ms.
      // While disconnected nothing is sent and polls come every 800 ms.
      if (this.paused) {
         this.paused = false;
         this.pendingFlags = 13;
         return 1000;
      } else if (!this.thread.connected) {
         return 800;
      } else {
         // Bits are scanned upward from 1 to bit 26, so lower bits go first: queries, then power,
         // mute and volume steps, MN commands, input, sound mode and absolute volume.
         for (int flag = 1; flag <= 67108864; flag <<= 1) {
            if ((this.pendingFlags & flag) <= 0) {
               if (flag == 0) {
                  break;
               }
            } else {
               // A fresh zeroed buffer lets cStringLength find the end of whatever was written; if
               // nothing is written, buffer[0] stays 0.
               byte[] buffer = new byte[135];
               boolean sent = true;
               // Bits 0 to 23 take fixed command strings; bits 24 to 26 build a command from the
               // stored values.
               if ((flag & 16777215) != 0) {
                  int bit;
                  // bit ends as the position of the single set bit: for example, 1024 gives 10.
                  for (bit = 0; flag > 1 << bit; bit++) {
                  }

                  if ((flag & 65535) != 0) {
                     // zone - 1 picks the command list; bits 0 to 3 pick the four queries and
                     // bits 6 to 11 the entries from ZMON on.
                     int commandIndex = bit < 4 ? bit : bit - 2;
                     // Example: zone 2 with bit 7 (128) gives commandIndex 5, which is Z2OFF. In
                     // zones 2 to 4, the power, input and volume queries are all the bare zone
                     // query.
                     switch (this.zone - 1) {
                        case 0:
                           this.copyCommand(buffer, new String[]{"ZM?", "SI?", "MU?", "MV?", "ZMON", "ZMOFF", "MUON", "MUOFF", "MVUP", "MVDOWN"}, commandIndex);
                           break;
                        case 1:
                           this.copyCommand(buffer, new String[]{"Z2?", "Z2?", "Z2MU?", "Z2?", "Z2ON", "Z2OFF", "Z2MUON", "Z2MUOFF", "Z2UP", "Z2DOWN"}, commandIndex);
                           break;
                        case 2:
                           this.copyCommand(buffer, new String[]{"Z3?", "Z3?", "Z3MU?", "Z3?", "Z3ON", "Z3OFF", "Z3MUON", "Z3MUOFF", "Z3UP", "Z3DOWN"}, commandIndex);
                           break;
                        case 3:
                           this.copyCommand(buffer, new String[]{"Z4?", "Z4?", "Z4MU?", "Z4?", "Z4ON", "Z4OFF", "Z4MUON", "Z4MUOFF", "Z4UP", "Z4DOWN"}, commandIndex);
                     }
                  } else if (flag != 65536) {
                     if (flag != 131072) {
                        if (flag != 262144) {
                           if (flag != 524288) {
                              if (flag != 1048576) {
                                 if (flag == 2097152) {
                                    byte[] commandBytes = "MNRTN".getBytes();
                                    System.arraycopy(commandBytes, 0, buffer, 0, 5);
                                 }
                              } else {
                                 byte[] commandBytes = "MNENT".getBytes();
                                 System.arraycopy(commandBytes, 0, buffer, 0, 5);
                              }
                           } else {
                              byte[] commandBytes = "MNCRT".getBytes();
                              System.arraycopy(commandBytes, 0, buffer, 0, 5);
                           }
                        } else {
                           byte[] commandBytes = "MNCLT".getBytes();
                           System.arraycopy(commandBytes, 0, buffer, 0, 5);
                        }
                     } else {
                        byte[] commandBytes = "MNCDN".getBytes();
                        System.arraycopy(commandBytes, 0, buffer, 0, 5);
                     }
                  } else {
                     byte[] commandBytes = "MNCUP".getBytes();
                     System.arraycopy(commandBytes, 0, buffer, 0, 5);
                  }
               } else if (flag != 16777216) {
                  if (flag != 33554432) {
                     if (flag == 67108864) {
                        // Writes the zone prefix (MV, Z2, Z3 or Z4) first, and the two digits are
                        // appended after it.
                        this.copyCommand(buffer, new String[]{"MV", "Z2", "Z3", "Z4"}, this.zone - 1);
                        // Zone 1 volume goes out as two uppercase hex digits of its low byte: 5
                        // gives "05" and 26 gives "1A", so zone 1 sends "MV1A\r". Zones 2 to 4
                        // take two decimal digits, as their replies are read ("Z226\r").
                        StringBuilder hex = new StringBuilder(2);
                        hex.append(Integer.toString(this.volume & 0xFF, this.zone == 1 ? 16 : 10).toUpperCase());
                        if (hex.length() < 2) {
                           hex.insert(0, "0");
                        }

                        this.appendBytes(buffer, hex.toString());
                     }
                  } else {
                     // Sound mode names already start with MS and the buffer is still empty, so
                     // the command is the name alone in every zone, for example MSSTEREO.
                     this.appendBytes(buffer, this.getSoundModeName(this.soundModeIndex));
                  }
               } else {
                  // The input command is the zone prefix plus the input name: input 1 sends SICD
                  // in zone 1 and Z3CD in zone 3.
                  this.copyCommand(buffer, new String[]{"SI", "Z2", "Z3", "Z4"}, this.zone - 1);
                  this.appendBytes(buffer, this.getInputName(this.inputIndex));
               }

               // An empty buffer, meaning no command for this bit, is not sent but still counts as
               // sent, so its bit is cleared.
               if (buffer[0] != 0) {
                  this.appendBytes(buffer, "\r");
                  // A failed send keeps the bit set, and the scan moves on to the next pending
                  // bit.
                  if (!this.sendBytes(buffer, this.cStringLength(buffer))) {
                     sent = false;
                  }
               }

               if (sent) {
                  this.pendingFlags &= ~flag;
                  // After ZMON or ZMOFF, bit 0 queues the power query again so a reply confirms
                  // the new state.
                  if (flag == 64 || flag == 128) {
                     this.pendingFlags |= 1;
                  }

                  // Only one command is sent per poll, with 70 ms until the next.
                  return 70;
               }
            }
         }

         return 70;
      }
   }

   /**
    * Maps an index to the input name sent after SI or the zone prefix. 19 and 24 both give
    * PANDORA, and any index outside 0 to 32 gives an empty string.
    */
   public final String getInputName(int index) {
      switch (index) {
         case 0:
            return "PHONO";
         case 1:
            return "CD";
         case 2:
            return "CDR";
         case 3:
            return "DVD";
         case 4:
            return "BD";
         case 5:
            return "TV";
         case 6:
            return "TUNER";
         case 7:
            return "SAT";
         case 8:
            return "SAT/CBL";
         case 9:
            return "VCR";
         case 10:
            return "SMPLAY";
         case 11:
            return "GAME";
         case 12:
            return "AUX";
         case 13:
            return "V.AUX";
         case 14:
            return "AUX1";
         case 15:
            return "AUX2";
         case 16:
            return "HDRADIO";
         case 17:
            return "SIRIUS";
         case 18:
            return "RHAPSODY";
         case 19:
         case 24:
            return "PANDORA";
         case 20:
            return "NAPSTER";
         case 21:
            return "LASTFM";
         case 22:
            return "FLICKR";
         case 23:
            return "IRADIO";
         case 25:
            return "SPOTIFY";
         case 26:
            return "SERVER";
         case 27:
            return "FAVORITES";
         case 28:
            return "NET/USB";
         case 29:
            return "MXPORT";
         case 30:
            return "USB/IPOD";
         case 31:
            return "USB";
         case 32:
            return "IPOD";
         default:
            return "";
      }
   }

   /**
    * The names include the MS command prefix; any index outside 0 to 9 gives an empty string.
    */
   public final String getSoundModeName(int index) {
      switch (index) {
         case 0:
            return "MSAUTO";
         case 1:
            return "MSSTEREO";
         case 2:
            return "MSSTANDARD";
         case 3:
            return "MSDIRECT";
         case 4:
            return "MSPURE DIRECT";
         case 5:
            return "MSDOLBY DIGITAL";
         case 6:
            return "MSDOLBY PRO LOGIC";
         case 7:
            return "MSDOLBY HD";
         case 8:
            return "MSDOLBY ATMOS";
         case 9:
            return "MSDTS SURROUND";
         default:
            return "";
      }
   }

   public final void matchSoundMode(byte[] buffer) {
      // The first mode whose compared bytes all agree wins. Example: a stripped reply DTS matches
      // DTS SURROUND (mode 9), because only three bytes are compared. An empty reply matches mode
      // 0.
      for (int mode = 0; mode < 10; mode++) {
         // The reply has already lost its "MS" prefix, so it is skipped in the name as well; only
         // the shorter of name and content is compared.
         byte[] name = this.getSoundModeName(mode).substring(2).getBytes();
         int length = Math.min(name.length, this.cStringLength(buffer));
         boolean matches = true;
         int pos = 0;

         int namePos;
         for (namePos = 0; pos < length; namePos++) {
            if (name[namePos] != buffer[pos]) {
               matches = false;
               break;
            }

            pos++;
         }

         if (matches) {
            // Event 0 is posted only when the selection actually changes.
            if (this.soundModeSelection != mode) {
               this.soundModeSelection = mode;
               this.postResult(new NetworkEvent(this, 0, 255));
            }

            return;
         }
      }
   }

   // Handles each CR-terminated reply line in the buffer
   @Override
   public int parseResponse(byte[] buffer, int offset, int length) {
      // The reply moves to index 0, where scanning and token matching start.
      System.arraycopy(buffer, offset, buffer, 0, length);
      // start is reset to 0 after every line, so each pass looks at index 0.
      int start = 0;
      int remaining = length;

      do {
         // A LF left over from a CR LF pair is shifted out so the line begins at index 0.
         if (buffer[start] == 10) {
            System.arraycopy(buffer, start + 1, buffer, 0, remaining - 1);
         }

         int limit = remaining;
         int pos = 0;

         int lineEnd;
         while (true) {
            if (pos >= limit) {
               lineEnd = -1;
               break;
            }

            if (buffer[pos] == 13) {
               lineEnd = pos;
               break;
            }

            pos++;
         }

         // lineEnd -1 (no CR) or 0 (an empty line) ends the loop, and any bytes still in the
         // buffer are not parsed in this call.
         if (lineEnd <= 0) {
            break;
         }

         // Writing 0 over the CR ends the line for cStringLength, so token matching sees only this
         // line. Stripping in consumeToken moves bytes only within the line, never past lineEnd.
         buffer[lineEnd] = 0;
         boolean on = false;
         // Zones 2 to 4 run the same steps on their own table row; zone 1, further down, has five
         // separate prefixes.
         if (this.zone != 1) {
            String text = null;
            int match;
            boolean muted;
            int reply;
            if (this.zone != 2) {
               if (this.zone != 3) {
                  if (this.zone == 4) {
                     String[][] table = zoneCommandTable;
                     int tableIndex = this.zone - 1;
                     // The mute prefix Z4MU is tried alone first, because Z4 is a prefix of it and
                     // matching the row directly would always return 0. A mute match is mapped to
                     // case 1.
                     match = this.consumeToken(buffer, new String[]{table[tableIndex][1]}, true) == 0 ? 1 : this.consumeToken(buffer, table[tableIndex], true);
                     switch (match) {
                        case 0:
                           try {
                              text = new String(buffer, 0, this.cStringLength(buffer), Charsets.PROTOCOL_CHARSET);
                              // The rest after the zone prefix is read as a decimal volume: Z426
                              // gives 26. Event 2 is posted even when the level is unchanged.
                              int level = Integer.parseInt(text);
                              if (this.volume != level) {
                                 this.volume = level;
                              }

                              this.postResult(new NetworkEvent(this, 2, 255));
                           } catch (NumberFormatException e) {
                              if (text != null) {
                                 int state = this.consumeToken(buffer, new String[]{"ON", "OFF"}, false);
                                 if (state == 0 || state == 1) {
                                    boolean power = state == 0;
                                    if (this.powerOn != power) {
                                       this.powerOn = power;
                                       this.pendingFlags |= 2;
                                       this.postResult(new NetworkEvent(this, 1, 255));
                                    }
                                 }

                                 this.matchInputSource(buffer);
                              }
                           }
                           break;
                        case 1:
                           // 79 and 78 are ASCII O and N: a rest of ON means muted, anything else
                           // unmuted.
                           if (buffer[0] == 79 && buffer[1] == 78) {
                              muted = true;
                           } else {
                              muted = false;
                           }

                           if (this.muteOn != muted) {
                              this.muteOn = muted;
                              this.postResult(new NetworkEvent(this, 32, 255));
                           }
                           break;
                        case 2:
                           // MS replies reach matchSoundMode with the prefix already stripped.
                           this.matchSoundMode(buffer);
                     }
                  }
               } else {
                  String[][] table = zoneCommandTable;
                  int tableIndex = this.zone - 1;
                  // Same steps as for zone 4, using the Z3 row.
                  reply = this.consumeToken(buffer, new String[]{table[tableIndex][1]}, true) == 0 ? 1 : this.consumeToken(buffer, table[tableIndex], true);
                  switch (reply) {
                     case 0:
                        try {
                           text = new String(buffer, 0, this.cStringLength(buffer), Charsets.PROTOCOL_CHARSET);
                           int level = Integer.parseInt(text);
                           if (this.volume != level) {
                              this.volume = level;
                           }

                           this.postResult(new NetworkEvent(this, 2, 255));
                        } catch (NumberFormatException e) {
                           if (text != null) {
                              int state = this.consumeToken(buffer, new String[]{"ON", "OFF"}, false);
                              if (state == 0 || state == 1) {
                                 boolean power = state == 0;
                                 if (this.powerOn != power) {
                                    this.powerOn = power;
                                    this.pendingFlags |= 2;
                                    this.postResult(new NetworkEvent(this, 1, 255));
                                 }
                              }

                              this.matchInputSource(buffer);
                           }
                        }
                        break;
                     case 1:
                        if (buffer[0] == 79 && buffer[1] == 78) {
                           muted = true;
                        } else {
                           muted = false;
                        }

                        if (this.muteOn != muted) {
                           this.muteOn = muted;
                           this.postResult(new NetworkEvent(this, 32, 255));
                        }
                        break;
                     case 2:
                        this.matchSoundMode(buffer);
                  }
               }
            } else {
               String[][] table = zoneCommandTable;
               int tableIndex = this.zone - 1;
               // Same steps as for zone 4, using the Z2 row.
               reply = this.consumeToken(buffer, new String[]{table[tableIndex][1]}, true) == 0 ? 1 : this.consumeToken(buffer, table[tableIndex], true);
               switch (reply) {
                  case 0:
                     try {
                        text = new String(buffer, 0, this.cStringLength(buffer), Charsets.PROTOCOL_CHARSET);
                        int level = Integer.parseInt(text);
                        if (this.volume != level) {
                           this.volume = level;
                        }

                        this.postResult(new NetworkEvent(this, 2, 255));
                     } catch (NumberFormatException e) {
                        if (text != null) {
                           match = this.consumeToken(buffer, new String[]{"ON", "OFF"}, false);
                           if (match == 0 || match == 1) {
                              boolean power = match == 0;
                              if (this.powerOn != power) {
                                 this.powerOn = power;
                                 this.pendingFlags |= 2;
                                 this.postResult(new NetworkEvent(this, 1, 255));
                              }
                           }

                           this.matchInputSource(buffer);
                        }
                     }
                     break;
                  case 1:
                     if (buffer[0] == 79 && buffer[1] == 78) {
                        muted = true;
                     } else {
                        muted = false;
                     }

                     if (this.muteOn != muted) {
                        this.muteOn = muted;
                        this.postResult(new NetworkEvent(this, 32, 255));
                     }
                     break;
                  case 2:
                     this.matchSoundMode(buffer);
               }
            }
         } else {
            String[][] table = zoneCommandTable;
            int tableIndex = this.zone - 1;
            // Case numbers follow the ZM, MU, MV, SI, MS order of row 0; -1, when no prefix
            // matches, does nothing.
            switch (this.consumeToken(buffer, table[tableIndex], true)) {
               case 0:
                  // ZMON means powered and any other rest means off; a change queues bit 1, the
                  // SI? query, so the current input is read.
                  if (buffer[0] == 79 && buffer[1] == 78) {
                     on = true;
                  } else {
                     on = false;
                  }

                  if (this.powerOn != on) {
                     this.powerOn = on;
                     this.pendingFlags |= 2;
                     this.postResult(new NetworkEvent(this, 1, 255));
                  }
                  break;
               case 1:
                  if (buffer[0] == 79 && buffer[1] == 78) {
                     on = true;
                  } else {
                     on = false;
                  }

                  if (this.muteOn != on) {
                     this.muteOn = on;
                     this.postResult(new NetworkEvent(this, 32, 255));
                  }
                  break;
               case 2:
                  // Zone 1 volume is decoded by JalrarenHelper.parseHexPair from the bytes after
                  // MV, and event 2 is posted even when the level is unchanged.
                  int level = JalrarenHelper.parseHexPair(buffer);
                  if (this.volume != level) {
                     this.volume = level;
                  }

                  this.postResult(new NetworkEvent(this, 2, 255));
                  break;
               case 3:
                  // An SI reply's rest must equal an input name exactly to count.
                  this.matchInputSource(buffer);
                  break;
               case 4:
                  this.matchSoundMode(buffer);
            }
         }

         // The rest after the CR moves to index 0 for the next pass.
         remaining -= lineEnd + 1;
         // Example: MUON CR ZMON CR arrives with remaining 10. lineEnd is 4, so remaining becomes
         // 5 and ZMON CR moves to index 0 for the second pass.
         System.arraycopy(buffer, lineEnd + 1, buffer, 0, remaining);
         start = 0;
      } while (remaining > 0);

      return 0;
   }

   public final void matchInputSource(byte[] buffer) {
      // Inputs 0 to 32 are tried in order and the first exact match wins, so a PANDORA reply
      // always selects 19. Event 2048 is posted only on a change.
      for (int input = 0; input < 33; input++) {
         byte[] name = this.getInputName(input).getBytes();
         // Only a name as long as the content can match, so CD does not match CDR.
         int length = Math.min(name.length, this.cStringLength(buffer));
         boolean matches = name.length == this.cStringLength(buffer);
         int pos = 0;

         int namePos;
         for (namePos = 0; pos < length; namePos++) {
            if (name[namePos] != buffer[pos]) {
               matches = false;
               break;
            }

            pos++;
         }

         if (matches) {
            if (this.inputSelection != input) {
               this.inputSelection = input;
               this.postResult(new NetworkEvent(this, 2048, 255));
            }

            return;
         }
      }
   }

   public final void appendBytes(byte[] buffer, String text) {
      // Writes the text at the current zero-terminated end, so the buffer must be zero past that
      // point and long enough, as getType's fresh 135-byte buffer is.
      byte[] textBytes = text.getBytes();
      System.arraycopy(textBytes, 0, buffer, this.cStringLength(buffer), textBytes.length);
   }

   public final boolean copyCommand(byte[] buffer, String[] commands, int index) {
      // Overwrites the start of the buffer with the indexed command. An index past the list writes
      // nothing and returns false; every caller here ignores the result.
      if (index < commands.length) {
         System.arraycopy(commands[index].getBytes(), 0, buffer, 0, commands[index].length());
         return true;
      } else {
         return false;
      }
   }

   @Override
   public void close2() {
      super.close2();
   }

   @Override
   public void setStatus(String status) {
      // Takes the first '|'-separated field of the status as the zone number, and a non-numeric
      // field throws NumberFormatException. Values 1 to 4 pick a zoneCommandTable row and a
      // getType command list; other values match none of their branches.
      this.zone = Integer.parseInt(JalrarenHelper.splitChar(status, '|', 4)[0]);
   }

   @Override
   public void onMaxChanged(SliderView slider) {
      // Only moves made by the user change volume. Setting bit 26 makes the next poll send the new
      // level: for example, 40 in zone 2 sends Z240.
      slider.setOnSliderChangeListener(new LayoutListener() {
         @Override
         public void onItemChanged(SliderView view, int value, boolean fromUser) {
            if (fromUser) {
               Denon_Marantz.this.volume = value;
               Denon_Marantz.this.pendingFlags |= 67108864;
            }
         }

         @Override
         public void onShown() {
         }

         @Override
         public void onHidden() {
         }
      });
   }

   @Override
   public byte[] getInitialData() {
      return initPacket;
   }

   // Length of the zero-terminated content of the buffer
   public final int cStringLength(byte[] buffer) {
      // Counts the bytes before the first 0, or the whole array when there is none. consumeToken,
      // appendBytes, both matchers and getType's send length all rely on it to find where content
      // ends.
      int length = 0;

      for (int i = 0; i < buffer.length && buffer[i] != 0; i++) {
         length++;
      }

      return length - 0;
   }
}
