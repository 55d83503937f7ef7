/*
 * Passes all three arguments to n40, then calls j().l for Ax0.a.ST and Ax0.a.USN with values built
 * from uri.
 */
package unnamed;

public class NetworkSubscriber extends n40 {
    public NetworkSubscriber(EM ssdpSource, IQ deviceFactory, wQ uri) {
        super(ssdpSource, deviceFactory, uri);
        j().l(Ax0.a.ST, new Ys(uri.u()));
        j().l(Ax0.a.USN, new Zs(uri.q().b(), uri.u()));
    }
}
