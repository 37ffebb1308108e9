package app.ui.adapter;

import android.graphics.Bitmap;
import android.view.View;

/**
 * Listener to set the visibility of imageview initially invisible and after the image loading is
 * complete set it to visible
 */

public class ImageVisibilityListener2 extends a.j.a.b.p.c_2 {


    @Override
    public void a(String imageUri, View view) {

        // Hidden as loading starts. The bitmap callback shows it again.
        view.setVisibility(View.INVISIBLE);
    }

    @Override
    public void a(String imageUri, View view, Bitmap loadedImage) {
        view.setVisibility(View.VISIBLE);
    }

    /**
     * Left empty, so a failed load leaves the view invisible.
     */
    @Override
    public void a(String imageUri, View view, a.j.a.b.k.b_2 failReason) {
    }
}
