// Stand-in for the outside HTTP transport library com.belrito.rest (no registry serves it).
package com.belrito.rest;

import java.nio.charset.StandardCharsets;

/**
 * A response body: type 0 when there is none, else the response type the Settings asked for.
 */
public class Variant {

    private final int type;
    private final byte[] rawData;

    public Variant(int type, byte[] rawData) {
        this.type = type;
        this.rawData = rawData;
    }

    public int getType() {
        return type;
    }

    public byte[] getRawData() {
        return rawData;
    }

    @Override
    public String toString() {
        return rawData == null ? "" : new String(rawData, StandardCharsets.ISO_8859_1);
    }
}
