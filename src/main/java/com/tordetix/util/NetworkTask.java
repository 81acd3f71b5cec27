/*
 * Runs one network action per instance on its own thread, and also holds static input, clock and
 * font state shared by the game. run picks its action by mode. Mode 0 is an HTTP GET or POST that
 * follows 302 redirects and stores the body in response. Mode 1 opens the single shared socket
 * connection, and mode 2 sends a text message. run then records success in state and may resume
 * the waiting BeamVm with 1 or 0. Key presses are kept as two bits per slot in pressedKeys, with
 * the key maps turning codes into slots, while the clock methods track server time against a local
 * clock that syncClock may switch.
 */
package com.tordetix.util;

import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.tordetix.android.PipActivity;
import com.tordetix.android.net.HttpConnection;
import com.tordetix.core.Registry;
import com.tordetix.net.NetworkConnection;
import com.tordetix.net.PacketBuffer;
import com.tordetix.sanguo.SanguoCanvas;
import com.tordetix.vm.BeamVm;
import com.tordetix.vm.GameVm;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Vector;

import javax.midp.ui.Display;
import javax.midp.ui.Displayable;
import javax.midp.ui.Font;
import javax.midp.ui.GameCanvas;
import javax.midp.ui.Graphics;

public class NetworkTask implements Runnable {
   private String url;
   private int mode;
   private boolean silent;
   public BeamVm listener;
   /**
    * Holds 1 from construction until run ends, then 2 on success or 0 on any Throwable.
    */
   public int state;
   /**
    * Each key and value is cast to String and sent as a request header in mode 0.
    */
   public Registry headers;
   /**
    * A non-null body switches the HTTP method to POST and is written before the response code is
    * read.
    */
   public byte[] requestBody;
   /**
    * Set only when the final HTTP status is in 200..299; otherwise it stays null.
    */
   public byte[] response;
   /**
    * At most one shared connection: openConnection creates it only when this is null, and
    * releaseConnection clears it.
    */
   public static NetworkConnection activeConnection = null;
   public static Vector pendingRequests = new Vector();
   // each key occupies two bits in these masks
   public static long pressedKeys;
   public static long heldKeys;
   public static Font font;
   public static int fontHeight;
   public static int scrollOffset;
   public static int lineHeight;
   public static int cjkCharWidth;
   public static Display connector;
   public static Displayable factory;
   public static Graphics graphics;
   public static boolean disabled;
   /**
    * Base for getElapsedTime, set in the static initializer and moved back if the clock goes
    * backwards.
    */
   public static long startTime;
   /**
    * lastSyncTime is the local clock reading taken at the last syncClock, and syncBase the server
    * time passed then; getSyncedTime adds the time since to syncBase.
    */
   public static long lastSyncTime;
   public static int syncBase;
   /**
    * firstTime and firstValue pair the local and server times of the first sync; a firstValue of 0
    * means no sync yet.
    */
   public static long firstTime;
   public static long firstValue;
   public static boolean useDateClock;

   public NetworkTask(String url, int mode, BeamVm listener, boolean silent) {
      this.url = url;
      this.mode = mode;
      this.listener = listener;
      this.silent = silent;
      this.state = 1;
   }

   /**
    * Opens only if none exists, so a second call while connected does nothing and keeps the old
    * address.
    */
   public static void openConnection(String address) throws IOException {
      if (activeConnection == null) {
         activeConnection = new NetworkConnection(address);
         activeConnection.start();
      }
   }

   public static void enqueue(PacketBuffer packet) {
      pendingRequests.addElement(packet);
   }

   @Override
   public void run() {
      int result = 0;

      try {
         // Mode 0 is HTTP; the loop repeats only on a 302, each pass with a fresh connection to
         // the new url.
         if (this.mode == 0) {
            while (true) {
               HttpConnection connection = null;
               // a leading "p" is passed on as a flag and kept across redirects
               boolean prefixed = false;

               try {
                  if (this.url.startsWith("p")) {
                     prefixed = true;
                     connection = PacketBuffer.openConnection(this.url.substring(1), true);
                  } else {
                     connection = PacketBuffer.openConnection(this.url, false);
                  }

                  if (this.requestBody != null) {
                     connection.setMethod("POST");
                  } else {
                     connection.setMethod("GET");
                  }

                  if (this.headers != null) {
                     Object[] keys = this.headers.keys();

                     for (int index = 0; index < keys.length; index++) {
                        String key = (String)keys[index];
                        connection.setHeader(key, (String)this.headers.get(key));
                     }
                  }

                  if (this.requestBody != null) {
                     OutputStream output = connection.openOutputStream();
                     output.write(this.requestBody);
                     output.close();
                  }

                  int status = connection.getResponseCode();
                  if (status >= 200 && status < 300) {
                     DataInputStream input = connection.openDataInput();
                     this.response = readFully(input);
                     input.close();
                  } else {
                     // Any status outside 200..299 other than 302 fails the whole task through the
                     // catch below.
                     if (status != 302) {
                        throw new IOException();
                     }

                     // follow the redirect
                     this.url = connection.getHeader("Location");
                     if (prefixed) {
                        this.url = "p" + this.url;
                     }
                     continue;
                  }
               } finally {
                  // Also runs before continue, so each redirect hop closes its connection before
                  // the next one opens; close errors are dropped so they cannot replace the
                  // outcome.
                  if (connection != null) {
                     try {
                        connection.close();
                     } catch (Exception ignored) {
                     }
                  }
               }
               break;
            }
         } else if (this.mode == 1) {
            // Mode 1 succeeds once the shared connection is started, or at once if one already
            // exists.
            openConnection(this.url);
         } else if (this.mode == 2) {
            // the first line is the recipient, the rest is the message text
            int separator = this.url.indexOf('\n');
            // Without a newline, indexOf gives -1 and substring throws, which the catch reports as
            // failure.
            String recipient = this.url.substring(0, separator);
            String message = this.url.substring(separator + 1);
            TelephonyManager telephony = (TelephonyManager)PipActivity.instance.getSystemService("phone");
            int networkType = telephony.getNetworkType();

            // Network types 0 and 1 are refused and reported as a failed send.
            if (networkType == 1 || networkType == 0 || networkType == 0) {
               throw new IOException();
            }

            SmsManager smsManager = SmsManager.getDefault();
            smsManager.sendTextMessage(recipient, null, message, null, null);
         }

         result = 1;
         this.state = 2;
      } catch (Throwable error) {
         result = 0;
         this.state = 0;
         if (this.mode == 1) {
            // A failed connect tells the current game world's engine through its DisConnected
            // export, holding the engine lock while it runs.
            BeamVm engine = GameVm.getById(GameVm.gameWorldId).getEngine();
            synchronized (engine) {
               engine.callExport("DisConnected", (int[])null);
            }
         }
      }

      // A silent task only updates state; otherwise the listener resumes with 1 for success or 0
      // for failure.
      if (this.listener != null) {
         if (!this.silent) {
            this.listener.resumeWith(result);
         }
      }
   }

   public static int getElapsedTime() {
      long now = GameUtils.now();
      // If the clock went backwards, timing restarts from now so the result is never negative;
      // e.g. start 5000 and now 4000 give 0.
      if (now < startTime) {
         startTime = now;
      }
      return (int) (now - startTime);
   }

   public static int sendRequest(PacketBuffer packet) {
      // Without a connection the packet is dropped, yet its msgId is still returned.
      if (activeConnection != null) {
         NetworkConnection.enqueue(packet);
      } else {
         System.out.println("==============warning: connection is null. request not sent");
      }

      return packet.msgId;
   }

   public static void setup(Display display, GameCanvas canvas) {
      connector = display;
      factory = canvas;
   }

   public static final boolean anyKeyHeld() {
      return heldKeys != 0L;
   }

   public static final boolean consumeKey(int slot, boolean consume) {
      // Slot s owns bits 2s and 2s+1, so slot 3 tests mask 3<<6 = 192; only heldKeys is tested,
      // while consuming clears the slot in both masks.
      boolean held = (heldKeys & (3L << (slot << 1))) != 0L;
      if (consume && held) {
         pressedKeys = pressedKeys & ~(3L << (slot << 1));
         heldKeys = heldKeys & ~(3L << (slot << 1));
      }

      return held;
   }

   /**
    * Checks slots in array order and returns the first held one, consuming only that one when
    * asked; returns -1 if none is held.
    */
   public static int takeFirstHeldKey(int[] slots, boolean consume) {
      int count = slots.length;

      for (int index = 0; index < count; index++) {
         if (consumeKey(slots[index], consume)) {
            return slots[index];
         }
      }

      return -1;
   }

   public static void resetKeys() {
      pressedKeys = heldKeys = 0L;
   }

   public static int getSyncedTime() {
      // Both readings come from getClockMillis, so the result is the server time plus the local
      // time passed since the last sync.
      return syncBase + (int) (getClockMillis() - lastSyncTime);
   }

   public static void syncClock(int serverTime) {
      // A first server time of 0 leaves firstValue at 0, so the next call is treated as the first
      // again.
      if (firstValue == 0L) {
         firstValue = serverTime;
         firstTime = System.currentTimeMillis();
      } else {
         // switch to the Date clock while the local clock runs more than 40 seconds ahead of the server
         long localElapsed = System.currentTimeMillis() - firstTime;
         long serverElapsed = (long) serverTime - firstValue;
         // Example: the first sync is at server 1000; later a local elapsed of 100000 and a server
         // value of 51000 give a drift of 50000, which switches to Date only if the last sync was
         // under 40 seconds ago. A drift of exactly 40000 leaves the flag unchanged.
         if (localElapsed - serverElapsed > 40000L && System.currentTimeMillis() - lastSyncTime < 40000L) {
            useDateClock = true;
         } else if (localElapsed - serverElapsed < 40000L) {
            useDateClock = false;
         }
      }

      // Taken after the flag may have changed, so the next getSyncedTime measures from the same
      // clock.
      lastSyncTime = getClockMillis();
      syncBase = serverTime;
   }

   public static long getClockMillis() {
      return useDateClock ? new Date().getTime() : System.currentTimeMillis();
   }

   public static byte[] readFully(InputStream input) throws IOException {
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      byte[] buffer = new byte[64];
      int total = 0;

      int read;
      // Reads up to 64 bytes at a time until end of stream, blocking as the stream does.
      while ((read = input.read(buffer)) != -1) {
         total += read;
         output.write(buffer, 0, read);
      }

      byte[] data = output.toByteArray();
      output.close();
      return data;
   }

   public static void disconnect() {
      releaseConnection();
   }

   public static void releaseConnection() {
      if (activeConnection != null) {
         NetworkConnection connection;
         try {
            // The field is cleared before close, so a failing close still leaves no connection and
            // a later openConnection makes a new one.
            connection = activeConnection;
            activeConnection = null;
            connection.close();
         } catch (Exception ignored) {
         }
      }

      System.gc();
   }

   public static void pressKey(int keyCode) {
      // Negative codes are folded to positive so both signs map to the same slots.
      keyCode = Math.abs(keyCode);

      try {
         int slot;
         // A code is checked against both maps, and a press sets both bits of each matching slot.
         if ((slot = mapFunctionKey(keyCode)) >= 0) {
            pressedKeys = (pressedKeys | 3L << (slot << 1));
         }

         if ((slot = mapDigitKey(keyCode)) >= 0) {
            pressedKeys = (pressedKeys | 3L << (slot << 1));
         }

         // entering the key sequence toggles debug mode, and at its end the offline flag
         if (keyCode == SanguoCanvas.debugKeySequence[SanguoCanvas.debugKeyIndex]) {
            SanguoCanvas.debugKeyIndex++;
            // With a sequence of length L, the match that brings the index to L-1 toggles
            // showDebug and saves it; the next match reaches L, toggles showDebug again, resets
            // the index and flips offline.
            if (SanguoCanvas.debugKeyIndex >= SanguoCanvas.debugKeySequence.length - 1) {
               SanguoCanvas.showDebug = !SanguoCanvas.showDebug;
               GameUtils.putValue("varDebugModel", new Integer(SanguoCanvas.showDebug ? 1 : 0));
            }

            if (SanguoCanvas.debugKeyIndex >= SanguoCanvas.debugKeySequence.length) {
               SanguoCanvas.debugKeyIndex = 0;
               NetworkConnection.offline = !NetworkConnection.offline;
            }
         } else {
            // Any non-matching key restarts the sequence, even one equal to its first element.
            SanguoCanvas.debugKeyIndex = 0;
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   public static void setKeyDown(int slot) {
      if (slot >= 0) {
         pressedKeys = (pressedKeys | 3L << (slot << 1));
      }
   }

   public static void setKeyUp(int slot) {
      if (slot >= 0) {
         // Release clears only the upper bit of the slot and leaves the lower one set; e.g. slot 2
         // goes from 0b11 to 0b01 at bits 4 and 5.
         pressedKeys = (pressedKeys & ~(2L << (slot << 1)));
      }
   }

   /**
    * Same release as setKeyUp, but from a raw key code run through both maps.
    */
   public static void clearKeyBit(int keyCode) {
      keyCode = Math.abs(keyCode);

      try {
         int slot;
         if ((slot = mapFunctionKey(keyCode)) >= 0) {
            pressedKeys = ((pressedKeys & ~(2L << (slot << 1))));
         }

         if ((slot = mapDigitKey(keyCode)) >= 0) {
            pressedKeys = ((pressedKeys & ~(2L << (slot << 1))));
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Net effect for a slot of 0 or more: the lower bit ends set and the upper bit cleared, like a
    * press followed at once by a release.
    */
   public static void setKeyMode(int slot) {
      if (slot >= 0) {
         pressedKeys = (pressedKeys | 3L << (slot << 1));
      }

      if (slot >= 0) {
         pressedKeys = (pressedKeys & ~(2L << (slot << 1)));
      }
   }

   /**
    * Returns slots 0 to 4 for codes 1 to 5 and slot 30 for 82; -1 means no match.
    */
   public static int mapFunctionKey(int keyCode) {
      switch (keyCode) {
         case 1:
            return 0;
         case 2:
            return 1;
         case 3:
            return 2;
         case 4:
            return 3;
         case 5:
            return 4;
         case 82:
            return 30;
         default:
            return -1;
      }
   }

   public static int mapDigitKey(int keyCode) {
      switch (keyCode) {
         case 6:
            return 9;
         case 7:
            return 10;
         case 35:
            return 21;
         case 42:
            return 22;
         default:
            // Codes 48 to 57 map to slots 11 to 20, e.g. 53 gives 53-48+11 = 16; codes 6, 7, 35
            // and 42 map to 9, 10, 21 and 22.
            return keyCode >= 48 && keyCode <= 57 ? (keyCode - 48 + 11) : -1;
      }
   }

   static {
      // try further fonts while the chosen one is shorter than 12
      font = Font.getFont(0, 0, 8);
      if (font.getHeight() < 12) {
         font = Font.getFont(0, 0, 0);
         if (font.getHeight() < 12) {
            font = Font.getFont(0, 0, 16);
         }
      }

      // Line spacing starts equal to the height of whichever font was kept.
      fontHeight = font.getHeight();
      scrollOffset = 0;
      lineHeight = fontHeight;
      // Width of one sample character in the chosen font, stored as the per-character width.
      cjkCharWidth = font.stringWidth("\u56fd");
      disabled = false;
      // Elapsed time is measured from class load.
      startTime = GameUtils.now();
      useDateClock = false;
   }
}
