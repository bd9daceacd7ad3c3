// Stands in for the download library: a request's priority (higher starts first).
package com.tonyodev.fetch2;

public enum Priority {
    NORMAL, HIGH
}
