/*
 * Immutable key data for a job, made of its id, start time and user, kept so more detail can be
 * fetched later. Equality and hash cover all three fields. The copy constructor shifts the id by
 * an offset and keeps the other two fields.
 */
package com.brarorex.device.web.fujifilm.job;

import javax.xml.datatype.XMLGregorianCalendar;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * Meta data for a job that is used to get more information about the job later.
 */
public class FujiFilmJobMetaData {

	private final XMLGregorianCalendar startTime;
	private final long jobId;
	private final String user;

	public FujiFilmJobMetaData(final long jobId, final XMLGregorianCalendar startTime, final String user) {
		this.jobId = jobId;
		this.startTime = startTime;
		this.user = user;
	}

	public FujiFilmJobMetaData(final FujiFilmJobMetaData toCopy, final long idOffset) {
		// For example, id 100 with offset 5 gives 105. A negative offset moves the id down.
		this.jobId = toCopy.jobId + idOffset;
		this.startTime = toCopy.startTime;
		this.user = toCopy.user;
	}

	@Override
	public boolean equals(final Object obj) {
		if (obj instanceof FujiFilmJobMetaData) {
			final FujiFilmJobMetaData metaData = (FujiFilmJobMetaData) obj;

			if (this == obj) {
				return true;
			}

			return new EqualsBuilder()
					.append(jobId, metaData.getJobId())
					.append(user, metaData.getUser())
					.append(startTime, metaData.getStartTime())
					.isEquals();
		}

		return false;
	}

	@Override
	public int hashCode() {
		return new HashCodeBuilder()
				.append(getJobId())
				.append(getUser())
				.append(getStartTime())
				.hashCode();
	}

	public XMLGregorianCalendar getStartTime() {
		return startTime;
	}

	public long getJobId() {
		return jobId;
	}

	public String getUser() {
		return user;
	}
}
