// Stands in for the download library: the actions of the download notifications.
package i.h.a;

/** Numbered as DownloadActionReceiver reads them. */
public enum g_2 {
    PAUSE(0, false), RESUME(1, false), CANCEL(2, false), RETRY(5, false),
    PAUSE_ALL(6, true), RESUME_ALL(7, true), RETRY_ALL(10, true);

    public final int number;
    public final boolean group;

    g_2(int number, boolean group) {
        this.number = number;
        this.group = group;
    }
}
