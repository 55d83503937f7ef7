/*
 * Loads one resource through the an0 wrapper around the given data source and parses it into a
 * typed result. b() calls w() on the wrapper, opens a ym stream over dataSpec and calls d() on it.
 * It then passes that stream, with the uri taken from s(), to the parser, and hands the stream to
 * sy0.m in a finally block even when parsing throws. bytesRead, getUri and responseHeaders read
 * back from the same wrapper.
 */
package unnamed;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

public final class UriDataLoader<T> implements oQ.e {
    public static interface Parser<T> {
        public T parse(Uri uri, InputStream inputStream) throws IOException;
    }
    
	public final an0 dataSource;
    public final Parser<? extends T> parser;
    public final Am dataSpec;
    public final int dataType;

    /**
     * Volatile, so a thread calling getResult sees the value written by b() on another thread. It
     * stays null until parsing succeeds.
     */
    public volatile T result;

    public UriDataLoader(wm dataSource, Uri uri, int type, Parser<? extends T> parser) {
        this(dataSource, new Am.b().i(uri).b(1).a(), type, parser);
    }

    public UriDataLoader(wm dataSource, Am spec, int type, Parser<? extends T> parser) {
        this.dataSource = new an0(dataSource);
        this.dataSpec = spec;
        this.dataType = type;
        this.parser = parser;
        this.startTimeMs = mQ.b();
    }

    public long bytesRead() {
        return dataSource.h();
    }

    public Uri getUri() {
        return dataSource.u();
    }

    public Map<String, List<String>> responseHeaders() {
        return dataSource.v();
    }

    public final T getResult() {
        return result;
    }

    @Override
    public final void c() {
    }

    @Override
    public final void b() throws IOException {
        dataSource.w();
        ym dataSourceInputStream = new ym(dataSource, dataSpec);
        try {
            dataSourceInputStream.d();
            Uri manifestUri = (Uri) V90.q(dataSource.s());
            result = parser.parse(manifestUri, dataSourceInputStream);
        } finally {
            sy0.m(dataSourceInputStream);
        }
    }

    public final long startTimeMs;
}
