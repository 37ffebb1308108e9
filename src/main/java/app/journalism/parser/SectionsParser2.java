/*
 * Rebuilds the stored section list from a reply's sections array. parseObject clears
 * Sections.CONTENT_URI only when the array is non-empty. For each entry it then inserts a row of
 * title, id, parent, rank and imageUrl, and adds a SectionItem with the title to the returned
 * Section. parseArray only logs and returns null.
 */
package app.journalism.parser;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import com.jallenor.android.journalism.provider.Sections;

import app.chat.message.Section;
import app.chat.message.SectionItem;
import app.response.ResponseType;
import app.settings.parse.SettingsParser;

import j.b.JsonArray;
import j.b.JsonObject;

import java.util.ArrayList;

public class SectionsParser2 extends SettingsParser<ResponseType> {

	public Context context;

	public SectionsParser2(Context context) {

		this.context = context;
	}

	@Override
	public ResponseType parseArray(JsonArray array) {

		Log.d("a.k.a.a.m.v0", array.toString());
		return null;
	}

	@Override
	public ResponseType parseObject(JsonObject response) {
		Section section = new Section();
		Log.e("a.k.a.a.m.v0", response.toString());
		try {

			if (response.map.containsKey("sections")) {
				JsonArray sections = response.optJsonArray("sections");

				if (sections != null) {

					// An empty or missing array leaves the stored rows alone and returns a Section
					// with no items and its initial status.
					if (sections.length() > 0) {
						context.getContentResolver().delete(
								Sections.CONTENT_URI, null, null);

						for (int i = 0; i < sections.length(); i++) {

							JsonObject sectionObject = sections
									.getJsonObject(i);

							String name = sectionObject
									.optString("title");
							// Missing numeric fields default to 0; for example, an entry with only
							// a title is stored with id 0, rank 0 and parent 0.
							int id = sectionObject.optInt("id",
									0);
							int rank = sectionObject
									.optInt("rank", 0);
							int parent = sectionObject
									.optInt("parent", 0);
							String imageUrl = sectionObject
									.optString("imageUrl");

							SectionItem sectionItem = new SectionItem();
							sectionItem.setTitle(name);
							if (section.items == null) {
								section.items = new ArrayList<SectionItem>();
							}
							section.items.add(sectionItem);
							// Set on every pass, so success and code 0 appear as soon as the first
							// entry is added.
							section.success = true;
							section.errorCode = 0;

							ContentValues values = new ContentValues();
							values.put("title", name);
							values.put("id", id);
							values.put("parent", parent);
							values.put("rank", rank);
							values.put("imageUrl",
									imageUrl);

							context.getContentResolver().insert(
									Sections.CONTENT_URI, values);

						}

					}
				}
			}
		} catch (Exception e) {

			// Any exception, including one from the provider, marks the whole result as failed
			// with code 1. Rows already inserted and items already added are not removed here.
			section.success = false;
			section.errorString = "Unexpected Error, please try again later";
			section.errorCode = 1;

			e.printStackTrace();
		}
		return section;
	}
}
