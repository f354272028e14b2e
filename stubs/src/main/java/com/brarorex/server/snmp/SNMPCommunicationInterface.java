/*
 * Stands in for the host application server: its SNMP client session with one device. SNMP4J does
 * the encoding and the UDP exchange. The device's UDP port is 161, or the one the system property
 * snmp.port names (tries and tests point it at the stand-in agent on 127.0.0.1).
 */
package com.brarorex.server.snmp;

import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;
import org.snmp4j.util.DefaultPDUFactory;

import snmp.SNMPBadValueException;
import snmp.SNMPGetException;
import snmp.SNMPObject;
import snmp.SNMPObjectIdentifier;
import snmp.SNMPSequence;
import snmp.SNMPVarBindList;

public class SNMPCommunicationInterface {

    private final Snmp snmp;
    private final CommunityTarget<UdpAddress> target;
    private boolean listening;

    /** version: 0 for SNMP v1, 1 for v2c (the protocol's own numbers). */
    public SNMPCommunicationInterface(InetAddress host, String community, int version) throws SocketException {
        snmp = new Snmp(new DefaultUdpTransportMapping());
        target = new CommunityTarget<>(new UdpAddress(host, Integer.getInteger("snmp.port", 161)), new OctetString(community));
        target.setVersion(version);
        target.setRetries(0);
    }

    public void setSocketTimeout(int timeoutMillis) {
        target.setTimeout(timeoutMillis);
    }

    public void setRetries(int retries) {
        target.setRetries(retries);
    }

    /** The value of one OID, in one GET. */
    public SNMPVarBindList getMIBEntry(String oid) throws IOException, SNMPBadValueException, SNMPGetException {
        return getMIBEntry(new String[] {oid});
    }

    /** The values of several OIDs, in one GET; OIDs the device answers without a value are left out. */
    public SNMPVarBindList getMIBEntry(String[] oids) throws IOException, SNMPBadValueException, SNMPGetException {
        PDU request = DefaultPDUFactory.createPDU(target, PDU.GET);
        for (String oid : oids) {
            request.add(new VariableBinding(new OID(oid)));
        }
        PDU response = send(request);
        if (response.getErrorStatus() != PDU.noError) {
            throw new SNMPGetException("OID " + oidAt(oids, response.getErrorIndex()) + ": " + response.getErrorStatusText());
        }
        SNMPVarBindList vbl = new SNMPVarBindList();
        for (VariableBinding vb : response.getVariableBindings()) {
            addPair(vbl, vb);
        }
        return vbl;
    }

    /** Every OID under the prefix with its value, walked with GETNEXT in the device's order. */
    public SNMPVarBindList retrieveMIBTable(String prefix) throws IOException, SNMPBadValueException, SNMPGetException {
        OID root = new OID(prefix);
        OID current = root;
        SNMPVarBindList vbl = new SNMPVarBindList();
        while (true) {
            PDU request = DefaultPDUFactory.createPDU(target, PDU.GETNEXT);
            request.add(new VariableBinding(current));
            PDU response = send(request);
            if (response.getErrorStatus() == PDU.noSuchName) {
                break; // v1: past the end of the device's tree
            }
            if (response.getErrorStatus() != PDU.noError) {
                throw new SNMPGetException("OID " + current + ": " + response.getErrorStatusText());
            }
            VariableBinding vb = response.get(0);
            if (vb.isException() || !vb.getOid().startsWith(root) || vb.getOid().compareTo(current) <= 0) {
                break;
            }
            addPair(vbl, vb);
            current = vb.getOid();
        }
        return vbl;
    }

    public void closeConnection() throws IOException {
        snmp.close();
    }

    private PDU send(PDU request) throws IOException {
        if (!listening) {
            snmp.listen();
            listening = true;
        }
        ResponseEvent<UdpAddress> event = snmp.send(request, target);
        if (event == null || event.getResponse() == null) {
            if (event != null && event.getError() != null) {
                throw new IOException("SNMP request to " + target.getAddress() + " failed: " + event.getError().getMessage(), event.getError());
            }
            throw new SocketTimeoutException("No SNMP reply from " + target.getAddress() + " within " + target.getTimeout() + " ms");
        }
        return event.getResponse();
    }

    private static void addPair(SNMPVarBindList vbl, VariableBinding vb) throws SNMPBadValueException {
        SNMPObject value = SNMPObject.fromVariable(vb.getVariable());
        if (value != null) {
            SNMPSequence pair = new SNMPSequence();
            pair.addSNMPObject(new SNMPObjectIdentifier(vb.getOid().toDottedString()));
            pair.addSNMPObject(value);
            vbl.addSNMPObject(pair);
        }
    }

    private static String oidAt(String[] oids, int errorIndex) {
        return errorIndex >= 1 && errorIndex <= oids.length ? oids[errorIndex - 1] : String.join(",", oids);
    }
}
