/*
 * Runs the real program: start calls DownloadFW.main for a printer name and takes the visible
 * frame. The tests then find controls by type and order among the content pane's direct children
 * and click them. A fresh temporary output file per test collects everything the virtual printer
 * receives. sent() does not delete it, so each assertion sees all the bytes the test has sent. The
 * assertions follow doClick directly, so they expect each job to have finished when the click
 * returns.
 */
package com.dn.downloadservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.TextField;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFrame;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Each job of the window, run by pressing its button on the window that DownloadFW.main opens,
 * against the virtual printer of stubs/.
 */
public class UserInterfaceTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private JFrame frame;

    /**
     * Starts the program for the named printer, with the virtual printer writing to a new file.
     */
    private void start(String printerName) throws Exception {
        // Set before main, so the connections the window opens write into this test's folder.
        System.setProperty("virtual.printer.out", new File(folder.getRoot(), "printer.out").getPath());
        DownloadFW.main(new String[] { printerName });
        // Runs after the window that main shows, and on its thread, so the test sees it whole.
        EventQueue.invokeAndWait(new Runnable() {
            @Override
            public void run() {
                // Frames disposed by earlier tests are no longer visible, so only this test's
                // window is taken.
                for (Frame f : Frame.getFrames())
                    if (f.isVisible())
                        frame = (JFrame) f;
            }
        });
    }

    @After
    public void close() {
        // Disposing the window keeps the next test's frame search from finding it.
        frame.dispose();
    }

    private byte[] sent() throws Exception {
        File out = new File(System.getProperty("virtual.printer.out"));
        return out.exists() ? Files.readAllBytes(out.toPath()) : new byte[0];
    }

    private <T extends Component> List<T> components(Class<T> type) {
        List<T> found = new ArrayList<T>();
        // Only direct children are searched, in the pane's order, which is the order field(index)
        // and button(index) count in.
        for (Component c : frame.getContentPane().getComponents())
            if (type.isInstance(c))
                found.add(type.cast(c));
        return found;
    }

    /**
     * @return The index-th button whose caption, trimmed, is text.
     */
    private JButton button(String text, int index) {
        List<JButton> found = new ArrayList<JButton>();
        for (JButton b : components(JButton.class))
            if (b.getText().trim().equals(text))
                found.add(b);
        // Throws IndexOutOfBoundsException when fewer than index + 1 buttons have this caption.
        return found.get(index);
    }

    private TextField field(int index) {
        return components(TextField.class).get(index);
    }

    private File file(String name, int size) throws Exception {
        File f = folder.newFile(name);
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++)
            data[i] = (byte) (i * 7);
        Files.write(f.toPath(), data);
        return f;
    }

    @Test
    public void startShowsTitleAndPaths() throws Exception {
        start("TH250");
        assertEquals(DownloadFW.appTitle + " v" + DownloadFW.version, frame.getTitle());
        assertEquals(DownloadFW.firmwarePath, field(0).getText());
        assertEquals(DownloadFW.bootwarePath, field(1).getText());
        assertEquals(DownloadFW.commandPath, field(2).getText());
        // Field 3 holds the hex to send; it and Send stay disabled until Connect is pressed.
        assertFalse(field(3).isEnabled());
        assertFalse(button("Send", 0).isEnabled());
    }

    @Test
    public void loadFirmwareSendsTheFile() throws Exception {
        start("TH250");
        File firmware = file("fw.app", 300);
        field(0).setText(firmware.getPath());
        // Firmware is expected as .app and bootware as .ldr; the bytes must arrive unchanged.
        button("Load", 0).doClick();
        assertArrayEquals(Files.readAllBytes(firmware.toPath()), sent());
    }

    @Test
    public void loadBootwareSendsTheFile() throws Exception {
        start("TH250");
        File bootware = file("boot.ldr", 150);
        field(1).setText(bootware.getPath());
        button("Load", 1).doClick();
        assertArrayEquals(Files.readAllBytes(bootware.toPath()), sent());
    }

    @Test
    public void filesWithAnotherExtensionSendNothing() throws Exception {
        start("TH250");
        // The extensions are swapped here, and the test expects neither load to send anything.
        field(0).setText(file("fw.ldr", 10).getPath());
        button("Load", 0).doClick();
        field(1).setText(file("boot.app", 10).getPath());
        button("Load", 1).doClick();
        assertEquals(0, sent().length);
    }

    @Test
    public void runCommandFileSendsItsCommands() throws Exception {
        start("TH250");
        File commands = folder.newFile("test.cmx");
        Files.write(commands.toPath(), "' a comment\n[HEX] 1B 40\n1D 21 00 ' bold off\n\"Hi\"\n[RESET]\n".getBytes());
        field(2).setText(commands.getPath());
        button("Run", 0).doClick();
        // The comment line and the trailing apostrophe comment send nothing, the hex bytes pass as
        // they are, and "Hi" ends in "\r" alone for the TH250. [RESET] sends 1D FF, the same bytes
        // as the Reset Printer button.
        assertArrayEquals(new byte[] { 0x1B, 0x40, 0x1D, 0x21, 0x00, 'H', 'i', '\r', 0x1D, (byte) 0xFF }, sent());
    }

    @Test
    public void connectSendHexAndDisconnect() throws Exception {
        start("TH250");
        JButton connect = button("Connect", 0);
        connect.doClick();
        // Connect and Disconnect are one button whose caption toggles; the trim covers padding
        // around the caption.
        assertEquals("Disconnect", connect.getText());
        assertTrue(field(3).isEnabled());
        field(3).setText("1B 40");
        button("Send", 0).doClick();
        assertArrayEquals(new byte[] { 0x1B, 0x40 }, sent());
        connect.doClick();
        assertEquals("Connect", connect.getText().trim());
        assertFalse(field(3).isEnabled());
        assertFalse(button("Send", 0).isEnabled());
    }

    @Test
    public void resetPrinterSendsReset() throws Exception {
        start("TH250");
        button("Reset Printer", 0).doClick();
        assertArrayEquals(new byte[] { 0x1D, (byte) 0xFF }, sent());
    }

    @Test
    public void testConnectionSendsTest() throws Exception {
        start("TH250");
        button("Test Connection", 0).doClick();
        assertArrayEquals(new byte[] { 0x1F, 0x74 }, sent());
    }

    @Test
    public void unknownPrinterDoesNotConnect() throws Exception {
        // XYZ matches no printer name, so connecting is expected to fail and leave the controls as
        // they were.
        start("XYZ");
        JButton connect = button("Connect", 0);
        connect.doClick();
        assertEquals("Connect", connect.getText().trim());
        assertFalse(field(3).isEnabled());
        assertEquals(0, sent().length);
    }

    @Test
    public void exitClosesWindowAndConnection() throws Exception {
        start("TH250");
        button("Connect", 0).doClick();
        button("Exit", 0).doClick();
        // Polls until the connection reports it is no longer ready, so the check below runs only
        // after closing has finished.
        while (DownloadFW.conn.ready())
            Thread.sleep(10);
        assertFalse(frame.isDisplayable());
    }
}
