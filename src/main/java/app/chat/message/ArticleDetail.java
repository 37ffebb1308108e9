/*
 * Holds one article's details as public mutable fields with a few plain accessors. The constructor
 * starts both lists empty, so callers can add articles or attachments without a null check.
 */
package app.chat.message;

import java.util.ArrayList;

public class ArticleDetail {
	
	public String parentId, lastUpdated; 

	public ArrayList<Article> items;
	
	public int replyCount, pageCount;
	
	public String author = null, imageUrl = null, summary = null, shareUrl;
	
	public String description; 
	
	public boolean expanded, closed = false;
	
	public int viewCount = 0, likeCount = 0, commentCount = 0;
	
	public ArticleDetail() {
		attachments = new ArrayList<Attachment>();
		items = new ArrayList<Article>();
	}
	
	public int getReplyCount() {
		return replyCount;
	}
	
	public void setAuthor(String author) {
		this.author = author;
	}
	

	public void setDescription(String description) {
		this.description = description;
	}
	
	public void setHidden(boolean isClosed) {
	}
	
	/**
	 * A parent id of "0" is stored as an empty string, so "0" and no parent look the same to later
	 * readers. A null argument throws NullPointerException.
	 */
	public void setParentId(String parentId) {
		this.parentId = (parentId.equals("0") ? "" : parentId); 
	}

	public String getLastUpdated() {
		return lastUpdated;
	}
	
	public int getCommentCount() {
		return commentCount;
	}
	
	public ArrayList<Attachment> attachments;

	public static class Attachment {
		public String url;
	}
}
