/*
 * Stand-in for the maker's library class of this name, which no package registry serves.
 */
package au.com.obbetix.globalization;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A language by its ISO 639 code, with a region where one is given (nl-be, zh-tw); there is one
 * instance per code, so instances compare by identity.
 */
public final class Language {
    private static final Map<String, Language> languages = new ConcurrentHashMap<String, Language>();

    public static final Language English = getLanguage("en");

    private final String code;

    private Language(String code) {
        this.code = code;
    }

    public static Language getLanguage(String code) {
        return languages.computeIfAbsent(code.toLowerCase(), Language::new);
    }
}
