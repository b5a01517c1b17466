// Stand-in for Realm's Java library (io.realm.OrderedCollectionChangeSet): the rows inserted and
// the rows changed in a result list, as ranges of consecutive indexes in the new order.
package io.realm;

import java.util.ArrayList;
import java.util.List;

/**
 * There are no deletion ranges here, unlike Realm, which also reports them.
 */
public class OrderedCollectionChangeSet {

    public static class Range {
        public final int startIndex;
        public final int length;

        public Range(int startIndex, int length) {
            this.startIndex = startIndex;
            this.length = length;
        }
    }

    private final Range[] insertions;
    private final Range[] changes;

    OrderedCollectionChangeSet(List<Integer> inserted, List<Integer> changed) {
        insertions = ranges(inserted);
        changes = ranges(changed);
    }

    public Range[] getInsertionRanges() {
        return insertions;
    }

    public Range[] getChangeRanges() {
        return changes;
    }

    /** Groups ascending indexes into runs of consecutive ones. */
    private static Range[] ranges(List<Integer> indexes) {
        List<Range> ranges = new ArrayList<>();
        int i = 0;
        while (i < indexes.size()) {
            int start = indexes.get(i);
            int length = 1;
            while (i + length < indexes.size() && indexes.get(i + length) == start + length) length++;
            ranges.add(new Range(start, length));
            i += length;
        }
        return ranges.toArray(new Range[0]);
    }
}
