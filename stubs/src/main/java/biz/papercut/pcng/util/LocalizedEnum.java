/* Stands in for the host application server: an enumeration value with a name for display in a locale. */
package biz.papercut.pcng.util;

import java.util.Locale;

public interface LocalizedEnum {

    String getLocalizedName(Locale locale);
}
