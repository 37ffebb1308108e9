/*
 * Forwards messages whose what is 1 to onSectionSelected on the owner adapter's listener, but only
 * while listenerRef yields a listener; messages with any other what are dropped.
 */
package app.ui.adapter;

import android.os.Handler;
import android.os.Message;

import app.chat.message.SectionItem;

public class CallbackHandler extends Handler{

    public final SectionsAdapter owner;

    public CallbackHandler(SectionsAdapter owner){

        // The no-argument Handler constructor binds to the Looper of the thread that builds this
        // object, so handleMessage runs on that thread.
        super();
        this.owner=owner;
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        // message 1 carries the selected section in msg.obj
        if(msg.what==1){
            if(owner.listenerRef.get()!=null) {

                owner.listenerRef.get().onSectionSelected((SectionItem) msg.obj);
            }
        }
    }
}
