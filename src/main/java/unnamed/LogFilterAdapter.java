package unnamed;

import com.orhanobut.logger.FormatStrategy;
import com.orhanobut.logger.LogAdapter;

import java.util.Objects;

public class LogFilterAdapter implements LogAdapter {
    public final FormatStrategy delegate;

    public LogFilterAdapter(FormatStrategy logSink) {
        this.delegate = Objects.requireNonNull(logSink);
    }

    /**
     * No filtering: every priority and tag is accepted, so all calls reach the sink.
     */
    @Override
    public boolean isLoggable(int i, String str) {
        return true;
    }

    @Override
    public void log(int i, String str, String str2) {
        this.delegate.log(i, str, str2);
    }
}
