/*
 * One media conversion request: a source path, a target media type and a random UUID made per
 * instance. toString gives the line "source;type;id" ending in a newline that is written to the
 * command file, and the same id names the output file.
 */
package com.syratec.svc.base.media.convert;

import java.io.File;
import java.util.UUID;

public class Command {
    public static final String DELIMETER = ";";
    public static final String EOL = "\n";
    /**
     * A fresh random id per instance keeps output file names of concurrent commands apart.
     */
    private String commandId = UUID.randomUUID().toString();
    private String sourceFile;
    private MediaType targetType;

    public Command(String sourceFile, MediaType targetType) {
        this.setSourceFile(sourceFile);
        this.setTargetType(targetType);
    }

    @Override
    public String toString() {
        // Example: source "/in/a.wav" gives "/in/a.wav;<type>;<commandId>\n".
        return new StringBuilder(getSourceFile()).append(DELIMETER).append(getTargetType()).append(DELIMETER).append(this.commandId).append(EOL).toString();
    }

    public boolean hasValidData() {
        return getSourceFile() != null && getTargetType() != null;
    }

    /**
     * Output name is "<commandId>.<type>", e.g. a command id plus "." plus the type's string form.
     */
    public File getTargetFile(String targetFolder) {
        return new File(targetFolder, this.commandId + "." + getTargetType());
    }

    public String getSourceFile() {
        return sourceFile;
    }

    public void setSourceFile(String sourceFile) {
        this.sourceFile = sourceFile;
    }

    public MediaType getTargetType() {
        return targetType;
    }

    public void setTargetType(MediaType targetType) {
        this.targetType = targetType;
    }

    public String getCommandId() {
        return commandId;
    }

}
