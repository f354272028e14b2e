// Stands in for the printer maker's SDK (HP OXPd): not the maker's code, written from this
// project's callers, with only the members they use.
package com.hp.www.schemas.imaging.OXPd.service.scan;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class BasicOptionsProfile2 {

    protected PlexModes plexModes;
    protected MediaOrientations mediaOrientations;
    protected Resolutions resolutions;
    protected MediaSizes mediaSizes;
    protected FileTypesByColorModes fileTypesByColorModes;
    protected JobAssemblyModes jobAssemblyModes;
    protected ProgressDialogModes progressDialogModes;

    public BasicOptionsProfile2() {
    }

    public BasicOptionsProfile2(final PlexModes plexModes, final MediaOrientations mediaOrientations, final Resolutions resolutions, final MediaSizes mediaSizes, final FileTypesByColorModes fileTypesByColorModes, final JobAssemblyModes jobAssemblyModes, final ProgressDialogModes progressDialogModes) {
        this.plexModes = plexModes;
        this.mediaOrientations = mediaOrientations;
        this.resolutions = resolutions;
        this.mediaSizes = mediaSizes;
        this.fileTypesByColorModes = fileTypesByColorModes;
        this.jobAssemblyModes = jobAssemblyModes;
        this.progressDialogModes = progressDialogModes;
    }

    public PlexModes getPlexModes() {
        return plexModes;
    }

    public void setPlexModes(final PlexModes value) {
        this.plexModes = value;
    }

    public MediaOrientations getMediaOrientations() {
        return mediaOrientations;
    }

    public void setMediaOrientations(final MediaOrientations value) {
        this.mediaOrientations = value;
    }

    public Resolutions getResolutions() {
        return resolutions;
    }

    public void setResolutions(final Resolutions value) {
        this.resolutions = value;
    }

    public MediaSizes getMediaSizes() {
        return mediaSizes;
    }

    public void setMediaSizes(final MediaSizes value) {
        this.mediaSizes = value;
    }

    public FileTypesByColorModes getFileTypesByColorModes() {
        return fileTypesByColorModes;
    }

    public void setFileTypesByColorModes(final FileTypesByColorModes value) {
        this.fileTypesByColorModes = value;
    }

    public JobAssemblyModes getJobAssemblyModes() {
        return jobAssemblyModes;
    }

    public void setJobAssemblyModes(final JobAssemblyModes value) {
        this.jobAssemblyModes = value;
    }

    public ProgressDialogModes getProgressDialogModes() {
        return progressDialogModes;
    }

    public void setProgressDialogModes(final ProgressDialogModes value) {
        this.progressDialogModes = value;
    }

    @Override
    public String toString() {
        return "BasicOptionsProfile2{" + "plexModes=" + plexModes
                + ", mediaOrientations=" + mediaOrientations
                + ", resolutions=" + resolutions
                + ", mediaSizes=" + mediaSizes
                + ", fileTypesByColorModes=" + fileTypesByColorModes
                + ", jobAssemblyModes=" + jobAssemblyModes
                + ", progressDialogModes=" + progressDialogModes + "}";
    }
}
