/*
 * A chat bar's extra-send menu that collects gallery pictures, camera photos or videos and
 * held-down voice clips, uploads each through ApiManager, and turns the key returned in the
 * "upload" callback into a tagged markup message for the SendListener. pendingType and pendingPath
 * form a single upload slot: onClick refuses new actions while pendingType is anything but
 * Other_type, and it is cleared back when an upload ends or is refused. A video goes up in two
 * requests, the video and then its first-frame cover, and the message is sent only when both keys
 * are held. The floating menu also carries vibrate, red-packet and gift buttons. setChatInfo and
 * setSendExtraListener must be called before use, since the buttons and callbacks read activity,
 * chatList, chatUsername and sendListener.
 */
package com.meta.chat.view;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import app.storage.AccountStore;
import app.storage.FileCache;
import app.storage.FileLoader;
import app.storage.ImageCache;
import app.storage.ImageLoader;

import app.model.MessageType;
import app.model.RedPacket;
import app.model.UserProfile;

import app.base.BaseActivity;
import app.config.AppConfig;
import app.dialog.RedPacketSendDialog;
import app.dialog.VoiceRecordPopup;
import app.net.ResponseHandler;
import app.util.CommonUtils;
import app.util.ImageUtil;
import util.Logger;

import com.meta.chat.CameraActivity;
import com.meta.chat.WebActivity;
import com.meta.chat.app.MsApplication;
import com.meta.chat.view.floating.FloatingActionMenu;
import com.ralsanix.app.R;

import android.support.annotation.NonNull;

import permission.PermissionCallback;
import permission.PermissionUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URLDecoder;

import app.net.ApiManager;

public class SendExtraViewFloatingMenu extends LinearLayout implements View.OnClickListener, FloatingActionMenu.GzhGoneListener, ResponseHandler.Callback {
    /**
     * Request codes the host activity must hand back through onActivityResult; only
     * REQUEST_PICK_IMAGE, REQUEST_PICK_FILE and REQUEST_CAPTURE are handled there.
     */
    public static final int REQUEST_PICK_IMAGE = 10;
    public static final int REQUEST_PICK_FILE = 11;
    public static final int REQUEST_CAPTURE = 12;
    public static final int REQUEST_VIDEO = 13;
    public static final int REQUEST_AUDIO = 14;
    public AccountStore inputHelper;
    public BaseActivity activity;
    private VoiceRecordPopup micPopup;
    public LayoutInflater inflater;
    private boolean vibrating = false;
    public String chatUsername;
    public String chatName;
    private TextView gzhTip;
    /**
     * 1048576 bytes is 1 MiB. Pictures and covers larger than this are rescaled before upload;
     * audio uploads also pass it, but uploadFile compares sizes only for pictures and covers.
     */
    public static final long MAX_IMAGE_SIZE = 1048576;
    /**
     * 5 * 1024 * 1024 = 5242880 bytes, passed for videos, whose size uploadFile does not compare.
     */
    public static final long MAX_VIDEO_SIZE = 1024 * 1024 * 5;
    public ListView chatList;
    public Context context;


    /**
     * Press-to-talk handler for the mic button. A press shows the recording popup centred over
     * chatList and starts recording. A release dismisses the popup, and its dismiss listener stops
     * the recording, which leads to onRecordFinished.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @SuppressLint({"ShowToast", "ClickableViewAccessibility"})
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:

                    // Without the permission, the request is started and the touch is consumed, so
                    // this press records nothing and the user must press again after granting.
                    if (!checkRecordPermission()) {
                        return true;
                    }
                    view.setBackgroundResource(R.drawable.mic_bottom_p);
                    micPopup.showAtLocation(chatList, Gravity.CENTER, 0, 0);
                    micPopup.startRecord();
                    return true;
                case MotionEvent.ACTION_UP:
                    micPopup.dismiss();
                    return true;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_OUTSIDE:
                    return true;
                case MotionEvent.ACTION_MOVE:
                    // Y is measured from the pressed view's top, so dragging the finger more than
                    // 50 px above the button cancels the recording.
                    if (event.getY() < -50) {
                        micPopup.cancelRecord();
                    }
                    return false;
                default: {
                    return false;
                }
            }
        }
    };

    /**
     * Type of the upload in flight, with Other_type meaning none; onResult reads it to decide
     * which message the returned key belongs to.
     */
    public MessageType pendingType = MessageType.Other_type;
    /**
     * Local file of the upload in flight; after success it is moved into the image or file cache
     * under the name the loaders derive from the returned key.
     */
    public String pendingPath = null;
    /**
     * Set from the camera result and uploaded as the VideoCover only after the video upload
     * succeeds.
     */
    public String firstFramePath = "";
    /**
     * videoKeyId and coverKeyId hold the keys of the two halves of a video upload; both must be
     * non-empty before the video message is sent, and both are cleared after it.
     */
    public String videoKeyId = "";
    public String coverKeyId = "";
    /**
     * Copied as given by the camera activity into the duration field of the video message.
     */
    public String videoDuration="";
    /**
     * Millisecond timestamp followed by ".png"; two calls within the same millisecond yield the
     * same name.
     */
    private String getPhotoFileName() {
        return System.currentTimeMillis() + ".png";
    }

    /**
     * Loads the image scaled to fit w by h through ImageUtil, saves it as a new file under the
     * cache's images folder and returns that path. A decode or save failure shows a toast and
     * returns null. The source file is left in place.
     */
    private String compressImage(String path, int w, int h) {
        Bitmap bp = ImageUtil.loadScaledBitmap(path, w, h);
        String imagePath = MsApplication.getCachePath() + "/images/" + getPhotoFileName();
        if (bp == null || !ImageUtil.saveBitmap(bp, imagePath)) {
            Toast.makeText(context, "获取图片失败!", Toast.LENGTH_LONG).show();
            return null;
        }
        bp.recycle();
        return imagePath;
    }

    /**
     * Returns true only when camera and audio recording are both already granted. Otherwise it
     * starts the asynchronous request and returns false, so the caller does nothing this time and
     * the user taps again after granting.
     */
    private boolean checkCameraPermission() {
        if (PermissionUtils.hasPermissions(context, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)) {
            return true;
        }
        PermissionUtils.PermissionRequest permissionRequest = new PermissionUtils.PermissionRequest("注意:", "录制视频或拍照需要拍摄录音权限", "不发了", "打开权限");

        PermissionUtils.requestPermissions(context, new PermissionCallback() {
            @Override
            public void onGranted(@NonNull String[] permissions) {
                Toast.makeText(context, "您可以开始拍摄了", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onDenied(@NonNull String[] permissions) {
                Toast.makeText(context, "您拒绝了相机权限", Toast.LENGTH_LONG).show();
            }
        }, new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, true, permissionRequest);
        return false;
    }

    /**
     * Same pattern as checkCameraPermission, for audio recording alone.
     */
    private boolean checkRecordPermission() {
        if (PermissionUtils.hasPermissions(context, Manifest.permission.RECORD_AUDIO)) {
            return true;
        }
        PermissionUtils.PermissionRequest permissionRequest = new PermissionUtils.PermissionRequest("注意:", "发语音需要录音权限", "不发了", "打开权限");

        PermissionUtils.requestPermissions(context, new PermissionCallback() {
            @Override
            public void onGranted(@NonNull String[] permissions) {
                Toast.makeText(context, "您可以开始发语音了", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onDenied(@NonNull String[] permissions) {
                Toast.makeText(context, "您拒绝了录音权限", Toast.LENGTH_LONG).show();
            }
        }, new String[]{Manifest.permission.RECORD_AUDIO}, true, permissionRequest);
        return false;
    }

    /**
     * Checks that the file exists, picks the server type code (21 for picture or cover, 22 audio,
     * 23 video, 0 otherwise) and shrinks oversized images. It then records the path and type as
     * the pending upload and streams the file out. maxSize is compared only for pictures and
     * covers.
     */
    private void uploadFile(String path, MessageType type, long maxSize) {
        File file = new File(path);
        if (!file.exists()) {
            Toast.makeText(context, "文件出错，请重试。", Toast.LENGTH_LONG).show();
            pendingType = MessageType.Other_type;
            return;
        }
        Logger.log("---------", "sendExtraFloat type = " + type + " path" + path);
        int uploadType = 0;
        if (type == MessageType.Picture || type == MessageType.VideoCover) {
            uploadType = 21;
            // Example: a 2,000,000-byte photo with maxSize 1048576 is rescaled to fit 600x800 and
            // the upload switches to that new file, while a 500,000-byte photo goes up unchanged.
            if (file.length() > maxSize) {
                path = compressImage(path, 600, 800);
                if (path == null) {
                    Toast.makeText(context, "图片选择失败，可能手机运行内存不足，试试清除内存，或者选择小一点的图片吧！", Toast.LENGTH_LONG).show();
                    pendingType = MessageType.Other_type;
                    return;
                }
                pendingPath = path;
                file = new File(path);
            }
        } else if (type == MessageType.Audio) {
            uploadType = 22;
        } else if (type == MessageType.Video) {
            uploadType = 23;
        }
        // If the stream cannot be opened, nothing is dispatched and pendingType keeps the value it
        // had.
        FileInputStream uploadFile = null;
        pendingPath = path;
        try {
            uploadFile = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        if (uploadFile != null) {
            // Set just before dispatch so that onResult can tell what the returned key belongs to.
            pendingType = type;
            uploadStream(uploadType, uploadFile);
        }
    }

    private String resolveUriPath(Uri baseUri, Uri contentUri) {
        String uriPath = contentUri.toString();
        String path;
        if (uriPath.lastIndexOf(".") > uriPath.lastIndexOf("/")) {
            path = URLDecoder.decode(uriPath.replace("file://", ""));
        } else {
            String fileID = uriPath.substring(uriPath.lastIndexOf("/") + 1, uriPath.length());
            Cursor cursor = MsApplication.getInstance().getContentResolver().query(baseUri, new String[]{MediaStore.Images.ImageColumns.DATA}, "_id=?", new String[]{fileID}, null);
            if (cursor.moveToFirst()) {
                path = cursor.getString(0);
            } else {
                path = null;
            }
        }
        return path;
    }

    /**
     * Returns the DATA column of the first row matching selection. It returns null when the query
     * gives no cursor or no rows, and the cursor is closed in both cases.
     */
    private String queryDataColumn(Uri uri, String selection) {
        Cursor cursor = context.getContentResolver().query(uri, null, selection, null, null);
        String fileUrl = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                String columnName = MediaStore.Images.Media.DATA;
                fileUrl = cursor.getString(cursor.getColumnIndex(columnName));
            }
            cursor.close();
        }
        return fileUrl;
    }

    /**
     * Turns a picker result into a file-system path. Media documents are looked up by id in the
     * external images table and numeric download documents in the public downloads table. Other
     * content URIs use their own DATA column and file URIs their path; any other case returns
     * null.
     */
    @SuppressLint("NewApi")
    private String getPathFromIntent(Intent data) {
        String selection = null;
        String fileUrl = null;
        Uri uri = data.getData();
        if (Build.VERSION.SDK_INT > 19 && DocumentsContract.isDocumentUri(context, uri)) {
            String documentId = DocumentsContract.getDocumentId(uri);
            if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
                // Media document ids have the form "type:id", so "image:42" gives the selection
                // "_id=42".
                String id = documentId.split(":")[1];
                selection = MediaStore.Images.Media._ID + "=" + id;
                fileUrl = queryDataColumn(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, selection);
            } else if ("com.android.providers.downloads.documents".equals(uri.getAuthority())
                    && TextUtils.isDigitsOnly(documentId)) {
                // Only numeric download document ids name a row of the public downloads; others
                // (such as "raw:/storage/...", "msf:12") give no path.
                Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(documentId));
                // selection is still null in this branch, so the query returns the row that the
                // appended id names.
                fileUrl = queryDataColumn(contentUri, selection);
            }
        } else if ("content".equalsIgnoreCase(uri.getScheme())) {
            fileUrl = queryDataColumn(uri, null);
        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
            fileUrl = uri.getPath();
        }
        return fileUrl;
    }

    /**
     * The chooser's result reaches the activity under REQUEST_PICK_IMAGE, which must forward it to
     * onActivityResult.
     */
    private void openImagePicker() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_PICK);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        activity.startActivityForResult(Intent.createChooser(intent, "图片浏览"), REQUEST_PICK_IMAGE);
    }


    /**
     * Inflates the menu layout, wires the tip banner and three extra buttons (vibrate, red packet,
     * gift) into the floating menu, and builds the voice popup. Both constructors call it after
     * assigning the context field, which initMicPopup reads.
     */
    private void setupContentView(final Context context) {
        inputHelper = new AccountStore(context);
        LayoutInflater.from(context).inflate(R.layout.view_floatingmenu_sendextra, this);

        FloatingActionMenu floatingActionButtonMenu = (FloatingActionMenu) findViewById(R.id.floating_actions_menu);
        floatingActionButtonMenu.setmExpandDirection(0);
        floatingActionButtonMenu.setGzhGoneListener(this);
        gzhTip = (TextView) findViewById(R.id.tv_gzh);
        // Tapping the tip opens WebActivity on AppConfig.SHARE_URL.
        gzhTip.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(context, WebActivity.class);
                intent.putExtra("url", AppConfig.SHARE_URL);
                intent.putExtra("title", "学聊天");
                context.startActivity(intent);
            }
        });

        // The banner can also be hidden earlier by the floating menu through onGzhGone.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                // 10s后消失
                gzhTip.setVisibility(GONE);
            }
        }, 10000);

        View childView = LayoutInflater.from(context).inflate(R.layout.view_floatingmenu_childview, null);
        ImageView itemImageView = (ImageView) childView.findViewById(R.id.iv);
        itemImageView.setImageResource(R.drawable.ic_hongbao);
        childView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                sendRedPack();
            }
        });

        View flowerView = LayoutInflater.from(context).inflate(R.layout.view_floatingmenu_childview, null);
        ImageView flowerImage = (ImageView) flowerView.findViewById(R.id.iv);
        flowerImage.setImageResource(R.drawable.gift);
      flowerView.setOnClickListener(new GiftClickListener(this,context));

        View vibrateView = LayoutInflater.from(context).inflate(R.layout.view_floatingmenu_childview, null);
        ImageView vibrateImage = (ImageView) vibrateView.findViewById(R.id.iv);
        vibrateImage.setImageResource(R.drawable.vibration);
        vibrateView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sending goes ahead only when checkVip passes.
                if (!MsApplication.getInstance().checkVip(context)) {
                    return;
                }
                // The first tap sends a text message; once vibrating is set, later taps only show
                // a toast. Unlike the vibration button in onClick, this one does not vibrate the
                // phone.
                if (!vibrating) {
                    vibrating = true;
                    sendListener.onSend(MessageType.Text, "振动了一下！");
                }else{
                    Toast.makeText(context,"振动频繁了受不了",Toast.LENGTH_SHORT).show();
                }
            }
        });

        floatingActionButtonMenu.addButton(vibrateView);
        floatingActionButtonMenu.addButton(childView);
        floatingActionButtonMenu.addButton(flowerView);
        initMicPopup();
    }

    /**
     * Builds the voice popup from mic_layout at wrap-content size. It must run after context is
     * set and before the mic touch handler fires.
     */
    private void initMicPopup() {
        // 获取录音弹窗布局的视图
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popView = inflater.inflate(R.layout.mic_layout,
                null);
        // 创建PopupWindow实例，宽高自适应
        micPopup = new VoiceRecordPopup(context, popView, LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        micPopup.setListener(new VoiceRecordPopup.OnRecordFinishedListener() {
            @SuppressLint("ShowToast")
            @Override
            public void onRecordFinished(String path, long duration) {
                // Clips of 1000 ms or less are rejected. Longer ones go to uploadFile as Audio,
                // where the size limit passed is not compared.
                if (duration > 1000) {
                    pendingPath = path;
                    uploadFile( path, MessageType.Audio, SendExtraViewFloatingMenu.MAX_IMAGE_SIZE);
                } else {
                    Toast.makeText(context, "时间太短！", Toast.LENGTH_SHORT);
                }
            }

        });
        // Dismissing the popup on release stops the recording and resets the mic button background
        // that was set on press.
        micPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                micPopup.stopRecord();
                findViewById(R.id.text_mic).setBackgroundResource(R.drawable.blank);
            }
        });
    }

    /**
     * Moves filePath to parent/childName when the source exists; a missing source is skipped.
     */
    private void renameFile(String filePath,String parent,String childName){
        File file = new File(filePath);
        File renameFile = new File(parent, childName);
        if (file.exists()) {
            file.renameTo(renameFile);
        }
    }

    @Override
    public void onGzhGone() {
        gzhTip.setVisibility(GONE);
    }

    /**
     * Callback for the requests that uploadStream tags "upload". On status 1, result holds the
     * server key: the pending file is moved into the matching cache, a markup message carrying the
     * key is sent and the slot is cleared. Any other status shows a toast and frees the slot.
     */
    @Override
    public void onResult(int status, Object result, String tag) {
        // Called first so that the spinner shown by uploadStream is hidden on both success and
        // failure.
        activity.dismissLoading();
        if (tag.equals("upload")) {
            if (status == 1) {
                if (pendingType == MessageType.Picture) {
                    // The cache move is wrapped in try so that a failure there still lets the
                    // picture message be sent.
                    try {
                        String cacheKey = ImageLoader.getCacheKey(UserProfile.buildAvatarUrl(result.toString()));
                        renameFile(pendingPath,ImageCache.getInstance(context).getDirPath(),cacheKey);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Example: the key abc yields <u opt=utype::picture;keyid::abc></u>.
                    String picMsg = "<u opt=utype::picture;keyid::" + result.toString() + "></u>";
                    Logger.log("---------", "picMsg = " + picMsg);
                    sendListener.onSend(MessageType.Picture, picMsg);
                    pendingType = MessageType.Other_type;
                    pendingPath = null;
                } else if (pendingType == MessageType.Audio) {
                    String cacheKey = FileLoader.getCacheKey(UserProfile.buildAudioUrl(result.toString()));
                    renameFile(pendingPath,FileCache.getInstance(context).getDirPath(),cacheKey);
                    String audMsg = "<u opt=utype::audio;keyid::" + result.toString() + "></u>";
                    Logger.log("---------", "audMsg = " + audMsg);
                    sendListener.onSend(MessageType.Audio, audMsg);
                    pendingType = MessageType.Other_type;
                    pendingPath = null;
                } else if (pendingType == MessageType.Video || pendingType == MessageType.VideoCover) {
                    if (pendingType == MessageType.Video) {
                        String cacheKey = FileLoader.getCacheKey(UserProfile.buildVideoUrl(result.toString()));
                        renameFile(pendingPath,FileCache.getInstance(context).getDirPath(),cacheKey);
                        // The video key is kept and the cover upload is chained. pendingType is
                        // cleared first, so uploadFile can set it to VideoCover.
                        videoKeyId = result.toString();
                        Logger.log("---------", "videoKeyId = " + videoKeyId);
                        pendingType = MessageType.Other_type;
                        pendingPath = null;
                        uploadFile(firstFramePath, MessageType.VideoCover, MAX_IMAGE_SIZE);
                    } else if (pendingType == MessageType.VideoCover) {
                        try {
                            String cacheKey = ImageLoader.getCacheKey(UserProfile.buildAvatarUrl(result.toString()));
                            renameFile(firstFramePath,ImageCache.getInstance(context).getDirPath(),cacheKey);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        coverKeyId = result.toString();
                        Logger.log("---------", "coverkeyid = " + coverKeyId);
                        pendingType = MessageType.Other_type;
                        pendingPath = null;
                    }
                    // Checked after both branches. After the video step only videoKeyId is set, so
                    // nothing is sent; after the cover step both keys are set and the video
                    // message goes out.
                    if (!TextUtils.isEmpty(videoKeyId) && !TextUtils.isEmpty(coverKeyId)) {
                        // Example: keys v1 and c1 with duration 12 give <u
                        // opt=utype::video;videokeyid::v1;coverkeyid::c1;duration::12></u>.
                        String videoMsg = "<u opt=utype::video;videokeyid::" + videoKeyId + ";coverkeyid::" + coverKeyId +";duration::"+videoDuration+ "></u>";
                        Logger.log("---------", "videoMsg = " + videoMsg);
                        sendListener.onSend(MessageType.Video, videoMsg);
                        videoKeyId = "";
                        coverKeyId = "";
                    }

                }


            } else {
                Toast.makeText(context, "上传失败，请重新提交！", Toast.LENGTH_LONG).show();
                // pendingPath is left as it is; the next upload overwrites it.
                pendingType = MessageType.Other_type;
            }
        }
    }

    /**
     * Must be called by the host activity with its results. A gallery pick is copied into the
     * image cache under a new timestamped name and uploaded from that copy. A camera result
     * carries either picturePath for a photo, or videoUrl, duration and firstFrame for a video.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_PICK_IMAGE:
            case REQUEST_PICK_FILE:
                if (data != null) {
                    String picPath = getPathFromIntent(data);
                    // The cached copy is what gets uploaded and later renamed to its key name, so
                    // the gallery original is never moved.
                    pendingPath = ImageCache.getInstance(context).getDirPath() + "/" + getPhotoFileName();
                    // A path the picker's provider does not give leaves nothing to copy; uploadFile
                    // then reports the missing file.
                    if (picPath != null)
                        CommonUtils.copyFile(new File(picPath), new File(pendingPath), Boolean.TRUE);// 拷贝文件到缓存目录
                    if (pendingPath != null) {
                        uploadFile(pendingPath, MessageType.Picture, MAX_IMAGE_SIZE);
                    }
                } else {
                    Logger.log("--------","data == null");
                }
                break;
            case REQUEST_CAPTURE://图片或者视频
                if (data != null) {
                    pendingPath = data.getStringExtra("picturePath");
                    // An empty picturePath means the camera returned a video.
                    if (TextUtils.isEmpty(pendingPath)) {
                        pendingPath = data.getStringExtra("videoUrl");
                        videoDuration=data.getStringExtra("duration");
                        firstFramePath = data.getStringExtra("firstFrame");
                        // The cover in firstFramePath is uploaded later, from onResult, once the
                        // video key arrives.
                        uploadFile(pendingPath,MessageType.Video, MAX_VIDEO_SIZE);//先上传视频
                    } else {
                        uploadFile(pendingPath, MessageType.Picture, MAX_IMAGE_SIZE);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Stops before any network work when checkVip fails, and clears pendingType so the menu
     * becomes usable again. Otherwise it shows the loading spinner and dispatches the stream,
     * tagged "upload", with the type code and the chat partner as headers.
     */
    private void uploadStream(int fileType, InputStream stream) {
        if (!MsApplication.getInstance().checkVip(context)) {
            pendingType = MessageType.Other_type;
            return;
        }
        activity.showLoading();
        ResponseHandler handler = new ResponseHandler(context, this, "upload");
        handler.setInputStream(stream);
        handler.putHeader("type", fileType);
        handler.putHeader("ta", chatUsername);
        // The reply comes back asynchronously to onResult, since this view is the callback.
        ApiManager.getInstance().dispatch(handler);
    }


    /**
     * Handles the buttons in the inflated layout by id, and refuses every action while an upload
     * is pending.
     */
    @Override
    public void onClick(View view) {
        if (pendingType != MessageType.Other_type) {
            Toast.makeText(context, "正在上传，稍后再试", Toast.LENGTH_LONG).show();
            return;
        }
        if (view.getId() == R.id.btn_camera) {
            // The camera opens only when the permissions are already granted; otherwise this tap
            // ends with the permission request.
            if (checkCameraPermission()) {
                Intent intent = new Intent(context, CameraActivity.class);
                activity.startActivityForResult(intent, REQUEST_CAPTURE);
            }

        } else if (view.getId() == R.id.btn_append_atta) {
            openImagePicker();
        } else if (view.getId() == R.id.vibration) {
            if (!MsApplication.getInstance().checkVip(context)) {
                return;
            }
            if (!vibrating) {
                vibrating = true;
                sendListener.onSend(MessageType.Text, "振动了一下！");
                // This button vibrates the phone for 1000 ms as well as sending the text.
                Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(1000);
            }else{
                Toast.makeText(context,"振动频繁了受不了",Toast.LENGTH_SHORT).show();
            }
        } else if (view.getId() == R.id.btn_edit) {
            if (sendListener != null) {
                // Sends ToText with an empty payload, leaving the listener to handle the switch.
                sendListener.onSend(MessageType.ToText, "");
            }
        } else if (view.getId() == R.id.redpack) {
            sendRedPack();
        }
    }

    /**
     * Must be called before use. act starts pickers and shows spinners, list anchors the voice
     * popup, un is sent as the "ta" header and names the gift and red-packet recipient, and name
     * goes to the gift dialog.
     */
    public void setChatInfo(BaseActivity act, ListView list, String un, String name) {
        this.activity = act;
        this.chatList = list;
        chatUsername = un;
        chatName = name;
    }

    public SendExtraViewFloatingMenu(Context context) {
        super(context);
        this.context = context;
        setupContentView(context);
    }

    public SendExtraViewFloatingMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        setupContentView(context);
    }

    /**
     * Receives every outgoing message built by this menu; it is set through setSendExtraListener.
     */
    public SendListener sendListener;

    /**
     * Every call made in this class passes a String as the payload.
     */
    public interface SendListener {
        void onSend(MessageType msgType, Object text);
    }

    public void setSendExtraListener(SendListener sle) {
        sendListener = sle;
    }


    /**
     * Opens the red-packet dialog for chatUsername. A sent packet's toString form is wrapped in a
     * redpack markup message, while cancelling sends nothing.
     */
    public void sendRedPack() {
        //发送红包
        new RedPacketSendDialog(context, chatUsername) {

            @Override
            public void onPackSent(RedPacket pack) {
                String redpackMsg = "<u opt=utype::redpack;redpackobj::" + pack.toString() + "></u>";
                Logger.log("---------", "msg = " + redpackMsg);
                sendListener.onSend(MessageType.Redpack, redpackMsg);
            }

            @Override
            public void onCancelled() {

            }
        }.show();

    }
}
