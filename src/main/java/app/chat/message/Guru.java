/*
 * Holds a guru entry with its topic, section and article details. replaceBySection deletes one
 * section's stored rows and then inserts the given values in a single batch. The Cursor
 * constructor reads those rows back by column name.
 */
package app.chat.message;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;

import com.jallenor.android.journalism.provider.GuruProvider;

import java.util.ArrayList;

public class Guru {
	public String guruName, profileId, imageUrl, topicsImageUrl,topicName, sectionTitle, articleTitle,articleImage, articleUrl;
	public String topicId;
	public long followerCount;

	public long getFollowerCount() {
		return followerCount;
	}

	public Guru() {
		
	}

	/**
	 * Deletion runs directly, before the batch, so a failed batch leaves the section empty. Each
	 * ContentValues is inserted as given. Only rows whose sectionId column equals the argument are
	 * deleted, so the inserted values need that column to be removed on the next replacement. The
	 * method returns the number of inserts applied, or 0 on failure.
	 */
	public static int replaceBySection(Context context, final ArrayList<ContentValues> gurus, int sectionId) {
		final ArrayList<ContentProviderOperation> opList = new ArrayList<ContentProviderOperation>();
		ContentResolver resolver = context.getContentResolver();
		context.getContentResolver().delete(GuruProvider.contentUri, "sectionId=?", new String[] {String.valueOf(sectionId)});
		for (ContentValues guru : gurus) {
			ContentProviderOperation.Builder opBuilder = null;
			opBuilder = ContentProviderOperation.newInsert(GuruProvider.contentUri);
			opBuilder.withValues(guru);
			opList.add(opBuilder.build());
		}
		int rowsAffected = 0;
		try {
			rowsAffected = resolver.applyBatch(GuruProvider.authority, opList).length;
		} catch (RemoteException re) {
			re.printStackTrace();
		} catch (OperationApplicationException oae) {
			oae.printStackTrace();
		}
		return rowsAffected;
	}
	
	/**
	 * Two gurus are equal when both the name and the topic id match. A null guruName or topicId in
	 * this object throws. Non-Guru arguments fall back to identity.
	 */
	@Override
	public boolean equals(Object o){
		if(o instanceof Guru) {
			Guru anotherGuru = (Guru) o;
		return	this.guruName.equals(anotherGuru.guruName) && this.topicId.equals(anotherGuru.topicId);
		}
		return super.equals(o);
	}
	
	/**
	 * The cursor must sit on a row that has every named column. The topicUrl and sectionId values
	 * are read but not kept.
	 */
	public Guru(Cursor cursor) {
		this.guruName = cursor.getString(cursor.getColumnIndex("guruName"));
		this.topicName = cursor.getString(cursor.getColumnIndex("guruTopicName"));
		this.profileId = cursor.getString(cursor.getColumnIndex("guruProfileId"));
		this.imageUrl = cursor.getString(cursor.getColumnIndex("guruImageUrl"));
		this.topicsImageUrl = cursor.getString(cursor.getColumnIndex("topicsImageUrl"));
		cursor.getString(cursor.getColumnIndex("topicUrl"));
		this.topicId = cursor.getString(cursor.getColumnIndex("topicId"));
		cursor.getInt(cursor.getColumnIndex("sectionId"));
		this.sectionTitle = cursor.getString(cursor.getColumnIndex("sectionTitle"));
		this.followerCount = cursor.getLong(cursor.getColumnIndex("followerCount"));
		this.articleTitle = cursor.getString(cursor.getColumnIndex("articleTitle"));
		this.articleImage = cursor.getString(cursor.getColumnIndex("articleImage"));
		this.articleUrl = cursor.getString(cursor.getColumnIndex("articleUrl"));
	}

}
