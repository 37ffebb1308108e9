/*
 * Plain holder pairing a contactmap row id with its sync state. Both fields are public and
 * mutable, so callers may update them in place.
 */
package app.contact;

/**
 * A contactmap row as the contact sync needs it: its local row id and its sync state (1 waiting
 * to be confirmed by the server, 2 waiting to be deleted).
 */
public class ContactMapEntry {

    public long localId;
    public int syncState;

    public ContactMapEntry(long localId, int syncState) {
        this.localId = localId;
        this.syncState = syncState;
    }

    public int getSyncState() {
        return syncState;
    }
}
