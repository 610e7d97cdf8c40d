package il.co.dortaro.allbe1;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import model.ConnectionManager;

/**
 * Takes a photo with the back camera when opened, and another on each
 * ConnectionManager.ACTION_TAKE_A_PHOTO broadcast while it runs. Each photo is saved as a JPEG in
 * the app's pictures folder and shown on the screen.
 */
public class CameraPreviewDialog extends AppCompatActivity {

    private static final String TAG = "CameraPreviewDialog";

    /**
     * True from onCreate to onDestroy: callers then ask for a photo by broadcast instead of
     * opening another screen.
     */
    public static boolean isRunning;

    private Camera camera;
    private SurfaceTexture previewTexture;
    private boolean takingPhoto;
    private TextView status;
    private ImageView lastPhoto;

    private final BroadcastReceiver takePhotoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            takePhoto();
        }
    };

    private final Camera.PictureCallback jpegCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            takingPhoto = false;
            savePhoto(data);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_preview);
        status = findViewById(R.id.cameraStatus);
        lastPhoto = findViewById(R.id.lastPhoto);
        findViewById(R.id.closeCamera).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        isRunning = true;
        registerReceiver(takePhotoReceiver, new IntentFilter(ConnectionManager.ACTION_TAKE_A_PHOTO));

        try {
            camera = Camera.open();
            // The camera needs a preview target to take pictures; an off-screen texture will do.
            previewTexture = new SurfaceTexture(0);
            camera.setPreviewTexture(previewTexture);
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Camera not available", e);
            Toast.makeText(this, R.string.camera_unavailable, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        takePhoto();
    }

    private void takePhoto() {
        // A photo still being taken is not interrupted.
        if (camera == null || takingPhoto) {
            return;
        }
        takingPhoto = true;
        status.setText(R.string.camera_taking_photo);
        // The preview stops after each picture.
        camera.startPreview();
        camera.takePicture(null, null, jpegCallback);
    }

    private void savePhoto(byte[] data) {
        File folder = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (folder == null) {
            folder = getFilesDir();
        }
        File photo = new File(folder, "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date()) + ".jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(data);
        } catch (IOException e) {
            Log.e(TAG, "Photo not saved", e);
            status.setText(R.string.unexpected_error);
            return;
        }
        status.setText(getString(R.string.camera_photo_saved, photo.getName()));
        // A quarter of the size in each direction is enough on screen.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 4;
        lastPhoto.setImageBitmap(BitmapFactory.decodeByteArray(data, 0, data.length, options));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        isRunning = false;
        unregisterReceiver(takePhotoReceiver);
        if (camera != null) {
            camera.release();
            camera = null;
        }
        if (previewTexture != null) {
            previewTexture.release();
        }
    }
}
