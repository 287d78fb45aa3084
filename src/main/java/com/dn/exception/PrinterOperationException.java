package com.dn.exception;

/**
 * Exception if faults occurred in the operation of a printer.
 */
public class PrinterOperationException extends Exception {
	/**
	 * Serial version fixed so serialized instances stay compatible.
	 */
	private static final long serialVersionUID = 1L;
	public PrinterOperationException(String message) { super(message); }
}
