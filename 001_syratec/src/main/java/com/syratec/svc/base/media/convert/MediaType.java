package com.syratec.svc.base.media.convert;

/**
 * Target format of a media conversion. Its text is the file extension, which is what the
 * command line and the target file name carry (see Command).
 */
public enum MediaType {
    WAV("wav"),
    MP3("mp3");

    private final String extension;

    MediaType(String extension) {
        this.extension = extension;
    }

    @Override
    public String toString() {
        return extension;
    }
}
