// Stands in for the download library: the server's answer (the caller closes the stream).
package i.h.b;

import java.io.InputStream;

public class g_2 {
    public final int code;
    /** -1 when unknown. */
    public final long contentLength;
    public final InputStream stream;

    public g_2(int code, long contentLength, InputStream stream) {
        this.code = code;
        this.contentLength = contentLength;
        this.stream = stream;
    }
}
