// Stand-in for libpag's PAGSurface (plain): wraps the Android Surface frames would be drawn on.
package org.libpag;

import android.view.Surface;

public class PAGSurface {
    private Surface surface;

    private PAGSurface(Surface surface) {
        this.surface = surface;
    }

    public static PAGSurface FromSurface(Surface surface) {
        return surface == null ? null : new PAGSurface(surface);
    }

    public void release() {
        surface = null;
    }
}
