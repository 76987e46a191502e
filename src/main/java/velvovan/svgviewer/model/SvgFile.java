/*
 * A Parcelable value for one picked or viewed file, holding its id, original URI, name and
 * creation date, with equality and hashing based on the URI alone.
 */
package velvovan.svgviewer.model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;
import java.util.Objects;

/**
 * One SVG file the user picked or viewed. Two files are equal when they point at the same original
 * URI, so recent-file lists hold each file once.
 */
public class SvgFile implements Parcelable {
    private String id;
    private Uri originalUri;
    private String name;
    private Date createdAt;

    public SvgFile() {
    }

    public SvgFile(String id, Uri originalUri, String name, Date createdAt) {
        this.id = id;
        this.originalUri = originalUri;
        this.name = name;
        this.createdAt = createdAt;
    }

    /**
     * Reads the fields in the exact order writeToParcel wrote them; changing one order without the
     * other mixes up the fields.
     */
    protected SvgFile(Parcel in) {
        id = in.readString();
        originalUri = in.readParcelable(Uri.class.getClassLoader());
        name = in.readString();
        long time = in.readLong();
        // A stored -1 marks a null createdAt, so a file without a date comes back without one.
        createdAt = time == -1 ? null : new Date(time);
    }

    public String getId() {
        return id;
    }

    public Uri getOriginalUri() {
        return originalUri;
    }

    public void setOriginalUri(Uri originalUri) {
        this.originalUri = originalUri;
    }

    public String getName() {
        return name;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SvgFile)) return false;
        // id, name and createdAt are ignored: SvgFile("a", u, null, d1) equals SvgFile("b", u,
        // null, d2), and two files with null URIs are equal.
        return Objects.equals(originalUri, ((SvgFile) o).originalUri);
    }

    @Override
    public int hashCode() {
        // Hashes the same single field that equals compares, so equal files land in the same hash
        // bucket.
        return Objects.hashCode(originalUri);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeParcelable(originalUri, flags);
        dest.writeString(name);
        dest.writeLong(createdAt == null ? -1 : createdAt.getTime());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<SvgFile> CREATOR = new Creator<SvgFile>() {
        @Override
        public SvgFile createFromParcel(Parcel in) {
            return new SvgFile(in);
        }

        @Override
        public SvgFile[] newArray(int size) {
            return new SvgFile[size];
        }
    };
}
