// Stands in for the download library: a download request.
package i.h.a;

import java.util.LinkedHashMap;
import java.util.Map;

public class i0 {
    public final String url, file;
    public final Map<String, String> headers = new LinkedHashMap<>();
    public d0 priority = d0.NORMAL;
    /** Automatic retries; -1 takes the configuration's. */
    public int retries = -1, group;

    public i0(String url, String filePath) {
        this.url = url;
        this.file = filePath;
    }

    public void j(d0 priority) {
        this.priority = priority;
    }

    /** Any network will do (ALL is the only type). */
    public void i(b0 networkType) {
    }

    public void c(int retries) {
        this.retries = retries;
    }

    public void g(int group) {
        this.group = group;
    }

    /** A header sent with the download. */
    public void a(String name, String value) {
        headers.put(name, value);
    }

    /** UPDATE_ACCORDINGLY is the only action, and the engine always takes it. */
    public void e(l_2 action) {
    }
}
