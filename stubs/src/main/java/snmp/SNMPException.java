/* Stands in for the unavailable 'snmp' library the SNMP tool imports: a failed SNMP exchange. */
package snmp;

public class SNMPException extends Exception {

    private static final long serialVersionUID = 1L;

    public SNMPException(String message) {
        super(message);
    }
}
