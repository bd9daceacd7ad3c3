// Stands in for the download library: lets a running transfer see that it is to stop.
package i.h.b;

public interface y {
    /** Whether the transfer is to stop. */
    boolean a();
}
