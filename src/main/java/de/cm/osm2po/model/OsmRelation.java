/*
 * Holds a relation's id, class byte, flag bits and name, all fixed at construction; each getter
 * returns the stored value, and the name comes back as the same VarString instance the constructor
 * got.
 */
package de.cm.osm2po.model;

import de.cm.osm2po.primitives.VarString;

/**
 * The relation a Membership is built from.
 */
public class OsmRelation {

    public long getId() {
        return id;
    }

    public byte getClazz() {
        return clazz;
    }

    public int getFlags() {
        return flags;
    }

    public VarString getName() {
        return name;
    }

    /**
     * A null name stays null.
     */
    public OsmRelation(long id, byte clazz, int flags, VarString name) {
        this.id = id;
        this.clazz = clazz;
        this.flags = flags;
        this.name = name;
    }

    private final long id;
    private final byte clazz;
    private final int flags;
    private final VarString name;
}
