/*
 * Base list entry with its item kind and a selection flag that starts false.
 */
package app.chat.message;

public class ListItem {
	public enum ItemType {TOPIC_ITEM, GURU_ITEM}
	public ItemType itemType;
	public boolean selected = false;
}
