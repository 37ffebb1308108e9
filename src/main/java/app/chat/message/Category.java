/*
 * Groups display text, links, an enabled flag and two lists. The constructor starts both lists
 * empty so callers can append at once.
 */
package app.chat.message;

import java.util.ArrayList;

public class Category {
	public String title, subtitle, heading, imageUrl, url;
	public boolean enabled;
	public ArrayList<Product> subcategories;
	public ArrayList<Card> topics;

	public void setEnabled(boolean isChecked) {
		this.enabled = isChecked;
	}
	
	public Category() {
		subcategories = new ArrayList<Product>();
		topics = new ArrayList<Card>(); 
	}
	
	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}
}
