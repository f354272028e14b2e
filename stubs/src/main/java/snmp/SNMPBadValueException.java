/* Stands in for the unavailable 'snmp' library the SNMP tool imports: a value that is not of its type's form. */
package snmp;

public class SNMPBadValueException extends Exception {

    private static final long serialVersionUID = 1L;

    public SNMPBadValueException(String message) {
        super(message);
    }
}
