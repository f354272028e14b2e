package com.brarorex.device.web.konica.session;

import com.brarorex.device.web.konica.ServiceException;

/**
 * Callback run with a user session; may throw ServiceException.
 */
public interface UserSessionWrapper {
	/**
	 * Runs code against the given user session.
	 *
	 * @param userSession the user session to use
	 */
	void run(UserSession userSession) throws ServiceException;
}
