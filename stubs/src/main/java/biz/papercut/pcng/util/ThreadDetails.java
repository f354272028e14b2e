/*
 * Stands in for the host application server: named details of the work the current thread is
 * doing (such as the remote address of the call it serves), kept per thread.
 */
package biz.papercut.pcng.util;

import java.util.HashMap;
import java.util.Map;

public final class ThreadDetails {

    private static final ThreadLocal<Map<String, Object>> DETAILS = ThreadLocal.withInitial(HashMap::new);

    private ThreadDetails() {
    }

    public static void setValue(String name, Object value) {
        DETAILS.get().put(name, value);
    }

    /** Removes every detail of the current thread. */
    public static void clearAll() {
        DETAILS.remove();
    }
}
