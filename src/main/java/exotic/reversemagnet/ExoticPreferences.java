/*
 * Keeps a set of known device addresses in a private SharedPreferences file. Each read returns a
 * fresh HashSet copy. Adding and removing change that copy and then write the whole set back with
 * a synchronous commit, so the set the preferences hand out is never changed in place.
 */
package exotic.reversemagnet;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

public class ExoticPreferences {

    private static final String EXOTIC_PREFERENCES_FILE = "ExoticPreferences";

    private static final String PREF_KNOWN_ADDRESSES = "pref_known_addresses";

    private final SharedPreferences preferences;

    public ExoticPreferences(Context context) {
        preferences = context.getSharedPreferences(EXOTIC_PREFERENCES_FILE, Context.MODE_PRIVATE);
    }

    public Set<String> getKnownAddresses() {
        // An absent key gives an empty set. The copy matters because Android forbids changing the
        // set returned by getStringSet.
        return new HashSet<>(preferences.getStringSet(PREF_KNOWN_ADDRESSES, new HashSet<String>()));
    }

    public void addKnownAddress(String address) {
        Set<String> addresses = getKnownAddresses();

        if (!addresses.contains(address)) {
            addresses.add(address);
        }

        // Adding an address that is already known still writes back the unchanged set.
        preferences.edit().putStringSet(PREF_KNOWN_ADDRESSES, addresses).commit();
    }

    public void removeKnownAddress(String address) {
        Set<String> addresses = getKnownAddresses();

        if (addresses.contains(address)) {
            addresses.remove(address);
        }

        // Removing an unknown address likewise writes back the same set.
        preferences.edit().putStringSet(PREF_KNOWN_ADDRESSES, addresses).commit();
    }
}
