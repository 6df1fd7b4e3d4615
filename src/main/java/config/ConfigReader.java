package config;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/**
 * The node's settings: the defaults in {@code config.properties}, overridden by the node's own
 * properties file, overridden by system properties.
 */
public class ConfigReader {

    private final Properties properties = new Properties();

    public ConfigReader() {
        try (InputStream defaults = ConfigReader.class.getResourceAsStream("/config.properties")) {
            properties.load(defaults);
        } catch (final IOException e) {
            throw new IllegalStateException("The default settings cannot be read.", e);
        }
        properties.putAll(System.getProperties());
    }

    /**
     * @param nodeProperties the node's own properties file.
     */
    public ConfigReader(final Path nodeProperties) throws IOException {
        this();
        try (Reader reader = Files.newBufferedReader(nodeProperties, StandardCharsets.UTF_8)) {
            properties.load(reader);
        }
        properties.putAll(System.getProperties());
    }

    /**
     * @throws IllegalArgumentException if the key is not set.
     */
    public String getProperty(final String key) {
        final String value = properties.getProperty(key);
        if (value == null) {
            throw new IllegalArgumentException("The setting " + key + " is not set.");
        }
        return value.trim();
    }

    public int getInt(final String key) {
        return Integer.parseInt(getProperty(key));
    }

    public long getLong(final String key) {
        return Long.parseLong(getProperty(key));
    }

    public boolean getBoolean(final String key) {
        return Boolean.parseBoolean(getProperty(key));
    }
}
