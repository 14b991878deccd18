/*
 * Collects debug key/value pairs in one shared instance and renders them, in case-insensitive key
 * order, as one text of "key: value" lines. The text is cached and rebuilt only after a change.
 * Entries are added only when the configuration flag is on, and with the flag off the text is
 * always empty.
 */
package com.dratetro.streaming.media.content.engine;

import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;

import net.lorrerel.common.Configuration;
import net.lorrerel.common.DebugUtilities;

public class PlayerOverlayInformationProvider {
  
  /**
   * Read once, when the class loads; it defaults to false.
   */
  public static final boolean DEBUG_PANEL_ENABLED =
      Configuration.getInstance().getBoolean("com.dratetro.streaming.media.content.engine.PlaybackEngine.debugPanelEnabled", false);
  
  private static PlayerOverlayInformationProvider instance;
  
  /**
   * Marks the cached text as stale, so the next getInfoAsString rebuilds it.
   */
  private volatile boolean isDirty = false;
  private volatile String toStringResult;
  
  /**
   * Sorts keys ignoring case, so "Fps" and "fps" are treated as the same key and the later value
   * replaces the earlier one.
   */
  private Map<String, Object> info = Collections.synchronizedMap(new TreeMap<String, Object>(new Comparator<String>() {
    public int compare(String key1, String key2) {
      if (key1 == null) {
        return key2 == null ? 0 : -1;
      }
      return key1.compareToIgnoreCase(key2);
    }
  }));

  private PlayerOverlayInformationProvider() {
  }
  
  public static synchronized PlayerOverlayInformationProvider getInstance() {
    if (instance == null) {
      instance = new PlayerOverlayInformationProvider();
    }
    return instance;
  }

  /**
   * With the flag off, additions are dropped, while removal and clear still work.
   */
  public void addInfoToMap(String key, Object value) {
    if (DEBUG_PANEL_ENABLED) {
      info.put(key, value);
      isDirty = true;
    }
  }

  public void removeInfoFromMap(String key) {
    info.remove(key);
    isDirty = true;
  }

  public void clear() {
    info.clear();
    isDirty = true;
  }

  public String getInfoAsString() {
    if (! DEBUG_PANEL_ENABLED) {
      return "";
    }
    
    if (! isDirty && toStringResult != null) {
      return toStringResult;
    }

    // Rebuilding the text must not happen on the GUI thread.
    DebugUtilities.assertIsNotGuiThread();

    // Build a new cache value. The flag is cleared before the map is read, so a change made
    // meanwhile marks the text stale again.
    isDirty = false;
    StringBuilder text = new StringBuilder();
    boolean first = true;
    // Iterating a synchronized map requires holding its lock, or concurrent puts could break the
    // iteration.
    synchronized (info) {
      for (Map.Entry<String, Object> entry : info.entrySet()) {
        if (first) {
          first = false;
        } else {
          text.append("\n");
        }
        text.append(entry.getKey()).append(": ").append(entry.getValue());
      }
    }
    toStringResult = text.toString();
    return toStringResult;
  }

  @Override
  public String toString() {
    return "PlayerOverlayInformationProvider{" +
        "info=" + info +
        '}';
  }
}
