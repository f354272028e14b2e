/* Stands in for the unavailable 'snmp' library the SNMP tool imports: an OBJECT IDENTIFIER value. */
package snmp;

import org.snmp4j.smi.OID;

public class SNMPObjectIdentifier extends SNMPObject {

    private final OID oid;

    /** A dotted OID such as "1.3.6.1.2.1.1.1.0"; a leading dot is allowed. */
    public SNMPObjectIdentifier(String dotted) throws SNMPBadValueException {
        String s = dotted.trim();
        if (s.startsWith(".")) {
            s = s.substring(1);
        }
        if (!s.matches("\\d+(\\.\\d+)*")) {
            throw new SNMPBadValueException("Bad object identifier: " + dotted);
        }
        this.oid = new OID(s);
    }

    SNMPObjectIdentifier(OID oid) {
        this.oid = new OID(oid);
    }

    @Override
    public Object getValue() {
        return toString();
    }

    @Override
    public String toString() {
        return oid.toDottedString();
    }
}
