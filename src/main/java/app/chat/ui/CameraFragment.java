/*
 * Owns one Camera while the fragment is resumed: onResume opens it, after a permission prompt if
 * needed, and onPause releases it. The preview needs both the camera and the surface, and
 * whichever of openCamera and surfaceCreated comes second starts it; camera and surfaceReady track
 * the two halves. takingPicture blocks a second capture and any preview restart while a capture is
 * in flight. The JPEG is written in the picture callback and then handed to the media scanner. Key
 * events reach the camera only through handleKeyDown and handleKeyUp.
 */
package app.chat.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.journalism.util.JournalUtils;

import com.jallenor.android.enterprisechat.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * In-app camera of the capture screen: a preview of the back camera, a caption field and a shutter.
 * The shutter, the camera key or a volume key takes a JPEG into the app's images folder; once the
 * media scanner has the file, CameraScanListener returns it with the caption to the caller.
 */
@SuppressLint("ValidFragment")
@SuppressWarnings("deprecation")
public class CameraFragment extends Fragment implements SurfaceHolder.Callback {
    private static final String TAG = "CameraFragment";
    /**
     * Lets onRequestPermissionsResult recognise the answer to this fragment's own request.
     */
    private static final int CAMERA_PERMISSION_REQUEST = 21;

    public EditText captionView;
    public SurfaceView previewView;
    public Camera camera;
    /**
     * -1 until openCamera picks a camera; once set, a later open can only move it to a back
     * camera.
     */
    public int cameraId = -1;
    public boolean surfaceReady;
    public boolean takingPicture;

    /**
     * Used when the framework re-creates the fragment.
     */
    public CameraFragment() {
    }

    public CameraFragment(Context context) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.camera_fragment, container, false);
        captionView = view.findViewById(R.id.camera_caption);
        previewView = view.findViewById(R.id.camera_preview);
        previewView.getHolder().addCallback(this);
        view.findViewById(R.id.camera_shutter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takePicture();
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            openCamera();
        } else {
            // The answer arrives in onRequestPermissionsResult, which opens the camera.
            requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != CAMERA_PERMISSION_REQUEST) {
            return;
        }
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // The answer can arrive when the fragment is no longer resumed; the next onResume then
            // checks the permission and opens the camera itself.
            if (isResumed()) {
                openCamera();
            }
        } else {
            Toast.makeText(requireContext(), R.string.camera_permission_denied, Toast.LENGTH_LONG).show();
            // Without the camera the screen can't work, so the host activity is closed.
            requireActivity().finish();
        }
    }

    @Override
    public void onPause() {
        // The camera is released on every pause, so each resume opens it again.
        releaseCamera();
        super.onPause();
    }

    public void openCamera() {
        // Keeps an open from the permission answer and one from onResume from opening the camera
        // twice.
        if (camera != null) {
            return;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            // Takes the first camera of any facing, then moves to the first back camera and stops.
            // For example, camera 0 front and camera 1 back give 1, while a single front camera
            // gives 0.
            if (cameraId < 0 || info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                cameraId = i;
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    break;
                }
            }
        }
        try {
            // With no cameras, cameraId stays -1 and camera stays null.
            camera = cameraId >= 0 ? Camera.open(cameraId) : null;
        } catch (RuntimeException e) {
            // Camera.open throws a RuntimeException when the camera can't be connected, for
            // example when it is in use.
            Log.e(TAG, "can't open camera " + cameraId, e);
            camera = null;
        }
        if (camera == null) {
            Toast.makeText(requireContext(), R.string.camera_unavailable, Toast.LENGTH_LONG).show();
            requireActivity().finish();
            return;
        }
        setOrientation();
        // If the surface already exists, surfaceCreated has come and gone, so the preview starts
        // here; otherwise surfaceCreated starts it.
        if (surfaceReady) {
            startPreview(previewView.getHolder());
        }
    }

    public void releaseCamera() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        // Cleared so that a capture cut short by a pause doesn't block the shutter after the next
        // resume.
        takingPicture = false;
    }

    /** Turns the preview with the screen, and marks the JPEG with the turn it needs to be upright. */
    private void setOrientation() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int rotation = requireActivity().getWindowManager().getDefaultDisplay().getRotation();
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
        }
        int display;
        int picture;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Worked through for a front camera: sensor 270 on a screen turned 0 gives picture 270
            // and display (360 - 270) % 360 = 90.
            picture = (info.orientation + degrees) % 360;
            display = (360 - picture) % 360;
        } else {
            // Worked through for a back camera: sensor 90 on a screen turned 90 gives picture (90
            // - 90 + 360) % 360 = 0 and display 0.
            picture = (info.orientation - degrees + 360) % 360;
            display = picture;
        }
        camera.setDisplayOrientation(display);
        Camera.Parameters parameters = camera.getParameters();
        parameters.setRotation(picture);
        // Continuous picture focus is set only when the camera lists it, since setParameters
        // throws on a mode the camera doesn't support.
        if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }
        camera.setParameters(parameters);
    }

    private void startPreview(SurfaceHolder holder) {
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException | RuntimeException e) {
            // Failures are only logged, and the camera stays open.
            Log.e(TAG, "can't start preview", e);
        }
    }

    @Override
    public void surfaceCreated(@NonNull SurfaceHolder holder) {
        // Recorded so that an openCamera after this point can start the preview itself.
        surfaceReady = true;
        if (camera != null) {
            startPreview(holder);
        }
    }

    @Override
    public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {
        // Restarts the preview for the new surface size, except during a capture, when the camera
        // has stopped the preview and the picture hasn't arrived yet.
        if (camera != null && !takingPicture) {
            camera.stopPreview();
            startPreview(holder);
        }
    }

    @Override
    public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
        surfaceReady = false;
        if (camera != null) {
            // Stops drawing into the surface that is going away; the camera itself is kept until
            // onPause.
            camera.stopPreview();
        }
    }

    public void takePicture() {
        // Ignored with no camera or during a capture, so repeated taps give one picture.
        if (camera == null || takingPicture) {
            return;
        }
        takingPicture = true;
        // The application context outlives the fragment, so the callback can still save and scan
        // the file if the fragment has gone.
        final Context context = requireContext().getApplicationContext();
        // Only the JPEG callback is given; it runs on the thread that opened the camera, which
        // here is the main thread.
        camera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera cam) {
                File dir = new File(JournalUtils.getImagesDir(context));
                if (!dir.isDirectory()) {
                    dir.mkdirs();
                }
                // The file is named after the current time in milliseconds.
                File file = new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
                try (FileOutputStream out = new FileOutputStream(file)) {
                    out.write(data);
                } catch (IOException e) {
                    Log.e(TAG, "can't write " + file, e);
                    Toast.makeText(context, R.string.general_error, Toast.LENGTH_SHORT).show();
                    // On a write failure the capture is undone: the flag is cleared and the
                    // preview is restarted, since taking a picture stops it.
                    takingPicture = false;
                    cam.startPreview();
                    return;
                }
                // On this path takingPicture stays set and the preview stays stopped;
                // CameraScanListener gets this fragment and the file.
                MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()},
                        new String[]{"image/jpeg"}, new CameraScanListener(CameraFragment.this, file));
            }
        });
    }

    /** The camera key and the volume keys are the shutter; it fires when the key is let go. */
    public boolean handleKeyDown(int keyCode) {
        // Returning true marks these keys as handled on the way down; the capture itself happens
        // in handleKeyUp.
        switch (keyCode) {
            case KeyEvent.KEYCODE_CAMERA:
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                return true;
            case KeyEvent.KEYCODE_FOCUS:
                if (camera != null && !takingPicture) {
                    // The focus key runs a single autofocus with no callback, and not during a
                    // capture.
                    camera.autoFocus(null);
                }
                return true;
        }
        return false;
    }

    public boolean handleKeyUp(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_CAMERA:
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                // Goes through takePicture, so it is ignored with no camera or during a capture.
                takePicture();
                return true;
            case KeyEvent.KEYCODE_FOCUS:
                return true;
        }
        return false;
    }
}
