/*
 * Lets the user choose a photo or a video, passes the system camera app a FileProvider URI to a
 * new file in the cache directory, and on a successful return builds the caller's result from that
 * file. capture sets outputFile and starts the camera, and onActivityResult reads the same field
 * back, so a button click must come before any result. For a video, the duration and the first
 * frame are read with MediaMetadataRetriever, and the frame is saved as a JPEG next to the video.
 */
package com.meta.chat;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.Toast;

import app.storage.FileCache;
import app.util.ImageUtil;

import com.ralsanix.app.R;

import java.io.File;

/**
 * Takes a photo or records a video with the camera app and returns it to the chat
 * (SendExtraView.handleActivityResult): "picturePath" for a photo; "videoUrl", "duration" (ms)
 * and "firstFrame" (the cover picture) for a video. Going back returns no data.
 */
public class CameraActivity extends Activity implements View.OnClickListener {
    /**
     * The request code tells onActivityResult which extras to build; any other code is ignored.
     */
    private static final int REQUEST_PHOTO = 1;
    private static final int REQUEST_VIDEO = 2;

    /** The file the camera app writes. */
    private File outputFile;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);
        findViewById(R.id.btn_photo).setOnClickListener(this);
        findViewById(R.id.btn_video).setOnClickListener(this);
        findViewById(R.id.btn_cancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_photo) {
            capture(MediaStore.ACTION_IMAGE_CAPTURE, ".jpg", REQUEST_PHOTO);
        } else if (v.getId() == R.id.btn_video) {
            capture(MediaStore.ACTION_VIDEO_CAPTURE, ".mp4", REQUEST_VIDEO);
        } else if (v.getId() == R.id.btn_cancel) {
            finish();
        }
    }

    /**
     * Each call replaces outputFile, so only the latest capture is read back. The name is the
     * current time in ms plus ext; for example, a click at 1234567 ms gives 1234567.mp4.
     */
    private void capture(String action, String ext, int requestCode) {
        outputFile = new File(FileCache.getInstance(this).getDir(), System.currentTimeMillis() + ext);
        Uri uri = FileProvider.getUriForFile(this, "com.ralsanix.app.fileprovider", outputFile);
        Intent intent = new Intent(action);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        // The grant flags let the camera app write through the content URI without storage access
        // of its own.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        try {
            startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            // When no app handles the action, only this toast appears and the choice screen stays
            // open.
            Toast.makeText(this, "没有可用的相机", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled capture leaves the choice on screen.
        if (resultCode != RESULT_OK || outputFile == null || outputFile.length() == 0) {
            // A zero-length file also lands here; this covers a camera that reports OK without
            // writing anything.
            return;
        }
        Intent result = new Intent();
        if (requestCode == REQUEST_PHOTO) {
            result.putExtra("picturePath", outputFile.getAbsolutePath());
        } else if (requestCode == REQUEST_VIDEO) {
            String duration = null;
            Bitmap frame = null;
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(outputFile.getAbsolutePath());
                duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                // Any failure in this block leaves duration or frame null, and the fallbacks below
                // fill them in.
                frame = retriever.getFrameAtTime(0);
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The chat sends a video only with its cover, so a video without a readable frame
            // gets a plain black one.
            if (frame == null) {
                frame = Bitmap.createBitmap(320, 240, Bitmap.Config.RGB_565);
            }
            // The cover sits next to the video with ".jpg" added, so "/cache/1234.mp4" gives
            // "/cache/1234.mp4.jpg".
            String framePath = outputFile.getAbsolutePath() + ".jpg";
            ImageUtil.saveBitmap(frame, framePath);
            result.putExtra("videoUrl", outputFile.getAbsolutePath());
            // A video whose duration can't be read is reported as "0".
            result.putExtra("duration", duration == null ? "0" : duration);
            result.putExtra("firstFrame", framePath);
        } else {
            // An unknown request code sets no result and keeps the activity open.
            return;
        }
        setResult(RESULT_OK, result);
        finish();
    }
}
