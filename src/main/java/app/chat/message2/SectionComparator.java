/*
 * Orders SectionHeaderAdapter section items by ascending order value, returning -1, 0 or 1. Any
 * other element type throws ClassCastException.
 */
package app.chat.message2;

import java.util.Comparator;

public class SectionComparator implements Comparator {
    public SectionComparator(SectionHeaderAdapter adapter) {
    }

    @Override
    public int compare(Object o1, Object o2) {
        int order1 = ((SectionHeaderAdapter.SectionItem) o1).order;
        int order2 = ((SectionHeaderAdapter.SectionItem) o2).order;
        return (order1 == order2 ? 0 : (order1 < order2 ? -1 : 1));
    }
}
