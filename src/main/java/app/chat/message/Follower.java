/*
 * Saves follower records to the follower list content provider and reads them back. saveFollowers
 * indexes stored rows by follower id, then asks toOperation for an update of the matched row or an
 * insert for an unknown id. It applies all operations in one batch and returns the count. The
 * Cursor constructor reads a row using the same column names that toOperation writes.
 */
package app.chat.message;

import app.exception.ServiceException;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;

import com.jallenor.android.journalism.provider.FollowerListProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Follower {
	public String followerName, followerId, followerEmail, followerCity, followerStatus;
	public int followerCount, followerColor;
	public String followerNameLink, followerImageName;
			
	/**
	 * A null rowId gives an insert; any other value updates that row. All nine columns are written
	 * every time, so a null field overwrites the stored value with null.
	 */
	public final ContentProviderOperation toOperation(Long rowId) {
		final ContentValues values = new ContentValues();
		ContentProviderOperation.Builder opBuilder = null;
			values.put("followername", followerName);
			values.put("followerid", followerId);
			values.put("followeremail", followerEmail);
			values.put("followername_link", followerNameLink);
			values.put("followercity", followerCity);
			values.put("followercount", followerCount);
			values.put("followerstatus", followerStatus);
			values.put("followercolor", followerColor);
			values.put("followerimagename", followerImageName);
			if (rowId == null){
			opBuilder = ContentProviderOperation.newInsert(FollowerListProvider.contentUri);
			opBuilder.withValues(values);
			}
			else {
				opBuilder = ContentProviderOperation.newUpdate(ContentUris.withAppendedId(FollowerListProvider.contentUri, rowId));
				opBuilder.withValues(values);
			}

		return opBuilder.build();
	}
	
	public static int saveFollowers(Context context, List<Follower> followers) throws ServiceException {
		final ArrayList<ContentProviderOperation> opList = new ArrayList<ContentProviderOperation>();
		ContentResolver resolver = context.getContentResolver();
		// Maps follower id to row id. When stored rows share a follower id, the last one read is
		// the one updated.
		HashMap<String,Long> borrows = new HashMap<String,Long>();
		try{
		// A failed query is ignored, so the followers that were not indexed are inserted as new
		// rows.
		Cursor cursor = resolver.query(FollowerListProvider.contentUri, new String[]{"_id", "followerid"}, null , null, null);
		if(cursor != null){
			while(cursor.moveToNext()){
				borrows.put(cursor.getString(1), cursor.getLong(0));
			}
			cursor.close();
		}
		}
		catch(Exception e){} 
		// Two followers with the same id in the input both update the same stored row, or both
		// insert when the id is not yet stored.
		for (Follower borrow : followers) {
			if(borrows.containsKey(borrow.followerId))
			opList.add(borrow.toOperation(borrows.get(borrow.followerId)));
			else
				opList.add(borrow.toOperation(null));
		}
		int rowsAffected = 0;
		try {
			// Returns one count per applied operation. Remote or operation failures are printed,
			// and 0 is returned.
			rowsAffected = resolver.applyBatch(FollowerListProvider.authority, opList).length;
		} catch (RemoteException re) {
			re.printStackTrace();
		} catch (OperationApplicationException oae) {
			oae.printStackTrace();
		}
		return rowsAffected;

	}
	public Follower() {
	}
	/**
	 * Every named column must exist in the cursor, and the cursor must sit on a row.
	 */
	public Follower(Cursor cursor) {
		this.followerName = cursor.getString(cursor.getColumnIndex("followername"));
		this.followerId = cursor.getString(cursor.getColumnIndex("followerid"));
		this.followerEmail = cursor.getString(cursor.getColumnIndex("followeremail"));
		this.followerCity = cursor.getString(cursor.getColumnIndex("followercity"));
		this.followerNameLink = cursor.getString(cursor.getColumnIndex("followername_link"));
		this.followerCount = cursor.getInt(cursor.getColumnIndex("followercount"));
		this.followerColor = cursor.getInt(cursor.getColumnIndex("followercolor"));
		this.followerStatus = cursor.getString(cursor.getColumnIndex("followerstatus"));
		this.followerImageName = cursor.getString(cursor.getColumnIndex("followerimagename"));
		cursor.getInt(cursor.getColumnIndex("_id"));
	}
	public String getFollowerName() {
		return followerName;
	}
	
}
