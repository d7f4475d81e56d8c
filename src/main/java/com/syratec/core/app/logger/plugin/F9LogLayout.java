/*
 * A Log4j2 layout plugin that writes each event through an inner PatternLayout. When the event
 * carries a throwable, it appends a second piece made of "[ERROR] ", the ExceptionData JSON and
 * the line separator. Instances come from Builder.build, which both the builder factory and
 * createLayout reach. build is the only place shown that creates the inner layout. Header and
 * footer bytes are taken from that inner layout, and the content-format map is always empty.
 */
package com.syratec.core.app.logger.plugin;

import com.syratec.svc.base.util.Constants;
import com.google.common.base.Charsets;

import java.nio.charset.Charset;
import java.util.Collections;
import java.util.Map;

import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.DefaultConfiguration;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.config.plugins.PluginAttribute;
import org.apache.logging.log4j.core.config.plugins.PluginBuilderAttribute;
import org.apache.logging.log4j.core.config.plugins.PluginBuilderFactory;
import org.apache.logging.log4j.core.config.plugins.PluginConfiguration;
import org.apache.logging.log4j.core.config.plugins.PluginElement;
import org.apache.logging.log4j.core.config.plugins.PluginFactory;
import org.apache.logging.log4j.core.layout.AbstractStringLayout;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.apache.logging.log4j.core.pattern.RegexReplacement;

@Plugin(name = "Five9LogLayout", category = "Core", elementType = "layout", printObject = true)

public class F9LogLayout extends AbstractStringLayout {

    /**
     * Default throwable options in both the builder and the createLayout attribute.
     */
    public static final String DEFAULT_THROWABLE_OPTIONS = "detail";
    /**
     * Must be set, as Builder.build does, before toSerializable, getHeader or getFooter is called,
     * because all three delegate to it.
     */
    protected PatternLayout patternLayout;

    protected F9LogLayout(Charset aCharset) {
        super(aCharset);
    }

    protected F9LogLayout(Charset aCharset, byte[] headerBytes, byte[] footerBytes) {
        super(aCharset, headerBytes, footerBytes);
    }

    @Override
    public String toSerializable(final LogEvent paramLogEvent) {

        final StringBuilder buf = new StringBuilder();

        // The pattern output comes first. With the default "%m%n" pattern it ends in a line break,
        // so the JSON piece starts on its own line.
        buf.append(patternLayout.toSerializable(paramLogEvent));

        // Events without a throwable produce only the pattern output.
        if (paramLogEvent.getThrown() != null) {
            final ExceptionData logData = new ExceptionData(paramLogEvent);
            buf.append("[ERROR] ").append(logData.toJSONString()).append(Constants.LINE_SEPARATOR);
        }

        return buf.toString();
    }

    @Override
    public byte[] getHeader() {
        return patternLayout.getHeader();
    }

    @Override
    public byte[] getFooter() {
        return patternLayout.getFooter();
    }

    @Override
    public Map<String, String> getContentFormat() {
        return Collections.emptyMap();
    }

    @PluginBuilderFactory
    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder implements org.apache.logging.log4j.core.util.Builder<F9LogLayout> {

        /**
         * Same default as the pattern attribute of createLayout.
         */
        @PluginBuilderAttribute
        private String pattern = "%m%n";
        /**
         * A null configuration is replaced with a DefaultConfiguration in build.
         */
        @PluginConfiguration
        private Configuration configuration = null;
        @PluginElement("Replace")
        private RegexReplacement regexReplacement = null;
        @PluginBuilderAttribute
        private Charset charset = Charsets.UTF_8;
        /**
         * Always true and without a setter, so the inner pattern layout is built to always write
         * exceptions.
         */
        private final boolean alwaysWriteExceptions = true;
        /**
         * Has no plugin annotation, so only code calling withNoConsoleNoAnsi can change it from
         * false.
         */
        private boolean noConsoleNoAnsi = false;
        @PluginBuilderAttribute
        private String header = null;
        @PluginBuilderAttribute
        private String footer = null;
        @PluginBuilderAttribute
        private String throwableOptions = DEFAULT_THROWABLE_OPTIONS;

        private Builder() {
        }

        public Builder withPattern(String pattern) {
            this.pattern = pattern;
            return this;
        }

        public Builder withConfiguration(Configuration configuration) {
            this.configuration = configuration;
            return this;
        }

        public Builder withRegexReplacement(RegexReplacement regexReplacement) {
            this.regexReplacement = regexReplacement;
            return this;
        }

        public Builder withCharset(Charset charset) {
            this.charset = charset;
            return this;
        }

        public Builder withNoConsoleNoAnsi(boolean noConsoleNoAnsi) {
            this.noConsoleNoAnsi = noConsoleNoAnsi;
            return this;
        }

        public Builder withHeader(String header) {
            this.header = header;
            return this;
        }

        public Builder withFooter(String footer) {
            this.footer = footer;
            return this;
        }

        public Builder withThrowableOptions(String throwableOptions) {
            this.throwableOptions = throwableOptions;
            return this;
        }

        /**
         * Each call creates a new layout and a new inner pattern layout from the builder's current
         * values.
         */
        public F9LogLayout build() {

            if (configuration == null) {
                configuration = new DefaultConfiguration();
            }

            // Header and footer are passed to the inner pattern layout, and this layout reads its
            // header and footer from it.
            final F9LogLayout expLayout = new F9LogLayout(charset);

            expLayout.patternLayout = PatternLayout.newBuilder()
                    .withPattern(pattern)
                    .withConfiguration(configuration)
                    .withRegexReplacement(regexReplacement)
                    .withCharset(charset)
                    .withAlwaysWriteExceptions(alwaysWriteExceptions)
                    .withNoConsoleNoAnsi(noConsoleNoAnsi)
                    .withHeader(header)
                    .withFooter(footer)
                    .build();

            if (throwableOptions == null) {
                throwableOptions = DEFAULT_THROWABLE_OPTIONS;
            }

            return expLayout;
        }
    }

    /**
     * Maps the configuration attributes onto the builder, defaulting the pattern to "%m%n" and the
     * charset to UTF-8. The noConsoleNoAnsi option is not exposed here, so it stays false on this
     * path.
     */
    @PluginFactory
    public static F9LogLayout createLayout(
            @PluginAttribute(value = "pattern", defaultString = "%m%n") String pattern,
            @PluginConfiguration Configuration config,
            @PluginElement("Replace") RegexReplacement replace,
            @PluginAttribute(value = "charset", defaultString = "UTF-8") Charset charset,
            @PluginAttribute("header") String header,
            @PluginAttribute("footer") String footer,
            @PluginAttribute(value = "throwableOptions", defaultString = DEFAULT_THROWABLE_OPTIONS) final String throwableOptions) {

        return newBuilder()
                .withPattern(pattern)
                .withConfiguration(config)
                .withRegexReplacement(replace)
                .withCharset(charset)
                .withHeader(header)
                .withFooter(footer)
                .withThrowableOptions(throwableOptions)
                .build();
    }
}
