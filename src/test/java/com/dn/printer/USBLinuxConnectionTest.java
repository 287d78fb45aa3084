/*
 * Drives USBLinuxConnection directly against the virtual printer. Claiming its interface twice, or
 * a transfer it cannot write to its output file, throws UsbException. The tests expect each such
 * failure to reach the caller as a NativeLibraryException.
 */
package com.dn.printer;

import static org.junit.Assert.fail;

import com.dn.exception.NativeLibraryException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A connection to the virtual printer of stubs/ that cannot open or send tells its caller.
 */
public class USBLinuxConnectionTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void openFailsWithoutThePrinterOrItsInterface() throws Exception {
        try {
            // The virtual printer reports only the TH250's ids, so no TH230 is found.
            new USBLinuxConnection("TH230").openConnection();
            fail("TH230 is not attached");
        } catch (NativeLibraryException e) {
        }
        USBLinuxConnection holder = new USBLinuxConnection("TH250");
        holder.openConnection();
        try {
            // The holder has claimed the interface, so a second claim fails; the finally releases
            // the holder's claim even when the assertion fails.
            new USBLinuxConnection("TH250").openConnection();
            fail("the interface is claimed");
        } catch (NativeLibraryException e) {
        } finally {
            holder.closeConnection();
        }
    }

    @Test
    public void sendFailsWhenThePrinterTakesNoData() throws Exception {
        // The output path names a directory, so writing fails and both the byte and the text send
        // must throw.
        System.setProperty("virtual.printer.out", folder.getRoot().getPath());
        USBLinuxConnection conn = new USBLinuxConnection("TH250");
        conn.openConnection();
        try {
            conn.send(new byte[] { 0x1B, 0x40 });
            fail("bytes sent");
        } catch (NativeLibraryException e) {
        }
        try {
            conn.send("Hi");
            fail("text sent");
        } catch (NativeLibraryException e) {
        } finally {
            conn.closeConnection();
        }
    }
}
