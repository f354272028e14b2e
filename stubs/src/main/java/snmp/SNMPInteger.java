/* Stands in for the unavailable 'snmp' library the SNMP tool imports: an INTEGER value. */
package snmp;

import java.math.BigInteger;

public class SNMPInteger extends SNMPObject {

    private final BigInteger value;

    public SNMPInteger(long value) {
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
