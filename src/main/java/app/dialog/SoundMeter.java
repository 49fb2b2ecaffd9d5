package app.dialog;

import android.media.MediaRecorder;

import app.util.Logger;

/**
 * Wraps a MediaRecorder to read a smoothed input level. Every method is a no-op or returns 0 while
 * no recorder exists.
 */
public class SoundMeter {
    private static final double SMOOTHING = 0.6; // ratio of new sample to add into the volume level
    private MediaRecorder recorder = null;
    private double smoothedVolume = 0;

    public  SoundMeter() {
    }
    
    public double getAmplitude() {
        if (recorder != null) {
            // For example, a raw maximum of 5400 gives 2.0.
            return (recorder.getMaxAmplitude() / 2700.0);
        } else {
            return 0;
        }
    }
    
    public double updateVolume() {
    	// Exponential smoothing. With a previous level of 1.0 and a new sample of 2.0, the result
    	// is 0.6*2.0 + 0.4*1.0 = 1.6.
    	smoothedVolume = SMOOTHING * getAmplitude() + ( 1.0 - SMOOTHING ) * smoothedVolume;
    	return smoothedVolume;
    }

    public void stop() {
        if (recorder != null) {
            recorder.stop();
        }
    }

    public void start() {
        if (recorder != null) {
            recorder.start();
        }
    }

    public void startRecording(String path, String name) {
        // Only the first call sets up a recorder. Later calls are ignored until release, and a
        // failed prepare or start releases the recorder and clears it.
        if (recorder == null ) {
        	recorder = new MediaRecorder();
        	recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        	recorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
            
            recorder.setOutputFile( path + "/" + name);
            Logger.info("SoundMeter", "指定录制音频输出信息的文件是" + path + "/" + name);
            
            try {
                recorder.prepare();
                recorder.start();
            } catch (Exception e) {
                System.err.println(e.getMessage());
                recorder.release();
                recorder = null;
            }
        }
    }
    
    public void release() {
    	if (recorder != null) {
            // stop throws when the recorder was already stopped or has recorded nothing yet; it
            // is released all the same.
            try {
                recorder.stop();
            } catch (RuntimeException e) {
                System.err.println(e.getMessage());
            }
            recorder.release();
            // Clearing the field lets the next startRecording create a fresh recorder.
            recorder = null;
        }
    }
}
