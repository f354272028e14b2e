/*
 * Holds the newest and oldest job log numbers reported for a device. It works as a value object
 * that is compared, hashed and printed on both numbers.
 */
package com.brarorex.device.web.fujifilm.job;

import com.google.common.base.MoreObjects;

import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * Job Log Information - contains info on the range of available log numbers.
 */
public class FujiFilmJobLogInfo {

	/**
	 * The -1 defaults are always overwritten by the only constructor, so they never show.
	 */
	private int newestLogNumber = -1;
	private int oldestLogNumber = -1;


	public FujiFilmJobLogInfo(final int newestLogNumber, final int oldestLogNumber) {
		this.newestLogNumber = newestLogNumber;
		this.oldestLogNumber = oldestLogNumber;
	}

	public int getNewestLogNumber() {
		return newestLogNumber;
	}

	public int getOldestLogNumber() {
		return oldestLogNumber;
	}

	@Override
	public int hashCode() {
		return new HashCodeBuilder()
				.append(newestLogNumber)
				.append(oldestLogNumber)
				.toHashCode();
	}

	@Override
	public boolean equals(final Object otherObj) {
		if (this == otherObj) {
			return true;
		}

		if (otherObj == null || getClass() != otherObj.getClass()) {
			return false;
		}

		final FujiFilmJobLogInfo other = (FujiFilmJobLogInfo) otherObj;

		return newestLogNumber == other.newestLogNumber && oldestLogNumber == other.oldestLogNumber;
	}

	@Override
	public String toString() {
		// Both fields are primitive ints, so omitNullValues never drops either of them.
		return MoreObjects.toStringHelper(getClass())
				.add("newestLogNumber", newestLogNumber)
				.add("oldestLogNumber", oldestLogNumber)
				.omitNullValues()
				.toString();
	}
}
