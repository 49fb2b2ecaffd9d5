/*
 * Dialog that shows one received bottle message and lets the user reply or dismiss it; subclasses
 * decide what onSend and onCancel do. The constructor inflates the layout and binds the views and
 * buttons. It then fills them from the message: sender avatar and name, a bottle-type badge, and
 * content drawn as text, a tappable picture or a voice clip. Voice clips are fetched through
 * FileLoader and played by an AudioPlayer that is created on the first tap and released in
 * dismiss. The static playingKey and the instance voiceAnimation track which clip and which icon
 * animation are active across taps.
 */
package app.base;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.model.ChatMessage;
import app.model.MessageType;
import app.model.UserProfile;
import app.storage.FileCache;
import app.storage.FileLoader;
import app.storage.ImageLoader;
import app.util.AudioPlayer;
import app.util.Logger;

import com.meta.chat.TaProfileActivity;
import com.meta.chat.ViewPagerActivity;
import com.meta.chat.app.MsApplication;
import com.meta.chat.app.VoiceService;
import com.meta.chat.view.CustomText;
import com.ralsanix.app.R;

public abstract class BottleReceiveDialog extends Dialog {
    public Context context;
    private AudioPlayer player;
    public AnimationDrawable voiceAnimation;
    /**
     * Static, so every instance shares it and it keeps its value after a dialog is dismissed.
     * playVoice sets it to the key being loaded and clears it when the same clip is tapped again
     * to stop.
     */
    public static String playingKey;
    public ChatMessage chatMessage;
    /**
     * Initialized with the field, which runs before the constructor body, so it already exists
     * when bindViews fills it.
     */
    public ViewHolder viewHolder = new ViewHolder();

    public static class ViewHolder {
        public CustomText content;
        public TextView recAudioLoading;
        public ImageView recImage;
        public ImageView recAudio;
        /**
         * True while a voice file is loading; playVoice starts no new load until onLoaded resets
         * it.
         */
        public boolean loading;
    }

    public abstract void onSend(String content);

    public abstract void onCancel();


    public ImageView photoView;
    public TextView ageView;
    public TextView vipIcon;
    public TextView nameView;
    public TextView profileView;
    public EditText inputEdit;

    public Button okButton;
    public Button cancelButton;

    private void bindViews() {
        photoView = (ImageView) findViewById(R.id.photo);
        ageView = (TextView) findViewById(R.id.age);
        vipIcon = (TextView) findViewById(R.id.vip_icon);
        nameView = (TextView) findViewById(R.id.taname);
        profileView = (TextView) findViewById(R.id.profile);
        inputEdit = (EditText) findViewById(R.id.et_uname);

        viewHolder.content = (CustomText) findViewById(R.id.chatcontent);
        viewHolder.recImage = (ImageView) findViewById(R.id.rec_img);
        viewHolder.recAudio = (ImageView) findViewById(R.id.rec_audio);
        viewHolder.recAudioLoading = (TextView) findViewById(R.id.rec_audio_loading);
        viewHolder.loading = false;

        okButton = (Button) findViewById(R.id.btn_ok);
        cancelButton = (Button) findViewById(R.id.btn_cancel);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String content = inputEdit.getText().toString().trim();
                // An empty reply is refused only for bottle type 3, the type for which
                // bindReceiver shows the input box; other types send even an empty string.
                // Example: type 1 with blank input calls onSend with an empty string and closes.
                if (!content.equals("") || chatMessage.getBottleType() != 3) {
                    onSend(content);
                    dismiss();
                } else {
                    Toast.makeText(context, "回复是空的，说点什么吧", Toast.LENGTH_SHORT).show();
                }
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onCancel();
                dismiss();
            }
        });
    }

    public BottleReceiveDialog(Context context, ChatMessage chatMessage) {
        super(context, R.style.mian_dialog);
        this.context = context;
        setCancelable(true);
        setContentView(R.layout.dialog_bottle_receiver);
        // Views must be bound before bindReceiver fills them. chatMessage is assigned after
        // bindViews, which works because the ok listener reads it only at click time.
        bindViews();
        this.chatMessage = chatMessage;
        bindReceiver(chatMessage);
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(layoutParams);
    }


    /**
     * Builds the image URL with the avatar URL builder from the key, so chat pictures load through
     * the same path as avatars.
     */
    private void loadKeyedImage(ImageView iv, String key) {
        String url = UserProfile.buildAvatarUrl(key);
        ImageLoader.getInstance(this.context).display(iv, url, 0);
    }

    private void bindChatContent(final ChatMessage message) {
        // Tag 2 shows only the tip text, hiding both media views, and a tap opens the
        // application's pay package class; none of the later branches run for it.
        if (message.getTag() == 2) {
            viewHolder.content.setVisibility(View.VISIBLE);
            viewHolder.content.setText(message.getTip());
            viewHolder.recAudio.setVisibility(View.GONE);
            viewHolder.recImage.setVisibility(View.GONE);
            viewHolder.content.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    context.startActivity(new Intent(context, MsApplication.getInstance().getPayPackageClass()));
                }
            });
        } else {
            viewHolder.content.setGravity(Gravity.LEFT);
            // Only type 0 picks a view by message kind; for other types the three views keep their
            // layout visibility and only the click rules below apply.
            if (message.getType() == 0) {

                final MessageType mt = message.getMessageType();
                if (mt == MessageType.Audio) {
                    viewHolder.recAudio.setVisibility(View.VISIBLE);
                    viewHolder.recImage.setVisibility(View.GONE);
                    viewHolder.content.setVisibility(View.GONE);
                    final String keyid = message.getOptionsJson().getString("keyid");
                    final AnimationDrawable frameAnim = (AnimationDrawable) viewHolder.recAudio.getBackground();
                    // Another clip counts as playing when playingKey is set and this key does not
                    // end with it; the icon is then reset to its first frame so it does not look
                    // active.
                    if (playingKey != null) {
                        if (!keyid.endsWith(playingKey)) {
                            frameAnim.stop();
                            frameAnim.selectDrawable(0);
                        }
                    }
                    // Each tap stops whatever icon was animating, makes this icon current and,
                    // when a player already exists, points it at this icon. On the first tap there
                    // is no player yet, and playVoice creates one with voiceAnimation, which was
                    // just set.
                    viewHolder.recAudio.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            if (voiceAnimation != null) {
                                voiceAnimation.stop();
                                voiceAnimation.selectDrawable(0);
                            }
                            voiceAnimation = frameAnim;
                            if (player != null) {
                                player.setAnimation(frameAnim);
                            }
                            playVoice(message.getUsername(), viewHolder, viewHolder.recAudioLoading, keyid);
                        }
                    });
                } else if (mt == MessageType.Picture) {
                    viewHolder.recImage.setVisibility(View.VISIBLE);
                    viewHolder.recAudio.setVisibility(View.GONE);
                    viewHolder.content.setVisibility(View.GONE);
                    final String keyid = message.getOptionsJson().getString("keyid");
                    // An empty key skips loading and leaves the image view as laid out, but a tap
                    // still opens the viewer.
                    if (!TextUtils.isEmpty(keyid)) {
                        loadKeyedImage(viewHolder.recImage, keyid);
                    }
                    viewHolder.recImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            Intent intent = new Intent(context, ViewPagerActivity.class);
                            // The album extra is a hand-built string; for key k1 it is
                            // {'item':'k1'}, with the trailing comma kept.
                            intent.putExtra("alum", "{'item':'" + keyid + "'},");
                            intent.putExtra("user", "U" + message.getUsername());
                            intent.putExtra("index", 0);
                            context.startActivity(intent);
                        }
                    });
                } else {
                    viewHolder.content.setVisibility(View.VISIBLE);
                    viewHolder.recImage.setVisibility(View.GONE);
                    // Plain text hides the whole voice layout, not only the voice icon.
                    findViewById(R.id.rec_audio_layout_data).setVisibility(View.GONE);
                    viewHolder.content.setText(message.getMessage());
                }
            }
            // A share-book message plays its URL through the voice service on tap; this check runs
            // for every message outside tag 2, whatever its type.
            if (message.getOptionsJson().getString("utype").equals("sharebook")) {
                viewHolder.content.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        startVoiceService(message.getOptionsJson().getString("url"), message.getOptionsJson().getString("name"));
                    }
                });
            }
            // For paid content, the pay listener is set after the share-book one and so replaces
            // it.
            if (message.getOptionsJson().getInt("pay") == 1) {
                //收费内容，而且是5天之内的，按钮进入充值
                if ((System.currentTimeMillis() - message.getTime()) < 432500 * 1000) {
                    final Intent intent = MsApplication.getInstance().createPayIntent(context);
                    if (intent != null) {
                        viewHolder.content.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                context.startActivity(intent);
                            }
                        });
                    }
                }
            }
        }
    }

    //--------------唤请 启动声音播放service---------------
    private void startVoiceService(String url, String title) {
        // The service gets the URL, the title under tit and MSG set to 1; the toast then tells the
        // user that playback moved to the background and is controlled from the notification.
        Intent intent = new Intent(context, VoiceService.class);
        intent.putExtra("url", url);
        intent.putExtra("tit", title);
        intent.putExtra("MSG", 1);
        context.startService(intent);
        Toast.makeText(context, "进入后台播放，(停止或播放)可以在通知栏操作", Toast.LENGTH_LONG).show();
    }
    //-----------------唤请 结束-------------------


    private void bindReceiver(final ChatMessage message) {
        ImageLoader.getInstance(context).display(photoView, UserProfile.buildUsernameUrl(message.getUsername()), 6);

        nameView.setText(message.getName());
        // Only a positive bottle type shows the badge row; for types 1 and 2, getArgs indexes the
        // styles table, so it must lie in 0 to 8.
        if(message.getBottleType()>0){
            int[][] styles={
                    {R.drawable.send_happy,R.string.send_happy},
                    {R.drawable.send_trouble,R.string.send_trouble},
                    {R.drawable.send_worry,R.string.send_worry},
                    {R.drawable.send_loli,R.string.send_loli},
                    {R.drawable.send_maiden,R.string.send_maiden},
                    {R.drawable.send_mature,R.string.send_mature},
                    {R.drawable.send_boy,R.string.send_boy},
                    {R.drawable.send_young,R.string.send_young},
                    {R.drawable.send_old,R.string.send_old},
            };
            ImageView iv_args = (ImageView)this.findViewById(R.id.iv_args);
            TextView tv_args = (TextView)findViewById(R.id.tv_args);
            findViewById(R.id.lay_args).setVisibility(View.VISIBLE);
            String txt = "";
            int args=message.getArgs();
            // Type 3 is the only type that shows the reply box and a gold badge; with gold 5 the
            // text reads 赏金币5个.
            if(message.getBottleType()==3){
                inputEdit.setVisibility(View.VISIBLE);
                iv_args.setBackgroundResource(R.drawable.ic_gold_icon);
                txt = "赏金币"+message.getGold()+"个";
            }else if(message.getBottleType()==2){
                iv_args.setBackgroundResource(styles[args][0]);
                txt = "期待"+context.getResources().getString(styles[args][1]);
            }else if(message.getBottleType()==1){
                iv_args.setBackgroundResource(styles[args][0]);
                txt = context.getResources().getString(styles[args][1]);
            }
            // Any other positive type shows the row with empty text and no icon set.
            tv_args.setText(txt);
        }

        bindChatContent(message);
        // A tap on the avatar opens the sender's profile with nochat set to 1.
        photoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent(context, TaProfileActivity.class);
                intent.putExtra("user", message.getUsername());
                intent.putExtra("name", message.getName());
                intent.putExtra("nochat", "1");
                context.startActivity(intent);
            }
        });
    }


    @Override
    public void dismiss() {
        // Audio and the icon animation stop before the dialog closes so nothing keeps playing, and
        // the player is freed; a later tap makes a new one.
        stopPlayback();
        if (player != null) {
            player.release();
            player = null;
        }
        super.dismiss();
    }

    /**
     * Stops the player only if it is playing, and resets the active icon, if any, to its first
     * frame; the player itself is kept for reuse.
     */
    public void stopPlayback() {
        if (player != null) {
            if (player.isPlaying()) {
                player.stop();
            }
        }
        if (voiceAnimation != null) {
            voiceAnimation.stop();
            voiceAnimation.selectDrawable(0);
        }
    }


    private void playVoice(String username, final ViewHolder received, final TextView recAudioLoading, final String keyid) {
        // The player is created on first use with the icon chosen by the tap; later icons reach it
        // through setAnimation in the click listener.
        if (player == null) {
            player = new AudioPlayer(voiceAnimation);
        }
        // A tap while playing stops playback; if it is the same clip, that acts as a stop toggle
        // and nothing new loads. Example: tap A plays A, tap A again stops it, and tap B during A
        // stops A and loads B.
        if (player.isPlaying()) {
            player.stop();
            if (keyid.equals(playingKey)) {
                playingKey = null;
                return;
            }
        }
        // While a load is pending, further taps start no new load.
        if (received.loading) {
            return;
        }
        received.loading = true;
        // playingKey is set before loading, so a second tap on this clip during playback finds a
        // match and stops.
        playingKey = keyid;
        recAudioLoading.setVisibility(View.VISIBLE);
        FileLoader.getInstance(this.context).load(UserProfile.buildTypeOneUrlAlt(keyid), new FileLoader.FileLoadCallback() {
            @Override
            public void onProgress(int percent) {

            }

            @Override
            public void onLoaded(byte[] data, String url) {
                // Plays the file at the cache directory path for this URL's cache key, not the
                // bytes passed in. When data is null, or the dialog has closed and freed the
                // player, nothing plays, but the loading flag and indicator are still reset.
                if (data != null && player != null) {
                    Logger.log("getVoiceUrl", UserProfile.buildTypeOneUrlAlt(keyid));
                    String fileName = FileLoader.getCacheKey(UserProfile.buildTypeOneUrlAlt(keyid));
                    String path = FileCache.getInstance(context).getDirPath() + "/" + fileName;
                    player.playVideo(0, path);
                    voiceAnimation.start();
                }
                received.loading = false;
                recAudioLoading.setVisibility(View.GONE);
            }
        });
    }
}
