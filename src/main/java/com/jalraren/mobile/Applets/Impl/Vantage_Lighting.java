/*
 * Drives a lighting controller over a text protocol, keeping up to 512 loads (dimmable levels) and
 * tasks (press, hold and release actions) in one fixed table. The framework polls getType every
 * 100 ms, and each poll sends at most one command. In priority order these are the two status
 * requests flagged in pendingStatus, a count query every 5000 ms, and then one pending per-entry
 * command found by sendPending. Incoming text is split into lines by getCommandCode, which writes
 * levels and task states into the same table. Sliders and buttons only record a wanted state in a
 * row, and the poll loop turns that state into a command.
 */
package com.jalraren.mobile.Applets.Impl;

import app.applet.AppletBase;
import app.applet.AppletSocketThread;
import app.layout.ActionButton;
import app.layout.SliderView;
import app.layout.TextElement;
import app.layout2.LayoutListener;
import app.logging.NetworkEvent;
import com.jalraren.mobile.JalrarenHelper;

public final class Vantage_Lighting extends AppletBase {
   public static final byte[] CONFIG = new byte[]{0, 75, 0, 0, 0, 8, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 20, -128, -128, 0, 0, 0};
   public static final byte[] LINE_END = "\r\n".getBytes();
   public static final byte[] STATUS_LOAD = "STATUS LOAD\r\n".getBytes();
   public static final byte[] STATUS_TASK = "STATUS TASK\r\n".getBytes();
   public static final byte[] GET_COUNT = "GETCOUNT\r\n".getBytes();
   // bit 1: load status still to be requested, bit 2: task status still to be requested
   public int pendingStatus = 0;
   public int entryCount = 0;
   // per entry: id, kind (0 load, 1 task), state, level, task state
   public final int[][] entries = new int[512][5];
   /**
    * Milliseconds since the last up or down press: getType adds 100 each poll and a press resets
    * it, and stepLevel switches to the 30 ms repeat once it reaches 2500.
    */
   public int holdTime = 0;
   /**
    * Milliseconds since the last GETCOUNT was sent; getType sends the next one at 5000 and resets
    * this only when the send succeeds.
    */
   public int countTimer = 0;
   /**
    * Count from the last R:GETCOUNT reply, compared with the next reply to spot a restart.
    */
   public int lastCount = 0;
   /**
    * True while an up or down button is held, so S:LOAD reports cannot overwrite a level the user
    * is stepping.
    */
   public boolean holding = false;
   /**
    * Set by startApplet: true for the CR/LF-terminated mode, which also picks LINE_END as response
    * data.
    */
   public boolean lineMode = false;

   public Vantage_Lighting(AppletSocketThread thread) {
      super(thread);
      thread.device = this;
   }

   /**
    * Linear search by id; ids of 0 or below (getEntryId yields 0 on any parse failure) return -1.
    * A row keeps the kind it was created with, so callers check column 1. Example: with ids 7 and
    * 12 stored, (12, 0) returns 1 and (30, 1) fills row 2 and returns 2.
    */
   public final int findOrAddEntry(int id, int kind) {
      if (id > 0) {
         for (int index = 0; index < this.entryCount; index++) {
            if (this.entries[index][0] == id) {
               return index;
            }
         }

         // When the table is full, unknown ids get -1 and are ignored by every caller.
         if (this.entryCount < 512) {
            this.entries[this.entryCount][0] = id;
            this.entries[this.entryCount][1] = kind;
            this.entryCount++;
            return this.entryCount - 1;
         }
      }

      return -1;
   }

   // The element's key holds "id|actions|..."; both numbers are cached on the element after the first parse.
   public final int getEntryId(Object element) {
      // The key's first field is the id and its second is an action mask. The marker field
      // (minWidth, preset or stateX) is -1 until the first parse succeeds and is then set to 1.
      // Example: key "42|5" gives id 42 and mask 5.
      int id = 0;
      try {
         if (element instanceof ActionButton) {
            if (((ActionButton)element).dataKey != null) {
               if (((ActionButton)element).minWidth != -1) {
                  id = ((ActionButton)element).focusedIndex;
               } else {
                  String[] parts = JalrarenHelper.splitChar(((ActionButton)element).dataKey, '|', 4);
                  int first = Integer.parseInt(parts[0]);
                  int second = Integer.parseInt(parts[1]);
                  ((ActionButton)element).minWidth = 1;
                  ((ActionButton)element).focusedIndex = first;
                  ((ActionButton)element).hoverIndex = second;
                  id = first;
               }
            }
         } else if (element instanceof SliderView) {
            if (((SliderView)element).variableLabel != null) {
               if (((SliderView)element).preset != -1) {
                  id = ((SliderView)element).source;
               } else {
                  String[] parts = JalrarenHelper.splitChar(((SliderView)element).variableLabel, '|', 4);
                  int first = Integer.parseInt(parts[0]);
                  int second = Integer.parseInt(parts[1]);
                  ((SliderView)element).preset = 1;
                  ((SliderView)element).source = first;
                  ((SliderView)element).passive = second;
                  id = first;
               }
            }
         } else if (element instanceof TextElement && ((TextElement)element).formatPattern != null) {
            if (((TextElement)element).stateX != -1) {
               id = ((TextElement)element).stateY;
            } else {
               String[] parts = JalrarenHelper.splitChar(((TextElement)element).formatPattern, '|', 4);
               int first = Integer.parseInt(parts[0]);
               int second = Integer.parseInt(parts[1]);
               ((TextElement)element).stateX = 1;
               ((TextElement)element).stateY = first;
               ((TextElement)element).stateZ = second;
               id = first;
            }
         }
      } catch (Exception e) {
      }

      return id;
   }

   // Marks a task entry for PRESS (3), HOLD (4) or RELEASE (5) if the element allows that action.
   public final void setTaskAction(Object element, int action) {
      int id = this.getEntryId(element);
      // The allowed mask is parsed and cached the same way getEntryId does it, but here the second
      // field is read.
      int allowed = 0;
      try {
         if (element instanceof ActionButton) {
            if (((ActionButton)element).dataKey != null) {
               if (((ActionButton)element).minWidth != -1) {
                  allowed = ((ActionButton)element).hoverIndex;
               } else {
                  String[] parts = JalrarenHelper.splitChar(((ActionButton)element).dataKey, '|', 4);
                  int first = Integer.parseInt(parts[0]);
                  int second = Integer.parseInt(parts[1]);
                  ((ActionButton)element).minWidth = 1;
                  ((ActionButton)element).focusedIndex = first;
                  ((ActionButton)element).hoverIndex = second;
                  allowed = second;
               }
            }
         } else if (element instanceof SliderView) {
            if (((SliderView)element).variableLabel != null) {
               if (((SliderView)element).preset != -1) {
                  allowed = ((SliderView)element).passive;
               } else {
                  String[] parts = JalrarenHelper.splitChar(((SliderView)element).variableLabel, '|', 4);
                  int first = Integer.parseInt(parts[0]);
                  int second = Integer.parseInt(parts[1]);
                  ((SliderView)element).preset = 1;
                  ((SliderView)element).source = first;
                  ((SliderView)element).passive = second;
                  allowed = second;
               }
            }
         } else if (element instanceof TextElement && ((TextElement)element).formatPattern != null) {
            if (((TextElement)element).stateX != -1) {
               allowed = ((TextElement)element).stateZ;
            } else {
               String[] parts = JalrarenHelper.splitChar(((TextElement)element).formatPattern, '|', 4);
               int first = Integer.parseInt(parts[0]);
               int second = Integer.parseInt(parts[1]);
               ((TextElement)element).stateX = 1;
               ((TextElement)element).stateY = first;
               ((TextElement)element).stateZ = second;
               allowed = second;
            }
         }
      } catch (Exception e) {
      }

      // The row is created as a task. An id already stored as a load fails the kind check and
      // nothing changes.
      int index = this.findOrAddEntry(id, 1);
      if (index >= 0 && this.entries[index][1] == 1) {
         // The action is a single bit, so the switch sees either that bit or 0. Example: with
         // allowed 5, action 1 gives state 3 (PRESS), action 4 gives state 5 (RELEASE), and action
         // 2 gives 0, so a HOLD is ignored.
         switch (action & allowed) {
            case 1:
               this.entries[index][2] = 3;
               break;
            case 2:
               this.entries[index][2] = 4;
               break;
            case 4:
               this.entries[index][2] = 5;
         }
      }
   }

   public final void parseLoad(String text) {
      // The text is "id level", where only the integer part of the level is kept. Example: "15
      // 62.500" stores level 62 for id 15.
      String[] parts = JalrarenHelper.splitChar(text, ' ', 2);
      if (parts.length > 1) {
         int id = Integer.parseInt(parts[0]);
         int index = this.findOrAddEntry(id, 0);
         if (index >= 0) {
            String[] levelParts = JalrarenHelper.splitChar(parts[1], '.', 2);
            int level = Integer.parseInt(levelParts[0]);
            this.entries[index][3] = level;
            // State 0 becomes 1 so the entry is not queried again, while a pending send state (2
            // to 5) is kept.
            if (this.entries[index][2] == 0) {
               this.entries[index][2] = 1;
            }

            this.postResult(new NetworkEvent(this, 0, 255));
         }
      }
   }

   // Sends the first entry of the given kind that is in the given state.
   public final boolean sendPending(int kind, int state, String prefix) {
      // Rows are scanned in table order, so earlier rows are sent first, and at most one command
      // goes out per call.
      for (int index = 0; index < this.entryCount; index++) {
         if (this.entries[index][0] != 0 && this.entries[index][2] == state && this.entries[index][1] == kind) {
            StringBuilder builder = new StringBuilder(40).append(prefix);
            builder.append(this.entries[index][0]);
            // Example lines: state 0 gives "GETLOAD 15\r\n", state 2 gives "LOAD 15 62\r\n" and
            // state 3 gives "TASK 9 PRESS\r\n".
            switch (state) {
               case 0:
                  builder.append("\r\n");
                  break;
               case 2:
                  builder.append(' ');
                  builder.append(this.entries[index][3]);
                  builder.append("\r\n");
                  break;
               case 3:
                  builder.append(" PRESS\r\n");
                  break;
               case 4:
                  builder.append(" HOLD\r\n");
                  break;
               case 5:
                  builder.append(" RELEASE\r\n");
            }

            // On success the row returns to state 1. On failure it keeps its state for the next
            // poll and the scan moves on to later matching rows.
            if (this.sendBytes(builder.toString().getBytes(), builder.length())) {
               this.entries[index][2] = 1;
               return true;
            }
         }
      }

      return false;
   }

   @Override
   public final byte[] getInitialData() {
      return CONFIG;
   }

   @Override
   public final void setStatus(String config) {
   }

   @Override
   public final void close2() {
      super.close2();
   }

   @Override
   public final int getTimeoutMs() {
      return 30000;
   }

   @Override
   public final boolean isBticinoApplet() {
      return true;
   }

   @Override
   public final boolean isSupportedType(int command) {
      // 800 is a task button, 801 steps a level up and 802 steps it down, as dispatch handles
      // them.
      return command >= 800 && command <= 802;
   }

   @Override
   public final boolean startApplet() {
      this.enabled = true;
      // Both status bits are set, so the first two polls request load and task status before
      // anything else.
      this.pendingStatus = 3;
      this.countTimer = 0;
      // Index 1 starts plain mode, and index 2 starts line mode with CR (13) and LF (10) as end
      // markers; any other index returns false.
      switch (this.getCurrentIndex()) {
         case 1:
            this.lineMode = false;
            if (this.startIfPresent()) {
               super.startApplet();
               return true;
            }
            break;
         case 2:
            this.lineMode = true;
            if (this.startWith((byte)0)) {
               this.thread.terminatorMode = true;
               this.thread.endMarker = 13;
               this.thread.altEndMarker = 10;
               super.startApplet();
               return true;
            }
      }

      return false;
   }

   @Override
   public final int getMaxValue(Object element) {
      // Matches the 0 to 100 range that stepLevel clamps to.
      return 100;
   }

   @Override
   public final void onIdle() {
      // Every row goes back to state 0, so all entries are queried again and both status requests
      // are resent.
      this.pendingStatus = 3;

      for (int index = 0; index < this.entryCount; index++) {
         this.entries[index][2] = 0;
      }
   }

   @Override
   public final byte[] getResponseData() {
      return this.lineMode ? LINE_END : new byte[]{0};
   }

   @Override
   public final int getType() {
      // After a pause the table is reset through onIdle and 1000 is returned instead of the usual
      // 100.
      if (this.paused) {
         this.paused = false;
         this.onIdle();
         return 1000;
      }

      if (!this.thread.connected) {
         return 800;
      }

      int pending = this.pendingStatus;
      if ((pending & 1) != 0) {
         // The lengths 13 and 10 are the byte lengths of the status and count strings. A bit is
         // cleared only after a successful send, so a failed send retries on the next poll.
         if (this.sendBytes(STATUS_LOAD, 13)) {
            this.pendingStatus &= ~1;
         }
      } else if ((pending & 2) != 0) {
         if (this.sendBytes(STATUS_TASK, 13)) {
            this.pendingStatus &= ~2;
         }
      } else if (this.countTimer >= 5000) {
         if (this.sendBytes(GET_COUNT, 10)) {
            this.countTimer = 0;
         }
      } else if (!this.sendPending(0, 0, "GETLOAD ") && !this.sendPending(1, 0, "GETTASK ") && !this.sendPending(0, 2, "LOAD ")
            && !this.sendPending(1, 3, "TASK ") && !this.sendPending(1, 4, "TASK ")) {
         this.sendPending(1, 5, "TASK ");
      }

      // Both timers advance on every connected poll, whether or not anything was sent.
      this.countTimer += 100;
      this.holdTime += 100;
      return 100;
   }

   @Override
   public final void onMaxChanged(SliderView slider) {
      slider.setOnSliderChangeListener(new LayoutListener() {
         @Override
         public final void onHidden() {
         }

         @Override
         public final void onItemChanged(SliderView view, int value, boolean fromUser) {
            // Only user changes are written. The slider's row is created as a load, and state 2
            // queues a LOAD command with the new value.
            if (fromUser) {
               int index = Vantage_Lighting.this.findOrAddEntry(Vantage_Lighting.this.getEntryId(view), 0);
               if (index >= 0) {
                  Vantage_Lighting.this.entries[index][3] = value;
                  Vantage_Lighting.this.entries[index][2] = 2;
               }
            }
         }

         @Override
         public final void onShown() {
         }
      });
   }

   @Override
   public final boolean handleEvent(int command, ActionButton button) {
      // A task button reports true only once its row has synced (state not 0) and the controller
      // has reported a task state other than 0.
      if (command == 800) {
         int index = this.findOrAddEntry(this.getEntryId(button), 1);
         if (index >= 0 && this.entries[index][1] == 1 && this.entries[index][2] != 0 && this.entries[index][4] != 0) {
            return true;
         }
      }

      return false;
   }

   @Override
   public final int dispatch(int command, boolean pressed, boolean repeat, ActionButton button) {
      // A repeat on 801 or 802 sets confirmRequired so the later release does not add one more
      // step. The returned delay is 100, 30 after 2500 ms of holding, or 0 at the range limit.
      if (repeat) {
         switch (command) {
            case 800:
               this.setTaskAction(button, 2);
               return 0;
            case 801:
               button.confirmRequired = true;
               return this.stepLevel(button, true);
            case 802:
               button.confirmRequired = true;
               return this.stepLevel(button, false);
         }
      } else {
         switch (command) {
            // A press queues PRESS and returns 600, a repeat queues HOLD, and a release queues
            // RELEASE. Each action is applied only if the key's mask allows it.
            case 800:
               if (pressed) {
                  this.setTaskAction(button, 1);
                  return 600;
               }

               this.setTaskAction(button, 4);
               break;
            case 801:
               // Example: tapping up without any repeat steps once by 2 on release, while holding
               // steps on each repeat and the release only clears the flag.
               this.holding = pressed;
               if (pressed) {
                  this.holdTime = 0;
                  return 400;
               }

               if (!button.confirmRequired) {
                  this.stepLevel(button, true);
               } else {
                  button.confirmRequired = false;
               }
               break;
            case 802:
               this.holding = pressed;
               if (pressed) {
                  this.holdTime = 0;
                  return 400;
               }

               if (!button.confirmRequired) {
                  this.stepLevel(button, false);
               } else {
                  button.confirmRequired = false;
               }
         }
      }

      return 0;
   }

   @Override
   public final int getValue(Object element) {
      // An unknown element is registered as a load, and its level is returned as 0 until a report
      // arrives.
      int index = this.findOrAddEntry(this.getEntryId(element), 0);
      if (index >= 0) {
         return this.entries[index][3];
      }

      return 0;
   }

   // Handles every complete line and returns how many characters were consumed.
   @Override
   public final int getCommandCode(String text) {
      // One leading CR and then one LF are skipped. The text must not be empty, because charAt(0)
      // is read.
      int length = text.length();
      int start;
      if (text.charAt(0) == '\r') {
         start = 1;
      } else {
         start = 0;
      }

      if (text.charAt(start) == '\n') {
         start++;
      }

      while (true) {
         int next = start;
         int end;
         while (true) {
            if (next >= length) {
               end = -1;
               break;
            }

            if (text.charAt(next) == '\n') {
               end = next;
               next++;
               break;
            }

            next++;
         }

         // A tail with no LF counts as a line only if it ends in CR; otherwise the method returns
         // 0 at once.
         if (end < 0) {
            if (text.charAt(next - 1) != '\r') {
               return 0;
            }

            end = next;
         }

         // A CR just before the LF is stripped from the line.
         if (end > 0) {
            int beforeEnd = end - 1;
            if (text.charAt(beforeEnd) == '\r') {
               end = beforeEnd;
            }
         }

         String line = text.substring(start, end);
         int position;
         // indexOf matches each prefix anywhere in the line, and the first matching branch wins.
         if ((position = line.indexOf("S:LOAD ")) != -1) {
            // Reports sent unasked are dropped while a level button is held, but R:GETLOAD replies
            // are still applied.
            if (!this.holding) {
               position += 7;
               this.parseLoad(line.substring(position));
            }
         } else if ((position = line.indexOf("S:TASK ")) != -1) {
            position += 7;
            String[] parts = JalrarenHelper.splitChar(line.substring(position), ' ', 2);
            if (parts.length > 1) {
               int id = Integer.parseInt(parts[0]);
               int index = this.findOrAddEntry(id, 1);
               if (index >= 0) {
                  int taskState = Integer.parseInt(parts[1]);
                  // Column 4 holds the controller's task state, which handleEvent checks.
                  this.entries[index][4] = taskState;
                  if (this.entries[index][2] == 0) {
                     this.entries[index][2] = 1;
                  }
               }

               // The event is posted even when the table is full and no row was updated.
               this.postResult(new NetworkEvent(this, 0, 255));
            }
         } else if ((position = line.indexOf("R:GETLOAD ")) != -1) {
            position += 10;
            this.parseLoad(line.substring(position));
         } else if ((position = line.indexOf("R:GETTASK ")) != -1) {
            position += 10;
            String[] parts = JalrarenHelper.splitChar(line.substring(position), ' ', 2);
            if (parts.length > 1) {
               int id = Integer.parseInt(parts[0]);
               int index = this.findOrAddEntry(id, 1);
               if (index >= 0) {
                  int taskState = Integer.parseInt(parts[1]);
                  this.entries[index][4] = taskState;
                  if (this.entries[index][2] == 0) {
                     this.entries[index][2] = 1;
                  }
               }

               this.postResult(new NetworkEvent(this, 0, 255));
            }
         } else if ((position = line.indexOf("R:GETCOUNT ")) != -1) {
            position += 11;
            int count = Integer.parseInt(line.substring(position));
            // a lower count than before means the controller restarted
            if (this.lastCount > count) {
               this.pendingStatus = 3;
            }

            this.lastCount = count;
         }

         // Example: for "S:LOAD 15 62.5\r\n" the method returns 16, the whole length including
         // both terminators.
         if (next >= length) {
            return next;
         }

         start = next;
      }
   }

   // Steps a load level by 2 and returns the delay before the next repeat, shorter after a long hold.
   public final int stepLevel(Object element, boolean up) {
      // Only load rows change. Going up from 100 or down from 0 returns 0 with no change, and
      // other values clamp. Example: 99 goes up to 100 and 1 goes down to 0.
      int index = this.findOrAddEntry(this.getEntryId(element), 0);
      int delay = 100;
      if (index >= 0 && this.entries[index][1] == 0) {
         if (up) {
            if (this.entries[index][3] == 100) {
               return 0;
            }

            if (this.entries[index][3] <= 98) {
               this.entries[index][3] += 2;
            } else {
               this.entries[index][3] = 100;
            }
         } else {
            if (this.entries[index][3] == 0) {
               return 0;
            }

            if (this.entries[index][3] >= 2) {
               this.entries[index][3] += -2;
            } else {
               this.entries[index][3] = 0;
            }
         }

         // State 2 makes the next poll send "LOAD id level".
         this.entries[index][2] = 2;
      }

      // The delay is returned even when the element is not a load row.
      if (this.holdTime >= 2500) {
         delay = 30;
      }

      return delay;
   }
}
