/* Stands in for the unavailable 'snmp' library the SNMP tool imports: an IpAddress value. */
package snmp;

public class SNMPIPAddress extends SNMPObject {

    private final byte[] address;

    /** A dotted IPv4 address such as "192.0.2.7". */
    public SNMPIPAddress(String dotted) throws SNMPBadValueException {
        String[] parts = dotted.trim().split("\\.");
        if (parts.length != 4) {
            throw new SNMPBadValueException("Bad IP address: " + dotted);
        }
        address = new byte[4];
        try {
            for (int i = 0; i < 4; i++) {
                int b = Integer.parseInt(parts[i]);
                if (b < 0 || b > 255) {
                    throw new SNMPBadValueException("Bad IP address: " + dotted);
                }
                address[i] = (byte) b;
            }
        } catch (NumberFormatException e) {
            throw new SNMPBadValueException("Bad IP address: " + dotted);
        }
    }

    SNMPIPAddress(byte[] address) {
        this.address = address.clone();
    }

    @Override
    public Object getValue() {
        return toString();
    }

    @Override
    public String toString() {
        return (address[0] & 0xff) + "." + (address[1] & 0xff) + "." + (address[2] & 0xff) + "." + (address[3] & 0xff);
    }
}
