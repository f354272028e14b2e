/*
 * Serializable form bean so it can be kept between requests; invoiced starts false and comment
 * starts null until the setters run.
 */
package com.brarorex.device.web.model;

import java.io.Serializable;

/**
 * Form of the account details page: the comment and the invoicing choice for the pre-selected
 * account. It travels as a flash attribute when the page is shown again with errors.
 */
public class AccountDetailsForm implements Serializable {

    /**
     * A fixed version id keeps a stored form readable after compatible changes to this class.
     */
    private static final long serialVersionUID = 1L;

    private String comment;

    private boolean invoiced;

    public String getComment() {
        return comment;
    }

    public void setComment(final String comment) {
        this.comment = comment;
    }

    public boolean isInvoiced() {
        return invoiced;
    }

    public void setInvoiced(final boolean invoiced) {
        this.invoiced = invoiced;
    }
}
