/*
 * Serves the player's localized texts from one resource bundle, shared through a single instance;
 * formatMessage fills a text's {0}, {1} placeholders with the given arguments.
 */
package com.dratetro.streaming.media;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * The player's texts, from the bundle com/dratetro/streaming/media/PlayerLocalization.properties.
 */
public final class PlayerLocalization {

    private static final PlayerLocalization INSTANCE = new PlayerLocalization();

    /**
     * Loaded once, when the instance is created, using the class's fully qualified name as the
     * bundle base name.
     */
    private final ResourceBundle bundle = ResourceBundle.getBundle(PlayerLocalization.class.getName());

    private PlayerLocalization() {
    }

    public static PlayerLocalization getInstance() {
        return INSTANCE;
    }

    public String getString(String key) {
        // Throws MissingResourceException when the bundle has no such key.
        return bundle.getString(key);
    }

    public String formatMessage(String key, Object[] arguments) {
        return MessageFormat.format(getString(key), arguments);
    }
}
