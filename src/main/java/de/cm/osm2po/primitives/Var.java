package de.cm.osm2po.primitives;

/**
 * A value with a compact stream form.
 */
public interface Var<T> {

    /**
     * Fills this instance from the stream and returns it.
     */
    T readFromStream(InStream inStream);

    void writeToStream(OutStream outStream);
}
