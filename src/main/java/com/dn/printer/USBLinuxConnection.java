/*
 * Drives a USB printer through the javax.usb API. openConnection picks vendor and product IDs from
 * pName, searches the hub tree for a matching device, and claims interface 0. It then finds one
 * out and one in endpoint and opens their pipes. Those pipes, the claimed interface and
 * maxPacketSize are fields that send, ready, readLine and closeConnection all use, so
 * openConnection has to be called first. Outgoing data longer than one packet is split into
 * blocking submissions, and readLine takes at most one packet per call.
 */
package com.dn.printer;

import com.dn.exception.NativeLibraryException;

import java.util.Iterator;

import javax.usb.UsbDevice;
import javax.usb.UsbDeviceDescriptor;
import javax.usb.UsbEndpoint;
import javax.usb.UsbException;
import javax.usb.UsbHostManager;
import javax.usb.UsbHub;
import javax.usb.UsbInterface;
import javax.usb.UsbInterfacePolicy;
import javax.usb.UsbIrp;
import javax.usb.UsbPipe;
import javax.usb.UsbServices;

public class USBLinuxConnection implements IPrinterConnection {
  UsbServices services = null;
  UsbHub virtualRootUsbHub = null;
  UsbInterfacePolicy ip = null;
  UsbDevice tpgPrinter = null;
  String address = null;
  int port = -1;
  UsbPipe usbPipeOut = null;
  UsbPipe usbPipeIn = null;
  /**
   * Read from the in endpoint's descriptor, this is both the chunk size for outgoing data and the
   * size of the readLine buffer; it stays 0 until openConnection gets that far.
   */
  short maxPacketSize = 0;
  UsbInterface tpgPrinterInterface = null;
  static boolean isFW = false;

  /* TODO: User should be able to pick Printer from list.
   * Should not be hard coded.
   */
  public String pName;
  /**
   * openConnection tries the vIDu/pIDu pair first and falls back to the vIDl/pIDl pair, though
   * every case below sets both pairs to the same values.
   */
  public long pIDu;
  public long vIDu;
  public long pIDl;
  public long vIDl;

  public USBLinuxConnection(String pname)
  {
    Printer.logger.trace("");
    pName = pname;
  }

  /**
   * The name is matched without regard to case. A name matching no branch leaves the four IDs as
   * they were, which on a new object means 0, so the search then looks for vendor 0 and product 0.
   */
  public void initializePIDVID() {

      if (pName.equalsIgnoreCase("TH250")) { //TH250
        vIDu = 0xAA7;
        pIDu = 0x30F;
        vIDl = 0xAA7;
        pIDl = 0x30F;
      } 
      else if (pName.equalsIgnoreCase("TH230")) { //TH230
        vIDu = 0xAA7;
        pIDu = 0x304;
        vIDl = 0xAA7;
        pIDl = 0x304;
      } 
      else if (pName.equalsIgnoreCase("TH210")) { //TH210
        vIDu = 0xAA7;
        pIDu = 0x300;
        vIDl = 0xAA7;
        pIDl = 0x300;
      }
      else if (pName.equalsIgnoreCase("A799") || pName.equalsIgnoreCase("A798")) { //A799
        vIDu = 0x5D9;  //this is same for A798 as well
        // Product IDs at or above 0x8000 are stored as negative numbers because the descriptor
        // returns a signed short that is sign-extended before comparison; for example 0xA795 reads
        // as -0x586B.
        pIDu = -0x586B;
        vIDl = 0x5D9;
        pIDl = -0x586B;
      }
      else if (pName.equalsIgnoreCase("A776")) { //A776
        vIDu = 0x5D9;
        pIDu = -0x588a;
        vIDl = 0x5D9;
        pIDl = -0x588a;
      } 
      else if (pName.equalsIgnoreCase("A760")) { //A760
        vIDu = 0x5D9;
        pIDu = -0x58A0;
        vIDl = 0x5D9;
        pIDl = -0x58A0;
      }
      else if (pName.equalsIgnoreCase("H300C")) { //H300C
        vIDu = 0x3F0;
        pIDu = 0x257;
        vIDl = 0x3F0;
        pIDl = 0x257;
      }
      else if (pName.equalsIgnoreCase("H300S")) { //H300S
        vIDu = 0x3F0;
        pIDu = 0xf56;
        vIDl = 0x3F0;
        pIDl = 0xf56;
      } 

  }

  @Override
  public void openConnection() throws NativeLibraryException  {
     // Everything inside is caught below and rethrown as a NativeLibraryException prefixed with
     // "Open connection failed: ". This includes the NativeLibraryExceptions thrown for a missing
     // printer or an unclaimable interface, and null dereferences left by steps that only log
     // their failure.
     try {

    /* Initialize UsbHub Factory */
    try {
      // A failure here is only printed, leaving virtualRootUsbHub null, so the device search that
      // follows throws and the outer catch reports it.
      services = UsbHostManager.getUsbServices();
      virtualRootUsbHub = services.getRootUsbHub();
    } catch (Exception e) {
      e.printStackTrace();
    }

    initializePIDVID(); //get vendor & product IDs
    /* Find and Initialize Printer Device Object */
    tpgPrinter = getUsbDeviceWithId(virtualRootUsbHub, vIDu, pIDu);

    if (tpgPrinter == null)
    {
      tpgPrinter = getUsbDeviceWithId(virtualRootUsbHub, vIDl, pIDl);
      if (tpgPrinter == null)
      {
        // Only the first ID pair is reported, masked to 16 bits so a negative ID prints as four
        // hex digits, for example -0x586B prints as a795.
        String vendorIdHex = Long.toHexString(vIDu & 0xFFFF);
        String productIdHex = Long.toHexString(pIDu & 0xFFFF);
        Printer.logger.info("Unable to find vendor ID: " + vendorIdHex + " product ID: " + productIdHex);
        throw new NativeLibraryException("Printer not found");
      }
    }

    /* Get Active Connection Configuration */
    try {
      Printer.logger.info("Product: " + tpgPrinter.getProductString());
      Printer.logger.info("Serial Number: " + tpgPrinter.getSerialNumberString());
      if (tpgPrinter.isConfigured()) {
        Printer.logger.info("Active Configuration: " + tpgPrinter.getActiveUsbConfiguration());
        Printer.logger.info("Active Configuration Number: " +
            tpgPrinter.getActiveUsbConfigurationNumber());
      } else {
        Printer.logger.info("Printer Device not configured");
      }

      // Communicate through interface 0
      byte LN_InterfaceAdress = 0x00;

      /* Claim Communication Interface */
      tpgPrinterInterface = tpgPrinter.getActiveUsbConfiguration().getUsbInterface(
          LN_InterfaceAdress);
      // forceClaim returns true, so the claim below asks javax.usb to take the interface even if
      // another driver already holds it.
      ip = new UsbInterfacePolicy() {
            public boolean forceClaim(UsbInterface tpgInterface) {
            return true;
            }
            };

    } catch (Exception exception) {
      exception.printStackTrace();
    }

    try {
      // If the block above failed, tpgPrinterInterface can still be null here; the resulting
      // exception ends up in the outer catch.
      tpgPrinterInterface.claim(ip);
    } catch (UsbException exception) {
      Printer.logger.info("openConnection exception 3");
      Printer.logger.info("Could not claim interface to drive printer device: " + exception.getMessage());
      throw new NativeLibraryException(exception.getMessage());
    }

    // Communicate through interface 0
    UsbInterface activeInterface = tpgPrinterInterface.getActiveSetting();

    // Find End Point Out
    byte LN_EndpointOutAdress = 0;
    UsbEndpoint usbEndpointOut = null;
    int i;
    // Takes the lowest address from 1 upward that has an endpoint as the out endpoint; i keeps
    // that address and becomes the lower bound of the in search. If nothing is found, i ends at
    // 130.
    for (i = 1; i < 130; i++) {
      LN_EndpointOutAdress = (byte) i;
      usbEndpointOut = activeInterface.getUsbEndpoint(LN_EndpointOutAdress);
      if (usbEndpointOut != null) {
        break;
      }
    }

    // Find End Point In
    byte LN_EndpointInAdress = 0;
    UsbEndpoint usbEndpointIn = null;
    // Searches downward from address 130, which is 0x82 as a byte, and stops above the out
    // address. For example, with out at 0x01 and in at 0x82, the in endpoint is found on the first
    // step. If none is found, usbEndpointIn stays null and the next line throws into the outer
    // catch.
    for (int j = 130; j > i; j--) {
      LN_EndpointInAdress = (byte) j;
      usbEndpointIn = activeInterface.getUsbEndpoint(LN_EndpointInAdress);
      if (usbEndpointIn != null) {
        break;
      }
    }
    maxPacketSize = usbEndpointIn.getUsbEndpointDescriptor().wMaxPacketSize();

    // Initialize UsbPipe
    try {
      usbPipeOut = usbEndpointOut.getUsbPipe();
      usbPipeIn = usbEndpointIn.getUsbPipe();
    } catch (Exception exception) {
      Printer.logger.info("Unable to initialize UsbPipe");
    }

    /* Open Connection For Communicate With Printer Hardware */
    try {
      // A failure to open is only logged; send and readLine each reopen their pipe if it is
      // closed.
      usbPipeOut.open();
      usbPipeIn.open();
    } catch (UsbException e) {
      Printer.logger.info("Could not open endpoint to communicate with printer: " + e.getMessage());
    }
     }
     catch (Exception e)
     {
       Printer.logger.info("Open connection failed: " + e.getMessage());
       throw new NativeLibraryException("Open connection failed: " + e.getMessage());
     }
  }

  /**
   * Depth-first search of the hub tree that returns the first matching device, or null. It
   * recurses into each child hub whose own IDs do not match, and logs the IDs of every device it
   * visits.
   */
  public static UsbDevice getUsbDeviceWithId(UsbHub usbHub, long vendorId, long productId) {
    UsbDevice foundDevice = null;
    Iterator iterator = usbHub.getAttachedUsbDevices().iterator();
    while (iterator.hasNext()) {
      UsbDevice device = (UsbDevice) iterator.next();
      UsbDeviceDescriptor descriptor = device.getUsbDeviceDescriptor();
      String vendorIdHex = Integer.toHexString(descriptor.idVendor() & 0xFFFF);
      String productIdHex = Integer.toHexString(descriptor.idProduct() & 0xFFFF);

      Printer.logger.info("vendor ID: " + vendorIdHex + " product ID: " + productIdHex);

      // idVendor() and idProduct() are signed shorts widened to long, which is why the stored IDs
      // for values above 0x7FFF must be negative to match.
      if ((descriptor.idVendor() == vendorId) && (descriptor.idProduct() == productId)) {
        foundDevice = device;
      } else if (device.isUsbHub()) {
        foundDevice = getUsbDeviceWithId((UsbHub) device, vendorId, productId);
      }
      if (foundDevice != null) {
        break;
      }
    }
    return foundDevice;
  }

  @Override
  public void closeConnection() throws NativeLibraryException {
    Printer.logger.trace("");
    try {
      // Each pipe is closed only if it exists and is open, and the interface is released only if
      // it is claimed. Called before openConnection or a second time, it therefore does no USB
      // work.
      if (usbPipeOut != null && usbPipeOut.isOpen()) {
        /* Abort Any Submissions On The Pipe */
        usbPipeOut.abortAllSubmissions();

        /* Close The Pipe */
        usbPipeOut.close();
      }
      if (usbPipeIn != null && usbPipeIn.isOpen()) {
        /* Abort Any Submissions On The Pipe */
        usbPipeIn.abortAllSubmissions();

        /* Close The Pipe */
        usbPipeIn.close();
      }

      if (tpgPrinterInterface != null && tpgPrinterInterface.isClaimed()) {
        /* Release Interface */
        tpgPrinterInterface.release();
      }

    } catch (UsbException exception) {
      Printer.logger.info("Unable to close usb connection: " + exception.getMessage());
    }
  }

  @Override
  public void send(String str) throws NativeLibraryException  {
    Printer.logger.trace(str);
    try {
      // ensure the connection is open
      if(!usbPipeOut.isOpen()) usbPipeOut.open();

      Printer.logger.info("Total bytes being sent: " + str.getBytes().length);

      /* Data larger than maxPacketSize is sent in chunks of at most maxPacketSize bytes. */

      if ( str.getBytes().length > maxPacketSize) {
        // str.getBytes() uses the platform default charset and is encoded again on every use. For
        // example, 150 bytes with a maxPacketSize of 64 go out as submissions of 64, 64 and 22
        // bytes.
        for (int i = 0; i < str.getBytes().length; i = i + maxPacketSize) {
          UsbIrp irpSend = usbPipeOut.createUsbIrp();
          if (i + maxPacketSize < str.getBytes().length)
            irpSend.setData(str.getBytes(), i, maxPacketSize);
          else
            irpSend.setData(str.getBytes(), i, str.getBytes().length - i);
          // syncSubmit blocks until each chunk is transferred, so the chunks reach the printer in
          // order.
          usbPipeOut.syncSubmit(irpSend);
        }
      } else {
        UsbIrp irpSend = usbPipeOut.createUsbIrp();
        irpSend.setData(str.getBytes());
        usbPipeOut.syncSubmit(irpSend);
      } 


    } catch (UsbException e) {
      Printer.logger.info("Unable to send data to printer: " + e.getMessage());
      throw new NativeLibraryException("Unable to send data to printer: " + e.getMessage());
    }
  }

  /**
   * Sends the given byte array to the printer via the usb connection.
   *
   * @param data
   * The byte array to send.
   * @throws NativeLibraryException
   */
  @Override
  public void send(byte[] data) throws NativeLibraryException 
  {
    try {
      // ensure the connection is open
      if(!usbPipeOut.isOpen()) usbPipeOut.open();

      /* Data larger than maxPacketSize is sent in chunks of at most maxPacketSize bytes. */

      if ( data.length > maxPacketSize) {
        // Same chunking as the String overload, applied to the raw bytes: i advances by
        // maxPacketSize and the last chunk carries the remainder.
        for (int i = 0; i < data.length; i = i + maxPacketSize) {
          UsbIrp irpSend = usbPipeOut.createUsbIrp();
          if (i + maxPacketSize < data.length)
            irpSend.setData(data, i, maxPacketSize);
          else
            irpSend.setData(data, i, data.length - i);
          usbPipeOut.syncSubmit(irpSend);
        }
      } else {
        UsbIrp irpSend = usbPipeOut.createUsbIrp();
        irpSend.setData(data);
        usbPipeOut.syncSubmit(irpSend);
      }
    } catch (UsbException e) {
      Printer.logger.info("Unable to send data to printer: " + e.getMessage());
      throw new NativeLibraryException("Unable to send data to printer: " + e.getMessage());
    }
  }

  @Override
  public boolean ready() throws NativeLibraryException 
  {
    // This reports only that the in pipe is open, not whether any data is waiting to be read.
    return usbPipeIn.isOpen();
  }

  @Override
  public String readLine() throws NativeLibraryException 
  {
    // create a buffer for the data read from the printer
    byte[] buffer = new byte[maxPacketSize];
    int length = 0;
    try {
      // ensure the connection is open
      if(!usbPipeIn.isOpen()) usbPipeIn.open();
      // read a line from the printer
      UsbIrp irpReceive = usbPipeIn.createUsbIrp();
      irpReceive.setData(buffer);
      // A single blocking submit reads at most maxPacketSize bytes, so a longer reply needs
      // several readLine calls.
      usbPipeIn.syncSubmit(irpReceive);
      // getActualLength gives the number of bytes actually received, which can be fewer than the
      // buffer size.
      length = irpReceive.getActualLength();
    } catch (UsbException e) {
      Printer.logger.info("Unable to get data from printer: " + e.getMessage());
    }
    // Only the bytes received are turned into a string; a failed read gives an empty one.
    return new String(buffer, 0, length);
  }

  @Override
    public ConnectionType getType() {
      // The type is the fixed value OS_PRINTER for every instance of this connection.
      return ConnectionType.OS_PRINTER;
    }


}
