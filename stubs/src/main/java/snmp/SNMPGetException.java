/*
 * Stands in for the unavailable 'snmp' library the SNMP tool imports: the agent answered a request
 * with an error status (e.g. noSuchName for an OID it does not hold).
 */
package snmp;

public class SNMPGetException extends SNMPException {

    private static final long serialVersionUID = 1L;

    public SNMPGetException(String message) {
        super(message);
    }
}
