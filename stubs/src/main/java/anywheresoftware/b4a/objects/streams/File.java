/*
 * Replacement for the runtime library's file keywords, written from their callers: only the
 * assets folder, which is the main code's resources folder "assets" on the class path.
 */
package anywheresoftware.b4a.objects.streams;

public class File {

    public static String getDirAssets() {
        return "AssetsDir";
    }

    /**
     * A URL string for file in dir, the assets folder included.
     */
    public static String getUri(String dir, String file) {
        if (dir.equals(getDirAssets()))
            return File.class.getResource("/assets/" + file).toString();
        return new java.io.File(dir, file).toURI().toString();
    }

}
