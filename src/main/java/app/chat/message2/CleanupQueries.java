/*
 * Builds three SQL strings once, in the constructor, for trimming stored data. It runs no SQL
 * itself; callers read the public string fields. The column fields are read only while the strings
 * are built, so changing them after construction leaves the stored SQL as it was.
 */
package app.chat.message2;

import android.content.Context;

import app.helpers.AppUtils;

public class CleanupQueries {
	
	/**
	 * The column fields are declared below the constructor, but Java runs field initializers
	 * before the constructor body, so they already hold their values here.
	 */
	public CleanupQueries(Context context) {
		// keeps only the newest 200 bloggers of api type 3000
		StringBuilder sb = AppUtils.newBuilderWith("DELETE FROM bloggers WHERE ");
		sb.append(bloggerApiTypeColumn).append(" = ");
		sb.append(3000).append(" AND ");
		sb.append(bloggerIdColumn)
		  .append(" NOT IN (SELECT ");
		
		AppUtils.appendQuad(sb, bloggerIdColumn, " FROM ", "bloggers", " WHERE ");
		
		bloggerPurgeSql = sb.append(bloggerApiTypeColumn).append(" = ")
		  .append(3000)
		  .append(" ORDER BY ")
		  .append(bloggerHarvestTimeColumn)
		  .append(" DESC LIMIT ")
		  .append(200)
		  .append(")").toString();
		
		// conversations holding more than 200 messages
		StringBuilder countSb = AppUtils.newBuilderWith("SELECT ");
		AppUtils.appendQuad(countSb, messageConvIdColumn, " FROM ", "conversationmessages", " GROUP BY ");
		// HAVING COUNT(...) > 200 selects only conversations with at least 201 rows; a
		// conversation with exactly 200 is not listed.
		conversationCountSql = countSb.append(messageConvIdColumn).append(" HAVING COUNT (").append(messageConvIdColumn).append(" ) > ").append(200).toString();
		
		// keeps only the newest 200 messages of the conversation put in place of the placeholder
		StringBuilder messageSb = AppUtils.newBuilderWith("DELETE FROM conversationmessages WHERE ");
		messageSb.append(messageConvIdColumn)
		  .append(" = \"").append(convIdPlaceholder).append("\"  AND ");
		messageSb.append(messageIdColumn).append(" NOT IN (SELECT ");
		AppUtils.appendQuad(messageSb, messageIdColumn, " FROM ", "conversationmessages", " WHERE ");
		// As built, messagePurgeSql cannot be run directly: both quoted occurrences of
		// convIdPlaceholder must first be replaced with one conversation id, such as a convid
		// returned by conversationCountSql.
		messagePurgeSql = messageSb.append(messageConvIdColumn).append(" = \"").append(convIdPlaceholder).append("\" ORDER BY ").append(messageTimeColumn)
		  .append(" DESC LIMIT ").append(200).append(")").toString();
		
		this.context = context;
	}

	public Context context = null;

	public String bloggerIdColumn = "bloggers._id";
	public String bloggerApiTypeColumn = "bloggers.apiType";
	public String bloggerHarvestTimeColumn = "bloggers.clusterimageharvesttime";
	
	public String bloggerPurgeSql;
	public String conversationCountSql;
	
	public String messageConvIdColumn = "conversationmessages.convid";
	public String messageIdColumn = "conversationmessages._id";
	public String messageTimeColumn = "conversationmessages.time";
	
	public String convIdPlaceholder = "#convid#";
	public String messagePurgeSql;
}
