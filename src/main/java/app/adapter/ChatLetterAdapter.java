/*
 * Renders a chat conversation as a ListView adapter: each ChatMessage in the shared list becomes
 * one recycled row, and getView sends it by flag to a binder for received, sent, time or tip rows.
 * The binders switch the visibility of the sub-views in a reused row and reset or replace its
 * click listeners, to clear what that row showed for its last message. Voice, video and red-packet
 * taps go through static forwarding helpers into private methods. Those methods download media
 * with FileLoader, play it from FileCache's directory, and update the stored message. One
 * AudioPlayer and the static playingKey track the playing voice clip across rows, and subclasses
 * decide what resend and avatar taps do.
 */
package app.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.config.AppConfig;
import app.dialog.RedPackOpenDialog;
import app.model.ChatMessage;
import app.model.MessageType;
import app.model.RedPacket;
import app.model.UserProfile;
import app.storage.AccountStore;
import app.storage.FileCache;
import app.storage.FileLoader;
import app.storage.ImageLoader;
import app.util.AudioPlayer;
import app.util.CommonUtils;
import app.util.Logger;

import com.meta.chat.MainActivity;
import com.meta.chat.MySuccessActivity;
import com.meta.chat.VideoViewActivity;
import com.meta.chat.ViewPagerActivity;
import com.meta.chat.WebActivity;
import com.meta.chat.app.MsApplication;
import com.meta.chat.app.VoiceService;
import com.meta.chat.view.CircleProgress;
import com.meta.chat.view.CustomText;
import com.ralsanix.app.R;

import java.net.URLDecoder;
import java.util.List;

/**
 * Abstract because the conversation screen must supply the reaction to a resend tap and to a tap
 * on an avatar; binding and playback are handled here.
 */
public abstract class ChatLetterAdapter extends BaseAdapter {
    private LayoutInflater inflater = null;
    /**
     * Backing list, read by position in getCount, getItem and getView; the constructor keeps the
     * caller's reference, so the owner's changes appear after notifyDataSetChanged.
     */
    public List<ChatMessage> chats;
    public Context context;
    /**
     * Static, so every adapter instance shares it: the keyid of the voice clip last started, or
     * null. Binders compare it with a row's key to rewind that row's icon, and playVoiceMessage
     * clears it when the playing clip is tapped again.
     */
    public static String playingKey;
    public String peerName;
    /**
     * Supplies the logged-in username from which my own avatar URL is built.
     */
    public AccountStore profileStore;
    /**
     * Size passed to ImageLoader for both avatars; pictures and video covers pass 0 instead.
     */
    public int avatarSize = 40;
    /**
     * Created on the first voice tap and set back to null by releasePlayer; the download callback
     * checks for null so a clip that arrives after release is not played.
     */
    private AudioPlayer voicePlayer;
    /**
     * Frame animation of the voice icon tapped last. A new tap stops it and rewinds it to frame 0
     * before taking the new row's drawable, so one icon animates at a time.
     */
    public AnimationDrawable playingAnimation;
    /**
     * Kept once ImageLoader's display call returns a Bitmap, so later sent rows set it directly
     * instead of calling the loader.
     */
    public Bitmap meAvatar;
    /**
     * One field for every sender name, so the first received avatar stored here is shown on all
     * received rows that follow.
     */
    public Bitmap taAvatar;

    /**
     * Child views of one inflated row, stored as the row's tag so findViewById runs only when a
     * row is first made. Fields starting with rec belong to the received half and send to the sent
     * half.
     */
    public static class ViewHolder {
        public ImageView meHead;
        public ImageView taHead;
        public TextView warning;
        public LinearLayout recContent;
        public LinearLayout sendContent;
        public CustomText chatText;// 聊天内容
        public RelativeLayout contentLayout;
        public ImageView resendButton;
        public ImageView recImage;
        public ImageView recAudio;
        public TextView recAudioLoading;
        public ImageView sendImage;
        public ImageView sendAudio;
        public TextView sendAudioLoading;
        public RelativeLayout recVideoLayout;
        public ImageView recVideo;
        public CircleProgress recVideoProgress;
        public TextView recVideoDuration;
        public RelativeLayout sendVideoLayout;
        public ImageView sendVideo;
        public CircleProgress sendVideoProgress;
        public TextView sendVideoDuration;
        public RelativeLayout recRedPackLayout;
        public TextView recRedPackTitle;
        public TextView recRedPackTip;
        public View recRedPackCover;
        public LinearLayout sendRedPackLayout;
        public TextView sendRedPackTitle;
        // 语音是否正在加载
        public boolean voiceBusy;
    }

    /**
     * Called when the resend mark of a sent message with flag 2 is tapped.
     */
    public abstract void onResendClicked(ChatMessage chat);

    /**
     * Called with the tapped avatar view and its message, from both the received and the sent row.
     */
    public abstract void onMessageClicked(View arg0, ChatMessage chat);

    public ChatLetterAdapter(Context context, List<ChatMessage> chats, String peerName) {
        // The inflater comes from the given context and is used for every new row.
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.chats = chats;
        this.context = context;
        this.peerName = peerName;
        // The store is opened once here and read on each sent row to build my avatar URL.
        this.profileStore = new AccountStore(context);
    }

    @Override
    public int getCount() {
        return chats.size();
    }

    @Override
    public Object getItem(int position) {
        return chats.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so inserting a message shifts the id of every later row.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        final ChatMessage chat = chats.get(position);
        ViewHolder viewHolder;
        View view = convertView;
        // Only a new row is inflated and has its views looked up. A recycled convertView brings
        // its holder through the tag, together with the visibility, listeners and voiceBusy left
        // by its last message.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            // Inflated with no parent, so the root's layout parameters from the XML are not
            // applied.
            view = inflater.inflate(R.layout.item_chat_letter, null);
            viewHolder.taHead = (ImageView) view.findViewById(R.id.head_ta);
            viewHolder.meHead = (ImageView) view.findViewById(R.id.head_me);
            viewHolder.warning = (TextView) view.findViewById(R.id.msgwarning);
            viewHolder.recContent = (LinearLayout) view.findViewById(R.id.lay_rec_chatcontent);
            viewHolder.sendContent = (LinearLayout) view.findViewById(R.id.lay_send_chatcontent);
            viewHolder.chatText = (CustomText) view.findViewById(R.id.chatcontent);
            viewHolder.contentLayout = (RelativeLayout) view.findViewById(R.id.content);
            viewHolder.resendButton = (ImageView) view.findViewById(R.id.reSend);
            viewHolder.recImage = (ImageView) view.findViewById(R.id.rec_img);
            viewHolder.recAudio = (ImageView) view.findViewById(R.id.rec_audio);
            viewHolder.recAudioLoading = (TextView) view.findViewById(R.id.rec_audio_loading);
            viewHolder.sendImage = (ImageView) view.findViewById(R.id.send_img);
            viewHolder.sendAudio = (ImageView) view.findViewById(R.id.send_audio);
            viewHolder.sendAudioLoading = (TextView) view.findViewById(R.id.send_audio_loading);
            viewHolder.recVideoLayout = (RelativeLayout) view.findViewById(R.id.rec_video_layout_data);
            viewHolder.recVideo = (ImageView) view.findViewById(R.id.rec_video);
            viewHolder.recVideoProgress = (CircleProgress) view.findViewById(R.id.rec_video_loading);
            viewHolder.recVideoDuration = (TextView) view.findViewById(R.id.rec_video_duration);
            viewHolder.sendVideoLayout = (RelativeLayout) view.findViewById(R.id.send_video_layout_data);
            viewHolder.sendVideo = (ImageView) view.findViewById(R.id.send_video);
            viewHolder.sendVideoProgress = (CircleProgress) view.findViewById(R.id.send_video_loading);
            viewHolder.sendVideoDuration = (TextView) view.findViewById(R.id.send_video_duration);
            viewHolder.recRedPackLayout = (RelativeLayout) view.findViewById(R.id.rec_redpack_layout);
            viewHolder.recRedPackTitle = (TextView) view.findViewById(R.id.rec_redpack_title);
            viewHolder.recRedPackTip = (TextView) view.findViewById(R.id.rec_redpack_tip);
            viewHolder.recRedPackCover = view.findViewById(R.id.rec_redpack_transparent_layer);
            viewHolder.sendRedPackLayout = (LinearLayout) view.findViewById(R.id.send_redpack_layout);
            viewHolder.sendRedPackTitle = (TextView) view.findViewById(R.id.send_redpack_title);
            viewHolder.voiceBusy = false;
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        // Flag 0 is a received message, 3 a time divider and 4 a tip line. Every other flag draws
        // a sent bubble, and flag 2 there also shows the resend mark.
        if (chat.getFlag() == 0) {
            view = bindReceivedMessage(chat, view, viewHolder);
        } else if (chat.getFlag() == 3) {
            view = bindTimeMessage(chat, view, viewHolder);
        } else if (chat.getFlag() == 4) {
            view = bindTipMessage(chat, view, viewHolder);
        } else {
            view = bindSentMessage(chat, view, viewHolder);
        }
        return view;
    }

    /**
     * 加载我的头像并显示
     */
    private void loadMeAvatar(final ImageView headView) {
        Bitmap cachedImg = meAvatar;
        if (cachedImg != null) {
            headView.setImageBitmap(cachedImg);
        } else {
            meAvatar = ImageLoader.getInstance(context).display(headView,
                    UserProfile.buildUsernameUrl(profileStore.getUsername()),
                    avatarSize);
        }
    }

    /**
     * 加载对方的头像并显示
     */
    private void loadTaAvatar(final ImageView headView, String userName) {
        Bitmap cachedImg = taAvatar;
        if (cachedImg != null) {
            headView.setImageBitmap(cachedImg);
        } else {
            taAvatar = ImageLoader.getInstance(context).display(headView,
                    UserProfile.buildUsernameUrl(userName),
                    avatarSize);
        }
    }

    /**
     * 绑定接收的消息
     */
    private View bindReceivedMessage(final ChatMessage chat, View view, final ViewHolder viewHolder) {
        // The time line and sent half are hidden and the received half shown, because a recycled
        // row may last have been a time, tip or sent row.
        view.findViewById(R.id.time).setVisibility(View.GONE);
        view.findViewById(R.id.msg_content).setVisibility(View.VISIBLE);
        view.findViewById(R.id.item_chat_letter_receiver).setVisibility(View.VISIBLE);
        view.findViewById(R.id.item_chat_letter_send).setVisibility(View.GONE);
        // loading user head image
        loadTaAvatar(viewHolder.taHead, chat.getUsername());
        viewHolder.taHead.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                onMessageClicked(arg0, chat);
            }
        });

        // Tag 2 is a locked message. Its tip text fills a lock-styled bubble, every media view is
        // hidden, and tapping the bubble shakes it and then opens the pay-package screen.
        if (chat.getTag() == 2) {
            viewHolder.chatText.setVisibility(View.VISIBLE);
            viewHolder.recContent.setBackgroundResource(R.drawable.msg_ta_lock);
            viewHolder.chatText.setText(chat.getTip());
            viewHolder.warning.setVisibility(View.GONE);
            viewHolder.recAudio.setVisibility(View.GONE);
            viewHolder.recImage.setVisibility(View.GONE);
            viewHolder.recVideoLayout.setVisibility(View.GONE);
            viewHolder.recRedPackLayout.setVisibility(View.GONE);
            // A tap on the text goes to the bubble, whatever the row's last message set on it.
            viewHolder.chatText.setOnClickListener(null);
            viewHolder.chatText.setClickable(false);

            viewHolder.recContent.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The pay screen is started in onAnimationEnd, so the shake plays out before
                    // the screen changes.
                    Animation shake = AnimationUtils.loadAnimation(context, R.anim.shake);
                    viewHolder.recContent.startAnimation(shake);
                    shake.setAnimationListener(new AnimationListener() {

                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            context.startActivity(new Intent(
                                    context,
                                    MsApplication.getInstance().getPayPackageClass()));
                        }
                    });

                }
            });
        } else {
            // Removes the lock handler a recycled row may still carry on its bubble.
            viewHolder.recContent.setOnClickListener(null);
            if (TextUtils.isEmpty(chat.getTip())) {
                viewHolder.warning.setVisibility(View.GONE);
            } else {
                // Only tags below 2 show the tip in the warning line, with no tap action.
                if (chat.getTag() < 2) {
                    // 文字提示
                    viewHolder.warning.setVisibility(View.VISIBLE);
                    viewHolder.warning.setText(chat.getTip());
                    viewHolder.warning.setOnClickListener(null);
                }
            }
            viewHolder.chatText.setGravity(Gravity.LEFT);

            // Content views are bound only for type 0 messages.
            if (chat.getType() == 0) {
                MessageType messageType = chat.getMessageType();
                // Picture, video and red-packet rows draw their own card, so the bubble background
                // becomes transparent; audio, text and other types keep the received bubble.
                if (messageType == MessageType.Picture
                        || messageType == MessageType.Video
                        || messageType == MessageType.Redpack) {
                    viewHolder.recContent.setBackgroundResource(R.color.transparent);
                } else {
                    viewHolder.recContent.setBackgroundResource(R.drawable.msg_ta);
                }

                if (messageType == MessageType.Audio) {
                    viewHolder.recAudio.setVisibility(View.VISIBLE);
                    viewHolder.recImage.setVisibility(View.GONE);
                    viewHolder.recVideoLayout.setVisibility(View.GONE);
                    viewHolder.recRedPackLayout.setVisibility(View.GONE);
                    viewHolder.chatText.setVisibility(View.GONE);
                    // The clip is identified by keyid in the message options; the same key drives
                    // playingKey and the download URL.
                    final String keyid = chat.getOptionsJson().getString("keyid");
                    final AnimationDrawable background = (AnimationDrawable) viewHolder.recAudio
                            .getBackground();
                    // A row whose key does not end with playingKey is stopped and rewound to frame
                    // 0, so a recycled drawable does not keep animating for another message. With
                    // playingKey null nothing is reset.
                    if (playingKey != null && !keyid.endsWith(playingKey)) {
                        background.stop();
                        background.selectDrawable(0);
                    }
                    viewHolder.recAudio.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            // Stops the icon that was animating, makes this row's drawable the
                            // current one, gives it to an existing player, and then starts the
                            // toggle-or-download sequence in playVoiceMessage.
                            if (playingAnimation != null) {
                                playingAnimation.stop();
                                playingAnimation.selectDrawable(0);
                            }
                            playingAnimation = background;
                            if (getVoicePlayer(ChatLetterAdapter.this) != null) {
                                getVoicePlayer(ChatLetterAdapter.this).setAnimation(background);
                            }
                            playVoiceFrom(ChatLetterAdapter.this,
                                    chat.getUsername(),
                                    viewHolder,
                                    viewHolder.recAudioLoading,
                                    keyid);
                        }
                    });
                } else if (messageType == MessageType.Picture) {
                    viewHolder.recImage.setVisibility(View.VISIBLE);
                    viewHolder.recAudio.setVisibility(View.GONE);
                    viewHolder.recVideoLayout.setVisibility(View.GONE);
                    viewHolder.recRedPackLayout.setVisibility(View.GONE);
                    viewHolder.chatText.setVisibility(View.GONE);
                    // The picture key is used both for the thumbnail and for the full-screen
                    // viewer; with an empty key no load is started.
                    final String imageKey = chat.getOptionsJson().getString("keyid");
                    if (!TextUtils.isEmpty(imageKey)) {
                        loadKeyedImage(viewHolder.recImage, imageKey);
                    }
                    viewHolder.recImage.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(context, ViewPagerActivity.class);
                            // The viewer gets a one-item album string built around the key, the
                            // sender's name prefixed with U, and index 0.
                            intent.putExtra("alum", "{'item':'" + imageKey + "'},");
                            intent.putExtra("user", "U" + chat.getUsername());
                            intent.putExtra("index", 0);
                            context.startActivity(intent);
                        }
                    });
                } else if (messageType == MessageType.Video) {
                    viewHolder.recVideoLayout.setVisibility(View.VISIBLE);
                    viewHolder.recAudio.setVisibility(View.GONE);
                    viewHolder.recImage.setVisibility(View.GONE);
                    viewHolder.recRedPackLayout.setVisibility(View.GONE);
                    viewHolder.chatText.setVisibility(View.GONE);
                    // Video and cover have separate keys: the cover is shown now, and the video is
                    // fetched only on tap.
                    final String videoKeyId = chat.getOptionsJson().getString("videokeyid");
                    final String coverKeyID = chat.getOptionsJson().getString("coverkeyid");
                    // The duration in the options is whole-divided by 1000, e.g. 8500 gives 8,
                    // padded to "08"; 12000 gives "12".
                    int secondsLong = (int) ((chat.getOptionsJson()
                            .getInt("duration")) / 1000);
                    String timeStr = secondsLong + "";
                    if (secondsLong < 10) {
                        timeStr = "0" + secondsLong;
                    } else {
                        timeStr = secondsLong + "";
                    }
                    // The duration label stays hidden here; a failed download uses it for the
                    // expired notice.
                    viewHolder.recVideoDuration.setVisibility(View.GONE);
                    if (!TextUtils.isEmpty(coverKeyID)) {
                        loadKeyedImage(viewHolder.recVideo, coverKeyID);
                    }

                    // Tapping the video area downloads the file with a ring progress and then
                    // opens the player.
                    viewHolder.recVideoLayout.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            playVideoFrom(
                                    ChatLetterAdapter.this, chat,
                                    viewHolder.recVideoDuration,
                                    viewHolder.recVideoProgress, videoKeyId);
                        }
                    });

                } else if (messageType == MessageType.Redpack) {
                    viewHolder.recImage.setVisibility(View.GONE);
                    viewHolder.recAudio.setVisibility(View.GONE);
                    viewHolder.recVideoLayout.setVisibility(View.GONE);
                    viewHolder.recRedPackLayout.setVisibility(View.VISIBLE);
                    viewHolder.chatText.setVisibility(View.GONE);
                    // The packet is parsed from the string under redpackobj in the options.
                    final RedPacket packet = new RedPacket(chat.getOptionsJson().getString("redpackobj"));
                    viewHolder.recRedPackTitle.setText(packet.getTitle());
                    // State 0 shows the view-packet tip with no cover, state 1 the taken tip and
                    // state 2 the expired tip, both with the dimming cover.
                    if (packet.getState() == 0) {
                        viewHolder.recRedPackTip.setText("查看红包");
                        viewHolder.recRedPackCover.setVisibility(View.GONE);
                    } else if (packet.getState() == 1) {
                        viewHolder.recRedPackTip.setText("红包已被领取");
                        viewHolder.recRedPackCover.setVisibility(View.VISIBLE);
                    } else if (packet.getState() == 2) {
                        viewHolder.recRedPackTip.setText("红包已过期");
                        viewHolder.recRedPackCover.setVisibility(View.VISIBLE);
                    }
                    // Every tap opens the dialog for this message, whatever the packet state.
                    viewHolder.recRedPackLayout.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showRedPackDialog(context, chat);
                        }
                    });
                } else {
                    viewHolder.chatText.setVisibility(View.VISIBLE);
                    viewHolder.recAudio.setVisibility(View.GONE);
                    viewHolder.recVideoLayout.setVisibility(View.GONE);
                    viewHolder.recImage.setVisibility(View.GONE);
                    viewHolder.recRedPackLayout.setVisibility(View.GONE);
                    // The audio block is hidden by id here because the holder has no field for it.
                    view.findViewById(R.id.rec_audio_layout_data).setVisibility(View.GONE);
                    // Only Text shows the message body; any other type gets a fixed
                    // unsupported-type notice.
                    if (messageType == MessageType.Text) {
                        viewHolder.chatText.setText(chat.getMessage());
                    } else {
                        viewHolder.chatText.setText("不支持的消息类型");
                    }
                }
            }
            // A sharebook message makes a text tap start background playback of its url with its
            // name as the title; any other message clears the listener a recycled row may carry.
            if (chat.getOptionsJson().getString("utype").equals("sharebook")) {
                viewHolder.chatText.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startVoiceFrom(ChatLetterAdapter.this,
                                chat.getOptionsJson().getString("url"),
                                chat.getOptionsJson().getString("name"));
                    }
                });
            } else {
                viewHolder.chatText.setOnClickListener(null);
            }
            // The message age is now minus getTime in milliseconds. When the pay option is 1 and
            // the age is below 432500000, the text listener is replaced by one that opens the pay
            // intent, overriding the sharebook listener set just above.
            Boolean binded_wechat = chat.getOptionsJson().getInt("pay") == 1;
            long nowtime = System.currentTimeMillis() - chat.getTime();
            if (binded_wechat && nowtime < 432500000L) {
                final Intent intent = MsApplication.getInstance().createPayIntent(context);
                // With no pay intent from the application, the text keeps the listener set above.
                if (intent != null) {
                    viewHolder.chatText.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            context.startActivity(intent);
                        }
                    });
                }
            }

        }

        return view;
    }

    /**
     * 绑定发出的消息
     */
    private View bindSentMessage(final ChatMessage chat, View view, final ViewHolder viewHolder) {
        // The time line and received half are hidden and the sent half shown, for the same
        // recycling reason as in bindReceivedMessage.
        view.findViewById(R.id.time).setVisibility(View.GONE);
        view.findViewById(R.id.msg_content).setVisibility(View.VISIBLE);
        view.findViewById(R.id.item_chat_letter_receiver).setVisibility(View.GONE);
        view.findViewById(R.id.item_chat_letter_send).setVisibility(View.VISIBLE);
        loadMeAvatar(viewHolder.meHead);
        viewHolder.meHead.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                onMessageClicked(arg0, chat);
            }
        });

        // Only flag 2 gets a resend handler; any other flag hides the resend mark of a recycled row.
        if (chat.getFlag() == 2) {
            viewHolder.resendButton.setVisibility(View.VISIBLE);
            viewHolder.resendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    onResendClicked(chat);
                }
            });
        } else {
            viewHolder.resendButton.setVisibility(View.GONE);
        }

        // As on the received side, content views are bound only for type 0.
        if (chat.getType() == 0) {
            MessageType messageType = chat.getMessageType();
            // Picture, video and red-packet cards drop the bubble; the other types use the sent
            // bubble.
            if (messageType == MessageType.Picture
                    || messageType == MessageType.Video
                    || messageType == MessageType.Redpack) {
                viewHolder.sendContent.setBackgroundResource(R.color.transparent);
            } else {
                viewHolder.sendContent.setBackgroundResource(R.drawable.msg_me);
            }

            if (messageType == MessageType.Audio) {
                viewHolder.sendAudio.setVisibility(View.VISIBLE);
                viewHolder.sendVideoLayout.setVisibility(View.GONE);
                viewHolder.sendImage.setVisibility(View.GONE);
                viewHolder.sendRedPackLayout.setVisibility(View.GONE);
                viewHolder.contentLayout.setVisibility(View.GONE);
                final String keyid = chat.getOptionsJson().getString("keyid");
                final AnimationDrawable background = (AnimationDrawable) viewHolder.sendAudio
                        .getBackground();
                // Same rewind rule as for received audio: a clip that is not the playing one is
                // shown at frame 0.
                if (playingKey != null && !keyid.endsWith(playingKey)) {
                    background.stop();
                    background.selectDrawable(0);
                }
                viewHolder.sendAudio.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        // Same sequence as the received audio tap, with the sent loading label.
                        if (playingAnimation != null) {
                            playingAnimation.stop();
                            playingAnimation.selectDrawable(0);
                        }
                        playingAnimation = background;
                        if (getVoicePlayer(ChatLetterAdapter.this) != null) {
                            getVoicePlayer(ChatLetterAdapter.this).setAnimation(background);
                        }
                        playVoiceFrom(ChatLetterAdapter.this,
                                chat.getUsername(),
                                viewHolder,
                                viewHolder.sendAudioLoading,
                                keyid);
                    }
                });
            } else if (messageType == MessageType.Video) {
                viewHolder.sendVideoLayout.setVisibility(View.VISIBLE);
                viewHolder.sendAudio.setVisibility(View.GONE);
                viewHolder.sendImage.setVisibility(View.GONE);
                viewHolder.sendRedPackLayout.setVisibility(View.GONE);
                viewHolder.contentLayout.setVisibility(View.GONE);
                // The cover is shown now and the video key is used only when the video area is
                // tapped.
                final String videoKeyId = chat.getOptionsJson().getString("videokeyid");
                final String coverKeyID = chat.getOptionsJson().getString("coverkeyid");
                // Whole seconds with a leading zero below 10, e.g. 4200 gives "04".
                int secondsLong = (int) ((chat.getOptionsJson()
                        .getInt("duration")) / 1000);
                String timeStr = secondsLong + "";
                if (secondsLong < 10) {
                    timeStr = "0" + secondsLong;
                } else {
                    timeStr = secondsLong + "";
                }
                viewHolder.sendVideoDuration.setVisibility(View.GONE);
                if (!TextUtils.isEmpty(coverKeyID)) {
                    loadKeyedImage(viewHolder.sendVideo, coverKeyID);
                }

                viewHolder.sendVideoLayout.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        playVideoFrom(ChatLetterAdapter.this,
                                chat,
                                viewHolder.sendVideoDuration, viewHolder.sendVideoProgress,
                                videoKeyId);
                    }
                });
            } else if (messageType == MessageType.Picture) {
                viewHolder.sendImage.setVisibility(View.VISIBLE);
                viewHolder.sendAudio.setVisibility(View.GONE);
                viewHolder.sendVideoLayout.setVisibility(View.GONE);
                viewHolder.sendRedPackLayout.setVisibility(View.GONE);
                viewHolder.contentLayout.setVisibility(View.GONE);
                // An empty key skips the thumbnail load, but the tap still opens the viewer with
                // that key.
                final String imageKey = chat.getOptionsJson().getString("keyid");
                if (!TextUtils.isEmpty(imageKey)) {
                    loadKeyedImage(viewHolder.sendImage, imageKey);
                }

                viewHolder.sendImage.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, ViewPagerActivity.class);
                        intent.putExtra("alum", "{'item':'" + imageKey + "'},");
                        intent.putExtra("user", "U" + chat.getUsername());
                        intent.putExtra("index", 0);
                        context.startActivity(intent);
                    }
                });
            } else if (messageType == MessageType.Redpack) {
                viewHolder.sendImage.setVisibility(View.GONE);
                viewHolder.sendAudio.setVisibility(View.GONE);
                viewHolder.sendVideoLayout.setVisibility(View.GONE);
                viewHolder.sendRedPackLayout.setVisibility(View.VISIBLE);
                viewHolder.contentLayout.setVisibility(View.GONE);
                // Sent packets show only their title; no state tip or tap handler is bound here.
                RedPacket packet = new RedPacket(chat.getOptionsJson().getString("redpackobj"));
                viewHolder.sendRedPackTitle.setText(packet.getTitle());
            } else {
                viewHolder.contentLayout.setVisibility(View.VISIBLE);
                viewHolder.sendImage.setVisibility(View.GONE);
                viewHolder.sendAudio.setVisibility(View.GONE);
                viewHolder.sendVideoLayout.setVisibility(View.GONE);
                viewHolder.sendRedPackLayout.setVisibility(View.GONE);
                // Text goes into a fresh CustomText with the chatcontent id and a dark grey
                // colour.
                CustomText chatText = new CustomText(context);
                chatText.setTextColor(Color.parseColor("#303030"));
                chatText.setId(R.id.chatcontent);
                chatText.setText(chat.getMessage());
                // Clearing the layout first means a recycled row shows only this message's text.
                viewHolder.contentLayout.removeAllViews();
                viewHolder.contentLayout.addView(chatText);
            }
        }
        // A sharebook message makes a tap on the content area start background playback; otherwise
        // the area's listener is cleared.
        if (chat.getOptionsJson().getString("utype").equals("sharebook")) {
            viewHolder.contentLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    startVoiceFrom(ChatLetterAdapter.this,
                            chat.getOptionsJson().getString("url"),
                            chat.getOptionsJson().getString("name"));
                }
            });
        } else {
            viewHolder.contentLayout.setOnClickListener(null);
        }

        if (!TextUtils.isEmpty(chat.getTip())) {
            // 文字提示
            viewHolder.warning.setVisibility(View.VISIBLE);
            // The tip is percent-decoded, then parsed as HTML. A malformed % escape makes decode
            // throw, and the tip is then shown as it came.
            try {
                // Html.fromHtml lets the decoded tip carry markup such as links or styling in the
                // warning line.
                Spanned span = Html.fromHtml(URLDecoder.decode(chat.getTip()));
                viewHolder.warning.setText(span);
            } catch (IllegalArgumentException e) {
                viewHolder.warning.setText(chat.getTip());
            }
            // The raw tip is compared with three string resources to pick a target: the
            // follow-account web page with SHARE_URL, MainActivity opened on the Me tag, or
            // MySuccessActivity for photos. Any other tip opens MainActivity with no extra.
            viewHolder.warning.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    Intent intent = new Intent();
                    if (chat.getTip().equals(context.getString(R.string.gzh_text))) {
                        intent.setClass(context, WebActivity.class);
                        intent.putExtra("url", AppConfig.SHARE_URL);
                        intent.putExtra("title", "关注公众号");
                    } else if (chat.getTip().equals(context.getString(R.string.profile_text))) {
                        intent.putExtra("tag", "Me");
                        intent.setClass(context, MainActivity.class);
                    } else if (chat.getTip().equals(context.getString(R.string.photo_text))) {
                        intent.setClass(context, MySuccessActivity.class);
                        intent.putExtra("profileType", "photo");
                    } else {
                        intent.setClass(context, MainActivity.class);
                    }
                    context.startActivity(intent);
                }
            });
        } else {
            // Without a tip the warning line is hidden, so a recycled row shows none.
            viewHolder.warning.setVisibility(View.GONE);
        }
        return view;
    }

    /**
     * 绑定时间消息
     */
    private View bindTimeMessage(final ChatMessage chat, View view, final ViewHolder viewHolder) {
        TextView time = (TextView) view.findViewById(R.id.time);
        time.setVisibility(View.VISIBLE);
        viewHolder.warning.setVisibility(View.GONE);
        view.findViewById(R.id.msg_content).setVisibility(View.GONE);
        time.setText(CommonUtils.formatTime(chat.getTime(), "MM月dd日 HH:mm"));

        return view;
    }

    /**
     * 绑定提示消息
     */
    private View bindTipMessage(final ChatMessage chat, View view, final ViewHolder viewHolder) {
        TextView time = (TextView) view.findViewById(R.id.time);
        time.setVisibility(View.VISIBLE);
        viewHolder.warning.setVisibility(View.VISIBLE);
        viewHolder.warning.setText(chat.getMessage());
        viewHolder.warning.setOnClickListener(null);
        view.findViewById(R.id.msg_content).setVisibility(View.GONE);
        return view;
    }

    /**
     * Downloads the video for keyid while the ring shows progress, then plays it in
     * VideoViewActivity. The path is FileCache's directory plus FileLoader's cache key for the
     * URL, so it depends on FileLoader storing the file under that key. On failure the duration
     * label reads expired and the message is saved with media status 1.
     */
    private void downloadAndPlayVideo(final ChatMessage chat, final TextView videoDuration,
            final CircleProgress videoLoading, final String keyid) {
        final String videoUrl = UserProfile
                .buildTypeOneUrl(keyid);
        videoLoading.setVisibility(View.VISIBLE);
        FileLoader.getInstance(context).load(videoUrl, new FileLoader.FileLoadCallback() {

            @Override
            public void onLoaded(byte[] data, String url) {
                // data holds the downloaded bytes, and null means the download failed.
                if (data != null) {
                    Logger.log("videoUrl", videoUrl);
                    // The file name is derived from the same URL the download used, so the two
                    // must stay built the same way.
                    String fileName = FileLoader.getCacheKey(videoUrl);
                    // The list is redrawn before the player opens.
                    notifyDataSetChanged();
                    Intent intent = new Intent(context, VideoViewActivity.class);
                    intent.putExtra("dataPath",
                            FileCache.getInstance(context).getDirPath() + "/" + fileName);
                    context.startActivity(intent);
                } else {
                    videoDuration.setText("文件已过期");
                    videoDuration.setVisibility(View.VISIBLE);
                    // Media status 1 is saved through the app config so the expired state is
                    // stored with the message.
                    chat.setMediaStatus(1);
                    MsApplication.getInstance().getConfig().updateMessage(chat);
                }
                // The ring is hidden after either outcome.
                videoLoading.setVisibility(View.GONE);
            }

            @Override
            public void onProgress(int progress) {
                // Each progress report moves the ring's main progress.
                videoLoading.setMainProgress(progress);
            }
        });
    }

    /**
     * Opens the red-packet dialog for the message. When the dialog reports the packet opened, the
     * message is rewritten as red-pack markup with the state set to 1, saved, and the list
     * redrawn.
     */
    private void showRedPackDialog(Context context, final ChatMessage chat) {
        RedPackOpenDialog dialog = new RedPackOpenDialog(context, chat) {

            @Override
            public void onOpenClicked() {

            }

            @Override
            public void onRedPackOpened(RedPacket packet) {
                // The message is rebuilt in the opt markup form, utype::redpack;redpackobj::
                // followed by the packet's string form, and the old options are cleared.
                String redpackMsg = "<u opt=utype::redpack;redpackobj::" + packet.toString()
                        + "></u>";
                chat.setOptions("");
                // A quoted state 0 becomes 1, so after the redraw the received row shows the taken
                // tip and cover; a string without that exact pair keeps its state.
                redpackMsg = redpackMsg.replace("\"state\":\"0\"", "\"state\":\"1\"");
                chat.setMessage(redpackMsg);
                MsApplication.getInstance().getConfig().updateMessage(chat);
                // Redrawing rebinds every visible row, so the changed message shows at once.
                notifyDataSetChanged();
            }
        };
        dialog.show();
    }

    /**
     * load image with given key and display it on imageview
     */
    private void loadKeyedImage(final ImageView imageView, String key) {
        ImageLoader.getInstance(context).display(imageView,
                UserProfile.buildAvatarUrl(key), 0);
    }

    /**
     * Stops a clip that is playing and rewinds the last animated icon to its first frame; the
     * player object is kept for the next tap.
     */
    public void stopPlayback() {
        if (voicePlayer != null && voicePlayer.isPlaying()) {
            voicePlayer.stop();
        }
        if (playingAnimation != null) {
            playingAnimation.stop();
            playingAnimation.selectDrawable(0);
        }
    }

    /**
     * Frees the voice player when the conversation closes; a later tap makes a new one.
     */
    public void releasePlayer() {
        if (voicePlayer != null) {
            // Setting the field to null also tells a pending voice download not to play when it
            // arrives.
            voicePlayer.release();
            voicePlayer = null;
        }
    }

    /**
     * Toggles or starts a voice clip. A tap while a clip plays stops it, and if it was the same
     * keyid nothing more happens; otherwise the tapped clip is downloaded and played. voiceBusy on
     * the row's holder drops repeat taps while its download runs.
     */
    private void playVoiceMessage(final String username, final ViewHolder viewHolder,
            final TextView progressBar, final String keyid) {

        if (voicePlayer == null) {
            // The player is created with the current icon animation; later taps pass a new one
            // through setAnimation.
            voicePlayer = new AudioPlayer(playingAnimation);
        }

        if (voicePlayer.isPlaying()) {
            voicePlayer.stop();
            // Example: clip A plays and A is tapped, so it stops, playingKey becomes null and the
            // method returns. If B is tapped while A plays, A stops and B is loaded.
            if (keyid.equals(playingKey)) {
                playingKey = null;
                return;
            }
        }

        // voiceBusy belongs to the holder, that is to the reused row view, not to a message.
        if (viewHolder.voiceBusy) {
            return;
        }
        viewHolder.voiceBusy = true;
        // playingKey is set before the download so that rows redrawn meanwhile compare against the
        // new clip.
        playingKey = keyid;
        progressBar.setVisibility(View.VISIBLE);

        // Voice clips use the alternative type-one URL; the same URL gives the cache key below.
        FileLoader.getInstance(context).load(UserProfile.buildTypeOneUrlAlt(keyid),
                new FileLoader.FileLoadCallback() {

                    @Override
                    public void onProgress(int progress) {

                    }

                    @Override
                    public void onLoaded(byte[] data, String url) {
                        // A null result means the download failed; with the player released the
                        // conversation has closed. The loading label is hidden and voiceBusy is
                        // cleared, but playingKey keeps the key that was set before the download.
                        if (data != null && voicePlayer != null) {
                            Logger.log("getVoiceUrl",
                                    UserProfile.buildTypeOneUrlAlt(keyid));
                            String fileName = FileLoader.getCacheKey(UserProfile
                                    .buildTypeOneUrlAlt(keyid));
                            // The clip is played from FileCache's directory under FileLoader's
                            // cache key for the download URL.
                            getVoicePlayer(ChatLetterAdapter.this).playVideo(
                                    0,
                                    FileCache.getInstance(context).getDirPath() + "/" + fileName);
                            playingAnimation.start();
                            // Redrawing lets every other visible audio row rewind, since its key
                            // no longer matches playingKey.
                            notifyDataSetChanged();
                        }
                        viewHolder.voiceBusy = false;
                        progressBar.setVisibility(View.GONE);
                    }

                });
    }

    /**
     * Starts VoiceService with the url, the title under tit and MSG set to 1 for background
     * playback, then a long toast tells the user it can be stopped or played from the notification
     * bar.
     */
    private void startVoiceService(String url, String title) {
        Intent intent = new Intent(context, VoiceService.class);
        intent.putExtra("url", url);
        intent.putExtra("tit", title);
        intent.putExtra("MSG", 1);
        context.startService(intent);
        Toast.makeText(
                context,
                "进入后台播放，(停止或播放)可以在通知栏操作",
                Toast.LENGTH_LONG).show();
    }

    /**
     * Static forwarders let the anonymous listeners reach the private methods through the adapter
     * they are given.
     */
    public static void playVoiceFrom(
            ChatLetterAdapter chatLetterAdapter,
            String username,
            ViewHolder viewHolder,
            TextView progress,
            String keyid) {
        chatLetterAdapter.playVoiceMessage(username, viewHolder, progress, keyid);
    }

    /**
     * Returns the field directly, which is null before the first voice tap and after
     * releasePlayer.
     */
    public static AudioPlayer getVoicePlayer(ChatLetterAdapter chatLetterAdapter) {
        return chatLetterAdapter.voicePlayer;
    }

    /**
     * Forwards a video tap to downloadAndPlayVideo with the row's label and ring.
     */
    public static void playVideoFrom(
            ChatLetterAdapter chatLetterAdapter,
            ChatMessage chat,
            TextView videoDuration,
            CircleProgress videoProgress,
            String keyid) {
        chatLetterAdapter.downloadAndPlayVideo(chat, videoDuration, videoProgress, keyid);
    }

    /**
     * Forwards to showRedPackDialog with the given context.
     */
    public static void openRedPackFrom(
            ChatLetterAdapter chatLetterAdapter,
            Context context, ChatMessage chat) {
        chatLetterAdapter.showRedPackDialog(context, chat);
    }

    /**
     * Forwards a sharebook tap to startVoiceService with the url and title.
     */
    public static void startVoiceFrom(
            ChatLetterAdapter chatLetterAdapter,
            String url,
            String title) {
        chatLetterAdapter.startVoiceService(url, title);
    }
}
