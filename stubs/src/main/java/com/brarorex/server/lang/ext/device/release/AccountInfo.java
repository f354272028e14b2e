/* Stands in for the host application server: the account a held print job is charged to (the personal account here). */
package com.brarorex.server.lang.ext.device.release;

import java.io.Serializable;
import java.util.Optional;

public class AccountInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final AccountInfo PERSONAL = new AccountInfo();

    AccountInfo() {
    }

    public static AccountInfo personalAccount() {
        return PERSONAL;
    }

    public boolean isPersonal() {
        return true;
    }

    public Optional<SharedAccountInfo> sharedAccount() {
        return Optional.empty();
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == AccountInfo.class;
    }

    @Override
    public int hashCode() {
        return 1;
    }

    @Override
    public String toString() {
        return "personal";
    }
}
