/*
 * Stand-in for the maker's library class of this name, which no package registry serves.
 */
package au.com.obbetix.globalization;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A country by its two-letter code; there is one instance per code, so instances compare by
 * identity.
 */
public final class Country {
    private static final Map<String, Country> countries = new ConcurrentHashMap<String, Country>();

    public static final Country NONE = getCountry("NONE");
    public static final Country INDIA = getCountry("IN");

    private final String a2;

    private Country(String a2) {
        this.a2 = a2;
    }

    public static Country getCountry(String a2) {
        return countries.computeIfAbsent(a2.toUpperCase(), Country::new);
    }

    public String getA2() {
        return a2;
    }
}
