/*
 * Header key whose value is fixed to upnp:event; validate throws InvalidHeaderException unless the
 * input, lowercased, equals that stored value.
 */
package unnamed;

import java.util.Locale;

public class UpnpEventNtHeader extends RequestKey {
    public UpnpEventNtHeader() {
        setValue("upnp:event");
    }

    @Override
    public String getValue() {
        return (String) getRawValue();
    }

    @Override
    public void validate(String str) {
        if (!str.toLowerCase(Locale.ROOT).equals(getRawValue())) {
            throw new InvalidHeaderException("Invalid event NT header value: " + str);
        }
    }
}
