// Stands in for the download library: why a download or a call failed.
package downloader.engine.api;

public class ErrorCode {
    private final Throwable cause;

    public ErrorCode(Throwable cause) {
        this.cause = cause;
    }

    /** The cause, or null. */
    public Throwable getThrowable() {
        return cause;
    }

    @Override
    public String toString() {
        return "ErrorCode(" + cause + ")";
    }
}
