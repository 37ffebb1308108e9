package com.jallenor.android.journalism.ui;

import com.nostra13.universalimageloader.core.ImageLoader;
import app.chat.message.Contact;
import app.chat.message.Conversation;
import app.chat.message2.ChatUtils;
import app.journalism.util.JournalUtils;
import app.widgets.chat.event.ChatEventListener;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.jallenor.android.enterprisechat.R;
import com.jallenor.android.journalism.model.Message;
import com.jallenor.android.journalism.provider.AddressBookProvider;
import com.jallenor.android.journalism.provider.ConversationListProvider;
import com.jallenor.androidlib.RediffApplication;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.vanniktech.emoji.EmojiEditText;
import com.vanniktech.emoji.EmojiTextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.SecureRandom;

public class ChatFragment extends Fragment implements LoaderManager.LoaderCallbacks, View.OnClickListener,
        Handler.Callback, ChatEventListener {

    public FrameLayout attachmentContainer;
    public TextView titleText;
    public ImageView emojiIcon;
    public File attachmentFile;
    public EmojiEditText messageInput;
    public RelativeLayout emojiContainer;
    public ImageView attachmentImage;
    public EmojiEditText replyInput;
    public ImageButton previewButton;
    public int animationDuration;
    public String userName;
    public String senderName;
    public Toolbar toolbar;
    public TextView titleView;
    public MenuItem infoMenuItem;
    public MenuItem callItem;
    public MenuItem attachMenuItem;
    public Bundle extraArguments;
    public LinearLayout bottomBar;
    public String lastMessageId;
    public ProgressWheel progressWheel;
    public RecyclerView messageList;
    public LinearLayoutManager layoutManager2;
    public LinearLayout attachOptions;
    public ImageLoader appState = ImageLoader.getInstance();


    public final void animateViewSwitch(int key, long animationDuration, Uri file) {
        if (getActivity() != null) {
            switch (key) {
                case 129:
                case 300:


                    emojiContainer.setAlpha(0);
                    emojiContainer.setVisibility(View.VISIBLE);
                    emojiContainer.animate().alpha(1f).setDuration(animationDuration)
                            .setListener(null);


                    bottomBar.animate().alpha(0f)
                            .setDuration(animationDuration)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    bottomBar.setVisibility(View.GONE);
                                }
                            });

                    if (key != 129) {
                        previewButton.setVisibility(View.GONE);
                    } else {
                        previewButton.setTag(file);
                    }
                    break;
                case 130:

                    bottomBar.setAlpha(0);
                    bottomBar.setVisibility(View.VISIBLE);
                    bottomBar.animate().alpha(1f).setDuration(animationDuration)
                            .setListener(null);


                    emojiContainer.animate().alpha(0f)
                            .setDuration(animationDuration)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    emojiContainer.setVisibility(View.GONE);
                                }
                            });
                    break;
            }
        }
    }

    public final void animateInputBar(boolean doReveal) {

        if (doReveal) {
            attachOptions.setVisibility(View.VISIBLE);

            ObjectAnimator animation = ObjectAnimator.ofFloat(attachOptions
                    , "translationY"
                    , attachOptions.getHeight(), 0.f);

            animation.setDuration(500);
            animation.setInterpolator(new AccelerateDecelerateInterpolator());
            animation.start();
        } else {

            ObjectAnimator animation = ObjectAnimator.ofFloat(attachOptions, "translationY", 0.f
                    , attachOptions.getHeight());
            animation.setDuration(500);
            animation.setInterpolator(new AccelerateDecelerateInterpolator());
            animation.start();
            attachOptions.setVisibility(View.GONE);
        }

    }



    /**
     * Sends the selected file as an attachment
     */
    public void handleFileResult(int requestCode, Intent data, String scannedResultPath)
            throws IOException {
        Uri uri;

        if (requestCode == 2) {
            File file = ((ChatActivity) getActivity()).getOutputFile();
            uri = ChatUtils.correctImageOrientation(getActivity(), file);

        } else if (requestCode == 3) {
            attachmentFile = ((ChatActivity) getActivity()).getOutputFile();

            uri = ChatUtils.correctImageOrientation(getActivity(), attachmentFile);
        } else if (requestCode == 5) {
            uri = data.getData();
        } else if (null != scannedResultPath) {
            uri = Uri.parse(scannedResultPath);
        } else {
            uri = data.getData();
        }
        String imagePath = ChatUtils.resolveFilePath(getActivity(), uri);
        String mimeType = ChatUtils.getMimeType(getActivity(), Uri.fromFile(new File(imagePath)));
        if (mimeType != null && !mimeType.contains("video")) {
            getActivity();
            // non-video files are limited to 25 MB
            if (!ChatUtils.isFileWithinSize(imagePath, 26214400L)) {
                ChatUtils.showDialog(getActivity()
                        , getString(R.string.msg_file_size_restriction)
                        , false
                        , "Ok"
                        , null
                        , null
                        ,null);
                return;
            }
        }

        if (requestCode == 5) {

            File fileG1 = new File(data.getData().toString());

            System.out.println("new Path solution: " + fileG1.getAbsolutePath());
        }


        mimeType = ChatUtils.getMimeType(getActivity(), uri);
        System.out.println("image path retrived 0" + imagePath);
        if (mimeType != null && imagePath != null) {

            if (mimeType.contains("audio")) {
            } else if (mimeType.contains("video")) {

            } else if (mimeType.contains("image")) {

                animateViewSwitch(129, animationDuration, uri);
            }
            ChatUtils.logByLevel(ChatUtils.LogLevel.DEBUG, "tag_extra:"
                    , "selectImageFile: " + String.valueOf(uri));
            ChatUtils.logByLevel(ChatUtils.LogLevel.DEBUG, "tag_extra:"
                    , "imagepath: " + imagePath);
            ChatUtils.logByLevel(ChatUtils.LogLevel.DEBUG, "tag_extra: ", "mimeType: " + mimeType);


            String body = replyInput.getText().toString().trim();
            final SecureRandom random = new SecureRandom();
            long msid = System.currentTimeMillis();
            String msgId = String.valueOf(random.nextLong() + msid);


            Bundle mData = new Bundle();


            mData.putString("msgId", msgId);
            mData.putString("message", body);

            mData.putString("attachType", mimeType);
            mData.putInt("attachment"
                    , 1);
            System.out.println("path constructed:file://" + imagePath);
            mData.putString("localAttachPath", "file://" + imagePath);

            mData.putString("sendername", senderName);
            mData.putString("username", userName);
            mData.putBoolean("isSent", false);
            if (requestCode == 5) {
                mData.putString("attachName"
                        , "test");
            }
            mData.putString("messageCid", ((ChatActivity) getActivity()).getConversationId());


            Bitmap bitmap = null;


            if (mimeType.contains("video")) {
                File file = new File(imagePath + ".thumbnail");
                if (file.exists()) {
                    bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                } else {
                    bitmap = ThumbnailUtils.createVideoThumbnail(imagePath, MediaStore.Images.Thumbnails.MINI_KIND);
                    FileOutputStream out = null;
                    try {
                        out = new FileOutputStream(file);
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
                        out.flush();
                        out.close();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (NullPointerException e) { // the video thumbnail may be null
                        e.printStackTrace();
                    }

                }
            } else if (mimeType.contains("audio")) {

            } else if (mimeType.contains("image")) {

                int scale = 1;
                File file = new File(imagePath);
                try {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    FileInputStream fis = new FileInputStream(file);
                    BitmapFactory.decodeStream(fis, null, options);
                    while ((options.outWidth / scale / 2) >= 600 && (options.outHeight / scale / 2) >= 600) {
                        scale *= 2;
                    }

                    BitmapFactory.Options options2 = new BitmapFactory.Options();
                    options2.inSampleSize = scale;
                    fis = new FileInputStream(file);
                    bitmap = BitmapFactory.decodeStream(fis, null, options2);

                } catch (FileNotFoundException e) {
                }
                Matrix matrix = new Matrix();
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

            }
            if (mimeType.contains("audio")) {
                openPreview(mData);
            } else if (requestCode == 5) {
                openPreview(mData);
            } else if (mimeType.contains("audio") || mimeType.contains("image")
                    || mimeType.contains("video")) {
                if (mimeType.contains("video")) {
                    openPreview(mData);
                } else {
                    if (toolbar != null) {
                        toolbar.setBackgroundColor(getResources().getColor(R.color.toolbar_background));
                        toolbar.setTitle("");
                    }
                    attachmentImage.setImageBitmap(bitmap);
                    attachmentImage.setTag(mData);
                }
            } else {
                processIncomingBundle(mData);
            }
        } else {
            Toast.makeText(getActivity().getApplicationContext()
                    , "Selected file type is not supported", Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Opens the chat screen of the conversation with the given cid
     */
    public void openConversation(String pmsgId, boolean isChatForward, boolean isReplyPrivate) {

        Intent intentn = new Intent(getActivity(), ChatActivity.class);
        Bundle mBundle = new Bundle();

        String conv_query_selection = "cid=?";

        Cursor cursor = getActivity().getContentResolver().query(ConversationListProvider.CONTENT_URI
                , null, conv_query_selection, new String[]{pmsgId}, null);
        Conversation conversation = null;
        if (cursor != null && cursor.moveToNext()) {
            conversation = new Conversation(cursor);
            cursor.close();
        }


        if (conversation != null) {
            mBundle.putString("cid", conversation.cid);
            mBundle.putString("convname", conversation.name);
            mBundle.putInt("admin", conversation.admin);
            mBundle.putInt("write", conversation.write);
            if (null != conversation.refId && !conversation.refId.isEmpty()) {
                mBundle.putString("refid", conversation.refId);
            }
            if (isChatForward) {
                mBundle.putInt("chatForward", 1);
            }
            if (isReplyPrivate) {
                mBundle.putString("re_c_action", "chatReplyPrivately");
                mBundle.putString("chatReplyPrivately", lastMessageId);
            }
            mBundle.putInt("CONV_TYPE", conversation.type);
            intentn.putExtras(mBundle);
            getActivity().startActivity(intentn);
            getActivity().finish();
        }

    }


    /**
     * When user selects a contact to open a one to one chat with
     *
     * @param chatId : selected contact
     * @param isChatForward Identifier to verify if the chat message needs to be shared or not
     * @param isReplyPrivate Identifier to verify if the current message reply is sent privately
     * @param isAlreadyExist : when set, the lookup of an existing conversation is skipped
     */
    public final void openContactConversation(String chatId, boolean isChatForward
            , boolean isReplyPrivate, boolean isAlreadyExist) {
        Contact profileDetails = null;


        String contact_query_selection = "prcId=?";
        Cursor cursor = getActivity().getContentResolver()
                .query(AddressBookProvider.CONTENT_URI, null, contact_query_selection, new String[]{chatId}, null);
        if (cursor != null && cursor.getCount() != 0) {

            cursor.moveToNext();
            profileDetails = new Contact(cursor, JournalUtils.getColumnIndexMap(cursor));


            Contact finalProfileDetails = profileDetails;
            if (!isAlreadyExist) {

                String where = "refid=?";
                Cursor con_cursor = getActivity().getContentResolver().query(ConversationListProvider.CONTENT_URI, null, where
                        , new String[]{finalProfileDetails.email}, null);

                if (con_cursor != null) {
                    if (con_cursor.getCount() > 0) {

                        //conv found

                        while (con_cursor.moveToNext()) {
                            int con_id = con_cursor.getInt(con_cursor.getColumnIndex("_id"));
                            String con_name = con_cursor
                                    .getString(con_cursor.getColumnIndex("name"));
                            String con_cid = con_cursor.getString(con_cursor.getColumnIndex("cid"));
                            int con_unread = con_cursor
                                    .getInt(con_cursor.getColumnIndex("unread"));
                            int con_read = con_cursor.getInt(con_cursor.getColumnIndex("read"));
                            int con_write = con_cursor.getInt(con_cursor.getColumnIndex("write"));
                            int con_admin = con_cursor.getInt(con_cursor.getColumnIndex("admin"));
                            int con_j = con_cursor.getInt(con_cursor.getColumnIndex("archive"));
                            int con_visible = con_cursor
                                    .getInt(con_cursor.getColumnIndex("visible"));
                            long con_lmi = con_cursor
                                    .getLong(con_cursor.getColumnIndex("crtime"));

                            String con_lsm = null;
                            try {
                                con_lsm = con_cursor
                                        .getString(con_cursor.getColumnIndex("lstmessage"));
                            } catch (Exception e) {
                            }
                            String con_lmi_s = null;
                            try {
                                con_lmi_s = con_cursor
                                        .getString(con_cursor.getColumnIndex("last_message_id"));
                            } catch (Exception e) {
                            }
                            long con_lmt = -1;
                            try {
                                con_lmt = con_cursor
                                        .getLong(con_cursor.getColumnIndex("lstmessagetime"));
                            } catch (Exception ex) {
                            }
                            int con_hm = -1;
                            try {
                                con_hm = con_cursor.getInt(con_cursor.getColumnIndex("hasmore"));
                            } catch (Exception ex) {
                            }

                            String con_refid = null;
                            try {
                                con_refid = con_cursor
                                        .getString(con_cursor.getColumnIndex("refid"));
                            } catch (Exception ex) {
                            }
                            int con_type = -1;
                            try {
                                con_type = con_cursor.getInt(con_cursor.getColumnIndex("type"));
                            } catch (Exception ex) {
                            }
                            int con_substatus = -1;
                            try {
                                con_substatus = con_cursor
                                        .getInt(con_cursor.getColumnIndex("sub_status"));
                            } catch (Exception ex) {
                            }

                            String con_dispname = null;
                            String con_profileid = null;
                            String con_mobile = null;
                            try {
                                con_dispname = con_cursor
                                        .getString(con_cursor.getColumnIndex("dispname"));
                                con_profileid = con_cursor
                                        .getString(con_cursor.getColumnIndex("profileid"));
                                con_mobile = con_cursor
                                        .getString(con_cursor.getColumnIndex("mobile"));
                            } catch (Exception ex) {
                            }

                            Bundle summ = new Bundle();
                            if (null != extraArguments) {
                                summ.putAll(extraArguments);
                                summ.putString("msgcid", con_cid);
                                sendMessage("", summ);
                            }


                            openConversation(con_cid, isChatForward, isReplyPrivate);

                        }
                    }
                    else
                    {

                        new AddConversationTask(isChatForward, isReplyPrivate).
                        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR
                                , new Contact[]{finalProfileDetails});
                    }
                    con_cursor.close();
                }
                else
                {

                    new AddConversationTask(isChatForward, isReplyPrivate).
                    executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR
                            , new Contact[]{finalProfileDetails});
                }
            } else {
                new AddConversationTask(isChatForward, isReplyPrivate)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR
                        , new Contact[]{finalProfileDetails});
            }
            cursor.close();
        }

    }


    public final void populateReplyView(final RelativeLayout msgParentView, final Message mmessage) {
        TextView username = (TextView) msgParentView.findViewById(R.id.msg_reply_username);
        if (null != mmessage.getDisplayName()
                && mmessage.getDisplayName().equalsIgnoreCase(RediffApplication
                .appHelper.getPreference("email", "DefaultUser"))) {
            username.setText("You");
        } else {
            username.setText(mmessage.getThreadId());
        }

        EmojiTextView messageContent = (EmojiTextView) msgParentView.findViewById(R.id.msg_reply_message);
        if (mmessage.getPriority() == 0) {
            String mmessage2 = mmessage.getMessageId();

            if (!mmessage2.isEmpty() && JournalUtils.isBase64(mmessage2)) try {
                mmessage2 = new String(JournalUtils.decryptAes("".getBytes(),
                        JournalUtils.decodeBase64(mmessage2)));

            } catch (Exception ef) {
                ef.printStackTrace();
            }

            if (!mmessage2.isEmpty() && ChatUtils.matchesRegex("@[a-zA-Z0-9-_.]+@[a-zA-Z0-9-_]+[.][a-zA-z0-9.]+", mmessage2)) {
                mmessage2 = ChatUtils.linkifyEmails(getActivity(), mmessage2);
            }

            messageContent.setEmojiSizeRes(R.dimen.emoji_size_default, false);

            if (mmessage2.contains("<a")) {
                messageContent.setText(Html.fromHtml(mmessage2));
                Html.fromHtml(mmessage2);
            } else {
                messageContent.setText(mmessage2);
            }
            if (mmessage.getAttachmentUrl() != null && !""
                    .equalsIgnoreCase(mmessage.getAttachmentUrl().trim())) {
                try {
                    messageContent.setText(mmessage.getAttachmentUrl().trim());
                } catch (Exception e) {
                    ChatUtils.logByLevel(ChatUtils.LogLevel.ERROR, "ChatFrag"
                            , "populateView: " + e.getMessage());
                }
            }

        } else {
            String mimeType = mmessage.getSubject();
            String fileName = mmessage.getRecipient();
            if (mimeType.contains("image")) {
                messageContent.setText("Photo");
            } else if (mimeType.contains("video")) {
                messageContent.setText("Video");
                if ("audio3gp".equalsIgnoreCase(mmessage.getMessageId()))
                    messageContent.setText("Audio");
            } else if (mimeType.contains("audio")) {
                messageContent.setText("Audio");
            } else if (mimeType.contains("text/x-vcard")) {

                if (null != fileName) {
                    if (-1 != fileName.lastIndexOf("."))
                        messageContent.setText(fileName.substring(0, fileName.lastIndexOf(".")));
                    else
                        messageContent.setText(fileName.trim());
                } else {
                    String remark = mmessage.getBody();
                    if (null != remark) {
                        if (-1 != remark.lastIndexOf("."))
                            messageContent.setText(remark.substring(remark.lastIndexOf("/") + 1, remark.lastIndexOf(".")).trim());
                        else
                            messageContent.setText(remark.substring(remark.lastIndexOf("/") + 1).trim());
                    }
                }

            } else {
                if (null != fileName) {
                    messageContent.setText(fileName.trim());
                } else {
                    String remark = mmessage.getBody();
                    if (null != remark) {
                        messageContent.setText(remark.substring(remark.lastIndexOf("/") + 1).trim());
                    }
                }
            }

        }

        ImageView typeIcon = (ImageView) msgParentView.findViewById(R.id.msg_reply_icon);

        if (mmessage.getPriority() == 1) {
            typeIcon.setVisibility(View.VISIBLE);

            String mimeType = mmessage.getSubject();
            String fileName = mmessage.getMessageId();
            if (mimeType.contains("image")) {
                typeIcon.setImageResource(R.drawable.ic_photo_camera_black_18dp);
            } else if (mimeType.contains("video")) {
                typeIcon.setImageResource(R.drawable.ic_videocam_black_18dp);
                if ("audio3gp".equalsIgnoreCase(fileName))
                    typeIcon.setImageResource(R.drawable.ic_mic_black_18dp);
            } else if (mimeType.contains("audio")) {
                typeIcon.setImageResource(R.drawable.ic_mic_black_18dp);
            } else if (mimeType.contains("text/x-vcard")) {
                typeIcon.setImageResource(R.drawable.ic_person_circle_black_24dp);
            } else {
                typeIcon.setImageResource(R.drawable.ic_file_black_18dp);
            }
        } else {
            typeIcon.setVisibility(View.GONE);
        }

        ImageView msgImage = (ImageView) msgParentView.findViewById(R.id.msg_reply_thumbnail);
        if (mmessage.getPriority() == 1) {
            if (mmessage.getSubject().contains("image") || (mmessage.getSubject().contains("video") && !"audio3gp".equalsIgnoreCase(mmessage.getMessageId()))) {
                msgImage.setVisibility(View.VISIBLE);
                if (mmessage.getBody() != null && !mmessage.getBody().equals("")) {
                    if (mmessage.getSubject().contains("image")) {
                        appState.displayImage(mmessage.getBody(), msgImage);

                    } else {
                        String filename = mmessage.getBody().replace("file://", "");


                        Bitmap thumbnail;
                        File t_file = new File(filename + ".thumbnail");
                        if (t_file.exists()) {
                            thumbnail = BitmapFactory.decodeFile(t_file.getAbsolutePath());
                        } else {
                            thumbnail = ThumbnailUtils.createVideoThumbnail(filename, MediaStore.Images.Thumbnails.MINI_KIND);
                        }
                        msgImage.setImageBitmap(thumbnail);

                    }
                } else {
                    msgImage.setImageResource(R.drawable.ree);
                }
            } else {
                msgImage.setVisibility(View.GONE);
            }
        } else {
            if (mmessage.getAttachmentUrl() != null && !""
                    .equalsIgnoreCase(mmessage.getAttachmentUrl().trim())) {
                msgImage.setVisibility(View.VISIBLE);
                ChatUtils.loadProfileImage(getActivity(), msgImage, mmessage.getAttachmentName());
            } else {
                msgImage.setImageResource(R.drawable.ree);
                msgImage.setVisibility(View.GONE);
            }
        }
        ImageView close = (ImageView) msgParentView.findViewById(R.id.msg_reply_close);

        close.setVisibility(View.VISIBLE);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ChatFragment.refreshMessages(ChatFragment.this);
            }
        });
        if (null != messageInput) {
            messageInput.requestFocus();
        }

    }

}
