/*
 * Immutable account choice for a job: account id, invoiced flag and optional comment. Equality
 * compares all three, with StringUtils.equals treating two null comments as equal. The hash uses
 * the same three fields, so equal objects hash alike.
 */
package com.brarorex.device.web.fujifilm.job;

import java.io.Serializable;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * A model to hold a job's account details.
 */
public class FujiFilmJobAccountInfo implements Serializable {

	private static final long serialVersionUID = -5689175545286239746L;

	private final long accountId;
	private final boolean invoiced;
	private final String comment;


	public FujiFilmJobAccountInfo(final long accountId, final boolean invoiced, @Nullable final String comment) {
		this.accountId = accountId;
		this.invoiced = invoiced;
		this.comment = comment;
	}

	public long getAccountId() {
		return accountId;
	}

	public boolean isInvoiced() {
		return invoiced;
	}

	@Nullable
	public String getComment() {
		return comment;
	}

	@Override
	public boolean equals(final Object o) {
		if (o instanceof FujiFilmJobAccountInfo) {
			final FujiFilmJobAccountInfo other = (FujiFilmJobAccountInfo) o;

			return this.getAccountId() == other.getAccountId()
					&& this.isInvoiced() == other.isInvoiced()
					&& StringUtils.equals(this.getComment(), other.getComment());
		}

		return false;
	}

	@Override
	public int hashCode() {
		return new HashCodeBuilder()
				.append(accountId)
				.append(invoiced)
				.append(comment)
				.toHashCode();
	}
}
