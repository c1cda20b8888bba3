/*
 * Replacement for the runtime library's wrapper base, written from its callers: only the extra
 * tags that a node carries.
 */
package anywheresoftware.b4a;

import java.util.HashMap;
import java.util.Map;

import javafx.scene.Node;

public abstract class AbsObjectWrapper {

    /**
     * The node's own map of tags, kept in its properties and made on first use.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> getExtraTags(Object node) {
        Map<Object, Object> properties = ((Node)node).getProperties();
        Map<String, Object> tags = (Map<String, Object>)properties.get("extraTags");
        if (tags == null) {
            tags = new HashMap<String, Object>();
            properties.put("extraTags", tags);
        }
        return tags;
    }

}
