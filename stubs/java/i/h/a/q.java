// Stands in for the download library: the engine's configuration (built by p).
package i.h.a;

import android.content.Context;

public class q {
    public Context context;
    public String namespace = "default";
    public int retries, concurrent = 1;
    public long progressInterval = 2000;
    public e notifications;
    public i.h.c.a downloader;
}
