package com.dn.exception;

/**
 * Exception if attempts to use Printer methods are done before the required native library is loaded.
 */
public class NativeLibraryException extends Exception {
    /**
     * Serial version fixed so serialized instances stay compatible.
     */
    private static final long serialVersionUID = 2L;
    public NativeLibraryException(String message) { super(message); }
}
