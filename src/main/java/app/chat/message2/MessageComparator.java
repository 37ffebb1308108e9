/*
 * Orders messages by ascending timestamp and breaks ties by trimmed title. A null message, equal
 * titles or a null title (whose string form is "null") gives 0. Example: with equal times, titles
 * " b" and "a" return 1.
 */
package app.chat.message2;

import com.jallenor.android.journalism.model.Message;

import java.util.Comparator;

public class MessageComparator implements Comparator<Message> {


	@Override
	public int compare(Message lhs, Message rhs) {
		if(lhs != null && rhs != null) {
			if(lhs.getTimestamp() == rhs.getTimestamp()) {
				String toComp1 = String.valueOf(lhs.getTitle()).trim();
				String toComp2 = String.valueOf(rhs.getTitle()).trim();
				if(toComp1.equals(toComp2) || "null".equals(toComp1) || "null".equals(toComp2))
					return 0;
				return  toComp1.compareTo(toComp2) < 0 ? -1 : 1;
			}
			else
				return Long.compare(lhs.getTimestamp(), rhs.getTimestamp());
		}
		else
			return 0;
	}

}
