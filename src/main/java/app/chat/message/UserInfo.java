/*
 * Plain holder of display text, links and two counts. Both flags start as "N", and the getters
 * return the fields unchanged.
 */
package app.chat.message;

public class UserInfo {
	public String title;
	public String subtitle;
	public String url;
	public String imageUrl;
	public String flagA = "N";
	public String flagB = "N";

	public long count;
	public long total;

	public String getFlagA() {
		return flagA;
	}

	public long getCount() {
		return count;
	}

	public String getFlagB() {
		return flagB;
	}

	public long getTotal() {
		return total;
	}
}
