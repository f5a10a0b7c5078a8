/*
 * Checks how SettingsIniManager edits Settings.ini. Lines it does not touch, including comments,
 * blank lines and odd spacing, must come back byte for byte. A changed key is rewritten as "KEY=
 * value", a new key goes to the end of its existing section, and a new section goes to the end of
 * the file. A missing file is written from scratch. A file that cannot be read makes save throw
 * and leaves the bytes on disk unchanged.
 */
package com.quaviria.launcher.service;

import static com.quaviria.launcher.TestSupport.freshDir;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class SettingsIniManagerTest {

    @Test
    void savingKeepsUntouchedLinesAndPlacesNewKeysInTheirSections() throws Exception {
        Path game = freshDir("ini");
        Files.writeString(game.resolve("Settings.ini"), """
                ; cabeçalho
                [CLIENT]
                REVERSE_MODE         = 2
                POP_UP = 0 ; comentário
                # outro

                [Font]
                FontName1 = "Tahoma"
                """);
        SettingsIniManager ini = new SettingsIniManager(game);
        ini.load();

        // The inline comment after the value and the spaces around it are dropped, so get returns
        // just "0".
        assertEquals("0", ini.get("CLIENT", "POP_UP", "?"));
        // The quotes around Tahoma are stripped on read.
        assertEquals("Tahoma", ini.get("Font", "FontName1", "?"));

        // Only this line is rewritten, and the expected text shows its padding becomes
        // "REVERSE_MODE= 3".
        ini.setInt("CLIENT", "REVERSE_MODE", 3);
        // true is written as 1. The key goes after the CLIENT section's last line, including its
        // comment and blank line, and before [Font].
        ini.setBool("CLIENT", "NEW_KEY", true);
        // Graphics has no section yet, so it is added after [Font] at the end of the file,
        // followed by a blank line.
        ini.setInt("Graphics", "DisableNewFPS", 0);
        ini.save();

        assertEquals("""
                ; cabeçalho
                [CLIENT]
                REVERSE_MODE= 3
                POP_UP = 0 ; comentário
                # outro

                NEW_KEY= 1
                [Font]
                FontName1 = "Tahoma"
                [Graphics]
                DisableNewFPS= 0

                """, Files.readString(game.resolve("Settings.ini")));
    }

    @Test
    void aMissingFileIsWrittenFromScratch() throws Exception {
        Path game = freshDir("ini-new");
        SettingsIniManager ini = new SettingsIniManager(game);
        ini.load();
        // set stores the value as given, quotes included, even though get strips them on read.
        ini.set("AutoLogin", "User", "\"jogador\"");
        ini.save();

        // Even a single new section ends with a blank line.
        assertEquals("[AutoLogin]\nUser= \"jogador\"\n\n", Files.readString(game.resolve("Settings.ini")));
    }

    @Test
    void aFileThatCannotBeReadIsNotOverwritten() throws Exception {
        Path game = freshDir("ini-unreadable");
        // Encoded in ISO-8859-1, so ç and ã are single bytes that do not form valid UTF-8.
        byte[] latin1 = "[AutoLogin]\nUser = \"antigo\"\n; configuração\n[Font]\nFontName1 = \"Tahoma\"\n"
                .getBytes(StandardCharsets.ISO_8859_1);
        Files.write(game.resolve("Settings.ini"), latin1);
        SettingsIniManager ini = new SettingsIniManager(game);
        ini.load();
        ini.set("AutoLogin", "User", "\"jogador\"");

        // Saving a file that load could not read throws instead of writing.
        assertThrows(IllegalStateException.class, ini::save);
        // The file is compared byte for byte, so no partial write or re-encoding is allowed.
        assertArrayEquals(latin1, Files.readAllBytes(game.resolve("Settings.ini")));
    }
}
