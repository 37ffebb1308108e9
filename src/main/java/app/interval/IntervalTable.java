/*
 * Lazily created singleton holding a fixed lookup from the keys 1 to 8 to increasing integer
 * values, from 60 up to 5760.
 */
package app.interval;

import android.util.SparseIntArray;

public class IntervalTable extends IntervalBase {

    SparseIntArray intervalList;

    public IntervalTable() {
        intervalList = new SparseIntArray();

        intervalList.put(1, 60);
        intervalList.put(2, 120);
        intervalList.put(3, 360);
        intervalList.put(4, 720);
        intervalList.put(5, 1440);
        intervalList.put(6, 2880);
        intervalList.put(7, 4320);
        intervalList.put(8, 5760);

    }

    public static IntervalTable instance;

    /**
     * Creates the table on the first call and returns that same instance on every later call.
     */
    public static IntervalTable getInstance() {
        if(instance == null) {
            instance = new IntervalTable();
        }

        return instance;
    }
}
