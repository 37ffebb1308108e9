/*
 * Saves per-recipient delivery and read statuses for group chat messages through the group chat
 * status provider. Each UserInfo is matched on conversation, message and recipient ids: an
 * existing row is updated, otherwise a new row is inserted. As a result, sending the same item
 * again updates its row rather than adding a second one.
 */
package app.chat.message2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import app.chat.message.UserInfo;

import com.jallenor.android.journalism.provider.GroupChatMessageStatusProvider;

import java.util.Collection;

public class MessageStatusWriter {

	public Context context;
	public MessageStatusWriter(Context context) {
		this.context = context;
	}

	public void saveMessageStatuses(Collection<UserInfo> statuses) {

		if (statuses != null) {
			for (UserInfo status : statuses) {
				// UserInfo serves as a status record. Title is the conversation id, subtitle the
				// message id and imageUrl the recipient id. Below, url holds the display name,
				// flagA and flagB the received and read states, and count and total their times.
				String cid = status.title;
				String msgId = status.subtitle;
				String prcId = status.imageUrl;
				boolean exists = false;
				String[] projection = new String[] { "cid" };				
				String selection = "cid=? AND msgId=? AND prcId=?";
				String[] selArgs = new String[] { cid, msgId, prcId };
				// The query only decides between update and insert; the cursor is closed at once,
				// and any count above zero means the row exists.
				Cursor c = context.getContentResolver().query(GroupChatMessageStatusProvider.contentUri, projection,
						selection, selArgs, null);
				if ( c != null && c.getCount() > 0) {
					exists = true;
				}
				if (c != null) {
					c.close();
				}
				// An update leaves dispName as it was first inserted; only the four status columns
				// change.
				if (exists) {
					ContentValues values = new ContentValues();
					values.put("received_status", status.getFlagA());
					values.put("received_time", status.getCount());
					values.put("read_status", status.getFlagB());
					values.put("read_time", status.getTotal());
					
					context.getContentResolver().update(GroupChatMessageStatusProvider.contentUri, 
							values,
							"cid=? AND msgId=? AND prcId=?", new String[]{status.title, status.subtitle, status.imageUrl});
					
				} else {
					ContentValues values = new ContentValues();
					values.put("cid", status.title);
					values.put("msgId", status.subtitle);
					values.put("prcId", status.imageUrl);
					values.put("dispName", status.url);
					values.put("received_status", status.getFlagA());
					values.put("received_time", status.getCount());
					values.put("read_status", status.getFlagB());
					values.put("read_time", status.getTotal());
				
					context.getContentResolver().insert(GroupChatMessageStatusProvider.contentUri, values);
				}

			}
		}

	}


}
