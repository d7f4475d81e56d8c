package com.syratec.core.common;

import com.syratec.core.excp.F9RuntimeException;

/**
 *
 * Utility class for comparing versions.
 */
public class Version {
    private static final String VERSION_DELEMITER = "\\.";
    private final int[] parts;
    private final String rawVersion;

    /**
     * Each dot-separated part must parse as an int: "1.x" and "1..2" throw NumberFormatException,
     * while "1.2." parses as 1.2 because split drops trailing empties.
     */
    public Version(String version) {
        if (version == null || version.isEmpty())
            throw new F9RuntimeException("Version must be specified.");
        rawVersion = version;
        parts = parseVersion(version);
    }

    /**
     * @return <pre>
     *  &lt;0, if this instance is less than {@code v} parameter
     *  &gt;0, if this instance is greater than {@code v} parameter
     *  0, if this instance is equal to {@code v} parameter
     *  </pre>
     * @param v
     */
    public int compareTo(Version v) {
        // A null version counts as lower than any version, so isLess(null) is false.
        if (v == null) {
            return 1;
        }
        int res = 0;

        // Parts compare numerically, so "1.10" is greater than "1.9".
        for (int i = 0, len = Math.min(this.parts.length, v.parts.length); i < len; i++) {
            if ((res = this.parts[i] - v.parts[i]) != 0) {
                return res;
            }
        }

        // With an equal common prefix the version with more parts is greater: "1.2.0" against
        // "1.2" gives 1.
        return this.parts.length - v.parts.length;
    }

    /**
     * @param comparableVersion
     * @return true if this instance is greater or equal to specified.
     */
    public boolean isGreaterOrEquals(Version comparableVersion) {
        return compareTo(comparableVersion) >= 0;
    }

    /**
     * @param comparableVersion
     * @return true if this instance is less than specified.
     */
    public boolean isLess(Version comparableVersion) {
        return !isGreaterOrEquals(comparableVersion);
    }

    public boolean isSameMajorRelease(Version version) {
        if (version == null)
            return false;

        // Only the shared leading parts are checked, and a 0 on either side matches anything:
        // "1.0.3" matches "1.4.3", and "2" matches "2.5.1".
        for (int i = 0, len = Math.min(version.parts.length, this.parts.length); i < len; i++) {
            int versionPart = version.parts[i];
            int thisVersionPart = this.parts[i];

            // 0 usually means *, so always valid
            if (versionPart == 0 || thisVersionPart == 0)
                continue;

            // regular check of version match
            if (versionPart != thisVersionPart)
                return false;
        }

        return true;
    }

    private static int[] parseVersion(String version) {
        String[] strParts = version.split(VERSION_DELEMITER);
        int[] parts = new int[strParts.length];
        for (int i = 0; i < strParts.length; i++) {
            parts[i] = Integer.parseInt(strParts[i]);
        }
        return parts;
    }

    public String getRawVersion() {
        return rawVersion;
    }

    @Override
    public String toString() {
        return "Version [" + rawVersion + "]";
    }

}
