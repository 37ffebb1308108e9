/*
 * A list item that adds a title, subtitle and image URL.
 */
package app.chat.message;

public class GuruItem extends ListItem {
	public String title, subtitle, imageUrl;
}
