/*
 * Memory and disk layers are used separately by ConversationHelper: bitmaps through the memory
 * cache, and address files through getDiskCacheFile. findOrCreateCache is the entry point, tying
 * one instance to a fragment tag built from the folder name. The memory cache measures its entries
 * in kilobytes against a limit taken from the app's maximum heap.
 */
package app.image.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.LruCache;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Bitmap cache used by {@link ConversationHelper}: decoded bitmaps in a memory LruCache, downloaded
 * image bytes as files in a folder of the app's cache directory. One cache per folder name is kept
 * in a retained headless fragment, so it survives configuration changes of the activity.
 */
public class ImageCache {

    public static final String TAG = "ImageCache";

    public final LruCache<String, Bitmap> memoryCache;
    public final File diskCacheDir;

    public ImageCache(ImageCacheBuilder builder) {
        // Example: fraction 0.1 with a 256 MB maximum heap gives 268435456 * 0.1 / 1024, which
        // rounds to a limit of 26214 KB.
        int sizeKb = Math.round(builder.memoryCacheFraction * Runtime.getRuntime().maxMemory() / 1024);
        // The floor of 1 keeps the LruCache size positive even with a fraction of 0.
        memoryCache = new LruCache<String, Bitmap>(Math.max(1, sizeKb)) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Sizes are in kilobytes to match the limit; the floor of 1 makes even tiny
                // bitmaps count.
                return Math.max(1, bitmap.getByteCount() / 1024);
            }
        };
        diskCacheDir = builder.diskCacheDir;
    }

    /**
     * Returns the cache kept for the builder's folder in the fragment manager, creating it (and the
     * fragment that keeps it) on first use.
     */
    public static ImageCache findOrCreateCache(FragmentManager fragmentManager, ImageCacheBuilder builder) {
        // One tag per folder name. When a cache already exists, the builder's other settings are
        // not applied.
        String tag = TAG + ":" + builder.dirName;
        RetainFragment retainFragment = (RetainFragment) fragmentManager.findFragmentByTag(tag);
        if (retainFragment == null) {
            retainFragment = new RetainFragment();
            // commitAllowingStateLoss lets the fragment be added even after the activity has saved
            // its state.
            fragmentManager.beginTransaction().add(retainFragment, tag).commitAllowingStateLoss();
        }
        // After an activity is recreated, the retained fragment is found again with its cache
        // still set, so the existing cache is reused.
        if (retainFragment.cache == null) {
            retainFragment.cache = new ImageCache(builder);
        }
        return retainFragment.cache;
    }

    public Bitmap getBitmapFromMemCache(String key) {
        return memoryCache.get(key);
    }

    public void addBitmapToMemCache(String key, Bitmap bitmap) {
        // The first bitmap stored under a key is kept; later ones are ignored.
        if (memoryCache.get(key) == null) {
            memoryCache.put(key, bitmap);
        }
    }

    /**
     * The file that holds (or will hold) the downloaded bytes of the given address.
     */
    public File getDiskCacheFile(String key) {
        // The folder is created on first use, not when the cache is built.
        if (!diskCacheDir.exists()) {
            diskCacheDir.mkdirs();
        }
        return new File(diskCacheDir, hashKey(key));
    }

    /**
     * MD5 gives 32 hex characters that are always valid in a file name. If MD5 is unavailable, the
     * decimal hashCode is used instead, which may start with a minus sign.
     */
    public static String hashKey(String key) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes());
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            return String.valueOf(key.hashCode());
        }
    }

    /**
     * Headless fragment that keeps the cache across configuration changes.
     */
    public static class RetainFragment extends Fragment {
        public ImageCache cache;

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Retaining the instance keeps this fragment, and so its cache, through activity
            // recreation.
            setRetainInstance(true);
        }
    }

    /**
     * Settings of a cache: the folder name under the app's cache directory and the share of the
     * app's maximum memory that the memory cache may use.
     */
    public static class ImageCacheBuilder {
        public final String dirName;
        public final File diskCacheDir;
        /**
         * Default share is 0.1 of the maximum memory.
         */
        public float memoryCacheFraction = 0.1f;

        public ImageCacheBuilder(Context context, String dirName) {
            this.dirName = dirName;
            this.diskCacheDir = new File(context.getCacheDir(), dirName);
        }

        /**
         * @param fraction share of the maximum memory, between 0 and 1 (0.25f is a quarter)
         */
        public void setMemoryCacheFraction(float fraction) {
            memoryCacheFraction = fraction;
        }
    }
}
