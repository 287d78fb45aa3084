/*
 * Sends single .cmx lines through PrintCommander.processLine over the primary connection, which
 * connect opens before each test and disconnect closes after it. The virtual printer appends what
 * it receives to a file in a temporary folder, and sent() reads that file and deletes it, so each
 * assertion sees only the bytes since the previous read. The tests expect processLine to return a
 * line's bracketed tag, or the passed command when the line has none.
 */
package com.dn.downloadservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The .cmx line rules and the hex helpers, sending through the primary connection to the
 * virtual printer of stubs/.
 */
public class PrintCommanderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File out;

    @Before
    public void connect() {
        out = new File(folder.getRoot(), "printer.out");
        // Set before connecting; the virtual printer reads this property at each transfer.
        System.setProperty("virtual.printer.out", out.getPath());
        // establishPrimaryConnection opens a connection to the printer named here, and TH250 is
        // the model the virtual printer reports by default.
        DownloadFW.printerName = "TH250";
        assertTrue(DownloadFW.establishPrimaryConnection());
    }

    @After
    public void disconnect() throws Exception {
        DownloadFW.closePrimaryConnection();
    }

    private String process(String line, String command, boolean useShortCR) throws Exception {
        return PrintCommander.processLine(line, command, DownloadFW.printer, DownloadFW.conn, useShortCR);
    }

    /**
     * @return The bytes the printer received since the last call.
     */
    private byte[] sent() throws Exception {
        // No file means nothing was sent, since the file is created by the first transfer.
        if (!out.exists())
            return new byte[0];
        byte[] data = Files.readAllBytes(out.toPath());
        out.delete();
        return data;
    }

    @Test
    public void textLinesEndWithTheChosenLineEnding() throws Exception {
        // Without the short line ending, text ends in "\n\r"; with it, only "\r", and a quoted
        // line is sent as text without its quotes.
        assertEquals("TEXT", process("Hi", "TEXT", false));
        assertArrayEquals(new byte[] { 'H', 'i', '\n', '\r' }, sent());
        assertEquals("HEX", process("\"Hi\"", "HEX", true));
        assertArrayEquals(new byte[] { 'H', 'i', '\r' }, sent());
    }

    @Test
    public void commentMessageAndUnsupportedLinesSendNothing() throws Exception {
        // A leading apostrophe marks a comment, and MESSAGE and unknown tags such as FOO send
        // nothing.
        assertEquals("HEX", process("' 1B 40", "HEX", false));
        assertEquals("MESSAGE", process("[MESSAGE] 1B 40", "HEX", false));
        assertEquals("FOO", process("[FOO] 1B 40", "HEX", false));
        assertEquals(0, sent().length);
    }

    @Test
    public void delayWaitsTenthsOfASecond() throws Exception {
        long start = System.currentTimeMillis();
        // The number counts tenths of a second, so 3 waits at least 300 ms; a DELAY with no number
        // still returns its tag.
        assertEquals("DELAY", process("[DELAY] 3", "HEX", false));
        assertTrue(System.currentTimeMillis() - start >= 300);
        assertEquals("DELAY", process("[DELAY]", "HEX", false));
        assertEquals(0, sent().length);
    }

    @Test
    public void lineFeedsBecomeOneCommandWithTheirCount() throws Exception {
        // A hex line of only line feeds is sent as 0x14 followed by the count, with lowercase
        // counted too: four gives 0x14 0x04.
        process("0A", "HEX", false);
        assertArrayEquals(new byte[] { 0x14, 0x01 }, sent());
        process("0A 0A 0A 0a", "HEX", false);
        assertArrayEquals(new byte[] { 0x14, 0x04 }, sent());
        process("0A 0A 0A 0A 0A 0A 0A 0A 0A 0A", "HEX", false);
        assertArrayEquals(new byte[] { 0x14, 0x0A }, sent());
    }

    @Test
    public void isValidHexString() {
        // Groups of one or two hex digits separated by single spaces pass; an empty string, three
        // digits, a non-hex digit or a double space fail.
        assertTrue(PrintCommander.isValidHexString("1B 40 a"));
        assertFalse(PrintCommander.isValidHexString(""));
        assertFalse(PrintCommander.isValidHexString("1B4"));
        assertFalse(PrintCommander.isValidHexString("1G"));
        assertFalse(PrintCommander.isValidHexString("1B  40"));
    }

    @Test
    public void bytesToHexString() {
        byte[] bytes = { 0x1B, 0x40, (byte) 0xFF, 0x0A };
        // Bytes print as uppercase pairs, and the second argument sets how many go in each
        // space-separated group: with 3, "1B40FF" then "0A".
        assertEquals("1B 40 FF 0A", PrintCommander.bytesToHexString(bytes));
        assertEquals("", PrintCommander.bytesToHexString(new byte[0]));
        assertEquals("1B40 FF0A", PrintCommander.bytesToHexString(bytes, 2));
        assertEquals("1B40FF 0A", PrintCommander.bytesToHexString(bytes, 3));
    }
}
