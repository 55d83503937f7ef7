/*
 * Event object whose source must be an EventSource at construction.
 */
package unnamed;

import java.util.EventObject;

public class SourceEvent extends EventObject {
    private static final long serialVersionUID = -7622791603672342895L;

    public SourceEvent(EventSource source) {
        super(source);
    }
}
