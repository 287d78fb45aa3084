package com.dn.printer;

import com.dn.exception.NativeLibraryException;

/**
 * A connection through which a Printer talks to the device.
 */
public interface IPrinterConnection {
    /**
     * If this throws, Printer.openConnection keeps no connection and a later send fails.
     */
    void openConnection() throws NativeLibraryException;

    void closeConnection() throws NativeLibraryException;

    void send(String str) throws NativeLibraryException;

    void send(byte[] data) throws NativeLibraryException;

    /**
     * @return True when the connection can take data.
     */
    boolean ready() throws NativeLibraryException;

    String readLine() throws NativeLibraryException;

    ConnectionType getType();
}
