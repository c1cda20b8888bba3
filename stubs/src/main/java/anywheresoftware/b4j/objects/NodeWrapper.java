/*
 * Replacement for the runtime library's node wrapper, written from its callers.
 */
package anywheresoftware.b4j.objects;

import anywheresoftware.b4a.objects.streams.File;

import java.util.Map;

import javafx.scene.Node;
import javafx.scene.layout.Region;

public class NodeWrapper {

    /**
     * Places node in a parent of size pw x ph. An anchor of 0 keeps the view at left (top); 1 makes
     * left (top) the margin to the parent's right (bottom) edge; 2 makes width (height) that margin,
     * so the size follows the parent.
     */
    public static void buildResize(Node node, Map<String, Object> props, float scale) {
        double[] x = place(props, "left", "width", "hanchor", "pw", scale);
        double[] y = place(props, "top", "height", "vanchor", "ph", scale);
        node.setLayoutX(x[0]);
        node.setLayoutY(y[0]);
        ((Region)node).setPrefSize(x[1], y[1]);
    }

    private static double[] place(Map<String, Object> props, String start, String size, String anchor, String parentSize, float scale) {
        double s = ((Number)props.get(start)).doubleValue() * scale;
        double l = ((Number)props.get(size)).doubleValue() * scale;
        double p = ((Number)props.get(parentSize)).doubleValue();
        int a = ((Number)props.get(anchor)).intValue();
        if (a == 1)
            return new double[] {p - s - l, l};
        if (a == 2)
            return new double[] {s, p - s - l};
        return new double[] {s, l};
    }

    /**
     * A URL string for file in the layout's assets folder, or null when the name is empty or the
     * file is missing.
     */
    public static String getImageUri(String file, boolean designer) {
        String dir = System.getProperty("b4j_assets");
        if (file == null || file.length() == 0 || dir == null || new java.io.File(dir, file).exists() == false)
            return null;
        return File.getUri(dir, file);
    }

    public static class ConcreteNodeWrapper {
        private Node node;

        public void setObject(Node node) {
            this.node = node;
        }

        public void setLeft(double left) {
            node.setLayoutX(left);
        }

        public void setTop(double top) {
            node.setLayoutY(top);
        }

        public void setPrefWidth(double width) {
            ((Region)node).setPrefWidth(width);
        }

        public void setPrefHeight(double height) {
            ((Region)node).setPrefHeight(height);
        }
    }

}
