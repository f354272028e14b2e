/*
 * Stands in for the unavailable 'snmp' library the SNMP tool imports: the variable bindings of a
 * reply, each an SNMPSequence of (SNMPObjectIdentifier, value).
 */
package snmp;

public class SNMPVarBindList extends SNMPSequence {
}
