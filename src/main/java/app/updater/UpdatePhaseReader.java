/*
 * Reads the update phase stored as an int extra in the given intent, defaulting to 1 when absent.
 */
package app.updater;

import android.content.Intent;

public class UpdatePhaseReader {

    public Intent intent=null;

    public UpdatePhaseReader(Intent intent) {
        this.intent=intent;
    }

    public int getPhase() {
        return this.intent.getIntExtra("com.jallenor.androidlib.support.updater.EXTRA_PHASE",1);
    }
}
