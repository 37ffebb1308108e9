/*
 * Holds one attachment or text item for the preview screen and carries it between screens as a
 * Parcelable. Callers fill it through the setters or the public fields. getType fills in a missing
 * type lazily from the path's extension through typeOf. The Parcel constructor reads the fields
 * back in exactly the order writeToParcel writes them, and CREATOR is the entry point Android uses
 * to rebuild the item.
 */
package com.jallenor.android.journalism.model;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.MimeTypeMap;

/**
 * One item of the attachment preview screen: a file with its caption, and for videos the trim
 * range and the estimated trimmed size. Types are 1 image, 2 video, 3 audio and 4 any other file,
 * taken from the path's extension unless set; 5 is a text with a link preview (title, description,
 * imageUrl, url) and 6 a plain text. It travels in intents, so every field is parceled.
 */
public class PreviewDataModel implements Parcelable {

    public String path;
    public String caption;
    /**
     * 0 means not yet set, and getType replaces it on first read when a path exists.
     */
    public int type;
    public long size;
    public long estimatedSize;
    public int startPosition;
    public int endPosition;
    /**
     * Written with writeParcelable, so a null thumbnail is allowed and comes back as null.
     */
    public Bitmap thumbnail;
    public String contact;
    public String title;
    public String description;
    public String imageUrl;
    public String url;

    public PreviewDataModel() {
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    /**
     * A type that was never set is worked out from the path's extension, e.g. "a.jpg" gives 1 and
     * "b.pdf" 4.
     */
    public int getType() {
        // The computed type is stored, so a later setPath does not change it. With a null path, 0
        // is returned and nothing is stored.
        if (type == 0 && path != null) {
            type = typeOf(path);
        }
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public long getEstimatedSize() {
        return estimatedSize;
    }

    public void setEstimatedSize(long estimatedSize) {
        this.estimatedSize = estimatedSize;
    }

    public int getStartPosition() {
        return startPosition;
    }

    public void setStartPosition(int startPosition) {
        this.startPosition = startPosition;
    }

    public int getEndPosition() {
        return endPosition;
    }

    public void setEndPosition(int endPosition) {
        this.endPosition = endPosition;
    }

    public void setThumbnail(Bitmap thumbnail) {
        this.thumbnail = thumbnail;
    }

    public void setContact(String contact) {
        this.contact = contact;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * The same classes as PreviewScreenActivity.getFileType: image 1, video 2, audio 3, else 4.
     */
    private static int typeOf(String path) {
        String mime = null;
        // lastIndexOf searches the whole path, so "dir.v2/file" gives the extension "v2/file",
        // which has no mime type and ends as 4.
        int dot = path.lastIndexOf('.');
        // The extension must be non-empty: "a." has its dot at the last index and "noext" has
        // none, so both fall through to 4. The extension is lower-cased because MimeTypeMap keys
        // are lower case, so "A.JPG" still gives 1.
        if (dot != -1 && dot < path.length() - 1) {
            mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(path.substring(dot + 1).toLowerCase());
        }
        // Unknown extensions, and known ones of other kinds such as application/pdf, both end as
        // 4.
        if (mime == null) {
            return 4;
        } else if (mime.startsWith("image")) {
            return 1;
        } else if (mime.startsWith("video")) {
            return 2;
        } else if (mime.startsWith("audio")) {
            return 3;
        }
        return 4;
    }

    private PreviewDataModel(Parcel in) {
        // The order must match writeToParcel field for field, since a Parcel carries no names. A
        // new field has to be added at the same position in both methods.
        path = in.readString();
        caption = in.readString();
        type = in.readInt();
        size = in.readLong();
        estimatedSize = in.readLong();
        startPosition = in.readInt();
        endPosition = in.readInt();
        thumbnail = in.readParcelable(Bitmap.class.getClassLoader());
        contact = in.readString();
        title = in.readString();
        description = in.readString();
        imageUrl = in.readString();
        url = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path);
        dest.writeString(caption);
        dest.writeInt(type);
        dest.writeLong(size);
        dest.writeLong(estimatedSize);
        dest.writeInt(startPosition);
        dest.writeInt(endPosition);
        dest.writeParcelable(thumbnail, flags);
        dest.writeString(contact);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(imageUrl);
        dest.writeString(url);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    public static final Creator<PreviewDataModel> CREATOR = new Creator<PreviewDataModel>() {
        @Override
        public PreviewDataModel createFromParcel(Parcel in) {
            return new PreviewDataModel(in);
        }

        @Override
        public PreviewDataModel[] newArray(int size) {
            return new PreviewDataModel[size];
        }
    };
}
