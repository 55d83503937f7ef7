/*
 * Logger adapter that forwards every message to the wrapped FormatStrategy without filtering.
 */
package unnamed;

import com.orhanobut.logger.FormatStrategy;
import com.orhanobut.logger.LogAdapter;

import java.util.Objects;

public class LogFilterAdapter implements LogAdapter {
    public final FormatStrategy delegate;

    public LogFilterAdapter(FormatStrategy delegate) {
        this.delegate = Objects.requireNonNull(delegate);
    }

    @Override
    public boolean isLoggable(int priority, String tag) {
        // Returns true for every priority and tag, so nothing is filtered out at this level.
        return true;
    }

    @Override
    public void log(int priority, String tag, String message) {
        this.delegate.log(priority, tag, message);
    }
}
