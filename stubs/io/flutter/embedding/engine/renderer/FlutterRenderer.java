// Stand-in for Flutter's FlutterRenderer as a texture registry: SurfaceTextures with ids; nothing composites them.
package io.flutter.embedding.engine.renderer;

import android.graphics.SurfaceTexture;
import io.flutter.view.TextureRegistry;
import java.util.concurrent.atomic.AtomicLong;

public class FlutterRenderer implements TextureRegistry {
    private final AtomicLong nextTextureId = new AtomicLong(1);

    @Override
    public SurfaceTextureEntry createSurfaceTexture() {
        final long id = nextTextureId.getAndIncrement();
        // Flutter's renderer registers each texture with its engine, which this stub never does.
        final SurfaceTexture texture = new SurfaceTexture((int) id);
        return new SurfaceTextureEntry() {
            @Override
            public SurfaceTexture surfaceTexture() { return texture; }

            @Override
            public long id() { return id; }

            @Override
            public void release() { texture.release(); }
        };
    }
}
