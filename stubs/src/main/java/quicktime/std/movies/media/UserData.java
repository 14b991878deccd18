// Stand-in for the QuickTime for Java API (its native engine cannot be had here).
package quicktime.std.movies.media;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import quicktime.std.StdQTException;

/** Text items of a user data list by type; index 1 is the first item of a type. */
public class UserData {
    private final Map<Integer, List<String>> items;

    public UserData(Map<Integer, List<String>> items) {
        this.items = items;
    }

    public int countType(int type) {
        return items.getOrDefault(type, Collections.emptyList()).size();
    }

    public String getTextAsString(int type, int index, int regionTag) throws StdQTException {
        // regionTag is ignored here; QuickTime uses it to choose the text for that region.
        List<String> texts = items.getOrDefault(type, Collections.emptyList());
        if (index < 1 || index > texts.size()) {
            throw new StdQTException("User data item not found (-2026)");
        }
        return texts.get(index - 1);
    }
}
