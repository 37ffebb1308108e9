/*
 * Dialog fragment that records microphone audio to an AAC file on external storage and hands the
 * file path back to its target fragment. onCreate picks the file path and configures the
 * MediaRecorder, onCreateView wires the buttons, and the shared recording flag decides whether the
 * record button or Back key starts, stops or dismisses. Stopping goes through stopRecording, which
 * releases the recorder and shows the confirm row; OK sends the path in an Intent extra named
 * audioFile, and Cancel deletes the file.
 */
package app.chat.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.jallenor.android.enterprisechat.R;

import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;

public class RecordAudioDialog extends DialogFragment {
    public ImageView recordButton;
    public RelativeLayout stopLayout;
    public LinearLayout confirmLayout;
    public RelativeLayout cancelLayout;
    public Button okButton, cancelButton;

    public String storageDir;
    public String filePath;
    public File recordDir;
    public MediaRecorder recorder;
    public Chronometer timer;
    /**
     * Set when recording starts and cleared by stopRecording; the record button and Back key
     * branch on it.
     */
    public boolean recording = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        recording = false;
        setStyle(STYLE_NO_TITLE, R.style.Theme_Custom_Material_Dialog);
        //recordings are stored in this directory
        storageDir = Environment.getExternalStorageDirectory().getAbsolutePath().toString() + "/acme/acmeedge";
        recordDir = new File(storageDir);
        if (!recordDir.isDirectory())
            recordDir.mkdirs();
        SecureRandom random = new SecureRandom();
        long fileSeed = System.currentTimeMillis();
        // The name joins the millisecond time and a random long with no separator, so time 1234
        // and random 567 give recording_1234567.m4a; a negative random value adds a minus sign.
        filePath = storageDir + "/recording_" + fileSeed + random.nextLong() + ".m4a";
        // The recorder is configured in the order MediaRecorder requires (source, format, encoder,
        // then output file), but it is prepared and started only on the first record click.
        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        recorder.setAudioSamplingRate(48000);
        recorder.setAudioEncodingBitRate(384000);
        recorder.setOutputFile(filePath);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.record_audio, container, false);

        recordButton = (ImageView) v.findViewById(R.id.recorder);
        cancelLayout = (RelativeLayout) v.findViewById(R.id.cancel);
        okButton = (Button) v.findViewById(R.id.okBtn);
        cancelButton = (Button) v.findViewById(R.id.cancelBtn);
        timer = (Chronometer) v.findViewById(R.id.chronometer);
        stopLayout = (RelativeLayout) v.findViewById(R.id.stopRel);
        confirmLayout = (LinearLayout) v.findViewById(R.id.confirmBtn);

        stopLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopRecording();
            }
        });

        // Discards the recording by deleting the file at filePath, then closes the dialog.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                File sentFile = new File(filePath);
                sentFile.delete();
                dismiss();
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                // Returns the path to the fragment set with setTargetFragment, which must not be
                // null here; the file is kept on disk.
                Intent intent = new Intent();
                intent.putExtra("audioFile", filePath);
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
                dismiss();
            }
        });

        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first click starts the timer and recorder and swaps the cancel row for the
                // stop row; a second click stops through stopLayout and detaches this listener.
                if (!recording) {
                    recording = true;
                    timer.setBase(SystemClock.elapsedRealtime());
                    timer.start();
                    try {
                        // MediaRecorder requires prepare before start.
                        recorder.prepare();
                        recorder.start();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    stopLayout.setVisibility(View.VISIBLE);
                    cancelLayout.setVisibility(View.GONE);
                }else{
                    stopLayout.performClick();
                    recordButton.setOnClickListener(null);
                }
            }
        });


        // Closes the dialog without recording; the first record click hides this row.
        cancelLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return v;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Back is handled on key release (any action other than ACTION_DOWN), so one press
                // acts once; while recording it stops instead of closing.
                if ((keyCode ==  android.view.KeyEvent.KEYCODE_BACK)) {
                    if (event.getAction() != KeyEvent.ACTION_DOWN) {
                        if(recording){
                            stopRecording();
                        }else{
                            dismiss();
                        }
                        // Returning true consumes the event, so the dialog's default Back
                        // dismissal does not run.
                        return true;
                    }

                }
                return false;
            }

        });
    }

    /**
     * Stops the timer and recorder, releases the recorder, disables the record button and shows
     * the confirm row; recorder is null afterward, so this runs once per dialog.
     */
    public void stopRecording() {
        //logic to stop the recording based on a button click
        timer.stop();
        try {
            // MediaRecorder.stop throws RuntimeException when no valid audio was captured, for
            // example when stop follows start immediately.
            recorder.stop();
        } catch (RuntimeException stopException) {
            //ignored; the recorder is released below anyway
        }
        recorder.release();
        recorder = null;
        recordButton.setOnClickListener(null);
        stopLayout.setVisibility(View.GONE);
        confirmLayout.setVisibility(View.VISIBLE);
        recording = false;
    }

}
