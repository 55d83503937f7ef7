package unnamed;

public class LogFilterAdapter implements Logger {
    public final LogSink delegate;

    public LogFilterAdapter(LogSink logSink) {
        this.delegate = (LogSink) Preconditions.checkNotNull(logSink);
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
