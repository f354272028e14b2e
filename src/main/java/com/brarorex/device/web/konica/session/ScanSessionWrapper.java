package com.brarorex.device.web.konica.session;

/**
 * Callback run with a scan session; it cannot throw ServiceException.
 */
public interface ScanSessionWrapper {
	/**
	 * Runs code against the given scan session.
	 *
	 * @param scanSession the scan session to use
	 */
	void run(ScanSession scanSession);
}
