/*
 * Binds cursor rows of blog posts (title, content, display_image, sync_state, labels, location) to
 * preview cards in a RecyclerView, and handles the edit, delete and upload actions on each card.
 * bindViewHolder resets the recycled holder's media state and queries AttachmentDB for the row's
 * media paths. It then fills the image list, descriptions, time label, labels and location tag,
 * and hands the holder to the next, previous and thumbnail listeners. Each action view carries the
 * row's unique_key as its tag, which onClick reads to open the editor, to confirm deletion through
 * DeleteConfirmListener, or to set sync_state to 100 and start UploadAttachmentService. Edit and
 * login actions cast the context to BloggerActivity.
 */
package app.ui.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ThumbnailUtils;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import app.chat.message2.AppConstants;
import app.helpers.AppUtils;
import app.res.view.CursorAdapterBase;
import app.res.view.ViewHolder;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.github.mrengineer13.snackbar.SnackBar;

import com.jallenor.android.enterprisechat.R;
import com.jallenor.android.journalism.provider.AttachmentDB;
import com.jallenor.android.journalism.provider.BlogProvider;
import com.jallenor.android.journalism.service.UploadAttachmentService;
import com.jallenor.android.journalism.ui.BloggerActivity;
import com.jallenor.androidlib.RediffApplication;
import com.jallenor.androidlib.ui.utils.imageutils.CropImageView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;

public class PreviewCursorAdapter extends CursorAdapterBase  implements View.OnClickListener {

    public Context context;
    /**
     * Rebuilt on each upload tap made while not logged in, then configured and shown from onClick.
     */
    public SnackBar.Builder snackbar;

    public PreviewCursorAdapter(Context context2, Cursor cursor) {
        super(context2, cursor);
        this.context = context2;
    }

    @Override
    public void bindViewHolder(ViewHolder viewHolder, Cursor cursor, int i) {
        PreviewViewHolder holder = (PreviewViewHolder) viewHolder;

        String imagepath = cursor.getString(cursor.getColumnIndex("display_image"));

        Log.d("image_loader", AppUtils.newBuilderWith("path = ").append(imagepath).toString());
        int syncInd = cursor
                .getInt(cursor.getColumnIndex("sync_state"));
        String unique_key = cursor.getString(cursor.getColumnIndex("unique_key"));

        // Hidden first because holders are recycled. Only a sync_state of -2 makes it visible
        // again below.
        holder.errorView.setVisibility(View.GONE);

        // Every button gets the row's key as its tag, so the shared onClick can tell which row was
        // tapped.
        holder.uploadButton.setTag(unique_key);
        holder.deleteButton.setTag(unique_key);
        holder.editButton.setTag(unique_key);
        holder.uploadButton.setText(context.getResources().getString(R.string.upload));
        holder.uploadButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_upload, 0, 0, 0);
        holder.deleteButton.setText(context.getResources().getString(R.string.delete));
        holder.deleteButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_delete, 0, 0, 0);
        holder.editButton.setText(context.getResources().getString(R.string.edit));
        holder.editButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_edit, 0, 0, 0);
        holder.uploadButton.setOnClickListener(this);
        holder.deleteButton.setOnClickListener(this);
        holder.editButton.setOnClickListener(this);
        holder.nextButton.setOnClickListener(this);
        holder.prevButton.setOnClickListener(this);
        // The icon URL is built from the host_profile_images resource and the stored profileId,
        // not from the row. Every card therefore shows the same author icon.
        String profIcon = AppUtils.concatTriple(context.getString(R.string.host_profile_images) + "/image.php?uid=", RediffApplication.appHelper.getString("profileId", null), "&type=profile");
        ImageLoader.getInstance().displayImage(profIcon, holder.authorIcon);
        // sync_state sets the upload button and error text. A value of 0 shows upload. A value of
        // 100, which onClick writes when an upload starts, hides it. A value of -2 shows upload
        // plus the row's errormsg in red. Any other value leaves the button as the recycled holder
        // last had it.
        if (syncInd == 0) {
            holder.uploadButton.setVisibility(View.VISIBLE);
        } else if (syncInd == 100) {
            holder.uploadButton.setVisibility(View.INVISIBLE);
        } else if (syncInd == -2) {
            holder.uploadButton.setVisibility(View.VISIBLE);
            holder.errorView.setVisibility(View.VISIBLE);
            holder.errorView.setTextColor(Color.RED);
            holder.errorView.setText(cursor.getString(cursor.getColumnIndex("errormsg")));
        }

        String title = cursor.getString(cursor.getColumnIndex("title"));
        // An empty title shows the no_title string instead. A null title would throw
        // NullPointerException on length().
        if(title.length()==0){
            title = context.getString(R.string.no_title);
        }

        holder.titleView.setText(title);


        // send the corresponding data to holder UI views
        long lastUpdatedTimeMillis = cursor.getLong(cursor.getColumnIndex("last_updated"));
        // A last_updated of 0 hides the label, and the visibility check below then skips all
        // formatting.
        if (lastUpdatedTimeMillis == 0) {
            holder.timeLabel.setVisibility(View.GONE);
        } else {
            holder.timeLabel.setVisibility(View.VISIBLE);
        }

        if (holder.timeLabel.getVisibility() == View.VISIBLE) {
            // The time span is measured against now with one-second granularity, URL-decoded, then
            // shortened to the first word plus the first letter of the second. For example, "5
            // minutes ago" becomes "5 m", while a one-word result is shown whole.
            CharSequence relTime = DateUtils.getRelativeTimeSpanString(lastUpdatedTimeMillis, new Date().getTime(), DateUtils.SECOND_IN_MILLIS);
            String displayText = relTime.toString();
            if (displayText != null) {
                try {
                    displayText = URLDecoder.decode(displayText, "UTF-8");
                } catch (UnsupportedEncodingException e2) {
                    e2.printStackTrace();
                }
            }

                /*display only the initial word with first character*/
            if (displayText.split(" ").length > 1) {
                char endChar = displayText.split(" ")[1].charAt(0);
                String firstWord = displayText.split(" ")[0];
                holder.timeLabel.setText(firstWord + " " + endChar);
            } else {
                holder.timeLabel.setText(displayText);
            }
        }

        String labels = cursor.getString(cursor.getColumnIndex("label"));
        // Empty labels use INVISIBLE rather than GONE, so the label's space in the layout is kept.
        if (labels.length() == 0) {
            PreviewViewHolder.getLabels(holder).setVisibility(View.INVISIBLE);
        } else {
            PreviewViewHolder.getLabels(holder).setVisibility(View.VISIBLE);
            PreviewViewHolder.getLabels(holder).setText(labels);
        }
        // Cleared because the recycled holder may still hold the previous row's media. Display
        // starts again at the first item.
        holder.imagePaths.clear();
        holder.imageDescriptions.clear();
        holder.imageIndex = 0;
        Cursor attachment_cursor = context.getContentResolver().query(AttachmentDB.contentUri, new String[]{"path"}, "unique_key = ?", new String[]{unique_key}, null);
        if (attachment_cursor != null) {
            while (attachment_cursor.moveToNext()) {
                holder.imagePaths.add(AppUtils.newBuilderWith("file://").append(attachment_cursor.getString(0)).toString());
            }
            attachment_cursor.close();
        }
        // With no attachments, display_image alone fills the list, so imagePaths holds at least
        // one entry after this point.
        if (holder.imagePaths.size() == 0) {
            holder.imagePaths.add(AppUtils.newBuilderWith("file://").append(cursor.getString(cursor.getColumnIndex("display_image"))).toString());
        }
        // image_desc is split on commas, ignoring whitespace around them, and each part is
        // URL-decoded. For example, "a%20b , c" yields "a b" and "c".
        for (String description : cursor.getString(cursor.getColumnIndex("image_desc")).split("\\s*,\\s*")) {
            try {
                holder.imageDescriptions.add(URLDecoder.decode(description, "UTF-8"));
            } catch (UnsupportedEncodingException e3) {
            }
        }
        // Pads with empty strings so every path has a description. For example, 3 paths and 1
        // description gain 2 blanks. Descriptions beyond the number of paths are kept.
        while (holder.imageDescriptions.size() < holder.imagePaths.size()) {
            holder.imageDescriptions.add("");
        }

        if (cursor.getString(cursor.getColumnIndex("display_image")).contains("mp4")) {
            Bitmap bmp1 = ThumbnailUtils.createVideoThumbnail(cursor.getString(cursor.getColumnIndex("display_image")).replace("file://", ""), MediaStore.Images.Thumbnails.MICRO_KIND);
            holder.imageView.setImageBitmap(bmp1);
            holder.imageView.setVisibility(View.VISIBLE);
        } else {
            ImageLoader.getInstance().loadImage(AppUtils.newBuilderWith("file://").append(cursor.getString(cursor.getColumnIndex("display_image"))).toString(),new ThumbnailLoadListener(this, holder));
        }
        holder.listItemLayout.setTag(unique_key);
        // set onClick listeners to next and prev Buttons
        holder.nextButton.setOnClickListener(new NextMediaClickListener(this, holder));
        holder.prevButton.setOnClickListener(new PreviousMediaClickListener(this, holder));
        // Tapping the image opens the editor through onClick, just like the edit button, using the
        // key set as its tag.
        holder.imageView.setOnClickListener(this);
        holder.imageView.setTag(unique_key);

        // A null location hides the tag button. A NullPointerException in this block is swallowed,
        // leaving the button as it was last bound.
        try {
            String location = cursor.getString(cursor.getColumnIndex("location"));
            if (location != null) {
                holder.tagButton.setVisibility(View.VISIBLE);
                holder.tagButton.setText("  " + location);
                holder.tagButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.location_attached, 0, 0, 0);
            } else {
                holder.tagButton.setVisibility(View.GONE);
            }
        } catch (NullPointerException e4) {
        }
        // The arrows appear only when there is more than one media item.
        if (holder.imagePaths.size() == 1) {
            holder.nextButton.setVisibility(View.GONE);
            holder.prevButton.setVisibility(View.GONE);
        } else {
            holder.nextButton.setVisibility(View.VISIBLE);
            holder.prevButton.setVisibility(View.VISIBLE);
        }

        holder.contentView.setText((cursor.getString(cursor.getColumnIndex("content"))));

    }


    @Override
    public void onClick(View view) {
        // Dispatches by view id. The row is identified by the unique_key tag that bindViewHolder
        // set on the tapped view.
        String unique_key = null;
        switch (view.getId()) {
            case R.id.editButton:
            case R.id.iv_image:
                // The edit button and the image both open the editor for this key, which requires
                // the context to be a BloggerActivity.
                unique_key = (String) view.getTag();
                ((BloggerActivity) context).openEditor(unique_key);
                break;
            case R.id.deleteButton:
                unique_key = (String) view.getTag();
                ContextThemeWrapper wrapper = new ContextThemeWrapper(context, R.style.Alert_dialog_theme);
                AlertDialog.Builder alertDialogBuilder2 = new AlertDialog.Builder(wrapper);
                alertDialogBuilder2.setTitle( context.getString(R.string.add_product_delete));
                alertDialogBuilder2.setMessage(context.getString(R.string.add_product_delete_confirm));

                // Deletion runs only if the user confirms, in DeleteConfirmListener with the row's
                // key. Tapping "No" just dismisses the dialog.
                alertDialogBuilder2.setPositiveButton("Yes", new DeleteConfirmListener(this, unique_key));
                alertDialogBuilder2.setNegativeButton("No", null);
                alertDialogBuilder2.show();
                break;
            case R.id.uploadButton:
                Toast.makeText(context, context.getString(R.string.uploading),Toast.LENGTH_SHORT).show();

                // The upload starts only when the rediffmp_login_done preference is true.
                // Otherwise a snackbar asking the user to log in is shown instead.
                if (RediffApplication.appHelper.getBoolean("rediffmp_login_done", false)) {
                    String selectURI = "unique_key = ? ";
                    // The row's title is read first so it can be passed to the service. If no row
                    // matches, an empty title is sent.
                    Cursor cur = context.getContentResolver().query(BlogProvider.contentUri, null, selectURI, new String[]{(String) view.getTag()}, null);
                    String title = "";
                    if (cur != null && cur.moveToNext()) {
                        title = cur.getString(cur.getColumnIndex("title"));
                    }
                    if (cur != null) {
                        cur.close();
                    }
                    ContentValues cv = new ContentValues();
                    // Written before the service starts, so the next bind of this row hides its
                    // upload button.
                    cv.put("sync_state", Integer.valueOf(100));
                    context.getContentResolver().update(BlogProvider.contentUri, cv, selectURI, new String[]{view.getTag().toString()});
                    Intent pintent = new Intent(context, UploadAttachmentService.class);
                    pintent.setAction(AppConstants.uploadAttachKey);
                    pintent.putExtra("unique_key", (String) view.getTag());
                    pintent.putExtra("title", title);
                    context.startService(pintent);
                    return;
                }
                // Requires the context to be an Activity. The snackbar shows the login_confirm
                // message in ALERT style.
                this.snackbar = new SnackBar.Builder((Activity) context);
                this.snackbar.withMessage(context.getString(R.string.login_confirm));
                AppUtils.putShortAndInt((short) 5000,snackbar,R.string.login_snack_action);
                snackbar.withStyle(SnackBar.Style.ALERT);
                snackbar.withOnClickListener(new SnackBar.OnMessageClickListener() {
                    @Override
                    public void onMessageClick(Parcelable parcelable) {
                        // Tapping the snackbar asks BloggerActivity to open a screen, guarded
                        // against a null context.
                        if(context!=null)
                        ((BloggerActivity)context).openScreen(123,null, null);
                    }
                });
                snackbar.show();
                break;
        }

    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every card uses the preview_story_item layout, whatever the viewType.
        View convertView = AppUtils.inflateView(parent, R.layout.preview_story_item, parent, false);
        return new PreviewViewHolder(convertView);
    }

    /**
     * Holds a card's views plus mutable per-row media state: paths, descriptions and the current
     * index. bindViewHolder resets this state, and the media and thumbnail listeners receive it.
     */
    public static class PreviewViewHolder extends ViewHolder {
        public final TextView contentView;
        public final RelativeLayout listItemLayout;
        public final TextView titleView;
        public final TextView timeLabel;
        public final TextView labelsView;
        public final CropImageView imageView;
        public ImageView authorIcon = null;
        public final ImageButton prevButton;
        public TextView uploadButton;
        public TextView deleteButton;
        public TextView editButton;
        public final ImageButton nextButton;
        public final TextView imageTitleView;
        public final TextView errorView;
        public ArrayList<String> imageDescriptions;
        public ArrayList<String> imagePaths;
        /**
         * Position in imagePaths of the media currently shown. It is reset to 0 on every bind.
         */
        public int imageIndex;
        public final Button tagButton;

       public PreviewViewHolder(View itemView) {
            super(itemView);
            listItemLayout = (RelativeLayout) itemView.findViewById(R.id.listitem_layout);
            titleView = (TextView) itemView.findViewById(R.id.tv_title);
            timeLabel = (TextView) itemView.findViewById(R.id.timeLabel);
            labelsView = (TextView) itemView.findViewById(R.id.labels);
            imageView = (CropImageView) itemView.findViewById(R.id.iv_image);
            authorIcon = (ImageView) itemView.findViewById(R.id.authorIcon);
            errorView = (TextView) itemView.findViewById(R.id.tv_preview_error);

            uploadButton = (TextView) itemView.findViewById(R.id.uploadButton);
            deleteButton = (TextView) itemView.findViewById(R.id.deleteButton);
            editButton = (TextView) itemView.findViewById(R.id.editButton);
            nextButton = (ImageButton) itemView.findViewById(R.id.imagenext);
            prevButton = (ImageButton) itemView.findViewById(R.id.imageprev);
            this.imagePaths = new ArrayList<>();
            this.imageDescriptions = new ArrayList<>();
            this.imageIndex = 0;
            imageTitleView = (TextView) itemView.findViewById(R.id.tv_imagetitle);
            tagButton = (Button) itemView.findViewById(R.id.tagbutton);
            contentView = (TextView) itemView.findViewById(R.id.tv_preview_content);

        }

        public static TextView getLabels(PreviewViewHolder previewViewHolder) {
            return previewViewHolder.labelsView;
        }
    }
}
