// Stands in for the download library: what its HTTP downloader deals in.
package com.tonyodev.fetch2core;

import java.io.InputStream;
import java.util.Map;

public interface Downloader {

    /** How a file is fetched (in byte ranges at once, or as one stream). */
    enum FileDownloaderType {
        PARALLEL, SEQUENTIAL
    }

    /** A request to the server for a download's bytes. */
    class ServerRequest {
        public final String url, file;
        public final Map<String, String> headers;
        /** The byte range asked for; end is -1 for "to the end". */
        public final long start, end;

        public ServerRequest(String url, Map<String, String> headers, String file, long start, long end) {
            this.url = url;
            this.headers = headers;
            this.file = file;
            this.start = start;
            this.end = end;
        }
    }

    /** The server's answer (the caller closes the stream). */
    class Response {
        public final int code;
        /** -1 when unknown. */
        public final long contentLength;
        public final InputStream stream;

        public Response(int code, long contentLength, InputStream stream) {
            this.code = code;
            this.contentLength = contentLength;
            this.stream = stream;
        }
    }
}
