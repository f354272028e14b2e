package com.brarorex.device.web.fujifilm.job;

import com.google.common.base.MoreObjects;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Job Log List - contains a list of most recently completed jobs
 * and a list of jobIds of jobs that are still not complete yet.
 */
public class FujiFilmJobLogList implements Serializable {

	private static final Logger logger = LoggerFactory.getLogger(FujiFilmJobLogList.class);

	private static final long serialVersionUID = 6418463430278685766L;

	private final int lastLogNo;
	private final int oldLastJobNo;
	private String lastJobNo;
	private final List<FujiFilmJob> completedJobList = new ArrayList<>();
	private final List<String> activeJobIdList = new ArrayList<>();


	public FujiFilmJobLogList(final int lastLogNo, @Nullable final String lastJobNo) {
		this.lastLogNo = lastLogNo;
		// Fixed numeric threshold for addJobLog. Null means 0, and a non-numeric value throws
		// NumberFormatException.
		this.oldLastJobNo = lastJobNo != null ? Integer.parseInt(lastJobNo) : 0;
		this.lastJobNo = lastJobNo;
	}

	public void addJobLog(final FujiFilmJobList list) {
		// Keys are visited in numeric order. lastJobNo ends as the last accepted key in
		// that order and stays unchanged if no key passes.
		list.getJobList().keySet().stream()
				.filter(s -> Integer.parseInt(s) > oldLastJobNo)
				.sorted(Comparator.comparingInt(Integer::parseInt))
				.forEach(s -> {
					lastJobNo = s;

					final FujiFilmJob job = list.getJobList().get(s);

					// if the job is completed, then add it to the completed job list,
					// otherwise add it to the active job ids (so it can be used to get more info).
					if (job.isCompleted()) {
						logger.debug("Found new completed job log: {}", job);

						// add it if it doesn't exist
						if (!completedJobList.contains(job)) {
							completedJobList.add(job);
						}
					} else {
						logger.debug("Found new active job log: {}", job);
						activeJobIdList.add(job.getJobId());
					}
				});
	}

	public List<FujiFilmJob> getCompletedJobList() {
		return completedJobList;
	}

	public List<String> getActiveJobIdList() {
		return activeJobIdList;
	}

	public int getLastLogNo() {
		return lastLogNo;
	}

	public String getLastJobNo() {
		return lastJobNo;
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(getClass())
				.add("lastLogNo", lastLogNo)
				.add("lastJobNo", lastJobNo)
				.add("oldLastJobNo", oldLastJobNo)
				.add("activeJobIdList", activeJobIdList)
				.add("completedJobsCount", completedJobList.size())
				.omitNullValues()
				.toString();
	}
}
