/*
 * Replays a saved SNMP walk as though it were a live device. The constructor reads the dump once
 * and turns each usable "oid = type: value" line into an (OID, value) pair in a list. Both query
 * overrides then scan that list in file order, so no request goes to the loopback address passed
 * to the superclass. Lines that are blank, unsupported or fail to parse are skipped, and the rest
 * of the file still loads.
 */
package com.brarorex.server.snmp;

import biz.papercut.pcng.util.ApplicationException;
import biz.papercut.pcng.util.io.IOUtils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import snmp.SNMPBadValueException;
import snmp.SNMPCounter32;
import snmp.SNMPGetException;
import snmp.SNMPIPAddress;
import snmp.SNMPInteger;
import snmp.SNMPObject;
import snmp.SNMPObjectIdentifier;
import snmp.SNMPOctetString;
import snmp.SNMPSequence;
import snmp.SNMPVarBindList;

public class FakeSNMPCommunicationInterface extends SNMPCommunicationInterface {
    private static final Logger logger = LoggerFactory.getLogger(FakeSNMPCommunicationInterface.class);
    /**
     * Filled only by the constructor and read by both lookups. Pairs keep dump order, and
     * duplicate OIDs are kept.
     */
    private final List<SNMPSequence> lines = new ArrayList<>();

    public FakeSNMPCommunicationInterface(String snmpDumpFile) throws SocketException, UnknownHostException {
        super(InetAddress.getByName("127.0.0.1"), "public", 0);

        FileReader fr = null;
        try {
            fr = new FileReader(snmpDumpFile);
            BufferedReader r = new BufferedReader(fr);
            String l;
            while ((l = r.readLine()) != null) {
                l = StringUtils.trimToNull(l);
                if (l == null) {
                    continue;
                }
                // Removing one leading dot lets ".1.3.6..." and "1.3.6..." both load. Any other
                // line not starting "1." is skipped.
                l = l.replaceFirst("^\\.", "");
                if (!l.startsWith("1.")) {
                    continue;
                }

                // The limit of 2 splits only at the first "=", and the type split below stops at
                // the first ":". For "1.3.6.1.2.1.1.5.0 = STRING: \"lab\"" this gives type
                // "string" and value "\"lab\"", which becomes lab.
                String[] s1 = l.split("\\s*=\\s*", 2);
                if (s1.length != 2) {
                    continue;
                }

                try {
                    SNMPObjectIdentifier oid = new SNMPObjectIdentifier(s1[0]);
                    String[] s2 = s1[1].split("\\s*:\\s*", 2);
                    if (s2.length != 2) {
                        continue;
                    }
                    String type = s2[0].toLowerCase();
                    String valStr = s2[1];
                    SNMPObject o;
                    if (type.equals("integer")) {
                        o = new SNMPInteger(Long.parseLong(valStr));
                    } else if (type.equals("octetstring")) {
                        o = new SNMPOctetString(valStr);
                    } else if (type.equals("string")) {
                        // Removes every double quote, including any inside the text.
                        valStr = valStr.replaceAll("\"", "");
                        o = new SNMPOctetString(valStr);
                    } else if (type.equals("hexstring")) {
                        try {
                            // Spaces are removed before decoding, so "0A 1B" gives the bytes 0x0A
                            // and 0x1B. Odd-length or non-hex text is logged and the line is
                            // dropped.
                            String hexStr = StringUtils.remove(valStr, ' ');
                            Hex h = new Hex();
                            o = new SNMPOctetString((byte[]) h.decode(hexStr));
                        } catch (Exception e) {
                            logger.info("Unsupported value for hexstring: " + valStr);
                            continue;
                        }
                    } else if (type.equals("counter32") || type.equals("counter64") || type.equals("gauge32")) {
                        // Counter64 and gauge32 values are also stored as SNMPCounter32.
                        o = new SNMPCounter32(Long.parseLong(valStr));
                    } else if (type.equals("timeticks")) {
                        // "(12345) 0:02:03.45" becomes "12345 0:02:03.45", and only the first
                        // token, 12345, is kept.
                        valStr = valStr.replaceAll("[()]", "");
                        if (valStr.contains(" ")) {
                            valStr = valStr.split("\\s")[0];
                        }
                        o = new SNMPCounter32(Long.parseLong(valStr));
                    } else if (type.equals("objectidentifier")) {
                        o = new SNMPObjectIdentifier(valStr);
                    } else if (type.equals("ipaddress")) {
                        o = new SNMPIPAddress(valStr);
                    } else {
                        logger.info("Unsupported type: " + l);
                        continue;
                    }
                    SNMPSequence pair = new SNMPSequence();
                    pair.addSNMPObject(oid);
                    pair.addSNMPObject(o);
                    lines.add(pair);
                } catch (SNMPBadValueException | NumberFormatException bv) {
                    logger.error(bv.getMessage() + " Line: " + l, bv);
                }
            }
        } catch (IOException e) {
            // A read failure aborts construction, and lines already parsed are discarded with the
            // object.
            throw new ApplicationException(e.getMessage(), e);
        } finally {
            // Closing the underlying reader also ends the BufferedReader's use of the file.
            IOUtils.closeQuietly(fr);
        }
    }

    @Override
    public SNMPVarBindList retrieveMIBTable(String prefix)
        throws IOException, SNMPBadValueException, SNMPGetException {
        SNMPVarBindList vbl = new SNMPVarBindList();
        for (SNMPSequence seq : lines) {
            // This is a plain string prefix test, so prefix "1.3.6.1.2.1.2" also matches
            // "1.3.6.1.2.1.25.3.2.1.5.1". If nothing matches, an empty list is returned.
            if (seq.getSNMPObjectAt(0).toString().startsWith(prefix)) {
                vbl.addSNMPObject(seq);
            }
        }
        return vbl;
    }

    @Override
    public SNMPVarBindList getMIBEntry(String oid)
        throws IOException, SNMPBadValueException, SNMPGetException {

        SNMPVarBindList vbl = new SNMPVarBindList();
        for (SNMPSequence seq : lines) {
            // Requires an exact match of the OID's string form. Every duplicate in the dump is
            // returned, in file order.
            if (seq.getSNMPObjectAt(0).toString().equals(oid)) {
                vbl.addSNMPObject(seq);
            }
        }

        return vbl;
    }
}
