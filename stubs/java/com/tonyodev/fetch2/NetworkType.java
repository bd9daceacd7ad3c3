// Stands in for the download library: the networks a download may use (this engine knows only "any").
package com.tonyodev.fetch2;

public enum NetworkType {
    ALL
}
