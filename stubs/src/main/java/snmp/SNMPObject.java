/*
 * Stands in for the unavailable 'snmp' library the SNMP tool imports: the base of its SNMP values.
 * SNMP4J decodes the replies (BER); fromVariable turns its variables into these values.
 */
package snmp;

import org.snmp4j.smi.Counter32;
import org.snmp4j.smi.Counter64;
import org.snmp4j.smi.Gauge32;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.Variable;

public abstract class SNMPObject {

    /** The value in Java form: BigInteger for numbers, byte[] for octet strings, String otherwise. */
    public abstract Object getValue();

    /** The value of an SNMP4J variable; null for a variable without a value (Null, noSuchObject, ...). */
    public static SNMPObject fromVariable(Variable v) {
        if (v instanceof Integer32 i) {
            return new SNMPInteger(i.getValue());
        } else if (v instanceof TimeTicks t) {
            return new SNMPTimeTicks(t.getValue());
        } else if (v instanceof Counter32 || v instanceof Gauge32 || v instanceof Counter64) {
            return new SNMPCounter32(v.toLong());
        } else if (v instanceof IpAddress ip) {
            return new SNMPIPAddress(ip.getInetAddress().getAddress());
        } else if (v instanceof OctetString s) {
            return new SNMPOctetString(s.getValue());
        } else if (v instanceof OID oid) {
            return new SNMPObjectIdentifier(oid);
        }
        return null;
    }
}
