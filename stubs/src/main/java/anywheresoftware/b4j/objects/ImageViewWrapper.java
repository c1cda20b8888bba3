/*
 * Replacement for the runtime library's image wrappers, written from their callers.
 */
package anywheresoftware.b4j.objects;

import anywheresoftware.b4a.objects.streams.File;

import javafx.scene.image.Image;

public class ImageViewWrapper {

    public static class ImageWrapper {
        private Image image;

        public void Initialize(String dir, String file) {
            image = new Image(File.getUri(dir, file));
        }

        public Object getObject() {
            return image;
        }
    }

}
