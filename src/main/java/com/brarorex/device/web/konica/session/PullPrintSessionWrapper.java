package com.brarorex.device.web.konica.session;

import com.brarorex.device.web.konica.ServiceException;

/**
 * Callback run with a pull print session; may throw ServiceException.
 */
public interface PullPrintSessionWrapper {
	/**
	 * Runs code against the given pull print session.
	 *
	 * @param pullPrintSession the pull print session to use
	 */
	void run(PullPrintSession pullPrintSession) throws ServiceException;
}
