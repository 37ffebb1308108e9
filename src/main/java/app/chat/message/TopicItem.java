/*
 * A list item that adds a title and an image URL to the base fields.
 */
package app.chat.message;

public class TopicItem extends ListItem {
	public String title, imageUrl;
}
