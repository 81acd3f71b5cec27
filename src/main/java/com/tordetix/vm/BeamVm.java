/*
 * Interprets compiled script modules for the game. parseModule reads a module image into code
 * bytes, an atom table and a label table with three ints per function, linkModules joins this
 * machine to the engines of its imported modules, and execute or callOp runs one function through
 * run's stack-machine loop. Stack values are plain ints; objects live in the heap array and travel
 * as tagged ints that storeObject, allocArray and resolveValue translate, with slots below
 * heapLimit reused as a ring and higher slots handed out from a free list. Native opcodes pass a
 * short id to dispatchExt and dispatchOp, which bridge scripts to graphics, streams, packets,
 * forms, widgets, actors and sound and return an int or a new object reference. A native can halt
 * a run, which run then snapshots into savedState until resumeWith and an execute with function
 * reference 3 continue it.
 */
package com.tordetix.vm;

import android.os.Build;
import android.telephony.TelephonyManager;

import com.tordetix.android.PipActivity;
import com.tordetix.android.R;
import com.tordetix.android.sound.SoundPlayer;
import com.tordetix.crypto.SecureTransaction;
import com.tordetix.map.Animation;
import com.tordetix.map.FrameListener;
import com.tordetix.map.MapStore;
import com.tordetix.map.ParticleEmitter;
import com.tordetix.map.ResourceCache;
import com.tordetix.net.PacketBuffer;
import com.tordetix.sanguo.Actor;
import com.tordetix.sanguo.AvatarIcon;
import com.tordetix.sanguo.GameState;
import com.tordetix.sanguo.NpcSprite;
import com.tordetix.sanguo.Quest;
import com.tordetix.sanguo.SanguoCanvas;
import com.tordetix.sanguo.SanguoMIDlet;
import com.tordetix.sprite.Sprite;
import com.tordetix.sprite.SpriteGroup;
import com.tordetix.core.Registry;
import com.tordetix.core.Timer;
import com.tordetix.util.GameUtils;
import com.tordetix.util.NetworkTask;
import com.tordetix.widget.ActorSlotWidget;
import com.tordetix.widget.AnimatedSprite;
import com.tordetix.widget.Counter;
import com.tordetix.widget.Drawable;
import com.tordetix.widget.IconWidget;
import com.tordetix.widget.LayoutPanel;
import com.tordetix.widget.Panel;
import com.tordetix.widget.ScrollingTextWidget;
import com.tordetix.widget.Stepper;
import com.tordetix.widget.TextLabelWidget;
import com.tordetix.widget.TextInputWidget;
import com.tordetix.widget.TextList;
import com.tordetix.widget.Widget;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.midp.ui.AlertScreen;
import javax.midp.ui.AlertType;
import javax.midp.ui.ChoiceGroup;
import javax.midp.ui.Command;
import javax.midp.ui.CommandListener;
import javax.midp.ui.Displayable;
import javax.midp.ui.Font;
import javax.midp.ui.Form;
import javax.midp.ui.Graphics;
import javax.midp.ui.Image;
import javax.midp.ui.Item;
import javax.midp.ui.StringItem;
import javax.midp.ui.TextField;

/**
 * Implements CommandListener so that the forms and alerts built by natives 97, 108 and 25856
 * report their commands back to this machine's commandAction.
 */
public class BeamVm implements CommandListener {
    // Length in bytes of each opcode including its operands.
    public static final byte[] opSizes = new byte[]{0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 5, 6, 6, 0, 0, 1, 1, 1, 2, 2, 2, 2, 5, 6, 6, 5, 5, 2, 0, 0, 0, 3, 3, 3, 4, 1, 1, 5, 2, 2, 2, 2, 0, 0, 2, 0, 0, 1, 1, 5, 3, 2, 1, 1, 2, 1, 3, 1, 1, 5, 5, 3, 0, 13, 9, 3, 6, 6, 9, 6, 7, 5, 5};
    // Change of the operand stack top caused by each opcode.
    public static final byte[] opStackDelta = new byte[]{0, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 0, 1, 1, 0, 0, -1, -1, -1, 0, 0, 0, 0, 0, 1, 1, 1, -1, 1, 0, 0, 0, 0, -1, -1, 0, 0, 0, 0, 0, -2, 0, -2, -1, -1, 0, 0, 0, 0, -2, 1, 1, 1, -1, -3, 0, -1, 1, -1, -3, 1, -1, 1, 0, 3, 2, 2, 2, 2, 0, 1, 2, -1, 0};
    /**
     * Static, so one table is shared by every BeamVm in the process. Native 4616 files an object
     * under an integer handle, 4617 stores it back into the asking machine's heap and 4618 drops
     * it. A heap reference only resolves inside the machine that made it, so this table lets an
     * object pass from one script machine to another by number.
     */
    public static final Hashtable handleTable = new Hashtable();
    /**
     * Next handle number for handleTable. It starts at 1 and is increased only inside native 4616
     * while that native holds the table's lock.
     */
    private static int nextHandle = 1;
    /**
     * Set by halt (native 8193) and cleared by resumeSuspended. While it is set and run was
     * entered with resuming false, run saves a snapshot before its next instruction and returns.
     */
    protected boolean halted;
    /**
     * Snapshot taken by saveState when a halted run stops: five header words followed by the stack
     * yRegs[0..stackTop]. Its last element is the stack top, which resumeWith overwrites;
     * resumeSuspended consumes the snapshot and sets this back to null.
     */
    protected int[] savedState;
    /**
     * funIndex * 3, the position of the current function's entry in labelTable, whose three ints
     * are the header word, the start offset and the end offset in codeBytes.
     */
    protected int codeOffset;
    /**
     * Set by resumeWith. The next execute with function reference 3 clears it and resumes the
     * saved run instead of starting a call.
     */
    protected boolean resumePending;
    /**
     * True while execute is inside run. A nested execute sees it and does nothing; callOp clears
     * it for a moment so a callback can run on top of a live stack.
     */
    protected boolean running;
    /**
     * Set when native 25856 shows the exit dialog; commandAction clears it when a command other
     * than the localized OK arrives.
     */
    boolean exitRequested;
    /**
     * Label of the last command seen by commandAction, returned by native 103.
     */
    private String lastCommandLabel;
    /**
     * Header word read by parseModule. With 0, parseModule allocates the register arrays and load
     * builds the heap; a nonzero value skips both and changes how maxRegs is computed.
     */
    protected short codeFlags;
    /**
     * Module number from the header. An atom reference whose bits 16 to 30 equal this number is
     * resolved in this module's atomTable by a machine that imports it.
     */
    protected short moduleId;
    /**
     * Global registers, sized by the header's global count. Ops 12, 13, 14, 61 and 62 address them
     * directly, and getRegister and setRegister reach them for register numbers whose top bit is
     * clear.
     */
    protected int[] xRegs;
    /**
     * One array for arguments, locals, call linkage and the operand stack, sized by the header's
     * local count. Frames stack upward from index 0, and stackTop marks the highest slot in use.
     */
    protected int[] yRegs;
    /**
     * Index of the operand stack top in yRegs, -1 when empty. After each opcode that does not
     * leave through continue, run adds that opcode's opStackDelta entry.
     */
    protected int stackTop;
    /**
     * Index in yRegs of the current frame's first argument. Local operands and register numbers
     * with the top bit set are counted from here.
     */
    protected int frameBase;
    /**
     * Index into modules of the module whose code is running. Calls and returns switch it and
     * reload the cached labels and code in run.
     */
    protected int moduleIndex;
    /**
     * Number of script calls currently open. Ops 37 and 38 at depth 0 end run, which is how the
     * outermost function hands control back to execute.
     */
    protected int callDepth;
    /**
     * Byte offset of the next instruction within the running module's codeBytes.
     */
    protected int codePos;
    /**
     * Index of the running function in its module's labelTable, taken from the low 12 bits of a
     * function reference.
     */
    protected int funIndex;
    /**
     * Object storage behind heap references. Slots below heapLimit form the storeObject ring;
     * slots from heapLimit up are handed out by allocSlot and returned by freeHeapSlot.
     */
    protected Object[] heap;
    /**
     * Parallel to heap: for a free slot, the number of the next free slot. freeList[freeHead] is
     * the head pointer, and a head pointing back at freeHead means the list is empty.
     */
    protected short[] freeList;
    /**
     * Index of the free list's head cell, heapLimit - 1. The same number is also a ring slot in
     * heap; the two uses do not clash because the list lives in the separate freeList array.
     */
    protected int freeHead;
    /**
     * Next ring slot that storeObject will overwrite.
     */
    protected int heapAlloc;
    /**
     * Ring size and the first slot number the free list hands out: 32, or 8 when the owner is a
     * Hud. freeHeapSlot refuses slot numbers below it.
     */
    protected int heapLimit;
    /**
     * Constant strings of this module, indexed by the low 16 bits of an atom reference.
     */
    protected String[] atomTable;
    /**
     * Bytecode of the module's functions laid end to end; labelTable gives each function's range.
     */
    protected byte[] codeBytes;
    /**
     * Three ints per function: nameLength << 16 | frameSize, start offset, end offset. Function 2,
     * for example, uses entries 6, 7 and 8.
     */
    protected int[] labelTable;
    /**
     * Export name mapped to a Short function index. parseModule fills it only for etfVersion 1
     * modules; callExport searches it in each linked module.
     */
    protected Hashtable exportTable;
    /**
     * Names of the GameVm instances whose engines linkModules places at modules[1] onward, in file
     * order.
     */
    protected String[] importNames;
    /**
     * modules[0] is this machine and modules[i + 1] the engine for importNames[i]. Bits 12 to 15
     * of a function reference index this array, so at most 16 modules can be addressed.
     */
    protected BeamVm[] modules;
    /**
     * Low byte of the module's magic number; parseModule reads the export and import sections only
     * when it is 1.
     */
    public byte etfVersion = 0;
    /**
     * Starts at 5. parseModule adds the export count for codeFlags 0 and replaces the value with
     * the export count otherwise; nothing else in this class reads it.
     */
    protected int maxRegs = 5;
    /**
     * Reusable buffer for native arguments, replaced by a larger one in run when a native takes
     * more values than it holds. Natives read only the first argCount entries; the rest may hold
     * values from earlier calls.
     */
    private int[] argBuf = new int[20];
    /**
     * Object this machine runs for. Natives that cast it to GameVm or Hud work only when the owner
     * is of that type; for any other owner the cast throws and the native yields 0.
     */
    public Object owner;
    /**
     * 1 for a MapStore owner, 2 for a Hud, 0 otherwise. In this class only kind 2 changes
     * behavior: global register writes are copied into the Hud's savedRegisters.
     */
    protected byte ownerKind;

    /**
     * Records the owner and its kind only. The machine has no code, registers, heap or module
     * table until load and linkModules have run.
     */
    public BeamVm(Object owner) {
        this.owner = owner;
        if (owner instanceof MapStore) {
            this.ownerKind = 1;
        } else if (owner instanceof Hud) {
            this.ownerKind = 2;
        } else {
            this.ownerKind = 0;
        }
    }

    /**
     * Static wrapper used by native 18; the anchor value is passed through unchanged.
     */
    public static void drawString(Graphics g, String text, int x, int y, int anchor) {
        g.drawString(text, x, y, anchor);
    }

    /**
     * Saves data under storeName through GameUtils with record tag 0; native 209 turns the boolean
     * into 1 or 0 for the script.
     */
    public static boolean writeRecord(String storeName, byte[] data) {
        return GameUtils.writeTaggedRecord(storeName, data, (byte) 0);
    }

    /**
     * Reads the tag-0 record that writeRecord saves. Native 208 stores the result, so a null
     * result reaches the script as reference 0.
     */
    public static byte[] readRecord(String storeName) {
        return GameUtils.readTaggedRecord(storeName, (byte) 0);
    }

    /**
     * Returns a value in [minValue, maxValue) from the absolute value of a random int taken modulo
     * the range width; when maxValue is not above minValue it returns minValue. Native 3 asks for
     * 0 to 10000 and so gets 0 to 9999.
     */
    public static int randomInRange(int minValue, int maxValue) {
        return maxValue > minValue ? minValue + Math.abs(GameUtils.random.nextInt()) % (maxValue - minValue) : minValue;
    }

    /**
     * Removes a record store by name for native 210.
     */
    private void deleteRecordStore(String storeName) {
        GameUtils.deleteRecordStore(storeName);
    }

    /**
     * Version number that native 28672 reports to scripts.
     */
    public static int vmVersion() {
        return 19;
    }

    /**
     * Turns a script reference into a widget. The reference must resolve to an int[] state array;
     * element 29 of that array is the id that GameVm.getObjectById looks up. Reference 0 gives
     * null, and a widget native that then calls a method on it throws, which run's native call
     * turns into a result of 0.
     */
    private Widget resolveNode(int appRef) {
        int[] state = (int[]) this.resolveValue(appRef);
        return state != null ? GameVm.getObjectById(state[29]) : null;
    }

    /**
     * Creates an array of count elements in a free-list slot, so it is not overwritten by the
     * ring. The tag is elemType + 16 placed at bit 26: 0 boolean, 1 byte, 2 short, 3 int, 11
     * String, any other type an Object[]. elemType 3 in slot 40 gives 0x4C000028, the same tag
     * storeObject gives an int[].
     */
    protected int allocArray(byte elemType, int count) {
        int slot = this.allocSlot();
        switch (elemType) {
            case 0:
                this.heap[slot] = new boolean[count];
                break;
            case 1:
                this.heap[slot] = new byte[count];
                break;
            case 2:
                this.heap[slot] = new short[count];
                break;
            case 3:
                this.heap[slot] = new int[count];
                break;
            case 11:
                this.heap[slot] = new String[count];
                break;
            default:
                this.heap[slot] = new Object[count];
                break;
        }
        // Addition binds before the shift, so this is slot | ((elemType + 16) << 26).
        return slot | elemType + 16 << 26;
    }

    /**
     * Puts value in the next slot of the rotating region [0, heapLimit) and returns a typed
     * reference to it. That region is a ring: heapAlloc wraps with heapLimit - 1 as a mask, so
     * heapLimit must be a power of two (32, or 8 for a Hud). Every stored object is overwritten
     * after heapLimit further stores. A script that needs an object for longer has to move it to
     * the free-list region with native op 16 (see pinObject). A null value returns reference 0
     * and uses no slot.
     */
    public synchronized int storeObject(Object value) {
        if (value == null) {
            return 0;
        } else {
            this.heap[this.heapAlloc] = value;
            int ref = this.heapAlloc;
            // With heapLimit 32, slot 31 is followed by (31 + 1) & 31 = 0.
            this.heapAlloc = this.heapAlloc + 1 & this.heapLimit - 1;
            // The tag sits in bits 26 to 30: boolean[] 16, byte[] 17, short[] 18, int[] 19,
            // Object[] 20, any other object 4. A String[] is an Object[] in Java and so gets 20.
            // getArrayElement and setArrayElement read the low four of these bits, resolveValue
            // all five.
            return value instanceof boolean[] ? ref | 0x40000000
                    : value instanceof byte[] ? ref | 0x44000000
                    : value instanceof short[] ? ref | 0x48000000
                    : value instanceof int[] ? ref | 0x4c000000
                    : value instanceof Object[] ? ref | 0x50000000 : ref | 0x10000000;
        }
    }

    /**
     * Looks up name in the exportTable of each linked module and calls the match through callOp.
     * The loop does not stop at the first match, so when several modules export the same name the
     * one with the highest index wins. The reference is the function index plus the module index
     * shifted left by 12: export 5 of modules[2] becomes 0x2005. An unknown name returns 0 without
     * running anything.
     */
    public synchronized int callExport(String name, int[] args) {
        int func = -1;
        for (int index = 0; index < this.modules.length; index++) {
            Short fid = (Short) this.modules[index].exportTable.get(name);
            func = fid != null ? fid.shortValue() + (index << 12) : func;
        }
        return func != -1 ? this.callOp(func, args) : 0;
    }

    /**
     * Handles native ids below 4865 for dispatchExt. Arguments are raw stack ints; object
     * arguments are references resolved here with resolveValue or resolveNode, and object results
     * go back through storeObject, landing in the ring where they last for heapLimit further
     * stores unless pinned. A wrong cast or a call on null throws, and run then uses 0 as the
     * result.
     */
    int dispatchOp(short op, int[] args) throws IOException {
        switch (op) {
            case 1:
                // 1 when NetworkTask reports the key in slot args[0] as pressed; a nonzero args[1]
                // asks it to consume the press.
                return this.consumeKey((byte) args[0], (byte) args[1]) ? 1 : 0;
            case 2:
                // 1 while NetworkTask has no active connection.
                return this.isOffline() ? 1 : 0;
            case 3:
                return randomInRange(0, 10000);
            case 4:
                return NetworkTask.getElapsedTime();
            // Parses a string as an int: a leading "u" marks hexadecimal, so "u1F" gives 31 and
            // "42" gives 42. A null reference or bad digits throw inside the try and yield 0.
            case 5:
                try {
                    String text = (String) this.resolveValue(args[0]);
                    if (text.startsWith("u")) {
                        return Integer.parseInt(text.substring(1), 16);
                    }
                    return Integer.parseInt(text);
                } catch (Exception e) {
                    return 0;
                }
            case 14:
                // 1 when args[0] resolves to null, for example reference 0.
                return this.resolveValue(args[0]) == null ? 1 : 0;
            case 15:
                // Stores the decimal text of args[0]; 7 becomes "7".
                return this.storeObject(String.valueOf(args[0]));
            // Pins an object: copies it from the ring into a free-list slot so later storeObject
            // calls cannot overwrite it. The old ring slot is cleared only for a non-atom
            // reference whose slot number is below heapLimit. The returned reference keeps every
            // bit of args[0] above bit 11, so an int[] at ring slot 5 (0x4C000005) pinned into
            // slot 40 comes back as 0x4C000028. Opcode 57 gives the slot back through releaseSlot.
            case 16: {
                Object value = this.resolveValue(args[0]);
                if (value == null) {
                    return 0;
                }
                if ((args[0] & 0x80000000) == 0 && (args[0] & 0xfff) < this.heapLimit) {
                    this.heap[args[0] & 0xfff] = null;
                }
                int slot = this.allocSlot();
                this.heap[slot] = value;
                return slot | args[0] & ~0xfff;
            }
            // Natives 17 to 30 wrap Graphics, Image and font calls. A Graphics argument is a
            // stored reference, such as one made by native 25 or 27.
            case 17:
                ((Graphics) this.resolveValue(args[0])).fillRect(args[1], args[2], args[3], args[4]);
                return 0;
            case 18:
                drawString((Graphics) this.resolveValue(args[0]), (String) this.resolveValue(args[1]), args[2], args[3], args[4]);
                return 0;
            case 19:
                ((Graphics) this.resolveValue(args[0])).setColor(args[1]);
                return 0;
            case 20:
                this.drawRect((Graphics) this.resolveValue(args[0]), args[1], args[2], args[3], args[4]);
                return 0;
            // Clips only when args[0] resolves to a Graphics; any other value is ignored and the
            // native returns 0 without throwing.
            case 21: {
                Object target = this.resolveValue(args[0]);
                if (target instanceof Graphics) {
                    this.setClip((Graphics) target, args[1], args[2], args[3], args[4]);
                }
                return 0;
            }
            case 22:
                return this.getScreenWidth();
            case 23:
                return this.getScreenHeight();
            case 24:
                ((Graphics) this.resolveValue(args[0])).drawRoundRect(args[1], args[2], args[3], args[4], args[5], args[6]);
                return 0;
            case 25:
                // Stores the shared NetworkTask.graphics object as a ring reference.
                return this.storeObject(NetworkTask.graphics);
            case 26:
                // New image of width args[0] and height args[1]; native 27 returns a Graphics that
                // draws into an image.
                return this.storeObject(Image.createImage(args[0], args[1]));
            case 27:
                return this.storeObject(((Image) this.resolveValue(args[0])).getGraphics());
            case 28:
                return NetworkTask.fontHeight;
            case 29:
                return NetworkTask.font.stringWidth((String) this.resolveValue(args[0]));
            case 30: {
                Object image = this.resolveValue(args[1]);
                ((Graphics) this.resolveValue(args[0])).drawImage((Image) image, args[2], args[3], args[4]);
                return 0;
            }
            // Returns the string's writeUTF encoding as a byte[] reference, so "ab" gives 2 bytes.
            // A string whose encoding exceeds 65535 bytes makes writeUTF throw, and the native
            // then yields 0.
            case 31: {
                String text = (String) this.resolveValue(args[0]);
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                DataOutputStream output = new DataOutputStream(stream);
                output.writeUTF(text);
                output.flush();
                byte[] encoded = stream.toByteArray();
                // Drop the two-byte length prefix written by writeUTF.
                byte[] body = new byte[encoded.length - 2];
                System.arraycopy(encoded, 2, body, 0, encoded.length - 2);
                return this.storeObject(body);
            }
            case 32:
                return NetworkTask.lineHeight;
            case 33:
                // Stores the same object under a new ring slot. The object is not copied, and the
                // new reference expires like any other ring reference.
                return this.storeObject(this.resolveValue(args[0]));
            case 34:
                // Java string conversion turns a null operand into the text "null", so ("a", 0)
                // gives "anull".
                return this.storeObject(((String) this.resolveValue(args[0]) + (String) this.resolveValue(args[1])));
            case 35:
                return ((String) this.resolveValue(args[0])).length();
            case 36:
                // Substring of args[2] characters starting at args[1]: ("hello", 1, 3) gives
                // "ell".
                return this.storeObject(((String) this.resolveValue(args[0])).substring(args[1], args[1] + args[2]));
            case 37:
                // Index of the second string in the first, searching from args[2]; -1 when absent.
                return ((String) this.resolveValue(args[0])).indexOf((String) this.resolveValue(args[1]), args[2]);
            case 38:
                // Appends the decimal int args[1] to the string.
                return this.storeObject(((String) this.resolveValue(args[0]) + args[1]));
            case 39:
                // 1 or 0 for string equality; a null first argument throws and yields 0.
                return ((String) this.resolveValue(args[0])).equals(this.resolveValue(args[1])) ? 1 : 0;
            case 40:
                // UTF-16 code of the character at args[1].
                return ((String) this.resolveValue(args[0])).charAt(args[1]);
            case 41:
                return this.storeObject(((String) this.resolveValue(args[0])).trim());
            case 42:
                // Decodes a byte[] with the charset named by args[1]; an unknown charset throws
                // and yields 0.
                return this.storeObject(new String((byte[]) this.resolveValue(args[0]), (String) this.resolveValue(args[1])));
            case 43:
                // Replaces every occurrence of the first character of the second string with the
                // first character of the third.
                return this.storeObject(((String) this.resolveValue(args[0]))
                        .replace(((String) this.resolveValue(args[1])).charAt(0), ((String) this.resolveValue(args[2])).charAt(0)));
            case 44:
                // Appends the character with code args[1]; 65 adds "A".
                return this.storeObject(((String) this.resolveValue(args[0]) + (char) args[1]));
            // Inserts the third argument's string at index args[1]: ("abc", 1, "X") gives "aXbc".
            case 45: {
                String text = (String) this.resolveValue(args[0]);
                return this.storeObject((text.substring(0, args[1]) + (String) this.resolveValue(args[2]) + text.substring(args[1], text.length())));
            }
            case 46:
                return ((String) this.resolveValue(args[0])).startsWith((String) this.resolveValue(args[1])) ? 1 : 0;
            case 47:
                // Joins the Vector's elements into one string through GameUtils.
                return this.storeObject(GameUtils.joinStrings((Vector) this.resolveValue(args[0])));
            case 48:
                return ((String) this.resolveValue(args[0])).endsWith((String) this.resolveValue(args[1])) ? 1 : 0;
            // Builds a SpriteGroup from a script Object[] of sprites and a resource loaded by
            // name. The elements are copied into a Sprite[] because the constructor takes that
            // array type; an element that is not a Sprite makes arraycopy throw
            // ArrayStoreException, and the native yields 0.
            case 49: {
                Object[] items = (Object[]) this.resolveValue(args[0]);
                Sprite[] sprites = new Sprite[items.length];
                System.arraycopy(items, 0, sprites, 0, items.length);
                String name = (String) this.resolveValue(args[1]);
                return this.storeObject(new SpriteGroup(sprites, SanguoCanvas.resourceLoader.loadBytes(name)));
            }
            case 50:
                ((SpriteGroup) this.resolveValue(args[0])).drawCommands((Graphics) this.resolveValue(args[1]), args[2], args[3], args[4]);
                return 0;
            case 51:
                ((SpriteGroup) this.resolveValue(args[0])).drawSubPart((Graphics) this.resolveValue(args[1]), args[2], args[3], args[4], args[5]);
                return 0;
            case 52:
                return ((SpriteGroup) this.resolveValue(args[0])).getFrameCount(args[1]);
            // Same as native 49, except that the data bytes come from a byte[] reference instead
            // of a named resource.
            case 53: {
                Object[] items = (Object[]) this.resolveValue(args[0]);
                Sprite[] sprites = new Sprite[items.length];
                System.arraycopy(items, 0, sprites, 0, items.length);
                byte[] data = (byte[]) this.resolveValue(args[1]);
                return this.storeObject(new SpriteGroup(sprites, data));
            }
            // Passes a fresh int[4] and frame args[1] to getBoundsInto and stores whatever that
            // call returns.
            case 54: {
                int[] bounds = new int[4];
                return this.storeObject(((SpriteGroup) this.resolveValue(args[0])).getBoundsInto(bounds, args[1]));
            }
            // Natives 65 to 68 create a Sprite from a name, a name with two ints, or raw bytes. A
            // failure during construction returns reference 0 instead of throwing.
            case 65:
                try {
                    return this.storeObject(new Sprite((String) this.resolveValue(args[0])));
                } catch (Exception e) {
                    return 0;
                }
            case 66:
                try {
                    return this.storeObject(new Sprite((String) this.resolveValue(args[0]), args[1], args[2]));
                } catch (Exception e) {
                    return 0;
                }
            case 67:
                try {
                    return this.storeObject(new Sprite((String) this.resolveValue(args[0])));
                } catch (Exception e) {
                    return 0;
                }
            case 68:
                try {
                    return this.storeObject(new Sprite((byte[]) this.resolveValue(args[0])));
                } catch (Exception e) {
                    return 0;
                }
            // Draws a sprite frame; native 76 makes the same call with args[5] in the slot where
            // this passes 0, and args[6] last.
            case 69:
                ((Sprite) this.resolveValue(args[0])).drawFrameAnchored((Graphics) this.resolveValue(args[1]), args[2], args[3], args[4], 0, args[5]);
                return 0;
            case 70:
                return ((Sprite) this.resolveValue(args[0])).getWidth(args[1]);
            case 71:
                return ((Sprite) this.resolveValue(args[0])).getHeight(args[1]);
            // Natives 72 to 75 change how the sprite's reader colors its pixels. A sprite without
            // a reader is left unchanged and the call still returns 0.
            case 72: {
                Sprite sprite = (Sprite) this.resolveValue(args[0]);
                if (sprite.reader != null) {
                    sprite.reader.setGrayscale();
                }
                return 0;
            }
            case 73: {
                Sprite sprite = (Sprite) this.resolveValue(args[0]);
                if (sprite.reader != null) {
                    sprite.reader.setBrighten(args[1]);
                }
                return 0;
            }
            case 74: {
                Sprite sprite = (Sprite) this.resolveValue(args[0]);
                if (sprite.reader != null) {
                    sprite.reader.setDarken(args[1]);
                }
                return 0;
            }
            case 75: {
                Sprite sprite = (Sprite) this.resolveValue(args[0]);
                if (sprite.reader != null) {
                    sprite.reader.setTint(args[1]);
                }
                return 0;
            }
            case 76:
                ((Sprite) this.resolveValue(args[0])).drawFrameAnchored((Graphics) this.resolveValue(args[1]), args[2], args[3], args[4], args[5], args[6]);
                return 0;
            // Natives 79 to 96 read from a DataInputStream built by native 81 over a byte[] or
            // write to a ByteArrayOutputStream from native 82. Reading past the end throws
            // EOFException, and the native then yields 0.
            case 79:
                return ((DataInputStream) this.resolveValue(args[0])).readUnsignedByte();
            case 80:
                return ((DataInputStream) this.resolveValue(args[0])).readUnsignedShort();
            case 81:
                return this.storeObject(new DataInputStream(new ByteArrayInputStream((byte[]) this.resolveValue(args[0]))));
            case 82:
                return this.storeObject(new ByteArrayOutputStream());
            case 83:
                return ((DataInputStream) this.resolveValue(args[0])).readInt();
            case 84:
                return ((DataInputStream) this.resolveValue(args[0])).readShort();
            case 85:
                return ((DataInputStream) this.resolveValue(args[0])).readByte();
            case 86:
                return ((DataInputStream) this.resolveValue(args[0])).readBoolean() ? 1 : 0;
            case 87:
                return this.storeObject(((DataInputStream) this.resolveValue(args[0])).readUTF());
            case 88:
                // A new DataOutputStream wraps the same buffer on each write. DataOutputStream
                // keeps no buffer of its own, so each value reaches the ByteArrayOutputStream at
                // once and nothing is lost when the wrapper is dropped.
                new DataOutputStream((ByteArrayOutputStream) this.resolveValue(args[0])).writeInt(args[1]);
                return 0;
            case 89:
                new DataOutputStream((ByteArrayOutputStream) this.resolveValue(args[0])).writeShort((short) args[1]);
                return 0;
            case 90:
                new DataOutputStream((ByteArrayOutputStream) this.resolveValue(args[0])).writeUTF((String) this.resolveValue(args[1]));
                return 0;
            case 91:
                new DataOutputStream((ByteArrayOutputStream) this.resolveValue(args[0])).writeByte((byte) args[1]);
                return 0;
            case 92:
                new DataOutputStream((ByteArrayOutputStream) this.resolveValue(args[0])).writeBoolean(args[1] != 0);
                return 0;
            case 93:
                // Number of bytes written to the buffer so far.
                return ((ByteArrayOutputStream) this.resolveValue(args[0])).size();
            case 94:
                // toByteArray returns a copy, so later writes do not change the array the script
                // received.
                return this.storeObject(((ByteArrayOutputStream) this.resolveValue(args[0])).toByteArray());
            case 95:
                ((DataInputStream) this.resolveValue(args[0])).readFully((byte[]) this.resolveValue(args[1]));
                return 0;
            case 96:
                new DataOutputStream((ByteArrayOutputStream) this.resolveValue(args[0])).write((byte[]) this.resolveValue(args[1]));
                return 0;
            // Natives 97 to 112 build and query a Form. The form reports its commands to
            // commandAction, which records the label for native 103, shows the game canvas again
            // and resumes a halted run with 1.
            case 97: {
                Form form = new Form((String) this.resolveValue(args[0]));
                form.setCommandListener(this);
                return this.storeObject(form);
            }
            case 98: {
                Form form = (Form) this.resolveValue(args[0]);
                String label = (String) this.resolveValue(args[1]);
                String text = (String) this.resolveValue(args[2]);
                // Appends a TextField, passing args[3] and args[4] through to its constructor
                // after the label and initial text.
                form.append(new TextField(label, text, args[3], args[4]));
                return 0;
            }
            case 99: {
                Form form = (Form) this.resolveValue(args[0]);
                String label = (String) this.resolveValue(args[1]);
                // Adds a Command labelled args[1] with type args[2] and priority args[3].
                form.addCommand(new Command(label, args[2], args[3]));
                return 0;
            }
            case 100: {
                Form form = (Form) this.resolveValue(args[0]);
                // Shows the form; commandAction restores the game canvas when a command arrives.
                SanguoCanvas.display.setCurrent(form);
                return 0;
            }
            case 101: {
                // Text of the TextField at item index args[1]. A null text is stored as an empty
                // string, so the script receives a real string reference.
                String text = ((TextField) ((Form) this.resolveValue(args[0])).get(args[1])).getText();
                return this.storeObject(text == null ? "" : text);
            }
            case 102: {
                TextField field = (TextField) ((Form) this.resolveValue(args[0])).get(args[1]);
                String text = (String) this.resolveValue(args[2]);
                // A null new text leaves the field unchanged.
                if (text != null) {
                    field.setText(text);
                }
                return 0;
            }
            case 103:
                // Label of the last command handled by commandAction; reference 0 before the first
                // one.
                return this.storeObject(this.lastCommandLabel);
            case 104: {
                Form form = (Form) this.resolveValue(args[0]);
                String label = (String) this.resolveValue(args[1]);
                String[] options = (String[]) this.resolveValue(args[3]);
                // Appends a ChoiceGroup with choice type args[2] and the String[] of options in
                // args[3], without images.
                form.append(new ChoiceGroup(label, args[2], options, null));
                return 0;
            }
            case 105:
                ((ChoiceGroup) ((Form) this.resolveValue(args[0])).get(args[1])).setStates((boolean[]) this.resolveValue(args[2]));
                return 0;
            case 106: {
                ChoiceGroup choice = (ChoiceGroup) ((Form) this.resolveValue(args[0])).get(args[1]);
                // Copies the selection flags into a new boolean[] sized to the group's item count.
                boolean[] flags = new boolean[choice.getCount()];
                choice.readStates(flags);
                return this.storeObject(flags);
            }
            case 107: {
                Form form = (Form) this.resolveValue(args[0]);
                String label = (String) this.resolveValue(args[2]);
                String text = (String) this.resolveValue(args[3]);
                // Replaces item args[1] with a StringItem built from the label in args[2] and the
                // text in args[3].
                form.set(args[1], new StringItem(label, text));
                return 0;
            }
            case 108: {
                // Shows an information alert with timeout args[2] and an OK command. That command
                // arrives at commandAction like a form command.
                AlertScreen alert = new AlertScreen((String) this.resolveValue(args[0]), (String) this.resolveValue(args[1]), null, AlertType.INFO);
                alert.setTimeout(args[2]);
                alert.setCommandListener(this);
                alert.addCommand(new Command(PipActivity.instance.getString(R.string.str_ok), 6, 0));
                SanguoCanvas.display.setCurrent(alert);
                return 0;
            }
            case 112:
                // Caret position in the TextField at item index args[1].
                return ((TextField) ((Form) this.resolveValue(args[0])).get(args[1])).getCaretPosition();
            case 113:
                // New PacketBuffer with message type args[0] narrowed to a short and the flag
                // args[1] == 1; natives 114 to 143 read and write it.
                return this.storeObject(new PacketBuffer((short) args[0], args[1] == 1));
            case 114:
                return ((PacketBuffer) this.resolveValue(args[0])).msgType;
            case 115:
                ((PacketBuffer) this.resolveValue(args[0])).rewind();
                return 0;
            case 116:
                return ((PacketBuffer) this.resolveValue(args[0])).readInt();
            case 117:
                return ((PacketBuffer) this.resolveValue(args[0])).readShort();
            case 118:
                return ((PacketBuffer) this.resolveValue(args[0])).readByte();
            case 119:
                return ((PacketBuffer) this.resolveValue(args[0])).readBoolean() ? 1 : 0;
            case 120:
                return this.storeObject(((PacketBuffer) this.resolveValue(args[0])).readString());
            case 121:
                ((PacketBuffer) this.resolveValue(args[0])).writeInt(args[1]);
                return 0;
            case 122:
                ((PacketBuffer) this.resolveValue(args[0])).writeShort((short) args[1]);
                return 0;
            case 123:
                ((PacketBuffer) this.resolveValue(args[0])).writeString((String) this.resolveValue(args[1]));
                return 0;
            case 124:
                ((PacketBuffer) this.resolveValue(args[0])).writeByte((byte) args[1]);
                return 0;
            case 125:
                ((PacketBuffer) this.resolveValue(args[0])).writeBoolean(args[1] != 0);
                return 0;
            case 126:
                return this.storeObject(((PacketBuffer) this.resolveValue(args[0])).readStringArray());
            case 127:
                return this.storeObject(((PacketBuffer) this.resolveValue(args[0])).readShortArray());
            case 128:
                return this.storeObject(((PacketBuffer) this.resolveValue(args[0])).readByteArray());
            case 129:
                return this.storeObject(((PacketBuffer) this.resolveValue(args[0])).readIntArray());
            case 130:
                return this.storeObject(((PacketBuffer) this.resolveValue(args[0])).readBooleanArray());
            case 131:
                ((PacketBuffer) this.resolveValue(args[0])).writeIntArray((int[]) this.resolveValue(args[1]));
                return 0;
            case 132:
                ((PacketBuffer) this.resolveValue(args[0])).writeShortArray((short[]) this.resolveValue(args[1]));
                return 0;
            case 133: {
                Object[] items = (Object[]) this.resolveValue(args[1]);
                String[] strings = new String[items.length];
                System.arraycopy(items, 0, strings, 0, items.length);
                ((PacketBuffer) this.resolveValue(args[0])).writeStringArray(strings);
                return 0;
            }
            case 134:
                ((PacketBuffer) this.resolveValue(args[0])).writeBooleanArray((boolean[]) this.resolveValue(args[1]));
                return 0;
            case 135:
                ((PacketBuffer) this.resolveValue(args[0])).writeBytes((byte[]) this.resolveValue(args[1]));
                return 0;
            case 136: {
                PacketBuffer packet = (PacketBuffer) this.resolveValue(args[0]);
                packet.finish();
                // The packet is finished before NetworkTask.sendRequest sees it, and that call's
                // int is returned to the script.
                return NetworkTask.sendRequest(packet);
            }
            case 137:
                return this.storeObject(SanguoCanvas.instance.currentPacket);
            case 138:
                ((PacketBuffer) this.resolveValue(args[0])).hasTag = args[1] == 1;
                return 0;
            // Finishes the packet and queues it on NetworkTask.pendingRequests instead of sending
            // it at once; native 12370 reports the queue length.
            case 139: {
                PacketBuffer packet = (PacketBuffer) this.resolveValue(args[0]);
                packet.finish();
                NetworkTask.pendingRequests.addElement(packet);
                return 0;
            }
            case 140:
                return ((PacketBuffer) this.resolveValue(args[0])).msgId;
            case 141:
                ((PacketBuffer) this.resolveValue(args[0])).dirty = args[1] == 1;
                return 0;
            case 142:
                return ((PacketBuffer) this.resolveValue(args[0])).readUnsignedByte();
            case 143:
                return ((PacketBuffer) this.resolveValue(args[0])).readUnsignedShort();
            case 145:
                // Natives 145 to 152 wrap a java.util.Vector. Elements are resolved objects, not
                // raw ints, so an int has to be boxed first with native 179.
                return this.storeObject(new Vector());
            case 146:
                return ((Vector) this.resolveValue(args[0])).size();
            case 147:
                ((Vector) this.resolveValue(args[0])).addElement(this.resolveValue(args[1]));
                return 0;
            case 148:
                ((Vector) this.resolveValue(args[0])).removeElementAt(args[1]);
                return 0;
            case 149:
                // Reading an element stores it in this machine's ring and returns a fresh
                // reference.
                return this.storeObject(((Vector) this.resolveValue(args[0])).elementAt(args[1]));
            case 150:
                // A null vector is ignored.
                if ((Vector) this.resolveValue(args[0]) != null) {
                    ((Vector) this.resolveValue(args[0])).removeAllElements();
                }
                return 0;
            case 151:
                ((Vector) this.resolveValue(args[0])).insertElementAt(this.resolveValue(args[1]), args[2]);
                return 0;
            // Copies the vector into a new Object[] of the same size. A null vector stores null,
            // which returns 0.
            case 152: {
                Vector vector = (Vector) this.resolveValue(args[0]);
                if (vector != null) {
                    Object[] items = new Object[vector.size()];
                    for (int index = 0; index < items.length; index++) {
                        items[index] = vector.elementAt(index);
                    }
                    return this.storeObject(items);
                }
                return this.storeObject(null);
            }
            // Natives 160 to 169 wrap a Registry; keys and values are resolved objects, so ints
            // need boxing with native 179.
            case 160:
                ((Registry) this.resolveValue(args[0])).clear();
                return 0;
            case 161:
                return this.storeObject(new Registry());
            case 162:
                ((Registry) this.resolveValue(args[0])).put(this.resolveValue(args[1]), this.resolveValue(args[2]));
                return 0;
            case 163:
                return this.storeObject(((Registry) this.resolveValue(args[0])).get(this.resolveValue(args[1])));
            case 164:
                ((Registry) this.resolveValue(args[0])).remove(this.resolveValue(args[1]));
                return 0;
            case 165:
                return this.storeObject(((Registry) this.resolveValue(args[0])).keys());
            case 166:
                return this.storeObject(((Registry) this.resolveValue(args[0])).toArray());
            case 167:
                return ((Registry) this.resolveValue(args[0])).size();
            case 168:
                return this.storeObject(((Registry) this.resolveValue(args[0])).keyAt(args[1]));
            case 169:
                return this.storeObject(((Registry) this.resolveValue(args[0])).valueAt(args[1]));
            case 177:
                // Prints the raw int; native 178 prints the resolved object's toString and, for
                // reference 0, throws and yields 0.
                System.out.println(args[0]);
                return 0;
            case 178:
                System.out.println(this.resolveValue(args[0]).toString());
                return 0;
            case 179:
                // Boxes args[0] as an Integer so it can go into a Vector or Registry; native 195
                // unboxes it.
                return this.storeObject(new Integer(args[0]));
            case 180:
                return GameState.hero.getSlot();
            case 181:
                return this.storeObject(GameState.hero.getName());
            case 182:
                return GameState.hero.state;
            case 183:
                // Clears every ring slot and asks for garbage collection. Ring references the
                // script still holds then resolve to null; pinned objects in free-list slots are
                // kept.
                for (int index = this.heapLimit - 1; index >= 0; index--) {
                    this.heap[index] = null;
                }
                System.gc();
                return 0;
            case 184:
                return this.storeObject(GameState.hero);
            case 185:
                return this.storeObject(GameState.instance.getAttribute("game_role_infor"));
            case 194:
                // Length of an array reference, 0 for null and 1 for any other object.
                return this.sizeOf(this.resolveValue(args[0]));
            case 195:
                // Unboxes an Integer reference; reference 0 throws and yields 0.
                return (Integer) this.resolveValue(args[0]);
            case 197:
                return this.storeObject(this.loadResource((String) this.resolveValue(args[0])));
            case 199:
                // Wraps text to width args[1] with NetworkTask.font and stores the result.
                return this.storeObject(GameUtils.wrapText((String) this.resolveValue(args[0]), args[1], NetworkTask.font));
            case 206:
                GameUtils.fillAlphaRect((Graphics) this.resolveValue(args[0]), args[1], args[2], args[3], args[4], args[5]);
                return 0;
            case 207:
                NetworkTask.resetKeys();
                return 0;
            case 208:
                return this.storeObject(readRecord((String) this.resolveValue(args[0])));
            case 209:
                // 1 when writeRecord reports success, else 0.
                return writeRecord((String) this.resolveValue(args[0]), (byte[]) this.resolveValue(args[1])) ? 1 : 0;
            case 210:
                this.deleteRecordStore((String) this.resolveValue(args[0]));
                return 0;
            case 224:
                // Passes an int[] of key slots and the flag args[1] == 1 to
                // NetworkTask.takeFirstHeldKey and returns its int.
                return NetworkTask.takeFirstHeldKey((int[]) this.resolveValue(args[0]), args[1] == 1);
            case 225:
                return this.storeObject(PipActivity.getChannel());
            case 4096:
                // Natives 4096 to 4102 use the named value store in GameUtils: strings and ints by
                // key, or any resolved object with 4102.
                GameUtils.removeValue((String) this.resolveValue(args[0]));
                return 0;
            case 4097:
                GameUtils.putInt((String) this.resolveValue(args[0]), args[1]);
                return 0;
            case 4098:
                GameUtils.putValue((String) this.resolveValue(args[0]), (String) this.resolveValue(args[1]));
                return 0;
            case 4099:
                return GameUtils.getInt((String) this.resolveValue(args[0]));
            case 4100:
                return this.storeObject(GameUtils.getString((String) this.resolveValue(args[0])));
            case 4101:
                return this.storeObject(GameUtils.getValue((String) this.resolveValue(args[0])));
            case 4102:
                GameUtils.putValue((String) this.resolveValue(args[0]), this.resolveValue(args[1]));
                return 0;
            case 4103: {
                // Calls GameWorldGetVMGame in the game-world machine, locking that machine first
                // so its run cannot interleave with this thread's. args[0] passes as a plain int,
                // which needs no translation between heaps. Without a world machine the result is
                // 0.
                GameVm world = GameVm.getById(GameVm.gameWorldId);
                if (world != null) {
                    BeamVm vm = world.getEngine();
                    synchronized (vm) {
                        return vm.callExport("GameWorldGetVMGame", new int[]{args[0]});
                    }
                }
                return 0;
            }
            case 4104:
                // Java system property named by the string argument.
                return this.storeObject(System.getProperty((String) this.resolveValue(args[0])));
            case 4105:
                return this.storeObject(SanguoMIDlet.instance.getProperty((String) this.resolveValue(args[0])));
            case 4352:
                ((GameVm) this.owner).setPersistent(args[0] == 1);
                return 0;
            case 4353:
                ((GameVm) this.owner).setRemote(args[0] == 1);
                return 0;
            case 4354:
                ((GameVm) this.owner).destroy();
                return 0;
            case 4355:
                return this.storeObject(((GameVm) this.resolveValue(args[0])).getName());
            case 4356:
                ((GameVm) this.owner).setReady(args[0] == 1);
                return 0;
            case 4357:
                // Looks up a GameVm by id and stores it.
                return this.storeObject(GameVm.getById(args[0]));
            case 4358:
                return this.storeObject(GameVm.getByName((String) this.resolveValue(args[0])));
            case 4359: {
                GameVm world = GameVm.getById(GameVm.gameWorldId);
                if (world != null) {
                    BeamVm vm = world.getEngine();
                    synchronized (vm) {
                        // Forwards an event to GameWorldAddGameEvent in the world machine. The two
                        // object arguments are resolved here and stored again in the world
                        // machine's heap, because a reference into this heap means nothing there.
                        return vm.callExport("GameWorldAddGameEvent",
                                new int[]{vm.storeObject(this.resolveValue(args[0])), args[1], vm.storeObject(this.resolveValue(args[2]))});
                    }
                }
                return 0;
            }
            case 4360:
                return ((GameVm) this.resolveValue(args[0])).isReady() ? 1 : 0;
            case 4361:
                return GameVm.nextId();
            case 4362:
                // Loads a GameVm by name with kind 1, passing args[1] == 1 along, and returns that
                // call's int.
                return GameVm.load((String) this.resolveValue(args[0]), (byte) 1, args[1] == 1);
            case 4363:
                // GameVm.stopOthers with this machine's owner and args[0].
                GameVm.stopOthers((GameVm) this.owner, args[0]);
                return 0;
            case 4364:
                return GameUtils.distance(args[0], args[1], args[2], args[3]);
            case 4365:
                // Hud handle for args[0] with creation allowed (true); 12432 asks the same without
                // creation.
                return this.storeObject(Hud.getHandle(args[0], true));
            case 4608:
                GameVm.load((String) this.resolveValue(args[0]), (byte) 0, true);
                return 0;
            case 4609:
                GameVm.shutdown((String) this.resolveValue(args[0]));
                return 0;
            case 4610:
                return this.storeObject(GameState.instance);
            case 4611:
                // Chooses a game object by args[0]: -100 an element of GameState.objects at
                // args[1], -2 the world state, -1 the GameState instance, 0 the hero, 100 an
                // avatar keyed by Integer args[1], and any other value
                // GameState.getObjectAt(args[0], args[1]).
                switch (args[0]) {
                    case -100:
                        return this.storeObject(GameState.objects.elementAt(args[1]));
                    case -2:
                        return this.storeObject(GameState.worldState);
                    case -1:
                        return this.storeObject(GameState.instance);
                    case 0:
                        return this.storeObject(GameState.hero);
                    case 100:
                        return this.storeObject(GameState.avatars.get(new Integer(args[1])));
                    default:
                        return this.storeObject(GameState.getObjectAt(args[0], args[1]));
                }
            case 4613: {
                // Fetches a MapStore value; a PacketBuffer is finished and rewound first so the
                // script reads it from the beginning.
                Object value = ((MapStore) this.resolveValue(args[0])).get((String) this.resolveValue(args[1]));
                if (value instanceof PacketBuffer) {
                    PacketBuffer packet = (PacketBuffer) value;
                    packet.finish();
                    packet.rewind();
                }
                return this.storeObject(value);
            }
            case 4614: {
                // Stores a value in a MapStore, finishing and rewinding a PacketBuffer first, as
                // 4613 does on the way out.
                Object value = this.resolveValue(args[2]);
                if (value instanceof PacketBuffer) {
                    PacketBuffer packet = (PacketBuffer) value;
                    packet.finish();
                    packet.rewind();
                }
                ((MapStore) this.resolveValue(args[0])).put((String) this.resolveValue(args[1]), value);
                return 0;
            }
            case 4615:
                ((MapStore) this.resolveValue(args[0])).remove((String) this.resolveValue(args[1]));
                return 0;
            case 4616:
                // Files the resolved object under the next global handle and returns that number,
                // which any machine can pass to 4617. Numbering starts at 1.
                synchronized (handleTable) {
                    handleTable.put(new Integer(nextHandle), this.resolveValue(args[0]));
                    return nextHandle++;
                }
            case 4617:
                synchronized (handleTable) {
                    // Stores the object for a handle in this machine's ring; an unknown handle
                    // gives 0.
                    return this.storeObject(handleTable.get(new Integer(args[0])));
                }
            case 4618:
                synchronized (handleTable) {
                    // Forgets a handle; later lookups of that number give 0.
                    handleTable.remove(new Integer(args[0]));
                    return 0;
                }
            case 4619:
                ((AvatarIcon) this.resolveValue(args[0])).draw((Graphics) this.resolveValue(args[1]), 0, 0);
                return 0;
            case 4620: {
                // GameState attribute by name; a PacketBuffer is finished and rewound as in native
                // 4613.
                Object value = GameState.instance.getAttribute((String) this.resolveValue(args[0]));
                if (value instanceof PacketBuffer) {
                    PacketBuffer packet = (PacketBuffer) value;
                    packet.finish();
                    packet.rewind();
                }
                return this.storeObject(value);
            }
            case 4622:
                // Natives 4622 and 4623 draw rich text with GameUtils; 4622 passes 0 and the flag
                // args[5] == 1, 4623 passes args[5] and true.
                GameUtils.drawRichText((Graphics) this.resolveValue(args[0]), (String) this.resolveValue(args[1]), args[2], args[3], args[4], 0, args[5] == 1, args[6]);
                return 0;
            case 4623:
                GameUtils.drawRichText((Graphics) this.resolveValue(args[0]), (String) this.resolveValue(args[1]), args[2], args[3], args[4], args[5], true, args[6]);
                return 0;
            case 4624:
                // Calls drawRichText with a null Graphics and zero coordinates and returns its int
                // result.
                return GameUtils.drawRichText(null, (String) this.resolveValue(args[0]), 0, 0, 0, 0, true, 0);
            case 4625:
                // Stores the pending object GameVm.takePending returns for the name.
                return this.storeObject(GameVm.takePending((String) this.resolveValue(args[0])));
            case 4626:
                // Loads a GameVm from a name and a resolved object and returns that call's int.
                return GameVm.loadFromObject((String) this.resolveValue(args[0]), this.resolveValue(args[1]));
            case 4627:
                ((GameVm) this.owner).setCallback(1, (Panel) this.resolveNode(args[0]), (String) this.resolveValue(args[1]));
                return 0;
            case 4628:
                ((GameVm) this.owner).setCallback(3, (Panel) this.resolveNode(args[0]), (String) this.resolveValue(args[1]));
                return 0;
            case 4629:
                ((GameVm) this.owner).setCallback(4, (Panel) this.resolveNode(args[0]), (String) this.resolveValue(args[1]));
                return 0;
            case 4630:
                ((GameVm) this.owner).setCallback(2, (Panel) this.resolveNode(args[0]), (String) this.resolveValue(args[1]));
                return 0;
            case 4631:
                ((GameVm) this.owner).clearCallback(1, (Panel) this.resolveNode(args[0]));
                return 0;
            case 4632:
                ((GameVm) this.owner).clearCallback(3, (Panel) this.resolveNode(args[0]));
                return 0;
            case 4633:
                ((GameVm) this.owner).clearCallback(4, (Panel) this.resolveNode(args[0]));
                return 0;
            case 4640:
                ((GameVm) this.owner).clearCallback(2, (Panel) this.resolveNode(args[0]));
                return 0;
            case 4656:
                // Creates a piece through the owner and returns element 33 of its state array.
                // args[0] goes to createPiece both as an int and, resolved, as an int[].
                return ((GameVm) this.owner).createPiece(args[0], (int[]) this.resolveValue(args[0]), args[1] == 1, (String) this.resolveValue(args[2])).state[33];
            case 4657:
                ((GameVm) this.owner).detachPiece((Panel) this.resolveNode(args[0]));
                return 0;
            case 4658:
                ((GameVm) this.owner).enablePiece((Panel) this.resolveNode(args[0]));
                return 0;
            case 4659:
                // Widget constructors in this group take the owner, args[0] both as an int and
                // resolved as an int[], and a name from args[1]; each native returns state[33] of
                // the new widget.
                return new LayoutPanel((GameVm) this.owner, args[0], (int[]) this.resolveValue(args[0]), (String) this.resolveValue(args[1])).state[33];
            case 4660:
                ((GameVm) this.owner).addChild((LayoutPanel) this.resolveNode(args[0]), this.resolveNode(args[1]));
                return 0;
            case 4661:
                ((GameVm) this.owner).removeChild((LayoutPanel) this.resolveNode(args[0]), this.resolveNode(args[1]));
                return 0;
            case 4662:
                ((GameVm) this.owner).disablePiece((Panel) this.resolveNode(args[0]));
                return 0;
            case 4663:
                return new Widget((GameVm) this.owner, args[0], (int[]) this.resolveValue(args[0]), (String) this.resolveValue(args[1])).state[33];
            case 4664:
                ((GameVm) this.owner).insertChild((LayoutPanel) this.resolveNode(args[0]), this.resolveNode(args[1]), args[2]);
                return 0;
            case 4665:
                // Natives 4665, 4666, 4693 and 4744 set a widget's bounds, margins, position and
                // offset from the int arguments.
                this.resolveNode(args[0]).setBounds(args[1], args[2], args[3], args[4]);
                return 0;
            case 4666:
                this.resolveNode(args[0]).setMargins(args[1], args[2], args[3], args[4]);
                return 0;
            case 4667:
                ((LayoutPanel) this.resolveNode(args[0])).setLayoutParams(args[1], args[2], args[3], args[4], args[5], args[6]);
                return 0;
            case 4668:
                ((LayoutPanel) this.resolveNode(args[0])).layout();
                return 0;
            case 4669:
                this.resolveNode(args[0]).setReportsEvents(args[1] == 1);
                return 0;
            case 4670:
                return new AnimatedSprite((GameVm) this.owner, args[0], (int[]) this.resolveValue(args[0]), (String) this.resolveValue(args[1])).state[33];
            case 4671:
                ((AnimatedSprite) this.resolveNode(args[0])).setFrames((int[]) this.resolveValue(args[1]), (String) this.resolveValue(args[2]), args[3]);
                return 0;
            case 4672: {
                // Takes a widget object, not a state reference. A LayoutPanel in fixed mode is
                // prepared; otherwise a Drawable widget paints itself; any other object is left
                // alone.
                Widget widget = (Widget) this.resolveValue(args[0]);
                if (widget instanceof LayoutPanel && ((LayoutPanel) widget).fixed) {
                    ((LayoutPanel) widget).prepare();
                    return 0;
                }
                if (widget instanceof Drawable) {
                    ((Drawable) widget).paint();
                }
                return 0;
            }
            case 4673:
                return new IconWidget((GameVm) this.owner, args[0], (int[]) this.resolveValue(args[0]), (String) this.resolveValue(args[1])).state[33];
            case 4674:
                ((IconWidget) this.resolveNode(args[0])).setImage((int[]) this.resolveValue(args[1]), (String) this.resolveValue(args[2]), args[3], args[4], args[5]);
                return 0;
            case 4675:
                return new ScrollingTextWidget((GameVm) this.owner, args[0], (int[]) this.resolveValue(args[0]), (String) this.resolveValue(args[1])).state[33];
            case 4676:
                ((ScrollingTextWidget) this.resolveNode(args[0])).setTextStyle((String) this.resolveValue(args[1]), args[2] == 1, args[3], args[4], args[5]);
                return 0;
            case 4677:
                ((Stepper) this.resolveValue(args[0])).advance();
                return 0;
            case 4678:
                ((LayoutPanel) this.resolveNode(args[0])).reattachToParent();
                return 0;
            case 4679: {
                // Stores a widget object's state array, the form resolveNode expects; a null
                // widget gives 0.
                Widget widget = (Widget) this.resolveValue(args[0]);
                if (widget != null) {
                    return this.storeObject(widget.state);
                }
                return 0;
            }
            case 4680:
                ((ScrollingTextWidget) this.resolveNode(args[0])).setBackground((int[]) this.resolveValue(args[1]), (String) this.resolveValue(args[2]), args[3]);
                return 0;
            case 4681:
                // 1 only when both references resolve to the same object, including both to null.
                return this.resolveValue(args[0]) == this.resolveValue(args[1]) ? 1 : 0;
            case 4682:
                this.resolveNode(args[0]).setEnabled(args[1] == 1);
                return 0;
            case 4683:
                ((Panel) this.resolveNode(args[0])).adoptChild(this.resolveNode(args[1]));
                return 0;
            case 4684: {
                // state[33] of the widget's screen, or 0 when it has none.
                Widget screen = this.resolveNode(args[0]).getScreen();
                if (screen != null) {
                    return screen.state[33];
                }
                return 0;
            }
            case 4685:
                // Natives 4685 and 4686 read focus and set automatic painting on a widget.
                return this.resolveNode(args[0]).isFocused() ? 1 : 0;
            case 4686:
                this.resolveNode(args[0]).setAutoPaint(args[1] == 1);
                return 0;
            case 4687:
                return this.storeObject(((ScrollingTextWidget) this.resolveNode(args[0])).getText());
            case 4688:
                ((ScrollingTextWidget) this.resolveNode(args[0])).setText((String) this.resolveValue(args[1]));
                return 0;
            case 4689:
                ((Stepper) this.resolveNode(args[0])).setRunning(args[1] == 1);
                return 0;
            case 4690:
                ((Stepper) this.resolveNode(args[0])).tick(args[1]);
                return 0;
            case 4691:
                ((ScrollingTextWidget) this.resolveNode(args[0])).setImageFont(args[1] == 1);
                return 0;
            case 4692:
                ((LayoutPanel) this.resolveNode(args[0])).setScrollBar((Counter) this.resolveNode(args[1]));
                return 0;
            case 4693:
                this.resolveNode(args[0]).setPosition(args[1], args[2]);
                return 0;
            case 4694:
                return new Counter((GameVm) this.owner, args[0], (int[]) this.resolveValue(args[0]), (String) this.resolveValue(args[1])).state[33];
            case 4695:
                // Natives 4695 to 4697 and 4699, 4710, 4711 read and set a Counter's maximum,
                // index and steps.
                return ((Counter) this.resolveNode(args[0])).getMax();
            case 4696:
                return ((Counter) this.resolveNode(args[0])).getIndex();
            case 4697:
                return ((Counter) this.resolveNode(args[0])).getSteps();
            case 4698: {
                // state[33] of the widget's parent, or 0 for a widget without one.
                Widget parent = this.resolveNode(args[0]).parent;
                if (parent != null) {
                    return parent.state[33];
                }
                return 0;
            }
            case 4699:
                ((Counter) this.resolveNode(args[0])).setStep(args[1]);
                return 0;
            case 4700:
                ((LayoutPanel) this.resolveNode(args[0])).scrollToNext();
                return 0;
            case 4701:
                ((LayoutPanel) this.resolveNode(args[0])).scrollToPrevious();
                return 0;
            case 4702:
                ((LayoutPanel) this.resolveNode(args[0])).onUpdate();
                return 0;
            case 4703:
                ((TextList) this.resolveNode(args[0])).setTextStyle((String) this.resolveValue(args[1]), args[2], args[3] == 1);
                return 0;
            case 4704:
                ((TextList) this.resolveNode(args[0])).setText((String) this.resolveValue(args[1]));
                return 0;
            case 4705:
                return this.storeObject(((TextList) this.resolveNode(args[0])).getText());
            case 4706:
                return new TextList((GameVm) this.owner, args[0], (int[]) this.resolveValue(args[0]), (String) this.resolveValue(args[1])).state[33];
            case 4707:
                return ((TextList) this.resolveNode(args[0])).measureWidth();
            case 4708:
                return ((TextList) this.resolveNode(args[0])).measureHeight(args[1]);
            case 4709: {
                // 0 when the reference resolves to no panel; otherwise the panel's overflowing
                // flag as 1 or 0.
                LayoutPanel panel = (LayoutPanel) this.resolveNode(args[0]);
                if (panel != null) {
                    return panel.overflowing ? 1 : 0;
                }
                return 0;
            }
            case 4710:
                ((Counter) this.resolveNode(args[0])).setMax(args[1]);
                return 0;
            case 4711:
                ((Counter) this.resolveNode(args[0])).setIndex(args[1]);
                return 0;
            case 4712:
                ((LayoutPanel) this.resolveNode(args[0])).setFixed(args[1] == 1);
                return 0;
            case 4713:
                ((IconWidget) this.resolveNode(args[0])).setFrame(args[1]);
                return 0;
            case 4714:
                ((IconWidget) this.resolveNode(args[0])).setFont((String) this.resolveValue(args[1]), args[2], args[3], args[4], args[5]);
                return 0;
            case 4715:
                ((IconWidget) this.resolveNode(args[0])).setValue(args[1]);
                return 0;
            case 4716:
                ((LayoutPanel) this.resolveNode(args[0])).scrollBy(args[1], args[2]);
                return 0;
            case 4717:
                return ((TextList) this.resolveNode(args[0])).spacing;
            case 4718:
                this.resolveNode(args[0]).setQuad(args[1], args[2], args[3], args[4], args[5], args[6], args[7], args[8]);
                return 0;
            case 4719:
                ((LayoutPanel) this.resolveNode(args[0])).layoutTiles();
                return 0;
            case 4720:
                ((LayoutPanel) this.resolveNode(args[0])).layoutSlots();
                return 0;
            case 4721:
                ((LayoutPanel) this.resolveNode(args[0])).moveChildToEnd(args[1]);
                return 0;
            case 4722:
                // State reference of Panel.hovered, or 0 when nothing is hovered; native 4734
                // stores the panel object itself.
                if (Panel.hovered != null) {
                    return this.storeObject(Panel.hovered.state);
                }
                return 0;
            case 4723:
                return new TextLabelWidget((GameVm) this.owner, args[0], (int[]) this.resolveValue(args[0]), (String) this.resolveValue(args[1])).state[33];
            case 4724:
                ((TextLabelWidget) this.resolveNode(args[0])).setFont((String) this.resolveValue(args[1]), args[2] == 1, args[3], args[4], args[5], args[6]);
                return 0;
            case 4725:
                ((TextLabelWidget) this.resolveNode(args[0])).setText((String) this.resolveValue(args[1]));
                return 0;
            case 4726:
                ((IconWidget) this.resolveNode(args[0])).setMask(args[1] == 1, args[2]);
                return 0;
            case 4727:
                ((IconWidget) this.resolveNode(args[0])).setFrames((int[]) this.resolveValue(args[1]));
                return 0;
            case 4728: {
                // Natives 4728 to 4730 and 4787 look up pieces in GameVm and return a state
                // reference, or 0 when none is found.
                Panel piece = GameVm.getActivePiece();
                if (piece != null) {
                    return this.storeObject(piece.state);
                }
                return 0;
            }
            case 4729: {
                Widget piece = GameVm.getPiece((Panel) this.resolveNode(args[0]), args[1], args[2]);
                if (piece != null) {
                    return this.storeObject(piece.state);
                }
                return 0;
            }
            case 4730: {
                Widget piece = GameVm.findPiece(args[0], args[1]);
                if (piece != null) {
                    return this.storeObject(piece.state);
                }
                return 0;
            }
            case 4731:
                // Sets the hovered panel; a reference to nothing sets it to null.
                Panel.hovered = this.resolveNode(args[0]);
                return 0;
            case 4732:
                return this.storeObject(((Panel) this.resolveNode(args[0])).getContext());
            case 4733: {
                // Runs the callback held in the piece's state[23] inside the given machine, under
                // that machine's lock. The piece's state[33] and two ints pass unchanged; the
                // three object arguments are stored again in the target machine's heap. A
                // state[23] of 0 or less means no callback, and nothing runs.
                BeamVm vm = ((GameVm) this.resolveValue(args[0])).getEngine();
                Widget piece = this.resolveNode(args[1]);
                if (piece != null && piece.state[23] > 0) {
                    synchronized (vm) {
                        vm.callOp(piece.state[23],
                                new int[]{piece.state[33], args[2], args[3], vm.storeObject(this.resolveValue(args[4])), vm.storeObject(this.resolveValue(args[5])), vm.storeObject(this.resolveValue(args[6]))});
                    }
                }
                return 0;
            }
            case 4734:
                if (Panel.hovered != null) {
                    return this.storeObject(Panel.hovered);
                }
                return 0;
            case 4735:
                // 1 when GameUtils.rectContains reports the point inside the rectangle.
                return GameUtils.rectContains(args[0], args[1], args[2], args[3], args[4], args[5]) ? 1 : 0;
            case 4736:
                return this.storeObject(((GameVm) this.resolveValue(args[0])).getPieces());
            case 4737:
                // Inverted: 1 when the panel is not active, 0 when it is.
                return ((Panel) this.resolveNode(args[0])).active ? 0 : 1;
            case 4738:
                ((TextList) this.resolveNode(args[0])).setTiles((int[]) this.resolveValue(args[1]), (String) this.resolveValue(args[2]), args[3]);
                return 0;
            case 4739:
                ((LayoutPanel) this.resolveNode(args[0])).updateChildBounds();
                return 0;
            case 4740:
                // Natives 4740 and 4741 give the widget's absolute screen x and y.
                return this.resolveNode(args[0]).getAbsoluteX();
            case 4741:
                return this.resolveNode(args[0]).getAbsoluteY();
            case 4742:
                ((TextList) this.resolveNode(args[0])).setSpacing(args[1]);
                return 0;
            case 4743:
                ((LayoutPanel) this.resolveNode(args[0])).vertical = args[1] == 1;
                return 0;
            case 4744:
                this.resolveNode(args[0]).setOffset(args[1], args[2]);
                return 0;
            case 4745:
                return this.resolveNode(args[0]).getOffsetX();
            case 4746:
                return this.resolveNode(args[0]).getOffsetY();
            case 4747:
                this.resolveNode(args[0]).translate(args[1], args[2]);
                return 0;
            case 4748:
                return new ActorSlotWidget((GameVm) this.owner, args[0], (int[]) this.resolveValue(args[0]), (String) this.resolveValue(args[1])).state[33];
            case 4749:
                ((ActorSlotWidget) this.resolveNode(args[0])).loadActor(args[1], args[2], args[3]);
                return 0;
            case 4750:
                ((ActorSlotWidget) this.resolveNode(args[0])).setActor((Actor) this.resolveValue(args[1]), args[2]);
                return 0;
            case 4751:
                return this.storeObject(((ActorSlotWidget) this.resolveNode(args[0])).getActor());
            case 4752:
                ((ActorSlotWidget) this.resolveNode(args[0])).setActive(args[1] == 1);
                return 0;
            case 4753:
                // Resolves args[1] inside another machine's heap and stores the object here,
                // turning a foreign reference into a local one.
                return this.storeObject(((GameVm) this.resolveValue(args[0])).getEngine().resolveValue(args[1]));
            case 4754:
                ((Panel) this.resolveNode(args[0])).applyAlignment();
                return 0;
            case 4755:
                ((Panel) this.resolveNode(args[0])).modal = args[1] == 1;
                return 0;
            case 4756:
                // Natives 4756 and 4757 read and set the shared Panel.dragging flag.
                return Panel.dragging ? 1 : 0;
            case 4757:
                Panel.dragging = args[0] == 1;
                return 0;
            case 4758:
                return GameUtils.rectIntersects(args[0], args[1], args[2], args[3], args[4], args[5], args[6], args[7]) ? 1 : 0;
            case 4759:
                return GameUtils.rectContainsRect(args[0], args[1], args[2], args[3], args[4], args[5], args[6], args[7]) ? 1 : 0;
            case 4760:
                // Natives 4760 to 4762 read or set Panel.pressed; 4760 returns its state[33] and
                // 4761 the panel object, both 0 when nothing is pressed.
                if (Panel.pressed != null) {
                    return Panel.pressed.state[33];
                }
                return 0;
            case 4761:
                if (Panel.pressed != null) {
                    return this.storeObject(Panel.pressed);
                }
                return 0;
            case 4762:
                Panel.pressed = this.resolveNode(args[0]);
                return 0;
            case 4763:
                // Copies a widget for this machine's owner and returns the copy's state[33].
                return this.resolveNode(args[0]).copy((GameVm) this.owner).state[33];
            case 4764:
                // Natives 4764 to 4771 expose a LayoutPanel's children: states, a state by index,
                // the count, added copies, the child Vector, a cloned array, an array and a child
                // by index.
                return this.storeObject(((LayoutPanel) this.resolveNode(args[0])).getChildStates());
            case 4765:
                return this.storeObject(((LayoutPanel) this.resolveNode(args[0])).getChildState(args[1]));
            case 4766:
                return ((LayoutPanel) this.resolveNode(args[0])).children.size();
            case 4767:
                ((LayoutPanel) this.resolveNode(args[0])).addCopies(this.resolveNode(args[1]), args[2]);
                return 0;
            case 4768:
                return this.storeObject(((LayoutPanel) this.resolveNode(args[0])).children);
            case 4769:
                return this.storeObject(Widget.cloneArray((GameVm) this.owner, this.resolveNode(args[0]), args[1]));
            case 4770:
                return this.storeObject(((LayoutPanel) this.resolveNode(args[0])).toArray());
            case 4771:
                return this.storeObject(((LayoutPanel) this.resolveNode(args[0])).getChild(args[1]));
            case 4772: {
                Panel panel = (Panel) this.resolveNode(args[0]);
                // State of the panel's active child, or 0 when it has none; 4773 stores the child
                // object, which may be null.
                if (panel.activeChild != null) {
                    return this.storeObject(panel.activeChild.state);
                }
                return 0;
            }
            case 4773:
                return this.storeObject(((Panel) this.resolveNode(args[0])).activeChild);
            case 4774:
                return ((Panel) this.resolveNode(args[0])).containsChild(this.resolveNode(args[1])) ? 1 : 0;
            case 4775:
                return this.storeObject(GameVm.getActiveName());
            case 4776:
                return this.resolveNode(args[0]).isActive() ? 1 : 0;
            case 4777:
                this.resolveNode(args[0]).setActive(args[1] == 1);
                return 0;
            case 4778:
                // Natives 4778 to 4780 change NetworkTask's key mode and inject key presses and
                // releases.
                NetworkTask.setKeyMode(args[0]);
                return 0;
            case 4779:
                NetworkTask.setKeyDown(args[0]);
                return 0;
            case 4780:
                NetworkTask.setKeyUp(args[0]);
                return 0;
            // Removes a widget: first runs the script callback held in state[22] in this machine
            // with state[33] as its only argument, then unregisters the widget and removes it from
            // the owner. A reference to nothing is ignored.
            case 4781: {
                Widget widget = this.resolveNode(args[0]);
                if (widget != null) {
                    if (widget.state[22] > 0) {
                        // The lock is already held by this thread when a native runs from run, so
                        // this re-entrant lock does not block; callOp saves and restores the live
                        // stack around the callback.
                        synchronized (this) {
                            this.callOp(widget.state[22], new int[]{widget.state[33]});
                        }
                    }
                    widget.unregister();
                    ((GameVm) this.owner).removeObject(widget);
                }
                return 0;
            }
            case 4782:
                return this.storeObject(this.resolveNode(args[0]));
            case 4783:
                ((Panel) this.resolveNode(args[0])).locked = args[1] == 1;
                return 0;
            case 4784:
                ((ScrollingTextWidget) this.resolveNode(args[0])).setScrollPercent(args[1]);
                return 0;
            case 4785:
                ((ScrollingTextWidget) this.resolveNode(args[0])).setScrollOffset(args[1]);
                return 0;
            case 4786:
                return ((ScrollingTextWidget) this.resolveNode(args[0])).getScrollOffset();
            case 4787: {
                Panel piece = GameVm.findPieceAt(args[0], args[1]);
                if (piece != null) {
                    return this.storeObject(piece.state);
                }
                return 0;
            }
            case 4788:
                ((LayoutPanel) this.resolveNode(args[0])).addChildWithId(this.resolveNode(args[1]), args[2]);
                return 0;
            case 4789:
                ((LayoutPanel) this.resolveNode(args[0])).setHorizontalLayout(args[1], args[2]);
                return 0;
            case 4790:
                ((LayoutPanel) this.resolveNode(args[0])).setVerticalLayout(args[1], args[2]);
                return 0;
            case 4791:
                ((LayoutPanel) this.resolveNode(args[0])).setCellLayout(args[1], args[2]);
                return 0;
            case 4792:
                ((LayoutPanel) this.resolveNode(args[0])).setGridLayout(args[1], args[2], args[3], args[4]);
                return 0;
            case 4793:
                ((LayoutPanel) this.resolveNode(args[0])).setTileLayout(args[1], args[2]);
                return 0;
            case 4794:
                ((LayoutPanel) this.resolveNode(args[0])).setSlotLayout(args[1], args[2], args[3], args[4]);
                return 0;
            case 4795:
                ((ScrollingTextWidget) this.resolveNode(args[0])).wrapped = args[1] == 1;
                return 0;
            case 4796:
                ((ScrollingTextWidget) this.resolveNode(args[0])).colorA = args[1];
                return 0;
            case 4797:
                ((ScrollingTextWidget) this.resolveNode(args[0])).colorB = args[1];
                return 0;
            case 4798:
                ((ScrollingTextWidget) this.resolveNode(args[0])).align = args[1];
                return 0;
            case 4799:
                ((ScrollingTextWidget) this.resolveNode(args[0])).background = (int[]) this.resolveValue(args[1]);
                return 0;
            case 4800:
                ((ScrollingTextWidget) this.resolveNode(args[0])).imageId = args[1];
                return 0;
            case 4801:
                ((TextList) this.resolveNode(args[0])).color = args[1];
                return 0;
            case 4802:
                ((TextList) this.resolveNode(args[0])).centered = args[1] == 1;
                return 0;
            case 4803:
                return ((TextList) this.resolveNode(args[0])).pageSize;
            case 4804:
                return ((TextList) this.resolveNode(args[0])).lineCount;
            case 4805:
                return ((TextList) this.resolveNode(args[0])).maxOffset;
            case 4806:
                return ((TextList) this.resolveNode(args[0])).offset;
            case 4807:
                return ((TextList) this.resolveNode(args[0])).pageIndex;
            case 4808:
                return ((TextList) this.resolveNode(args[0])).pageCount;
            case 4809:
                ((TextList) this.resolveNode(args[0])).tiles = (int[]) this.resolveValue(args[1]);
                return 0;
            case 4810:
                ((TextList) this.resolveNode(args[0])).tileIndex = args[1];
                return 0;
            case 4811:
                return this.storeObject(this.resolveNode(args[0]).context);
            case 4812:
                return this.storeObject(this.resolveNode(args[0]).label);
            case 4813:
                ((IconWidget) this.resolveNode(args[0])).transform = args[1];
                return 0;
            case 4814:
                ((IconWidget) this.resolveNode(args[0])).anchor = args[1];
                return 0;
            case 4815:
                ((LayoutPanel) this.resolveNode(args[0])).moveChildToStart(args[1]);
                return 0;
            case 4816: {
                Widget child = this.resolveNode(args[1]);
                if (child != null) {
                    // -1 when the child reference resolves to nothing; otherwise the panel's
                    // indexOf result.
                    return ((LayoutPanel) this.resolveNode(args[0])).indexOf(child);
                }
                return -1;
            }
            case 4817:
                return this.storeObject(this.owner);
            case 4818:
                // 1 when the other GameVm's machine is halted.
                return ((GameVm) this.resolveValue(args[0])).engine.isHalted() ? 1 : 0;
            case 4819:
                ((Panel) this.resolveNode(args[0])).tappable = args[1] == 1;
                return 0;
            case 4820:
                return ((Panel) this.resolveNode(args[0])).tappable ? 1 : 0;
            case 4821:
                // Natives 4821 to 4829 read IconWidget and LayoutPanel fields directly.
                return ((IconWidget) this.resolveNode(args[0])).fontId;
            case 4822:
                return ((IconWidget) this.resolveNode(args[0])).spacing;
            case 4823:
                return ((IconWidget) this.resolveNode(args[0])).digitOffsetX;
            case 4824:
                return ((IconWidget) this.resolveNode(args[0])).digitOffsetY;
            case 4825:
                return ((IconWidget) this.resolveNode(args[0])).value;
            case 4826:
                return ((IconWidget) this.resolveNode(args[0])).frameIndex;
            case 4827:
                return ((IconWidget) this.resolveNode(args[0])).active ? 1 : 0;
            case 4828:
                return ((LayoutPanel) this.resolveNode(args[0])).firstVisible;
            case 4829:
                return ((LayoutPanel) this.resolveNode(args[0])).lastVisible;
            // Unknown native ids return 0 without error.
            default:
                return 0;
        }
    }

    /**
     * Searches a lookup-switch table of count entries, each a key of keySize bytes followed by a
     * 2-byte offset, sorted ascending by signed key. Key size 1 reads a signed byte, 2 a short and
     * any other size a 4-byte int. It returns the offset GameUtils.readShort reads for the
     * matching entry, or -1 when the key is absent; with keySize 2, entry 3 starts at offset + 12.
     */
    protected int binarySearch(byte[] bin, int offset, int count, int keySize, int key) {
        int imin = 0;
        int imax = count - 1;
        while (imin <= imax) {
            int imid = imin + imax >> 1;
            int entry = offset + (keySize + 2) * imid;
            int keyval;
            if (keySize == 1) {
                keyval = bin[entry];
            } else if (keySize == 2) {
                keyval = GameUtils.readShort(bin, entry);
            } else {
                keyval = GameUtils.readInt(bin, entry);
            }
            if (keyval == key) {
                // The offset follows the key directly, at entry + keySize.
                return GameUtils.readShort(bin, entry + keySize);
            }
            if (keyval < key) {
                imin = imid + 1;
                continue;
            }
            imax = imid - 1;
        }
        return -1;
    }

    /**
     * Marks a suspended run for continuation and writes retVal into the last snapshot slot, which
     * is the stack top at suspension. If the halting native kept its result, that slot holds the
     * result, so retVal becomes what the native appears to return. The run itself only continues
     * on the next execute with function reference 3. A worker thread's answer waits on the
     * machine's lock until the asking run has halted and saved its state.
     */
    public synchronized void resumeWith(int retVal) {
        this.resumePending = true;
        // Without a snapshot only the flag is set; the next execute with reference 3 then calls
        // resumeSuspended, which merely clears halted.
        if (this.savedState != null) {
            this.savedState[this.savedState.length - 1] = retVal;
        }
    }

    /**
     * Writes a register named by a script int. Top bit clear: global xRegs[reg & 0x3fffffff],
     * copied into a Hud owner's savedRegisters at position reg. Top bit set: local yRegs[frameBase
     * + low 30 bits], so 0x80000002 addresses the third slot of the current frame. Bit 30 is
     * dropped in both cases.
     */
    protected void setRegister(int reg, int value) {
        if ((0x80000000 & reg) == 0) {
            this.xRegs[reg & 0x3fffffff] = value;
            if (this.ownerKind == 2) {
                GameUtils.writeInt(((Hud) this.owner).savedRegisters, reg, value);
            }
        } else {
            this.yRegs[this.frameBase + (0x3fffffff & reg)] = value;
        }
    }

    /**
     * Stores into the array a handle names. Tags whose low four bits exceed 3 (Object[] 20 and
     * String[] 27 fold to 4 and 11) take the resolved object of value. Tags 0 to 3 store value
     * narrowed to the element type, so 300 becomes 44 in a byte[] and any nonzero value becomes
     * true in a boolean[].
     */
    protected void setArrayElement(int handle, int index, int value) {
        int tag = handle >> 26 & 0xf;
        Object arr = this.heap[handle & 0xfff];
        if (tag > 3) {
            ((Object[]) arr)[index] = this.resolveValue(value);
        } else {
            switch (tag) {
                case 0:
                    ((boolean[]) arr)[index] = value != 0;
                    break;
                case 1:
                    ((byte[]) arr)[index] = (byte) value;
                    break;
                case 2:
                    ((short[]) arr)[index] = (short) value;
                    break;
                case 3:
                    ((int[]) arr)[index] = value;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Starts a call or resumes a halted one. Function reference 3 resumes when resumePending is
     * set and is ignored while the machine is halted without one; in other states it is an
     * ordinary call to function 3 of module 0. For a call, bits 12 to 15 pick the module and the
     * low 12 bits the function, arguments go to yRegs from index 0 with frameSize zeroed locals
     * after them, and run starts at the function's first byte.
     */
    public synchronized void execute(int funcRef, int[] args) {
        int index = 0;
        // A run already in progress makes this call do nothing; callOp clears the flag itself when
        // it needs a nested call.
        if (!this.running) {
            try {
                this.running = true;
                if (this.resumePending && funcRef == 3) {
                    this.resumePending = false;
                    this.resumeSuspended();
                } else if (!this.halted || funcRef != 3) {
                    this.moduleIndex = funcRef >> 12 & 0xf;
                    this.funIndex = funcRef & 0xfff;
                    this.codeOffset = this.funIndex * 3;
                    int argCount;
                    if (args != null) {
                        System.arraycopy(args, 0, this.yRegs, 0, args.length);
                        argCount = args.length;
                    } else {
                        argCount = 0;
                    }
                    // Example: 2 arguments and a frame size of 3 fill yRegs[0..1] with the
                    // arguments, zero yRegs[2..4] and leave stackTop at 4.
                    int frameSize = this.modules[this.moduleIndex].labelTable[this.codeOffset] & 0xffff;
                    this.stackTop = frameSize - 1 + argCount;
                    this.frameBase = 0;
                    this.callDepth = 0;
                    for (; index < frameSize; index++) {
                        this.yRegs[index + argCount] = 0;
                    }
                    this.codePos = this.modules[this.moduleIndex].labelTable[this.codeOffset + 1];
                    // halted is passed as run's resuming flag, so a new call made while the
                    // machine is halted skips run's halt check and runs to its end without
                    // disturbing the saved snapshot.
                    this.run(this.halted);
                }
            } catch (Exception e) {
                // A bad cast in an opcode, a division by zero or an index outside an array abandon
                // the run here; finally clears running so the machine accepts calls again.
                return;
            } finally {
                this.running = false;
            }
        }
    }

    /**
     * Reacts to a command. While exitRequested is set and the command's label equals the
     * localized OK text, the exit is carried out. Any other command cancels it. In every case the
     * label is kept for native 103, SanguoCanvas.instance is shown again through
     * display.setCurrent, and a halted script resumes with 1.
     */
    @Override
    public void commandAction(Command command, Displayable displayable) {
        // The label is compared with the same localized OK text that natives 108 and 25856 put on
        // their commands.
        String okStr = PipActivity.instance.getString(R.string.str_ok);
        if (this.exitRequested && okStr.equals(command.getLabel())) {
            GameVm mainMenu = GameVm.getByName("ui_mainmenu");
            String activeUi = GameVm.getActiveName();
            // When the main menu machine is missing or ui_update is the active UI, OK ends the
            // game directly instead of passing NotifyExit to the main menu script.
            if (mainMenu != null && !activeUi.equals("ui_update")) {
                mainMenu.getEngine().callExport("NotifyExit", new int[0]);
            } else {
                SanguoMIDlet.destroyGame();
            }
        } else {
            GameVm mainMenu = GameVm.getByName("ui_mainmenu");
            if (mainMenu != null) {
                mainMenu.getEngine().callExport("NotifyExitBack", new int[0]);
            }
            this.exitRequested = false;
        }
        // Stored for native 103 before the canvas comes back, so a resumed script can read which
        // command ended the dialog.
        this.lastCommandLabel = command.getLabel();
        SanguoCanvas.display.setCurrent(SanguoCanvas.instance);
        // resumeWith(1) fills the snapshot's top slot, so the native that halted to wait for the
        // dialog appears to return 1 once the run continues.
        if (this.isHalted()) {
            this.resumeWith(1);
        }
    }

    /**
     * Protected hook for native 20; it passes straight to Graphics.drawRect.
     */
    protected void drawRect(Graphics g, int x, int y, int width, int height) {
        g.drawRect(x, y, width, height);
    }

    /**
     * Interprets bytecode from codePos up to the current function's end offset or a return at call
     * depth 0. With resuming false it checks halted before each instruction and, if set, keeps a
     * snapshot in savedState and stops. Each opcode reads operands from the bytes after it; unless
     * it leaves through continue, stackTop then moves by its opStackDelta entry and codePos by its
     * opSizes entry. Binary operators take the top two slots, write the result into the lower one
     * and pop one.
     */
    public void run(boolean resuming) {
        // labels, code and end are cached here and reloaded by each call or return that changes
        // the module or function.
        int[] labels = this.modules[this.moduleIndex].labelTable;
        byte[] code = this.modules[this.moduleIndex].codeBytes;
        int end = labels[this.codeOffset + 2];
        while (this.codePos < end) {
            // The check runs between instructions, so the instruction whose native called halt has
            // already finished and pushed its result; that result becomes the snapshot's top slot.
            if (!resuming && this.halted) {
                this.savedState = this.saveState();
                break;
            }
            byte op = code[this.codePos];
            switch (op) {
                case 1:
                    // Example: a stack ending 7, 3 with stackTop at the 3 leaves 10 one slot
                    // lower, and the adjustment after the switch makes it the top.
                    this.yRegs[this.stackTop - 1] = this.yRegs[this.stackTop - 1] + this.yRegs[this.stackTop];
                    break;
                case 2:
                    this.yRegs[this.stackTop - 1] = this.yRegs[this.stackTop - 1] - this.yRegs[this.stackTop];
                    break;
                case 3:
                    this.yRegs[this.stackTop - 1] = this.yRegs[this.stackTop - 1] * this.yRegs[this.stackTop];
                    break;
                case 4:
                    // Division and remainder by zero throw ArithmeticException, which ends the run
                    // through execute's catch.
                    this.yRegs[this.stackTop - 1] = this.yRegs[this.stackTop - 1] / this.yRegs[this.stackTop];
                    break;
                case 5:
                    this.yRegs[this.stackTop - 1] = this.yRegs[this.stackTop - 1] % this.yRegs[this.stackTop];
                    break;
                case 6:
                    // Ops 6 and 7 are logical and and or giving 1 or 0, unlike the bitwise ops 8
                    // and 9.
                    this.yRegs[this.stackTop - 1] = this.yRegs[this.stackTop - 1] != 0 && this.yRegs[this.stackTop] != 0 ? 1 : 0;
                    break;
                case 7:
                    this.yRegs[this.stackTop - 1] = this.yRegs[this.stackTop - 1] == 0 && this.yRegs[this.stackTop] == 0 ? 0 : 1;
                    break;
                case 8:
                    this.yRegs[this.stackTop - 1] = this.yRegs[this.stackTop - 1] & this.yRegs[this.stackTop];
                    break;
                case 9:
                    this.yRegs[this.stackTop - 1] = this.yRegs[this.stackTop - 1] | this.yRegs[this.stackTop];
                    break;
                case 10:
                    // Java uses only the low five bits of a shift count, so a count of 33 shifts
                    // by 1; op 11 shifts right keeping the sign.
                    this.yRegs[this.stackTop - 1] = this.yRegs[this.stackTop - 1] << this.yRegs[this.stackTop];
                    break;
                case 11:
                    this.yRegs[this.stackTop - 1] = this.yRegs[this.stackTop - 1] >> this.yRegs[this.stackTop];
                    break;
                case 12:
                    // Increments the global named by a 4-byte operand; a Hud owner gets the new
                    // value copied as in setRegister.
                    this.xRegs[GameUtils.readInt(code, this.codePos + 1)]++;
                    if (this.ownerKind == 2) {
                        GameUtils.writeInt(((Hud) this.owner).savedRegisters, GameUtils.readInt(code, this.codePos + 1), this.xRegs[GameUtils.readInt(code, this.codePos + 1)]);
                    }
                    break;
                case 13:
                    // Pushes a global plus a signed byte operand; op 14 subtracts it. The byte is
                    // signed, so 0xFF adds -1.
                    this.yRegs[this.stackTop + 1] = this.xRegs[GameUtils.readInt(code, this.codePos + 1)] + code[this.codePos + 5];
                    break;
                case 14:
                    this.yRegs[this.stackTop + 1] = this.xRegs[GameUtils.readInt(code, this.codePos + 1)] - code[this.codePos + 5];
                    break;
                case 17:
                    // Ops 17 to 19 compare the two top slots for equal, greater and less, giving 1
                    // or 0.
                    this.yRegs[this.stackTop - 1] = this.yRegs[this.stackTop - 1] == this.yRegs[this.stackTop] ? 1 : 0;
                    break;
                case 18:
                    this.yRegs[this.stackTop - 1] = this.yRegs[this.stackTop - 1] > this.yRegs[this.stackTop] ? 1 : 0;
                    break;
                case 19:
                    this.yRegs[this.stackTop - 1] = this.yRegs[this.stackTop - 1] < this.yRegs[this.stackTop] ? 1 : 0;
                    break;
                case 20:
                    // Ops 20 to 23 compare the top with a signed byte operand in place: equal,
                    // greater, less and not equal.
                    this.yRegs[this.stackTop] = this.yRegs[this.stackTop] == code[this.codePos + 1] ? 1 : 0;
                    break;
                case 21:
                    this.yRegs[this.stackTop] = this.yRegs[this.stackTop] > code[this.codePos + 1] ? 1 : 0;
                    break;
                case 22:
                    this.yRegs[this.stackTop] = this.yRegs[this.stackTop] < code[this.codePos + 1] ? 1 : 0;
                    break;
                case 23:
                    this.yRegs[this.stackTop] = this.yRegs[this.stackTop] == code[this.codePos + 1] ? 0 : 1;
                    break;
                case 24:
                    // Increments the local at frameBase plus the 4-byte operand, leaving the stack
                    // alone.
                    this.yRegs[this.frameBase + GameUtils.readInt(code, this.codePos + 1)]++;
                    break;
                case 25:
                    // Ops 25 and 26 push a local plus or minus a signed byte; op 27 pushes the
                    // local itself.
                    this.yRegs[this.stackTop + 1] = this.yRegs[this.frameBase + GameUtils.readInt(code, this.codePos + 1)] + code[this.codePos + 5];
                    break;
                case 26:
                    this.yRegs[this.stackTop + 1] = this.yRegs[this.frameBase + GameUtils.readInt(code, this.codePos + 1)] - code[this.codePos + 5];
                    break;
                case 27:
                    this.yRegs[this.stackTop + 1] = this.yRegs[this.frameBase + GameUtils.readInt(code, this.codePos + 1)];
                    break;
                case 28:
                    // Copies the top into a local; the adjustment after the switch then pops it.
                    this.yRegs[this.frameBase + GameUtils.readInt(code, this.codePos + 1)] = this.yRegs[this.stackTop];
                    break;
                case 29:
                    // Pushes a copy of the slot the byte operand names, counted down from the top:
                    // 0 duplicates the top, 1 the slot under it.
                    this.yRegs[this.stackTop + 1] = this.yRegs[this.stackTop - code[this.codePos + 1]];
                    break;
                case 33:
                    // Jump targets are unsigned 16-bit offsets from the start of the current
                    // function's code: a function starting at byte 200 jumping to offset 16 lands
                    // at 216. continue skips the size and stack adjustments.
                    this.codePos = labels[this.codeOffset + 1] + (GameUtils.readShort(code, this.codePos + 1) & 0xffff);
                    continue;
                case 34:
                    // Conditional jumps pop the condition either way: here by hand when the jump
                    // is taken, through the adjustment after the switch when it is not. Op 34
                    // jumps on nonzero, op 35 on zero.
                    if (this.yRegs[this.stackTop] != 0) {
                        this.codePos = labels[this.codeOffset + 1] + (GameUtils.readShort(code, this.codePos + 1) & 0xffff);
                        this.stackTop--;
                        continue;
                    }
                    break;
                case 35:
                    if (this.yRegs[this.stackTop] == 0) {
                        this.codePos = labels[this.codeOffset + 1] + (GameUtils.readShort(code, this.codePos + 1) & 0xffff);
                        this.stackTop--;
                        continue;
                    }
                    break;
                // Calls a script function. Op 36 reads a 16-bit reference from the code; op 46
                // pops it from the stack. The byte after the opcode gives how many stack values
                // become arguments. The callee's frame starts at the first argument, then gets
                // frameSize zeroed locals and four linkage words: caller frameBase, module index,
                // function index and return position.
                case 36:
                case 46: {
                    int argCount = code[this.codePos + 1] & 0xff;
                    int target;
                    if (op == 36) {
                        target = 0xffff & GameUtils.readShort(code, this.codePos + 2);
                    } else {
                        target = 0xffff & this.yRegs[this.stackTop];
                        this.stackTop--;
                    }
                    int targetModule;
                    // For op 36 in an imported module, the nibble is an index into that module's
                    // own import list, and the engine found there is looked up in this machine's
                    // modules: if module 2's import 1 is modules[3] here, the call goes to module
                    // 3. References for op 46 were already translated by op 63, so their nibble is
                    // used directly.
                    if ((0xf000 & target) != 0) {
                        int importIndex = (0xf000 & target) >> 12;
                        // Map the caller's import slot to this VM's module table.
                        resolve: {
                            if (this.moduleIndex != 0 && op == 36) {
                                BeamVm imported = this.modules[this.moduleIndex].modules[importIndex];
                                for (targetModule = 0; targetModule < this.modules.length; targetModule++) {
                                    if (imported == this.modules[targetModule]) {
                                        break resolve;
                                    }
                                }
                            }
                            targetModule = importIndex;
                        }
                        labels = this.modules[targetModule].labelTable;
                        code = this.modules[targetModule].codeBytes;
                        target &= 0xfff;
                    } else if (op == 36) {
                        targetModule = this.moduleIndex;
                    } else {
                        targetModule = 0;
                        labels = this.modules[0].labelTable;
                        code = this.modules[0].codeBytes;
                    }
                    // Example: stackTop 10 with 2 arguments puts the new frame base at 9, so the
                    // arguments become locals 0 and 1.
                    int newFrameBase = this.stackTop - argCount + 1;
                    int frameSize = 0xffff & labels[target * 3];
                    for (int slot = this.stackTop + 1; slot <= this.stackTop + frameSize; slot++) {
                        this.yRegs[slot] = 0;
                    }
                    this.stackTop += frameSize;
                    this.yRegs[this.stackTop + 1] = this.frameBase;
                    this.yRegs[this.stackTop + 2] = this.moduleIndex;
                    this.yRegs[this.stackTop + 3] = this.funIndex;
                    if (op == 36) {
                        // The return position is the byte after the call instruction: 4 bytes for
                        // op 36 (opcode, count, 2-byte reference) and 2 for op 46 (opcode, count).
                        this.yRegs[this.stackTop + 4] = this.codePos + 4;
                    } else {
                        this.yRegs[this.stackTop + 4] = this.codePos + 2;
                    }
                    this.stackTop += 4;
                    this.frameBase = newFrameBase;
                    this.moduleIndex = targetModule;
                    this.callDepth++;
                    this.funIndex = target;
                    this.codeOffset = this.funIndex * 3;
                    this.codePos = labels[this.codeOffset + 1];
                    end = labels[this.codeOffset + 2];
                    // continue skips the generic adjustments because the call has set codePos and
                    // stackTop itself.
                    continue;
                }
                // Void return. At depth 0 it ends run. Otherwise the four linkage words must be
                // the top of the stack, and stackTop drops to just below the callee's frame base,
                // which pops the arguments too.
                case 37:
                    if (this.callDepth != 0) {
                        this.codePos = this.yRegs[this.stackTop];
                        this.funIndex = this.yRegs[this.stackTop - 1];
                        this.moduleIndex = this.yRegs[this.stackTop - 2];
                        labels = this.modules[this.moduleIndex].labelTable;
                        code = this.modules[this.moduleIndex].codeBytes;
                        int oldFrameBase = this.frameBase;
                        this.frameBase = this.yRegs[this.stackTop - 3];
                        this.callDepth--;
                        this.stackTop = oldFrameBase - 1;
                        this.codeOffset = this.funIndex * 3;
                        end = labels[this.codeOffset + 2];
                        continue;
                    }
                    return;
                // Value return: the result is on top with the linkage words under it. The result
                // lands in the callee's frame base slot, where its first argument was, so the
                // arguments are replaced by one result. At depth 0 the result stays on top for
                // callOp to read.
                case 38:
                    if (this.callDepth != 0) {
                        int result = this.yRegs[this.stackTop];
                        this.codePos = this.yRegs[this.stackTop - 1];
                        this.funIndex = this.yRegs[this.stackTop - 2];
                        this.moduleIndex = this.yRegs[this.stackTop - 3];
                        labels = this.modules[this.moduleIndex].labelTable;
                        code = this.modules[this.moduleIndex].codeBytes;
                        int oldFrameBase = this.frameBase;
                        this.frameBase = this.yRegs[this.stackTop - 4];
                        this.callDepth--;
                        this.stackTop = oldFrameBase;
                        this.yRegs[this.stackTop] = result;
                        this.codeOffset = this.funIndex * 3;
                        end = labels[this.codeOffset + 2];
                        continue;
                    }
                    return;
                case 39:
                case 70: {
                    // Calls native nativeId with argCount stack values, copied bottom-up so
                    // argBuf[0] is the deepest. A Throwable from the native is swallowed and the
                    // result is 0. With keepResult, op 39 pushes the result and op 70 writes it
                    // into the local named by its 4-byte operand.
                    short nativeId = GameUtils.readShort(code, this.codePos + 1);
                    int argCount = code[this.codePos + 3] & 0xff;
                    boolean keepResult = code[this.codePos + 4] == 1;
                    if (this.argBuf.length < argCount) {
                        this.argBuf = new int[argCount];
                    }
                    System.arraycopy(this.yRegs, this.stackTop - argCount + 1, this.argBuf, 0, argCount);
                    this.stackTop -= argCount;
                    int result = 0;
                    try {
                        result = this.dispatchExt(nativeId, this.argBuf);
                    } catch (Throwable e) {
                    }
                    if (keepResult) {
                        if (op == 70) {
                            this.yRegs[this.frameBase + GameUtils.readInt(code, this.codePos + 5)] = result;
                            break;
                        }
                        this.yRegs[this.stackTop + 1] = result;
                        this.stackTop++;
                    }
                    break;
                }
                case 40:
                    // Reads the element at the signed byte index from the array reference on top,
                    // replacing it; op 41 stores the value found under the reference at that index
                    // and pops both.
                    this.yRegs[this.stackTop] = this.getArrayElement(this.yRegs[this.stackTop], code[this.codePos + 1]);
                    break;
                case 41:
                    this.setArrayElement(this.yRegs[this.stackTop], code[this.codePos + 1], this.yRegs[this.stackTop - 1]);
                    break;
                case 42: {
                    // Ops 42 and 43 do the same for int[] references, resolved directly without
                    // looking at the tag.
                    int[] values = (int[]) this.resolveValue(this.yRegs[this.stackTop]);
                    this.yRegs[this.stackTop] = values[code[this.codePos + 1]];
                    break;
                }
                case 43:
                    ((int[]) this.resolveValue(this.yRegs[this.stackTop]))[code[this.codePos + 1] & 0x3fffffff] = this.yRegs[this.stackTop - 1];
                    break;
                case 44: {
                    // Table switch: low/high bounds followed by 16-bit jump offsets.
                    int low = GameUtils.readInt(code, this.codePos + 3);
                    int high = GameUtils.readInt(code, this.codePos + 7);
                    int key = this.yRegs[this.stackTop];
                    // Offsets count from the end of the table. With low 0 and high 2 the
                    // instruction is 17 bytes; key 1 reads its entry at +13 and goes to start +
                    // entry + 17. An entry of 65535 and a key outside low..high both use the
                    // default offset at +1.
                    int tableSize = (high - low + 1) * 2 + 11;
                    if (key >= low && key <= high) {
                        int jump = GameUtils.readShort(code, (key - low) * 2 + (this.codePos + 11)) & 0xffff;
                        if (jump == 65535) {
                            this.codePos += GameUtils.readShort(code, this.codePos + 1) & 0xffff;
                        } else {
                            this.codePos = jump + this.codePos;
                        }
                    } else {
                        this.codePos += GameUtils.readShort(code, this.codePos + 1) & 0xffff;
                    }
                    this.codePos += tableSize;
                    break;
                }
                case 45: {
                    // Lookup switch: sorted keys searched with a binary search.
                    short count = GameUtils.readShort(code, this.codePos + 3);
                    byte keySize = code[this.codePos + 5];
                    int key = this.yRegs[this.stackTop];
                    // Entries take keySize + 2 bytes after a 6-byte header, so 4 entries with
                    // 2-byte keys make a 22-byte instruction; the found or default offset is
                    // counted from the end, as in op 44.
                    int tableSize = (keySize + 2) * count + 6;
                    int jump = this.binarySearch(code, this.codePos + 6, count, keySize, key);
                    if (jump >= 0) {
                        this.codePos = jump + this.codePos;
                    } else {
                        this.codePos += GameUtils.readShort(code, this.codePos + 1) & 0xffff;
                    }
                    this.codePos += tableSize;
                    break;
                }
                case 49:
                    // Op 49 reads a register through getRegister; op 50 writes one through
                    // setRegister, with the register number on top and the value under it.
                    this.yRegs[this.stackTop] = this.getRegister(this.yRegs[this.stackTop]);
                    break;
                case 50:
                    this.setRegister(this.yRegs[this.stackTop], this.yRegs[this.stackTop - 1]);
                    break;
                case 51:
                    // Ops 51, 52 and 53 push a 4-byte int, a signed 2-byte short and a signed byte
                    // constant.
                    this.yRegs[this.stackTop + 1] = GameUtils.readInt(code, this.codePos + 1);
                    break;
                case 52:
                    this.yRegs[this.stackTop + 1] = GameUtils.readShort(code, this.codePos + 1);
                    break;
                case 53:
                    this.yRegs[this.stackTop + 1] = code[this.codePos + 1];
                    break;
                case 54:
                    this.yRegs[this.stackTop - 1] = this.getArrayElement(this.yRegs[this.stackTop - 1], this.yRegs[this.stackTop]);
                    break;
                case 55:
                    this.setArrayElement(this.yRegs[this.stackTop - 1], this.yRegs[this.stackTop], this.yRegs[this.stackTop - 2]);
                    break;
                case 56:
                    // Replaces the count on top with a new array in a free-list slot, of the
                    // element type given by the byte operand (see allocArray).
                    this.yRegs[this.stackTop] = this.allocArray(code[this.codePos + 1], this.yRegs[this.stackTop]);
                    break;
                case 57:
                    // Pops a reference and returns its slot to the free list; releaseSlot and
                    // freeHeapSlot leave atoms, element references and ring slots alone.
                    this.releaseSlot(this.yRegs[this.stackTop]);
                    break;
                case 58:
                    // Pushes a new zeroed int[] whose length is the 16-bit operand, stored in the
                    // ring and so not pinned.
                    this.yRegs[this.stackTop + 1] = this.storeObject(new int[GameUtils.readShort(code, this.codePos + 1)]);
                    break;
                case 59: {
                    // Ops 59 and 60 index int[] arrays with a stack value: op 59 replaces array
                    // and index with the element, op 60 stores the value found under them and pops
                    // three.
                    int[] values = (int[]) this.resolveValue(this.yRegs[this.stackTop - 1]);
                    this.yRegs[this.stackTop - 1] = values[this.yRegs[this.stackTop] & 0x3fffffff];
                    break;
                }
                case 60:
                    ((int[]) this.resolveValue(this.yRegs[this.stackTop - 1]))[this.yRegs[this.stackTop] & 0x3fffffff] = this.yRegs[this.stackTop - 2];
                    break;
                case 61:
                    // Op 61 pushes the global named by the 4-byte operand; op 62 copies the top
                    // into it, with a Hud owner's mirror, and pops.
                    this.yRegs[this.stackTop + 1] = this.xRegs[GameUtils.readInt(code, this.codePos + 1)];
                    break;
                case 62:
                    this.xRegs[GameUtils.readInt(code, this.codePos + 1)] = this.yRegs[this.stackTop];
                    if (this.ownerKind == 2) {
                        GameUtils.writeInt(((Hud) this.owner).savedRegisters, GameUtils.readInt(code, this.codePos + 1), this.yRegs[this.stackTop]);
                    }
                    break;
                // Pushes a function reference for later use by op 46 or by Java callers. Inside an
                // imported module the import nibble becomes this machine's module index; when the
                // engine is not found the nibble is kept.
                case 63: {
                    short funcRef = GameUtils.readShort(code, this.codePos + 1);
                    if (this.moduleIndex != 0) {
                        int importIndex = (0xf000 & funcRef) >> 12;
                        BeamVm imported = this.modules[this.moduleIndex].modules[importIndex];
                        int moduleRef = 0;
                        while (moduleRef < this.modules.length && imported != this.modules[moduleRef]) {
                            moduleRef++;
                        }
                        if (moduleRef >= this.modules.length) {
                            moduleRef = importIndex;
                        }
                        funcRef = (short) (moduleRef << 12 | funcRef & 0xfff);
                    }
                    this.yRegs[this.stackTop + 1] = funcRef;
                    break;
                }
                case 65:
                    // Ops 65 to 69 push two or three values at once, each a local named by a
                    // 4-byte index or a signed byte constant, in operand order.
                    this.yRegs[this.stackTop + 1] = this.yRegs[this.frameBase + GameUtils.readInt(code, this.codePos + 1)];
                    this.yRegs[this.stackTop + 2] = this.yRegs[this.frameBase + GameUtils.readInt(code, this.codePos + 5)];
                    this.yRegs[this.stackTop + 3] = this.yRegs[this.frameBase + GameUtils.readInt(code, this.codePos + 9)];
                    break;
                case 66:
                    this.yRegs[this.stackTop + 1] = this.yRegs[this.frameBase + GameUtils.readInt(code, this.codePos + 1)];
                    this.yRegs[this.stackTop + 2] = this.yRegs[this.frameBase + GameUtils.readInt(code, this.codePos + 5)];
                    break;
                case 67:
                    this.yRegs[this.stackTop + 1] = code[this.codePos + 1];
                    this.yRegs[this.stackTop + 2] = code[this.codePos + 2];
                    break;
                case 68:
                    this.yRegs[this.stackTop + 1] = code[this.codePos + 1];
                    this.yRegs[this.stackTop + 2] = this.yRegs[this.frameBase + GameUtils.readInt(code, this.codePos + 2)];
                    break;
                case 69:
                    this.yRegs[this.stackTop + 1] = this.yRegs[this.frameBase + GameUtils.readInt(code, this.codePos + 1)];
                    this.yRegs[this.stackTop + 2] = code[this.codePos + 5];
                    break;
                case 71: {
                    // Pushes the element, at the signed byte operand, of the int[] held in a
                    // local; op 72 pushes a byte constant first and then does the same.
                    int[] values = (int[]) this.resolveValue(this.yRegs[this.frameBase + GameUtils.readInt(code, this.codePos + 1)]);
                    this.yRegs[this.stackTop + 1] = values[code[this.codePos + 5]];
                    break;
                }
                case 72: {
                    this.yRegs[this.stackTop + 1] = code[this.codePos + 1];
                    int[] values = (int[]) this.resolveValue(this.yRegs[this.frameBase + GameUtils.readInt(code, this.codePos + 2)]);
                    this.yRegs[this.stackTop + 2] = values[code[this.codePos + 6]];
                    break;
                }
                case 73: {
                    // Array read indexed by the top plus a local; the array reference under it is
                    // replaced by the element.
                    int index = this.yRegs[this.stackTop] + this.yRegs[this.frameBase + GameUtils.readInt(code, this.codePos + 1)];
                    this.yRegs[this.stackTop - 1] = this.getArrayElement(this.yRegs[this.stackTop - 1], index);
                    break;
                }
                case 74: {
                    // Array read indexed by a local; the reference on top is replaced by the
                    // element.
                    int index = this.yRegs[this.frameBase + GameUtils.readInt(code, this.codePos + 1)];
                    this.yRegs[this.stackTop] = this.getArrayElement(this.yRegs[this.stackTop], index);
                    break;
                }
                default:
                    // Opcodes without a case do no work and are only advanced by the adjustments
                    // below.
                    break;
            }
            // op is a signed byte, so masking with 0xff keeps opcodes above 127 as positive table
            // indexes.
            this.stackTop += opStackDelta[op & 0xff];
            this.codePos += opSizes[op & 0xff];
        }
    }

    /**
     * Parses a module image and resets the execution registers. With codeFlags 0 it also builds
     * the heap: 128 slots with a 32-slot ring, or 10 and 8 for a Hud owner. Slots heapLimit to
     * capacity - 1 are chained into a circular free list whose head cell is heapLimit - 1; for 32
     * and 128 that is 31 to 32 to 33 and so on up to 127, which points back to 31. linkModules
     * still has to run before execute.
     */
    public void load(byte[] bytes) throws IOException {
        this.parseModule(bytes);
        this.stackTop = -1;
        this.frameBase = -1;
        this.codePos = 0;
        this.funIndex = 0;
        if (this.codeFlags == 0) {
            int capacity = 128;
            this.heapLimit = 32;
            if (this.owner != null && this.owner instanceof Hud) {
                capacity = 10;
                this.heapLimit = 8;
            }
            this.heap = new Object[capacity];
            this.freeList = new short[capacity];
            for (int slot = this.heapLimit - 1; slot < capacity - 1; slot++) {
                this.freeList[slot] = (short) (slot + 1);
            }
            this.freeList[capacity - 1] = (short) (this.heapLimit - 1);
            this.freeHead = this.heapLimit - 1;
        }
    }

    /**
     * Inverse of saveState: reads the five header words and copies the stack back into yRegs from
     * index 0. The stack height comes from the array length, so a 13-element snapshot restores
     * stackTop 7 and yRegs[0..7].
     */
    protected void restoreState(int[] data) {
        this.frameBase = data[0];
        this.moduleIndex = data[1];
        this.codePos = data[2];
        this.funIndex = data[3];
        this.callDepth = data[4];
        this.codeOffset = this.funIndex * 3;
        this.stackTop = data.length - 6;
        if (this.stackTop >= 0) {
            System.arraycopy(data, 5, this.yRegs, 0, this.stackTop + 1);
        }
    }

    /**
     * Read by native 4818 from another machine and by commandAction before it resumes a run.
     */
    public boolean isHalted() {
        return this.halted;
    }

    /**
     * Turns the byte flag into a boolean for NetworkTask.consumeKey; native 1 calls it.
     */
    protected boolean consumeKey(byte slot, byte consume) {
        return NetworkTask.consumeKey(slot, consume != 0);
    }

    /**
     * Raw bytes of a named resource for natives 197 and 24879.
     */
    protected byte[] loadResource(String name) {
        return GameUtils.loadResource(name);
    }

    /**
     * Reads element index of an array reference. For tags 0 to 3 (boolean, byte, short and int
     * arrays) it returns the value, a boolean as 1 or 0. For higher tags it does not touch the
     * array and returns an element reference: index in bits 12 to 24 and bit 25 set, which
     * resolveValue turns into items[index]. Object[] reference 0x50000028 with index 3 gives
     * 0x52003028.
     */
    protected int getArrayElement(int listRef, int index) {
        int tag = listRef >> 26 & 0xf;
        int result;
        if (tag > 3) {
            result = index << 12 | listRef | 0x2000000;
        } else {
            Object arr = this.heap[listRef & 0xfff];
            switch (tag) {
                case 0:
                    result = ((boolean[]) arr)[index] ? 1 : 0;
                    break;
                case 1:
                    result = ((byte[]) arr)[index];
                    break;
                case 2:
                    result = ((short[]) arr)[index];
                    break;
                case 3:
                    result = ((int[]) arr)[index];
                    break;
                default:
                    result = 0;
                    break;
            }
        }
        return result;
    }

    /**
     * Runs a function and returns the value left on the stack top, or 0 when the stack ends empty
     * or an exception escapes. When a run is already in progress (a native calling back into its
     * own machine), the whole live stack is saved, running is cleared so execute accepts the call,
     * and the state is restored afterwards. This is needed because execute writes the new
     * arguments from yRegs[0] and resets frameBase.
     */
    public synchronized int callOp(int funcRef, int[] args) {
        int result = 0;
        try {
            if (!this.running) {
                this.execute(funcRef, args);
                if (this.stackTop >= 0) {
                    // After op 38 at depth 0 this is the function's return value; after op 37 it
                    // is whatever the function left on top.
                    result = this.yRegs[this.stackTop];
                }
            } else {
                int[] state = this.saveState();
                this.running = false;
                this.execute(funcRef, args);
                int value = this.stackTop >= 0 ? this.yRegs[this.stackTop] : 0;
                this.restoreState(state);
                this.running = true;
                result = value;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    protected int sizeOf(Object value) {
        return value instanceof boolean[] ? ((boolean[]) value).length
                : value instanceof byte[] ? ((byte[]) value).length
                : value instanceof short[] ? ((short[]) value).length
                : value instanceof int[] ? ((int[]) value).length
                : value instanceof Object[] ? ((Object[]) value).length : value == null ? 0 : 1;
    }

    /**
     * First stop for native ids from run and pinObject. Ids 16384 to 20479 go to the Hud owner and
     * need one, since the cast throws for any other owner; ids below 4865 go to dispatchOp; the
     * switch below handles the rest, and an id it does not list returns 0.
     */
    protected int dispatchExt(short op, int[] args) throws IOException {
        if (op >= 16384 && op < 20480) {
            return ((Hud) this.owner).dispatchHudOp(op, args);
        }
        if (op < 4865) {
            return this.dispatchOp(op, args);
        }
        switch (op) {
            case 4865: {
                // Sets SanguoCanvas statics from five arguments: a sprite, an Object[] of names
                // kept as a lookup table, an int[] of effect data, an int[] of type keys and an
                // int[] of at least 22 metrics copied by position. Both tables are cleared before
                // refilling so entries from an earlier call do not remain.
                SanguoCanvas.sprite = (Sprite) this.resolveValue(args[0]);
                Object[] items = (Object[]) this.resolveValue(args[1]);
                SanguoCanvas.cachedNames.clear();
                for (int index = 0; index < items.length; index++) {
                    SanguoCanvas.cachedNames.put(items[index], items[index]);
                }
                SanguoCanvas.effectData = (int[]) this.resolveValue(args[2]);
                SanguoCanvas.handledTypes.clear();
                int[] keys = (int[]) this.resolveValue(args[3]);
                for (int index = 0; index < keys.length; index++) {
                    SanguoCanvas.handledTypes.put(new Integer(keys[index]), new Integer(keys[index]));
                }
                int[] metrics = (int[]) this.resolveValue(args[4]);
                SanguoCanvas.nearRange = metrics[0];
                SanguoCanvas.activeRange = metrics[1];
                SanguoCanvas.hitRange = metrics[2];
                SanguoCanvas.targetRange = metrics[3];
                SanguoCanvas.syncDistance = metrics[4];
                SanguoCanvas.leadDistance = metrics[5];
                SanguoCanvas.steeringStep = metrics[6];
                SanguoCanvas.sendInterval = metrics[7];
                SanguoCanvas.longSendInterval = metrics[8];
                SanguoCanvas.forcedSyncInterval = metrics[9];
                SanguoCanvas.syncTimeout = metrics[10];
                SanguoCanvas.netPlayerTimeout = metrics[11];
                SanguoCanvas.textDelay = metrics[12];
                SanguoCanvas.textLifetime = metrics[13];
                SanguoCanvas.minPartCount = metrics[14];
                SanguoCanvas.outlineMode = metrics[15];
                SanguoCanvas.glyphBaseFrame = metrics[16];
                SanguoCanvas.digitBaseFrame = metrics[17];
                SanguoCanvas.digitStyleFrames = metrics[18];
                SanguoCanvas.counterW = metrics[19];
                SanguoCanvas.counterX = metrics[20];
                SanguoCanvas.lowPowerMode = metrics[21] != 0;
                return 0;
            }
            case 4866:
                // Needs an actual Sprite[] (for example from native 12353), unlike native 53,
                // which copies from an Object[].
                return this.storeObject(new SpriteGroup((Sprite[]) this.resolveValue(args[0]), (byte[]) this.resolveValue(args[1])));
            case 4867: {
                // Animation created by name and bound to a SpriteGroup.
                Animation animation = new Animation((String) this.resolveValue(args[0]));
                animation.setResource((SpriteGroup) this.resolveValue(args[1]));
                return this.storeObject(animation);
            }
            case 4868: {
                Animation animation = (Animation) this.resolveValue(args[0]);
                // Sets frame args[1] with GameUtils' no-op listener, then starts playing.
                animation.setFrame(args[1], 0, -1, GameUtils.noFrameListener);
                animation.setPlaying(true);
                return 0;
            }
            case 4869: {
                Object[] items = (Object[]) this.resolveValue(args[0]);
                // Copies a script Object[] into a new Animation[]; native 4880 later makes
                // children from its entries by index.
                SanguoCanvas.animations = new Animation[items.length];
                System.arraycopy(items, 0, SanguoCanvas.animations, 0, items.length);
                return 0;
            }
            case 4870:
                // Queues a request of kind args[0] for a name and returns its id; 4871 polls it
                // and 4872 takes the result.
                return SanguoCanvas.requestManager.addRequest((byte) args[0], (String) this.resolveValue(args[1]), null);
            case 4871:
                return SanguoCanvas.requestManager.isDone(args[0]) ? 1 : 0;
            case 4872:
                return this.storeObject(SanguoCanvas.requestManager.takeResult(args[0]));
            case 4873:
                SoundPlayer.soundEnabled = args[0] == 1;
                return 0;
            case 4880:
                return this.storeObject(SanguoCanvas.animations[args[0]].createChild());
            case 4881:
                return GameState.currentMap.version;
            case 4882:
                return GameState.currentMap.cells[0].length;
            case 4883:
                SanguoCanvas.resourceLoader.release((String) this.resolveValue(args[0]));
                return 0;
            case 4884:
                // 4884 sizes SanguoCanvas.otherAnimations, 4885 fills slot args[0] and 4886 hands
                // out a copy set to a frame with a listener. Used out of that order, the array or
                // its entry is missing and the native yields 0.
                SanguoCanvas.otherAnimations = new Animation[args[0]];
                return 0;
            case 4885:
                SanguoCanvas.otherAnimations[args[0]] = (Animation) this.resolveValue(args[1]);
                return 0;
            case 4886: {
                Animation animation = SanguoCanvas.otherAnimations[args[0]].copy();
                animation.setFrame(args[1], args[2], args[3], (FrameListener) this.resolveValue(args[4]));
                return this.storeObject(animation);
            }
            case 4887:
                ((Animation) this.resolveValue(args[0])).setFrame(args[1], args[2], -1, null);
                return 0;
            case 4888:
                return this.storeObject(((Animation) this.resolveValue(args[0])).getFrameData(args[1]));
            case 4889:
                return GameState.currentMap.cells.length;
            case 4897:
                // Natives 4897 to 4901 call GameUtils drawing helpers that take a Graphics, a
                // rectangle and an int[] or Sprite.
                GameUtils.drawBorderedRect((Graphics) this.resolveValue(args[0]), args[1], args[2], args[3], args[4], (int[]) this.resolveValue(args[5]));
                return 0;
            case 4898:
                GameUtils.drawCorners((Graphics) this.resolveValue(args[0]), args[1], args[2], args[3], args[4], (Sprite) this.resolveValue(args[5]), args[6]);
                return 0;
            case 4899:
                GameUtils.drawHorizontalStrip((Graphics) this.resolveValue(args[0]), args[1], args[2], args[3], (Sprite) this.resolveValue(args[4]), args[5], args[6]);
                return 0;
            case 4900:
                GameUtils.drawVerticalStrip((Graphics) this.resolveValue(args[0]), args[1], args[2], args[3], (Sprite) this.resolveValue(args[4]), args[5], args[6]);
                return 0;
            case 4901:
                GameUtils.drawTiledArea((Graphics) this.resolveValue(args[0]), args[1], args[2], args[3], args[4], (Sprite) this.resolveValue(args[5]), args[6], args[7]);
                return 0;
            case 4902:
                ((Animation) this.resolveValue(args[0])).draw((Graphics) this.resolveValue(args[1]), args[2], args[3]);
                return 0;
            case 4913:
                // Stops the fill effect and drops its pixel data.
                SanguoCanvas.fillActive = false;
                SanguoCanvas.fillPixels = null;
                return 0;
            case 4914:
                // Starts scrolling through scrollData with interval args[1] and args[2] loops,
                // resetting the index and loop counter first so a restart begins from the first
                // entry.
                SanguoCanvas.scrollData = (int[]) this.resolveValue(args[0]);
                SanguoCanvas.scrollInterval = args[1];
                SanguoCanvas.scrollLoops = args[2];
                SanguoCanvas.scrollIndex = 0;
                SanguoCanvas.scrollLoop = 0;
                SanguoCanvas.scrolling = true;
                return 0;
            case 4915:
                SanguoCanvas.scrolling = false;
                SanguoCanvas.scrollData = null;
                return 0;
            case 4916:
                // Replaces any running particle emitter with a new one built from ten ints; 4917
                // removes it.
                SanguoCanvas.emitter = new ParticleEmitter(args[0], args[1], args[2], args[3], args[4], args[5], args[6], args[7], args[8], args[9]);
                return 0;
            case 4917:
                SanguoCanvas.emitter = null;
                return 0;
            case 4918:
                if (SanguoCanvas.emitter != null) {
                    // Without an emitter the parameter change is ignored.
                    SanguoCanvas.emitter.setParameter(args[0], args[1]);
                }
                return 0;
            case 4919:
                GameState.imageCache = (Registry) this.resolveValue(args[0]);
                return 0;
            case 4920:
                // Writes 1 into slot 5 of the effect data set by native 4865; that array must
                // exist and hold at least 6 entries.
                SanguoCanvas.effectData[5] = 1;
                return 0;
            case 4921:
                ResourceCache.flushDeferred();
                return 0;
            case 8192:
                return this.storeObject(GameUtils.loadImage((String) this.resolveValue(args[0])));
            case 8193:
                // Halts this machine: run stops before its next instruction and keeps a snapshot
                // until resumeWith and an execute with reference 3 continue it.
                this.halt();
                return 0;
            case 8194:
                // Lets a script supply the result for a halted run of this machine; the value
                // replaces the halted native's result.
                this.resumeWith(args[0]);
                return 0;
            case 8195:
                return this.storeObject(Integer.toHexString(args[0]));
            case 8196:
                return (int) (GameUtils.now() / 1000L);
            case 8208:
                // Splits the string at each occurrence of the first character of the separator
                // string.
                return this.storeObject(GameUtils.splitString((String) this.resolveValue(args[0]), ((String) this.resolveValue(args[1])).charAt(0)));
            case 8210:
                NetworkTask.disabled = true;
                return 0;
            case 8211:
                NetworkTask.disconnect();
                return 0;
            case 8212:
                ((NetworkTask) this.resolveValue(args[0])).listener = null;
                return 0;
            case 8215:
                SanguoMIDlet.instance.openUrl((String) this.resolveValue(args[0]));
                return 0;
            case 8216:
                // Starts a NetworkTask of mode 1 on its own thread with this machine as its third
                // argument; nothing is returned to poll.
                new Thread(new NetworkTask((String) this.resolveValue(args[0]), 1, this, false)).start();
                return 0;
            case 8217: {
                // Starts a NetworkTask of mode 0 on a new thread and returns it for polling: 8218
                // reads its response and 8227 its state. With args[1] == 1 the path gets a "p"
                // prefix; headers come from a Registry and the body from a byte[]. Native 8219 is
                // the same with the last constructor flag true.
                String path = (String) this.resolveValue(args[0]);
                String url = args[1] == 1 ? "p" + path : path;
                NetworkTask task = new NetworkTask(url, 0, this, false);
                task.headers = (Registry) this.resolveValue(args[2]);
                task.requestBody = (byte[]) this.resolveValue(args[3]);
                new Thread(task).start();
                return this.storeObject(task);
            }
            case 8218:
                return this.storeObject(((NetworkTask) this.resolveValue(args[0])).response);
            case 8219: {
                String path = (String) this.resolveValue(args[0]);
                String url = args[1] == 1 ? "p" + path : path;
                NetworkTask task = new NetworkTask(url, 0, this, true);
                task.headers = (Registry) this.resolveValue(args[2]);
                task.requestBody = (byte[]) this.resolveValue(args[3]);
                new Thread(task).start();
                return this.storeObject(task);
            }
            case 8220:
                return SanguoCanvas.frameCounter;
            case 8221:
                // Bitwise complement: 0 becomes -1 and 5 becomes -6.
                return ~args[0];
            case 8222:
                ((Graphics) this.resolveValue(args[0])).drawLine(args[1], args[2], args[3], args[4]);
                return 0;
            case 8223:
                ((Graphics) this.resolveValue(args[0])).fillRoundRect(args[1], args[2], args[3], args[4], args[5], args[6]);
                return 0;
            case 8224:
                GameUtils.drawOutlinedText((Graphics) this.resolveValue(args[0]), (String) this.resolveValue(args[1]), args[2], args[3], args[4], args[5], args[6]);
                return 0;
            case 8225:
                GameUtils.drawOutlinedTextShifted((Graphics) this.resolveValue(args[0]), (String) this.resolveValue(args[1]), args[2], args[3], args[4], args[5], args[6]);
                return 0;
            case 8226:
                new Thread(new NetworkTask((String) this.resolveValue(args[0]) + "\n" + (String) this.resolveValue(args[1]), 2, this, false)).start();
                return 0;
            case 8227:
                return ((NetworkTask) this.resolveValue(args[0])).state;
            case 8233:
                // Text lines that fit between y = args[0] and the bottom of the screen: height
                // 320, y 40 and line height 20 give 14.
                return (SanguoCanvas.screenHeight - args[0]) / NetworkTask.lineHeight;
            case 8249: {
                // Converts args[1] to 1 or 0 before passing it to Graphics.setMode.
                int enabled = args[1] != 0 ? 1 : 0;
                ((Graphics) this.resolveValue(args[0])).setMode(enabled);
                return 0;
            }
            case 8251:
                GameUtils.drawPanel((Graphics) this.resolveValue(args[0]), args[1], args[2], args[3], args[4]);
                return 0;
            case 8265: {
                // Wraps text with NetworkTask.font and draws the lines one lineHeight apart.
                String[] lines = GameUtils.wrapPlainText((String) this.resolveValue(args[1]), args[3], NetworkTask.font);
                for (int index = 0; index < lines.length; index++) {
                    ((Graphics) this.resolveValue(args[0])).drawString(lines[index], args[2], args[3] + NetworkTask.lineHeight * index, 20);
                }
                return 0;
            }
            case 8267:
                return this.storeObject(GameState.hero.getName());
            case 12289: {
                // The packet is finished and rewound so GameUtils.handleResource reads it from the
                // start.
                PacketBuffer packet = (PacketBuffer) this.resolveValue(args[0]);
                packet.finish();
                packet.rewind();
                GameUtils.handleResource(packet);
                return 0;
            }
            case 12290:
                return this.storeObject(SanguoCanvas.resourceLoader.nextMissing());
            case 12291:
                SanguoCanvas.setPaused(args[0] == 1);
                return 0;
            case 12292:
                SanguoCanvas.resourceLoader.deleteResource((String) this.resolveValue(args[0]));
                return 0;
            case 12293:
                SanguoCanvas.setPhase(args[0]);
                return 0;
            case 12294:
                return SanguoCanvas.resourceLoader.pendingCount();
            case 12295:
                SanguoCanvas.resourceLoader.setResourceFlag(args[0] == 1);
                return 0;
            case 12296:
                return SanguoCanvas.phase;
            case 12297:
                SanguoCanvas.resourceLoader.flush();
                return 0;
            case 12298:
                // Pending packets are keyed by the two ints that GameUtils.packLong combines;
                // 12300 removes by the same pair, and 12299 keeps only entries matching args[0] as
                // GameUtils decides.
                GameUtils.pendingPackets.put(GameUtils.packLong(args[0], args[1]), this.resolveValue(args[2]));
                return 0;
            case 12299:
                GameUtils.removePacketsExcept(args[0]);
                return 0;
            case 12300:
                GameUtils.pendingPackets.remove(GameUtils.packLong(args[0], args[1]));
                return 0;
            case 12301:
                GameUtils.pendingPackets.clear();
                return 0;
            case 12302:
                SanguoCanvas.resourceLoader.clear();
                return 0;
            case 12316:
                return this.storeObject(GameUtils.layoutRichText((String) this.resolveValue(args[0]), args[1], NetworkTask.font, false));
            case 12336:
                GameUtils.drawGlyphs((Graphics) this.resolveValue(args[0]), (Sprite) this.resolveValue(args[1]), args[2], (String) this.resolveValue(args[3]), args[4], args[5], args[6], args[7]);
                return 0;
            case 12352:
                // Natives 12352 and 12353 make String[] and Sprite[] arrays in the ring. Both are
                // Object[] in Java and get tag 20, so element access works as for Object[] while
                // natives such as 4866 receive the exact array type.
                return this.storeObject(new String[args[0]]);
            case 12353:
                return this.storeObject(new Sprite[args[0]]);
            case 12357:
                return GameUtils.maxTextWidth((String[]) this.resolveValue(args[0]), false);
            case 12358:
                return GameUtils.maxTextWidth((String[]) this.resolveValue(args[0]), true);
            case 12369:
                return this.storeObject(GameUtils.bytesToHex((byte[]) this.resolveValue(args[0])));
            case 12370:
                return NetworkTask.pendingRequests.size();
            case 12384:
                // Natives 12384 to 12388 start, read and cancel Timer entries by id.
                return Timer.start(args[0]);
            case 12385:
                return Timer.getElapsed(args[0]);
            case 12386:
                return Timer.getRemaining(args[0]);
            case 12387:
                Timer.cancel(args[0]);
                return 0;
            case 12388:
                Timer.cancelAll();
                return 0;
            case 12400:
                // Copies args[4] ints from an int[] at args[1] into the destination at args[3]; a
                // count of 0 or less skips the copy.
                if (args[4] > 0) {
                    System.arraycopy((int[]) this.resolveValue(args[0]), args[1], this.resolveValue(args[2]), args[3], args[4]);
                }
                return 0;
            case 12416:
                // Calls a named script through the owner with an Integer of args[1] and a resolved
                // object as its two arguments.
                return ((GameVm) this.owner).callScript((String) this.resolveValue(args[0]), new Object[]{new Integer(args[1]), this.resolveValue(args[2])});
            case 12418:
                GameVm.deactivate((String) this.resolveValue(args[0]));
                return 0;
            case 12419:
                GameVm.destroyById(args[0]);
                return 0;
            case 12420:
                return this.storeObject(Quest.get(args[0], false));
            case 12421:
                return this.storeObject(GameVm.getSessions());
            case 12432: {
                Hud hud = Hud.getHandle(args[0], false);
                // 0 when no Hud exists for the handle (no creation is asked for), else its flag as
                // 1 or 0.
                return hud != null ? hud.hasFlag(args[1]) ? 1 : 0 : 0;
            }
            case 12433:
                // Natives 12433 to 12436 create a StringBuffer, append a string, set its length
                // and read its text.
                return this.storeObject(new StringBuffer());
            case 12434:
                ((StringBuffer) this.resolveValue(args[0])).append((String) this.resolveValue(args[1]));
                return 0;
            case 12435:
                ((StringBuffer) this.resolveValue(args[0])).setLength(args[1]);
                return 0;
            case 12436:
                return this.storeObject(((StringBuffer) this.resolveValue(args[0])).toString());
            case 20481:
                ((Actor) this.resolveValue(args[0])).loadAnimations((String[]) this.resolveValue(args[1]));
                return 0;
            case 20482:
                ((Actor) this.resolveValue(args[0])).setVisible(args[1] == 1);
                return 0;
            case 20483:
                ((Actor) this.resolveValue(args[0])).setText((String) this.resolveValue(args[1]));
                return 0;
            case 20484:
                ((Actor) this.resolveValue(args[0])).setAnimPlaying((String) this.resolveValue(args[1]), args[2] == 1);
                return 0;
            case 20485:
                ((Actor) this.resolveValue(args[0])).addSounds((String) this.resolveValue(args[1]), (String[]) this.resolveValue(args[2]));
                return 0;
            case 20486:
                return ((Actor) this.resolveValue(args[0])).hasAllAnims((String[]) this.resolveValue(args[1])) ? 1 : 0;
            case 20487:
                return ((Actor) this.resolveValue(args[0])).hasAnim((String) this.resolveValue(args[1])) ? 1 : 0;
            case 20488:
                return this.storeObject(((Actor) this.resolveValue(args[0])).getName());
            case 20489:
                return this.storeObject(((Actor) this.resolveValue(args[0])).getTokens());
            case 20496:
                ((Actor) this.resolveValue(args[0])).setLabel((String) this.resolveValue(args[1]));
                return 0;
            case 20497:
                return ((Actor) this.resolveValue(args[0])).getSpeedBonus();
            case 20498:
                ((Actor) this.resolveValue(args[0])).setSpeedBonus(args[1]);
                return 0;
            case 20499:
                return ((Actor) this.resolveValue(args[0])).getIdleDirection();
            case 20500:
                ((Actor) this.resolveValue(args[0])).setIdleDirection(args[1]);
                return 0;
            case 20501:
                return ((Actor) this.resolveValue(args[0])).getWidth();
            case 20502:
                return ((Actor) this.resolveValue(args[0])).getHeight();
            case 20503:
                return ((Actor) this.resolveValue(args[0])).getBodyDirection();
            case 20504:
                return ((Actor) this.resolveValue(args[0])).getMoveMode();
            case 20505:
                return this.storeObject(((Actor) this.resolveValue(args[0])).getStateFlags());
            case 20512:
                ((Actor) this.resolveValue(args[0])).setCell(args[1], args[2]);
                return 0;
            case 20513:
                return ((Actor) this.resolveValue(args[0])).getAnchorX();
            case 20514:
                return ((Actor) this.resolveValue(args[0])).getAnchorY();
            case 20515:
                ((Actor) this.resolveValue(args[0])).playEffect((String) this.resolveValue(args[1]), args[2], args[3], args[4]);
                return 0;
            case 20516:
                return ((Actor) this.resolveValue(args[0])).addAnimation((Animation) this.resolveValue(args[1]), args[2], args[3]);
            case 20517:
                ((Actor) this.resolveValue(args[0])).setActive(args[1] == 1);
                return 0;
            case 20518:
                return ((Actor) this.resolveValue(args[0])).isAutoMove() ? 1 : 0;
            case 20519:
                ((Actor) this.resolveValue(args[0])).setDrawLabels(args[1] == 1);
                return 0;
            case 20520:
                return ((Actor) this.resolveValue(args[0])).isActive() ? 1 : 0;
            case 20521:
                return this.storeObject(((Actor) this.resolveValue(args[0])).getPosition());
            case 20528:
                ((Actor) this.resolveValue(args[0])).setDirection(args[1]);
                return 0;
            case 20529:
                ((Actor) this.resolveValue(args[0])).setSprite(args[1], (String) this.resolveValue(args[2]), args[3], args[4], args[5], args[6], args[7], args[8]);
                return 0;
            case 20530:
                ((Actor) this.resolveValue(args[0])).setSpriteFull(args[1], (String) this.resolveValue(args[2]), args[3], args[4], args[5], args[6], args[7], args[8], args[9], args[10], args[11], args[12]);
                return 0;
            case 20531:
                ((Actor) this.resolveValue(args[0])).setPosition(args[1], args[2]);
                return 0;
            case 20532:
                ((Actor) this.resolveValue(args[0])).setMirrored(args[1] == 1);
                return 0;
            case 20533:
                ((Actor) this.resolveValue(args[0])).setLabelLayout(args[1], args[2], args[3], args[4], args[5], args[6]);
                return 0;
            case 20534:
                ((Actor) this.resolveValue(args[0])).setOrigin(args[1], args[2], args[3], args[4], args[5], args[6]);
                return 0;
            case 20535:
                ((Actor) this.resolveValue(args[0])).setAnimation((String) this.resolveValue(args[1]), args[2], this.resolveValue(args[3]), (int[]) this.resolveValue(args[4]));
                return 0;
            case 20536:
                ((Actor) this.resolveValue(args[0])).clearActiveIds();
                return 0;
            case 20537:
                ((Actor) this.resolveValue(args[0])).setBlocked(args[1] == 1);
                return 0;
            case 20544:
                ((Actor) this.resolveValue(args[0])).refresh(args[1] == 1);
                return 0;
            case 20545:
                return ((Actor) this.resolveValue(args[0])).getIdValue();
            case 20546:
                return ((Actor) this.resolveValue(args[0])).getMapId();
            case 20547:
                return ((Actor) this.resolveValue(args[0])).getFixedFlag();
            case 20548:
                return ((Actor) this.resolveValue(args[0])).getMirrorFlag();
            case 20549:
                return this.storeObject(((Actor) this.resolveValue(args[0])).getAttribute((String) this.resolveValue(args[1])));
            case 20550:
                ((Actor) this.resolveValue(args[0])).forwardCommand(args[1], this.resolveValue(args[2]));
                return 0;
            case 20551:
                return ((Actor) this.resolveValue(args[0])).moveToPoint(args[1], args[2], args[3], args[4], (int[]) this.resolveValue(args[5]), args[6] == 1) ? 1 : 0;
            case 20552:
                return ((Actor) this.resolveValue(args[0])).followTo(args[1], args[2], (Actor) this.resolveValue(args[3]), (int[]) this.resolveValue(args[4]), args[5] == 1) ? 1 : 0;
            case 20553:
                ((Actor) this.resolveValue(args[0])).stopMoving();
                return 0;
            case 20560:
                ((Actor) this.resolveValue(args[0])).setSpeed(args[1]);
                return 0;
            case 20561:
                ((Actor) this.resolveValue(args[0])).followUnit(args[1], args[2] == 1);
                return 0;
            case 20562:
                return this.storeObject(((Actor) this.resolveValue(args[0])).getParent());
            case 20563:
                return ((Actor) this.resolveValue(args[0])).getSpeed();
            case 20564:
                ((Actor) this.resolveValue(args[0])).setLayer(args[1]);
                return 0;
            case 20565:
                return ((Actor) this.resolveValue(args[0])).getLayer();
            case 20566:
                ((Actor) this.resolveValue(args[0])).setState(args[1]);
                return 0;
            case 20567:
                ((Actor) this.resolveValue(args[0])).setPathing(args[1] == 1);
                return 0;
            case 20568:
                return ((Actor) this.resolveValue(args[0])).getState();
            case 20569:
                ((Actor) this.resolveValue(args[0])).setSpriteIndex(args[1]);
                return 0;
            case 20576:
                return ((Actor) this.resolveValue(args[0])).getSpriteIndex();
            case 20577:
                ((Actor) this.resolveValue(args[0])).removeId(args[1]);
                return 0;
            case 20578:
                return ((Actor) this.resolveValue(args[0])).isInteractive() ? 1 : 0;
            case 20579:
                ((Actor) this.resolveValue(args[0])).setInteractive(args[1] == 1);
                return 0;
            case 20580:
                return ((Actor) this.resolveValue(args[0])).isFinished() ? 1 : 0;
            case 20581:
                return this.storeObject(((Actor) this.resolveValue(args[0])).getFrameData());
            case 20582:
                ((Actor) this.resolveValue(args[0])).stepSprite();
                return 0;
            case 20583:
                return ((Actor) this.resolveValue(args[0])).hasActiveId(args[1]) ? 1 : 0;
            case 20584:
                ((Actor) this.resolveValue(args[0])).addActiveId(args[1]);
                return 0;
            case 20585:
                ((Actor) this.resolveValue(args[0])).removeActiveId(args[1]);
                return 0;
            case 20592:
                ((Actor) this.resolveValue(args[0])).resetMovement();
                return 0;
            case 20593:
                ((Actor) this.resolveValue(args[0])).setPath(args[1] == 1, args[2], args[3], args[4], (int[]) this.resolveValue(args[5]));
                return 0;
            case 20594:
                ((Actor) this.resolveValue(args[0])).finishPath();
                return 0;
            case 20595:
                return ((Actor) this.resolveValue(args[0])).getWalkDirection();
            case 20596:
                ((Actor) this.resolveValue(args[0])).setWalkDirection(args[1]);
                return 0;
            case 20597:
                ((Actor) this.resolveValue(args[0])).unloadAnimation((String) this.resolveValue(args[1]));
                return 0;
            case 20598:
                ((Actor) this.resolveValue(args[0])).setPendingCommand((String) this.resolveValue(args[1]), args[2]);
                return 0;
            case 20599:
                ((Actor) this.resolveValue(args[0])).clearPath();
                return 0;
            case 20600:
                return ((Actor) this.resolveValue(args[0])).isActiveState() ? 1 : 0;
            case 20601:
                ((Actor) this.resolveValue(args[0])).setLocked(args[1] == 1);
                return 0;
            case 20608:
                ((Actor) this.resolveValue(args[0])).setEnabled(args[1] == 1);
                return 0;
            case 20609:
                return ((Actor) this.resolveValue(args[0])).isEnabled() ? 1 : 0;
            case 20610:
                ((Actor) this.resolveValue(args[0])).setPaused(args[1] == 1);
                return 0;
            case 20611:
                ((Actor) this.resolveValue(args[0])).setAnimations((String) this.resolveValue(args[1]), args[2], (int[]) this.resolveValue(args[3]), args[4], (int[]) this.resolveValue(args[5]));
                return 0;
            case 20612:
                ((Actor) this.resolveValue(args[0])).removeSound((String) this.resolveValue(args[1]));
                return 0;
            case 20613:
                ((Actor) this.resolveValue(args[0])).setSavedPosition((int[]) this.resolveValue(args[1]));
                return 0;
            case 20614:
                ((Actor) this.resolveValue(args[0])).setHalted(args[1] == 1);
                return 0;
            case 20615:
                return ((Actor) this.resolveValue(args[0])).getKindValue();
            case 20616:
                ((Actor) this.resolveValue(args[0])).setFixedFacing(args[1]);
                return 0;
            case 20617:
                return ((Actor) this.resolveValue(args[0])).getSlotValue();
            case 20737:
                // Natives 20737 to 20760 act on GameState.hero directly.
                GameState.hero.stopMoving();
                return 0;
            case 20738:
                GameState.hero.setAutoAttack(args[0] == 1);
                return 0;
            case 20739:
                return GameState.hero.getTargetId();
            case 20740:
                return GameState.hero.getTargetLevel();
            case 20741:
                return this.storeObject(GameState.hero.getTargetName());
            case 20742:
                return this.storeObject(GameState.hero.pickNextTarget());
            case 20743:
                return GameState.hero.sendInterval;
            case 20744:
                GameState.hero.setAutoDefend(args[0] == 1);
                return 0;
            case 20745:
                return GameState.hero.isAutoDefend() ? 1 : 0;
            case 20746:
                return GameState.hero.getTargetType();
            case 20747:
                return GameState.hero.longRange ? 1 : 0;
            case 20748:
                // -1 with no current target, otherwise 1 for a visible target and 0 for a hidden
                // one.
                return GameState.hero.currentTarget == null ? -1 : GameState.hero.currentTarget.visible ? 1 : 0;
            case 20752:
                GameState.hero.setAutoMode(args[0] == 1);
                // Returns the auto mode as read back after the change.
                return GameState.hero.isAutoMode() ? 1 : 0;
            case 20753:
                return GameState.hero.isAutoMode() ? 1 : 0;
            case 20754:
                GameState.hero.setLongRange(args[0] == 1);
                return 0;
            case 20755:
                GameState.hero.setNeedsRetarget(args[0] == 1);
                return 0;
            case 20756:
                GameState.hero.clearTarget();
                return 0;
            case 20757:
                GameState.hero.setTargetById(args[0]);
                return 0;
            case 20758:
                GameState.hero.setTuning(args[0], args[1], args[2], args[3], args[4], args[5], args[6], args[7], args[8], args[9]);
                return 0;
            case 20759:
                GameState.hero.setLastAction(args[0]);
                return 0;
            case 20760:
                GameState.hero.selectById(args[0]);
                return 0;
            case 20993:
                // Natives 20993 to 20999 act on an NpcSprite.
                return this.storeObject(((NpcSprite) this.resolveValue(args[0])).getCtnFile());
            case 20994:
                ((NpcSprite) this.resolveValue(args[0])).setNpcId(args[1]);
                return 0;
            case 20995:
                ((NpcSprite) this.resolveValue(args[0])).setCtnIndex(args[1]);
                return 0;
            case 20996:
                return ((NpcSprite) this.resolveValue(args[0])).getNpcId();
            case 20997:
                return ((NpcSprite) this.resolveValue(args[0])).isCtnReady() ? 1 : 0;
            case 20998:
                return ((NpcSprite) this.resolveValue(args[0])).getLevel();
            case 20999:
                ((NpcSprite) this.resolveValue(args[0])).setHidden(args[1] == 1);
                return 0;
            case 21249:
                ((AvatarIcon) this.resolveValue(args[0])).removeFromWorld();
                return 0;
            case 21250:
                ((AvatarIcon) this.resolveValue(args[0])).moveTo(args[1], args[2]);
                return 0;
            case 21251:
                ((AvatarIcon) this.resolveValue(args[0])).setClip(args[1], args[2], args[3], args[4]);
                return 0;
            case 21252:
                ((AvatarIcon) this.resolveValue(args[0])).setAutoUpdate(args[1] == 1);
                return 0;
            case 21253:
                ((AvatarIcon) this.resolveValue(args[0])).setFrame(args[1]);
                return 0;
            case 21254:
                ((AvatarIcon) this.resolveValue(args[0])).setShown(args[1] == 1);
                return 0;
            case 21255:
                return ((AvatarIcon) this.resolveValue(args[0])).getIdleDirection();
            case 21256:
                return this.storeObject(((AvatarIcon) this.resolveValue(args[0])).getTarget());
            case 21505:
                ((Quest) this.resolveValue(args[0])).setTracked(args[1] == 1);
                return 0;
            case 21506:
                return ((Quest) this.resolveValue(args[0])).isComplete() ? 1 : 0;
            case 21507:
                return ((Quest) this.resolveValue(args[0])).isTracked() ? 1 : 0;
            case 21761:
                // Natives 21761 to 21832 call GameState.instance and related statics; booleans
                // travel as 1 and 0.
                return this.storeObject(GameState.instance.createAvatarAt(args[0], args[1], args[2]));
            case 21762:
                GameState.instance.sendHudCommand((Hud) this.resolveValue(args[0]), (int[]) this.resolveValue(args[1]));
                return 0;
            case 21763:
                return this.storeObject(GameState.instance.createAvatar((Actor) this.resolveValue(args[0]), args[1]));
            case 21766:
                GameState.instance.forwardPacket((PacketBuffer) this.resolveValue(args[0]));
                return 0;
            case 21767:
                GameState.instance.setSuspended(args[0] == 1);
                return 0;
            case 21768:
                return this.storeObject(GameState.instance.getNetPlayers());
            case 21769:
                return GameState.instance.getHeroTargetDistance();
            case 21776:
                GameState.instance.setSpawn(args[0], args[1], args[2], args[3]);
                return 0;
            case 21777:
                GameState.instance.linkObjects(args[0], args[1]);
                return 0;
            case 21778:
                GameState.instance.detachFromParent();
                return 0;
            case 21779:
                return GameState.instance.isReady() ? 1 : 0;
            case 21780:
                return this.storeObject(GameState.instance.getObjects());
            case 21781:
                return GameState.instance.getMapVersion();
            case 21782:
                GameState.instance.notifyObject((Actor) this.resolveValue(args[0]));
                return 0;
            case 21783:
                GameState.instance.queueObject((Actor) this.resolveValue(args[0]));
                return 0;
            case 21784:
                return this.storeObject(GameState.instance.getMapTitle());
            case 21785:
                return GameState.instance.getLeftPanelCount();
            case 21792:
                return GameState.instance.getRightPanelCount();
            case 21793:
                return GameState.instance.actorDistance((Actor) this.resolveValue(args[0]), (Actor) this.resolveValue(args[1]));
            case 21794:
                GameState.instance.removeObjectById(args[0], args[1], args[2] == 1);
                return 0;
            case 21795:
                GameState.instance.setShowMinimap(args[0] == 1);
                return 0;
            case 21796:
                GameState.instance.setAllowMultiFrame(args[0] == 1);
                return 0;
            case 21797:
                return this.storeObject(GameState.instance.getMapViewSize());
            case 21798:
                return GameState.instance.hasImage(args[0]) ? 1 : 0;
            case 21799:
                return GameState.instance.sendPacket(args[0], args[1], args[2], args[3], (byte[]) this.resolveValue(args[4]));
            case 21800:
                GameState.instance.sendHudQuad(args[0], args[1], args[2], args[3]);
                return 0;
            case 21801:
                GameState.instance.sendHudTriple(args[0], args[1], args[2]);
                return 0;
            case 21808:
                return GameState.instance.sendPacket(args[0], (byte[]) this.resolveValue(args[1]));
            case 21809:
                GameState.instance.sendHudAlt(args[0], args[1], args[2]);
                return 0;
            case 21810:
                return this.storeObject(GameState.instance.lookupText(args[0], (String) this.resolveValue(args[1])));
            case 21811:
                GameState.instance.setHudFlag(args[0], args[1]);
                return 0;
            case 21812:
                return GameState.instance.getHudValue(args[0]);
            case 21813:
                GameState.instance.flushHud();
                return 0;
            case 21814:
                return this.storeObject(GameState.sendToNamed(args[0], this.resolveValue(args[1]), (String) this.resolveValue(args[2]), (String) this.resolveValue(args[3])));
            case 21815:
                return this.storeObject(GameState.sendToScripts(args[0], this.resolveValue(args[1]), (String[]) this.resolveValue(args[2]), (String) this.resolveValue(args[3])));
            case 21816:
                return this.storeObject(GameState.instance.randomPoints(args[0], args[1], args[2], args[3], args[4]));
            case 21817:
                GameState.worldState.setStage(args[0]);
                return 0;
            case 21824:
                return GameState.instance.hasInteractiveTarget() ? 1 : 0;
            case 21825:
                GameState.instance.setActive(args[0] == 1);
                return 0;
            case 21826:
                GameState.instance.setMinimapConfig(args[0]);
                return 0;
            case 21827:
                GameState.instance.setTickOffset(args[0]);
                return 0;
            case 21828:
                // Sends the hero body's direction and position and the hero's flags through
                // GameUtils.sendViewport.
                GameUtils.sendViewport(GameState.hero.body.getDirection(), GameState.hero.body.getX(), GameState.hero.body.getY(), GameState.hero.flags);
                return 0;
            case 21829:
                SanguoCanvas.setCursorX(args[0]);
                SanguoCanvas.setCursorY(args[1]);
                return 0;
            case 21830:
                if (GameState.mapView != null) {
                    GameState.mapView.restore();
                }
                return 0;
            case 21831:
                if (GameState.mapView != null) {
                    GameState.mapView.release();
                }
                return 0;
            case 21832:
                SanguoCanvas.mapLocked = args[0] == 1;
                return 0;
            case 22017:
                // Natives 22017 to 22087 manage world-state display elements; the add calls return
                // an element id that later natives pass back.
                GameState.worldState.removeElementById(args[0]);
                return 0;
            case 22018:
                return GameState.worldState.addImageSet((Sprite) this.resolveValue(args[0]));
            case 22019:
                GameState.worldState.releaseTimer(args[0]);
                return 0;
            case 22020:
                return GameState.worldState.addClip(args[0], args[1]);
            case 22021:
                return GameState.worldState.addPlacedClip(args[0], args[1], args[2], args[3], args[4], args[5]);
            case 22022:
                return GameState.worldState.addImageFrame(args[0], args[1], args[2], args[3], args[4], args[5], args[6]);
            case 22023:
                GameState.worldState.moveElement(args[0], args[1], args[2], args[3], args[4]);
                return 0;
            case 22024:
                return GameState.worldState.addLine(args[0], args[1], args[2], args[3], args[4], args[5]);
            case 22025:
                return GameState.worldState.addRectOutline(args[0], args[1], args[2], args[3], args[4], args[5]);
            case 22032:
                return GameState.worldState.addRectFill(args[0], args[1], args[2], args[3], args[4], args[5]);
            case 22033:
                return GameState.worldState.addScaledRect(args[0], args[1], args[2], args[3], args[4], args[5]);
            case 22034:
                GameState.worldState.setElementProgress(args[0], args[1], args[2]);
                return 0;
            case 22035:
                GameState.worldState.clearImageSet(args[0]);
                return 0;
            case 22036:
                GameState.worldState.clearElements();
                return 0;
            case 22037:
                return GameState.worldState.addText(args[0], args[1], args[2], args[3], args[4], args[5], args[6], args[7]);
            case 22038:
                GameState.worldState.setElementText(args[0], args[1]);
                return 0;
            case 22039:
                return GameState.worldState.addAnimatedFrame(args[0], args[1], args[2], args[3], args[4], args[5], args[6], args[7], args[8], args[9]);
            case 22040:
                return GameState.worldState.addCycleFrames(args[0], args[1], args[2], args[3], args[4], args[5], args[6], (int[]) this.resolveValue(args[7]));
            case 22041:
                return GameState.worldState.addCycleSprite(args[0], args[1], args[2], args[3], args[4], args[5], args[6], args[7]);
            case 22048:
                GameState.worldState.setCycleTarget(args[0]);
                return 0;
            case 22049:
                return GameState.worldState.addAnimatedSprite(args[0], args[1], args[2], args[3], args[4], args[5], args[6], args[7], args[8], args[9]);
            case 22050:
                GameState.worldState.setTimerProgress(args[0], args[1], args[2]);
                return 0;
            case 22051:
                return GameState.worldState.addCounter(args[0], args[1], args[2], args[3], args[4], args[5], args[6], args[7]);
            case 22052:
                GameState.worldState.addStatusLine(args[0], args[1], args[2], (String) this.resolveValue(args[3]), args[4]);
                return 0;
            case 22053:
                GameState.worldState.addTimerBar(args[0], args[1], args[2], args[3], args[4], args[5]);
                return 0;
            case 22054:
                return GameState.worldState.addAnimatedRect(args[0], args[1], args[2], args[3], args[4], args[5], args[6]);
            case 22056:
                return GameState.worldState.addTickerPanel(args[0], args[1], args[2], args[3], args[4], args[5], args[6]);
            case 22064:
                GameState.worldState.appendPanelText(args[0], (String) this.resolveValue(args[1]), args[2], args[3]);
                return 0;
            case 22065:
                GameState.worldState.appendPanelLine(args[0], (String) this.resolveValue(args[1]), args[2], args[3]);
                return 0;
            case 22066:
                GameState.worldState.updateCursor(args[0], args[1], args[2], args[3], args[4], args[5]);
                return 0;
            case 22067:
                return GameState.worldState.addLabel((String) this.resolveValue(args[0]), args[1], args[2], args[3], args[4], args[5], args[6], args[7],
                        args[8], args[9]);
            case 22068:
                GameState.worldState.setLeftPanelColor(args[0]);
                return 0;
            case 22069:
                return GameState.worldState.addAlphaRect(args[0], args[1], args[2], args[3], args[4], args[5]);
            case 22070:
                return GameState.worldState.createGroup();
            case 22071:
                // Narrows arguments to byte and short as the world-state method needs; values
                // outside those ranges wrap, so 200 as a byte becomes -56.
                GameState.worldState.addGroupNode(args[0], (byte) args[1], args[2], (byte) args[3], (byte) args[4], (short) args[5],
                        (short) args[6], (short) args[7], (short) args[8], args[9], args[10], this.resolveValue(args[11]),
                        this.resolveValue(args[12]), args[13], args[14]);
                return 0;
            case 22072:
                return GameState.worldState.applyGroupTemplate(args[0], (short) args[1], (short) args[2], (int[]) this.resolveValue(args[3]),
                        (Object[]) this.resolveValue(args[4]));
            case 22073:
                GameState.worldState.reapplyGroupTemplate(args[0], args[1], (short) args[2], (short) args[3], (int[]) this.resolveValue(args[4]),
                        (Object[]) this.resolveValue(args[5]));
                return 0;
            case 22074:
                GameState.worldState.removeGroupElements(args[0], args[1]);
                return 0;
            case 22075:
                GameState.worldState.setElementPosition(args[0], (short) args[1], (short) args[2]);
                return 0;
            case 22076:
                GameState.worldState.fillArray((int[]) this.resolveValue(args[0]), args[1]);
                return 0;
            case 22077:
                GameVm.moveToTop((String) this.resolveValue(args[0]));
                return 0;
            case 22078:
                GameState.worldState.setRightPanelColor(args[0]);
                return 0;
            case 22079:
                GameState.worldState.setRightPanelY(args[0]);
                return 0;
            case 22080:
                ((ScrollingTextWidget) this.resolveNode(args[0])).setForceOverflow(args[1] == 1);
                return 0;
            case 22081:
                return GameState.worldState.addStackedPanel(args[0], args[1], args[2], args[3], args[4], args[5], args[6]);
            case 22082:
                return this.storeObject(GameState.worldState.getElementBounds(args[0]));
            case 22083:
                return GameState.worldState.hitTestBox(args[0], args[1], (int[]) this.resolveValue(args[2])) ? 1 : 0;
            case 22084:
                // Natives 22084 and 22085 do nothing when there is no world state.
                if (GameState.worldState != null) {
                    GameState.worldState.addOverlay(args[0], args[1], args[2], args[3], args[4], args[5] == 1, args[6], args[7]);
                }
                return 0;
            case 22085:
                if (GameState.worldState != null) {
                    GameState.worldState.removeOverlays(args[0]);
                }
                return 0;
            case 22086:
                GameState.worldState.setOverlayVisible(args[0], args[1] == 1);
                return 0;
            case 22087:
                GameState.worldState.clearOverlays();
                return 0;
            case 22088:
                return SanguoCanvas.screenWidth;
            case 22089:
                return SanguoCanvas.screenHeight;
            case 22096:
                // Natives 22096 and 22097 give -1 without a map view.
                return GameState.mapView != null ? GameState.mapView.tileWidth : -1;
            case 22097:
                return GameState.mapView != null ? GameState.mapView.tileHeight : -1;
            case 22272:
                return this.storeObject(GameUtils.vectorToStrings((Vector) this.resolveValue(args[0])));
            case 22273:
                return this.storeObject(GameState.worldState.getLeftPanelPool());
            case 22274:
                return this.storeObject(GameState.worldState.getRightPanelPool());
            case 22275:
                // Builds a Long with args[1] as the high word and args[0] as the low word read
                // unsigned: (5, 1) gives 4294967301. The mask keeps a negative low word from
                // filling the high half with ones.
                return this.storeObject(new Long((long) args[1] << 32 | args[0] & 0xffffffffL));
            case 22276: {
                // Splits a Long back into {low, high}: 4294967301 gives {5, 1}. Reference 0 throws
                // during unboxing and yields 0.
                long longValue = (Long) this.resolveValue(args[0]);
                return this.storeObject(new int[]{(int) (~0L & longValue), (int) (longValue >> 32)});
            }
            case 22277:
                // Natives 22277 to 22285 read and write Panel statics for the clip origin, the
                // last drag position and full-screen mode.
                Panel.clipLeft = args[0];
                return 0;
            case 22278:
                Panel.clipTop = args[0];
                return 0;
            case 22279:
                return Panel.clipLeft;
            case 22280:
                return Panel.clipTop;
            case 22281:
                Panel.dragLastX = args[0];
                return 0;
            case 22282:
                Panel.dragLastY = args[0];
                return 0;
            case 22283:
                return Panel.dragLastX;
            case 22284:
                return Panel.dragLastY;
            case 22285:
                Panel.fullScreen = args[0] == 1;
                return 0;
            case 22286:
                return this.storeObject(GameVm.getActivePiece());
            case 22287:
                return this.storeObject(((Widget) this.resolveValue(args[0])).state);
            case 22288:
                ((Panel) this.resolveValue(args[0])).updateFocus();
                return 0;
            case 22289:
                ((Panel) this.resolveNode(args[0])).clipsToScreen = args[1] == 1;
                return 0;
            case 22290:
                return ((Panel) this.resolveNode(args[0])).clipsToScreen ? 1 : 0;
            case 22291:
                ((ScrollingTextWidget) this.resolveNode(args[0])).setLoop(args[1] == 1);
                return 0;
            case 22292:
                ((ScrollingTextWidget) this.resolveNode(args[0])).textHeight = args[1];
                return 0;
            case 22293:
                ((TextList) this.resolveNode(args[0])).lineHeight = args[1];
                return 0;
            case 22294:
                GameState.worldState.resetGroup(args[0], args[1]);
                return 0;
            case 22295: {
                LayoutPanel panel = (LayoutPanel) this.resolveNode(args[0]);
                if (panel != null) {
                    Counter scrollBar = panel.getScrollBar();
                    // State of the panel's scroll bar, or 0 when the panel or its scroll bar is
                    // missing.
                    return scrollBar != null ? this.storeObject(scrollBar.state) : 0;
                }
                return 0;
            }
            case 22296: {
                Widget widget = this.resolveNode(args[0]);
                // Natives 22296 and 22297 test a widget's class; a reference to nothing gives 0.
                return widget != null && widget instanceof LayoutPanel ? 1 : 0;
            }
            case 22297: {
                Widget widget = this.resolveNode(args[0]);
                return widget != null && widget instanceof Panel ? 1 : 0;
            }
            case 22298: {
                Widget widget = this.resolveNode(args[0]);
                if (widget != null) {
                    // Refreshes the widget's own rect array and stores that same array, so the
                    // script sees later refreshes through the reference.
                    widget.getRect(widget.rect);
                    return this.storeObject(widget.rect);
                }
                return 0;
            }
            case 22299:
                // Integer square root through GameUtils.isqrt.
                return (int) GameUtils.isqrt((long) args[0]);
            case 22300:
                return Math.abs(args[0]);
            case 22301:
                ((Graphics) this.resolveValue(args[0])).fillTriangle(args[1], args[2], args[3], args[4], args[5], args[6]);
                // Fills the triangle, then returns the current clip as a new int[4], which 22302
                // does without drawing.
                return this.clipBoundsOf(args[0]);
            case 22302:
                return this.clipBoundsOf(args[0]);
            case 22303:
                ((LayoutPanel) this.resolveNode(args[0])).overflowing = args[1] == 1;
                return 0;
            case 22304:
                GameUtils.drawTileMap((Sprite) this.resolveValue(args[0]), (Vector) this.resolveValue(args[1]), (Vector) this.resolveValue(args[2]), args[3],
                        args[4], (Graphics) this.resolveValue(args[5]));
                return 0;
            case 22305:
                GameUtils.drawTileMapViewport((Sprite) this.resolveValue(args[0]), (Vector) this.resolveValue(args[1]), (Vector) this.resolveValue(args[2]), args[3],
                        args[4], args[5], args[6], args[7], args[8], (Graphics) this.resolveValue(args[9]));
                return 0;
            case 22307:
                return this.storeObject(SanguoCanvas.resourceLoader.loadBytes((String) this.resolveValue(args[0])));
            case 22308:
                // Selector 0 sets music and 1 sound effects; other selectors change nothing. 22309
                // reads them back, treating every selector except 0 as sound.
                switch (args[0]) {
                    case 0:
                        SoundPlayer.musicEnabled = args[1] == 1;
                        return 0;
                    case 1:
                        SoundPlayer.soundEnabled = args[1] == 1;
                        return 0;
                    default:
                        return 0;
                }
            case 22309:
                switch (args[0]) {
                    case 0:
                        return SoundPlayer.musicEnabled ? 1 : 0;
                    default:
                        return SoundPlayer.soundEnabled ? 1 : 0;
                }
            case 22310:
                return SoundPlayer.musicEnabled ? 1 : 0;
            case 22311:
                return SoundPlayer.soundEnabled ? 1 : 0;
            case 22352:
                return ((Font) this.resolveValue(args[0])).getHeight();
            case 22353:
                return ((Font) this.resolveValue(args[1])).stringWidth((String) this.resolveValue(args[0]));
            case 22354: {
                // Like 8265 but with a given Font; lines are spaced by that font's height.
                String[] lines = GameUtils.wrapPlainText((String) this.resolveValue(args[1]), args[3], (Font) this.resolveValue(args[5]));
                for (int index = 0; index < lines.length; index++) {
                    Graphics g = (Graphics) this.resolveValue(args[0]);
                    String line = lines[index];
                    int x = args[2];
                    int y = args[3];
                    g.drawString(line, x, ((Font) this.resolveValue(args[5])).getHeight() * index + y, 20);
                }
                return 0;
            }
            case 22355:
                return this.storeObject(GameUtils.wrapText((String) this.resolveValue(args[0]), args[1], (Font) this.resolveValue(args[2])));
            case 22356:
                ((Graphics) this.resolveValue(args[0])).setFont((Font) this.resolveValue(args[1]));
                return 0;
            case 22357:
                // Font from face, style and size arguments.
                return this.storeObject(Font.getFont(args[0], args[1], args[2]));
            case 22358:
                ((Graphics) this.resolveValue(args[0])).setFont(NetworkTask.font);
                return 0;
            case 22359:
                this.resolveNode(args[0]).setFont((Font) this.resolveValue(args[1]));
                return 0;
            case 22360:
                return this.storeObject(this.resolveNode(args[0]).getFont());
            case 22361:
                return this.storeObject(((Graphics) this.resolveValue(args[1])).getFont());
            case 22362:
                return GameState.worldState.addLabel((String) this.resolveValue(args[0]), args[1], args[2], args[3], args[4], args[5], args[6], args[7],
                        args[8], args[9], (Font) this.resolveValue(args[10]));
            case 22363:
                GameState.worldState.font = (Font) this.resolveValue(args[0]);
                return 0;
            case 22364:
                GameState.worldState.altFont = (Font) this.resolveValue(args[0]);
                return 0;
            case 22365:
                GameState.worldState.titleFont = (Font) this.resolveValue(args[0]);
                return 0;
            case 22366:
                // The horizontal scroll change is skipped on the AndroidSmall UI model and when
                // there is no map view.
                if (!SanguoCanvas.getUiModel().equals("AndroidSmall") && GameState.mapView != null) {
                    GameState.mapView.scrollX = args[0];
                }
                return 0;
            case 22367:
                if (GameState.mapView != null) {
                    GameState.mapView.scrollY = args[0];
                }
                return 0;
            case 22368:
                // Natives 22368 to 22371 create a TextInputWidget and set or read its text and
                // cursor position.
                return new TextInputWidget((GameVm) this.owner, args[0], (int[]) this.resolveValue(args[0]), (String) this.resolveValue(args[1])).state[33];
            case 22369:
                ((TextInputWidget) this.resolveNode(args[0])).setText((String) this.resolveValue(args[1]));
                return 0;
            case 22370:
                return this.storeObject(((TextInputWidget) this.resolveNode(args[0])).getText());
            case 22371:
                return ((TextInputWidget) this.resolveNode(args[0])).getCursorPosition();
            case 22372: {
                // Looks up an actor with kind 3 and id args[0]; a missing actor is ignored.
                Actor actor = GameState.getObjectAt(3, args[0]);
                if (actor != null) {
                    actor.setBubbleOrder((String) this.resolveValue(args[1]), args[2]);
                }
                return 0;
            }
            case 22386:
                GameState.worldState.addStatusBar(args[0], args[1], args[2], (String) this.resolveValue(args[3]), args[4], args[5], args[6], args[7]);
                return 0;
            case 22388:
                // Device identifier from GameUtils.getImei.
                return this.storeObject(GameUtils.getImei());
            case 22404:
                ((Form) this.resolveValue(args[0])).append(new StringItem(null, (String) this.resolveValue(args[1])));
                return 0;
            case 22405: {
                // Sets a form item's text by its kind: a StringItem's value, a TextField's text,
                // otherwise the item's label.
                Item item = ((Form) this.resolveValue(args[0])).get(args[1]);
                if (item instanceof StringItem) {
                    ((StringItem) item).setValue((String) this.resolveValue(args[2]));
                    return 0;
                }
                if (item instanceof TextField) {
                    ((TextField) item).setText((String) this.resolveValue(args[2]));
                    return 0;
                }
                item.setLabel((String) this.resolveValue(args[2]));
                return 0;
            }
            case 24592:
                // Natives 24592 to 24605 drive a SoundPlayer; 24593 and 24595 to 24597 return 1 on
                // success and 0 after printing the exception.
                return this.storeObject(new SoundPlayer((String) this.resolveValue(args[0])));
            case 24593:
                try {
                    SoundPlayer player = (SoundPlayer) this.resolveValue(args[0]);
                    player.setVolume(args[2]);
                    player.setLooping(args[3] == 1);
                    return 1;
                } catch (Exception e) {
                    System.out.println(e);
                    return 0;
                }
            case 24594:
                ((SoundPlayer) this.resolveValue(args[0])).setVolume(args[1]);
                return 0;
            case 24595:
                try {
                    ((SoundPlayer) this.resolveValue(args[0])).prepare();
                    return 1;
                } catch (Exception e) {
                    System.out.println(e);
                    return 0;
                }
            case 24596:
                try {
                    ((SoundPlayer) this.resolveValue(args[0])).start();
                    return 1;
                } catch (Exception e) {
                    System.out.println(e);
                    return 0;
                }
            case 24597:
                try {
                    ((SoundPlayer) this.resolveValue(args[0])).stop();
                    return 1;
                } catch (Exception e) {
                    System.out.println(e);
                    return 0;
                }
            case 24598:
                ((SoundPlayer) this.resolveValue(args[0])).release();
                return 0;
            case 24599:
                return ((SoundPlayer) this.resolveValue(args[0])).isPlaying() ? 1 : 0;
            case 24600:
                return ((SoundPlayer) this.resolveValue(args[0])).isPrepared() ? 1 : 0;
            case 24601:
                ((SoundPlayer) this.resolveValue(args[0])).pause();
                return 0;
            case 24602:
                ((SoundPlayer) this.resolveValue(args[0])).seekTo(args[1]);
                return 0;
            case 24603:
                return ((SoundPlayer) this.resolveValue(args[0])).getDuration();
            case 24604:
                return ((SoundPlayer) this.resolveValue(args[0])).getPosition();
            case 24605:
                SoundPlayer.releaseAll();
                return 0;
            case 24645: {
                // Passes eight order strings and this machine to PipActivity to start a payment;
                // native 24647 cancels it.
                String orderId = (String) this.resolveValue(args[0]);
                String subject = (String) this.resolveValue(args[1]);
                String body = (String) this.resolveValue(args[2]);
                String price = (String) this.resolveValue(args[3]);
                String notifyUrl = (String) this.resolveValue(args[4]);
                String partner = (String) this.resolveValue(args[5]);
                String seller = (String) this.resolveValue(args[6]);
                String extra = (String) this.resolveValue(args[7]);
                System.out.println("~~~~~~~~~~~~~~~~~~~~~zhidubao UseZhiFuBao");
                PipActivity.instance.startAlipay(this, orderId, subject, body, price, notifyUrl, partner, seller, extra);
                return 0;
            }
            case 24647:
                PipActivity.instance.cancelPayment();
                return 0;
            case 24677: {
                // createNpc already reports the slot (10005); the first draw sends 10010.
                NpcSprite npc = NpcSprite.createNpc((byte) args[0], args[1], args[2], args[3]);
                npc.setText((String) this.resolveValue(args[4]));
                npc.setPathing(true);
                return this.storeObject(npc);
            }
            case 24678:
                ((Actor) this.resolveValue(args[0])).playEffect((String) this.resolveValue(args[1]), args[2], 0, -1);
                return 0;
            case 24679:
                if (GameState.hero != null) {
                    GameState.hero.retarget();
                }
                return 0;
            case 24691:
                // Device model string from android.os.Build.
                return this.storeObject(Build.MODEL);
            case 24692:
                // Natives 24692 to 24694 add, remove and clear animations on the map view; 24692
                // returns the view's int.
                return GameState.mapView.addAnimation((SpriteGroup) this.resolveValue(args[0]), (Sprite) this.resolveValue(args[1]), args[2], args[3], args[4], args[5],
                        args[6]);
            case 24693:
                GameState.mapView.removeAnimation(args[0]);
                return 0;
            case 24694:
                GameState.mapView.clearAnimations();
                return 0;
            case 24704:
                return this.storeObject(GameState.hero != null ? GameState.hero.getTarget() : null);
            case 24705:
                SanguoCanvas.countAC = args[0];
                return 0;
            case 24707:
                return this.storeObject(((TelephonyManager) PipActivity.instance.getSystemService("phone"))
                        .getLine1Number());
            case 24712:
                // Wraps two strings in a SecureTransaction; 24713 finishes it and yields 0 when
                // that throws.
                return this.storeObject(new SecureTransaction((String) this.resolveValue(args[0]), (String) this.resolveValue(args[1])));
            case 24713:
                System.out.println("call SecureTransaction_Finish");
                System.out.println("transaction = " + this.resolveValue(args[0]));
                try {
                    return this.storeObject(((SecureTransaction) this.resolveValue(args[0])).finishTransaction((String) this.resolveValue(args[1]), args[2]));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return 0;
            case 24876:
                return GameState.worldState.addPanel(args[0], args[1], args[2], args[3], args[4], args[5], args[6], (byte) args[7]);
            case 24877: {
                AvatarIcon icon = (AvatarIcon) this.resolveValue(args[0]);
                // A null icon is skipped instead of throwing.
                if (icon != null) {
                    icon.drawAvatar((Graphics) this.resolveValue(args[1]), args[2], args[3]);
                }
                return 0;
            }
            case 24878:
                return GameState.worldState.getPanelCount(args[0]);
            case 24879:
                return this.storeObject(this.loadResource((String) this.resolveValue(args[0])));
            case 24888:
                // Stores the tinted image from GameUtils.tintImage.
                return this.storeObject(GameUtils.tintImage((Image) this.resolveValue(args[0]), args[1]));
            case 24889:
                return SanguoCanvas.resourceLoader.getProgress();
            case 25856:
                // The exit dialog is only built when the current screen is not already an alert.
                // exitRequested lets commandAction recognise the answer.
                if (!(SanguoCanvas.display.getCurrent() instanceof AlertScreen)) {
                    synchronized (this) {
                        this.exitRequested = true;
                        AlertScreen alert = new AlertScreen(PipActivity.instance.getString(R.string.str_end),
                                PipActivity.instance.getString(R.string.str_tip), null, AlertType.INFO);
                        alert.setCommandListener(this);
                        alert.addCommand(new Command(PipActivity.instance.getString(R.string.str_ok), 6, 0));
                        alert.addCommand(new Command(PipActivity.instance.getString(R.string.str_cancel), 2, 0));
                        SanguoCanvas.display.setCurrent(alert);
                    }
                }
                return 0;
            case 28672:
                // Reports vmVersion to the script.
                return vmVersion();
            default:
                return 0;
        }
    }

    // Stores the clip rectangle of the graphics object referenced by ref.
    private int clipBoundsOf(int ref) {
        // Returns 0 when ref resolves to null. Otherwise returns an int[4] holding the clip x, y,
        // width and height, stored in the ring.
        Graphics g = (Graphics) this.resolveValue(ref);
        return g != null ? this.storeObject(new int[]{g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight()}) : 0;
    }

    /**
     * Only sets the flag; run acts on it before its next instruction. Set outside a run, it makes
     * execute ignore reference 3 and start other calls without the halt check until
     * resumeSuspended clears it.
     */
    public void halt() {
        this.halted = true;
    }

    /**
     * Clears a slot and pushes it onto the front of the free list. Ring slots below heapLimit are
     * ignored because the ring reuses them itself. With head cell 31 and freeList[31] = 33,
     * freeing 40 sets freeList[31] to 40 and freeList[40] to 33.
     */
    protected void freeHeapSlot(int slot) {
        if ((slot & 0xfff) >= this.heapLimit) {
            this.heap[slot] = null;
            short next = this.freeList[this.freeHead];
            this.freeList[this.freeHead] = (short) slot;
            this.freeList[slot] = next;
        }
    }

    /**
     * Protected hook for native 21; it passes straight to Graphics.setClip.
     */
    protected void setClip(Graphics g, int x, int y, int width, int height) {
        g.setClip(x, y, width, height);
    }

    /**
     * Reads a module image: header, optional atom section, code section and, for etfVersion 1,
     * export and import sections. Each section is checked against its declared count, and a
     * mismatch throws IOException. atomTable, labelTable and codeBytes are assigned only at the
     * end, after those checks have passed.
     */
    public void parseModule(byte[] bytes) throws IOException {
        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(bytes));
        int magic = stream.readInt();
        if (magic != 1162300416 && magic != 1162300417) {
            throw new IOException("Invalid ETF file!");
        }
        // etfVersion keeps the magic number's low byte.
        this.etfVersion = (byte) (magic & 0xff);
        this.codeFlags = stream.readShort();
        this.moduleId = stream.readShort();
        // Four header bytes, then two short strings and an int after the counts, are read and
        // discarded.
        stream.skip(4L);
        short globalCount = stream.readShort();
        short localCount = stream.readShort();
        GameUtils.readShortString(stream);
        GameUtils.readShortString(stream);
        stream.readInt();
        // The atom section is optional: when the tag does not match, the module has no atoms and
        // the same tag is checked as the code section tag.
        short sectionTag = stream.readShort();
        String[] atoms;
        if (sectionTag == 21332) {
            short atomCount = stream.readShort();
            if (atomCount <= 0) {
                throw new IOException("Invalid ETF file!");
            }
            atoms = new String[atomCount];
            short atomBytes = stream.readShort();
            short count = 0;
            // The declared byte count is spent per name: 2 bytes per character plus 1 for names
            // under 128 characters, plus 2 for longer ones, so "move" costs 9. It has to reach
            // exactly 0 with exactly atomCount names read.
            while (atomBytes > 0) {
                if (count >= atoms.length) {
                    throw new IOException("Invalid ETF file!");
                }
                String atom = GameUtils.readShortString(stream);
                if (atom.length() < 128) {
                    atomBytes -= atom.length() * 2 + 1;
                } else {
                    atomBytes -= atom.length() * 2 + 2;
                }
                atoms[count] = atom;
                count = (short) (count + 1);
            }
            if (atomBytes != 0 || count != atoms.length) {
                throw new IOException("Invalid ETF file!");
            }
            sectionTag = stream.readShort();
        } else {
            atoms = new String[0];
        }
        if (sectionTag != 17236) {
            throw new IOException("Invalid ETF file!");
        }
        short funcCount = stream.readShort();
        if (funcCount <= 0) {
            throw new IOException("Invalid ETF file!");
        }
        int[] labels = new int[funcCount * 3];
        int codeSize = stream.readInt();
        if (codeSize < 0) {
            throw new IOException("Invalid ETF file!");
        }
        byte[] code = new byte[codeSize];
        int offset = 0;
        int slot = 0;
        // Per function: a name length byte, the skipped name, a 2-byte frame size, a 4-byte body
        // length and the body. Each function takes 1 + name + 2 + 4 + body from codeSize, so one
        // function with a 4-byte name and a 10-byte body needs a section count of exactly 21.
        for (int func = 0; func < funcCount; func++) {
            int nameLength = stream.readByte() & 0xff;
            codeSize--;
            stream.skip(nameLength);
            int frameSize = stream.readShort() & 0xffff;
            int length = stream.readInt();
            // The code buffer is as long as the whole section, which is more than the bodies need,
            // so this check is what keeps each body inside it.
            if (length < 0 || length > code.length - offset) {
                throw new IOException("Invalid ETF file!");
            }
            labels[slot] = nameLength << 16 | frameSize;
            labels[slot + 1] = offset;
            stream.read(code, offset, length);
            labels[slot + 2] = offset + length;
            offset += length;
            codeSize = codeSize - nameLength - 2 - 4 - length;
            slot += 3;
        }
        if (codeSize != 0) {
            throw new IOException("Invalid ETF file!");
        }
        if (this.etfVersion == 1) {
            if (stream.readShort() != 17218) {
                throw new IOException("Invalid ETF file!");
            }
            short exportCount = stream.readShort();
            if (exportCount < 0) {
                throw new IOException("Invalid ETF file!");
            }
            this.exportTable = new Hashtable();
            short remaining = stream.readShort();
            int index = 0;
            while (index < exportCount) {
                String name = GameUtils.readShortString(stream);
                int left;
                // Each export costs its name as atoms do plus its 2-byte function index, so a
                // 4-character name costs 11.
                if (name.length() < 128) {
                    left = (short) (remaining - (name.length() * 2 + 1));
                } else {
                    left = (short) (remaining - (name.length() * 2 + 2));
                }
                short funcIndex = stream.readShort();
                left -= 2;
                this.exportTable.put(name, new Short(funcIndex));
                index++;
                remaining = (short) left;
            }
            if (remaining != 0) {
                throw new IOException("Invalid ETF file!");
            }
            // maxRegs grows by the export count for codeFlags 0 and is replaced by it otherwise.
            if (this.codeFlags == 0) {
                this.maxRegs += this.exportTable.size();
            } else {
                this.maxRegs = this.exportTable.size();
            }
            if (stream.readShort() != 19522) {
                throw new IOException("Invalid ETF file!");
            }
            short importCount = stream.readShort();
            if (importCount < 0) {
                throw new IOException("Invalid ETF file!");
            }
            this.importNames = new String[importCount];
            short importBytes = stream.readShort();
            // Import names cost the same as atom names and must use up the declared byte count
            // exactly.
            for (int importIndex = 0; importIndex < importCount; importIndex++) {
                this.importNames[importIndex] = GameUtils.readShortString(stream);
                if (this.importNames[importIndex].length() < 128) {
                    importBytes -= this.importNames[importIndex].length() * 2 + 1;
                } else {
                    importBytes -= this.importNames[importIndex].length() * 2 + 2;
                }
            }
            if (importBytes != 0) {
                throw new IOException("Invalid ETF file!");
            }
        }
        // Register arrays use the counts as unsigned values, so 0xFFFF means 65535 slots; a module
        // with nonzero codeFlags gets none here.
        if (this.codeFlags == 0) {
            this.xRegs = new int[0xffff & globalCount];
            this.yRegs = new int[0xffff & localCount];
        }
        this.atomTable = atoms;
        this.labelTable = labels;
        this.codeBytes = code;
    }

    /**
     * Read side of setRegister: top bit clear reads a global, top bit set a local of the current
     * frame, and bit 30 is dropped in both cases.
     */
    protected int getRegister(int reg) {
        return (0x80000000 & reg) == 0 ? this.xRegs[reg & 0x3fffffff] : this.yRegs[this.frameBase + (0x3fffffff & reg)];
    }

    /**
     * Copies the frame registers and the whole stack yRegs[0..stackTop] into a new array of
     * stackTop + 6 ints: frameBase, moduleIndex, codePos, funIndex, callDepth, then the stack.
     * With an empty stack (stackTop -1) it holds only the five header words.
     */
    protected int[] saveState() {
        int[] state = new int[this.stackTop + 6];
        state[0] = this.frameBase;
        state[1] = this.moduleIndex;
        state[2] = this.codePos;
        state[3] = this.funIndex;
        state[4] = this.callDepth;
        if (this.stackTop >= 0) {
            System.arraycopy(this.yRegs, 0, state, 5, this.stackTop + 1);
        }
        return state;
    }

    /**
     * Turns a script int back into an object. 0 is null. With the top bit set it is an atom: bits
     * 16 to 30 name a module by moduleId, 0 meaning this one, and the low 16 bits index its atoms;
     * an unknown module gives null. Otherwise bits 26 to 30 are the tag: 4 to 19 read heap[low 12
     * bits], 20 and up read an Object[] and, with bit 25 set, its element from bits 12 to 24; 1 to
     * 3 and small plain ints give null.
     */
    public Object resolveValue(int value) {
        Object result;
        if (value == 0) {
            result = null;
        } else if ((0x80000000 & value) != 0) {
            // Atom reference, optionally into an imported module's atom table.
            short tag = (short) (value >> 16 & 0x7fff);
            if (tag != 0) {
                // Index 0 is this machine, reached through tag 0 below, so the search starts at 1.
                for (int index = 1; index < this.modules.length; index++) {
                    if (tag == this.modules[index].moduleId) {
                        return this.modules[index].atomTable[value & 0xffff];
                    }
                }
                return null;
            }
            result = this.atomTable[value & 0xffff];
        } else {
            int type = value >> 26 & 0x1f;
            if (type >= 4 && type <= 19) {
                result = this.heap[value & 0xfff & 0xfff];
            } else if (type >= 20) {
                Object[] items = (Object[]) this.heap[value & 0xfff];
                result = items;
                // 0x52003028, for example, yields element 3 of the Object[] in slot 40.
                if ((0x2000000 & value) != 0) {
                    result = items[value >> 12 & 0x1fff];
                }
            } else {
                result = null;
            }
        }
        return result;
    }

    /**
     * Clears halted and, when a snapshot exists, restores it and continues run with the halt check
     * on, so the script can halt again. Exceptions from the resumed run are swallowed, and
     * execute's finally still clears running.
     */
    protected void resumeSuspended() {
        this.halted = false;
        if (this.savedState != null) {
            int[] state = this.savedState;
            this.savedState = null;
            this.restoreState(state);
            try {
                this.run(false);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Fills modules with this machine and the engines of the GameVm instances named in
     * importNames. parseModule must have read importNames (etfVersion 1) and the imported machines
     * must already exist; the order of importNames fixes the module numbers 1, 2 and up used in
     * function references.
     */
    public void linkModules() {
        int index = 0;
        this.modules = new BeamVm[this.importNames.length + 1];
        this.modules[0] = this;
        for (; index < this.importNames.length; index++) {
            this.modules[index + 1] = GameVm.getByName(this.importNames[index]).getEngine();
        }
    }

    /**
     * Frees the slot behind a reference unless it is an atom (bit 31) or an element reference (bit
     * 25); freeHeapSlot then also skips ring slots.
     */
    public void releaseSlot(int value) {
        if ((0x82000000 & value) == 0) {
            this.freeHeapSlot(value & 0xfff);
        }
    }

    /**
     * Drops the register, heap and table arrays so they can be collected; the machine cannot run
     * after this.
     */
    public void dispose() {
        this.xRegs = null;
        this.yRegs = null;
        this.heap = null;
        this.freeList = null;
        this.atomTable = null;
        this.labelTable = null;
    }

    /**
     * Runs a function with no arguments and discards its result; callOp returns the value instead.
     */
    public synchronized void callFunction(int funcRef) {
        this.execute(funcRef, (int[]) null);
    }

    /**
     * Takes the first slot of the free list. When the list is empty, heap and freeList grow by
     * half and the new slots are chained after the head: 128 slots become 192, with 128 to 191
     * linked in order and 191 pointing back to the head.
     */
    protected int allocSlot() {
        if (this.freeList[this.freeHead] == this.freeHead) {
            // Free list exhausted: grow the heap by half.
            int growth = this.heap.length / 2;
            Object[] newHeap = new Object[this.heap.length + growth];
            short[] newFree = new short[growth + this.heap.length];
            System.arraycopy(this.heap, 0, newHeap, 0, this.heap.length);
            System.arraycopy(this.freeList, 0, newFree, 0, this.heap.length);
            for (int slot = this.heap.length; slot < newFree.length; slot++) {
                newFree[slot] = (short) (slot + 1);
            }
            // The last new slot takes the head's old target, the head itself when the list was
            // empty, which keeps the list circular.
            newFree[newFree.length - 1] = this.freeList[this.freeHead];
            newFree[this.freeHead] = (short) this.heap.length;
            this.heap = newHeap;
            this.freeList = newFree;
        }
        int slot = this.freeList[this.freeHead] & 0xffff;
        // Unlinks the taken slot: the head now points at the slot that followed it.
        this.freeList[this.freeHead] = this.freeList[slot];
        return slot;
    }

    /**
     * Java entry to native 16: returns the pinned reference, or 0 for a null object or when the
     * native throws.
     */
    public int pinObject(int ref) {
        int result = 0;
        try {
            result = this.dispatchExt((short) 16, new int[]{ref});
        } catch (Exception e) {
        }
        return result;
    }

    protected boolean isOffline() {
        return NetworkTask.activeConnection == null;
    }

    protected int getScreenWidth() {
        return SanguoCanvas.screenWidth;
    }

    protected int getScreenHeight() {
        return SanguoCanvas.screenHeight;
    }
}
