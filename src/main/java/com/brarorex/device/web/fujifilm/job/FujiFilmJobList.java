package com.brarorex.device.web.fujifilm.job;

import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;

/**
 * A list of jobs.
 */
public class FujiFilmJobList {

	/**
	 * Keys are job number strings, so the order is by string, not by number: "10" sorts before
	 * "9".
	 */
	private final TreeMap<String, FujiFilmJob> jobList;

	public FujiFilmJobList() {
		this.jobList = new TreeMap<String, FujiFilmJob>();
	}

	public Map<String, FujiFilmJob> getJobList() {
		return jobList;
	}

	public void addJobToList(final FujiFilmJob fujiFilmJob) {
		// A job with the same number replaces the earlier one. A null job number throws
		// NullPointerException.
		this.jobList.put(fujiFilmJob.getJobNo(), fujiFilmJob);
	}

	/**
	 * The highest job number, compared as numbers. Throws NoSuchElementException when the list is
	 * empty.
	 */
	public String getLastKey() {
		return Collections.max(jobList.keySet(), Comparator.comparingLong(Long::parseLong));
	}
}
