package settings;

import java.util.HashMap;

/** A table's settings by name, as Gson reads them from the server's JSON object. */
public class SettingsMap<V> extends HashMap<String, V> {
}
