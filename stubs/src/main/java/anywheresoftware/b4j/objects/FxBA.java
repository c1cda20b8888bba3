/*
 * Replacement for the runtime library's JavaFX runtime holder, written from its callers: it only
 * keeps the running application.
 */
package anywheresoftware.b4j.objects;

import javafx.application.Application;

public class FxBA {
    public static Application application;

    public FxBA(String packageName, String className, Object eventTarget) {
    }

}
