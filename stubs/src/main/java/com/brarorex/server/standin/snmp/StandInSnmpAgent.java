/*
 * Stands in for the printer: a plain SNMP v1/v2c agent on 127.0.0.1 that answers GET and GETNEXT
 * for community "public" from a dump file, one "<oid> = <type>: <value>" a line (the form the SNMP
 * tool's dump mode prints and FakeSNMPCommunicationInterface reads; types integer, string,
 * octetstring, hexstring, counter32, counter64, gauge32, timeticks, objectidentifier, ipaddress).
 * SNMP4J does the encoding and the UDP exchange.
 *
 * Start: java -cp ... com.brarorex.server.standin.snmp.StandInSnmpAgent <dumpFile> [port, default 1161]
 */
package com.brarorex.server.standin.snmp;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HexFormat;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.MessageException;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.MessageProcessingModel;
import org.snmp4j.mp.StatusInformation;
import org.snmp4j.smi.Counter32;
import org.snmp4j.smi.Counter64;
import org.snmp4j.smi.Gauge32;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class StandInSnmpAgent implements Closeable, CommandResponder {

    private static final Logger logger = LoggerFactory.getLogger(StandInSnmpAgent.class);
    private static final Pattern LINE = Pattern.compile("\\.?(\\d+(?:\\.\\d+)*)\\s*=\\s*([A-Za-z0-9-]+)\\s*:\\s*(.*)");

    private final NavigableMap<OID, Variable> values;
    private final DefaultUdpTransportMapping transport;
    private final Snmp snmp;

    private StandInSnmpAgent(NavigableMap<OID, Variable> values, int port) throws IOException {
        this.values = values;
        // Binds only to the loopback address, so only clients on the same host can reach it,
        // unlike a printer's agent, which answers on its network address.
        transport = new DefaultUdpTransportMapping(new UdpAddress(InetAddress.getLoopbackAddress(), port));
        snmp = new Snmp(transport);
        snmp.addCommandResponder(this);
        snmp.listen();
    }

    /** Starts an agent on 127.0.0.1 at the port (0: any free port, see getPort) serving the file's values. */
    public static StandInSnmpAgent start(Path dumpFile, int port) throws IOException {
        return new StandInSnmpAgent(read(dumpFile), port);
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.out.println("Usage: StandInSnmpAgent dump-file [port]");
            System.exit(1);
        }
        StandInSnmpAgent agent = start(Path.of(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 1161);
        System.out.println("Stand-in SNMP agent on 127.0.0.1:" + agent.getPort() + " serving " + agent.values.size() + " values from " + args[0]);
        Thread.currentThread().join();
    }

    public int getPort() {
        return transport.getListenAddress().getPort();
    }

    @Override
    public void close() throws IOException {
        snmp.close();
    }

    @Override
    public <A extends org.snmp4j.smi.Address> void processPdu(CommandResponderEvent<A> event) {
        PDU request = event.getPDU();
        // Requests other than GET and GETNEXT, such as GETBULK or SET, are dropped here with no
        // reply at all. A standard SNMP v2c agent answers GETBULK, and answers SET at least with
        // an error response.
        if (request == null || (request.getType() != PDU.GET && request.getType() != PDU.GETNEXT)
                || !"public".equals(new String(event.getSecurityName(), StandardCharsets.US_ASCII))) {
            return;
        }
        boolean v1 = event.getMessageProcessingModel() == MessageProcessingModel.MPv1;
        PDU response = (PDU) request.clone();
        response.setType(PDU.RESPONSE);
        for (int i = 0; i < response.size(); i++) {
            VariableBinding vb = response.get(i);
            Map.Entry<OID, Variable> found = request.getType() == PDU.GET
                    ? (values.containsKey(vb.getOid()) ? Map.entry(vb.getOid(), values.get(vb.getOid())) : null)
                    : values.higherEntry(vb.getOid());
            if (found != null) {
                vb.setOid(found.getKey());
                vb.setVariable(found.getValue());
            } else if (v1) {
                response = (PDU) request.clone();
                response.setType(PDU.RESPONSE);
                response.setErrorStatus(PDU.noSuchName);
                response.setErrorIndex(i + 1);
                break;
            } else {
                vb.setVariable(request.getType() == PDU.GET ? Null.noSuchObject : Null.endOfMibView);
            }
        }
        event.setProcessed(true);
        try {
            event.getMessageDispatcher().returnResponsePdu(event.getMessageProcessingModel(), event.getSecurityModel(),
                    event.getSecurityName(), event.getSecurityLevel(), response, event.getMaxSizeResponsePDU(),
                    event.getStateReference(), new StatusInformation());
        } catch (MessageException e) {
            logger.warn("Unable to send the SNMP reply: {}", e.getMessage());
        }
    }

    /**
     * Values are read once at start and never change afterwards, so counters and time ticks keep
     * the numbers in the dump. On a live agent these advance between requests.
     */
    private static NavigableMap<OID, Variable> read(Path dumpFile) throws IOException {
        NavigableMap<OID, Variable> values = new TreeMap<>();
        for (String line : Files.readAllLines(dumpFile)) {
            Matcher m = LINE.matcher(line.trim());
            if (!m.matches()) {
                continue;
            }
            try {
                Variable v = toVariable(m.group(2).toLowerCase(), m.group(3).trim());
                if (v != null) {
                    values.putIfAbsent(new OID(m.group(1)), v);
                }
            } catch (IllegalArgumentException e) {
                logger.info("Skipping line with a bad value: {}", line);
            }
        }
        return values;
    }

    private static Variable toVariable(String type, String text) {
        return switch (type) {
            case "integer" -> new Integer32(Integer.parseInt(text));
            case "string" -> new OctetString(text.replace("\"", ""));
            case "octetstring" -> new OctetString(text);
            case "hexstring" -> new OctetString(HexFormat.of().parseHex(text.replace(" ", "")));
            case "counter32" -> new Counter32(Long.parseLong(text));
            case "counter64" -> new Counter64(Long.parseLong(text));
            case "gauge32" -> new Gauge32(Long.parseLong(text));
            case "timeticks" -> new TimeTicks(Long.parseLong(text.replaceAll("[()]", "").split("\\s")[0]));
            case "objectidentifier" -> new OID(text.startsWith(".") ? text.substring(1) : text);
            case "ipaddress" -> new IpAddress(text);
            default -> null;
        };
    }
}
