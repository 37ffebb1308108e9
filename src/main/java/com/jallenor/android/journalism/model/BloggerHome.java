/*
 * Models one feed item (an article, profile or conversation entry) and maps it to and from rows of
 * the BloggerHomeProvider table. The cursor constructors fill fields from a query row and tolerate
 * absent optional columns, while toOperation turns an item back into an insert or an update.
 * bulkSaveAndUpdate ties these together: it may first strip one api type from stored rows, then
 * loads every stored row's id, api types and title, matches each incoming item against them, and
 * applies the inserts and updates as one batch. The apiType column holds a comma-separated list of
 * integer codes, so one row can belong to several feeds at once. Only url, title and description
 * travel through a Parcel.
 */
package com.jallenor.android.journalism.model;

import app.exception.ServiceException;
import android.content.ContentProviderOperation;
import android.content.ContentProviderOperation.Builder;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import android.util.Log;

import com.jallenor.android.journalism.provider.BloggerHomeProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class BloggerHome implements Parcelable {

	/**
	 * Stays -1 unless it is read from a cursor's _id column or set directly; the no-arg and Parcel
	 * constructors leave it at -1.
	 */
	public long rowId = -1;
	public int order;
	
	public String apiType;
	public String articleId;
	public String title;
	public String url;
	public String description;
	public String imageUrl;
	public String mobileTitle;
	public long clusterImageHarvestTime;
	public String author;
	public String source;
	public String profileId;
	public String prevRank;
	public String currRank;
	public String profileImage;
	public String topicId;
	public String profileName;
	public String screenName;
	/**
	 * Starts as empty rather than null, so an item built with the no-arg constructor writes "" to
	 * the tags column unless tags is set.
	 */
	public String tags = "";

	/**
	 * Written back only by updateSavedState; toOperation never puts it, so batch inserts and
	 * updates leave the stored value alone.
	 */
	public String savedState;
	public String convType;
	public String convSender;
	public String convSenderPrc;
	public String convMessage;
	public String convMessageId;
	public String convMessageTime;

	/**
	 * Snapshot of one stored row that bulkSaveAndUpdate uses to choose between update and insert;
	 * only id, apiType and title are kept.
	 */
	public static class SavedRecord {

		public int id;
		public String apiType;
		public String title;

		public SavedRecord(int id, String apiType, String savedState, String title) {
			super();
			this.id = id;
			this.apiType = apiType;
			this.title = title;
		}
	}
	/**
	 * New items start with saved state "0".
	 */
	public BloggerHome() {
		savedState = "0";
	}

	/**
	 * Reads the row layout used for api type 1200, whose columns differ: image_path fills
	 * imageUrl, utime fills clusterImageHarvestTime, and mobileTitle is copied from title. Any
	 * other apiType2 sets no field, so rowId stays -1 and savedState null. Columns read outside a
	 * try (_id, title, url, image_path, utime, tags) must exist or getColumnIndexOrThrow throws
	 * IllegalArgumentException; the wrapped ones are optional and stay null when missing.
	 */
	public BloggerHome(Cursor cursor, int apiType2) {
		switch (apiType2) {
		case 1200:
			rowId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
			apiType = String.valueOf(apiType2);
			title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
			url = cursor.getString(cursor.getColumnIndexOrThrow("url"));
			try {
				description = cursor.getString(cursor.getColumnIndexOrThrow("description"));
			} catch (IllegalArgumentException e) {
			}
			imageUrl = cursor.getString(cursor.getColumnIndexOrThrow("image_path"));
			try {
				mobileTitle = cursor.getString(cursor.getColumnIndexOrThrow("title"));
			} catch (IllegalArgumentException e) {
			}
			clusterImageHarvestTime = cursor.getLong(cursor
					.getColumnIndexOrThrow("utime"));
			tags = cursor.getString(cursor.getColumnIndexOrThrow("tags"));
			try {
				source = cursor.getString(cursor.getColumnIndexOrThrow("source"));
			} catch (IllegalArgumentException e) {
			}
			try {
				profileImage = cursor.getString(cursor.getColumnIndexOrThrow("profile_image"));
			} catch (IllegalArgumentException e) {
			}
			try {
				profileName = cursor.getString(cursor.getColumnIndexOrThrow("profile_name"));
			} catch (IllegalArgumentException e) {
			}
			try {
				screenName = cursor.getString(cursor.getColumnIndexOrThrow("screen_name"));
			} catch (IllegalArgumentException e) {
			}
			try {
				savedState = cursor.getString(cursor.getColumnIndexOrThrow("savedstate"));
			} catch (IllegalArgumentException e) {
			}
			break;

		default:
			break;
		}
	}


	/**
	 * Reads the main provider row layout. _id, apiType, title, url, imageurl,
	 * clusterimageharvesttime, author and tags are required and throw IllegalArgumentException
	 * when absent; every other column is optional and leaves its field null when the projection
	 * lacks it.
	 */
	public BloggerHome(Cursor cursor) {
		rowId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));

		apiType = cursor.getString(cursor.getColumnIndexOrThrow("apiType"));
		try {
			articleId = cursor.getString(cursor.getColumnIndexOrThrow("articleid"));
		} catch (IllegalArgumentException e) {
		}
		title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
		url = cursor.getString(cursor.getColumnIndexOrThrow("url"));
		try {
			description = cursor.getString(cursor.getColumnIndexOrThrow("description"));
		} catch (IllegalArgumentException e) {
		}
		imageUrl = cursor.getString(cursor.getColumnIndexOrThrow("imageurl"));
		try {
			mobileTitle = cursor.getString(cursor.getColumnIndexOrThrow("mobiletitle"));
		} catch (IllegalArgumentException e) {
		}
		clusterImageHarvestTime = cursor.getLong(cursor
				.getColumnIndexOrThrow("clusterimageharvesttime"));
		author = cursor.getString(cursor.getColumnIndexOrThrow("author"));
		try {
			profileId = cursor.getString(cursor.getColumnIndexOrThrow("profile_id"));
		} catch (IllegalArgumentException e) {
		}

		tags = cursor.getString(cursor.getColumnIndexOrThrow("tags"));
		try {
			source = cursor.getString(cursor.getColumnIndexOrThrow("source"));
		} catch (IllegalArgumentException e) {
		}
		try {
			profileImage = cursor.getString(cursor.getColumnIndexOrThrow("profile_image"));
		} catch (IllegalArgumentException e) {
		}
		try {
			currRank = cursor.getString(cursor.getColumnIndexOrThrow("curr_rank"));
		} catch (IllegalArgumentException e) {
		}
		try {
			topicId = cursor.getString(cursor.getColumnIndexOrThrow("topic_id"));
		} catch (IllegalArgumentException e) {
		}
		try {
			prevRank = cursor.getString(cursor.getColumnIndexOrThrow("prev_rank"));
		} catch (IllegalArgumentException e) {
		}

		try {
			profileName = cursor.getString(cursor.getColumnIndexOrThrow("profile_name"));
		} catch (IllegalArgumentException e) {
		}

		try {
			screenName = cursor.getString(cursor.getColumnIndexOrThrow("screen_name"));
		} catch (IllegalArgumentException e) {
		}
		// A missing savedstate column prints a stack trace instead of passing silently, and
		// savedState stays null.
		try {
			savedState = cursor.getString(cursor.getColumnIndexOrThrow("savedstate"));
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}

		try {
			profileName = cursor.getString(cursor.getColumnIndexOrThrow("profile_name"));
		} catch (IllegalArgumentException e) {
		}

		try {
			convType = cursor.getString(cursor.getColumnIndexOrThrow("conv_type"));
		} catch (IllegalArgumentException e) {
		}

		try {
			convSender = cursor.getString(cursor.getColumnIndexOrThrow("conv_sender"));
		} catch (IllegalArgumentException e) {
		}

		try {
			convSenderPrc = cursor.getString(cursor.getColumnIndexOrThrow("conv_sender_prc"));
		} catch (IllegalArgumentException e) {
		}

		try {
			convMessage = cursor.getString(cursor.getColumnIndexOrThrow("conv_message"));
		} catch (IllegalArgumentException e) {
		}
		try {
			convMessageId = cursor.getString(cursor.getColumnIndexOrThrow("conv_message_id"));
		} catch (IllegalArgumentException e) {
		}
		try {
			convMessageTime = cursor.getString(cursor.getColumnIndexOrThrow("conv_message_time"));
		} catch (IllegalArgumentException e) {
		}

	}	

	public String getConvMessageId() {
		return convMessageId;
	}

	public String getConvMessageTime() {
		return convMessageTime;
	}

	public String getConvSender() {
		return convSender;
	}

	public String getConvSenderPrc() {
		return convSenderPrc;
	}

	public String getConvType() {
		return convType;
	}

	public String getProfileName() {
		return profileName;
	}

	public void setArticleId(String articleId) {
		this.articleId = articleId;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public long getRowId() {
		return rowId;
	}

	public String getArticleId() {
		return articleId;
	}

	public String getAuthor() {
		return author;
	}

	public String getDescription() {
		return description;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public int getOrder() {
		return order;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * Returns profileId, which toOperation stores in the profile_id column.
	 */
	public String getMobileTitle2() {
		return profileId;
	}

	public String getScreenName() {
		return screenName;
	}

	public String getProfileImage() {
		return profileImage;
	}

	public String getPrevRank() {
		return prevRank;
	}

	public String getTitle() {
		return title;
	}

	public String getUrl() {
		return url;
	}

	public void setProfileId(String profileId) {
		this.profileId = profileId;
	}

	public void setTags(String tags) {
		this.tags = tags;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getSource() {
		return source;
	}

	public void setProfileImage(String profileImageUrl) {
		this.profileImage = profileImageUrl;
	}

	public void setCurrRank(String currRank) {
		this.currRank = currRank;
	}

	public void setTopicId(String topicId) {
		this.topicId = topicId;
	}

	public void setApiType(String apiType) {
		this.apiType = apiType;
	}

	public String getApiType() {
		return apiType;
	}
	/**
	 * Splits the comma-separated apiType into integers, e.g. "1000,1100" gives [1000, 1100] and
	 * "1200" gives [1200]. A null apiType throws NullPointerException, and a non-numeric or empty
	 * token throws NumberFormatException.
	 */
	public ArrayList<Integer> getApiTypeList(){
		ArrayList<Integer> apiTypeist = new ArrayList<Integer>();
		if(apiType.contains(",")){
			String[] split = apiType.split(",");
			for (int i = 0; i < split.length; i++) {
				apiTypeist.add(Integer.parseInt(split[i]));
			}
		}else{
			apiTypeist.add(Integer.parseInt(apiType));
		}
		return apiTypeist;
	}

	public void setRowId(long rowId) {
		this.rowId = rowId;
	}

	public void setClusterImageHarvestTime(long clusterImageHarvestTime) {
		this.clusterImageHarvestTime = clusterImageHarvestTime;
	}

	public long getClusterImageHarvestTime() {
		return clusterImageHarvestTime;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public void setMobileTitle(String mobileTitle) {
		this.mobileTitle = mobileTitle;
	}

	public String getMobileTitle() {
		return mobileTitle;
	}

	public void setProfileName(String profileName) {
		this.profileName = profileName;
	}

	public void setScreenName(String screenName) {
		this.screenName = screenName;
	}

	public String getTopicId() {
		return topicId;
	}

	public String getTags() {
		return tags;
	}

	public String getCurrRank() {
		return currRank;
	}

	public String getSavedState() {
		return savedState;
	}
	public void setSavedState(String savedState) {

		this.savedState = savedState;

	}
	/**
	 * Updates only the savedstate column of the row whose _id equals rowId at the given uri; an
	 * SQLException is printed and swallowed, so the caller gets no sign of failure.
	 */
	public void updateSavedState(ContentResolver cResolver, Uri uri) {
		try {
			ContentValues values = new ContentValues();
			values.put("savedstate", savedState);
			cResolver.update(uri, values, "_id = ?", new String[] { String.valueOf(getRowId()) });
			Log.e("modifySaveState", String.valueOf(getRowId()));
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/** Removes the given api type from stored rows of refreshable feeds, then inserts each item
	 * or updates the row it matches by article id, or by title and api type. */ 
	public static int bulkSaveAndUpdate(Context context, List<BloggerHome> bloggerHomes,int apiType) throws ServiceException {
		
		Log.d("BloggerHomee", "API Type  :  "+apiType +"  Start of Bulk Save & Update "+System.currentTimeMillis());
		// Only these feed types are cleared before saving: each row whose apiType text contains
		// the code loses that code, and a row left with no codes is deleted. With apiType 1000, a
		// row "1000,1200" becomes "1200" and a row "1000" is removed. LIKE matches substrings, so
		// a row "10000" is also returned, but only exact tokens are dropped, so it is rewritten
		// unchanged.
		if(apiType == 1000 || apiType == 1100
				|| apiType == 2100 || apiType == 1054 || apiType == 1055){
		String apiTypeQuery = String.valueOf(apiType);

		Cursor byApiType = context.getContentResolver().query(BloggerHomeProvider.CONTENT_URI, new String[]{"_id","apiType"}, "apiType LIKE ?", new String[]{"%"+apiTypeQuery+"%"}, null);
		ArrayList<ContentProviderOperation> deleteRecord = new ArrayList<ContentProviderOperation>();
		Log.d("journo", "delete record count is :"+byApiType.getCount());
		while(byApiType.moveToNext()){
			String string = byApiType.getString(1);
			String[] split = string.split(",");
			StringBuffer sb = new StringBuffer();
			ContentValues values = new ContentValues();

			for (String string2 : split) {
				if(!string2.equals(apiTypeQuery)){					
					sb.append(","+string2);
				}
			}
			Log.d("journo", "new api count is :"+sb.length());
			// Each kept token was appended with a leading comma, so substring(1) drops only the
			// first one.
			if(sb.length()>0){
				values.put("apiType",sb.substring(1).toString());
				Builder update = ContentProviderOperation.newUpdate(ContentUris.withAppendedId(BloggerHomeProvider.CONTENT_URI, byApiType.getLong(0)));
				update.withValues(values);
				deleteRecord.add(update.build());
			}else{
				deleteRecord.add(ContentProviderOperation.newDelete(BloggerHomeProvider.CONTENT_URI).withSelection("_id= ?", new String[]{byApiType.getString(0)}).build());
			}
		}

		byApiType.close();
		// Failures of this clearing batch are printed and the method goes on to the save step.
		if(deleteRecord.size()>0){
			try {
				context.getContentResolver().applyBatch(BloggerHomeProvider.authority, deleteRecord);
			} catch (RemoteException e) {
				e.printStackTrace();
			} catch (OperationApplicationException e) {
				e.printStackTrace();
			}
		}
		}

		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
		ContentResolver cResolver = context.getContentResolver();
		Map<String, SavedRecord> savedRecordsMap = new HashMap<String, SavedRecord>();
		String[] columns = {
				"_id",
				"apiType",
				"articleid",
				"savedstate",
				"title",
		};
		
		// Loads every stored row, not only rows of this api type, so an item can match a row filed
		// under another feed by article id.
		Cursor cursor = cResolver.query(BloggerHomeProvider.CONTENT_URI, columns, null, null, null);
		if(cursor!=null){
			while (cursor.moveToNext()) {
				try {
					String articleId = cursor.getString(2);
					int id = cursor.getInt(0);
					String savedState = cursor.getString(3);
					String savedApiType = cursor.getString(1);
					String title = cursor.getString(4);
					// Keyed by article id, so rows that share an article id, including all rows
					// with a null one, collapse to the last one read. The map is not updated as
					// operations are queued, so two incoming items with the same new article id
					// both become inserts.
					savedRecordsMap.put(articleId, new SavedRecord(id, savedApiType, savedState, title));
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			cursor.close();
		}

		boolean isPresent = false;
		SavedRecord matchedRecord = null;
		// For each incoming item, the first matching map entry decides the operation; HashMap
		// iteration order is unspecified, so when several rows could match, which one gets updated
		// is not fixed.
		for (BloggerHome bloggerHome : bloggerHomes) {
			isPresent = false;
			Set<Entry<String,SavedRecord>> entrySet = savedRecordsMap.entrySet();
			Iterator<Entry<String, SavedRecord>> iterator = entrySet.iterator();
			while(iterator.hasNext()){

				Entry<String, SavedRecord> next = iterator.next();
				
				String articleId = next.getKey();
				SavedRecord savedRecord = next.getValue();
				// The key comparison comes first; the title fallback below needs both titles
				// non-null and the item's apiType to be a single integer, or it throws.
				if(articleId == null || !articleId.equals(bloggerHome.getArticleId())){
					// a row with another article id still matches on the same title and api type
					if(!savedRecord.title.trim().equals(bloggerHome.getTitle().trim())){
						continue;
					}
					// Same parsing as getApiTypeList, applied to the stored row's list.
					ArrayList<Integer> arrayList = new ArrayList<Integer>();
					if(savedRecord.apiType.contains(",")){
						String[] split = savedRecord.apiType.split(",");
						for (int i = 0; i < split.length; i++) {
							arrayList.add(Integer.parseInt(split[i]));
						}
					}else{
						arrayList.add(Integer.parseInt(savedRecord.apiType));
					}
					if(!arrayList.contains(Integer.parseInt(bloggerHome.getApiType()))){
						continue;
					}
				}
				isPresent = true;
				matchedRecord = savedRecord;
				break;
			}
			// matchedRecord is read only when isPresent was set in this pass, so a value left over
			// from an earlier item is never used.
			if(isPresent){
				operations.add(bloggerHome.toOperation(matchedRecord));
			}else{
				operations.add(bloggerHome.toOperation(null));
			}
		}

		try {
			// All inserts and updates go in one batch, and the returned count is the number of
			// results, one per incoming item. Either batch exception is printed and 0 is returned.
			ContentProviderResult[] applyBatch = cResolver.applyBatch(BloggerHomeProvider.authority, operations);
			Log.d("BloggerHomee", "API Type  :  "+apiType +"  End of Bulk Save & Update"+System.currentTimeMillis() +"   Count:"+applyBatch.length);
			return applyBatch.length;
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (OperationApplicationException e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * With a null record this builds an insert that carries the item's own apiType; otherwise it
	 * builds an update of that record's row by id. Every content column is written from the item's
	 * fields, nulls included, but savedstate never is.
	 */
	public final ContentProviderOperation toOperation(SavedRecord savedRecord) {

		ContentValues values = new ContentValues();
		values.put("articleid", getArticleId());
		values.put("title", getTitle());
		values.put("url", getUrl());
		values.put("description", getDescription());
		values.put("imageurl", getImageUrl());
		values.put("mobiletitle", getMobileTitle());
		values.put("clusterimageharvesttime",
				getClusterImageHarvestTime());
		values.put("author", getAuthor());

		values.put("profile_id", getMobileTitle2());
		values.put("tags", getTags());
		values.put("source", getSource());
		values.put("profile_name", getProfileName());
		values.put("profile_image", getProfileImage());
		values.put("screen_name", getScreenName());
		values.put("curr_rank", getCurrRank());
		values.put("prev_rank", getPrevRank());
		values.put("topic_id", getTopicId());
		values.put("conv_type", getConvType());
		values.put("conv_sender", getConvSender());
		values.put("conv_sender_prc", getConvSenderPrc());
		values.put("conv_message", getConvMessage());
		values.put("conv_message_id", getConvMessageId());
		values.put("conv_message_time", getConvMessageTime());
		if(savedRecord==null){
			values.put("apiType", getApiType());
			Builder newInsert = ContentProviderOperation.newInsert(BloggerHomeProvider.CONTENT_URI);
			newInsert.withValues(values);
			return newInsert.build();
		}else{
			// The item's api type is prepended only when the row lacks it: stored "1100" with item
			// "1000" gives "1000,1100", while stored "1000,1100" with item "1100" leaves apiType
			// out of the update.
			String currentApiType = getApiType();
			String apitype = savedRecord.apiType;
			String sp[] = apitype.split(",");
			Set<String> apiTypeSet = new HashSet<String>(Arrays.asList(sp));
			if(!apiTypeSet.contains(currentApiType)){

				values.put("apiType", new StringBuilder(currentApiType).append(",").append(apitype).toString());
			}
			Builder newUpdate = ContentProviderOperation.newUpdate(ContentUris.withAppendedId(BloggerHomeProvider.CONTENT_URI, savedRecord.id));
			newUpdate.withValues(values);
			return newUpdate.build();
		}
	}

	public void setConvSenderPrc(String convSenderPrc) {
		this.convSenderPrc = convSenderPrc;
	}

	public void setConvMessage(String convMessage) {
		this.convMessage = convMessage;
	}

	public void setConvMessageId(String convMessageId) {
		this.convMessageId = convMessageId;

	}

	public void setConvMessageTime(String convMessageTime) {
		this.convMessageTime = convMessageTime;

	}

	public void setConvSender(String convSender) {
		this.convSender = convSender;

	}

	public void setConvType(String convType) {
		this.convType = convType;

	}

	public void setPrevRank(String prevRank) {
		this.prevRank = prevRank;
	}

	public String getConvMessage() {
		return convMessage;

	}

	/**
	 * Must read in the same order writeToParcel writes; every other field keeps its initializer,
	 * so rowId is -1, tags is "" and savedState is null.
	 */
	private BloggerHome(Parcel parcel) {
		url = parcel.readString();
		title = parcel.readString();
		description = parcel.readString();
	}

	/**
	 * No file descriptors are written, so 0.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeString(url);
		parcel.writeString(title);
		parcel.writeString(description);
	}

	/**
	 * Required by Parcelable; recreates items through the private Parcel constructor.
	 */
	public static final Parcelable.Creator<BloggerHome> CREATOR = new Parcelable.Creator<BloggerHome>() {
		public BloggerHome createFromParcel(Parcel in) {
			return new BloggerHome(in);
		}

		public BloggerHome[] newArray(int size) {
			return new BloggerHome[size];
		}
	};
}
