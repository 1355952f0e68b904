// Stand-in for libpag's PAGLayer (libpag is a renderer: plain stand-in): a named layer.
package org.libpag;

public class PAGLayer {
    private final String name;

    public PAGLayer(String name) {
        this.name = name;
    }

    public String layerName() {
        return name;
    }
}
