/*
 * Describes one media attachment by its URLs, MIME type, caption, file name, download path and
 * local path.
 */
package app.chat.message;

public class MediaItem implements Cloneable {
    public String previewUrl;
    public String url;
    public String mimeType;
    public String caption;
    public String downloadPath;
    public String localPath;
    public String fileName;

    public MediaItem() {
    }

    public void setDownloadPath(String downloadPath) {
        this.downloadPath = downloadPath;
    }

    @Override
    public Object clone() {
        return new MediaItem(previewUrl, mimeType, caption);
    }

    /**
     * Sets only url, mimeType and caption. The preview URL, file name and both path fields stay
     * null.
     */
    public MediaItem(String url, String mimeType, String caption) {
        this.url = url;
        this.mimeType = mimeType;
        this.caption = caption;
    }
}
