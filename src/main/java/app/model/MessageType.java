/*
 * Kinds of chat message content; ChatMessage.getMessageType maps the utype option to some of them.
 */
package app.model;

public enum MessageType {

	Text, Face, Picture, Audio, VoiceBook, Other_type, ToText, ToMore, QA, Redpack, Video, VideoCover
}
