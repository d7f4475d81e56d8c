/*
 * Hands one Command to an external converter through files and waits for the result. The
 * constructor fixes three files: jobId.command in the command folder, and commandId.<type> and
 * commandId.exit-status in the target folder. call writes the command file, then polls until the
 * exit status is negative, or it is non-negative and the target file is non-empty, or the deadline
 * from computeMaxJobTimeout passes. Success returns the target File; a negative status or a
 * timeout without a status throws F9RuntimeException; a timeout after a non-negative status
 * returns null.
 */
package com.syratec.svc.base.media.convert;

import com.syratec.core.excp.F9RuntimeException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.concurrent.Callable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Creates a command file to trigger media conversion service.
 * After write to the command file, this class will monitor the target
 * output folder for the target file for maximum 5 minutes.
 * On success, this class returns the target output file object.
 * On failure case a F9RuntimeException time out is raised.
 */
public class ConverterJob implements Callable<Object> {
    private static final Logger logger = LogManager.getLogger(ConverterJob.class);
    public String jobId;
    /**
     * Base wait in seconds for a source of up to MAX_FILE_SIZE bytes.
     */
    private int timeoutSec = 40;

    private static final int MAX_TIMEOUT_SEC = 300;
    /**
     * 10 MiB (10 × 1024 × 1024 bytes), the size step used to scale the timeout.
     */
    private static final int MAX_FILE_SIZE = 10485760;

    private int checkTargetFileIntervalMillis = 50;

    Command command;

    File commandFile;
    File targetFile;
    File exitStatusFile;
    /**
     * Always true, so refresh lists the folder on every poll.
     */
    private final boolean nfsDestination = true;


    public ConverterJob(String jobId, Command command, String commandFolder, String targetFolder) {
        logger.entry("ConverterJob", jobId, command, commandFolder, targetFolder);
        if (jobId == null || command == null || !command.hasValidData()) {
            throw new IllegalArgumentException("Invalid input");
        }
        this.jobId = jobId;
        this.command = command;
        this.commandFile = new File(commandFolder, jobId + ".command");
        this.targetFile = command.getTargetFile(targetFolder);
        this.exitStatusFile = new File(targetFolder, command.getCommandId() + ".exit-status");

    }

    /**
     * Scales the base timeout by whole 10 MiB steps, rounding down, and caps it at 300 s: 25 MiB
     * gives 2 × 40 = 80 s, 15 MiB stays at 40 s, 100 MiB gives 400 s, which is capped to 300 s. A
     * missing file or any error keeps the base value.
     */
    public int computeMaxJobTimeout() {
        int timeout = timeoutSec;
        String sourceFileName = command.getSourceFile();
        if (sourceFileName != null) {
            File sourceFile;
            try {
                sourceFile = new File(sourceFileName);
                if (sourceFile.exists()) {
                    long len = sourceFile.length();
                    if (len > MAX_FILE_SIZE) {
                        timeout = (int) ((len / MAX_FILE_SIZE) * timeout);
                        timeout = Math.min(timeout, MAX_TIMEOUT_SEC);
                    }
                } else {
                    logger.warn("computeMaxJobTimeout: can't find file " + sourceFileName);
                }
            } catch (Exception e) {
                logger.warn("computeMaxJobTimeout ", e);
            }
        }


        return timeout;
    }

    /**
     * Writes the command file and polls for the exit status and target files until done or timed out.
     */
    @Override
    public Object call() throws Exception {
        logger.entry("call");
        writeCommandFile();
        long startTime = System.currentTimeMillis();
        int exitStatus = -1;

        int timeout = computeMaxJobTimeout();
        while (true) {
            // Sleeps before the first check, so even an instant result costs at least one interval
            // (50 ms).
            sleep(checkTargetFileIntervalMillis);
            try {
                // The folder is listed before the existence checks each round; errors inside the
                // round are logged and polling continues.
                refresh(targetFile.getParentFile());
                if (exitStatusFile != null && exitStatusFile.exists() && exitStatusFile.length() > 0) {
                    exitStatus = getExitStatus();
                    // A negative status ends polling at once, without waiting for the target file,
                    // and leads to the exception below.
                    if (exitStatus < 0) {
                        // there was error
                        break;
                    }
                    // A non-negative status alone is not enough; the target file must also exist
                    // and be non-empty, so polling goes on until both hold.
                    if (targetFile != null && targetFile.exists() && targetFile.length() > 0) {
                        // converter service has finished
                        if (logger.isTraceEnabled()) {
                            long endTime = System.currentTimeMillis();
                            logger.trace(command.toString() + " Timetaken: " + (endTime - startTime) + " ms.");
                        }
                        break;
                    }
                }
            } catch (Exception e) {
                logger.catching(e);
            }
            // Deadline is timeout plus one second, e.g. 40 s gives 41000 ms after the command file
            // was written.
            if (System.currentTimeMillis() - startTime > (timeout + 1) * 1000) {
                // Clearing the target makes a timeout after a non-negative status return null
                // instead of a file.
                targetFile = null;
                break;
            }
        }
        if (exitStatus < 0) {
            throw new F9RuntimeException(500L, "Unable to convert media file to " + command.getTargetType() + " timeout=" + timeout);
        } else {
            return targetFile;
        }
    }

    private void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (Exception e) {
            logger.catching(e);
        }
    }

    public void checkFolder(String folderPath) {
        checkFolder(new File(folderPath));
    }

    /**
     * Creates the folder if missing and requires read and write access; every failure, including
     * the permission check, ends up wrapped in an F9RuntimeException.
     */
    public void checkFolder(File folder) {
        if (folder == null) {
            throw new F9RuntimeException("Command Folder not configured.");
        }
        try {
            if (!folder.exists()) {
                try {
                    folder.mkdirs();
                } catch (Exception e) {
                    throw new F9RuntimeException("Unable to create folder:" + folder.getAbsolutePath());
                }
            }
            if (!folder.canRead() || !folder.canWrite()) {
                throw new F9RuntimeException("No read write permissions for folder:" + folder.getAbsolutePath());
            }

        } catch (Exception e) {
            throw new F9RuntimeException(e);
        }
    }

    public void refresh(File folder) {
        if (nfsDestination) {
            try {
                folder.list();
            } catch (Exception e) {
                logger.catching(e);
            }
        }
    }

    /**
     * Up to two write attempts; after a failure it checks or creates the command folder before
     * retrying. If both attempts fail the method returns normally and call goes on to poll.
     */
    public void writeCommandFile() throws Exception {
        for (int i = 0; i < 2; i++) {
            try {
                writeFile();
                return;
            } catch (Exception e) {
                try {
                    checkFolder(commandFile.getParent());
                } catch (Exception ex) {
                    logger.catching(e);
                }
            }
        }
    }

    /**
     * FileWriter replaces any existing file, so the command file holds exactly one command line.
     */
    public void writeFile() throws IOException {
        try (BufferedWriter bout = new BufferedWriter(new FileWriter(commandFile))) {
            bout.write(command.toString());
            bout.flush();
        }
    }

    /**
     * If the exit status file exists, then read the exit status
     * else return -1
     */
    public int getExitStatus() throws FileNotFoundException {
        // Only the first line is parsed: "0" gives 0, while an empty file, a non-number or a read
        // error gives -1.
        try (BufferedReader bin = new BufferedReader(new FileReader(exitStatusFile))) {
            String line = bin.readLine();
            if (line != null && !line.isEmpty()) {
                return Integer.parseInt(line);
            }
            return -1;
        } catch (NumberFormatException | IOException e) {
            // We got some error. Hence finish the conversion.
            return -1;
        }
    }

}
