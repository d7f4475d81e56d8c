package com.syratec.svc.base.media.convert;

/**
 * Target format of a media conversion (see Command). No code in the program starts a conversion,
 * so no format is named anywhere.
 */
public enum MediaType {
}
