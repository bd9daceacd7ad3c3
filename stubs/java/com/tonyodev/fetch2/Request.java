// Stands in for the download library: a download request.
package com.tonyodev.fetch2;

import java.util.LinkedHashMap;
import java.util.Map;

public class Request {
    public final String url, file;
    public final Map<String, String> headers = new LinkedHashMap<>();
    public Priority priority = Priority.NORMAL;
    /** Automatic retries; -1 takes the configuration's. */
    public int retries = -1, group;

    public Request(String url, String filePath) {
        this.url = url;
        this.file = filePath;
    }

    public void setPriority(Priority priority) {
        this.priority = priority;
    }

    /** Any network will do (ALL is the only type). */
    public void setNetworkType(NetworkType networkType) {
    }

    public void setAutoRetryMaxAttempts(int retries) {
        this.retries = retries;
    }

    public void setGroupId(int group) {
        this.group = group;
    }

    /** A header sent with the download. */
    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    /** UPDATE_ACCORDINGLY is the only action, and the engine always takes it. */
    public void setEnqueueAction(EnqueueAction action) {
    }
}
