/* Stands in for the host application server: a shared account a held print job is charged to, with comment and invoice choice. */
package com.brarorex.server.lang.ext.device.release;

import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nullable;

public final class SharedAccountInfo extends AccountInfo {

    private static final long serialVersionUID = 1L;

    private final long accountId;
    @Nullable
    private final String comment;
    @Nullable
    private final Boolean invoiced;

    private SharedAccountInfo(long accountId, @Nullable String comment, @Nullable Boolean invoiced) {
        this.accountId = accountId;
        this.comment = comment;
        this.invoiced = invoiced;
    }

    public static Builder builder(long accountId) {
        return new Builder(accountId);
    }

    public static SharedAccountInfo of(long accountId) {
        return new SharedAccountInfo(accountId, null, null);
    }

    public long getAccountId() {
        return accountId;
    }

    public Optional<String> getComment() {
        return Optional.ofNullable(comment);
    }

    public Optional<Boolean> getInvoiced() {
        return Optional.ofNullable(invoiced);
    }

    @Override
    public boolean isPersonal() {
        return false;
    }

    @Override
    public Optional<SharedAccountInfo> sharedAccount() {
        return Optional.of(this);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SharedAccountInfo other && other.accountId == accountId
                && Objects.equals(other.comment, comment) && Objects.equals(other.invoiced, invoiced);
    }

    @Override
    public int hashCode() {
        return Objects.hash(accountId, comment, invoiced);
    }

    @Override
    public String toString() {
        return "shared:" + accountId + (comment == null ? "" : " comment=" + comment)
                + (invoiced == null ? "" : " invoiced=" + invoiced);
    }

    public static final class Builder {
        private final long accountId;
        @Nullable
        private String comment;
        @Nullable
        private Boolean invoiced;

        private Builder(long accountId) {
            this.accountId = accountId;
        }

        public Builder comment(@Nullable String comment) {
            this.comment = comment;
            return this;
        }

        public Builder invoiced(@Nullable Boolean invoiced) {
            this.invoiced = invoiced;
            return this;
        }

        public SharedAccountInfo build() {
            return new SharedAccountInfo(accountId, comment, invoiced);
        }
    }
}
