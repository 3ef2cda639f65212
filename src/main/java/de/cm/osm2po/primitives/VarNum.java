package de.cm.osm2po.primitives;

/**
 * Unsigned varint: 7 bits a byte, lowest group first, the high bit set on every byte but the
 * last. Example: 300 is written as 0xAC 0x02.
 */
public final class VarNum {

    private VarNum() {
    }

    public static long readUnsigned(InStream inStream) {
        long value = 0;
        int shift = 0;
        byte b;
        do {
            b = inStream.readByte();
            value |= (long) (b & 0x7f) << shift;
            shift += 7;
        } while (b < 0); // high bit set
        return value;
    }

    public static void writeUnsigned(long value, OutStream outStream) {
        while (0 != (value & ~0x7fL)) {
            outStream.writeByte((byte) (0x80 | (value & 0x7f)));
            value >>>= 7;
        }
        outStream.writeByte((byte) value);
    }
}
