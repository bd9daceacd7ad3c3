package com.lantalia.download.support;

import i.h.b.f;
import i.h.b.g_2;
import i.h.b.y;
import i.h.c.a;

import java.io.IOException;
import java.util.Set;

import okhttp3.OkHttpClient;

public class ParallelFetchConfig extends a {
    /**
     * Creates a downloader that always downloads in parallel.
     *
     * @param okHttpClient client used to get remote details about downloads.
     * @param fetchStatus  default downloader type
     */
    public ParallelFetchConfig(OkHttpClient okHttpClient, f fetchStatus) {
        super(okHttpClient, fetchStatus);
    }

    /**
     * Ignores both the request and the offered set, so PARALLEL is returned even when the set does
     * not contain it.
     */
    @Override
    public f t1(i.h.b.h_2 request, Set<? extends f> fetchStatuses) {
        return f.PARALLEL;
    }

    /**
     * Fixed at 20 for every request, whatever the bytes already received.
     */
    @Override
    public Integer x0(i.h.b.h_2 request, long bytesSoFar) {
        return 20;
    }

    @Override
    public g_2 i1(i.h.b.h_2 request, y networkType) throws IOException {
        return super.i1(request, networkType);
    }

    /**
     * Fixed at 8192 for every request.
     */
    @Override
    public int a0(i.h.b.h_2 request) {
        return 8192;
    }
}
