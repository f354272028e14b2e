/* Stands in for the host application server: the settings a held print job prints with. */
package com.brarorex.server.lang.ext.device.release;

import java.io.Serializable;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nullable;

public final class PrintSettings implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int copies;
    private final boolean grayscale;
    private final boolean duplex;
    @Nullable
    private final String paperSizeName;
    @Nullable
    private final AccountInfo accountInfo;

    private PrintSettings(int copies, boolean grayscale, boolean duplex, @Nullable String paperSizeName,
                          @Nullable AccountInfo accountInfo) {
        this.copies = copies;
        this.grayscale = grayscale;
        this.duplex = duplex;
        this.paperSizeName = paperSizeName;
        this.accountInfo = accountInfo;
    }

    public static Builder builder() {
        return new Builder();
    }

    public int getCopies() {
        return copies;
    }

    public boolean isGrayscale() {
        return grayscale;
    }

    public boolean isDuplex() {
        return duplex;
    }

    @Nullable
    public String getPaperSizeName() {
        return paperSizeName;
    }

    /** Empty when the job is not charged to any account yet. */
    public Optional<AccountInfo> getAccountInfo() {
        return Optional.ofNullable(accountInfo);
    }

    public PrintSettings createWithUpdates(PrintSettingUpdates updates) {
        return new PrintSettings(
                updates.contains(PrintSettingType.COPIES) ? (Integer) updates.get(PrintSettingType.COPIES) : copies,
                updates.contains(PrintSettingType.GRAYSCALE) ? (Boolean) updates.get(PrintSettingType.GRAYSCALE) : grayscale,
                updates.contains(PrintSettingType.DUPLEX) ? (Boolean) updates.get(PrintSettingType.DUPLEX) : duplex,
                paperSizeName,
                updates.contains(PrintSettingType.ACCOUNT_INFO)
                        ? (AccountInfo) updates.get(PrintSettingType.ACCOUNT_INFO) : accountInfo);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PrintSettings other && other.copies == copies && other.grayscale == grayscale
                && other.duplex == duplex && Objects.equals(other.paperSizeName, paperSizeName)
                && Objects.equals(other.accountInfo, accountInfo);
    }

    @Override
    public int hashCode() {
        return Objects.hash(copies, grayscale, duplex, paperSizeName, accountInfo);
    }

    @Override
    public String toString() {
        return "PrintSettings{copies=" + copies + ", grayscale=" + grayscale + ", duplex=" + duplex + ", paperSize="
                + paperSizeName + ", account=" + accountInfo + '}';
    }

    public static final class Builder {
        private int copies = 1;
        private boolean grayscale;
        private boolean duplex;
        @Nullable
        private String paperSizeName;
        @Nullable
        private AccountInfo accountInfo;

        public Builder copies(int copies) {
            this.copies = copies;
            return this;
        }

        public Builder grayscale(boolean grayscale) {
            this.grayscale = grayscale;
            return this;
        }

        public Builder duplex(boolean duplex) {
            this.duplex = duplex;
            return this;
        }

        public Builder paperSizeName(@Nullable String paperSizeName) {
            this.paperSizeName = paperSizeName;
            return this;
        }

        public Builder accountInfo(@Nullable AccountInfo accountInfo) {
            this.accountInfo = accountInfo;
            return this;
        }

        public PrintSettings build() {
            return new PrintSettings(copies, grayscale, duplex, paperSizeName, accountInfo);
        }
    }
}
