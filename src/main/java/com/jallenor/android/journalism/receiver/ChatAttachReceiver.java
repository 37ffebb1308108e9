package com.jallenor.android.journalism.receiver;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

/**
 * Passes each result to whichever listener is set at that moment. Results that arrive while no
 * listener is set are dropped, not queued.
 */
public class ChatAttachReceiver extends ResultReceiver{

    public ResultListener listener;

    /**
     * Create a new ResultReceive to receive results.  Your
     * {@link #onReceiveResult} method will be called from the thread running
     * <var>handler</var> if given, or from an arbitrary thread if null.
     */
    public ChatAttachReceiver(Handler handler) {
        super(handler);
    }

    /**
     * A new listener applies from the next result onward, and passing null stops delivery.
     */
    public void setListener(ResultListener listener){
        this.listener = listener;
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {

        if (listener != null){
            listener.onResult(resultCode, resultData);
        }

    }

    public interface ResultListener{
        public void onResult(int resultCode, Bundle resultData);
    }
}
