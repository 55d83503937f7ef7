/*
 * Builds a SUBSCRIBE request to the session's target URL with CALLBACK, NT and TIMEOUT headers,
 * then adds any extra parameters with putAll.
 */
package unnamed;

import java.util.List;

public class SubscribeRequest extends BaseRequest {

    public SubscribeRequest(SessionContext sessionContext, List callbacks, ExtraParams extraParams) {
        super(RequestLine.Method.SUBSCRIBE, sessionContext.getTargetUrl());

        CallbackHolder callback = new CallbackHolder(callbacks);
        getHeaders().add(SsdpHeader.Type.CALLBACK, callback);

        UpnpEventNtHeader upnpEventNtHeader = new UpnpEventNtHeader();
        getHeaders().add(SsdpHeader.Type.NT, upnpEventNtHeader);

        TimeoutHolder timeout = new TimeoutHolder(sessionContext.getTimeout());
        getHeaders().add(SsdpHeader.Type.TIMEOUT, timeout);

        if (extraParams != null) {
            getHeaders().putAll(extraParams);
        }
    }

    public boolean hasCallbacks() {
        // Reads the list back from the first CALLBACK header, so an empty callbacks list given to
        // the constructor yields false.
        return ((List) ((CallbackHolder) getHeaders().getFirstHeader(SsdpHeader.Type.CALLBACK, CallbackHolder.class)).getValue()).size() > 0;
    }
}
