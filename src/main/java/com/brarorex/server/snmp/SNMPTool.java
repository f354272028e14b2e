/*
 * Command-line debugging tool that queries a device over SNMP and writes readable reports to
 * standard output. main takes the address, a mode and optional flags from the arguments and
 * dispatches to one of four reporting methods. The dump, toner and uptime reports open a
 * connection, write through getPrintStream and close the connection in a finally block. The
 * printer-status report either prints a single snapshot or hands off to runMonitor, which polls
 * every second and never returns. Any exception reaching main is logged and ends the process with
 * exit status 1.
 */
package com.brarorex.server.snmp;

import com.google.common.base.Joiner;
import com.google.common.util.concurrent.Uninterruptibles;
import com.brarorex.server.lang.TonerInformation;
import com.brarorex.server.snmp.PrinterSNMPStatusUtils.PrinterSNMPStatus;
import com.brarorex.server.snmp.PrinterSNMPStatusUtils.SnmpStatusByteOrder;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import snmp.SNMPBadValueException;
import snmp.SNMPException;
import snmp.SNMPObject;
import snmp.SNMPOctetString;

/**
 * Utility tool to allow the retrieval of SNMP information to aid in debugging.
 *
 */
public class SNMPTool {
	private static final Logger logger = LoggerFactory.getLogger(SNMPTool.class);

	/**
	 * Arguments are positional: args[0] is the address, args[1] the mode (defaulting to "dump"),
	 * and args[2] onward hold optional flags.
	 */
	public static void main(String[] args) {
		if (args.length == 0) {
			usage();
			System.exit(1);
			return;
		}
		final String address = args[0];
		String mode = "dump";
		boolean doPublicFirst = true;

		if (args.length > 1) {
			mode = args[1].toLowerCase().trim();
		}
		if (args.length > 2) {
			// Only an exact "--private" (any case) in the third position makes the toner lookup
			// try private first; any other third argument keeps public first.
			doPublicFirst = !args[2].toLowerCase().trim().equals("--private");
		}

		try {
			OutputStream os = System.out;

			switch (mode) {
			case "dump":
				dumpAll(address, os);
				break;
			case "toner":
				dumpTonerInfo(address, os, doPublicFirst);
				break;
			case "uptime":
				reportUpTime(address, os);
				break;
			case "printer-status":
				// Flags are matched anywhere from index 2 in any order. With only two arguments
				// the stream is empty, so noneMatch yields true and the command polls by default.
				boolean poll = Arrays.stream(args, 2, args.length).noneMatch(arg -> arg.equals("--once"));
				boolean showAll = Arrays.stream(args, 2, args.length).anyMatch(arg -> arg.equals("--show-all"));
				boolean byteOrderReverse = Arrays.stream(args, 2, args.length).anyMatch(arg -> arg.equals("--byte-order-reverse"));

				reportPrinterStatus(address, poll, showAll, os, byteOrderReverse ? SnmpStatusByteOrder.REVERSE : SnmpStatusByteOrder.DEFAULT);
				break;
			default:
				System.out.println("Unknown mode: " + mode);
				usage();
				System.exit(1);
				break;
			}
		}
		catch (Exception e) {
			logger.error("Error running SNMPTool. " + e.getMessage(), e);
			e.printStackTrace();
			System.exit(1);
		}
	}

	/**
	 * An address starting with "dumpfile:" reads from the file path after that prefix instead of
	 * the network; other addresses connect with the "public" community.
	 */
	private static void dumpTonerInfo(String address, OutputStream os, boolean doPublicFirst) throws IOException, SNMPException, SNMPBadValueException {
		logger.info("Getting SNMP toner information for: " + address);
		SNMPCommunicationInterface conn = null;
		try {

			if (StringUtils.isNotBlank(address) && address.startsWith("dumpfile:")) {
				conn = new FakeSNMPCommunicationInterface(address.substring("dumpfile:".length()));
			}
			else {
				conn = SNMPUtils.openConnection(address, "public", 5000, 4);
			}

			PrintStream ps = getPrintStream(os);
			// Type and serial are each fetched inside their own try, so a failure there is only
			// logged. The getDeviceType call below is unguarded, so a failure at that point
			// reaches main.
			try {
				ps.println("Printer type: " + PrinterSNMPUtils.getDeviceType(conn));
			}
			catch (Exception e) {
				logger.error("Unable to retrieve printer type: " + e.getMessage(), e);
			}
			try {
				ps.println("Printer serial: " + PrinterSNMPUtils.getDeviceSerialNo(conn));
			}
			catch (Exception e) {
				logger.error("Unable to retrieve printer serial: " + e.getMessage(), e);
			}

			final String printerType = PrinterSNMPUtils.getDeviceType(conn);
			TonerInformation ti = PrinterSNMPUtils.retrieveTonerInfoPublicPrivate(conn, printerType, doPublicFirst);

			if (ti.hasTonerInfo()) {
				ps.println("Toner Info:   " + ti.getTonerLevelText(null));
			}
			else {
				ps.println("Unable to determine toner information.");
			}
		}
		finally {
			SNMPUtils.closeQuietly(conn);
		}
		logger.info("Finished getting SNMP toner information for: " + address);
	}

	private static void dumpAll(String address, OutputStream os) throws IOException, SNMPException, SNMPBadValueException {
		logger.info("Dumping all SNMP data for: " + address);
		SNMPCommunicationInterface conn = null;
		try {
			conn = SNMPUtils.openConnection(address, 20000);

			PrintStream ps = getPrintStream(os);

			Map<String, SNMPObject> r = SNMPUtils.fetchSNMPTable(conn, "1.3.6.1");
			for (Map.Entry<String, SNMPObject> e : r.entrySet()) {
				String type = e.getValue().getClass().getSimpleName();
				// Drops the library's class-name prefix, so SNMPInteger is printed as Integer.
				if (type.startsWith("SNMP")) {
					type = type.substring(4);
				}
				String value = e.getValue().toString();
				// Octet strings with non-printable characters are printed in hex and relabelled
				// HexString so that raw bytes never reach the console.
				if ("OctetString".equals(type) && !StringUtils.isAsciiPrintable(value)) {
					type = "HexString";
					SNMPOctetString octetString = (SNMPOctetString)e.getValue();
					value = octetString.toHexString();
				}
				ps.println(e.getKey() + " = " + type + ": " + value);
			}
			logger.info("Finished dumping all SNMP data for: " + address + ". Result count: " + r.size());
		}
		finally {
			SNMPUtils.closeQuietly(conn);
		}
	}

	private static void reportUpTime(String address, OutputStream os) throws IOException, SNMPException, SNMPBadValueException {
		logger.info("Reporting up time for: " + address);
		SNMPCommunicationInterface conn = null;
		try {
			conn = SNMPUtils.openConnection(address, 20000);
			PrintStream ps = getPrintStream(os);

			// 1.3.6.1.2.1.1.3 is the standard sysUpTime object.
			Map<String, SNMPObject> r = SNMPUtils.fetchSNMPTable(conn, "1.3.6.1.2.1.1.3");
			for (Map.Entry<String, SNMPObject> e : r.entrySet()) {
				String type = e.getValue().getClass().getSimpleName();
				if (type.startsWith("SNMP")) {
					type = type.substring(4);
				}
				SNMPObject value = e.getValue();
				ps.print(e.getKey() + " = " + type + ": " + value);
				if ("TimeTicks".equals(type)) {
					String conversion;
					try {
						// TimeTicks count hundredths of a second. For example, 36612345 ticks
						// gives 366123 s, printed as "101h 42m 3s". A value outside the int range
						// throws NumberFormatException and gets the fallback text instead.
						int seconds = Integer.parseInt((value.toString())) / 100;
						conversion = String.format("%dh %dm %ds", seconds / 3600, (seconds % 3600) / 60, (seconds % 60));
					}
					catch (NumberFormatException nfe) {
						conversion = "unable to convert to h:m:s";
					}
					ps.print(" (" + conversion + ")");
				}
				ps.println();
			}

			logger.info("Finished reporting SNMP up time for: " + address);
		}
		finally {
			SNMPUtils.closeQuietly(conn);
		}
	}

	private static void reportPrinterStatus(String address, boolean poll, boolean showAllResults, OutputStream os, SnmpStatusByteOrder snmpStatusByteOrder) {
		final Duration timeout = Duration.ofSeconds(5);
		// Each of the first four columns is padded and truncated to a fixed width (for example,
		// %-8.8s holds exactly 8 characters), while the error column is unbounded.
		final String columnFormat = "%-8.8s   %-13.13s   %-15.15s   %-15.15s   %s\n";
		PrintStream ps = getPrintStream(os);

		// The time is taken before the first fetch and passed to runMonitor, so the first row
		// shows when that status was requested.
		Instant statusTime = Instant.now();
		// This first fetch is unguarded, so an error here ends the tool through main; only the
		// later fetches in runMonitor are retried.
		PrinterSNMPStatus status = PrinterSNMPStatusUtils.getSNMPPrinterStatus(address, timeout, snmpStatusByteOrder);
		ps.println("Status of " + address);
		ps.println("\tdeviceDesc    = " + status.deviceDescription);
		ps.println("\tsystemDesc    = " + status.sysDescription);
		if (!poll) {
			ps.println("\tdeviceStatus  = " + status.deviceStatus);
			ps.println("\tprinterStatus = " + status.printerStatus);
			ps.println("\tprinterError  = " + Joiner.on(',').join(status.printerErrorState));
		} else {
			ps.println();
			ps.printf(columnFormat, "Time", "Seconds Since", "Device Status", "Printer Status", "Printer Error");
			ps.printf(columnFormat, "========", "=============", "=============", "==============", "=============");
			runMonitor(address, showAllResults, snmpStatusByteOrder, timeout, columnFormat, ps, statusTime, status);
		}
	}

	/**
	 * Loops until the process is killed. Unless showAllResults is set, a row is printed only when
	 * the status differs from the last printed one.
	 */
	private static void runMonitor(String address, boolean showAllResults, SnmpStatusByteOrder snmpStatusByteOrder,
								   Duration timeout, String columnFormat, PrintStream ps, Instant statusTime,
								   PrinterSNMPStatus status) {
		PrinterSNMPStatus lastStatus = null;
		Instant lastStatusTime = null;
		while (true) {
			if (showAllResults || !status.isStatusEqual(lastStatus)) {
				String timeStr = DateTimeFormatter.ofPattern("HH:mm:ss").withZone(ZoneId.systemDefault()).format(statusTime);
				// The gap is measured between printed rows and shown in whole seconds; 2500 ms
				// prints as "2".
				String sinceStr = lastStatusTime == null ? "" : String.valueOf(Duration.between(lastStatusTime, statusTime).toMillis() / 1000);
				ps.printf(columnFormat, timeStr, sinceStr, status.deviceStatus, status.printerStatus, Joiner.on(',').join(status.printerErrorState));
				lastStatus = status;
				lastStatusTime = statusTime;
			}
			Uninterruptibles.sleepUninterruptibly(1, TimeUnit.SECONDS);
			statusTime = Instant.now();
			try {
				// If the fetch fails, status keeps its previous value while statusTime has already
				// moved on. The next comparison therefore normally prints nothing new unless
				// showAllResults is set.
				status = PrinterSNMPStatusUtils.getSNMPPrinterStatus(address, timeout, snmpStatusByteOrder);
			}
			catch (Exception e) {
				ps.println("Retrying ... Error retrieving status: " + e.getMessage());
			}
		}
	}

	/**
	 * A null stream falls back to System.out and an existing PrintStream is reused. Any other
	 * stream is wrapped in a new PrintStream without autoflush.
	 */
	private static PrintStream getPrintStream(OutputStream os) {
		PrintStream ps;
		if (os == null) {
			ps = System.out;
		}
		else {
			if (os instanceof PrintStream) {
				ps = (PrintStream)os;
			}
			else {
				ps = new PrintStream(os);
			}
		}
		return ps;
	}

	private static void usage() {
		System.out.println("Usage: SNMPTool device-address [mode]");
		System.out.println("   - mode can be 'dump', 'toner', 'printer-status' or 'uptime' (defaults to 'dump')");
	}
}
