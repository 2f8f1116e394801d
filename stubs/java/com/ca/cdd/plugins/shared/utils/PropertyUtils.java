// Stand-in for the shared plugin library's utility of the same name: plug-in settings, read from system
// properties.
package com.ca.cdd.plugins.shared.utils;

public class PropertyUtils {
    private static final PropertyUtils INSTANCE = new PropertyUtils();

    public static PropertyUtils getInstance() {
        return INSTANCE;
    }

    public String getProperty(String key, String defaultValue) {
        return System.getProperty(key, defaultValue);
    }
}
