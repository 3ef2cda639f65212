/*
 * Holds one relation membership: the relation's id, class, flags and name taken from an
 * OsmRelation, plus a role, an order and optional parent memberships. readFromStream and
 * writeToStream share a compact binary layout. Id and order always come first as unsigned
 * variable-length numbers, then a presence byte whose bits say which of clazz, role, flags, name
 * and parents follow. Zero, empty or null parts are left out on write and come back as zero or
 * null on read, and parents nest recursively with their own parents.
 */
package de.cm.osm2po.model;

import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.Var;
import de.cm.osm2po.primitives.VarNum;
import de.cm.osm2po.primitives.VarString;

import java.util.Arrays;

public class Membership implements Var<Membership> {

    public long getId() {
        return id;
    }

    public byte getClazz() {
        return clazz;
    }

    public int getFlags() {
        return flags;
    }

    public Membership[] getParents() {
        return parents;
    }

    public VarString getName() {
        return name;
    }

    public int getOrder() {
        return order;
    }

    public byte getRole() {
        return role;
    }

    public Membership() {
    }

    /**
     * Takes id, clazz and flags from the relation. A null relation name leaves name null;
     * otherwise name holds the result of copy() rather than the relation's own instance. parents
     * stays null.
     */
    public Membership(byte role, int order, OsmRelation osmRelation) {
        id = osmRelation.getId();
        this.role = role;
        this.order = order;
        clazz = osmRelation.getClazz();
        flags = osmRelation.getFlags();
        VarString name = osmRelation.getName();
        if (null != name) {
            this.name = name.copy();
        }
    }

    /**
     * Stores the given array itself, so later changes to it show here and are written by
     * writeToStream.
     */
    public void setParents(Membership[] parents) {
        this.parents = parents;
    }

    /**
     * Climbs while the current node has exactly one parent and returns the first node with none or
     * several. Example: A with parents [B], and B with parents [C, D], gives B; a node without
     * parents gives itself.
     */
    public Membership findDistinctParentOrSelf() {
        Membership parent = this;
        while (null != parent.parents && parent.parents.length == 1) {
            parent = parent.parents[0];
        }
        return parent;
    }

    /**
     * Resets to the no-argument state so an instance can be reused for another readFromStream.
     */
    public void clear() {
        id = 0;
        role = 0; order = 0; clazz = 0; flags = 0;
        name = null;
        parents = null;
    }

    @Override
    public String toString() {
        return "Id:" + id + " Name:" + (null == name ? "null" : "\"" + name + "\"")
                + " Clazz:" + clazz + " Order:" + order + " Role:" + role + " Flags:" + flags
                + " Parents:" + Arrays.toString(parents);
    }

    private long id;
    private byte clazz;
    private byte role;
    private int order;
    private int flags;
    private VarString name;
    private Membership[] parents;

    @Override
    public Membership readFromStream(InStream inStream) {
        // Absent parts are not read, so without this reset values from a previous read would
        // survive.
        clear();
        id = VarNum.readUnsigned(inStream);
        order = (int) VarNum.readUnsigned(inStream);
        // Masked to 0..255 so the bit tests work on an unsigned value.
        final int internFlags = 0xff & inStream.readByte();
        if (0 != (internFlags & INTERN_FLAG_HASCLAZZ)) {
            clazz = inStream.readByte();
        }
        if (0 != (internFlags & INTERN_FLAG_HASROLE)) {
            role = inStream.readByte();
        }
        if (0 != (internFlags & INTERN_FLAG_HASFLAGS)) {
            flags = (int) VarNum.readUnsigned(inStream);
        }
        if (0 != (internFlags & INTERN_FLAG_HASNAME)) {
            name = new VarString();
            name.readFromStream(inStream);
        }
        if (0 != (internFlags & INTERN_FLAG_HASPARENTS)) {
            final int nParents = (int) VarNum.readUnsigned(inStream);
            parents = new Membership[nParents];
            for (int i = 0; i < nParents; i++) {
                parents[i] = new Membership().readFromStream(inStream);
            }
        }
        return this;
    }

    @Override
    public void writeToStream(OutStream outStream) {
        // Builds the presence byte. Example: clazz 3, a non-empty name and everything else zero or
        // empty gives 0x01 | 0x08 = 0x09.
        int internFlags = 0;
        final boolean hasClazz = (0 != clazz);
        if (hasClazz) {
            internFlags |= INTERN_FLAG_HASCLAZZ;
        }
        final boolean hasRole = (0 != role);
        if (hasRole) {
            internFlags |= INTERN_FLAG_HASROLE;
        }
        final boolean hasFlags = (0 != flags);
        if (hasFlags) {
            internFlags |= INTERN_FLAG_HASFLAGS;
        }
        // An empty name counts as absent and reads back as null, not empty; an empty parents array
        // likewise reads back as null.
        final boolean hasName = (name != null && !name.isEmpty());
        if (hasName) {
            internFlags |= INTERN_FLAG_HASNAME;
        }
        final boolean hasParents = (null != parents && parents.length != 0);
        if (hasParents) {
            internFlags |= INTERN_FLAG_HASPARENTS;
        }
        // This write order must match readFromStream: id, order, presence byte, then the optional
        // parts in bit order.
        VarNum.writeUnsigned(id, outStream);
        VarNum.writeUnsigned(order, outStream);
        outStream.writeByte((byte) internFlags);
        if (hasClazz) {
            outStream.writeByte(clazz);
        }
        if (hasRole) {
            outStream.writeByte(role);
        }
        if (hasFlags) {
            VarNum.writeUnsigned(flags, outStream);
        }
        if (hasName) {
            name.writeToStream(outStream);
        }
        if (hasParents) {
            final int nParents = parents.length;
            VarNum.writeUnsigned(nParents, outStream);
            for (int i = 0; i < nParents; i++) {
                parents[i].writeToStream(outStream);
            }
        }
    }

    /**
     * Bits of the presence byte; changing them makes data written earlier unreadable.
     */
    private static final int INTERN_FLAG_HASCLAZZ = 0x1;
    private static final int INTERN_FLAG_HASROLE = 0x2;
    private static final int INTERN_FLAG_HASFLAGS = 0x4;
    private static final int INTERN_FLAG_HASNAME = 0x8;
    private static final int INTERN_FLAG_HASPARENTS = 0x10;
}
