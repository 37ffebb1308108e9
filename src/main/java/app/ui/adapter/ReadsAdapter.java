/*
 * A holder for the RecentReadsListener marker; the private constructor keeps it from being
 * instantiated.
 */
package app.ui.adapter;

/**
 * Types shared by the reads lists of a profile.
 */
public final class ReadsAdapter {

    private ReadsAdapter() {
    }

    /**
     * Marks an adapter that lists a profile's recent reads.
     */
    public interface RecentReadsListener {
    }
}
