/*
 * Receives a message string through onResult and hands its bytes, with the key decoded by
 * JournalUtils.decodeBase64, to JournalUtils.decryptAes. The result is turned into text and bound
 * into the GuruHeaderAdapter holder.
 */
package app.ui.adapter;

import app.chat.message2.KeepAliveListener;
import app.journalism.util.JournalUtils;

import com.jallenor.android.journalism.adapters.GuruHeaderAdapter;

public class DecryptResultCallback implements KeepAliveListener {

    public final String key;
    public final GuruHeaderAdapter.ViewHolder holder;

    public DecryptResultCallback(GuruHeaderAdapter.ViewHolder holder, final String key) {
        this.key = key;
        this.holder = holder;
    }

    @Override
    public void onResult(String message) {
        try {
            byte[] decrypt = JournalUtils.decryptAes(message.getBytes(), JournalUtils.decodeBase64(key));
            holder.bindPost(new String(decrypt));
        } catch (Exception e) {
            // Any failure while decoding or decrypting is only printed, so the holder keeps its
            // previous content.
            e.printStackTrace();
        }
    }
}
