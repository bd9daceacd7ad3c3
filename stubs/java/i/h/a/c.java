// Stands in for the download library: a file already downloaded, to add as a completed download.
package i.h.a;

public class c {
    public int group;
    public String file;

    public void f(int group) {
        this.group = group;
    }

    public void d(String filePath) {
        this.file = filePath;
    }
}
