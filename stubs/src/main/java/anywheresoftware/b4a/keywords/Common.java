/*
 * Replacement for the runtime library's keywords, written from their callers: only the density.
 */
package anywheresoftware.b4a.keywords;

public class Common {
    private static double density = 1;

    public static void setDensity(double value) {
        density = value;
    }

}
