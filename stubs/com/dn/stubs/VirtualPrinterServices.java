package com.dn.stubs;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Collections;

import javax.usb.UsbClaimException;
import javax.usb.UsbConfiguration;
import javax.usb.UsbDevice;
import javax.usb.UsbDeviceDescriptor;
import javax.usb.UsbEndpoint;
import javax.usb.UsbEndpointDescriptor;
import javax.usb.UsbException;
import javax.usb.UsbHub;
import javax.usb.UsbInterface;
import javax.usb.UsbIrp;
import javax.usb.UsbPipe;
import javax.usb.UsbServices;
import javax.usb.event.UsbServicesListener;
import javax.usb.util.DefaultUsbIrp;

/**
 * Stand-in for a receipt printer attached over USB: a javax.usb implementation of a virtual host
 * whose root hub has one printer. Its vendor and product IDs come from the system property
 * virtual.printer.id (hex vvvv:pppp, default 0aa7:030f, the TH250). Every byte sent to its bulk
 * OUT endpoint 0x01 is appended to the file named by virtual.printer.out (default
 * virtual-printer.out); its bulk IN endpoint 0x81 returns no data. As on a real device, claiming
 * the claimed interface, or a transfer that cannot be written to that file, throws a UsbException.
 * Only the members that USBLinuxConnection calls are served; any other call throws
 * UnsupportedOperationException.
 */
public class VirtualPrinterServices implements UsbServices {
    private static final int MAX_PACKET_SIZE = 64;

    private final Object hub = part(UsbHub.class, "hub", (byte) 0);
    private final Object printer = part(UsbDevice.class, "printer", (byte) 0);
    private final Object deviceDescriptor = part(UsbDeviceDescriptor.class, "deviceDescriptor", (byte) 0);
    private final Object configuration = part(UsbConfiguration.class, "configuration", (byte) 0);
    private final Object printerInterface = part(UsbInterface.class, "interface", (byte) 0);
    private final Object[] endpoints = { part(UsbEndpoint.class, "endpoint", (byte) 0x01),
            part(UsbEndpoint.class, "endpoint", (byte) 0x81) };
    private final Object[] pipes = { part(UsbPipe.class, "pipe", (byte) 0x01), part(UsbPipe.class, "pipe", (byte) 0x81) };
    private final Object endpointDescriptor = part(UsbEndpointDescriptor.class, "endpointDescriptor", (byte) 0);
    private final String[] id = System.getProperty("virtual.printer.id", "0aa7:030f").split(":");

    public UsbHub getRootUsbHub() {
        return (UsbHub) hub;
    }

    public void addUsbServicesListener(UsbServicesListener listener) {
        throw new UnsupportedOperationException("addUsbServicesListener");
    }

    public void removeUsbServicesListener(UsbServicesListener listener) {
        throw new UnsupportedOperationException("removeUsbServicesListener");
    }

    public String getApiVersion() {
        throw new UnsupportedOperationException("getApiVersion");
    }

    public String getImpVersion() {
        throw new UnsupportedOperationException("getImpVersion");
    }

    public String getImpDescription() {
        throw new UnsupportedOperationException("getImpDescription");
    }

    private Object part(Class<?> type, String role, byte address) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, new Part(role, address));
    }

    /**
     * One piece of the virtual printer: its role, its endpoint address where it has one, and
     * whether it is claimed (the interface) or open (a pipe).
     */
    private class Part implements InvocationHandler {
        private final String role;
        private final byte address;
        private boolean isOn = false;

        Part(String role, byte address) {
            this.role = role;
            this.address = address;
        }

        public Object invoke(Object self, Method method, Object[] args) throws UsbException {
            switch (role + "." + method.getName()) {
            case "hub.getAttachedUsbDevices":
                return Collections.singletonList(printer);
            case "printer.isUsbHub":
                return false;
            case "printer.getUsbDeviceDescriptor":
                return deviceDescriptor;
            case "printer.getProductString":
                return "Virtual receipt printer";
            case "printer.getSerialNumberString":
                return "VIRTUAL-1";
            case "printer.isConfigured":
                return true;
            case "printer.getActiveUsbConfiguration":
                return configuration;
            case "printer.getActiveUsbConfigurationNumber":
                return (byte) 1;
            case "deviceDescriptor.idVendor":
                return (short) Integer.parseInt(id[0], 16);
            case "deviceDescriptor.idProduct":
                return (short) Integer.parseInt(id[1], 16);
            case "configuration.getUsbInterface":
                return (Byte) args[0] == 0 ? printerInterface : null;
            case "interface.getActiveSetting":
                return printerInterface;
            case "interface.getUsbEndpoint":
                return (Byte) args[0] == 0x01 ? endpoints[0] : (Byte) args[0] == (byte) 0x81 ? endpoints[1] : null;
            case "interface.claim":
                if (isOn)
                    throw new UsbClaimException("The interface is already claimed");
            case "pipe.open":
                // Opening a pipe here never checks the interface's claim. In javax.usb, opening a
                // pipe of an unclaimed interface throws UsbNotClaimedException.
                isOn = true;
                return null;
            case "interface.release":
            case "pipe.close":
                // Releasing an unclaimed interface here just clears the flag, while javax.usb
                // throws UsbNotClaimedException.
                isOn = false;
                return null;
            case "interface.isClaimed":
            case "pipe.isOpen":
                return isOn;
            case "endpoint.getUsbEndpointDescriptor":
                return endpointDescriptor;
            case "endpoint.getUsbPipe":
                return pipes[address == 0x01 ? 0 : 1];
            case "endpointDescriptor.wMaxPacketSize":
                return (short) MAX_PACKET_SIZE;
            case "pipe.abortAllSubmissions":
                return null;
            case "pipe.createUsbIrp":
                return new DefaultUsbIrp();
            case "pipe.syncSubmit":
                // A submit on a pipe that is not open still runs here, while javax.usb throws
                // UsbNotOpenException.
                submit((UsbIrp) args[0]);
                return null;
            case "configuration.toString":
                return "virtual printer configuration 1";
            default:
                throw new UnsupportedOperationException(role + "." + method.getName());
            }
        }

        /**
         * An OUT transfer appends its data to the output file; an IN transfer returns no data.
         */
        private void submit(UsbIrp irp) throws UsbException {
            if (address == 0x01) {
                byte[] data = Arrays.copyOfRange(irp.getData(), irp.getOffset(), irp.getOffset() + irp.getLength());
                try {
                    Files.write(Paths.get(System.getProperty("virtual.printer.out", "virtual-printer.out")), data,
                            StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                } catch (IOException e) {
                    throw new UsbException("Transfer failed: " + e);
                }
                irp.setActualLength(data.length);
            } else {
                irp.setActualLength(0);
            }
            irp.complete();
        }
    }
}
