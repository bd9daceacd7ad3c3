// Stands in for the download library: the networks a download may use (this engine knows only "any").
package i.h.a;

public enum b0 {
    ALL
}
