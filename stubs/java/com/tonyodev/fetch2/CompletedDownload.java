// Stands in for the download library: a file already downloaded, to add as a completed download.
package com.tonyodev.fetch2;

public class CompletedDownload {
    public int group;
    public String file;

    public void setGroup(int group) {
        this.group = group;
    }

    public void setFile(String filePath) {
        this.file = filePath;
    }
}
