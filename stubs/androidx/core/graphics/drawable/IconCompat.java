// Stand-in for AndroidX core's IconCompat: wraps a platform Icon.
package androidx.core.graphics.drawable;

import android.graphics.Bitmap;
import android.graphics.drawable.Icon;

public final class IconCompat {
    private final Icon icon;

    private IconCompat(Icon icon) {
        this.icon = icon;
    }

    public static IconCompat createWithBitmap(Bitmap bitmap) {
        return new IconCompat(Icon.createWithBitmap(bitmap));
    }

    public static IconCompat createFromIcon(Icon icon) {
        return icon == null ? null : new IconCompat(icon);
    }

    public Icon toIcon() {
        return icon;
    }
}
