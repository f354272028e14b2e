/* Stands in for the host application server: which settings of a held print job may be changed. */
package com.brarorex.server.lang.ext.device.release;

import java.io.Serializable;

public final class PrintSettingsEditable implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final PrintSettingsEditable READ_ONLY = new PrintSettingsEditable(false, false, false, false);

    private final boolean duplexEditable;
    private final boolean grayscaleEditable;
    private final boolean copiesEditable;
    private final boolean accountEditable;

    public PrintSettingsEditable(boolean duplexEditable, boolean grayscaleEditable, boolean copiesEditable,
                                 boolean accountEditable) {
        this.duplexEditable = duplexEditable;
        this.grayscaleEditable = grayscaleEditable;
        this.copiesEditable = copiesEditable;
        this.accountEditable = accountEditable;
    }

    public static PrintSettingsEditable readOnly() {
        return READ_ONLY;
    }

    /** Any setting may be changed. */
    public boolean isEditable() {
        return duplexEditable || grayscaleEditable || copiesEditable || accountEditable;
    }

    public boolean isDuplexEditable() {
        return duplexEditable;
    }

    public boolean isGrayscaleEditable() {
        return grayscaleEditable;
    }

    public boolean isCopiesEditable() {
        return copiesEditable;
    }

    public boolean isAccountEditable() {
        return accountEditable;
    }
}
