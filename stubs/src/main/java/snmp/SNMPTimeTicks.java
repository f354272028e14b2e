/* Stands in for the unavailable 'snmp' library the SNMP tool imports: a TimeTicks value (hundredths of a second). */
package snmp;

import java.math.BigInteger;

public class SNMPTimeTicks extends SNMPObject {

    private final BigInteger value;

    public SNMPTimeTicks(long value) {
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
