package com.dn.printer;

/**
 * The kinds of printer connection.
 */
public enum ConnectionType {
    /**
     * This is the only value, so getType can return nothing else.
     */
    OS_PRINTER
}
