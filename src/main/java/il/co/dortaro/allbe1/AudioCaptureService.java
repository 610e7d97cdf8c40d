/*
 * Static helpers send start or stop intents to this service, and onStartCommand acts on them. A
 * start intent builds the recorder only when none exists; any other intent, including a null one,
 * stops the recording and ends the service. The static recording flag lets other code ask for the
 * state without binding. stop() is the one cleanup path, used by a stop intent, by a failed start
 * and by onDestroy.
 */
package il.co.dortaro.allbe1;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Records the microphone to an audio file between startRecording and stopRecording. The file goes
 * to the app's music folder, named after the tag and the start time.
 */
public class AudioCaptureService extends Service {

    private static final String TAG = "AudioCaptureService";
    private static final String ACTION_START = "start_recording";
    private static final String ACTION_STOP = "stop_recording";
    private static final String EXTRA_DEVICE_NAME = "device_name";

    /**
     * Static so isRecording answers without a service instance; it is set true only after
     * recorder.start() returns and cleared in stop().
     */
    private static boolean recording;

    private MediaRecorder recorder;
    private FileOutputStream output;

    public static boolean isRecording() {
        return recording;
    }

    public static void startRecording(Context context, String deviceName) {
        Intent intent = new Intent(context, AudioCaptureService.class);
        intent.setAction(ACTION_START);
        intent.putExtra(EXTRA_DEVICE_NAME, deviceName);
        context.startService(intent);
    }

    public static void stopRecording(Context context) {
        Intent intent = new Intent(context, AudioCaptureService.class);
        intent.setAction(ACTION_STOP);
        context.startService(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_START.equals(intent.getAction())) {
            // A second start while recording is ignored, so each recording writes one file.
            if (recorder == null) {
                start(intent.getStringExtra(EXTRA_DEVICE_NAME));
            }
        } else {
            stop();
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    /**
     * String.valueOf turns a null name into "null"; a name "Tag 1" gives a file Tag_1_ followed by
     * the yyyyMMdd_HHmmss start time and ".m4a".
     */
    private void start(String deviceName) {
        // getExternalFilesDir returns null when external storage is unavailable, so internal
        // storage is used then.
        File folder = getExternalFilesDir(Environment.DIRECTORY_MUSIC);
        if (folder == null) {
            folder = getFilesDir();
        }
        // The tag's name may hold characters a file name cannot.
        String name = String.valueOf(deviceName).replaceAll("[^A-Za-z0-9_-]", "_") + "_"
                + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".m4a";

        recorder = new MediaRecorder();
        try {
            output = new FileOutputStream(new File(folder, name));
            // MediaRecorder requires this order (source, format, encoder, output, prepare, start);
            // calling them out of order throws IllegalStateException.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            // The recorder writes through this descriptor, so the stream is kept in a field and
            // closed only after the recorder is released.
            recorder.setOutputFile(output.getFD());
            recorder.prepare();
            recorder.start();
            recording = true;
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Recording not started", e);
            stop();
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stop();
    }

    /**
     * Ends the recording, which leaves the file complete.
     */
    private void stop() {
        if (recorder != null) {
            // Calling stop() on a recorder that never started throws, so it is called only while
            // recording; release() runs in both cases.
            if (recording) {
                try {
                    recorder.stop();
                } catch (RuntimeException e) {
                    // Thrown when nothing was recorded yet; the file then holds no audio.
                    Log.e(TAG, "Recording stopped too early", e);
                }
            }
            recorder.release();
            recorder = null;
        }
        if (output != null) {
            try {
                output.close();
            } catch (IOException e) {
                Log.e(TAG, "Recording not closed", e);
            }
            output = null;
        }
        recording = false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Only started through intents, never bound.
        return null;
    }
}
