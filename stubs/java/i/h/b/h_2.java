// Stands in for the download library: a request to the server for a download's bytes.
package i.h.b;

import java.util.Map;

public class h_2 {
    public final String url, file;
    public final Map<String, String> headers;
    /** The byte range asked for; end is -1 for "to the end". */
    public final long start, end;

    public h_2(String url, Map<String, String> headers, String file, long start, long end) {
        this.url = url;
        this.headers = headers;
        this.file = file;
        this.start = start;
        this.end = end;
    }
}
