/*
 * Holds the SSDP HOST header as a host and port, defaulting to the SSDP multicast address and
 * port. It keeps the header value in step as a SocketAddressHolder and returns it as text.
 */
package unnamed;

public class SsdpHost extends SsdpHeader {
    public String host = "239.255.255.250";
    public int port = 1900;

    public SsdpHost() {
        this.setValue(new SocketAddressHolder(this.host, this.port));
    }

    @Override
    public String getAddress() {
        final SocketAddressHolder address = (SocketAddressHolder) this.getValue();
        return address.toString();
    }

    @Override
    public void setHost(final String host) {
        if (host.contains(":")) {
            try {
                this.port = Integer.valueOf(host.substring(host.indexOf(":") + 1));
                this.host = host.substring(0, host.indexOf(":"));
                this.setValue(new SocketAddressHolder(this.host, this.port));
            } catch (NumberFormatException e) {
                throw new SsdpParseException("Invalid HOST header value, can't parse port: " + host + " - " + e.getMessage());
            }
        } else {
            this.host = host;
            this.setValue(new SocketAddressHolder(this.host, this.port));
        }
    }
}
