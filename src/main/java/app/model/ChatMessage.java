/*
 * Represents one chat message for display, built from a ChatRecord, from locally typed text, or as
 * a bare time marker. Extra data lives in options, a single-quoted JSON-like string that
 * getOptionsJson parses into a new JsonItem on every call. setMessage also pulls any opt=...
 * segment of the text into options, so the order of setOptions and setMessage changes the result.
 * For tag 5 the tip string is split on || into a head, a tail and a number. parts holds the body
 * as JSON and falls back to a single text part built from the message.
 */
package app.model;

import android.text.TextUtils;

import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import app.util.Logger;
import app.util.NumberParser;

/**
 * 消息实体类
 * 
 */

public class ChatMessage implements Comparable<ChatMessage> {

	/**
	 * Set to 0 for messages built from a ChatRecord, 1 for those built from local text, and 3 for
	 * time markers made by createAt.
	 */
	private int flag;

	private int id;
	private int mediaStatus = 0;
	private String message;
	private String name;
	/**
	 * JSON-like text with single quotes; it starts empty and may get pairs put in front of it by
	 * parseOptions.
	 */
	private String options = "";
	private String parts;
	private String qaTip;
	private int sex;
	private int tag;
	private long time;
	private String tip;
	private int type; // 0文本、1图片、2语音、
	private String username;
	private boolean hello = false;

	public ChatMessage() {

	}

	/**
	 * 私有方法
	 */

	private void parseOptions() {

		// Finds the first opt=... segment, ended by | or >, turns key::value pairs separated by ;
		// into quoted pairs, and puts them before any existing options. Example: "hi
		// opt=a::1;b::2>" with empty options gives {'a':'1','b':'2'}; with options {'room':'0'} it
		// gives {'a':'1','b':'2','room':'0'}. The message text itself is not changed.
		String regex = "opt=[^>]+?[|>]";
		Matcher matcher = Pattern.compile(regex).matcher(message);

		String pairs;
		if (matcher.find()) {
			pairs = matcher.group();
			pairs = pairs.substring(4, pairs.length() - 1);
			pairs = pairs.replaceAll("::", "':'").replaceAll(";",
					"','");

			if (options != null && options.length() > 3) {
				options = "{'" + pairs + "'," + options.substring(1);
			} else {
				options = "{'" + pairs + "'}";
			}
		}
	}

	/**
	 * 静态方法
	 */

	public static ChatMessage createAt(long time) {

		// Only the time and flag 3 are set; message, options pairs and parts stay unset.
		ChatMessage message = new ChatMessage();
		message.setTime(time);
		message.setFlag(3);

		return message;
	}

	/**
	 * 对象属性
	 */

	public int getType() {
		return type;
	}

	public String getTipHead() {

		// Only tag 5 tips are split. Tip "ann||bob||3" gives "ann" here, "bob" from getTipTail and
		// 3 from getTipNumber; a tip without || is returned whole.
		if (getTag() == 5) {
			String[] values = getTip().split("\\|\\|");
			return values[0];
		}

		return "";
	}

	public String getUsername() {
		return username;
	}

	public void setFlag(int flag) {
		this.flag = flag;
	}

	public void setHello(Boolean hello) {
		this.hello = hello;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setMediaStatus(int mediaStatus) {
		this.mediaStatus = mediaStatus;
	}

	public void setMessage(String msg) {
		this.message = msg;
		// Setting the message also merges its opt= pairs into the current options, so a setOptions
		// made later overwrites them.
		parseOptions();
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setOptions(String option) {
		this.options = option;
	}

	public void setParts(String parts) {
		this.parts = parts;
	}

	public void setQaTip(String qaTip) {
		this.qaTip = qaTip;
	}

	public void setSex(int sex) {
		this.sex = sex;
	}

	public void setTag(int tag) {
		this.tag = tag;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public void setTip(String tip) {
		this.tip = tip;
	}

	public void resolveType() {

		// The type comes from the message prefix: #picture gives 1, #voice gives 2, and anything
		// else gives 0.
		if (getMessage().startsWith(ChatRecord.PICTURE)) {
			setType(1);
		} else if (getMessage().startsWith(ChatRecord.VOICE)) {
			setType(2);
		} else {
			setType(0);
		}
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	/**
	 * options
	 */

	public int getArgs() {
		return getOptionsJson().getInt("args");
	}

	public String getGold() {
		return getOptionsJson().getString("gold");
	}

	public String getBottleId() {
		return getOptionsJson().getString("id");
	}

	public int getBottleType() {

		return getOptionsJson().getInt("bottletype");
	}

	public int getFlag() {
		return flag;
	}

	public Boolean isHello() {
		return hello;
	}

	public int getId() {

		return id;
	}

	public int getMediaStatus() {
		return mediaStatus;
	}

	public String getMessage() {
		return message;
	}

	public List<JsonItem> getParts() {
		return JsonRecord.parseItems(getPartsOrDefault());
	}

	public MessageType getMessageType() {

		// Maps the utype option to a MessageType, and any other value gives Text; options are
		// parsed again for each comparison.
		if (getOptionsJson().getString("utype").equals("sharebook")) {
			return MessageType.VoiceBook;
		} else if (getOptionsJson().getString("utype").equals("picture")) {
			return MessageType.Picture;
		} else if (getOptionsJson().getString("utype").equals("audio")) {
			return MessageType.Audio;
		} else if (getOptionsJson().getString("utype").equals("video")) {
			return MessageType.Video;
		} else if (getOptionsJson().getString("utype").equals("qa")) {
			return MessageType.QA;
		} else if (getOptionsJson().getString("utype").equals("redpack")) {
			return MessageType.Redpack;
		} else {
			return MessageType.Text;
		}
	}

	public String getName() {
		return name;
	}

	public String getTipTail() {

		String result = "";
		if (getTag() == 5) {
			String[] values = getTip().split("\\|\\|");
			if (values.length > 1) {
				result = values[1];
			}
		}

		return result;
	}

	public String getOptions() {
		return options;
	}

	public JsonItem getOptionsJson() {
		// options is parsed again on every call, so a caller reading several keys pays for a parse
		// each time.
		return new JsonItem(getOptions());
	}

	public String getPartsOrDefault() {

		// Builds a single text part from message, quoted as a JSON string, and keeps it in parts
		// for later calls.
		if (TextUtils.isEmpty(parts)) {
			parts = "{'type':'text','text':" + JSONObject.quote(message) + "}";
		}

		return parts;
	}

	public String getQaTip() {
		return qaTip;
	}

	public String getRoom() {
		return getOptionsJson().getString("room");
	}

	public int getSex() {
		return sex;
	}

	public int getTipNumber() {

		int result = 0;
		if (getTag() == 5) {
			String[] values = getTip().split("\\|\\|");
			if (values.length > 2) {
				// 0 is passed to NumberParser as the fallback for the third field.
				result = NumberParser.parseInt(values[2], 0);
			}
		}

		return result;
	}

	public int getTag() {
		return tag;
	}

	public long getTime() {
		return time;
	}

	public String getTip() {
		return tip;
	}

	public int getTop() {
		return getOptionsJson().getInt("top");
	}

	/**
	 * 构造方法
	 */

	public ChatMessage(ChatRecord msg) {

		// Fields are copied in an order that matters: options are set before the message, so
		// parseOptions can merge into them. A failure after the time step is logged, and the
		// remaining fields keep their defaults.
		try {
			setId(msg.getId());
            // An unreadable sendtime (Date.parse throws) counts as received now, and the rest is
            // still read.
            long time = System.currentTimeMillis();
            try {
                time = Date.parse(msg.getSendTime());
            } catch (Exception e) {
                Logger.e("httpTask", e);
            }
            setTime(time);
			setTag(msg.getTagType());
			setUsername(msg.getTaName());
			setFlag(0);
			setName(msg.getName());
			setTip(msg.getTagMsg());
			setOptions(msg.getString("options"));
			setMessage(msg.getMsg());
			setSex(msg.getSex());
			setParts(msg.getString("parts"));

		} catch (Exception e) {
			Logger.e("httpTask", e);
		}
	}

	public ChatMessage(String username, String name, String msg, int sex,
			int roomID, int top) {

		// Builds an outgoing text message with flag 1. Options are set after the message, so any
		// opt= pairs in msg are replaced; roomID 2 and top 1 give {'room':'2','top':'1'}.
		setTime(System.currentTimeMillis());
		setMessage(msg);
		setType(0);
		setFlag(1);
		setUsername(username);
		setName(name);
		setSex(sex);
		setOptions("{'room':'" + roomID + "','top':'" + top + "'}");
		setParts("{'type':'text','text':" + JSONObject.quote(msg) + "}");
	}

	public ChatMessage(String username, String name, String msg) {

		// Same as the constructor above but without room or top; options keep any opt= pairs found
		// in msg, or stay "" if there are none.
		setTime(System.currentTimeMillis());
		setMessage(msg);
		setType(0);
		setFlag(1);
		setUsername(username);
		setName(name);
		setParts("{'type':'text','text':" + JSONObject.quote(msg) + "}");
	}

	/**
	 * Every pair compares equal, so a stable sort keeps the list in its current order.
	 */
	@Override
	public int compareTo(ChatMessage another) {
		return 0;
	}
}
