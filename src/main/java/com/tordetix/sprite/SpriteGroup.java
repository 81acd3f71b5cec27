/*
 * Decodes a packed binary description of composite images built from several Sprite objects, then
 * measures and draws them. The constructor takes the format from the top two bits of the first
 * byte and reads three sections in order: command groups, parts and sprite names. A command packs
 * a sprite slot, frame, transform and offset; a part entry points at a command group, gives it an
 * offset and covers a span of sub-part indices. Sprites come with the constructor or are attached
 * by name through setSprite, and bounds need the group to be loaded. Drawing runs drawSubPart to
 * drawCommands to Sprite.drawFrameTransformed, and the mapped variants can redirect frames to
 * other sprites.
 */
package com.tordetix.sprite;

import com.tordetix.sanguo.SanguoCanvas;
import com.tordetix.util.GameUtils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.midp.ui.Graphics;

public class SpriteGroup {
    /**
     * Packed command ints for all groups in one flat array; group g occupies commandCount[g]
     * entries starting at commandStart[g].
     */
    private int[] commands;
    /**
     * Per-command y offsets, parallel to commands; filled only for format 2 under the
     * "AndroidLargeNew" UI model, otherwise null.
     */
    private short[] commandExt;
    /**
     * Offsets are shorts, so a group start is correct only while the running total of commands
     * stays below 32768; counts are bytes read back with & 255, giving 0-255.
     */
    private short[] commandStart;
    private byte[] commandCount;
    /**
     * Packed part entries: bits 24-31 command group, bits 14-23 and 4-13 signed 10-bit x and y
     * offsets, bits 0-3 sub-part span.
     */
    private int[] parts;
    private short[] partStart;
    private byte[] partCount;
    /**
     * Sprite names read from the data; names[i] describes the slot sprites[i].
     */
    private String[] names;
    /**
     * True when a sprites array was passed to the constructor, or once setSprite has filled every
     * slot.
     */
    private boolean loaded;
    /**
     * One slot per part, filled lazily by getBounds; stays null until the group is loaded, so
     * getBounds needs a loaded group.
     */
    private int[][] boundsCache;
    private Sprite[] sprites;
    /**
     * Command layout, 0 to 3, from the top two bits of the first data byte.
     */
    private byte format;


    public SpriteGroup(Sprite[] sprites, byte[] data) {
        this.boundsCache = null;
        this.sprites = sprites;

        try {
            // readGroup rereads from byte 0, so the format bits are also the top of the first
            // short; for example, bytes 0x40 0x05 give format 1 and 0x4005 & 0x3FFF = 5 command
            // groups.
            this.format = (byte)(data[0] >> 6 & 3);
            this.readGroup(new DataInputStream(new ByteArrayInputStream(data)));
            if (this.loaded) {
                this.initBoundsCache();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void readGroup(DataInputStream in) throws IOException {
        // The low 14 bits of the first short give the number of command groups.
        this.commandStart = new short[in.readShort() & 16383];
        this.commandCount = new byte[this.commandStart.length];
        // Only this UI model reads the layout that stores an extra short per command for format 2.
        if(SanguoCanvas.getUiModel().equals("AndroidLargeNew")) {
            Object[] results = this.readCommandsExt(in, this.commandStart, this.commandCount, this.format);
            this.commands = (int[]) results[0];
            this.commandExt = (short[]) results[1];
        } else
            this.commands = this.readCommands(in, this.commandStart, this.commandCount);

        this.partStart = new short[in.readByte() & 255];
        this.partCount = new byte[this.partStart.length];
        if(SanguoCanvas.getUiModel().equals("AndroidLargeNew")) {
            // Part entries never carry the extra short, so format 0 is passed and only the int
            // array is kept.
            Object[] results = this.readCommandsExt(in, this.partStart, this.partCount, (byte)0);
            this.parts = (int[]) results[0];
        } else
            this.parts = this.readCommands(in, this.partStart, this.partCount);

        this.names = this.readNames(in, true);
        // Without given sprites, slots are created empty from the name count and must be filled
        // through setSprite.
        if (this.sprites == null) {
            this.sprites = new Sprite[this.names.length];
        } else {
            this.loaded = true;
        }

    }

    /**
     * Reads, for each group, a count byte and that many ints, records where each group begins in
     * the flattened result, then concatenates them; for example, counts 2 and 3 give starts 0 and
     * 2 and a 5-element array.
     */
    private int[] readCommands(DataInputStream in, short[] starts, byte[] counts) throws IOException{
        if(!SanguoCanvas.getUiModel().equals("AndroidLargeNew")) {
            int total = 0;
            int[][] allCommands = new int[starts.length][];

            for (int i = 0; i < allCommands.length; ++i) {
                int count = in.readByte() & 255;
                starts[i] = (short) total;
                counts[i] = (byte) count;

                allCommands[i] = new int[count];
                for (int j = 0; j < count; ++j) {
                    allCommands[i][j] = in.readInt();
                }

                total += count;
            }

            // The lists are gathered per group first because the total size is known only after
            // the last count byte.
            int[] results = new int[total];
            int j = 0;

            for (int i = 0; i < allCommands.length; ++i) {
                System.arraycopy(allCommands[i], 0, results, j, allCommands[i].length);
                j += allCommands[i].length;
            }

            return results;
        }
        return null;
    }

    /**
     * Same flattening as readCommands, but for format 2 every int is followed by a short that goes
     * to a parallel array at the same index; returns the ints and the shorts, or null for the
     * shorts.
     */
    private Object[] readCommandsExt(DataInputStream in, short[] starts, byte[] counts, byte format) throws IOException {
        if(SanguoCanvas.getUiModel().equals("AndroidLargeNew")) {
            int total = 0;
            int[][] allCommands = new int[starts.length][];
            short[][] allCommandsExt = null;
            if (format == 2) {
                allCommandsExt = new short[starts.length][];
            }

            int i;
            for (i = 0; i < allCommands.length; ++i) {
                int count = in.readByte() & 255;
                starts[i] = (short) total;
                counts[i] = (byte) count;

                allCommands[i] = new int[count];
                if (format == 2) {
                    allCommandsExt[i] = new short[count];
                }

                for (int j = 0; j < count; ++j) {
                    allCommands[i][j] = in.readInt();
                    if (format == 2) {
                        allCommandsExt[i][j] = in.readShort();
                    }
                }

                total += count;
            }

            int[] results = new int[total];
            short[] resultsExt = null;
            if (format == 2) {
                resultsExt = new short[total];
            }

            i = 0;

            for (int j = 0; j < allCommands.length; ++j) {
                System.arraycopy(allCommands[j], 0, results, i, allCommands[j].length);
                if (format == 2) {
                    System.arraycopy(allCommandsExt[j], 0, resultsExt, i, allCommandsExt[j].length);
                }

                i += allCommands[j].length;
            }
            // Callers cast element 0 to int[] and element 1 to short[], so this order must match
            // readGroup.
            return new Object[]{results, resultsExt};
        }
        return null;
    }

    /**
     * With the flag true the name count is one byte (0-255), otherwise an unsigned short; each
     * name is then read with GameUtils.readUtfString.
     */
    private String[] readNames(DataInputStream in, boolean signed) throws IOException {
        int size;
        if (signed) {
            size = in.readByte() & 255;
        } else {
            size = in.readShort() & 0xFFFF;
        }

        String[] strings = new String[size];

        for (int i = 0; i < strings.length; ++i) {
            strings[i] = GameUtils.readUtfString(in);
        }

        return strings;
    }

    /**
     * Takes a command group index and returns its bounding box as {x, y, width, height} relative
     * to the group origin, built from each command's offset and its sprite frame size.
     */
    private int[] computePartBounds(int i) {
        int start = this.commandStart[i];
        int count = this.commandCount[i] & 255;
        int[] bounds = new int[4];

        for (int j = start; j < start + count; ++j) {
            int commandInfo = this.commands[j];
            int index = 0;
            int frame = 0;
            int commandX = 0;
            int transform = 0;
            int commandY = 0;
            // Format 0 packs a 3-bit sprite slot, 8-bit frame, 3-bit transform and two 9-bit
            // signed offsets.
            if (this.format == 0) {
                index = commandInfo >> 29 & 7;
                frame = commandInfo >> 21 & 255;
                transform = commandInfo >> 18 & 7;
                commandX = commandInfo >> 9 & 511;
                // Sign-extends the 9-bit field: a raw value of 300 becomes 300 - 512 = -212.
                if (commandX > 255) {
                    commandX -= 512;
                }

                commandY = commandInfo & 511;
                if (commandY > 255) {
                    commandY -= 512;
                }
            } else if (this.format == 1) {
                index = commandInfo >> 27 & 31;
                frame = commandInfo >> 19 & 255;
                transform = commandInfo >> 16 & 7;
                commandX = commandInfo >> 8 & 255;
                if (commandX > 127) {
                    commandX -= 256;
                }

                commandY = commandInfo & 255;
                if (commandY > 127) {
                    commandY -= 256;
                }
            } else {
                // Any other format, or format 2 under another UI model, skips the command, since
                // commandExt exists only in that case.
                if(!SanguoCanvas.getUiModel().equals("AndroidLargeNew") || this.format != 2)
                    continue;

                index = commandInfo >> 27 & 31;
                frame = commandInfo >> 19 & 255;
                transform = commandInfo >> 16 & 7;
                commandX = commandInfo & 0xFFFF;
                if (commandX > 0x7FFF) {
                    commandX -= 65536;
                }

                // Format 2 takes x from the low 16 bits as a signed value and y from the matching
                // short in commandExt.
                commandY = this.commandExt[j];
            }

            int spriteW = this.sprites[index].getWidth(frame);
            int spriteH = this.sprites[index].getHeight(frame);
            // A zero width marks the box as empty, so the first command sets it outright; a
            // zero-width first frame leaves it treated as empty for the next command.
            if (bounds[2] == 0) {
                bounds[0] = commandX;
                bounds[1] = commandY;
                bounds[2] = spriteW;
                bounds[3] = spriteH;
            } else {
                int prevX = bounds[0];
                int prevY = bounds[1];
                bounds[0] = bounds[0] < commandX ? bounds[0] : commandX;
                bounds[1] = bounds[1] < commandY ? bounds[1] : commandY;
                int bmaxX = bounds[2] + prevX > commandX + spriteW ? bounds[2] + prevX : commandX + spriteW;
                int bmaxY = bounds[3] + prevY > commandY + spriteH? bounds[3] + prevY : commandY + spriteH;
                bounds[2] = bmaxX - bounds[0];
                bounds[3] = bmaxY - bounds[1];
            }
        }

        return bounds;
    }

    /**
     * Allocating a new array drops any bounds computed earlier.
     */
    private void initBoundsCache() {
        this.boundsCache = new int[this.getPartCount()][];
    }

    /**
     * Sums the spans in the low 4 bits of each entry of the part, which is the number of sub-part
     * indices it covers.
     */
    public int getAdvance(int part) {
        int start = this.partStart[part];
        int count = this.partCount[part] & 255;
        int advance = 0;

        for (int i = start; i < start + count; ++i) {
            advance += this.parts[i] & 15;
        }

        return advance;
    }

    /**
     * Fills the first slot with this name that is still empty, so repeated names fill their slots
     * in order; a name with no empty slot changes nothing.
     */
    public void setSprite(String name, Sprite sprite) {
        int i = 0;

        int s;
        for (s = this.names.length; i < s; ++i) {
            if (this.names[i].equals(name) && this.sprites[i] == null) {
                this.sprites[i] = sprite;
                break;
            }
        }

        // The group becomes loaded only when no slot is empty, and the bounds cache is reset each
        // time that holds.
        for (s = 0; s < this.sprites.length; ++s) {
            if (this.sprites[s] == null) {
                return;
            }
        }

        this.loaded = true;
        this.initBoundsCache();
    }

    /**
     * Decodes each command of the group as computePartBounds does and draws its frame at the
     * command offset plus (x, y).
     */
    public void drawCommands(Graphics g, int commandIndex, int x, int y) {
        int start = this.commandStart[commandIndex];
        int count = this.commandCount[commandIndex] & 255;

        for (int i = start; i < start + count; ++i) {
            int cmd = this.commands[i];
            int index = 0;
            int frame = 0;
            int transform = 0;
            int commandX = 0;
            int commandY = 0;
            if (this.format == 0) {
                index = cmd >> 29 & 7;
                frame = cmd >> 21 & 255;
                transform = cmd >> 18 & 7;
                commandX = cmd >> 9 & 511;
                if (commandX > 255) {
                    commandX -= 512;
                }

                commandY = cmd & 511;
                if (commandY > 255) {
                    commandY -= 512;
                }
            } else if (this.format == 1) {
                index = cmd >> 27 & 31;
                frame = cmd >> 19 & 255;
                transform = cmd >> 16 & 7;
                commandX = cmd >> 8 & 255;
                if (commandX > 127) {
                    commandX -= 256;
                }

                commandY = cmd & 255;
                if (commandY > 127) {
                    commandY -= 256;
                }
            } else {
                if(!SanguoCanvas.getUiModel().equals("AndroidLargeNew") || this.format != 2) {
                    continue;
                }

                index = cmd >> 27 & 31;
                frame = cmd >> 19 & 255;
                transform = cmd >> 16 & 7;
                commandX = cmd & 0xFFFF;
                if (commandX > 0x7FFF) {
                    commandX -= 65536;
                }

                commandY = this.commandExt[i];
            }

            // drawFrameTransformed anchors at the top left, so the decoded offset is the frame's
            // top-left corner.
            this.sprites[index].drawFrameTransformed(g, frame, commandX + x, commandY + y, transform);
        }

    }

    /**
     * Finds the part entry whose span range holds subPartIndex and draws only its command group at
     * that entry's offset; with spans 2 and 3, index 3 falls in the second entry (range 2-4).
     */
    public void drawSubPart(Graphics g, int partIndex, int subPartIndex, int x, int y) {
        int start = this.partStart[partIndex];
        int count = this.partCount[partIndex] & 255;
        int advance = 0;

        for (int i = start; i < start + count; ++i) {
            int val = this.parts[i];
            int span = val & 15;
            // An index beyond the summed spans matches no entry, so nothing is drawn, and a
            // zero-span entry is never chosen.
            if (subPartIndex >= advance && subPartIndex < advance + span) {
                int index = val >> 24 & 255;
                int commandX = val >> 14 & 1023;
                if (commandX > 511) {
                    commandX -= 1024;
                }

                int commandY = val >> 4 & 1023;
                if (commandY > 511) {
                    commandY -= 1024;
                }

                this.drawCommands(g, index, x + commandX, y + commandY);
                break;
            }

            advance += span;
        }

    }

    /**
     * Selects the entry the same way as drawSubPart but draws through drawCommandsMapped, passing
     * the mapping and replacement sprites on.
     */
    public void drawSubPartMapped(Graphics g, int partIndex, int subPartIndex, int x, int y, int[][] frameMapping, Sprite[] sprites) {
        int start = this.partStart[partIndex];
        int count = this.partCount[partIndex] & 255;
        int advance = 0;

        for (int i = start; i < start + count; ++i) {
            int val = this.parts[i];
            int span = val & 15;
            if (subPartIndex < advance || subPartIndex >= advance + span) {
                advance += span;
                continue;
            }

            int index = val >> 24 & 255;
            int commandX = val >> 14 & 1023;
            if (commandX > 511) {
                commandX -= 1024;
            }

            int commandY = val >> 4 & 1023;
            if (commandY > 511) {
                commandY -= 1024;
            }

            this.drawCommandsMapped(g, index, x + commandX, y + commandY, frameMapping, sprites);
            break;
        }

    }

    /**
     * Like drawCommands, but a non-null spriteMapping row for a command's slot can hide the frame,
     * shift it or move it to another sprite.
     */
    public void drawCommandsMapped(Graphics g, int index, int x, int y, int[][] spriteMapping, Sprite[] sprites) {
        int start = this.commandStart[index];
        int count = this.commandCount[index] & 255;

        for (int i = start; i < start + count; ++i) {
            int cmd = this.commands[i];
            int spriteIndex = 0;
            int frame = 0;
            int transform = 0;
            int commandX = 0;
            int commandY = 0;
            if (this.format == 0) {
                spriteIndex = cmd >> 29 & 7;
                frame = cmd >> 21 & 255;
                transform = cmd >> 18 & 7;
                commandX = cmd >> 9 & 511;
                if (commandX > 255) {
                    commandX -= 512;
                }

                commandY = cmd & 511;
                if (commandY > 255) {
                    commandY -= 512;
                }
            } else if (this.format == 1) {
                spriteIndex = cmd >> 27 & 31;
                frame = cmd >> 19 & 255;
                transform = cmd >> 16 & 7;
                commandX = cmd >> 8 & 255;
                if (commandX > 127) {
                    commandX -= 256;
                }

                commandY = cmd & 255;
                if (commandY > 127) {
                    commandY -= 256;
                }
            } else {
                if(!SanguoCanvas.getUiModel().equals("AndroidLargeNew") || this.format != 2) {
                    continue;
                }

                spriteIndex = cmd >> 27 & 31;
                frame = cmd >> 19 & 255;
                transform = cmd >> 16 & 7;
                commandX = cmd & 0xFFFF;
                if (commandX > 0x7FFF) {
                    commandX -= 65536;
                }

                commandY = this.commandExt[i];
            }

            // A slot without a mapping row draws from this group's own sprite, not from the
            // sprites parameter.
            if (spriteMapping[spriteIndex] == null) {
                this.sprites[spriteIndex].drawFrameTransformed(g, frame, commandX + x, commandY + y, transform);
            } else {
                Sprite mappedSprite = this.sprites[spriteIndex];
                // The row entry for the frame splits into a signed high half selecting a
                // replacement in the sprites parameter and a signed low half added to the frame
                // number; 0x00020003 draws sprites[2] at frame + 3.
                short mappedIndex = (short)(spriteMapping[spriteIndex][frame] >> 16);
                short mappedFrame = (short)(spriteMapping[spriteIndex][frame] & 0xFFFF);
                // A negative frame offset, such as a low half of 0xFFFF, hides this command
                // entirely.
                if (mappedFrame >= 0) {
                    if (mappedIndex >= 0) {
                        mappedSprite = sprites[mappedIndex];
                    }

                    // A negative sprite index keeps the group's own sprite while still applying
                    // the frame offset.
                    mappedSprite.drawFrameTransformed(g, frame + mappedFrame, commandX + x, commandY + y, transform);
                }
            }
        }

    }

    /**
     * Copies the cached box into the caller's array; getBounds returns the cached array itself, so
     * changing that would alter the cache.
     */
    public int[] getBoundsInto(int[] bounds, int i) {
        System.arraycopy(this.getBounds(i), 0, bounds, 0, 4);
        return bounds;
    }

    /**
     * Lists the names whose slot is still empty, which are the sprites setSprite still needs.
     */
    public String[] getUnsetNames() {
        Vector vector = new Vector();

        for (int i = 0; i < this.names.length; ++i) {
            if (this.sprites[i] == null) {
                vector.addElement(this.names[i]);
            }
        }

        String[]unsetNames = new String[vector.size()];
        vector.copyInto(unsetNames);
        return unsetNames;
    }

    /**
     * Returns the box of a part as the union of the boxes of its command groups, each shifted by
     * its entry offset; the result is computed once and cached per part.
     */
    public int[] getBounds(int index) {
        if (this.boundsCache[index] != null) {
            return this.boundsCache[index];
        } else {
            this.boundsCache[index] = new int[4];
            int start = this.partStart[index];
            int count = this.partCount[index] & 255;

            for (int i = start; i < start + count; ++i) {
                int val = this.parts[i];
                // Every entry of the part is included whatever its span, so the box covers all
                // sub-parts together.
                int[] partBounds = this.computePartBounds(val >> 24 & 255);

                int x = val >> 14 & 1023;
                if (x > 511) {
                    x -= 1024;
                }

                int y = val >> 4 & 1023;
                if (y > 511) {
                    y -= 1024;
                }

                // Moves the group box from group coordinates into part coordinates before merging
                // it into the cached result.
                partBounds[0] = x + partBounds[0];
                partBounds[1] = y + partBounds[1];
                GameUtils.computeRectUnion(this.boundsCache[index], partBounds);
            }

            return this.boundsCache[index];
        }
    }

    public String[] getNames() {
        return this.names;
    }

    /**
     * Needs the slot filled; an empty slot throws NullPointerException.
     */
    public int getFrameCount(int index) {
        return this.sprites[index].getFrameCount();
    }

    public boolean isLoaded() {
        return this.loaded;
    }

    /**
     * Counts parts, not command groups; initBoundsCache sizes the cache by this value.
     */
    public int getPartCount() {
        return this.partStart.length;
    }

    public int getSpriteCount() {
        return this.sprites.length;
    }

}
