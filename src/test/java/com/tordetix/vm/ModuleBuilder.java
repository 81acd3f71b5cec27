package com.tordetix.vm;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;
import java.util.zip.GZIPOutputStream;

/**
 * Builds small script modules in the layout BeamVm.parseModule reads (version 1: atoms, code,
 * exports, imports). Functions keep the order they are added in, so the first is function 0.
 */
public final class ModuleBuilder {
    private final int moduleId;
    private final Vector atoms = new Vector();
    private final Vector functions = new Vector();
    private final Vector exports = new Vector();
    private final Vector imports = new Vector();

    public ModuleBuilder(int moduleId) {
        this.moduleId = moduleId;
    }

    /** The reference of a string constant of this module. */
    public int atom(String text) {
        atoms.addElement(text);
        return 0x80000000 | atoms.size() - 1;
    }

    public ModuleBuilder function(Code code) {
        functions.addElement(code);
        return this;
    }

    public ModuleBuilder export(String name, int function) {
        exports.addElement(new Object[] {name, new Integer(function)});
        return this;
    }

    public ModuleBuilder importModule(String name) {
        imports.addElement(name);
        return this;
    }

    public byte[] build() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(0x45474C01);
        out.writeShort(0);
        out.writeShort(moduleId);
        out.writeInt(0);
        out.writeShort(16);
        out.writeShort(256);
        text(out, "");
        text(out, "");
        out.writeInt(0);
        if (atoms.size() > 0) {
            out.writeShort(0x5354);
            out.writeShort(atoms.size());
            out.writeShort(budget(atoms, 0));
            for (int i = 0; i < atoms.size(); i++) {
                text(out, (String) atoms.elementAt(i));
            }
        }
        out.writeShort(0x4354);
        out.writeShort(functions.size());
        int codeSize = 0;
        for (int i = 0; i < functions.size(); i++) {
            codeSize += 8 + ((Code) functions.elementAt(i)).out.size();
        }
        out.writeInt(codeSize);
        for (int i = 0; i < functions.size(); i++) {
            Code code = (Code) functions.elementAt(i);
            out.writeByte(1);
            out.writeByte('f');
            out.writeShort(code.frameSize);
            out.writeInt(code.out.size());
            out.write(code.out.toByteArray());
        }
        Vector names = new Vector();
        for (int i = 0; i < exports.size(); i++) {
            names.addElement(((Object[]) exports.elementAt(i))[0]);
        }
        out.writeShort(0x4342);
        out.writeShort(exports.size());
        out.writeShort(budget(names, 2));
        for (int i = 0; i < exports.size(); i++) {
            Object[] export = (Object[]) exports.elementAt(i);
            text(out, (String) export[0]);
            out.writeShort(((Integer) export[1]).intValue());
        }
        out.writeShort(0x4C42);
        out.writeShort(imports.size());
        out.writeShort(budget(imports, 0));
        for (int i = 0; i < imports.size(); i++) {
            text(out, (String) imports.elementAt(i));
        }
        return bytes.toByteArray();
    }

    /** The module gzipped, as .etf resources are stored. */
    public byte[] etf() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        GZIPOutputStream zip = new GZIPOutputStream(bytes);
        zip.write(build());
        zip.close();
        return bytes.toByteArray();
    }

    private static int budget(Vector texts, int extra) {
        int total = 0;
        for (int i = 0; i < texts.size(); i++) {
            total += ((String) texts.elementAt(i)).length() * 2 + 1 + extra;
        }
        return total;
    }

    private static void text(DataOutputStream out, String text) throws IOException {
        out.writeByte(text.length());
        out.writeChars(text);
    }

    /** One function body. */
    public static final class Code {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final int frameSize;

        public Code(int frameSize) {
            this.frameSize = frameSize;
        }

        public Code push(int value) {
            return op(51).int32(value);
        }

        /** Native call; with keep the result is pushed. */
        public Code call(int id, int argCount, boolean keep) {
            return op(39).int16(id).op(argCount).op(keep ? 1 : 0);
        }

        /** Static call of function (module index << 12 | function). */
        public Code invoke(int function, int argCount) {
            return op(36).op(argCount).int16(function);
        }

        public Code local(int index) {
            return op(27).int32(index);
        }

        public Code global(int index) {
            return op(61).int32(index);
        }

        public Code setGlobal(int index) {
            return op(62).int32(index);
        }

        /** A new int[] of this length, referenced from the ring. */
        public Code newInts(int length) {
            return op(58).int16(length);
        }

        public Code add() {
            return op(1);
        }

        /** 1 when the two values on top are equal, else 0. */
        public Code equal() {
            return op(17);
        }

        /** Element of the array below the index on top. */
        public Code element() {
            return op(54);
        }

        /** Pops the top; only when it is not 0 runs then (a jump over it otherwise). */
        public Code when(Code then) {
            op(35).int16(out.size() + 2 + then.out.size());
            out.write(then.out.toByteArray(), 0, then.out.size());
            return this;
        }

        /** Replaces the count on top with a new array of this element type (11: String[]). */
        public Code newArray(int type) {
            return op(56).op(type);
        }

        /** Pops value, array and index (pushed in that order) and stores the element. */
        public Code setElement() {
            return op(55);
        }


        public Code ret() {
            return op(37);
        }

        public Code retValue() {
            return op(38);
        }

        private Code op(int value) {
            out.write(value);
            return this;
        }

        private Code int16(int value) {
            return op(value >> 8).op(value);
        }

        private Code int32(int value) {
            return int16(value >> 16).int16(value);
        }
    }
}
