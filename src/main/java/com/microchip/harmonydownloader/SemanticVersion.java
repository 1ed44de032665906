/*
 * Parses a version string into three non-negative integers and dot-separated pre-release
 * identifiers, throwing ParseException for any other shape. compareTo orders the numbers first,
 * then pre-release precedence.
 */
package com.microchip.harmonydownloader;

import java.text.ParseException;

/**
 * A MAJOR.MINOR.PATCH[-prerelease] version, ordered as semantic versioning does.
 */
public class SemanticVersion implements Comparable<SemanticVersion> {

    private final int[] numbers = new int[3];
    private final String[] preRelease;

    public SemanticVersion(String version) throws ParseException {
        int dash = version.indexOf('-');
        // The -1 limit keeps empty trailing parts, so "1.2." splits into three parts and fails the
        // digit check. A "+build" suffix also fails it, because it stays inside the third part.
        String[] parts = (dash < 0 ? version : version.substring(0, dash)).split("\\.", -1);

        if (parts.length != 3) {
            throw new ParseException("Not a semantic version: " + version, 0);
        }

        for (int i = 0; i < 3; i++) {
            if (!parts[i].matches("\\d+")) {
                throw new ParseException("Not a semantic version: " + version, 0);
            }
            numbers[i] = Integer.parseInt(parts[i]);
        }

        // "1.0.0-" yields one empty identifier, which the pattern below rejects.
        preRelease = dash < 0 ? new String[0] : version.substring(dash + 1).split("\\.", -1);

        for (String id : preRelease) {
            if (!id.matches("[0-9A-Za-z-]+")) {
                throw new ParseException("Not a semantic version: " + version, dash);
            }
        }
    }

    @Override
    public int compareTo(SemanticVersion o) {
        for (int i = 0; i < 3; i++) {
            if (numbers[i] != o.numbers[i]) {
                return Integer.compare(numbers[i], o.numbers[i]);
            }
        }

        // A pre-release comes before its release
        if (preRelease.length == 0 || o.preRelease.length == 0) {
            // A version without pre-release ranks higher. For 1.0.0 against 1.0.0-alpha the
            // lengths are 0 and 1, and compare(1, 0) gives 1. Two plain releases give 0.
            return Integer.compare(o.preRelease.length, preRelease.length);
        }

        for (int i = 0; i < Math.min(preRelease.length, o.preRelease.length); i++) {
            String a = preRelease[i];
            String b = o.preRelease[i];
            boolean aNumeric = a.matches("\\d+");
            boolean bNumeric = b.matches("\\d+");
            int res;

            if (aNumeric && bNumeric) {
                // Compares purely numeric identifiers by value, so "2" sorts before "11".
                res = Long.compare(Long.parseLong(a), Long.parseLong(b));
            } else if (aNumeric || bNumeric) {
                res = aNumeric ? -1 : 1;    // Numeric identifiers come first
            } else {
                res = a.compareTo(b);
            }

            if (res != 0) {
                return res;
            }
        }

        // When all shared identifiers match, the longer list ranks higher: alpha is below alpha.1.
        return Integer.compare(preRelease.length, o.preRelease.length);
    }
}
