package shooter;

import java.awt.GraphicsDevice.WindowTranslucency;
import java.awt.Shape;
import java.awt.Window;

/**
 * Sets a window's opacity and shape where its screen supports them, and does nothing elsewhere.
 */
public class AWTUtilitiesWrapper {

    private static boolean isSupported(Window w, WindowTranslucency kind) {
        return w.getGraphicsConfiguration().getDevice().isWindowTranslucencySupported(kind);
    }

    public static void setWindowOpacity(Window w, float opacity) {
        if (isSupported(w, WindowTranslucency.TRANSLUCENT)) {
            w.setOpacity(opacity);
        }
    }

    public static void setWindowShape(Window w, Shape shape) {
        if (isSupported(w, WindowTranslucency.PERPIXEL_TRANSPARENT)) {
            w.setShape(shape);
        }
    }
}
