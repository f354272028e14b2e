// Stands in for the printer maker's SDK (HP OXPd): not the maker's code, written from this
// project's callers, with only the members they use.
package com.hp.www.schemas.imaging.OXPd.service.scan;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class BasicOptions2 {

    protected FileType fileType;
    protected ColorMode colorMode;
    protected Resolution resolution;
    protected PlexMode plexMode;
    protected MediaOrientation mediaOrientation;
    protected MediaSize2 mediaSize;
    protected JobAssemblyMode jobAssemblyMode;
    protected ProgressDialogMode progressDialogMode;

    public BasicOptions2() {
    }

    public FileType getFileType() {
        return fileType;
    }

    public void setFileType(final FileType value) {
        this.fileType = value;
    }

    public ColorMode getColorMode() {
        return colorMode;
    }

    public void setColorMode(final ColorMode value) {
        this.colorMode = value;
    }

    public Resolution getResolution() {
        return resolution;
    }

    public void setResolution(final Resolution value) {
        this.resolution = value;
    }

    public PlexMode getPlexMode() {
        return plexMode;
    }

    public void setPlexMode(final PlexMode value) {
        this.plexMode = value;
    }

    public MediaOrientation getMediaOrientation() {
        return mediaOrientation;
    }

    public void setMediaOrientation(final MediaOrientation value) {
        this.mediaOrientation = value;
    }

    public MediaSize2 getMediaSize() {
        return mediaSize;
    }

    public void setMediaSize(final MediaSize2 value) {
        this.mediaSize = value;
    }

    public JobAssemblyMode getJobAssemblyMode() {
        return jobAssemblyMode;
    }

    public void setJobAssemblyMode(final JobAssemblyMode value) {
        this.jobAssemblyMode = value;
    }

    public ProgressDialogMode getProgressDialogMode() {
        return progressDialogMode;
    }

    public void setProgressDialogMode(final ProgressDialogMode value) {
        this.progressDialogMode = value;
    }

    @Override
    public String toString() {
        return "BasicOptions2{" + "fileType=" + fileType
                + ", colorMode=" + colorMode
                + ", resolution=" + resolution
                + ", plexMode=" + plexMode
                + ", mediaOrientation=" + mediaOrientation
                + ", mediaSize=" + mediaSize
                + ", jobAssemblyMode=" + jobAssemblyMode
                + ", progressDialogMode=" + progressDialogMode + "}";
    }
}
