/*
 * Starts from an empty reg store to check the defaults for resolution and volume. It then writes
 * each game setting through RegistryManager and reads it back. The expected values show how some
 * inputs are stored: a volume of 15 reads back as 10, and a depth of 16 means no 32-bit colour.
 */
package com.quaviria.launcher.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quaviria.launcher.service.RegistryManager.Language;
import com.quaviria.launcher.service.RegistryManager.Resolution;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** The game settings in the registry, through reg (stubs/reg, first on the tests' PATH). */
class RegistryManagerTest {

    /**
     * JUnit creates a new test instance per method by default, so this field is never shared
     * between tests.
     */
    private final RegistryManager registry = new RegistryManager();

    @Test
    void valuesWrittenAreReadBackAndMissingOnesGiveTheDefaults() throws Exception {
        // The reg stub keeps its values in the file named by REG_STORE, so deleting it makes every
        // read below miss and return its default.
        Files.deleteIfExists(Path.of(System.getenv("REG_STORE")));
        assertEquals(Resolution.R1024x768, registry.getResolution());
        assertEquals(10, registry.getVolume());

        registry.setResolution(Resolution.R1920x1080);
        registry.setLanguage(Language.ENGLISH);
        registry.setWindowMode(true);
        registry.setSoundOn(false);
        registry.setMusicOn(false);
        // 15 is written, yet the assert below expects 10 back, the same value as the default.
        registry.setVolume(15);
        // A depth of 16 is expected to make is32BitColor false.
        registry.setColorDepth(16);

        assertEquals(Resolution.R1920x1080, registry.getResolution());
        assertEquals(Language.ENGLISH, registry.getLanguage());
        assertTrue(registry.isWindowMode());
        assertFalse(registry.isSoundOn());
        assertFalse(registry.isMusicOn());
        assertEquals(10, registry.getVolume());
        assertFalse(registry.is32BitColor());
    }
}
