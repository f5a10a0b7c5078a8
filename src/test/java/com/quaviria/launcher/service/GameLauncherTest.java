/*
 * Checks GameLauncher against a fresh game folder. With Main.exe absent, isExecutableValid answers
 * false even for a null hash and launch throws FileNotFoundException. Once the file exists, its
 * own SHA-256 is accepted and a different hash is refused.
 */
package com.quaviria.launcher.service;

import static com.quaviria.launcher.TestSupport.freshDir;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class GameLauncherTest {

    @Test
    void aMissingOrAlteredExecutableIsNotValid() throws Exception {
        Path game = freshDir("launcher");
        GameLauncher missing = new GameLauncher(game, "Main.exe", "");
        assertFalse(missing.isExecutableValid(null));
        assertThrows(FileNotFoundException.class, missing::launch);

        Files.writeString(game.resolve("Main.exe"), "game");
        GameLauncher present = new GameLauncher(game, "Main.exe", "");
        String hash = HashValidator.computeSHA256(game.resolve("Main.exe").toFile());
        // The hash is upper-cased, so this assert shows the comparison ignores case, since
        // computeSHA256 returns lower-case hex.
        assertTrue(present.isExecutableValid(hash.toUpperCase()));
        // Sixty-four zeros has the length of a SHA-256 hex string but differs from the hash of
        // "game".
        assertFalse(present.isExecutableValid("0".repeat(64)));
    }
}
