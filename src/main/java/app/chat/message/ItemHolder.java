/*
 * Wraps one public section field, left null until assigned.
 */
package app.chat.message;

public class ItemHolder {

	public Size section;
}
