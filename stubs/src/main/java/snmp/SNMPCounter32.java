/* Stands in for the unavailable 'snmp' library the SNMP tool imports: a Counter32 value. */
package snmp;

import java.math.BigInteger;

public class SNMPCounter32 extends SNMPObject {

    private final BigInteger value;

    /**
     * Keeps the value as given, unlike the library's SNMPCounter32, which reduces it modulo its
     * 32-bit maximum.
     */
    public SNMPCounter32(long value) {
        this.value = BigInteger.valueOf(value);
    }

    @Override
    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        return value.toString();
    }
}
