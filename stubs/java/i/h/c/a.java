// Stands in for the download library: the HTTP downloader, on an OkHttp client.
package i.h.c;

import i.h.b.f;
import i.h.b.g_2;
import i.h.b.h_2;
import i.h.b.y;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class a {
    protected final OkHttpClient client;
    private final f type;

    public a(OkHttpClient client, f type) {
        this.client = client;
        this.type = type;
    }

    /** The way to fetch the request's file, out of those offered. */
    public f t1(h_2 request, Set<? extends f> types) {
        return types.contains(type) ? type : f.SEQUENTIAL;
    }

    /** How many byte ranges to fetch at once. */
    public Integer x0(h_2 request, long bytesSoFar) {
        return 4;
    }

    /** Runs the request. */
    public g_2 i1(h_2 request, y stop) throws IOException {
        Request.Builder builder = new Request.Builder().url(request.url);
        for (Map.Entry<String, String> header : request.headers.entrySet()) {
            builder.addHeader(header.getKey(), header.getValue());
        }
        if (request.start >= 0) {
            builder.header("Range", "bytes=" + request.start + "-" + (request.end >= 0 ? request.end : ""));
        }
        Response response = client.newCall(builder.build()).execute();
        return new g_2(response.code(), response.body().contentLength(), response.body().byteStream());
    }

    /** The size of the read buffer. */
    public int a0(h_2 request) {
        return 8192;
    }
}
