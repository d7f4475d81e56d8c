/*
 * Stand-in for the in-house foundation library (com.syratec.foundation), which was never shipped
 * with these parts: the settings of F9DBAccess, read from dbaccess-config.yaml. Nothing in these
 * parts reads a setting, so the stand-in keeps none and accepts any key of the file.
 */
package com.syratec.foundation.db;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class F9DBAccessConfig {
}
