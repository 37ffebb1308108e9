/*
 * Holds one message as public fields, created through MessageBuilder or restored from a Parcel.
 * The builder copies its fields one for one in build(), and the getters and setters read and write
 * the fields directly. writeToParcel and the Parcel constructor must list the same values in the
 * same order.
 */
package com.jallenor.android.journalism.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Message record that can be passed in a Parcel. Only a subset of its fields survives parceling
 * (see writeToParcel).
 * <p/>
 * A chat message (a conversationmessages row) is held in these fields: title = messageid,
 * messageId = mtext, threadId = senderName, displayName = sender, date = convid, status = 1 when
 * sent by the signed-in user, priority = attachment flag, subject = attachment_type, recipient =
 * attachment_name, sender = attachment_path, body = local_attachment_path, timestampSeconds =
 * time, offset = playback/download progress, rank = retry_count, read = sent (send_status "Y"),
 * hidden = sending not applicable ("NA"), pinned = received_status, archived = read_status,
 * count = starred, note = replymsgid, attachmentUrl = url, attachmentType = url_title,
 * attachmentName = url_image, time = conversation name and label = the conversation's keep_alive
 * (starred list).
 */
public class Message implements Parcelable {

	public String title;
	public String threadId;
	public int type;
	public String sender;
	public String recipient;
	public String subject;
	public String snippet;
	public int kind;
	/**
	 * Starts empty rather than null, but a Message from build() gets the builder's body, which is
	 * null unless set.
	 */
	public String body = "";
	public String messageId;
	public int status;
	public int priority;
	public boolean read = false;
	public int count;
	public int unreadCount;
	public int retryCount = 0;
	public long timestampSeconds;
	public String date;
	public String time;
	public String displayName;
	public int offset = 0;

    public int position = 0;
    /**
     * Flag strings use "Y" and "N"; pinned and archived start as "N" and visible as "Y", and the
     * builder carries the same defaults.
     */
    public String pinned = "N";
    public String archived = "N";
    public String visible = "Y";
	public int rank;
	public String note = "";
	public boolean hidden = false;

	public String label = "";
	public String attachmentUrl;
	public String attachmentType;
	public String attachmentName;

	/**
	 * build() assigns every builder field, so builder defaults win: body and note default to null
	 * here and replace the empty strings a Message starts with. Fields the builder lacks
	 * (unreadCount, retryCount, position) stay 0 on the result.
	 */
	public static class MessageBuilder {

		/**
		 * Fixed at construction; every other field is assigned directly before build().
		 */
		public final int type;
		public String threadId;
		public String messageId;
		public String subject;
		public String snippet;
		public String title;
		public int kind;
		public String sender;
		public String recipient;
		public String body;
		public boolean read = false;
		public int status;
		public int priority;
		public int count;
		public int offset = 0;
		public int rank;
		public long timestampSeconds;
		public String pinned = "N";
        public String archived = "N";
        public String visible = "Y";
        public String displayName;
		public String note;
		public String date;
		public String time;
		public boolean hidden = false;
		public String label = "";
		public String attachmentUrl;
		public String attachmentType;
		public String attachmentName;

		public MessageBuilder(int type) {
			this.type = type;
		}

		public Message build() {
			Message message = new Message();
			message.type = type;
			message.threadId = threadId;
			message.messageId = messageId;
			message.status = status;
			message.priority = priority;
			message.recipient = recipient;
			message.sender = sender;
			message.snippet = snippet;
			message.subject = subject;
			message.title = title;
			message.kind = kind;
			message.body = body;
			message.read = read;
			message.timestampSeconds = timestampSeconds;
			message.offset = offset;
			message.rank = rank;
			message.pinned = pinned;
			message.archived = archived;
			message.visible = visible;
			message.displayName = displayName;
			message.count = count;
			message.note = note;
			message.date = date;
			message.time = time;
			message.hidden = hidden;
			message.label = label;
			message.attachmentUrl = attachmentUrl;
			message.attachmentType = attachmentType;
			message.attachmentName = attachmentName;
			return message;
		}
	}

	public int getCount() {
		return count;
	}

	public int getType() {
		return type;
	}

	public String getAttachmentUrl() {
		return attachmentUrl;
	}

	public String getAttachmentName() {
		return attachmentName;
	}

	public String getAttachmentType(){
		return attachmentType;
	}

	public String getThreadId() {
		return threadId;
	}

	public String getVisible() {
		return visible;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setArchived(String archived) {
		this.archived = archived;
	}

    public void setPinned(String pinned) {
        this.pinned = pinned;
    }

    public String getRecipient() {
		return recipient;
	}

	public int getPriority() {
		return priority;
	}

	/**
	 * Converts the stored seconds to milliseconds in long arithmetic, e.g. 90 gives 90000.
	 */
	public long getTimestamp() {
		return timestampSeconds * 1000;
	}

	public String getDate() {
		return date;
	}

	public String getTime() {
		return time;
	}

	public String getDisplayName() {
		return displayName;
	}

	public boolean isHidden() {
		return hidden;
	}

	public int getStatus() {
		return status;
	}

	public int getUnreadCount() {
		return unreadCount;
	}

	public String getLabel() {
		return label;
	}

	public String getBody() {
		return body;
	}

	public String getMessageId() {
		return messageId;
	}

	public String getTitle() {
		return title;
	}

	public int getPosition() {
		return position;
	}

	public int getRetryCount() {
		return retryCount;
	}

	public String getArchived() {
		return archived;
	}

	public String getPinned() {
		return pinned;
	}

	public String getNote() {
		return note;
	}

	public int getRank() {
		return rank;
	}

	public int getOffset() {
		return offset;
	}

	public boolean isRead() {
		return read;
	}

	/**
	 * Reads 17 values in exactly the order writeToParcel writes them, and a change on one side
	 * must be mirrored on the other. Fields not read keep their initializers: read is false,
	 * pinned and archived "N", visible "Y", retryCount 0, date and time null, and label and note
	 * empty.
	 */
	public Message(Parcel in) {
		messageId = in.readString();
		threadId = in.readString();
		type = in.readInt();
		status = in.readInt();
		priority = in.readInt();
		sender = in.readString();
		recipient = in.readString();
		subject = in.readString();
		snippet = in.readString();
		title = in.readString();
		body = in.readString();
		kind = in.readInt();
		attachmentUrl = in.readString();
		attachmentType = in.readString();
		attachmentName = in.readString();
		count = in.readInt();
		unreadCount = in.readInt();
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	public void setRead(boolean read) {
		this.read = read;
	}

	public void setRetryCount(int retryCount) {
		this.retryCount = retryCount;
	}

	public void setVisible(String visible) {
		this.visible = visible;
	}

	public void setCount(int count){
		this.count = count;
	}

	public void setUnreadCount(int unreadCount){
		this.unreadCount = unreadCount;
	}

	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}

	public void setRank(int rank) {
		this.rank = rank;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	public Message() {
	}

	public String getSubject() {
		return subject;
	}

	public String getSender() {
		return sender;
	}

	@Override
	public String toString() {
		// Joins title, messageId, priority, sender and body with " = ", and null fields print as
		// "null".
		return title + " = " + messageId + " = " + priority + " = " + sender + " = " + body;
	}

	/**
	 * No file descriptors are written, so 0.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Writes strings and ints interleaved in a fixed order that Message(Parcel) reads back value
	 * for value.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(messageId);
		dest.writeString(threadId);
		dest.writeInt(type);
		dest.writeInt(status);
		dest.writeInt(priority);
		dest.writeString(sender);
		dest.writeString(recipient);
		dest.writeString(subject);
		dest.writeString(snippet);
		dest.writeString(title);
		dest.writeString(body);
		dest.writeInt(kind);
		dest.writeString(attachmentUrl);
		dest.writeString(attachmentType);
		dest.writeString(attachmentName);
		dest.writeInt(count);
		dest.writeInt(unreadCount);
	}

	/**
	 * Required by Parcelable; createFromParcel goes through the public Parcel constructor.
	 */
	public static final Parcelable.Creator<Message> CREATOR = new Parcelable.Creator<Message>() {
		public Message createFromParcel(Parcel in) {
			return new Message(in);
		}

		public Message[] newArray(int size) {
			return new Message[size];
		}
	};
}
