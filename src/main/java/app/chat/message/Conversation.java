/*
 * Moves conversation records between objects and the content providers for conversation lists,
 * conversation users, chat messages and contact maps. The save methods first load the stored rows
 * into a map, keyed by cid or by user name. They then call buildOperation to turn each object into
 * an insert, update or delete, and apply all operations in one applyBatch call. They return the
 * number of results, or 0 when the batch fails. buildOperation reports that no operation is needed
 * with ServiceException code 2, which the three save methods swallow while rethrowing any other
 * code. The Cursor constructors read rows back and leave fields at their defaults when optional
 * columns are missing.
 */
package app.chat.message;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.util.Pair;

import app.chat.message2.ChatUtils;
import app.exception.ServiceException;
import app.helpers.AppUtils;

import com.jallenor.android.journalism.provider.ChatMessageProvider;
import com.jallenor.android.journalism.provider.ContactsMapProvider;
import com.jallenor.android.journalism.provider.ConversationListProvider;
import com.jallenor.android.journalism.provider.ConversationUserListProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Conversation {
	public int rowId;
	public String name, cid, lastMessage = "", lastMessageId = "";
	public long lastMessageTime = 0;
	public boolean dirty = false;
	public int unreadCount, sortIndex, totalUsers, version = 0, adminLevel, readLevel, writeLevel = 1, archiveLevel, visibility, type;
	public long createdTime;
	public String refId, displayName, profileId, mobile, label, notes = "";
	public CallRecord extra;
	public int flags;
	public boolean pinned;

	/**
	 * Removes every user row stored for the given conversation id in a single delete.
	 */
	public static void deleteUsersByCid(Context context, String cid){
		context.getContentResolver().delete(ConversationUserListProvider.contentUri,
				"cid=?",
				new String[]{cid});
	}
	/**
	 * Existing user rows for this cid are indexed by user name, not by cid, as a pair of (row id,
	 * 0). Because that creation time is 0, buildOperation always rewrites crtime for users that
	 * already exist. Users with visibility 0 and no stored row are skipped. Any other
	 * ServiceException stops the method before anything is written.
	 */
	public static int saveUsers(Context context, List<Conversation> users, String cid) throws ServiceException {
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();;
		ContentResolver resolver = context.getContentResolver();
		HashMap<String, Pair> names = new HashMap<String, Pair>();
		try {
			// A query failure is ignored and keeps whatever was indexed so far, so users that were
			// not indexed are sent as inserts rather than updates.
			Cursor cursor = resolver.query(ConversationUserListProvider.contentUri, new String[] {"_id", "name"}, "cid=?", new String[] {cid}, null);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					names.put(cursor.getString(1), new Pair<Long, Long>(cursor.getLong(0), 0l));
				}
				cursor.close();
			}
		} catch (Exception ex) {
		}
		for (Conversation user : users) {
			try {
				// Passing false leaves the refid and type columns out of user rows.
				ops.add(user.buildOperation(ConversationUserListProvider.contentUri, names.get(user.name), false));
			} catch (ServiceException ex) {
				if (ex.errorCode != 2) {
					throw ex;
				}
			}
		}
		try {
			// The result count has one entry per applied operation. Remote or operation failures
			// are printed and end in the 0 below.
			return resolver.applyBatch(ConversationUserListProvider.authority, ops).length;
		} catch (RemoteException ex) {
			ex.printStackTrace();
		} catch (OperationApplicationException ex) {
			ex.printStackTrace();
		}
		return 0;
	}
	/**
	 * Works like saveOrUpdateList, and also deletes stored conversations that are absent from the
	 * new list. deleteFlag collects the cids of incoming groups that already had a stored row.
	 * Example: stored {a, b, c} and incoming [a, b] give deleteFlag {a, b}, so c is deleted.
	 */
	public static int saveOrUpdateAll(Context context, List<Conversation> groups) throws ServiceException {
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		ContentResolver resolver = context.getContentResolver();
		HashMap<String, Pair> cids = loadCidIndex(resolver);
		HashMap<String, String> deleteFlag = new HashMap<String, String>();
		for (Conversation group : groups) {
			try {
				// The flag is recorded before buildOperation runs, so a hidden group with a stored
				// row is kept out of the direct delete below. Its own delete operation still goes
				// into the batch.
				Pair record = cids.get(group.cid);
				if (record != null)
					deleteFlag.put(group.cid, record.first.toString());
				ops.add(group.buildOperation(ConversationListProvider.contentUri, record, true));
			} catch (ServiceException ex) {
				if (ex.errorCode != 2) {
					throw ex;
				}
			}
			catch (Exception e){
				AppUtils.logErrorTag(e, AppUtils.newBuilderWith("bulkSaveOrUpdateList: 1 "), "ConvListModel");
			}
		}
		try {
			// stored conversations missing from the new list are removed
			if(deleteFlag.size() > 0 && groups.size() > 1 ){
				for (Map.Entry<String, Pair> e : cids.entrySet()) {
					if (deleteFlag.get(e.getKey()) == null){
						// These deletes go straight to the resolver, outside the batch, so they
						// take effect even if the batch later fails.
						int deleteLocation = context.getContentResolver().delete(
								ConversationListProvider.contentUri,
								"cid=?",
								new String[]{e.getKey().toString()});
						ChatUtils.logByLevel(ChatUtils.LogLevel.DEBUG, "deleteFlag", e.getKey() + " | " + deleteLocation);
					}
					ChatUtils.logByLevel(ChatUtils.LogLevel.DEBUG, "iterator", e.getKey() + " | " + e.getValue() + " | " + e.hashCode() + " | " + deleteFlag.get(e.getKey()));
				}

			}
		} catch (Exception ex) {
			AppUtils.logErrorTag(ex, AppUtils.newBuilderWith("bulkSaveOrUpdateList: 2 "), "ConvListModel");
		}
		try {
			return resolver.applyBatch(ConversationListProvider.authority, ops).length;
		} catch (RemoteException ex) {
			ex.printStackTrace();
		} catch (OperationApplicationException ex) {
			ex.printStackTrace();
		} catch (Exception ex){
			AppUtils.logErrorTag(ex, AppUtils.newBuilderWith("bulkSaveOrUpdateList: 3 "), "ConvListModel");
		}
		return 0;
	}
	/**
	 * Inserts new conversations and updates stored ones by cid in one batch, without deleting any
	 * stored conversation. Hidden conversations that are already stored become deletes through
	 * buildOperation.
	 */
	public static int saveOrUpdateList(Context context, List<Conversation> groups) throws ServiceException {
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		ContentResolver resolver = context.getContentResolver();
		HashMap<String, Pair> cids = loadCidIndex(resolver);
		HashMap<String, String> deleteFlag = new HashMap<String, String>();
		for (Conversation group : groups) {
			try {
				Pair record = cids.get(group.cid);
				if (record != null)
					deleteFlag.put(group.cid, record.first.toString());
				ops.add(group.buildOperation(ConversationListProvider.contentUri, record, true));
			} catch (ServiceException ex) {
				if (ex.errorCode != 2) {
					throw ex;
				}
			}
			catch (Exception e){
				AppUtils.logErrorTag(e, AppUtils.newBuilderWith("bulkSaveOrUpdateList: 1 "), "ConvListModel");
			}
		}
		try {
			return resolver.applyBatch(ConversationListProvider.authority, ops).length;
		} catch (RemoteException ex) {
			ex.printStackTrace();
		} catch (OperationApplicationException ex) {
			ex.printStackTrace();
		} catch (Exception ex){
			AppUtils.logErrorTag(ex, AppUtils.newBuilderWith("bulkSaveOrUpdateList: 3 "), "ConvListModel");
		}
		return 0;
	}
	/**
	 * Maps each stored conversation's cid to a pair of (row id, crtime). When two rows share a
	 * cid, the later row read wins. A failed query is ignored and returns a partial or empty map,
	 * so callers then treat those conversations as new.
	 */
	public static HashMap<String, Pair> loadCidIndex(ContentResolver resolver) {
		HashMap<String, Pair> names = new HashMap<String, Pair>();
		try {
			Cursor cursor = resolver.query(ConversationListProvider.contentUri, new String[] {"_id", "cid", "crtime"}, null, null, null);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					names.put(cursor.getString(1), new Pair<Long, Long>(cursor.getLong(0), cursor.getLong(2)));
				}
				cursor.close();
			}
		} catch (Exception ex) {
		}
		return names;
	}
	/**
	 * The record argument is the (row id, stored crtime) pair for this object, or null if no row
	 * is stored. Visibility 0 turns a stored row into a delete by row id. With no stored row, it
	 * throws ServiceException 2. Any other visibility builds the values, then makes an update of
	 * the stored row or an insert.
	 */
	public final ContentProviderOperation buildOperation(Uri contentUri, Pair record, boolean shouldUpdateRefId) throws ServiceException {
		ContentProviderOperation.Builder opBuilder = null;
		ContentValues values = new ContentValues();
		if (visibility == 0) {
			if (record != null)
				opBuilder = ContentProviderOperation.newDelete(ContentUris.withAppendedId(contentUri, ((Long) record.first).longValue()));
		} else {
			values.put("name", name);
			values.put("cid", cid);
			// Unread is only written when positive, so an update with a count of 0 leaves the
			// stored count unchanged.
			if (unreadCount > 0)
				values.put("unread", unreadCount);
			values.put("read", readLevel);
			values.put("write", writeLevel);
			values.put("admin", adminLevel);
			values.put("archive", archiveLevel);
			values.put("visible", visibility);
			// User rows get profile columns, while rows for any other URI get the last-message
			// columns and the user total.
			if (contentUri.equals(ConversationUserListProvider.contentUri)) {
				values.put("dispname", displayName);
				values.put("profileid", profileId);
				values.put("mobile", mobile);
			} else {
				values.put("lstmessage", lastMessage);
				values.put("last_message_id", lastMessageId);
				values.put("lstmessagetime", lastMessageTime);
				values.put("total_user", totalUsers);
			}
			long time = 0;
			// A second value that is not a Long is caught as ClassCastException and leaves time at
			// 0, which forces crtime to be written.
			if (record != null) {
				try {
					time = (Long) record.second;
				} catch (ClassCastException cce) {
				}
			}
			// crtime only moves forward. Example: stored 1000 with createdTime 500 keeps 1000, but
			// createdTime 2000 writes 2000. A stored 0 always takes the new value.
			if (time == 0 || time < createdTime) {
				values.put("crtime", createdTime);
			}
			if (shouldUpdateRefId) {
				values.put("refid", refId);
				values.put("type", type);
			}
			if (record == null) {
				opBuilder = ContentProviderOperation.newInsert(contentUri);
				opBuilder.withValues(values);
			} else {
				opBuilder = ContentProviderOperation.newUpdate(ContentUris.withAppendedId(contentUri, (Long) record.first));
				opBuilder.withValues(values);
			}
		}
		// a hidden conversation without a stored row needs no operation
		if (opBuilder == null)
			throw new ServiceException(2);
		return opBuilder.build();
	}
	/**
	 * Removes a conversation's user rows, its list row and its messages, all matched by the same
	 * id. For ids containing "_1_1_", it also sets convid to null in contact map rows that point
	 * at this conversation.
	 */
	public static void deleteConversation(Context context, String id) {
		ContentResolver cr = context.getContentResolver();
		cr.delete(ConversationUserListProvider.contentUri, "cid=?", new String[] { id });
		cr.delete(ConversationListProvider.contentUri, "cid=?", new String[] { id });
		cr.delete(ChatMessageProvider.contentUri, "convid=?", new String[] { id });
		if(id.contains("_1_1_")){
			ContentValues cv = new ContentValues();
			cv.putNull("convid");
			cr.update(ContactsMapProvider.contentUri, cv, "convid=?", new String[] { id });
		}
	}
	/**
	 * Updates only the level columns, visibility, cid and crtime (which only moves forward) of
	 * conversations that are already stored. Unknown cids are skipped, so this method never
	 * inserts a row.
	 */
	public static int updateFlags(Context context, List<Conversation> conversations) {
		ArrayList<ContentProviderOperation> operationArrayList = new ArrayList<ContentProviderOperation>();
		ContentResolver resolver = context.getContentResolver();
		HashMap<String, Pair> cids = loadCidIndex(resolver);
		ContentValues values = new ContentValues();
		for (Conversation group : conversations) {
			if (cids.get(group.cid) == null) continue;
			// The shared values object is cleared on each pass so that a crtime put for one
			// conversation does not carry over to the next.
			values.clear();
			values.put("read", group.readLevel);
			values.put("write", group.writeLevel);
			values.put("admin", group.adminLevel);
			values.put("archive", group.archiveLevel);
			values.put("visible", group.visibility);
			long time = 0;
			try {
				if(cids.get(group.cid) != null)
				time = (Long) cids.get(group.cid).second;
			} catch (ClassCastException cce) {
			}
			if (time == 0 || time < group.createdTime) {
				values.put("crtime", group.createdTime);
			}
			values.put("cid", group.cid);
			ContentProviderOperation.Builder opBuilder = ContentProviderOperation.newUpdate(ContentUris.withAppendedId(ConversationListProvider.contentUri, (Long) cids.get(group.cid).first));
			opBuilder.withValues(values);
			operationArrayList.add(opBuilder.build());
		}
		try {
			return resolver.applyBatch(ConversationListProvider.authority, operationArrayList).length;
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (OperationApplicationException e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * Rewrites only the name, plus cid, of conversations already stored, looked up by cid. Unknown
	 * cids are skipped and nothing is inserted.
	 */
	public static int updateNames(Context context, List<Conversation> conversations) throws ServiceException {
		ArrayList<ContentProviderOperation> operationArrayList = new ArrayList<ContentProviderOperation>();
		ContentResolver resolver = context.getContentResolver();
		HashMap<String, Pair> cids = loadCidIndex(resolver);
		ContentValues values = new ContentValues();
		for (Conversation group : conversations) {
			if (cids.get(group.cid) == null) continue;
			values.put("name", group.name);
			values.put("cid", group.cid);
			ContentProviderOperation.Builder opBuilder = ContentProviderOperation.newUpdate(ContentUris.withAppendedId(ConversationListProvider.contentUri, (Long) cids.get(group.cid).first));
			opBuilder.withValues(values);
			operationArrayList.add(opBuilder.build());
		}
		try {
			return resolver.applyBatch(ConversationListProvider.authority, operationArrayList).length;
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (OperationApplicationException e) {
			e.printStackTrace();
		}
		return 0;
	}
	/**
	 * Returns the type column of the first row with this cid, or 0 when none is found. On an empty
	 * cursor, moveToFirst fails and getInt throws. That exception is logged, and type stays 0.
	 */
	public static int getConversationType(ContentResolver resolver, String cid) {
		int type = 0;
		Cursor cursor = null;
		try {
			cursor = resolver.query(ConversationListProvider.contentUri, new String[] {"_id", "cid", "type"}, "cid=?", new String[] {cid}, null);
			if (cursor != null) {
				cursor.moveToFirst();
				type = cursor.getInt(cursor.getColumnIndex("type"));
				cursor.close();
			}
		} catch (Exception ex) {
			ChatUtils.logByLevel(ChatUtils.LogLevel.ERROR, "ConvListMod", "getConvType - " + ex.getLocalizedMessage());
		} finally {
			if (cursor != null)
				if (!cursor.isClosed())
					cursor.close();
		}
		return type;
	}

	public void setName(String name) {
		this.name = name;
	}
	public void setType(int type) {
		this.type = type;
	}

	public void setUnreadCount(int unreadCount) {
		this.unreadCount = unreadCount;
	}
	public void setCid(String cid) {
		this.cid = cid;
	}
	public void setVisibility(int visibility) {
		this.visibility = visibility;
	}
	public void setWriteLevel(int writeLevel) {
		this.writeLevel = writeLevel;
	}
	public void setAdminLevel(int adminLevel) {
		this.adminLevel = adminLevel;
	}
	public void setArchiveLevel(int archiveLevel) {
		this.archiveLevel = archiveLevel;
	}
	public void setSortIndex(int sortIndex) {
		this.sortIndex = sortIndex;
	}
	public void setRefId(String refId) {
		this.refId = refId;
	}
	/**
	 * The cursor must sit on a row. The ten core columns are read without a guard and must be
	 * present. Each later column is wrapped on its own, so when one is missing the field keeps its
	 * initializer value. In the last block, though, a missing dispname also skips profileid and
	 * mobile.
	 */
	public Conversation(Cursor cursor) {
		this.rowId = cursor.getInt(cursor.getColumnIndex("_id"));
		this.name = cursor.getString(cursor.getColumnIndex("name"));
		this.cid = cursor.getString(cursor.getColumnIndex("cid"));
		this.unreadCount = cursor.getInt(cursor.getColumnIndex("unread"));
		this.readLevel = cursor.getInt(cursor.getColumnIndex("read"));
		this.writeLevel = cursor.getInt(cursor.getColumnIndex("write"));
		this.adminLevel = cursor.getInt(cursor.getColumnIndex("admin"));
		this.archiveLevel = cursor.getInt(cursor.getColumnIndex("archive"));
		this.visibility = cursor.getInt(cursor.getColumnIndex("visible"));
		this.createdTime = cursor.getLong(cursor.getColumnIndex("crtime"));
		try {
			this.lastMessage = cursor.getString(cursor.getColumnIndex("lstmessage"));
		} catch (Exception ex) {
		}
		try {
			this.lastMessageId = cursor.getString(cursor.getColumnIndex("last_message_id"));
		} catch (Exception ex) {
		}
		try {
			this.lastMessageTime = cursor.getLong(cursor.getColumnIndex("lstmessagetime"));
		} catch (Exception ex) {
		}
		try {
			cursor.getInt(cursor.getColumnIndex("hasmore"));
		} catch (Exception ex) {
		}
		try {
			this.refId = cursor.getString(cursor.getColumnIndex("refid"));
		} catch (Exception ex) {
		}
		try {
			this.type = cursor.getInt(cursor.getColumnIndex("type"));
		} catch (Exception ex) {
		}
		try {
			cursor.getInt(cursor.getColumnIndex("sub_status"));
		} catch (Exception ex) {
		}
		try {
			this.displayName = cursor.getString(cursor.getColumnIndex("dispname"));
			this.profileId = cursor.getString(cursor.getColumnIndex("profileid"));
			this.mobile = cursor.getString(cursor.getColumnIndex("mobile"));
		} catch (Exception ex) {
		}
	}
	/**
	 * Only a flag of 1720 reads the row; it reads the listed columns without a guard and tolerates
	 * a missing refid or type. Any other flag returns an object holding only the field
	 * initializers.
	 */
	public Conversation(Cursor cursor, int flag) {
		if (flag == 1720) {
			this.name = cursor.getString(cursor.getColumnIndex("name"));
			this.cid = cursor.getString(cursor.getColumnIndex("cid"));
			this.adminLevel = cursor.getInt(cursor.getColumnIndex("admin"));
			this.writeLevel = cursor.getInt(cursor.getColumnIndex("write"));
			this.unreadCount = cursor.getInt(cursor.getColumnIndex("unread"));
			this.createdTime = cursor.getLong(cursor.getColumnIndex("crtime"));
			this.lastMessageTime = cursor.getLong(cursor.getColumnIndex("lstmessagetime"));
			this.lastMessage = cursor.getString(cursor.getColumnIndex("lstmessage"));
			this.lastMessageId = cursor.getString(cursor.getColumnIndex("last_message_id"));
			ChatUtils.logByLevel(ChatUtils.LogLevel.DEBUG, "convName", name + " | " + lastMessage + " | " + cursor.getInt(cursor.getColumnIndex("lstmessagetime")) + " created time " + createdTime);
			try {
				this.refId = cursor.getString(cursor.getColumnIndex("refid"));
			} catch (Exception ex) {
			}
			try {
				this.type = cursor.getInt(cursor.getColumnIndex("type"));
			} catch (Exception ex) {
			}

		}
	}
	public void setCreatedTime(long createdTime2) {
		this.createdTime = createdTime2;
	}
	/**
	 * Defaults give full read, write and archive levels and visibility 1. As a result, a new
	 * object passed to buildOperation is inserted or updated rather than deleted.
	 */
	public Conversation() {
		adminLevel = 0;
		readLevel = 1;
		writeLevel = 1;
		unreadCount = 0;
		archiveLevel = 1;
		visibility = 1;
		this.refId = "";
		this.type = 0;
	}
	/**
	 * Builds a conversation from the first row matching cid. It returns null when the cursor is
	 * null or when reading fails. For example, when no row matches, reading the empty cursor
	 * throws, and that exception is logged.
	 */
	public static Conversation getConversationByCid(ContentResolver resolver, String cid) {
		Conversation conversation = null;
		try {
			Cursor cursor = resolver.query(ConversationListProvider.contentUri, null, "cid=?", new String[] { cid }, null);
			if (cursor != null) {
				cursor.moveToFirst();
				conversation = new Conversation(cursor);
				cursor.close();
			}
		} catch (Exception ex) {
			AppUtils.logErrorToSinkVoid(ex, AppUtils.newBuilderWith("getConversationByCid - "), ChatUtils.LogLevel.ERROR, "ConvListMod");
		}
		return conversation;
	}
}
