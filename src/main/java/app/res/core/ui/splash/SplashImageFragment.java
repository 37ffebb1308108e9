/*
 * Builds the image splash view from its arguments and, on first creation, runs the host
 * SplashImageHandler's preloads on a pool thread. The default drawable is set first. The image
 * loader then replaces it with the configured image when that setting is not empty.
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
 * Image splash. Arguments: "position" the layout to inflate, "image_id" the image view in it,
 * "default_image_id" the drawable shown until the splash image the server configured
 * ("splash_image" setting) has loaded. The first creation also starts the host's preloads.
 */
public class SplashImageFragment extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A restored fragment skips the preloads, so a rotation does not start them again. They
        // run against the application context, which outlives the activity.
        if (savedInstanceState == null) {
            // The host must be an AbstractSplashScreenActivity, or this cast throws.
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
        View view = inflater.inflate(args.getInt("position"), container, false);
        ImageView imageView = (ImageView) view.findViewById(args.getInt("image_id"));
        imageView.setImageResource(args.getInt("default_image_id"));
        String splashImage = RediffApplication.appHelper.getString("splash_image", "");
        // An empty setting, which is the default when none is stored, leaves the default drawable
        // in place.
        if (splashImage.length() > 0) {
            ImageLoader.getInstance().displayImage(splashImage, imageView);
        }
        return view;
    }
}
