/*
 * Page and sheet counts for one paper size within a job. The size is normalised at construction so
 * that sizes from different records compare equal. add merges another record of the same size into
 * this one, and isDuplex infers two-sided output from the counts.
 */
package com.brarorex.device.web.fujifilm.job;

import com.google.common.base.Preconditions;

import java.io.Serializable;
import java.util.Locale;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * Internal model representing a FujiFilm Job's medium details.
 */
public class FujiFilmJobMediumDetail implements Serializable {

	private static final long serialVersionUID = -7939351664081013292L;

	private final String paperSize;
	private int colorPages;
	private int grayscalePages;
	private int sheets;


	public FujiFilmJobMediumDetail(@Nullable final String paperSize, final int colorPages, final int grayscalePages, final int sheets) {
		// Null or padded input is normalised, for example " a4 " becomes "A4" and null becomes "".
		this.paperSize = StringUtils.trimToEmpty(paperSize).toUpperCase(Locale.US);
		this.colorPages = colorPages;
		this.grayscalePages = grayscalePages;
		this.sheets = sheets;
	}

	public void add(final FujiFilmJobMediumDetail pm) {
		// Throws IllegalArgumentException for mismatched sizes before any count changes.
		Preconditions.checkArgument(paperSize.equals(pm.paperSize), "Paper sizes don't match");
		this.colorPages = this.colorPages + pm.colorPages;
		this.grayscalePages = this.grayscalePages + pm.grayscalePages;
		this.sheets = this.sheets + pm.sheets;
	}

	public String getPaperSize() {
		return paperSize;
	}

	public int getColorPages() {
		return colorPages;
	}

	public int getTotalPages() {
		return colorPages + grayscalePages;
	}

	public int getSheets() {
		return sheets;
	}

	public boolean isDuplex() {
		// Duplex means more pages than sheets. For example, 4 pages on 2 sheets is true. A single
		// page, zero sheets, or 3 pages on 3 sheets is false.
		return getTotalPages() > 1 && getSheets() > 0 && getTotalPages() > getSheets();
	}

	@Override
	public String toString() {
		return ReflectionToStringBuilder.toString(this, ToStringStyle.SHORT_PREFIX_STYLE);
	}
}
