/*
 * Checked exception for failures while opening a device session or running a setup operation; it
 * carries a message, a cause, or both.
 */
package com.brarorex.device.web.fujifilm.soap;

public class SetupException extends Exception {

	private static final long serialVersionUID = 1468379402351337167L;

	public SetupException(String message) {
		super(message);
	}

	public SetupException(Throwable ex) {
		super(ex);
	}

	public SetupException(String message, Throwable ex) {
		super(message, ex);
	}

}
