// Stands in for the download library: a callback that takes one value (results of the engine's calls).
package downloader.engine.api;

public interface Func<T> {
    void call(T value);
}
