/*
 * Checks SemanticVersion's ordering and parsing. Each adjacent pair in a sorted list must compare
 * lower to higher in both directions, and malformed text must throw ParseException.
 */
package com.microchip.harmonydownloader;

import static org.junit.Assert.*;

import java.text.ParseException;

import org.junit.Test;

public class SemanticVersionTest {

    @Test
    public void versionsOrderAsSemanticVersioningDoes() throws Exception {
        // Numeric pre-release parts compare as numbers (2 before 11) and come before alphanumeric
        // ones. A release follows its pre-releases, and 1.9.0 before 1.10.0 shows numeric, not
        // textual, ordering.
        String[] ordered = {"1.0.0-alpha", "1.0.0-alpha.1", "1.0.0-alpha.beta", "1.0.0-beta", "1.0.0-beta.2",
            "1.0.0-beta.11", "1.0.0-rc.1", "1.0.0", "1.9.0", "1.10.0", "1.10.1", "2.0.0"};

        for (int i = 0; i < ordered.length - 1; i++) {
            SemanticVersion lower = new SemanticVersion(ordered[i]);
            SemanticVersion higher = new SemanticVersion(ordered[i + 1]);
            assertTrue(ordered[i] + " < " + ordered[i + 1], lower.compareTo(higher) < 0 && higher.compareTo(lower) > 0);
        }
        assertEquals(0, new SemanticVersion("3.10.0").compareTo(new SemanticVersion("3.10.0")));
    }

    @Test
    public void textThatIsNotAVersionIsRefused() {
        for (String text : new String[] {"3.10", "3.10.0.1", "3.x.0", "", "3.10.0-", "3.10.0-rc..1"}) {
            try {
                new SemanticVersion(text);
                fail("parsed " + text);
            } catch (ParseException ex) {
                // expected
            }
        }
    }
}
