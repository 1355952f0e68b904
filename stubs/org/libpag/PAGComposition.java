// Stand-in for libpag's PAGComposition (plain: nothing is decoded): a layer group with a fixed 1 s duration (in microseconds) and optional embedded audio.
package org.libpag;

import java.nio.ByteBuffer;

public class PAGComposition extends PAGLayer {
    public PAGComposition(String name) {
        super(name);
    }

    public long duration() {
        return 1_000_000;
    }

    public ByteBuffer audioBytes() {
        return null;
    }

    public PAGLayer[] getLayersUnderPoint(float x, float y) {
        return new PAGLayer[0];
    }
}
