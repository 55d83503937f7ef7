/*
 * Keeps attributes in a hash map that is also a public field, so callers can go around these
 * methods; the name enumeration and the entry set are live views of that map.
 */
package unnamed;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class AttributeStore implements AttributeHolder {

    public final Map attributes = new HashMap();

    public Enumeration getAttributeNames() {
        return Collections.enumeration(attributes.keySet());
    }

    @Override
    public Object getAttribute(String key) {
        return attributes.get(key);
    }

    @Override
    public void setAttribute(String key, Object value) {
        // Null means removal, so this method never stores a null value.
        if (value == null) {
            attributes.remove(key);
        } else {
            attributes.put(key, value);
        }
    }

    @Override
    public void clearAttributes() {
        attributes.clear();
    }

    public Set getEntries() {
        return attributes.entrySet();
    }

    public String toString() {
        return attributes.toString();
    }
}
