/*
 * Stands in for the host application server: its SNMP helpers, opening a session with a device
 * (SNMP v1) and reading values and tables through it.
 */
package com.brarorex.server.snmp;

import java.io.IOException;
import java.net.InetAddress;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import snmp.SNMPBadValueException;
import snmp.SNMPGetException;
import snmp.SNMPObject;
import snmp.SNMPSequence;
import snmp.SNMPVarBindList;

public final class SNMPUtils {

    private static final int SNMP_VERSION_1 = 0;

    private SNMPUtils() {
    }

    /** A session with community "public", no retries. */
    public static SNMPCommunicationInterface openConnection(String address, int timeoutMillis) throws IOException {
        return openConnection(address, "public", timeoutMillis, 0);
    }

    public static SNMPCommunicationInterface openConnection(String address, String community, int timeoutMillis, int retries) throws IOException {
        SNMPCommunicationInterface conn = new SNMPCommunicationInterface(InetAddress.getByName(address), community, SNMP_VERSION_1);
        conn.setSocketTimeout(timeoutMillis);
        conn.setRetries(retries);
        return conn;
    }

    public static void closeQuietly(@Nullable SNMPCommunicationInterface conn) {
        if (conn != null) {
            try {
                conn.closeConnection();
            } catch (IOException ignored) {
                // quietly
            }
        }
    }

    /** The value of one OID; SNMPGetException when the device holds none. */
    public static SNMPObject fetchSNMPValue(SNMPCommunicationInterface conn, String oid) throws IOException, SNMPBadValueException, SNMPGetException {
        Map<String, SNMPObject> values = toMap(conn.getMIBEntry(oid));
        SNMPObject value = values.get(oid);
        if (value == null) {
            throw new SNMPGetException("No value for OID " + oid);
        }
        return value;
    }

    /** The values of several OIDs, read in one request, keyed by OID. */
    public static Map<String, SNMPObject> fetchSNMPValues(SNMPCommunicationInterface conn, List<String> oids) throws IOException, SNMPBadValueException, SNMPGetException {
        return toMap(conn.getMIBEntry(oids.toArray(new String[0])));
    }

    /** Every OID under the prefix with its value, keyed by OID in the device's order (the first of duplicates). */
    public static Map<String, SNMPObject> fetchSNMPTable(SNMPCommunicationInterface conn, String prefix) throws IOException, SNMPBadValueException, SNMPGetException {
        return toMap(conn.retrieveMIBTable(prefix));
    }

    private static Map<String, SNMPObject> toMap(SNMPVarBindList vbl) {
        Map<String, SNMPObject> map = new LinkedHashMap<>();
        for (int i = 0; i < vbl.size(); i++) {
            SNMPSequence pair = (SNMPSequence) vbl.getSNMPObjectAt(i);
            map.putIfAbsent(pair.getSNMPObjectAt(0).toString(), pair.getSNMPObjectAt(1));
        }
        return map;
    }
}
