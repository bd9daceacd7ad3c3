// Stands in for the download library: lets a running transfer see that it is to stop.
package com.tonyodev.fetch2core;

public interface InterruptMonitor {
    /** Whether the transfer is to stop. */
    boolean isInterrupted();
}
