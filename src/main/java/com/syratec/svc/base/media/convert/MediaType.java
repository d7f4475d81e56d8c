package com.syratec.svc.base.media.convert;

/**
 * Target format of a media conversion. Its text is the file extension, which the command line
 * and the target file name carry (see Command).
 */
public enum MediaType {
    WAV, MP3;

    @Override
    public String toString() {
        return name().toLowerCase();
    }
}
