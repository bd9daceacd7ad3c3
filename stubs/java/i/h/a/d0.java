// Stands in for the download library: a request's priority (higher starts first).
package i.h.a;

public enum d0 {
    NORMAL, HIGH
}
