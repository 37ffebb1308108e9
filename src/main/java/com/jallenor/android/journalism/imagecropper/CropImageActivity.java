/*
 * onCreate reads the source and output Uris and the aspect extras, loads a down-sampled upright
 * bitmap, and builds a centred crop window once the image view is laid out. Done copies the
 * window's rectangle and saves on a worker thread. saveCrop maps the rectangle back to the
 * full-size stored image through sampleSize and exifRotation, decodes just that region, and falls
 * back to cutting the shown bitmap. The main thread then sets the result and finishes. sampleSize
 * and exifRotation from loadBitmap must stay unchanged for that mapping to hold.
 */
package com.jallenor.android.journalism.imagecropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.Toast;

import androidx.exifinterface.media.ExifInterface;

import app.image.RotatedBitmap;
import app.kit.core.base.image.CropWindow;

import com.jallenor.android.enterprisechat.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Crop screen started by ImageCropper. Shows the image of the intent's data Uri upright (as its
 * EXIF orientation says) with a crop window, fixed to aspect_x:aspect_y when both extras are
 * given. Done cuts the window out of the full-size image, writes it to the Uri in
 * MediaStore.EXTRA_OUTPUT (JPEG, or PNG when that path ends in .png) and returns RESULT_OK with
 * that Uri in the same extra. Cancel returns RESULT_CANCELED.
 */
public class CropImageActivity extends Activity {
    private static final String TAG = "CropImageActivity";
    /** Largest side of a bitmap drawn or produced here. */
    private static final int MAX_SIZE = 2048;

    public Uri sourceUri;
    public Uri saveUri;
    public int aspectX;
    public int aspectY;
    /**
     * Clockwise degrees to turn the stored image upright, as read from EXIF; 0 when there is none.
     */
    public int exifRotation;
    /**
     * Power of two that the shown bitmap was decoded with; multiplying shown coordinates by it
     * gives full-size upright ones.
     */
    public int sampleSize = 1;
    public RotatedBitmap rotatedBitmap;
    public CropImageView imageView;
    public CropWindow cropWindow;
    /**
     * Set on the first Done tap and never cleared, since the activity finishes after saving.
     */
    public boolean isSaving;
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.crop_image_activity);
        imageView = findViewById(R.id.crop_image);
        imageView.hostActivity = this;
        findViewById(R.id.crop_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        findViewById(R.id.crop_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSaveClicked();
            }
        });

        Intent intent = getIntent();
        sourceUri = intent.getData();
        saveUri = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        aspectX = intent.getIntExtra("aspect_x", 0);
        aspectY = intent.getIntExtra("aspect_y", 0);
        // Both Uris are required; without either one, the screen shows an error and finishes
        // cancelled.
        Bitmap bitmap = sourceUri != null && saveUri != null ? loadBitmap() : null;
        if (bitmap == null) {
            Toast.makeText(this, R.string.general_error, Toast.LENGTH_SHORT).show();
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        // Rotation 0, as loadBitmap has already turned the pixels upright.
        rotatedBitmap = new RotatedBitmap(bitmap, 0);
        imageView.setImageRotatedBitmap(rotatedBitmap);
        imageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Waits for a layout pass in which imageView.sharedInstance is non-null. Only then
                // is the listener removed, so the window is built exactly once.
                if (cropWindow == null && imageView.sharedInstance != null) {
                    imageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    makeCropWindow();
                }
            }
        });
    }

    /** While the crop is being saved the window can't be moved. */
    public boolean isCropLocked() {
        return isSaving;
    }

    /** Reads the source sampled down to at most MAX_SIZE a side, turned upright. */
    public Bitmap loadBitmap() {
        try {
            // Each step opens a new stream, because a read stream is consumed and can't be rewound
            // here.
            try (InputStream in = getContentResolver().openInputStream(sourceUri)) {
                exifRotation = new ExifInterface(in).getRotationDegrees();
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first decode reads only the dimensions and allocates no pixels.
            options.inJustDecodeBounds = true;
            try (InputStream in = getContentResolver().openInputStream(sourceUri)) {
                BitmapFactory.decodeStream(in, null, options);
            }
            sampleSize = 1;
            // Integer halving until the longer side fits: 5000 x 3000 gives 5000, then 2500, then
            // 1250 at sampleSize 4.
            while (Math.max(options.outWidth, options.outHeight) / sampleSize > MAX_SIZE) {
                sampleSize <<= 1;
            }
            options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;
            Bitmap bitmap;
            try (InputStream in = getContentResolver().openInputStream(sourceUri)) {
                bitmap = BitmapFactory.decodeStream(in, null, options);
            }
            if (bitmap == null) {
                return null;
            }
            return rotate(bitmap, exifRotation);
        } catch (IOException | OutOfMemoryError | SecurityException e) {
            Log.e(TAG, "can't read " + sourceUri, e);
            return null;
        }
    }

    private static Bitmap rotate(Bitmap bitmap, int degrees) {
        if (degrees == 0) {
            return bitmap;
        }
        Matrix m = new Matrix();
        m.setRotate(degrees);
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
        // Filtered rotation into a new bitmap; the source is recycled only when a different bitmap
        // came back.
        if (rotated != bitmap) {
            bitmap.recycle();
        }
        return rotated;
    }

    /** A window of four fifths of the image, centred, in the requested proportions. */
    public void makeCropWindow() {
        int width = rotatedBitmap.bitmap.getWidth();
        int height = rotatedBitmap.bitmap.getHeight();
        boolean fixed = aspectX > 0 && aspectY > 0;
        float cropWidth = width * 4 / 5f;
        float cropHeight = height * 4 / 5f;
        if (fixed) {
            // With a fixed ratio, the width shrinks to what the height allows and the height is
            // derived from it. 1000 x 800 at 1:1 gives 800 x 640, then width 640 and height 640,
            // placed at 180, 80.
            cropWidth = Math.min(cropWidth, cropHeight * aspectX / aspectY);
            cropHeight = cropWidth * aspectY / aspectX;
        }
        float x = (width - cropWidth) / 2f;
        float y = (height - cropHeight) / 2f;
        CropWindow window = new CropWindow(imageView);
        // The image and crop rectangles are in shown-bitmap pixels; the view's matrix maps them to
        // the screen.
        window.setup(imageView.getUnrotatedMatrix(), new RectF(0, 0, width, height),
                new RectF(x, y, x + cropWidth, y + cropHeight), fixed);
        if (fixed) {
            window.aspectRatio = (float) aspectX / aspectY;
        }
        window.needsFit = true;
        cropWindow = window;
        imageView.addCropWindow(window);
        imageView.requestLayout();
    }

    public void onSaveClicked() {
        // Ignores taps before the window exists and repeated taps while a save runs.
        if (cropWindow == null || isSaving) {
            return;
        }
        isSaving = true;
        // Copied on the main thread, so the worker never reads cropRect while the view changes it.
        final RectF shown = new RectF(cropWindow.cropRect);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean saved = saveCrop(shown);
                // The result, the toast and finish go back to the main thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (saved) {
                            setResult(RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, saveUri));
                        } else {
                            Toast.makeText(CropImageActivity.this, R.string.general_error, Toast.LENGTH_SHORT).show();
                            setResult(RESULT_CANCELED);
                        }
                        finish();
                    }
                });
            }
        }, "crop-save").start();
    }

    /**
     * Cuts the window, given in coordinates of the shown (sampled, upright) bitmap, out of the
     * full-size source; when the source can't be read by regions, out of the shown bitmap.
     */
    public boolean saveCrop(RectF shown) {
        Bitmap cropped = null;
        try {
            // Tries a full-resolution region decode first; any failure leaves cropped null.
            cropped = decodeRegion(shown);
        } catch (IOException | IllegalArgumentException | OutOfMemoryError | SecurityException e) {
            Log.w(TAG, "region decode failed, cropping the shown image", e);
        }
        try {
            if (cropped == null) {
                // The fallback works at shown resolution: it rounds, clips to the bitmap, and
                // gives up when nothing overlaps.
                Rect r = new Rect(Math.round(shown.left), Math.round(shown.top), Math.round(shown.right), Math.round(shown.bottom));
                if (!r.intersect(0, 0, rotatedBitmap.bitmap.getWidth(), rotatedBitmap.bitmap.getHeight())) {
                    return false;
                }
                cropped = Bitmap.createBitmap(rotatedBitmap.bitmap, r.left, r.top, r.width(), r.height());
            }
            String path = saveUri.getPath();
            // PNG only for a path ending in .png, in any letter case; everything else is JPEG,
            // including a Uri without a path.
            Bitmap.CompressFormat format = path != null && path.toLowerCase().endsWith(".png")
                    ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
            try (OutputStream out = getContentResolver().openOutputStream(saveUri)) {
                // openOutputStream can return null, which counts as a failed save.
                if (out == null) {
                    return false;
                }
                // Quality 90 applies to JPEG; PNG is lossless and ignores it. The result is
                // compress's own success flag.
                return cropped.compress(format, 90, out);
            }
        } catch (IOException | IllegalArgumentException | OutOfMemoryError | SecurityException e) {
            Log.e(TAG, "can't write " + saveUri, e);
            return false;
        }
    }

    /**
     * The InputStream factory of BitmapRegionDecoder is deprecated on newer APIs.
     */
    @SuppressWarnings("deprecation")
    private Bitmap decodeRegion(RectF shown) throws IOException {
        try (InputStream in = getContentResolver().openInputStream(sourceUri)) {
            BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(in, false);
            try {
                int width = decoder.getWidth();
                int height = decoder.getHeight();
                // upright full-size coordinates, then back through the rotation to the stored ones
                RectF rect = new RectF(shown.left * sampleSize, shown.top * sampleSize,
                        shown.right * sampleSize, shown.bottom * sampleSize);
                Matrix toUpright = new Matrix();
                toUpright.setRotate(exifRotation);
                RectF all = new RectF(0, 0, width, height);
                // Rotating the full stored rectangle shows where upright coordinates land: 4000 x
                // 3000 at 90 degrees maps to -3000..0 across and 0..4000 down.
                toUpright.mapRect(all);
                // Shifting by 3000 puts the upright image at the origin, 3000 wide and 4000 tall.
                // The inverse then takes the window back to stored pixels.
                toUpright.postTranslate(-all.left, -all.top);
                Matrix toStored = new Matrix();
                toUpright.invert(toStored);
                toStored.mapRect(rect);
                Rect region = new Rect(Math.round(rect.left), Math.round(rect.top), Math.round(rect.right), Math.round(rect.bottom));
                // Clipped to the stored image; no overlap yields null, which sends saveCrop to its
                // fallback.
                if (!region.intersect(0, 0, width, height)) {
                    return null;
                }
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 1;
                // The region is also capped at MAX_SIZE a side, so a large crop comes out sampled.
                while (Math.max(region.width(), region.height()) / options.inSampleSize > MAX_SIZE) {
                    options.inSampleSize <<= 1;
                }
                Bitmap bitmap = decoder.decodeRegion(region, options);
                // Region pixels are in stored orientation, so they are turned upright like the
                // shown bitmap.
                return bitmap != null ? rotate(bitmap, exifRotation) : null;
            } finally {
                // Recycled on every path, including a null or failed decode.
                decoder.recycle();
            }
        }
    }
}
