// Stands in for the download library: what a download notification shows.
package i.h.a;

import android.os.Parcel;
import android.os.Parcelable;

import downloader.engine.api.DownloadItem;
import downloader.engine.api.DownloadStatus;

import java.io.File;

public class j_2 implements Parcelable {
    public final int id, group, progress;
    public final DownloadStatus status;
    public final String title;

    public j_2(DownloadItem download) {
        id = download.getId();
        group = download.group;
        progress = download.F0();
        status = download.getStatus();
        title = new File(download.getFilePath()).getName();
    }

    private j_2(Parcel in) {
        id = in.readInt();
        group = in.readInt();
        progress = in.readInt();
        status = DownloadStatus.valueOf(in.readString());
        title = in.readString();
    }

    public DownloadStatus getStatus() {
        return status;
    }

    /** Completed. */
    public boolean f() {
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

    public static final Creator<j_2> CREATOR = new Creator<j_2>() {
        @Override
        public j_2 createFromParcel(Parcel in) {
            return new j_2(in);
        }

        @Override
        public j_2[] newArray(int size) {
            return new j_2[size];
        }
    };
}
