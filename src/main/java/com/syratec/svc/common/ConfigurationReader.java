/*
 * Loads a typed configuration object from a YAML file by trying candidate paths in a fixed order:
 * the classpath resource, then catalina.base/conf, then f9-foundation.base/conf, each added only
 * when it can be resolved. readFromYaml gives read a YAML factory, and read hands loadProperties a
 * callback that parses one path. The first path that exists and parses stops the search. If none
 * does, an F9RuntimeException is thrown.
 */
package com.syratec.svc.common;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.syratec.core.excp.F9RuntimeException;
import com.syratec.logging.ILogger;
import com.syratec.logging.Log4jLogger;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;

public class ConfigurationReader<T> {

    private static final ILogger LOG = Log4jLogger.build(ConfigurationReader.class);

    private final String configFileName;
    private final Class<T> objectType;

    /**
     * Both fields are fixed here, and each readFromYaml call repeats the whole search and parse.
     */
    public ConfigurationReader(String configFileName, Class<T> objectType) {
        this.configFileName = configFileName;
        this.objectType = objectType;
    }

    public T readFromYaml() {
        return read(new YAMLFactory());
    }

    private T read(JsonFactory jsonFactory) {
        // A lambda can only capture effectively final locals, so the parsed object leaves the
        // callback through this holder. It stays null until some path parses.
        AtomicReference<T> objectRef = new AtomicReference<>();
        loadProperties(configFileName, location -> {
            File file = new File(location);
            // Returning false makes loadProperties move on to the next candidate.
            if (!file.exists()) {
                return false;
            }

            ObjectMapper mapper = new ObjectMapper(jsonFactory);

            try {
                objectRef.set(mapper.readValue(file, objectType));
            } catch (IOException e) {
                LOG.catching(e);
                return false;
            }

            return true;
        });

        // Null here means no candidate both existed and parsed, which includes the case where no
        // location could be built at all.
        if (objectRef.get() == null) {
            throw new F9RuntimeException("Could not find " + configFileName + " config");
        }

        LOG.info("Config from {} was successfully loaded", configFileName);

        return objectRef.get();
    }

    private void loadProperties(String filename, Function<String, Boolean> action) {
        List<String> locations = new ArrayList<>();

        // A resource inside a jar has no file path that File can open, so it is skipped and the
        // search falls through.
        URL fileUri = getClass().getResource(filename);

        // getResource resolves the name against the package of the runtime class unless the name
        // starts with a slash.
        String filepath = null;
        if (fileUri != null) {
            try {
                // toURI().getPath() decodes escapes, so a directory name shown as my%20dir in the
                // URL becomes my dir, which File can open. The getFile fallback keeps the escaped
                // form.
                filepath = fileUri.toURI().getPath();
            } catch (URISyntaxException e) {
                filepath = fileUri.getFile();
            }
        }

        if (StringUtils.isNotBlank(filepath)) {
            locations.add(filepath);
        }
        String catalinaBase = System.getProperty("catalina.base");
        if (StringUtils.isNotBlank(catalinaBase)) {
            // For example, a catalina.base of /opt/tomcat with the filename app.yml gives
            // /opt/tomcat/conf/app.yml.
            locations.add(catalinaBase + "/conf/" + filename);
        }
        String f9Base = System.getProperty("f9-foundation.base");
        if (StringUtils.isNotBlank(f9Base)) {
            locations.add(f9Base + "/conf/" + filename);
        }

        // List order is priority order. The break stops at the first success, so later locations
        // are never read even when they exist.
        for (String configLocation : locations) {
            if (action.apply(configLocation)) {
                break;
            }
        }
    }

}
