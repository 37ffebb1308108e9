package app.chat.ui;

import app.helpers.AppUtils;

import android.net.Uri;

public class OpenMediaRunnable implements Runnable {
    public final BlogPostFragment owner;
    public final String path;

    public OpenMediaRunnable(BlogPostFragment owner, String path) {
        this.owner = owner;
        this.path = path;
    }

    @Override
    public void run() {
        if (path.contains("mp4")) {
            owner.showVideoThumbnail(owner.mainImage, path);
        }
        owner.showImage(path, owner.mainImage, Uri.parse(AppUtils.newBuilderWith("file://").append(path).toString()));
    }
}
