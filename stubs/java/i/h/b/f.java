// Stands in for the download library: how a file is fetched (in byte ranges at once, or as one stream).
package i.h.b;

public enum f {
    PARALLEL, SEQUENTIAL
}
