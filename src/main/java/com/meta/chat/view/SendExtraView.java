/*
 * Chat input panel that sends the extra message kinds: pictures from the gallery or camera, camera
 * videos with a cover frame, held-down voice clips, a one-time shake text, red packets and theme
 * purchases. Media flows through sendFile, which checks the file, recompresses large images and
 * opens a stream; uploadStream then dispatches an "upload" request. onResponse gets back a server
 * key id, renames the local file into a cache directory, builds a markup message and hands it to
 * SendExtraListener. pendingType and pendingPath are the shared state of the single upload in
 * flight, and onClick refuses new actions until pendingType returns to Other_type. bindChat and
 * setSendExtraListener must be called before the user can trigger anything, because activity,
 * chatList, username and sendListener are used without null checks.
 */
package com.meta.chat.view;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Toast;

import app.storage.AccountStore;
import app.storage.FileCache;
import app.storage.FileLoader;
import app.storage.ImageCache;
import app.storage.ImageLoader;

import app.model.MessageType;
import app.model.Product;
import app.model.RedPacket;
import app.model.UserProfile;

import com.meta.chat.CameraActivity;
import com.meta.chat.app.MsApplication;
import com.ralsanix.app.R;

import android.support.annotation.NonNull;

import app.util.CommonUtils;
import app.util.ImageUtil;
import app.util.Logger;

import app.dialog.GoodsDialog;
import app.dialog.RedPacketSendDialog;
import app.dialog.VoiceRecordPopup;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URLDecoder;

import app.base.BaseActivity;

import app.net.ApiManager;
import app.net.ResponseHandler;

import permission.PermissionCallback;
import permission.PermissionUtils;
import permission.PermissionUtils.PermissionRequest;

/**
 * Inflates its own layout in the constructors and reports finished messages outward through
 * SendExtraListener; it also receives upload results itself as the ResponseListener.
 */
public class SendExtraView extends LinearLayout implements View.OnClickListener, ResponseHandler.ResponseListener {
    /**
     * Both REQUEST_PICK_PHOTO and REQUEST_CAPTURE_PHOTO take the gallery path in
     * handleActivityResult; REQUEST_CAMERA is the CameraActivity result.
     */
    public static final int REQUEST_PICK_PHOTO = 0;
    public static final int REQUEST_CAPTURE_PHOTO = 1;
    public static final int REQUEST_CAMERA = 2;
    public static final int REQUEST_EXTRA_3 = 3;
    public static final int REQUEST_EXTRA_4 = 4;

    /**
     * 1024 * 1024 = 1,048,576 bytes; a Picture or VideoCover file larger than this is recompressed
     * before upload.
     */
    public static final long MAX_IMAGE_SIZE = 1024 * 1024;
    /**
     * 5 * 1,048,576 = 5,242,880 bytes; passed for videos, but sendFile compares the size only for
     * Picture and VideoCover, so video files are uploaded whatever their size.
     */
    public static final long MAX_VIDEO_SIZE = 1024 * 1024 * 5;

    public BaseActivity activity;
    public ListView chatList;
    public Context context;
    public SendExtraListener sendListener;
    public String username;

    /**
     * Set on the first shake and never cleared here, so each view instance sends at most one shake
     * message.
     */
    private boolean vibrationSent = false;
    private VoiceRecordPopup micPopup;
    public AccountStore accountStore;

    /**
     * Receives a Message with what 0 and obj set to the picture URL of a theme bought in
     * GoodsDialog.
     */
    public android.os.Handler.Callback callback;// 买主题回调
    public LayoutInflater inflater;

    /**
     * Other_type means idle; it holds the kind being uploaded from the moment a stream opens until
     * onResponse or an error resets it.
     */
    public MessageType pendingType = MessageType.Other_type;
    /**
     * Local file of the current upload; onResponse renames it into the matching cache directory
     * once the server returns its key id.
     */
    public String pendingPath = null;
    /**
     * Set from the camera result and uploaded as the VideoCover right after the video itself
     * succeeds.
     */
    public String firstFramePath = "";// 视频第一帧

    /**
     * The video and cover key ids are gathered across two separate uploads; the video message is
     * sent only when both are non-empty, and then both are cleared.
     */
    public String videoKeyId = "";
    public String coverKeyId = "";

    /**
     * Duration text from the camera result, copied unchanged into the video message.
     */
    public String duration = "";

    /**
     * Returns false and starts a permission request when recording is not yet allowed.
     */
    private boolean canRecordAudio() {
        return checkAudioPermission();
    }

    private boolean canUseStorage() {
        return checkStoragePermission();
    }

    private VoiceRecordPopup getMicPopup() {
        return micPopup;
    }

    private void dispatchSend(String path, MessageType type, long maxSize) {
        sendFile(path, type, maxSize);
    }

    /**
     * Maps the kind to the upload "type" header: 21 for Picture and VideoCover, 22 for Audio, 23
     * for Video, and 0 for any other kind. Example: a 3,000,000-byte picture is over
     * MAX_IMAGE_SIZE, so it is decoded to fit 600x800 and saved as a new PNG in the cache, and
     * that copy is the one uploaded.
     */
    private void sendFile(String path, MessageType payloadType, long maxSize) {
        int opt = 0;
        File f = new File(path);
        // A missing file leaves nothing to upload, so the state goes back to idle and onClick
        // accepts new actions.
        if (!f.exists()) {
            Toast.makeText(context, "文件出错，请重试。", Toast.LENGTH_LONG).show();
            pendingType = MessageType.Other_type;
            return;
        }
        Logger.log("---------", "sendExtra type = " + payloadType + " path" +
                path);
        if (payloadType == MessageType.Picture
                || payloadType == MessageType.VideoCover) {
            opt = 21;
            if (f.length() > maxSize) { // 如果文件太大，压缩
                path = compressImage(path, 600, 800);
                if (path == null) {
                    Toast.makeText(context, "图片选择失败，可能手机运行内存不足，试试清除内存，或者选择小一点的图片吧！", Toast.LENGTH_LONG).show();
                    pendingType = MessageType.Other_type;
                    return;
                }
                // The compressed copy, not the original, becomes pendingPath, so it is the file
                // onResponse later renames into the cache.
                pendingPath = path;
                f = new File(path);
            }
        } else if (payloadType == MessageType.Audio) {
            opt = 22;
        } else if (payloadType == MessageType.Video) {
            opt = 23;
        }
        FileInputStream is = null;
        // Also set on the uncompressed path, so pendingPath always names the file whose stream is
        // uploaded.
        pendingPath = path;
        try {
            is = new FileInputStream(f);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        // If the stream could not be opened, nothing is uploaded and pendingType is not changed.
        if (is != null) {
            pendingType = payloadType;
            uploadStream(opt, is);
        }
    }

    public SendExtraView(Context context) {
        super(context);
        this.context = context;
        setupContentView(context);
    }

    public SendExtraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        setupContentView(context);
    }

    /**
     * The name comes from the current millisecond, so two calls within the same millisecond return
     * the same name.
     */
    private String getPhotoFileName() {// 随机创建图片名称
        return System.currentTimeMillis() + ".png";
    }

    private String getFilePathFromUri(Uri selectedImage, Uri targetUrl) {
        String fp = null;
        String selectedImagePath = targetUrl.toString();
        if (selectedImagePath.lastIndexOf(".") > selectedImagePath.lastIndexOf("/")) {
            fp = URLDecoder.decode(selectedImagePath.replace("file://", ""));
        } else {
            String wholeID = selectedImagePath.substring(selectedImagePath.lastIndexOf("/") + 1, selectedImagePath.length());
            // 根据 ID从更多媒体里查询
            String column = MediaStore.Images.Media.DATA;
            String[] projection = {column};
            ContentResolver rs = MsApplication.getInstance().getContentResolver();
            Cursor cursor = rs.query(selectedImage, projection, "_id=?", new String[]{wholeID}, null);
            if (cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(column);
                fp = cursor.getString(columnIndex);
            }
        }
        return fp;
    }

    /**
     * Moves oldPath into directory newPath under newName and does nothing when the source file is
     * missing.
     */
    private void renameFile(String oldPath, String newPath, String newName) {
        File f = new File(oldPath);
        File to = new File(newPath, newName);
        if (f.exists()) {
            f.renameTo(to);
        }
    }

    /**
     * Reads the DATA column from the first matching row and closes the cursor; returns null when
     * there is no cursor or no row.
     */
    private String queryDataColumn(Uri uri, String selection) {
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(uri, null, selection, null, null);
        String ret = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                ret = cursor.getString(columnIndex);
            }
            cursor.close();
        }
        return ret;
    }

    @SuppressLint("NewApi")
    private String getPathFromIntent(Intent data) {// 根据不同版本选择获取路径
        String path = null;
        Uri imageUri = data.getData();
        if ((Build.VERSION.SDK_INT > 19) && DocumentsContract.isDocumentUri(context, imageUri)) {
            String docId = DocumentsContract.getDocumentId(imageUri);
            if ("com.android.providers.media.documents".equals(imageUri.getAuthority())) {
                String id = docId.split(":")[1];
                String selection = MediaStore.Images.Media._ID + "=" + id;
                path = queryDataColumn(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, selection);
            } else if ("com.android.providers.downloads.documents".equals(imageUri.getAuthority())
                    && TextUtils.isDigitsOnly(docId)) {
                // Only numeric download document ids name a row of the public downloads; others
                // (such as "raw:/storage/...", "msf:12") give no path.
                Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(docId));
                path = queryDataColumn(contentUri, null);
            }
        } else {
            if ("content".equalsIgnoreCase(imageUri.getScheme())) {
                path = queryDataColumn(imageUri, null);
            } else if ("file".equalsIgnoreCase(imageUri.getScheme())) {
                path = imageUri.getPath();
            }
        }
        return path;
    }

    /**
     * Needs both CAMERA and RECORD_AUDIO. When either is missing, it starts the request and
     * returns false at once; the callbacks only show a toast, so the user must tap again after
     * granting.
     */
    private boolean checkCameraPermission() {
        if (!PermissionUtils.hasPermissions(context, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)) {
            PermissionRequest request = new PermissionRequest("注意:", "录制视频或拍照需要拍摄录音权限", "不发了", "打开权限");
            PermissionUtils.requestPermissions(context, new PermissionCallback() {
                @Override
                public void onGranted(@NonNull String[] permissions) {
                    Toast.makeText(context, "您可以开始拍摄了", Toast.LENGTH_LONG).show();
                }

                @Override
                public void onDenied(@NonNull String[] denyPermissions) {
                    Toast.makeText(context, "您拒绝了相机权限", Toast.LENGTH_LONG).show();
                }
            }, new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, true, request);
            return false;
        }
        return true;
    }

    /**
     * Same pattern for reading and writing external storage: it returns false and asks when either
     * permission is missing.
     */
    private boolean checkStoragePermission() {
        if (!PermissionUtils.hasPermissions(context, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            PermissionRequest request = new PermissionRequest("提示:", "需要外部存储访问权限", "不发了", "打开权限");
            PermissionUtils.requestPermissions(context, new PermissionCallback() {
                @Override
                public void onGranted(@NonNull String[] permissions) {
                    Toast.makeText(context, "您已允许了外部存储访问权限", Toast.LENGTH_LONG).show();
                }

                @Override
                public void onDenied(@NonNull String[] denyPermissions) {
                    Toast.makeText(context, "您拒绝了外部存储访问权限", Toast.LENGTH_LONG).show();
                }
            }, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, true, request);
            return false;
        }
        return true;
    }

    private boolean checkAudioPermission() {
        if (!PermissionUtils.hasPermissions(context, Manifest.permission.RECORD_AUDIO)) {
            PermissionRequest request = new PermissionRequest("注意:", "发语音需要录音权限", "不发了", "打开权限");
            PermissionUtils.requestPermissions(context, new PermissionCallback() {
                @Override
                public void onGranted(@NonNull String[] permissions) {
                    Toast.makeText(context, "您可以开始发语音了", Toast.LENGTH_LONG).show();
                }

                @Override
                public void onDenied(@NonNull String[] denyPermissions) {
                    Toast.makeText(context, "您拒绝了录音权限", Toast.LENGTH_LONG).show();
                }
            }, new String[]{Manifest.permission.RECORD_AUDIO}, true, request);
            return false;
        }
        return true;
    }

    /**
     * Decodes the image scaled to the given bounds and saves it as a timestamped PNG under the
     * cache "images" folder; the bitmap is recycled only after a successful save. It returns null,
     * after a toast, when decoding or saving fails.
     */
    private String compressImage(String path, int maxWidth, int maxHeight) {// 图片最大大小
        Bitmap bm = ImageUtil.decodeScaledBitmap(path, maxWidth, maxHeight);
        String imagePath = MsApplication.getCachePath() + "/images/"
                + getPhotoFileName();
        if (bm != null) {
            if (ImageUtil.saveBitmap(bm, imagePath)) {
                bm.recycle();
                return imagePath;
            }
        }
        Toast.makeText(context, "获取图片失败!", Toast.LENGTH_LONG).show();
        return null;
    }

    /**
     * Wires every button click to onClick, sets up the hold-to-talk touch handling, and creates
     * micPopup, so getMicPopup is non-null once a constructor has returned.
     */
    private void setupContentView(final Context context) {//初始化View
        accountStore = new AccountStore(context);
        LayoutInflater.from(context).inflate(R.layout.view_send_extra, this);
        findViewById(R.id.btn_edit).setOnClickListener(this);
        findViewById(R.id.btn_camera).setOnClickListener(this);
        findViewById(R.id.btn_append_atta).setOnClickListener(this);
        findViewById(R.id.vibration).setOnClickListener(this);
        findViewById(R.id.redpack).setOnClickListener(this);
        findViewById(R.id.bg_theme).setOnClickListener(this);
        findViewById(R.id.text_mic).setOnTouchListener(new OnTouchListener() {
            @SuppressLint({"ShowToast", "ClickableViewAccessibility"})
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // For a non-VIP the touch is not consumed and no recording starts.
                if (!MsApplication.getInstance().checkVip(context))
                    return false;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Both audio and storage permission are required; a missing one starts its
                        // request and the press is still consumed without recording.
                        if (!canRecordAudio() || !canUseStorage()) {
                            break;
                        }
                        v.setBackgroundResource(R.drawable.mic_bottom_p);
                        // chatList is the popup anchor, so bindChat must have run before the first
                        // press.
                        getMicPopup().showAtLocation(chatList, Gravity.CENTER, 0, 0);
                        getMicPopup().startRecord();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Dragging more than 50 pixels above the top of the mic button cancels the
                        // recording; the move is left unconsumed.
                        if (event.getY() < -50) {
                            getMicPopup().cancelRecord();
                        }
                        return false;
                    case MotionEvent.ACTION_UP:
                        // Dismissing triggers the dismiss listener below, which stops the
                        // recording; the finished clip then arrives through onRecordFinished.
                        getMicPopup().dismiss();
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_OUTSIDE:
                        break;
                    default:
                        return false;
                }
                return true;
            }
        });

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        micPopup = new VoiceRecordPopup(context, inflater.inflate(
                R.layout.mic_layout, null),
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        micPopup
                .setListener(new VoiceRecordPopup.OnRecordFinishedListener() {
                    @Override
                    public void onRecordFinished(String filePath, long timeLen) {
                        // Only recordings with timeLen above 1000 are uploaded; shorter ones are
                        // dropped with a toast.
                        if (timeLen > 1000) {
                            pendingPath = filePath;
                            // Audio uses MAX_IMAGE_SIZE only as a placeholder limit, because
                            // sendFile checks size for pictures and covers alone.
                            dispatchSend(filePath, MessageType.Audio,
                                    MAX_IMAGE_SIZE);
                        } else {
                            Toast.makeText(context, "时间太短！", Toast.LENGTH_SHORT).show();
                        }
                    }
                });

        micPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                getMicPopup().stopRecord();
                findViewById(R.id.text_mic).setBackgroundResource(
                        R.drawable.blank);
            }
        });
    }

    @Override
    public void onResponse(int code, Object obj, String tag) {
        String msg = "";
        // The loading indicator is dismissed for every response, including failures and other
        // tags.
        activity.dismissLoading();
        if (tag.equals("upload")) {
            if (code == 1) {
                if (pendingType == MessageType.Picture) {
                    try {// 重命名为缓存文件
                        // The local file is renamed to the cache key the image loader derives from
                        // this id's URL, so it can later be shown from the cache.
                        String keyId = ImageLoader.getCacheKey(UserProfile.buildAvatarUrl(obj.toString()));
                        renameFile(pendingPath, ImageCache.getInstance(context).getDirPath(), keyId);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Picture messages carry only the key id inside the markup tag; the receiver
                    // rebuilds the URL from it.
                    msg = "<u opt=utype::picture;keyid::" + obj.toString() + "></u>";
                    Logger.log("---------", "picMsg = " + msg);
                    sendListener.onSend(MessageType.Picture, msg);
                    pendingType = MessageType.Other_type;
                    pendingPath = null;
                } else if (pendingType == MessageType.Audio) {
                    String keyId = FileLoader.getCacheKey(UserProfile.buildAudioUrl(obj.toString()));
                    renameFile(pendingPath, FileCache.getInstance(context).getDirPath(), keyId);
                    msg = "<u opt=utype::audio;keyid::" + obj.toString() + "></u>";
                    Logger.log("---------", "audMsg = " + msg);
                    sendListener.onSend(MessageType.Audio, msg);
                    pendingType = MessageType.Other_type;
                    pendingPath = null;
                } else if (pendingType == MessageType.Video || pendingType == MessageType.VideoCover) {
                    // After the video upload, its key id is stored and the cover upload starts at
                    // once; sendFile sets pendingType to VideoCover again if the cover stream
                    // opens.
                    if (pendingType == MessageType.Video) {
                        String keyId = FileLoader.getCacheKey(UserProfile.buildVideoUrl(obj.toString()));
                        renameFile(pendingPath, FileCache.getInstance(context).getDirPath(), keyId);
                        videoKeyId = obj.toString();
                        Logger.log("---------", "videoKeyId = " + videoKeyId);
                        pendingType = MessageType.Other_type;
                        pendingPath = null;
                        sendFile(firstFramePath, MessageType.VideoCover, MAX_IMAGE_SIZE);
                    } else if (pendingType == MessageType.VideoCover) {
                        try {// 重命名为缓存文件
                            String keyId = ImageLoader.getCacheKey(UserProfile.buildAvatarUrl(obj.toString()));
                            renameFile(firstFramePath, ImageCache.getInstance(context).getDirPath(), keyId);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        coverKeyId = obj.toString();
                        Logger.log("---------", "coverkeyid = " + coverKeyId);
                        pendingType = MessageType.Other_type;
                        pendingPath = null;
                    }
                    // Example: after the video response, videoKeyId is set but coverKeyId is still
                    // empty, so nothing is sent yet; after the cover response both are set, the
                    // video message goes out, and both ids are cleared.
                    if (!TextUtils.isEmpty(videoKeyId) && !TextUtils.isEmpty(coverKeyId)) {
                        msg = "<u opt=utype::video;videokeyid::" + videoKeyId
                                + ";coverkeyid::" + coverKeyId + ";duration::"
                                + duration + "></u>";
                        Logger.log("---------", "videoMsg = " + msg);
                        sendListener.onSend(MessageType.Video, msg);
                        videoKeyId = "";
                        coverKeyId = "";
                    }
                }
            } else {
                // A failed upload resets only pendingType; pendingPath and any videoKeyId already
                // stored keep their values.
                Toast.makeText(context, "上传失败，请重新提交！", Toast.LENGTH_LONG).show();
                pendingType = MessageType.Other_type;
            }
        }
    }

    /**
     * The chooser's result returns to the host activity, which must pass it to
     * handleActivityResult with REQUEST_PICK_PHOTO.
     */
    private void openImagePicker() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_PICK);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        activity.startActivityForResult(Intent.createChooser(intent, "图片浏览"), REQUEST_PICK_PHOTO);
    }

    /**
     * A non-VIP user gets no upload and the state returns to idle. Otherwise the stream and the
     * headers "type" and "ta" (the chat partner's username) are dispatched, and the reply arrives
     * in onResponse under the tag "upload".
     */
    private void uploadStream(int type, InputStream is) {
        if (!MsApplication.getInstance().checkVip(context))
            pendingType = MessageType.Other_type;
        else {
            activity.showLoading();
            ResponseHandler handler = new ResponseHandler(context, this, "upload");//异步回调
            handler.setInputStream(is);//图片上传使用
            handler.putHeader("type", type);//异步数据
            handler.putHeader("ta", username);
            ApiManager.getInstance().dispatch(handler);//异步通讯管理
        }
    }

    /**
     * The host activity must forward its onActivityResult here.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_PICK_PHOTO
                || requestCode == REQUEST_CAPTURE_PHOTO) {
            if (data != null) {
                // The picked file is copied into the image cache under a timestamped name, and
                // that copy is what gets sent; pendingPath is built by concatenation, so it is
                // never null here.
                String imagePath = getPathFromIntent(data);
                pendingPath = ImageCache.getInstance(context).getDirPath()
                        + "/" + getPhotoFileName();
                // A path the picker's provider does not give leaves nothing to copy; sendFile then
                // reports the missing file.
                if (imagePath != null)
                    CommonUtils.copyFile(new File(imagePath), new File(
                            pendingPath), Boolean.TRUE);
                if (pendingPath != null)
                    sendFile(pendingPath, MessageType.Picture, MAX_IMAGE_SIZE);
            } else {
                Logger.log("--------", "data == null");
            }
        } else if (requestCode == REQUEST_CAMERA) {
            // An empty "picturePath" extra means the camera recorded a video, so the video URL,
            // duration and first frame path are read instead.
            if (data != null) {
                pendingPath = data.getStringExtra("picturePath");
                if (TextUtils.isEmpty(pendingPath)) { // 视频
                    pendingPath = data.getStringExtra("videoUrl");
                    duration = data.getStringExtra("duration");
                    firstFramePath = data.getStringExtra("firstFrame");
                    sendFile(pendingPath, MessageType.Video,
                            MAX_VIDEO_SIZE);
                } else {
                    sendFile(pendingPath, MessageType.Picture,
                            MAX_IMAGE_SIZE);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (pendingType != MessageType.Other_type) {
            Toast.makeText(context, "正在上传，稍后再试", Toast.LENGTH_LONG).show();
            return;
        }
        if ((v.getId() == R.id.btn_camera || v.getId() == R.id.btn_append_atta)
                && !MsApplication.getInstance().checkVip(context))
            return;
        if (v.getId() == R.id.btn_camera) {
            // With &&, storage permission is checked only once camera permission is already held.
            if (checkCameraPermission() && checkStoragePermission()) {
                Intent intent = new Intent(context, CameraActivity.class);
                activity.startActivityForResult(intent, REQUEST_CAMERA);
            }
        } else if (v.getId() == R.id.btn_append_atta) {
            if (checkStoragePermission()) {
                openImagePicker();
            }
        } else if (v.getId() == R.id.vibration) {
            if (MsApplication.getInstance().checkVip(context)) {
                if (!vibrationSent) {
                    vibrationSent = true;
                    sendListener.onSend(MessageType.Text,
                            "振动了一下！");
                } else {
                    Toast.makeText(context, "振动频繁了受不了", Toast.LENGTH_SHORT).show();
                }
            }
        }
        //切换到聊天窗口
        else if (v.getId() == R.id.btn_edit) {
            if (this.sendListener != null) {
                this.sendListener.onSend(MessageType.ToText, "");
            }
        } else if (v.getId() == R.id.redpack) {
            sendRedpack();
        } else if (v.getId() == R.id.bg_theme) {
            // State 1 from the goods dialog passes the bought picture URL to callback; state 3
            // opens the application's pay activity.
            new GoodsDialog(context) {
                @Override
                public void onGoodsBought(int state, Product good) {
                    if (state == 1) {
                        if (callback != null) {
                            Message m = new Message();
                            m.what = 0;
                            m.obj = good.getPicUrl();
                            callback.handleMessage(m);
                        }
                    } else if (state == 3) {
                        context.startActivity(new Intent(context, MsApplication.getInstance().getPayActivityClass()));
                    }
                }
            }.show();
        }
    }

    /**
     * Must be called before any button is used, since these fields are read without null checks.
     */
    public void bindChat(BaseActivity activity, ListView chatList, String username) {
        this.activity = activity;
        this.chatList = chatList;
        this.username = username;
    }

    /**
     * The red packet's toString() output is embedded as-is in the markup message; cancelling sends
     * nothing.
     */
    public void sendRedpack() {
        new RedPacketSendDialog(context, username) {
            @Override
            public void onPackSent(RedPacket redpack) {
                String msg = "<u opt=utype::redpack;redpackobj::" + redpack.toString() + "></u>";
                Logger.log("---------", "msg = " + msg);
                sendListener.onSend(MessageType.Redpack, msg);
            }

            @Override
            public void onCancelled() {

            }
        }.show();
    }

    public void setCallback(android.os.Handler.Callback callback) {
        this.callback = callback;
    }

    public void setSendExtraListener(SendExtraListener listener) {
        this.sendListener = listener;
    }

    /**
     * content is a markup string for media and red packets, plain text for the shake, and an empty
     * string for ToText.
     */
    public interface SendExtraListener {
        void onSend(MessageType type, Object content);
    }
}
