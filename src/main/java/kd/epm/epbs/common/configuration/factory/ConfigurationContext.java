package kd.epm.epbs.common.configuration.factory;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import kd.epm.epbs.common.configuration.enums.IAppConfigProp;

/**
 * App settings. Each app's settings are the classpath file epbs/config/&lt;appnum&gt;.properties
 * (UTF-8, app number in lower case), read once; an app without the file has no settings.
 */
public enum ConfigurationContext {
    INSTANCE;

    private static final String PATH = "epbs/config/%s.properties";

    /**
     * Keyed by the lower-cased app number, so "EPBS" and "epbs" share one entry. An app without
     * the file keeps its empty Properties, so the file is not looked for again.
     */
    private final Map<String, Properties> settings = new ConcurrentHashMap<>();

    /**
     * The setting's text for the app; null when the app does not set it.
     */
    @SuppressWarnings("unchecked")
    public <T> T loadProp(String appnum, IAppConfigProp prop) {
        // An unchecked cast of text: asking for a T other than String fails with
        // ClassCastException at the caller.
        return appnum == null ? null : (T) getSettings(appnum).getProperty(prop.getKey());
    }

    private Properties getSettings(String appnum) {
        return settings.computeIfAbsent(appnum.toLowerCase(Locale.ROOT), ConfigurationContext::readSettings);
    }

    private static Properties readSettings(String appnum) {
        Properties props = new Properties();
        String path = String.format(PATH, appnum);
        // A missing file gives empty settings; only a read failure throws.
        try (InputStream in = ConfigurationContext.class.getClassLoader().getResourceAsStream(path)) {
            if (in != null) {
                props.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            // An exception out of computeIfAbsent caches nothing, so the next call reads the file
            // again.
            throw new UncheckedIOException(e);
        }
        return props;
    }
}
