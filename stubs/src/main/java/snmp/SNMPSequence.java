/*
 * Stands in for the unavailable 'snmp' library the SNMP tool imports: a SEQUENCE of values; an
 * (OID, value) pair is a sequence of two.
 */
package snmp;

import java.util.ArrayList;
import java.util.List;

public class SNMPSequence extends SNMPObject {

    private final List<SNMPObject> items = new ArrayList<>();

    public void addSNMPObject(SNMPObject object) {
        items.add(object);
    }

    public SNMPObject getSNMPObjectAt(int index) {
        return items.get(index);
    }

    public int size() {
        return items.size();
    }

    /** The items, in order. */
    @Override
    public Object getValue() {
        return List.copyOf(items);
    }

    @Override
    public String toString() {
        return items.toString();
    }
}
