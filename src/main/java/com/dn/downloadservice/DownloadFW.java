package com.dn.downloadservice;

import com.dn.exception.NativeLibraryException;
import com.dn.printer.IPrinterConnection;
import com.dn.printer.Printer;
import com.dn.printer.USBLinuxConnection;

import java.awt.EventQueue;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The start of the program, and the state that the window reads: the printer, its primary
 * connection, the file paths and the lock that every job on the printer takes.
 */
public class DownloadFW {
    public static String appTitle = "Download Service";
    public static String version = "1.0";

    public enum PrinterName { TH250, TH230, TH210, A799, A798, A776, A760, H300C, H300S, UNKNOWN }

    public static String printerName = "";
    public static PrinterName pName = PrinterName.UNKNOWN;
    /**
     * Any os.name not starting with "windows" in lower case counts as LINUX, macOS included.
     */
    public static Printer.OS os =
            System.getProperty("os.name").toLowerCase().startsWith("windows") ? Printer.OS.WINDOWS : Printer.OS.LINUX;

    public static Printer printer = new Printer();
    public static IPrinterConnection conn = null;

    /**
     * The paths the window's file fields start with, and the file of the current download.
     */
    public static String firmwarePath = System.getProperty("user.dir");
    public static String bootwarePath = System.getProperty("user.dir");
    public static String commandPath = System.getProperty("user.dir");
    public static String downloadFilename = "";
    public static String downloadFileExtension = "";
    /**
     * True for the older file formats, app and ldr.
     */
    public static boolean isLegacy = false;

    /**
     * Guarded by the DownloadFW.class monitor, and touched only inside the synchronized getLock
     * and freeLock.
     */
    private static boolean isLocked = false;

    /**
     * Starts the window for the printer named by the first argument, e.g. TH250.
     */
    public static void main(String[] args) {
        printerName = args.length > 0 ? args[0] : "";
        pName = getPrinterName(printerName);
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                UserInterface window = new UserInterface();
                window.frmDownloadService.setVisible(true);
            }
        });
    }

    /**
     * @return The printer with the given name, matched case-insensitively, else UNKNOWN.
     */
    public static PrinterName getPrinterName(String name) {
        for (PrinterName p : PrinterName.values()) {
            if (p.name().equalsIgnoreCase(name))
                return p;
        }
        return PrinterName.UNKNOWN;
    }

    /**
     * Closes the primary connection, if one is open, and opens a new one to the printer named
     * printerName.
     *
     * @return True if the connection is open and ready.
     */
    public static boolean establishPrimaryConnection() {
        try {
            // The Printer keeps one connection, so the old one is closed first. If this close
            // throws, false is returned and nothing new is opened.
            printer.closeConnection();
            conn = new USBLinuxConnection(printerName);
            printer.openConnection(conn);
            // A connection that opened but is not ready stays kept by the printer until it is
            // closed.
            return conn.ready();
        } catch (Exception e) {
            Printer.logger.info("Printer not found: " + printerName);
            Printer.logger.error(e.getMessage());
            return false;
        }
    }

    public static void closePrimaryConnection() throws NativeLibraryException {
        printer.closeConnection();
    }

    /**
     * Takes the one lock for the jobs on the printer, waiting for it up to the given seconds.
     *
     * @return True if the caller now holds the lock.
     */
    public static synchronized boolean getLock(int seconds, String caller) {
        // The sum is in long, so large second counts cannot overflow int. For example, 60 seconds
        // puts the end 60000 ms ahead.
        long end = System.currentTimeMillis() + seconds * 1000L;
        try {
            // This loops because wait can return early, or after another waiter has taken the
            // lock. Zero or fewer seconds fails at once on a held lock.
            while (isLocked) {
                long wait = end - System.currentTimeMillis();
                if (wait <= 0)
                    return false;
                // wait releases the monitor so freeLock can run meanwhile. The value is always
                // positive here, because wait(0) would never time out.
                DownloadFW.class.wait(wait);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
        isLocked = true;
        Printer.logger.trace(caller);
        return true;
    }

    /**
     * Frees the lock. Freeing it again before the next getLock changes nothing.
     */
    public static synchronized void freeLock(String caller) {
        Printer.logger.trace(caller);
        isLocked = false;
        // caller is only logged and is never checked. All waiters wake, but only the first to
        // retake the monitor gets the lock.
        DownloadFW.class.notifyAll();
    }

    /**
     * @return {directory, filename} of the given path; a directory gives an empty filename.
     */
    public static String[] splitPathAndFilename(String fullPath) {
        File file = new File(fullPath);
        if (file.isDirectory())
            return new String[] { fullPath, "" };
        // getParent gives null for a bare name such as fw.app.
        return new String[] { file.getParent(), file.getName() };
    }

    public static boolean verifyFileExists(String path) {
        return new File(path).isFile();
    }

    public static void setIsLegacyBasedOnExtension(String extension) {
        isLegacy = extension.equalsIgnoreCase("app") || extension.equalsIgnoreCase("ldr");
    }

    public static void loadFirmware() {
        // firmwarePath is the whole file path here, while the other two loads append
        // downloadFilename.
        sendFileToPrinter("loadFirmware", firmwarePath, false);
    }

    public static void loadBootware() {
        sendFileToPrinter("loadBootware", bootwarePath + "//" + downloadFilename, false);
    }

    public static void loadCommands() {
        sendFileToPrinter("loadCommands", commandPath + "//" + downloadFilename, true);
    }

    /**
     * Takes the lock, opens the primary connection, sends the file's bytes or runs it as a .cmx
     * command file, then closes the connection and frees the lock.
     */
    private static void sendFileToPrinter(String caller, String path, boolean isCommandFile) {
        // After 60 seconds without the lock the job is dropped unsent.
        if (!getLock(60, caller)) {
            Printer.logger.info(caller + ": timed out waiting for lock. Try again later.");
            return;
        }
        try {
            if (establishPrimaryConnection()) {
                if (isCommandFile) {
                    // These four models take the short line ending: CR alone instead of LF CR.
                    boolean useShortCR = pName == PrinterName.A799 || pName == PrinterName.TH250
                            || pName == PrinterName.H300C || pName == PrinterName.H300S;
                    PrintCommander.sendCommandFileToPrinter(path, printer, conn, useShortCR);
                } else {
                    Printer.logger.info("Sending " + path + (isLegacy ? " (legacy format)" : ""));
                    printer.send(Files.readAllBytes(Paths.get(path)));
                }
                Printer.logger.info(caller + ": done");
            }
            // If a send throws, this is skipped and the connection stays open until the next
            // establishPrimaryConnection.
            closePrimaryConnection();
        } catch (Exception e) {
            Printer.logger.info(caller + " Failed");
            Printer.logger.error(e, e);
        } finally {
            // This is in finally, so a failed job never leaves the lock held.
            freeLock(caller);
        }
    }
}
