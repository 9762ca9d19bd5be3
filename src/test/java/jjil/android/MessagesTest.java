/*
 * Checks that Messages returns the bundle's text for a known key and wraps an unknown key in
 * exclamation marks.
 */
package jjil.android;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MessagesTest {
    @Test
    public void givesTheBundlesTextOrMarksAMissingKey() {
        assertEquals("RgbStretch can only make an image larger", Messages.getString("RgbStretch.0"));
        assertEquals("!nothing.here!", Messages.getString("nothing.here"));
    }
}
