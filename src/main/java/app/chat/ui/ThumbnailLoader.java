/*
 * Runnable that puts one picked media path into the first of the blog post fragment's three image
 * slots whose tag is still null. It shows a video thumbnail when the path contains mp4 and an
 * image otherwise, and copies the description with the slot's index when there is one. It then
 * increments the fragment's image count, records the path, and shows the play icon when the main
 * image's tag contains mp4.
 */
package app.chat.ui;

import android.net.Uri;
import android.view.View;

import java.util.List;

public class ThumbnailLoader implements Runnable {

    public final BlogPostFragment target;
    public final String path;
    public final List descriptions;

    public ThumbnailLoader(BlogPostFragment target, String path, List descriptions) {
        this.target = target;
        this.path = path;
        this.descriptions = descriptions;
    }

    @Override
    public void run() {
        // Slots fill in order one, two, three; once the first two are tagged, every later path
        // goes to the third slot.
        if (target.imageOne.getTag() == null) {
            // The mp4 test is a substring match anywhere in the path, so a folder name containing
            // mp4 also counts as video.
            if (path.contains("mp4"))
                target.showVideoThumbnail(target.imageOne, path);
            else
                target.showImage(path, target.imageOne,
                        Uri.parse("file://" + path));
            if (descriptions.size() > 0)
                target.imageOne.setContentDescription((CharSequence) descriptions.get(0));
            BlogPostFragment.incrementImageCount(target);
        } else if (target.imageTwo.getTag() == null) {
            if (path.contains("mp4"))
                target.showVideoThumbnail(target.imageTwo, path);
            else
                target.showImage(path, target.imageTwo,
                        Uri.parse("file://" + path));
            if (descriptions.size() > 1)
                target.imageTwo.setContentDescription((CharSequence) descriptions.get(1));
            BlogPostFragment.incrementImageCount(target);
        } else {
            if (path.contains("mp4"))
                target.showVideoThumbnail(target.imageThree, path);
            else
                target.showImage(path, target.imageThree,
                        Uri.parse("file://" + path));
            if (descriptions.size() > 2)
                target.imageThree.setContentDescription((CharSequence) descriptions.get(2));
            BlogPostFragment.incrementImageCount(target);
        }

        target.imagePaths.add(path);

        // mainImage must already have a tag when this runs, or toString throws.
        if (target.mainImage.getTag().toString().contains("mp4")) {
            target.playIcon.setVisibility(View.VISIBLE);
        } else {
            target.playIcon.setVisibility(View.GONE);
        }
    }
}
