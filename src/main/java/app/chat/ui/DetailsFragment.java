/*
 * Shows one article's details from the fragment's argument bundle: title, source name and image,
 * HTML description, article image, and an author line with a relative posted time. The same
 * arguments fill a BloggerHome that is tagged onto the read-full and share buttons, so onClick can
 * open the article in a web view or start the share screen without rereading the bundle. The
 * options menu handles back navigation and a save action, which for logged-in users builds a
 * parameter bundle and runs a ReadLaterSaveTask. onViewCreated relies on rootView having been set
 * by onCreateView.
 */
package app.chat.ui;

import app.helpers.AppUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.jallenor.android.enterprisechat.R;
import com.jallenor.android.journalism.model.BloggerHome;
import com.jallenor.android.journalism.ui.ShareActivity;
import com.jallenor.android.journalism.ui.WebviewActivity;
import com.jallenor.androidlib.RediffApplication;
import com.jallenor.androidlib.ui.FAB.ButtonFloat;
import com.jallenor.androidlib.ui.utils.imageutils.CropImageView;

import java.util.Date;

public class DetailsFragment extends Fragment implements View.OnClickListener {

    public View rootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so the host passes this fragment's home and save menu items to
        // onOptionsItemSelected.
        setHasOptionsMenu(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            // Home is consumed here and returns true; save breaks out and, like any unmatched
            // item, returns the superclass result.
            case android.R.id.home:
                getActivity().onBackPressed();
                return true;

            case R.id.action_save:
                // Saving requires the stored login-done flag; without it, only a long toast is
                // shown.
                if (!RediffApplication.appHelper.getBoolean("rediffmp_login_done", false)) {
                    Toast.makeText(getActivity(), getString(R.string.not_loggedin), Toast.LENGTH_LONG).show();
                } else {
                    BloggerHome bh = new BloggerHome();
                    bh.setUrl(getArguments().getString("url"));
                    bh.setTitle(getArguments().getString("title"));
                    bh.setDescription(getArguments().getString("description"));
                    bh.setImageUrl(getArguments().getString("imageurl"));
                    Bundle params = new Bundle();
                    // Copies the article fields into a parameter bundle along with the stored
                    // email, whose default is null when none is stored.
                    params.putInt("type_string", 0);
                    params.putString("email",
                            RediffApplication.appHelper.getString("email", null));
                    params.putString("url_string", bh.getUrl());
                    params.putString("title_string", bh.getTitle());
                    params.putString("desc_string", bh.getDescription());
                    params.putString("image_url_string", bh.getImageUrl());

                    ReadLaterSaveTask saveTask = new ReadLaterSaveTask(DetailsFragment.this, params, bh);
                    saveTask.execute();
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflated with no parent, so the container's layout parameters are not applied; rootView
        // is kept for the lookups in onViewCreated.
        rootView = inflater.inflate(R.layout.details_fragment, null);

        return rootView;

    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onStop() {
        super.onStop();

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Bundle args = getArguments();

        TextView tvTitle = (TextView) rootView.findViewById(R.id.tv_details_title);
        TextView tvSourceTitle = (TextView) rootView.findViewById(R.id.details_source_title);
        ImageView ivSourceImage = (ImageView) rootView.findViewById(R.id.details_source_image);

        TextView tvDescription = (TextView) rootView.findViewById(R.id.tv_details_desc);

        TextView tvArticleAuthorName = (TextView) rootView.findViewById(R.id.details_author_name);
        CropImageView ivArticleImage = (CropImageView) rootView.findViewById(R.id.details_article_image);

        Button button = (Button) rootView.findViewById(R.id.button_raed_full);
        final ButtonFloat shareb = (ButtonFloat) rootView.findViewById(R.id.share);

        // Only url, title and description go into this object; unlike the one built for saving, it
        // carries no image URL.
        BloggerHome bh = new BloggerHome();
        bh.setUrl(args.getString("url"));
        bh.setTitle(args.getString("title"));
        bh.setDescription(args.getString("description"));

        shareb.setTag(bh);
        button.setTag(bh);

        button.setOnClickListener(this);
        shareb.setOnClickListener(this);

        // Expects the imageurl argument to be present; an empty string hides the article image
        // instead of loading it.
        if (args.getString("imageurl").length() > 0) {
            ImageLoader.getInstance().displayImage(args.getString("imageurl").trim(), ivArticleImage);
        } else {
            ivArticleImage.setVisibility(View.GONE);
        }

        String sourceImageUrl = args.getString("profile_image");

        // A missing profile_image leaves the source image at its layout visibility, while an empty
        // one hides it.
        if (sourceImageUrl != null) {
            if (sourceImageUrl.isEmpty()) {
                ivSourceImage.setVisibility(View.GONE);
            } else {
                ivSourceImage.setVisibility(View.VISIBLE);
                ImageLoader.getInstance().displayImage(args.getString("profile_image").trim(), ivSourceImage);
            }
        }

        String postTitle = args.getString("title");
        if(postTitle != null) {
            tvTitle.setText(postTitle.trim());
        }

        tvSourceTitle.setText(args.getString("source"));

        String desc = args.getString("description");
        if(desc != null) {
            tvDescription.setText(Html.fromHtml(desc));
        }


        String postAuthorName = args.getString("screen_name");

        if(postAuthorName != null) {
            // Adds two spaces after a non-empty screen name, so a name of desk posted 5 minutes
            // ago reads "desk  5 minutes ago"; an empty name adds nothing, leaving just the time.
            final StringBuilder authNameWithPostedTime = AppUtils.newBuilderWith(postAuthorName.isEmpty() ? postAuthorName : AppUtils.concatPair(postAuthorName, "  "))
                    .append(formatRelativeTime(args.getString("clusterimageharvesttime")));

            tvArticleAuthorName.setText(authNameWithPostedTime.toString());
        } else {
            tvArticleAuthorName.setText(formatRelativeTime(args.getString("clusterimageharvesttime")));
        }
    }

    /**
     * Both clickable views carry the BloggerHome set as their tag in onViewCreated, and the casts
     * below depend on that setup.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button_raed_full:
                WebviewActivity.launch((BloggerHome) view.getTag(), getActivity(), false);
                break;

            case R.id.share:
                Intent shareIntent = new Intent(getActivity(),
                        ShareActivity.class);
                BloggerHome bloggerHome = (BloggerHome) view.getTag();
                shareIntent.putExtra("urlToShorten", bloggerHome.getUrl());
                shareIntent.putExtra("title", bloggerHome.getTitle());
                shareIntent.putExtra("desc", bloggerHome.getDescription());
                shareIntent.putExtra("viewID", view.getId());
                startActivity(shareIntent);
                break;
        }
    }

    // Formats an epoch-millisecond string as a time span relative to now.
    public final String formatRelativeTime(final String time) {
        Date date = new Date();
        long now = date.getTime();
        // Long.valueOf throws NumberFormatException for a null or non-numeric string, so callers
        // must supply a numeric timestamp.
        long timeMillis = Long.valueOf(time);

        // SECOND_IN_MILLIS is the minimum resolution, so very recent times can be reported in
        // seconds; a timestamp 90 seconds before now gives a phrase such as "1 minute ago".
        final CharSequence relativeTimeSpanString = DateUtils.getRelativeTimeSpanString(timeMillis, now, DateUtils.SECOND_IN_MILLIS);

        return relativeTimeSpanString.toString();
    }
}
