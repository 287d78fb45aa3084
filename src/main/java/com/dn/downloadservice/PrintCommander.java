package com.dn.downloadservice;

import com.dn.exception.NativeLibraryException;
import com.dn.exception.PrinterOperationException;
import com.dn.printer.IPrinterConnection;
import com.dn.printer.Printer;

import gnu.io.PortInUseException;
import gnu.io.UnsupportedCommOperationException;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * The PrintCommander is a utility class with methods for sending/processing commands and lines to/from the printer. PrintCommander uses the rules for
 * supported .cmx commands.
 */
public class PrintCommander {
    public static String strResetStr = "1D FF";
    public static String strClearStr = "1B 40";

    /**
     * Line endings sent after every text line.
     */
    public static byte[] sPrintAndShortCarriageReturn = new byte[] { '\r' }; // x0D
    public static byte[] sPrintAndCarriageReturn = new byte[] { '\n', '\r'}; // x0A x0D


    /**
     * Sends a command file to the printer. Read and send errors are passed on; others are logged.
     *
     * @param cmd Full path of cmx file
     * @param printer Printer object for sending commands to the printer.
     * @param conn IPrinterConnection object for accessing connection information.
     * @param useShortCR A flag to enable short carriage return mode for text printing. Some printers require this.
     */
    public static void sendCommandFileToPrinter(String cmd, Printer printer, IPrinterConnection conn, boolean useShortCR)
            throws NativeLibraryException, IOException {
        String strCurCommand = "";
        try (FileReader fileReader = new FileReader(cmd)) {
            BufferedReader bufferedReader = new BufferedReader(fileReader);
            String strCurLine;

            //read commands and send to printer.
            while ((strCurLine = bufferedReader.readLine()) != null) {
                // The command name carries from one line to the next, so a single [HEX] header
                // applies to every following line until another header appears.
                strCurCommand = processLine(strCurLine, strCurCommand, printer, conn, useShortCR);
            }

        }
        catch (UnsupportedCommOperationException e) {
            e.printStackTrace();
        }
        catch (PortInUseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes in a line from a cmx file and processes it according to the command that it corresponds to.
     *
     * @param line The line of cmx-formatted data that we need to process and send to the printer.
     * @param commandName The name of the command that the line should correspond to.
     * @param printer Printer object for sending data to the printer.
     * @param conn IPrinterConnection object for connection information.
     * @param useShortCR A flag to enable short carriage return mode for text printing. Some printers require this.
     *
     * @return The new commandName.  (Normally the same as the input, but may be different if a new command is started.)
     *
     * @throws UnsupportedCommOperationException
     * @throws PortInUseException
     * @throws NativeLibraryException
     * @throws IOException
     */
    static String processLine(String line, String commandName, Printer printer, IPrinterConnection conn, boolean useShortCR)
            throws UnsupportedCommOperationException, PortInUseException, NativeLibraryException, IOException {
        if (line.length() < 1)
            return commandName; //skip empty lines

        boolean bQuotedLine = false;
        char firstChar = line.charAt(0);

        /* Lines beginning with an apostrophe are treated as a comment and not sent. */
        if (firstChar == '\'')
            return commandName;

        /* If the line contents should be sent, the variable strCurLine will contain them. */
        String strCurLine = "";

        if (firstChar == '[') {
            int modeEndPos = line.indexOf("]");
            if (modeEndPos > 0)
            {
                // A bracketed name switches the current command, and the text after ']' is handled
                // under that new command on the same line. A '[' with no later ']' is treated as
                // ordinary content.
                commandName = line.substring(1, modeEndPos);
                strCurLine = line.substring(modeEndPos + 1, line.length());
            }
            else
                strCurLine = line;
        } else if (firstChar == '"') {
            // A line that starts with '"' but does not end with one leaves strCurLine empty, and
            // it is then handled under the current command.
            if (line.charAt(line.length() - 1) == '"') {
                strCurLine = line.substring(1, line.length() - 1);
                bQuotedLine = true;
            }
        } else {
            strCurLine = line;
        }

        // Quoted lines and lines under the TEXT command go out as text; every other command name
        // is dispatched by a case-insensitive match.
        if (!bQuotedLine && (commandName.compareToIgnoreCase("TEXT") != 0)) {
            if (commandName.compareToIgnoreCase("HEX") == 0) {
                /* Strip out the comments */
                if (strCurLine.indexOf("'") > 0) {
                    strCurLine = strCurLine.substring(0, strCurLine.indexOf("'"));
                }

                sendHexLineToPrinter(strCurLine, printer, conn);
            }
            else if (commandName.compareToIgnoreCase("RESET") == 0) {
                Printer.logger.info("Sending Reset to printer");
                sendHexLineToPrinter(strResetStr, printer, conn);
            }
            else if (commandName.compareToIgnoreCase("CLEAR") == 0) {
                sendHexLineToPrinter(strClearStr, printer, conn);
            }
            else if (commandName.compareToIgnoreCase("DELAY") == 0) {
                // DELAY text that does not parse as an int once trimmed is logged and skipped.
                sendDelayLineToPrinter(strCurLine);
            }
            else if (commandName.compareToIgnoreCase("MESSAGE") == 0) {
                Printer.logger.info(strCurLine);
            }
            else {
                Printer.logger.info("Command [" + commandName + "] is not supported");
            }
        } else {
            sendTextLineToPrinter(strCurLine, printer, conn, useShortCR);
        }
        return commandName;
    }

    /**
     * Sends a CMXLine containing a set of hex values to the printer.
     *
     * @param instructionLine
     * @param printer
     * @param conn
     * @throws UnsupportedCommOperationException
     * @throws PortInUseException
     * @throws NativeLibraryException
     * @throws IOException
     */
    private static void sendHexLineToPrinter(String instructionLine, Printer printer, IPrinterConnection conn)
            throws UnsupportedCommOperationException, PortInUseException, NativeLibraryException, IOException {
        String[] splitLine;
        // Tokens are split on runs of spaces, so a double space adds no token.
        splitLine = instructionLine.trim().split(" +");
        int len = splitLine.length;
        byte[] data = new byte[len];
        boolean allLineFeeds = true;
        for (int j = 0; j < len; j++)
        {
            if (!(splitLine[j].equalsIgnoreCase("0A")))
            {
                allLineFeeds = false;
                break;
            }
        }

        /* A line of only 0A values is replaced by a 14 command with the count. */
        if (allLineFeeds)
        {
            // A run of n "0A" tokens collapses into the two-byte command 14 followed by n as a
            // two-character hex token, for example ten 0A values become "14 0A".
            String[] header = {"14", String.format("%02X", len)};

            splitLine = header;
            data = new byte[2];
            len = 2;
        }

        /* Send Request Data To Printer - Hex Values .*/
        for (int i = 0; i < len; i++) {
            /* Simple Error Checking for Bad Values */
            if (splitLine[i].length() > 1) {
                // Each token is read as a high and a low hex digit, so "1B" gives 0x1B; characters
                // after the second are ignored, and a non-hex digit yields -1 from
                // Character.digit, which corrupts the byte without raising an error.
                data[i] = (byte) ((Character.digit(splitLine[i].charAt(0), 16) << 4) + Character.digit(splitLine[i].charAt(1), 16));
            } else if (splitLine[i].length() == 1) {
                // A single-digit token such as "A" becomes 0x0A.
                data[i] = (byte) Character.digit(splitLine[i].charAt(0), 16);
            }
        }

        if (instructionLine.trim().length() > 0)
            sendBytesToPrinter(data, printer, conn);
    }

    /**
     * Sends a text line to the printer as text, not hex data.
     *
     * @param strCurLine The line as text.
     * @param printer The printer object.
     * @param conn The connection object as input to the printer.
     * @param useShortCR A flag to determine if a shorted carriage return print mode should be used.
     * 
     * @throws UnsupportedCommOperationException
     * @throws PortInUseException
     */
    private static void sendTextLineToPrinter(String strCurLine, Printer printer, IPrinterConnection conn, boolean useShortCR)
            throws UnsupportedCommOperationException, PortInUseException, NativeLibraryException, IOException {
        try {
            printer.send(strCurLine);
            if (useShortCR)
                sendBytesToPrinter(sPrintAndShortCarriageReturn, printer, conn);
            else
                sendBytesToPrinter(sPrintAndCarriageReturn, printer, conn);
        }
        catch (InterruptedException e) {
            e.printStackTrace();
        } catch (PrinterOperationException e) {
            e.printStackTrace();
        }
    }

    /**
     * Pauses code operation to 'delay' the sending of additional data to the printer.
     *
     * @param strCurLine The number of tenths of a second to delay the sending of commands.
     */
    private static void sendDelayLineToPrinter(String strCurLine) {
        Printer.logger.info("Delay: " + strCurLine + " tenths of a second");
        int delayTime = 0;
        try {
            delayTime = Integer.parseInt(strCurLine.trim());
        } catch (NumberFormatException e) {
            // Not a number: logged below as a delay that cannot be made.
        }
        if (delayTime > 0)
        {
            // Sleep
            try {
                // For example, 15 tenths gives a 1500 ms sleep. The interrupt flag is restored
                // instead of swallowed, so callers can still see the interrupt.
                Thread.sleep(delayTime * 100);
            } catch(InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
        }
        else
        {
            Printer.logger.info("Cannot delay by " + strCurLine + " tenths of a second");
        }
    }

    /**
     * Handles the interface for transmitting data to the printer.
     *
     * @param data The byte array of data that is to be sent to the printer.
     * @param printer The printer object.
     * @param conn The connection object for the printer.
     *
     * @throws UnsupportedCommOperationException
     * @throws PortInUseException
     * @throws NativeLibraryException
     * @throws IOException
     */
    private static void sendBytesToPrinter(byte[] data, Printer printer, IPrinterConnection conn)
            throws UnsupportedCommOperationException, PortInUseException, NativeLibraryException, IOException {
        try { // Send Data to Printer
            printer.send(data);
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (NativeLibraryException e) {
            throw e;
        } catch (IOException e) {
            throw e;
        } catch (PrinterOperationException e) {
            e.printStackTrace();
        }
        catch (Exception e)
        {
            String eMessage = e.getMessage();
            // Recovery is tied to this exact message text. Any other unexpected exception is only
            // printed, and the data is not resent.
            if ("This device has been disconnected".equals(eMessage))
            {
                Printer.logger.warn(eMessage);
                Printer.logger.info("Attempting to connect and resend...");
                printer.closeConnection();
                // The resend is attempted once; if it fails again, the failure is passed on or
                // logged.
                printer.openConnection(conn);
                try {
                    printer.send(data);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                } catch (NativeLibraryException e1) {
                    throw e1;
                } catch (IOException e1) {
                    throw e1;
                } catch (PrinterOperationException e1) {
                    e1.printStackTrace();
                }
                catch (Exception e1)
                {
                    Printer.logger.error(e1.getMessage());
                    Printer.logger.info("Reconnect failed.  Try manually closing and re-opening connection");
                }
            }
            else
                e.printStackTrace();
        }
    }

    /**
     * Converts a byte array to a string of hex values separated by spaces.
     */
    protected final static char[] hexArray = "0123456789ABCDEF".toCharArray();
    public static String bytesToHexString(byte[] bytes)
    {
        // Each byte needs two digits plus a separator except the last, giving 3n-1 characters. The
        // max call keeps an empty array at length 0 instead of -1.
        char[] hexChars = new char[Math.max(bytes.length * 3 - 1, 0)];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            if (j > 0)
                hexChars[j * 3 - 1] = ' ';

            hexChars[j * 3] = hexArray[v >>> 4];
            hexChars[j * 3 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Converts a byte array into a string of hex (2 characters) combinations, with a space delimiter between every bundleSize hex combinations.
     *
     * @param bytes The byte array to convert. (Each byte array byte yields two hex characters.)
     * @param bundleSize How many groups of two characters to wait between applying a space delimiter.
     * @return A string of hex values, with each byte represented by two hex characters. Delimited by a space every bundleSize multiples.
     */
    public static String bytesToHexString(byte[] bytes, int bundleSize)
    {
        char BUNDLE_SEP = ' ';

        // The buffer has one slot reserved per complete bundle. With 4 bytes and a bundleSize of
        // 2, the length is 8+2=10, and trim removes the trailing separator. A bundleSize of 0
        // divides by zero.
        char[] hexChars = new char[bytes.length * 2 + bytes.length / bundleSize ];
        for ( int j = 0, k = 1; j < bytes.length; j++, k++ )
        {
            int v = bytes[j] & 0xFF;
            int start = j * 2 + j / bundleSize ;

            hexChars[start]     = hexArray[v >>> 4];
            hexChars[start + 1] = hexArray[v & 0x0F];
            if (k % bundleSize == 0)
                hexChars[start + 2] = BUNDLE_SEP;
        }
        return new String(hexChars).trim();
    }

    /**
     * Verifies if a string is a valid hex string.
     *
     * @param hexString The string containing supposed hex values to be tested.
     * @return True or false depending on if all values are valid.
     */
    public static boolean isValidHexString(final String hexString) {

        if (hexString.length() == 0) return false;

        try {
            String splitstring[] = hexString.split(" ");
            for (int i = 0; i < splitstring.length; i++) {
                // Each space-separated token must be at most two characters and parse as hex. An
                // empty token, such as one from a double space, fails to parse, so the method
                // returns false.
                if (splitstring[i].length() > 2) {
                    return false;
                } else {
                    Long.parseLong(splitstring[i], 16);
                }
            }
        } catch (NumberFormatException nfe) {
            return false;

        } catch (Exception e) {
            Printer.logger.info("Error in isValidHexString");
            Printer.logger.error(e.getMessage());
        }
        return true;
    }
}
