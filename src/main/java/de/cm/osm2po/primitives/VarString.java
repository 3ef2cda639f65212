/*
 * Wraps a String that readFromStream replaces in place and writeToStream emits as a VarNum byte
 * count followed by the UTF-8 bytes. The no-argument form starts empty, so an instance can be made
 * first and then filled from a stream.
 */
package de.cm.osm2po.primitives;

import java.nio.charset.StandardCharsets;

/**
 * Text whose stream form is its UTF-8 byte count as a VarNum, then the bytes.
 */
public class VarString implements Var<VarString> {

    public VarString() {
        this("");
    }

    public VarString(String value) {
        this.value = value;
    }

    public VarString copy() {
        return new VarString(value);
    }

    public boolean isEmpty() {
        return value.isEmpty();
    }

    @Override
    public String toString() {
        return value;
    }

    @Override
    public VarString readFromStream(InStream inStream) {
        // The prefix counts UTF-8 bytes, not chars; "Süd" has three chars but four bytes.
        byte[] bytes = new byte[(int) VarNum.readUnsigned(inStream)];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = inStream.readByte();
        }
        value = new String(bytes, StandardCharsets.UTF_8);
        return this;
    }

    @Override
    public void writeToStream(OutStream outStream) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        VarNum.writeUnsigned(bytes.length, outStream);
        for (byte b : bytes) {
            outStream.writeByte(b);
        }
    }

    private String value;
}
