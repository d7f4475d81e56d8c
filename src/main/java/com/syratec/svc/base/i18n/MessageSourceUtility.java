/*
 * Resolves message codes to localized text through a Spring MessageSource kept in a static field,
 * which the container fills by calling setMessageSource on an instance. Overloads without a locale
 * use the static defaultLocale. Overloads without a MessageSource argument use the stored one, so
 * they need setMessageSource to have run first.
 */
package com.syratec.svc.base.i18n;

import java.util.Locale;

import org.springframework.context.MessageSource;
import org.springframework.context.MessageSourceAware;
import org.springframework.context.NoSuchMessageException;

/**
 * Provides utility methods for obtaining messages from the message source.
 */
public class MessageSourceUtility implements MessageSourceAware {

	/**
	 * Shared by every instance and caller; each setMessageSource call replaces it for all of them.
	 */
	public static MessageSource messageSource = null;
	public static Locale defaultLocale = Locale.getDefault();

	@Override
	public void setMessageSource(MessageSource messageSource) {
		MessageSourceUtility.messageSource = messageSource;
	}

	public static String getMessage(String code) throws NoSuchMessageException {
		return getMessage(code, null, defaultLocale);
	}

	public static String getMessage(String code, Locale locale) throws NoSuchMessageException {
		return getMessage(code, null, locale);
	}

	public static String getMessage(String code, Object[] args) throws NoSuchMessageException {
		return getMessage(code, args, defaultLocale);
	}

	/**
	 * Reads the static field, which is null until setMessageSource has been called.
	 */
	public static String getMessage(String code, Object[] args, Locale locale) throws NoSuchMessageException {
		return messageSource.getMessage(code, args, locale);
	}

	public static String getMessage(MessageSource msgSrc, String code) throws NoSuchMessageException {
		return getMessage(msgSrc, code, null, defaultLocale);
	}

	public static String getMessage(MessageSource msgSrc, String code, Locale locale) throws NoSuchMessageException {
		return getMessage(msgSrc, code, null, locale);
	}

	public static String getMessage(MessageSource msgSrc, String code, Object[] args) throws NoSuchMessageException {
		return getMessage(msgSrc, code, args, defaultLocale);
	}

	public static String getMessage(MessageSource msgSrc, String code, Object[] args, Locale locale) throws NoSuchMessageException {
		return msgSrc.getMessage(code, args, locale);
	}

	public Locale getDefaultLocale() {
		return defaultLocale;
	}

	/**
	 * Instance setter that writes the static default, so it changes every later call that omits a
	 * locale.
	 */
	public void setDefaultLocale(Locale defaultLocale) {
		MessageSourceUtility.defaultLocale = defaultLocale;
	}
}
