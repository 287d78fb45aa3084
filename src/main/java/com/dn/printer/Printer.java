package com.dn.printer;

import com.dn.exception.NativeLibraryException;
import com.dn.exception.PrinterOperationException;

import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * A printer, reached through the connection that was last opened on it.
 */
public class Printer {
    public static Logger logger = Logger.getLogger(Printer.class);

    public enum OS { WINDOWS, LINUX }

    /**
     * Null while none is open; send then throws PrinterOperationException.
     */
    private IPrinterConnection connection = null;

    /**
     * Opens the given connection and keeps it for the sends that follow.
     */
    public void openConnection(IPrinterConnection conn) throws NativeLibraryException {
        conn.openConnection();
        // The connection is kept only once open succeeds. A connection kept before is replaced
        // without being closed, so callers close it first.
        connection = conn;
    }

    /**
     * Closes the open connection, if there is one.
     */
    public void closeConnection() throws NativeLibraryException {
        if (connection != null) {
            IPrinterConnection conn = connection;
            // The field is cleared before closing, so a close that throws still leaves none kept,
            // and a second call does nothing.
            connection = null;
            conn.closeConnection();
        }
    }

    public void send(String str)
            throws InterruptedException, NativeLibraryException, IOException, PrinterOperationException {
        currentConnection().send(str);
    }

    public void send(byte[] data)
            throws InterruptedException, NativeLibraryException, IOException, PrinterOperationException {
        currentConnection().send(data);
    }

    private IPrinterConnection currentConnection() throws PrinterOperationException {
        if (connection == null)
            throw new PrinterOperationException("No printer connection is open");
        return connection;
    }
}
