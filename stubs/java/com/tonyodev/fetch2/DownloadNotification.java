// Stands in for the download library: what a download notification shows.
package com.tonyodev.fetch2;

import android.os.Parcel;
import android.os.Parcelable;

import downloader.engine.api.DownloadItem;
import downloader.engine.api.DownloadStatus;

import java.io.File;

public class DownloadNotification implements Parcelable {
    /**
     * This stub keeps only these five values, while the library's notification also carries byte
     * counts, speed and time left. Its status here is this program's DownloadStatus, whereas the
     * library's uses its own Status enum.
     */
    public final int id, group, progress;
    public final DownloadStatus status;
    public final String title;

    public DownloadNotification(DownloadItem download) {
        id = download.getId();
        group = download.group;
        progress = download.getProgress();
        status = download.getStatus();
        title = new File(download.getFilePath()).getName();
    }

    private DownloadNotification(Parcel in) {
        id = in.readInt();
        group = in.readInt();
        progress = in.readInt();
        status = DownloadStatus.valueOf(in.readString());
        title = in.readString();
    }

    public DownloadStatus getStatus() {
        return status;
    }

    public boolean isCompleted() {
        return status == DownloadStatus.COMPLETED;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(id);
        out.writeInt(group);
        out.writeInt(progress);
        out.writeString(status.name());
        out.writeString(title);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<DownloadNotification> CREATOR = new Creator<DownloadNotification>() {
        @Override
        public DownloadNotification createFromParcel(Parcel in) {
            return new DownloadNotification(in);
        }

        @Override
        public DownloadNotification[] newArray(int size) {
            return new DownloadNotification[size];
        }
    };

    /** The actions of the download notifications, numbered as DownloadActionReceiver reads them. */
    public enum ActionType {
        PAUSE(0, false), RESUME(1, false), CANCEL(2, false), RETRY(5, false),
        PAUSE_ALL(6, true), RESUME_ALL(7, true), RETRY_ALL(10, true);

        public final int number;
        public final boolean group;

        ActionType(int number, boolean group) {
            this.number = number;
            this.group = group;
        }
    }
}
