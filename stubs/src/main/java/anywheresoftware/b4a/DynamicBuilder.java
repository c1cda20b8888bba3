/*
 * Replacement for the runtime library's view builder, written from its callers: makes the JavaFX
 * node that a view's "type" names and places it in its parent.
 */
package anywheresoftware.b4a;

import anywheresoftware.b4j.objects.NodeWrapper;

import java.util.HashMap;

import javafx.scene.Node;
import javafx.scene.control.Labeled;
import javafx.scene.control.TextInputControl;

public class DynamicBuilder {

    /**
     * type is a class name of javafx.scene.control or javafx.scene.layout, such as "Button" or
     * "Pane". prev is kept when it is already of that class; with no type, as for "Main", prev is
     * returned as it is.
     */
    public static Object build(Object prev, HashMap<String, Object> props, boolean designer, Object extra) throws Exception {
        String type = (String)props.get("type");
        if (type == null)
            return prev;
        Class<?> c;
        try {
            c = Class.forName("javafx.scene.control." + type);
        } catch (ClassNotFoundException e) {
            c = Class.forName("javafx.scene.layout." + type);
        }
        Node node = prev != null && prev.getClass() == c ? (Node)prev : (Node)c.getConstructor().newInstance();
        String text = (String)props.get("text");
        if (text != null) {
            if (node instanceof Labeled)
                ((Labeled)node).setText(text);
            else if (node instanceof TextInputControl)
                ((TextInputControl)node).setText(text);
        }
        NodeWrapper.buildResize(node, props, 1);
        return node;
    }

}
