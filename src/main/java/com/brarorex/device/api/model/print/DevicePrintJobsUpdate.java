/*
 * Request body for updating one or more existing print jobs: a required list of job ids plus an
 * optional Settings block applied to them. Jackson binds the private fields directly, and bean
 * validation enforces a non-empty id list. Settings uses boxed types, so every option may be
 * absent. The account to charge can arrive through the deprecated account field or through the
 * accountOverride wrapper, and getAccount resolves the two, with the wrapper taking priority.
 */
package com.brarorex.device.api.model.print;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.util.List;

import javax.annotation.Nullable;

/**
 * Field visibility ANY lets Jackson read and write the private and package-private fields even
 * where no matching accessor exists.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class DevicePrintJobsUpdate {

    /**
     * Validation rejects a missing list and an empty one; duplicate ids are not checked here.
     */
    @NotNull
    @Size(min=1)
    private List<String> jobIds;

    /**
     * Null means no settings were supplied with the update.
     */
    @Nullable
    private Settings settings;


    public void setJobIds(List<String> jobIds) {
        this.jobIds = jobIds;
    }
    public List<String> getJobIds() {
        return jobIds;
    }


    public void setSettings(@Nullable Settings settings) {
        this.settings = settings;
    }

    @Nullable
    public Settings getSettings() {
        return settings;
    }


    /**
     * Each option is a boxed type, so null stands for a value the client left out rather than
     * false or zero.
     */
    public static class Settings {

        Boolean grayscale;
        Boolean duplex;
        Integer copies;
        /** @deprecated Replaced with {@link #accountOverride} in Device API v1.5 */
        @Deprecated(since = "1.5")
        Account account;
        AccountOverride accountOverride;


        public void setGrayscale(Boolean grayscale) {
            this.grayscale = grayscale;
        }

        public Boolean getGrayscale() {
            return grayscale;
        }


        public void setDuplex(Boolean duplex) {
            this.duplex = duplex;
        }

        public Boolean getDuplex() {
            return duplex;
        }


        public void setCopies(Integer copies) {
            this.copies = copies;
        }

        public Integer getCopies() {
            return copies;
        }


        /** @deprecated Replaced with {@link #setAccountOverride} in Device API v1.5 */
        @Deprecated(since = "1.5")
        public void setAccount(Account account) {
            this.account = account;
        }

        /** Returns {@code null} to disable overriding an account, or the account used to override the print job. */
        public @Nullable Account getAccount() {
            return accountOverride != null ? accountOverride.getAccount() : account;
        }


        public void setAccountOverride(AccountOverride accountOverride) {
            this.accountOverride = accountOverride;
        }

        public AccountOverride getAccountOverride() {
            return accountOverride;
        }

        /**
         * True when either source is set, so a wrapper holding a null account still counts as
         * overridden while getAccount then returns null.
         */
        public boolean isAccountOverridden() {
            return accountOverride != null || account != null;
        }


        /**
         * The wrapper lets a request send an override whose account is explicitly null, which
         * differs from sending no override at all.
         */
        public static class AccountOverride {

            @Nullable Account account;

            public @Nullable Account getAccount() {
                return account;
            }

            public void setAccount(Account account) {
                this.account = account;
            }
        }


        public static class Account {

            Integer id;
            String comment;
            Boolean invoiced;


            public void setId(Integer id) {
                this.id = id;
            }

            public Integer getId() {
                return id;
            }


            public String getComment() {
                return comment;
            }

            public void setComment(String comment) {
                this.comment = comment;
            }


            public void setInvoiced(Boolean invoiced) {
                this.invoiced = invoiced;
            }

            public Boolean getInvoiced() {
                return invoiced;
            }
        }
    }
}
