/*
 * Checks the printer-name lookup and the job lock. The lock is one static flag shared by the whole
 * JVM, so the lock test runs its steps in a fixed order and frees the lock at the end.
 */
package com.dn.downloadservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The printer names and the lock that every job on the printer takes.
 */
public class DownloadFWTest {
    @Test
    public void getPrinterNameIgnoresCase() {
        assertEquals(DownloadFW.PrinterName.TH250, DownloadFW.getPrinterName("th250"));
        assertEquals(DownloadFW.PrinterName.UNKNOWN, DownloadFW.getPrinterName("TH999"));
    }

    @Test
    public void lockLetsInOneHolder() throws Exception {
        assertTrue(DownloadFW.getLock(1, "first"));
        long start = System.currentTimeMillis();
        // The first holder still has the lock, so this call waits out its full second in the loop
        // and then fails.
        assertFalse(DownloadFW.getLock(1, "second"));
        assertTrue(System.currentTimeMillis() - start >= 1000);

        DownloadFW.freeLock("first");
        // A second free of a free lock is harmless, so the next getLock succeeds at once.
        DownloadFW.freeLock("first");
        assertTrue(DownloadFW.getLock(1, "third"));
        // With zero seconds the deadline is already reached, so getLock fails at once instead of
        // waiting.
        assertFalse(DownloadFW.getLock(0, "fourth"));

        new Thread(new Runnable() {
            @Override
            public void run() {
                DownloadFW.freeLock("third");
            }
        }).start();
        // If the other thread frees the lock first, the wait loop is skipped; otherwise its
        // notifyAll wakes this wait well within the 5 seconds.
        assertTrue(DownloadFW.getLock(5, "fifth"));
        DownloadFW.freeLock("fifth");
    }
}
