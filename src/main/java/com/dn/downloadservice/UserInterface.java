/*
 * Builds a Swing window from which an operator loads firmware, bootware and command files into a
 * printer, sends single hex commands, and resets or tests the printer. Each button handler writes
 * the chosen paths and filenames into static fields of DownloadFW and then calls a DownloadFW or
 * PrintCommander operation, so the printer state lives there rather than in this class. Connection
 * work is guarded by DownloadFW.getLock and DownloadFW.freeLock, and closeConnection always frees
 * the lock and returns the connect controls to their idle state. During file and connection work,
 * setControlsEnabled greys out most controls and restores them afterwards.
 */
package com.dn.downloadservice;

import com.dn.exception.NativeLibraryException;
import com.dn.printer.Printer;

import gnu.io.PortInUseException;
import gnu.io.UnsupportedCommOperationException;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.plaf.basic.BasicFileChooserUI;

/**
 * The instance holds only the widgets; the printer, connection, printer name, OS and paths are
 * read from and written to DownloadFW statics.
 */
public class UserInterface {
	/**
	 * Tagged hex lines sent through sendToPrinter by resetPrinter and testConnection; the "[HEX]"
	 * tag travels inside the line, because sendToPrinter passes an empty type to
	 * PrintCommander.processLine.
	 */
	public static String strResetStr = "[HEX] 1D FF";
	public static String strTestStr = "[HEX] 1F 74";
	/**
	 * connectOrDisconnect decides whether it is connected by comparing the button caption with
	 * this string, so editing either caption changes that test; the padding is part of the
	 * compared text.
	 */
	private static String strBtnConnectTxt =    "  Connect   ";
	private static String strBtnDisconnectTxt = "Disconnect";

	/**
	 * Package-private so other code in the package can reach it; the constructor builds it but
	 * does not make it visible.
	 */
	JFrame frmDownloadService = null;
	private JButton btnResetPrinter = null;
	private JButton btnTestConnection = null;
	private TextField txtFirmwareFile;
	private TextField txtBootwareFile;
	private TextField txtCommandFile;
	private JButton btnFirmwareFile;
	private JButton btnBootwareFile;
	private JButton btnCommandFile;
	private JButton btnLoadFirmware;
	private JButton btnLoadBootware;
	private JButton btnRunCommand;
	private JButton btnExit;
	private JLabel lblFirmwareFileName;
	private JLabel lblBootwareFileName;
	private JLabel lblCommandFileName;
	private TextField txtHexCommand;
	private JLabel lblHexCommand;
	private JButton btnConnect;
	private JButton btnSendHexCommand;

	public UserInterface() {
		initialize();
	}

	/**
	 * Lays out four rows of controls plus a bottom row on one GridBagLayout and wires each button
	 * to exactly one handler method below.
	 */
	private void initialize() {
		Printer.logger.trace("");
		frmDownloadService = new JFrame();
		frmDownloadService.setResizable(false);
		// The close box fires windowClosing, after which EXIT_ON_CLOSE ends the JVM; the Exit
		// button disposes the frame, which fires windowClosed. Both routes close the printer
		// connection and free the lock through closeConnection.
		frmDownloadService.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosed(WindowEvent e) {
				closeConnection("windowClosed");
			}
			@Override
			public void windowClosing(WindowEvent e) {
				closeConnection("windowClosing");
			}
		});
		frmDownloadService.setTitle(DownloadFW.appTitle + " v" + DownloadFW.version);
		frmDownloadService.setBounds(100, 100, 660, 307);
		frmDownloadService.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		GridBagLayout gridBagLayout = new GridBagLayout();
		// Five columns plus the trailing GridBag slot: column 0 is a 21-pixel left margin, and
		// columns 2 and 4 share any extra width; row 9 has weight 1 and absorbs spare height,
		// keeping rows 0 to 3 and row 8 at the top.
		gridBagLayout.columnWidths = new int[]{21, 0, 296, 0, 93, 0};
		gridBagLayout.rowHeights = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
		gridBagLayout.columnWeights = new double[]{0.0, 0.0, 1.0, 0.0, 1.0, Double.MIN_VALUE};
		gridBagLayout.rowWeights = new double[]{0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 1.0, Double.MIN_VALUE};
		frmDownloadService.getContentPane().setLayout(gridBagLayout);
		lblFirmwareFileName = new JLabel("Firmware File Name:");
		GridBagConstraints gbc_lblFirmwareFileName = new GridBagConstraints();
		gbc_lblFirmwareFileName.insets = new Insets(0, 0, 5, 5);
		gbc_lblFirmwareFileName.gridx = 1;
		gbc_lblFirmwareFileName.gridy = 0;
		frmDownloadService.getContentPane().add(lblFirmwareFileName, gbc_lblFirmwareFileName);
		// Placeholder text only; it is replaced with DownloadFW.firmwarePath near the end of
		// initialize, as are the other two file fields.
		txtFirmwareFile = new TextField("Firmware File Name");
		txtFirmwareFile.setColumns(18);
		GridBagConstraints gbc_txtFirmwareFile = new GridBagConstraints();
		gbc_txtFirmwareFile.fill = GridBagConstraints.HORIZONTAL;
		gbc_txtFirmwareFile.insets = new Insets(0, 0, 5, 5);
		gbc_txtFirmwareFile.gridx = 2;
		gbc_txtFirmwareFile.gridy = 0;
		frmDownloadService.getContentPane().add(txtFirmwareFile, gbc_txtFirmwareFile);
		btnFirmwareFile = new JButton("Browse");
		// Browse writes the chosen absolute path back into the field; nothing is loaded until Load
		// is pressed.
		btnFirmwareFile.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				fileBrowse(txtFirmwareFile);
			}
		});

		GridBagConstraints gbc_btnFirmwareFile = new GridBagConstraints();
		gbc_btnFirmwareFile.insets = new Insets(0, 0, 5, 5);
		gbc_btnFirmwareFile.gridx = 3;
		gbc_btnFirmwareFile.gridy = 0;
		frmDownloadService.getContentPane().add(btnFirmwareFile, gbc_btnFirmwareFile);
		btnLoadFirmware = new JButton("Load");
		// Load reads the field's text at click time, so a typed path works as well as a browsed
		// one.
		btnLoadFirmware.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				loadFirmware();
			}
		});

		GridBagConstraints gbc_btnLoadFirmware = new GridBagConstraints();
		gbc_btnLoadFirmware.fill = GridBagConstraints.HORIZONTAL;
		gbc_btnLoadFirmware.insets = new Insets(0, 0, 5, 0);
		gbc_btnLoadFirmware.gridx = 4;
		gbc_btnLoadFirmware.gridy = 0;
		frmDownloadService.getContentPane().add(btnLoadFirmware, gbc_btnLoadFirmware);
		lblBootwareFileName = new JLabel("Bootware File Name:");
		GridBagConstraints gbc_lblBootwareFileName = new GridBagConstraints();
		gbc_lblBootwareFileName.insets = new Insets(0, 0, 5, 5);
		gbc_lblBootwareFileName.gridx = 1;
		gbc_lblBootwareFileName.gridy = 1;
		frmDownloadService.getContentPane().add(lblBootwareFileName, gbc_lblBootwareFileName);
		txtBootwareFile = new TextField("Bootware File Name");
		txtBootwareFile.setColumns(18);
		GridBagConstraints gbc_txtBootwareFile = new GridBagConstraints();
		gbc_txtBootwareFile.fill = GridBagConstraints.HORIZONTAL;
		gbc_txtBootwareFile.insets = new Insets(0, 0, 5, 5);
		gbc_txtBootwareFile.gridx = 2;
		gbc_txtBootwareFile.gridy = 1;
		frmDownloadService.getContentPane().add(txtBootwareFile, gbc_txtBootwareFile);
		btnBootwareFile = new JButton("Browse");
		btnBootwareFile.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				fileBrowse(txtBootwareFile);
			}
		});
		GridBagConstraints gbc_btnBootwareFile = new GridBagConstraints();
		gbc_btnBootwareFile.insets = new Insets(0, 0, 5, 5);
		gbc_btnBootwareFile.gridx = 3;
		gbc_btnBootwareFile.gridy = 1;
		frmDownloadService.getContentPane().add(btnBootwareFile, gbc_btnBootwareFile);
		btnLoadBootware = new JButton("Load");
		btnLoadBootware.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				loadBootware();
			}
		});
		GridBagConstraints gbc_btnLoadBootware = new GridBagConstraints();
		gbc_btnLoadBootware.fill = GridBagConstraints.HORIZONTAL;
		gbc_btnLoadBootware.insets = new Insets(0, 0, 5, 0);
		gbc_btnLoadBootware.gridx = 4;
		gbc_btnLoadBootware.gridy = 1;
		frmDownloadService.getContentPane().add(btnLoadBootware, gbc_btnLoadBootware);
		lblCommandFileName = new JLabel("Command File Name:");
		GridBagConstraints gbc_lblCommandFileName = new GridBagConstraints();
		gbc_lblCommandFileName.insets = new Insets(0, 0, 5, 5);
		gbc_lblCommandFileName.gridx = 1;
		gbc_lblCommandFileName.gridy = 2;
		frmDownloadService.getContentPane().add(lblCommandFileName, gbc_lblCommandFileName);
		txtCommandFile = new TextField("Command File Name");
		txtCommandFile.setColumns(18);
		GridBagConstraints gbc_txtCommandFile = new GridBagConstraints();
		gbc_txtCommandFile.fill = GridBagConstraints.HORIZONTAL;
		gbc_txtCommandFile.insets = new Insets(0, 0, 5, 5);
		gbc_txtCommandFile.gridx = 2;
		gbc_txtCommandFile.gridy = 2;
		frmDownloadService.getContentPane().add(txtCommandFile, gbc_txtCommandFile);
		btnCommandFile = new JButton("Browse");
		btnCommandFile.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				fileBrowse(txtCommandFile);
			}
		});
		GridBagConstraints gbc_btnCommandFile = new GridBagConstraints();
		gbc_btnCommandFile.insets = new Insets(0, 0, 5, 5);
		gbc_btnCommandFile.gridx = 3;
		gbc_btnCommandFile.gridy = 2;
		frmDownloadService.getContentPane().add(btnCommandFile, gbc_btnCommandFile);
		btnRunCommand = new JButton("Run");
		btnRunCommand.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				runCommandFile();
			}
		});
		GridBagConstraints gbc_btnRunCommand = new GridBagConstraints();
		gbc_btnRunCommand.fill = GridBagConstraints.HORIZONTAL;
		gbc_btnRunCommand.insets = new Insets(0, 0, 5, 0);
		gbc_btnRunCommand.gridx = 4;
		gbc_btnRunCommand.gridy = 2;
		frmDownloadService.getContentPane().add(btnRunCommand, gbc_btnRunCommand);
		lblHexCommand = new JLabel("Hex command:");
		GridBagConstraints gbc_lblHexCommand = new GridBagConstraints();
		gbc_lblHexCommand.anchor = GridBagConstraints.EAST;
		gbc_lblHexCommand.insets = new Insets(0, 0, 5, 5);
		gbc_lblHexCommand.gridx = 1;
		gbc_lblHexCommand.gridy = 3;
		frmDownloadService.getContentPane().add(lblHexCommand, gbc_lblHexCommand);
		txtHexCommand = new TextField();
		txtHexCommand.setColumns(18);
		GridBagConstraints gbc_txtHexCommand = new GridBagConstraints();
		gbc_txtHexCommand.fill = GridBagConstraints.HORIZONTAL;
		gbc_txtHexCommand.insets = new Insets(0, 0, 5, 5);
		gbc_txtHexCommand.gridx = 2;
		gbc_txtHexCommand.gridy = 3;
		frmDownloadService.getContentPane().add(txtHexCommand, gbc_txtHexCommand);
		// The hex field and Send button stay disabled until connectOrDisconnect opens a
		// connection; closeConnection disables them again.
		txtHexCommand.setEnabled(false);
		btnConnect = new JButton(strBtnConnectTxt);
		btnConnect.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				connectOrDisconnect();
			}
		});
		GridBagConstraints gbc_btnConnect = new GridBagConstraints();
		gbc_btnConnect.insets = new Insets(0, 0, 5, 5);
		gbc_btnConnect.gridx = 3;
		gbc_btnConnect.gridy = 3;
		frmDownloadService.getContentPane().add(btnConnect, gbc_btnConnect);
		btnSendHexCommand = new JButton("Send");
		btnSendHexCommand.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				sendHexCommand();
			}
		});
		GridBagConstraints gbc_btnSendHexCommand = new GridBagConstraints();
		gbc_btnSendHexCommand.fill = GridBagConstraints.HORIZONTAL;
		gbc_btnSendHexCommand.insets = new Insets(0, 0, 5, 0);
		gbc_btnSendHexCommand.gridx = 4;
		gbc_btnSendHexCommand.gridy = 3;
		frmDownloadService.getContentPane().add(btnSendHexCommand, gbc_btnSendHexCommand);
		btnSendHexCommand.setEnabled(false);
		btnResetPrinter = new JButton("Reset Printer");
		btnResetPrinter.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				resetPrinter();
			}
		});
		GridBagConstraints gbc_btnResetPrinter = new GridBagConstraints();
		gbc_btnResetPrinter.fill = GridBagConstraints.HORIZONTAL;
		gbc_btnResetPrinter.insets = new Insets(0, 0, 5, 5);
		gbc_btnResetPrinter.gridx = 1;
		// Rows 4 to 7 hold no components, so the bottom buttons sit below an empty gap of
		// zero-height rows.
		gbc_btnResetPrinter.gridy = 8;
		frmDownloadService.getContentPane().add(btnResetPrinter, gbc_btnResetPrinter);
		btnTestConnection = new JButton("Test Connection");
		btnTestConnection.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				testConnection();
			}
		});

		GridBagConstraints gbc_btnTestConnection = new GridBagConstraints();
		gbc_btnTestConnection.anchor = GridBagConstraints.WEST;
		gbc_btnTestConnection.insets = new Insets(0, 0, 5, 5);
		gbc_btnTestConnection.gridx = 2;
		gbc_btnTestConnection.gridy = 8;
		frmDownloadService.getContentPane().add(btnTestConnection, gbc_btnTestConnection);
		// Overwrites the constructor placeholders with the paths DownloadFW currently holds.
		txtFirmwareFile.setText(DownloadFW.firmwarePath);
		txtBootwareFile.setText(DownloadFW.bootwarePath);
		txtCommandFile.setText(DownloadFW.commandPath);
		btnExit = new JButton("Exit");
		btnExit.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				exitGui();
			}
		});
		GridBagConstraints gbc_btnExit = new GridBagConstraints();
		gbc_btnExit.fill = GridBagConstraints.HORIZONTAL;
		gbc_btnExit.insets = new Insets(0, 0, 5, 0);
		gbc_btnExit.gridx = 4;
		gbc_btnExit.gridy = 8;
		frmDownloadService.getContentPane().add(btnExit, gbc_btnExit);
	}

	/**
	 * Toggles the file rows, Reset, Test and Exit; the Load and Run buttons, Connect and the hex
	 * controls are left as they are.
	 */
	private void setControlsEnabled(boolean isEnabled) {
		btnResetPrinter.setEnabled(isEnabled);
		btnTestConnection.setEnabled(isEnabled);
		txtFirmwareFile.setEnabled(isEnabled);
		txtBootwareFile.setEnabled(isEnabled);
		txtCommandFile.setEnabled(isEnabled);
		btnFirmwareFile.setEnabled(isEnabled);
		btnBootwareFile.setEnabled(isEnabled);
		btnCommandFile.setEnabled(isEnabled);
		lblFirmwareFileName.setEnabled(isEnabled);
		lblBootwareFileName.setEnabled(isEnabled);
		lblCommandFileName.setEnabled(isEnabled);
		btnExit.setEnabled(isEnabled);
	}

	/**
	 * Takes the lock, opens a connection, sends strTestStr and closes again; the lock is released
	 * by closeConnection on the normal path, not by this method.
	 */
	private void testConnection() {
		if(DownloadFW.getLock(60, "testConnection")) {
			try {
				setControlsEnabled(false);
				// If the printer name is unrecognized or the connection fails, nothing is sent,
				// but closeConnection still runs and frees the lock.
				if(openConnection()) {
					sendToPrinter(strTestStr);
				}
				closeConnection("testConnection");
			} catch (Exception e) {
				Printer.logger.info("Test Connection Failed");
				Printer.logger.error(e,e);
				DownloadFW.freeLock("testConnection");
			} finally {
				setControlsEnabled(true);
			}
		}
		else {
			Printer.logger.info("Test Connection: timed out waiting for lock. Try again later.");
		}
	}

	/**
	 * Same sequence as testConnection, with strResetStr as the line sent.
	 */
	private void resetPrinter() {

		if(DownloadFW.getLock(60, "resetPrinter")) {
			try {
				setControlsEnabled(false);
				if(openConnection()) {
					sendToPrinter(strResetStr);
				}
				closeConnection("resetPrinter");

			} catch (Exception e) {
				Printer.logger.info("Reset Failed");
				Printer.logger.error(e,e);
				DownloadFW.freeLock("resetPrinter");
			} finally {
				setControlsEnabled(true);
			}
		}
		else {
			Printer.logger.info("Reset: timed out waiting for lock. Try again later.");
		}
	}


	//   FUNCTION: sendHexCommand
	protected void sendHexCommand() {
		// Does not open a connection itself; it writes through DownloadFW.printer and
		// DownloadFW.conn, which connectOrDisconnect opened before enabling the Send button.
		if(DownloadFW.getLock(60, "sendHexCommand")) {
			try {
				// send hex command to printer
				String sHexCommand = txtHexCommand.getText();
				// Validation runs on the trimmed text, while the untrimmed text is what
				// processLine receives.
				if(PrintCommander.isValidHexString(sHexCommand.trim())) {
					// True only for the A799, TH250, H300C and H300S printer names; the flag is
					// forwarded to processLine as its last argument, and sendToPrinter computes it
					// the same way.
					boolean useShortCR = (DownloadFW.pName == DownloadFW.PrinterName.A799) || 
							(DownloadFW.pName == DownloadFW.PrinterName.TH250) || 
							(DownloadFW.pName == DownloadFW.PrinterName.H300C ||
							(DownloadFW.pName == DownloadFW.PrinterName.H300S));
					PrintCommander.processLine(sHexCommand, "HEX", DownloadFW.printer, DownloadFW.conn, useShortCR);
					Printer.logger.info("Sent hex command to printer: " + sHexCommand);
				}
				else {
					String errorStr = "Rejected attempt to send invalid hex command: " + sHexCommand;
					Printer.logger.error(errorStr);
					// The warning dialog is modal, so the lock stays held until the operator
					// dismisses it.
					JOptionPane.showMessageDialog(frmDownloadService, errorStr, "Invalid Hex Command", JOptionPane.WARNING_MESSAGE);
				} 
			} catch (Exception e) {
				Printer.logger.info("Send Hex command to printer Failed");
				Printer.logger.error(e,e);
				DownloadFW.freeLock("sendHexCommand");
			} 
			// Reached on both the sent and the rejected path.
			DownloadFW.freeLock("sendHexCommand");
		}
	}

	//   FUNCTION: connectOrDisconnect
	protected void connectOrDisconnect() {
		// Reads the state from the button caption: "  Connect   " means no open connection,
		// anything else means connected.
		boolean notConnected = btnConnect.getText().equalsIgnoreCase(strBtnConnectTxt);
		if(DownloadFW.getLock(60, "connectOrDisconnect")) {
			try {
				if(notConnected) {
					// connect to printer
					if(openConnection()) {
						txtHexCommand.setEnabled(true); 
						btnSendHexCommand.setEnabled(true);
						btnConnect.setText(strBtnDisconnectTxt);
					}
				} 
				else {
					// disconnect from printer; closeConnection also disables the hex controls and
					// restores the Connect caption
					closeConnection("connectOrDisconnect");
				} 
			} catch (Exception e) {
				Printer.logger.info("Connect or disconnect Failed");
				Printer.logger.error(e,e);
				DownloadFW.freeLock("connectOrDisconnect");
			} 
			DownloadFW.freeLock("connectOrDisconnect");
		}
	}

	//   FUNCTION: openConnection
	private boolean openConnection() { 
		boolean result = false;
		Printer.logger.trace("");
		// A local lookup used only for the recognition check; the send paths read DownloadFW.pName
		// instead.
		DownloadFW.PrinterName pName = DownloadFW.getPrinterName(DownloadFW.printerName);
		if(pName != DownloadFW.PrinterName.UNKNOWN) {
			if(DownloadFW.establishPrimaryConnection()) {
				try {
					Printer.logger.info("Connection Opened Successfully");
					result=true;
				} catch (Exception e) {
					Printer.logger.info("Failed: Connection Open");
					Printer.logger.error(e,e);
				}
			} 
		} else {
			Printer.logger.info("Printer Name not recognized");
		}
		return result;
	}

	//   FUNCTION: closeConnection
	private void closeConnection(String caller) {
		try {
			DownloadFW.closePrimaryConnection();
		} catch (Exception e) {
			Printer.logger.info("Unable to Close Connection");
			Printer.logger.error(e,e);
		} finally {
			txtHexCommand.setEnabled(false);
			btnSendHexCommand.setEnabled(false);
			btnConnect.setText(strBtnConnectTxt);
			// always free the lock
			DownloadFW.freeLock(caller + ":closeConnection");
		}
	}

	//   FUNCTION: sendToPrinter
	private void sendToPrinter(String lineToPrint) throws NativeLibraryException, IOException {
		try {
			boolean useShortCR = (DownloadFW.pName == DownloadFW.PrinterName.A799) || 
					(DownloadFW.pName == DownloadFW.PrinterName.TH250) || 
					(DownloadFW.pName == DownloadFW.PrinterName.H300C ||
							(DownloadFW.pName == DownloadFW.PrinterName.H300S));
			PrintCommander.processLine(lineToPrint, "", DownloadFW.printer, DownloadFW.conn, useShortCR);
		} catch (UnsupportedCommOperationException e) {
			e.printStackTrace();
		} catch (PortInUseException e) {
			e.printStackTrace();
		}
	}

	private void fileBrowse(TextField textbox) {
		JFileChooser chooser = new JFileChooser(textbox.getText());
		// The cast requires the active look and feel's file chooser UI to extend
		// BasicFileChooserUI, otherwise a ClassCastException is thrown.
		BasicFileChooserUI ui=(BasicFileChooserUI) chooser.getUI();
		String fullPath = textbox.getText(); 
		// Prefills the chooser's name box with the filename part DownloadFW.splitPathAndFilename
		// returns as element 1 of the current text; an empty field skips this.
		if(fullPath!=null && fullPath.length()>0) {
			String[] splitResult = DownloadFW.splitPathAndFilename(fullPath);
			String filename = splitResult[1];
			ui.setFileName(filename);
		}
		int choice = chooser.showOpenDialog(textbox);
		// Cancel or error leaves the field unchanged.
		if (choice != JFileChooser.APPROVE_OPTION) return;
		File chosenFile = chooser.getSelectedFile();
		textbox.setText(chosenFile.getAbsolutePath());
	}

	/**
	 * Validates the firmware field's file and extension, then hands off to
	 * DownloadFW.loadFirmware; every outcome is only logged, and the finally block waits 2000 ms
	 * before re-enabling the controls.
	 */
	protected void loadFirmware() {
		try  {
			setControlsEnabled(false);
			String[] filePathAndName = extractFilename(txtFirmwareFile.getText());
			// Unlike bootware and command files, firmwarePath keeps the whole field text, and the
			// existence check uses it unchanged.
			DownloadFW.firmwarePath = txtFirmwareFile.getText();
			DownloadFW.downloadFilename = filePathAndName[1];
			if(!DownloadFW.verifyFileExists(DownloadFW.firmwarePath)) {
				Printer.logger.info("Firmware Download Failed");
				Printer.logger.info("File not found:" + DownloadFW.firmwarePath);
				// The return still runs the finally block, so the 2-second pause and re-enable
				// happen here too.
				return;
			}
		
			// The extension is the text after the last dot: "C:\fw\main.APP" gives "app". A name
			// with no dot yields the whole name, and an empty filename gives "", which is rejected
			// as invalid.
			String[] splitName = DownloadFW.downloadFilename.split("[.]");
			// extract the extension from filename
			DownloadFW.downloadFileExtension = splitName[splitName.length - 1].toLowerCase();
			// Only app, apc and bin reach the loader; the extension has already been lowercased.
			if(DownloadFW.downloadFileExtension.equalsIgnoreCase("app") ||
					DownloadFW.downloadFileExtension.equalsIgnoreCase("apc") ||
					DownloadFW.downloadFileExtension.equalsIgnoreCase("bin")) {
			
				// The path, filename and extension written to DownloadFW above are all set before
				// DownloadFW.loadFirmware runs, which takes no arguments here.
				DownloadFW.setIsLegacyBasedOnExtension(DownloadFW.downloadFileExtension);
				DownloadFW.loadFirmware();
			} else {
				Printer.logger.info("Invalid firmware extension: " + DownloadFW.downloadFileExtension);
			}
		} catch (Exception e) {
			Printer.logger.info("Firmware Download Failed");
			Printer.logger.error(e,e);
		} finally {
			try {
				// Runs after success, failure or early return alike; an interrupt only prints its
				// trace and the controls are still re-enabled.
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			setControlsEnabled(true);
		}
	}

	/**
	 * Same flow as loadFirmware, but bootwarePath stores only the directory part and the accepted
	 * extensions are ldr and pbt.
	 */
	protected void loadBootware() {
		try {
			setControlsEnabled(false);
			String[] filePathAndName = extractFilename(txtBootwareFile.getText());
			DownloadFW.bootwarePath = filePathAndName[0];
			DownloadFW.downloadFilename = filePathAndName[1];
			// The checked path joins directory and filename with "//": "C:\boot\b.ldr" is checked
			// as "C:\boot//b.ldr".
			if(!DownloadFW.verifyFileExists(DownloadFW.bootwarePath + "//" + DownloadFW.downloadFilename)) {
				Printer.logger.info("Bootware Download Failed");
				Printer.logger.info("File not found:" + DownloadFW.bootwarePath + "//" + DownloadFW.downloadFilename);
				return;
			}
			String[] splitName = DownloadFW.downloadFilename.split("[.]");
			// extract the extension from filename
			String bootwareFileExtension = splitName[splitName.length - 1].toLowerCase();
			if(bootwareFileExtension.equalsIgnoreCase("ldr") ||
					bootwareFileExtension.equalsIgnoreCase("pbt")) {
				
				DownloadFW.setIsLegacyBasedOnExtension(bootwareFileExtension);
				DownloadFW.loadBootware();
			} else {
				Printer.logger.info("Invalid bootware extension: " + bootwareFileExtension);
			}
		} catch (Exception e1) {
			Printer.logger.info("Bootware Download Failed");
			Printer.logger.error(e1,e1);
		}  finally {
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			setControlsEnabled(true);
		}
	}

	/**
	 * Checks only that the file exists; no extension is required before DownloadFW.loadCommands
	 * runs.
	 */
	protected void runCommandFile() {
		try {
			setControlsEnabled(false);
			String[] filePathAndName = extractFilename(txtCommandFile.getText());
			// Stores the directory part in commandPath and the name in downloadFilename, the same
			// shared field the firmware and bootware loaders overwrite.
			DownloadFW.commandPath = filePathAndName[0];
			DownloadFW.downloadFilename = filePathAndName[1];
			if(!DownloadFW.verifyFileExists(DownloadFW.commandPath + "//" + DownloadFW.downloadFilename)) {
				Printer.logger.info("Run Command File Failed");
				Printer.logger.info("File not found:" + DownloadFW.commandPath + "//" + DownloadFW.downloadFilename);
				return;
			}
			DownloadFW.loadCommands();
		} catch (Exception e) {
			Printer.logger.info("Command File Failed");
			Printer.logger.error(e,e);
		} finally {
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			setControlsEnabled(true);
		}
	}

	/**
	 * Splits at the last separator, which is "/" when DownloadFW.os is LINUX and a backslash
	 * otherwise; element 0 is the directory and element 1 the name. "/opt/fw/a.bin" on LINUX gives
	 * "/opt/fw" and "a.bin".
	 */
	private String[] extractFilename(String fullPathAndName) {
		String[] results = new String[]{"", ""};
		String splitChar = "\\";
		if(DownloadFW.os == Printer.OS.LINUX){
			splitChar = "/";
		}
		// With no separator, as with a forward-slash path on a non-Linux OS, the whole text
		// becomes the directory and the name is empty.
		int filenamePosition = fullPathAndName.lastIndexOf(splitChar);
		if(filenamePosition >= 0) {
			results[1] = fullPathAndName.substring(filenamePosition + 1);
			results[0] = fullPathAndName.substring(0, filenamePosition);
		} else {
			results[1] = "";
			results[0] = fullPathAndName;
		}
		return results;
	} 

	/**
	 * dispose fires windowClosed, whose listener closes the connection and frees the lock.
	 */
	protected void exitGui() {
		frmDownloadService.setVisible(false);
		frmDownloadService.dispose();
	}
}
