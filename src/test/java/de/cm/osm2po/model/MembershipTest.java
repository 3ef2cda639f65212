/*
 * Writes Membership records to in-memory bytes, reads them back and compares the records by
 * toString, and checks how findDistinctParentOrSelf climbs parents. The read helper fills an
 * instance the caller passes in, so a test can reuse one instance across reads.
 */
package de.cm.osm2po.model;

import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.VarString;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class MembershipTest {

    /**
     * The leading byte is 2 for every record made here; a null name stays null rather than
     * becoming an empty VarString.
     */
    private static Membership member(long id, int order, byte clazz, int flags, String name) {
        return new Membership((byte) 2, order, new OsmRelation(id, clazz, flags,
                null == name ? null : new VarString(name)));
    }

    private static byte[] write(Membership membership) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        membership.writeToStream(new OutStream(bytes));
        return bytes.toByteArray();
    }

    private static Membership read(Membership into, byte[] bytes) {
        ByteArrayInputStream in = new ByteArrayInputStream(bytes);
        into.readFromStream(new InStream(in));
        // Fails when the read leaves bytes behind, so a read must consume exactly what
        // writeToStream produced.
        assertEquals(0, in.available());
        return into;
    }

    @Test
    void recordWithNestedParentsReadsBackWhole() {
        Membership grandParent = member(7, 1, (byte) 0, 0, null);
        Membership parent = member(123456789L, 3, (byte) 5, 0x12345, "Ringstraße");
        parent.setParents(new Membership[] {grandParent});
        Membership record = member(42, 300, (byte) -3, 1, "Süd");
        record.setParents(new Membership[] {parent, member(8, 0, (byte) 1, 0, "B")});

        // Non-ASCII names, a negative class byte, order 300 and a wide flags value are all in the
        // tree, so each field's stream form gets exercised.
        assertEquals(record.toString(), read(new Membership(), write(record)).toString());
    }

    @Test
    void zeroFieldsAndEmptyNameAreLeftOutAndNotKeptFromEarlierRead() {
        Membership small = new Membership((byte) 0, 1, new OsmRelation(300, (byte) 0, 0, new VarString("")));
        // Id 300 as a two-byte varint, lowest group first, order 1, presence byte 0.
        byte[] bytes = write(small);
        assertArrayEquals(new byte[] {(byte) 0xAC, 0x02, 0x01, 0x00}, bytes);
        // An empty name is left out of the stream and reads back as null.
        assertNull(read(new Membership(), bytes).getName());

        Membership full = member(9, 4, (byte) 6, 3, "Nord");
        full.setParents(new Membership[] {member(10, 1, (byte) 1, 0, null)});
        Membership reused = read(new Membership(), write(full));
        // Reading the small bytes into an instance that already holds a name, flags and a parent
        // must match a fresh read, so fields absent from the stream are reset.
        assertEquals(read(new Membership(), bytes).toString(), read(reused, bytes).toString());
    }

    @Test
    void distinctParentClimbsSingleParentsAndStopsAtNoneOrTwo() {
        Membership top = member(1, 0, (byte) 0, 0, null);
        Membership fork = member(2, 0, (byte) 0, 0, null);
        fork.setParents(new Membership[] {top, member(3, 0, (byte) 0, 0, null)});
        Membership middle = member(4, 0, (byte) 0, 0, null);
        middle.setParents(new Membership[] {fork});
        Membership child = member(5, 0, (byte) 0, 0, null);
        child.setParents(new Membership[] {middle});
        Membership single = member(6, 0, (byte) 0, 0, null);
        single.setParents(new Membership[] {top});

        // child climbs through middle to fork and stops there because fork has two parents; single
        // climbs to top, which has none.
        assertSame(fork, child.findDistinctParentOrSelf());
        assertSame(top, single.findDistinctParentOrSelf());
        assertSame(top, top.findDistinctParentOrSelf());
    }
}
