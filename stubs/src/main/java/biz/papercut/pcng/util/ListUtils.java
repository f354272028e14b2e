/*
 * Stands in for the host application server: its list helper, with the member the program calls.
 */
package biz.papercut.pcng.util;

import java.util.ArrayList;
import java.util.List;

public final class ListUtils {

    private ListUtils() {
    }

    /**
     * The entries from offset on, at most limit of them (a limit of 0 or less: all to the end).
     * An offset past the end gives an empty list. The result is a copy.
     */
    public static <T> List<T> applyOffsetAndLimit(List<T> list, int offset, int limit) {
        int from = Math.min(Math.max(offset, 0), list.size());
        int to = limit <= 0 ? list.size() : (int) Math.min((long) from + limit, list.size());
        return new ArrayList<>(list.subList(from, to));
    }
}
