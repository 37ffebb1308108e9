/*
 * Follows the same flow as SplashImageFragment with different arguments. The layout is shown
 * unchanged, and the configured image goes into the image view only if that view exists and is an
 * ImageView. Preloads run once, off the main thread, on the first creation.
 */
package app.res.core.ui.splash;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.jallenor.androidlib.RediffApplication;
import com.jallenor.androidlib.ui.splashscreen.AbstractSplashScreenActivity;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Layout splash. Arguments: "layout_id" the layout shown as it is, "image_id" the image view in it
 * that takes the splash image the server configured ("splash_image" setting), if any. The first
 * creation also starts the host's preloads.
 */
public class SplashLayoutFragment extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Skipped when the fragment is restored, so the preloads start only once per fresh splash;
        // the application context outlives the activity.
        if (savedInstanceState == null) {
            final SplashImageHandler config = ((AbstractSplashScreenActivity) getActivity()).splashConfig;
            final Context appContext = getActivity().getApplicationContext();
            AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    config.runPreloads(appContext);
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        // Unlike the image splash, no default drawable is set here; the layout's own content shows
        // until an image is loaded.
        View view = inflater.inflate(args.getInt("layout_id"), container, false);
        String splashImage = RediffApplication.appHelper.getString("splash_image", "");
        View imageView = view.findViewById(args.getInt("image_id"));
        // The instanceof test covers both a missing view (null) and a view of another type, so a
        // layout without an image view just shows as it is.
        if (splashImage.length() > 0 && imageView instanceof ImageView) {
            ImageLoader.getInstance().displayImage(splashImage, (ImageView) imageView);
        }
        return view;
    }
}
