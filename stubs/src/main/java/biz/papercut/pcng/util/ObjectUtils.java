/* Stands in for the host application server: the host's toString style. */
package biz.papercut.pcng.util;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public final class ObjectUtils {

    private ObjectUtils() {
    }

    public static ToStringBuilder createToStringBuilder(Object object) {
        return new ToStringBuilder(object, ToStringStyle.SHORT_PREFIX_STYLE);
    }

    // --- fujifilm ---
    public static final ToStringStyle TO_STRING_STYLE = ToStringStyle.SHORT_PREFIX_STYLE;
}
