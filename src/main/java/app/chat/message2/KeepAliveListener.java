/*
 * Callback receiving a keep-alive value, or an empty string after repeated failures.
 */
package app.chat.message2;

public interface KeepAliveListener {
	
	void onResult(String keepAlive);

}
