/*
 * Replacement for the runtime library's pane wrapper, written from its callers.
 */
package anywheresoftware.b4j.objects;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.layout.Pane;

public class PaneWrapper {

    /**
     * The size the designer gave the pane: its preferred size, or its laid-out size where it has
     * none (the layout pass that applies a new preferred size may not have run yet).
     */
    public static int[] getDesignerWidthAndHeight(Pane pane) {
        double w = pane.getPrefWidth() >= 0 ? pane.getPrefWidth() : pane.getWidth();
        double h = pane.getPrefHeight() >= 0 ? pane.getPrefHeight() : pane.getHeight();
        return new int[] {(int)w, (int)h};
    }

    /**
     * Runs onResize on the JavaFX thread after the pane's width or height changes; a width and
     * height change of the same pulse run it once.
     */
    public static class ResizeEventManager implements ChangeListener<Number> {
        private final Runnable onResize;
        private boolean pending;

        public ResizeEventManager(Pane pane, Object eventTarget, Runnable onResize) {
            this.onResize = onResize;
            pane.widthProperty().addListener(this);
            pane.heightProperty().addListener(this);
        }

        @Override
        public void changed(ObservableValue<? extends Number> o, Number oldValue, Number newValue) {
            if (pending)
                return;
            pending = true;
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    pending = false;
                    onResize.run();
                }
            });
        }
    }

}
