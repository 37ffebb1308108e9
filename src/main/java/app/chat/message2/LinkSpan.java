/*
 * A clickable text span that draws in blue without an underline and, when tapped, passes its
 * stored text and the clicked view to the listener; with a null listener, taps do nothing.
 */
package app.chat.message2;

import android.graphics.Color;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

public class LinkSpan extends ClickableSpan {

	public String text;
	public LinkClickListener listener;
	public LinkSpan(String text, LinkClickListener listener) {
		super();
		this.text = text;
		this.listener = listener;
	}

	@Override
	public void onClick(View v) {
		// The listener receives the click through LinkClickListener.onProfileClick.
		if(listener != null)
			listener.onProfileClick(text, v);
	}

	@Override
	public void updateDrawState(TextPaint ds) {
		super.updateDrawState(ds);
		ds.setColor(Color.BLUE);
		ds.setUnderlineText(false);
	}

	public interface LinkClickListener {
		void onProfileClick(String text, View v);
	}

}
