/*
 * Comparator for chat Message objects that sorts them by ascending timestamp; the ChatFragment
 * constructor argument is ignored.
 */
package app.chat.ui;

import com.jallenor.android.journalism.model.Message;
import com.jallenor.android.journalism.ui.ChatFragment;

import java.util.Comparator;

public class MessageComparator implements Comparator {
	public MessageComparator(ChatFragment fragment) {}

	/**
	 * Orders by timestamp; a negative result puts arg0 first.
	 */
	public int compare(Object arg0, Object arg1) {
		// The comparator is raw, so comparing anything that is not a Message throws
		// ClassCastException here.
		Message msg1 = (Message) arg0;
		Message msg2 = (Message) arg1;
		// Long.compare cannot overflow the way subtracting two timestamps could.
		return Long.compare(msg1.getTimestamp(), msg2.getTimestamp());
	}
}
