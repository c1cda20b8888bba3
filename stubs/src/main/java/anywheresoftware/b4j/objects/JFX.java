/*
 * Replacement for the runtime library's JavaFX keywords, written from their callers.
 */
package anywheresoftware.b4j.objects;

import javafx.scene.paint.Color;

public class JFX {

    public static class Colors {
        public static final Color White = Color.WHITE;
    }

    public static ImageViewWrapper.ImageWrapper LoadImage(String dir, String file) {
        ImageViewWrapper.ImageWrapper iw = new ImageViewWrapper.ImageWrapper();
        iw.Initialize(dir, file);
        return iw;
    }

}
