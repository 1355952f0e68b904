// Stand-in for libpag's PAGPlayer (a renderer: plain): keeps composition, progress and surface; flush reports a new frame when the progress moved on a surface.
package org.libpag;

public class PAGPlayer {
    private PAGComposition composition;
    private PAGSurface surface;
    private double progress;
    private double drawnProgress = Double.NaN;

    public void setComposition(PAGComposition composition) {
        this.composition = composition;
        drawnProgress = Double.NaN;
    }

    public void setProgress(double progress) {
        this.progress = progress;
    }

    public long duration() {
        return composition == null ? 0 : composition.duration();
    }

    public void setMaxFrameRate(float maxFrameRate) {
        // Nothing is drawn here, so there is no frame rate to cap.
    }

    public void setSurface(PAGSurface surface) {
        this.surface = surface;
        drawnProgress = Double.NaN;
    }

    public PAGLayer[] getLayersUnderPoint(float x, float y) {
        return composition == null ? new PAGLayer[0] : composition.getLayersUnderPoint(x, y);
    }

    public boolean flush() {
        if (surface == null || composition == null || progress == drawnProgress) {
            return false;
        }
        drawnProgress = progress;
        return true;
    }

    public void release() {
        composition = null;
        surface = null;
    }
}
