/*
 * Contract for a scan session: id, display name and disconnection.
 */
package com.brarorex.device.web.konica.session;

public interface ScanSession {
	String getSessionID();

	void disconnect();

	String getDisplayName();
}
