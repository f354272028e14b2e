/*
 * Mutable record of one device job, built up through setters. getJobDetails turns each medium
 * detail into the accounting detail objects the server side uses. Print and copy jobs give up to
 * two copy details per medium, split into color and grayscale. Scan and fax jobs give one detail
 * per medium, and any other job type gives none. Identity rests on jobNo and jobId only. jobId is
 * fixed at construction, but jobNo can change later, so changing it while the job sits in a
 * hash-based set or map breaks lookups.
 */
package com.brarorex.device.web.fujifilm.job;

import com.google.common.base.MoreObjects;
import com.google.common.collect.Lists;
import com.brarorex.server.lang.PaperSizeEnum;
import com.brarorex.server.lang.PrintJobType;
import com.brarorex.server.lang.ext.device.CopyJobDetails;
import com.brarorex.server.lang.ext.device.FaxJobDetails;
import com.brarorex.server.lang.ext.device.JobDetails;
import com.brarorex.server.lang.ext.device.ScanJobDetails;

import java.io.Serializable;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * A model to hold all job details.
 */
public class FujiFilmJob implements Serializable {

	private static final long serialVersionUID = -3906999751768279659L;

	private String jobNo;
	private final String jobId;
	private String userId;
	private Long accountId;
	private String documentName;
	private Date completeTime;
	private boolean completed;
	private PrintJobType printJobType;
	/**
	 * Defaults to 1 when setCopies is never called.
	 */
	private int copies = 1;
	/**
	 * Empty by default, so getJobDetails returns an empty list until setMediumDetails is called.
	 */
	private List<FujiFilmJobMediumDetail> mediumDetails = Collections.emptyList();
	private String scanDestination;
	private String sessionToken;
	private String comment;
	private boolean isInvoiced;


	public FujiFilmJob(final String jobId) {
		this.jobId = jobId;
	}

	public String getJobNo() {
		return jobNo;
	}

	public String getJobId() {
		return jobId;
	}

	public PrintJobType getJobType() {
		return printJobType;
	}

	public boolean isCompleted() {
		return completed;
	}

	public String getUserId() {
		return userId;
	}

	public String getDocumentName() {
		return documentName;
	}

	public Date getCompleteTime() {
		// Returns a copy, so callers cannot change the stored time. It throws NullPointerException
		// if setCompleteTime was never called.
		return (Date) completeTime.clone();
	}

	public int getCopies() {
		return copies;
	}

	public List<FujiFilmJobMediumDetail> getMediumDetails() {
		return mediumDetails;
	}

	public void setCompleteTime(final Date completeTime) {
		this.completeTime = completeTime;
	}

	public void setJobNo(final String jobNo) {
		this.jobNo = jobNo;
	}

	public void setCompleted(final boolean completed) {
		this.completed = completed;
	}

	public void setJobType(final PrintJobType jobType) {
		this.printJobType = jobType;
	}

	public void setUserId(final String userId) {
		this.userId = userId;
	}

	public void setMediumDetails(final List<FujiFilmJobMediumDetail> mediumDetails) {
		this.mediumDetails = mediumDetails;
	}

	public void setDocumentName(final String documentName) {
		this.documentName = documentName;
	}

	public void setCopies(final int copies) {
		this.copies = copies;
	}

	public void setScanDestination(final String destination) {
		this.scanDestination = destination;
	}

	public String getScanDestination() {
		return scanDestination;
	}

	public Optional<String> getSessionToken() {
		return Optional.ofNullable(sessionToken);
	}

	@Nullable
	public Long getAccountId() {
		return accountId;
	}

	public void setAccountId(final Long accountId) {
		this.accountId = accountId;
	}

	public void setSessionToken(final String sessionToken) {
		this.sessionToken = sessionToken;
	}

	@Override
	public String toString() {
		// Shows only jobNo and jobId. omitNullValues drops jobNo while it is unset.
		return MoreObjects.toStringHelper(getClass())
				.add("jobNo", jobNo)
				.add("jobId", jobId)
				.omitNullValues()
				.toString();
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		final FujiFilmJob job = (FujiFilmJob) o;

		return new EqualsBuilder()
				.append(jobNo, job.jobNo)
				.append(jobId, job.jobId)
				.isEquals();
	}

	@Override
	public int hashCode() {
		return new HashCodeBuilder()
				.append(jobNo)
				.append(jobId)
				.toHashCode();
	}

	public List<JobDetails> getJobDetails() {
		// Capacity is one entry per medium detail. Print and copy media can add two entries each,
		// and the list simply grows.
		final List<JobDetails> jobDetailsList = Lists.newArrayListWithCapacity(getMediumDetails().size());

		getMediumDetails().forEach(details -> {
			final PrintJobType jobType = getJobType();
			if (jobType == PrintJobType.PRINT || jobType == PrintJobType.COPY) {
				// The raw paper size string is matched to a known size, and that size's name is
				// used as the label.
				final PaperSizeEnum paperSize = PaperSizeEnum.findMatchingSize(details.getPaperSize());

				// split into a color part and a grayscale part
				if (details.getColorPages() > 0) {
					// Color part: the boolean argument is false here and true for the grayscale
					// part. For example, 10 total pages with 3 color pages gives a 3-page color
					// detail and a 7-page grayscale detail.
					final CopyJobDetails colorJob = new CopyJobDetails(paperSize.getName(), false, details.isDuplex(), details.getColorPages());
					jobDetailsList.add(colorJob);
				}

				if (details.getTotalPages() > details.getColorPages()) {
					// Added only when some pages are not color. An all-color or empty medium
					// yields no grayscale detail.
					final CopyJobDetails grayscaleJob = new CopyJobDetails(paperSize.getName(), true, details.isDuplex(), details.getTotalPages() - details.getColorPages());
					jobDetailsList.add(grayscaleJob);
				}
			} else if (jobType == PrintJobType.SCAN) {
				// A scan yields a single detail with the job's scan destination and both the total
				// and color page counts.
				jobDetailsList.add(new ScanJobDetails(getScanDestination(), details.getTotalPages(), details.getColorPages(),
						PaperSizeEnum.findMatchingSize(details.getPaperSize()).getName()));
			} else if (jobType == PrintJobType.FAX) {
				// A fax detail gets an empty string as its first argument and no color count.
				jobDetailsList.add(new FaxJobDetails("", details.getTotalPages(), PaperSizeEnum.findMatchingSize(details.getPaperSize()).getName()));
			}
		});

		return jobDetailsList;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public boolean isInvoiced() {
		return isInvoiced;
	}

	public void setInvoiced(boolean invoiced) {
		isInvoiced = invoiced;
	}

}
