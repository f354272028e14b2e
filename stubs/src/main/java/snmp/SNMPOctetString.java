/* Stands in for the unavailable 'snmp' library the SNMP tool imports: an OCTET STRING value. */
package snmp;

import java.nio.charset.StandardCharsets;

import org.snmp4j.smi.OctetString;

public class SNMPOctetString extends SNMPObject {

    private final byte[] data;

    public SNMPOctetString(String value) {
        this(value.getBytes(StandardCharsets.ISO_8859_1));
    }

    public SNMPOctetString(byte[] data) {
        this.data = data.clone();
    }

    /** The raw octets. */
    @Override
    public Object getValue() {
        return data.clone();
    }

    /** The octets read as text, one character per byte. */
    @Override
    public String toString() {
        return new String(data, StandardCharsets.ISO_8859_1);
    }

    /** The octets as space-separated upper-case hex pairs, e.g. "01 A0". */
    public String toHexString() {
        return new OctetString(data).toHexString(' ').toUpperCase();
    }
}
