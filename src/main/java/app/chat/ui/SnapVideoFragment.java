/*
 * Shows a recorded video on a loop with a caption field and returns the caption to the calling
 * activity. The send button ends up with vidClick as its listener, which sets the action
 * "SHOW_VID" and finishes with RESULT_OK; sendButtonClickListener, set on the same view first, is
 * replaced by it. The MediaPlayer is known only once the VideoView reports it prepared, and from
 * then on onPause and onResume pause and restart it. The arguments choose messageMode (default
 * 100) and whether the bottom video panel is hidden for a preview.
 */
package app.chat.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.VideoView;

import com.jallenor.android.enterprisechat.R;

@SuppressLint("ValidFragment")
public class SnapVideoFragment extends SnapEditFragment {
    /**
     * 100 unless the arguments give another value; 200 hides the send button and forces the bottom
     * panel visible.
     */
    public int messageMode = 100;
    public View bottomPanelVideo;
    public ImageView buttonSend;
    public MediaPlayer mediaPlayer;

    public View.OnClickListener sendButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent resultData = new Intent();
            resultData.putExtra("caption", mCaptionInput.getText().toString());

            getActivity().setResult(Activity.RESULT_OK, resultData);
            getActivity().finish();

        }
    };

    public SnapVideoFragment() {

    }

    public SnapVideoFragment(Context mContext) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View mView = inflater.inflate(R.layout.snap_edit_vid, null);
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            messageMode = bundle.getInt("messageMode", 100);

            if (messageMode == 200) {
                String recipients = bundle.getString("recipientIdsList");
                String recipientsNames = bundle.getString("recipientNamesList");
            }


            // These views are looked up only when arguments exist; messageMode can be 200 only in
            // that case, so bottomPanelVideo is already set when the later 200 check uses it.
            bottomPanelVideo = mView.findViewById(R.id.bottom_panel_video);
            buttonSend = (ImageView) mView.findViewById(R.id.send_button);
            buttonSend.setOnClickListener(sendButtonClickListener);

            boolean isPreview = bundle.getBoolean("preview");
            if (isPreview) {
                bottomPanelVideo.setVisibility(View.GONE);
            }
        }

        final VideoView videoView = (VideoView) mView.findViewById(R.id.snap_vid);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mp) {
                // Kept so onPause and onResume can control playback; it stays null until
                // preparation, and both handlers skip it until then.
                mediaPlayer = mp;
                mp.setLooping(true);
                mp.start();
            }
        });
        videoView.setVideoPath(getVideoPath());
        mCaptionInput = (EditText) mView.findViewById(R.id.snap_user_text);
        mCaptionInput.addTextChangedListener(mCaptionWatcher);
        mView.findViewById(R.id.back_button_video).setOnClickListener(backClickListener);
        ImageView sendButton = (ImageView) mView.findViewById(R.id.send_button);
        // This replaces the listener set on the same view above, so taps run vidClick.
        sendButton.setOnClickListener(vidClick);
        if (messageMode == 200) {
            sendButton.setVisibility(View.GONE);
            bottomPanelVideo.setVisibility(View.VISIBLE);
        }
        return mView;
    }


    @Override
    public void onCaptionChanged(String caption) {

    }

    @Override
    public void onPause() {
        super.onPause();
        if (mediaPlayer != null) {
            // pause() is called only while playing, and an IllegalStateException from the player's
            // state is printed rather than thrown.
            if (mediaPlayer.isPlaying()) {
                try {
                    mediaPlayer.pause();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }

            }
        }

    }

    @Override
    public void onNeutralClick(View mSnapTextCaption) {

    }

    @Override
    public void onPositiveClick(View mSnapTextCaption) {
        // The positive action finishes without setting a result, unlike the send listeners.
        getActivity().finish();
    }

    @Override
    public void onNegativeClick(View mSnapTextCaption) {

    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            if (null != mediaPlayer && !mediaPlayer.isPlaying()) {
                // Looping is restored before restarting in case it was turned off, and the start
                // is guarded the same way as the pause.
                if (!mediaPlayer.isLooping()) {
                    mediaPlayer.setLooping(true);
                }
                mediaPlayer.start();
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

    }

    public final View.OnClickListener vidClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Intent resultData = new Intent();
            resultData.setAction("SHOW_VID");
            resultData.putExtra("caption", mCaptionInput.getText().toString());

            getActivity().setResult(Activity.RESULT_OK, resultData);
            getActivity().finish();
        }
    };
}
