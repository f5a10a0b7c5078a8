/*
 * Each test writes licences with LicenseGenerator into a freshly emptied folder and reads them
 * with LicenseReader. The tests cover the fields surviving the round trip, a single changed
 * character being refused, and a past expiry being refused with its own message while today's date
 * still passes. They also check that a refusal inside readFromLauncherDir reaches the caller, and
 * that the generator's main writes a readable example file.
 */
package com.quaviria.launcher.service;

import static com.quaviria.launcher.TestSupport.freshDir;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quaviria.launcher.model.LicenseData;
import com.quaviria.launcher.tools.LicenseGenerator;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Licences written by LicenseGenerator and read back by LicenseReader, as the launcher reads them. */
class LicenseTest {

    /**
     * JUnit creates a new test instance for each method by default, so each test gets its own
     * reader.
     */
    private final LicenseReader reader = new LicenseReader();
    private Path dir;

    @BeforeEach
    void setUp() throws Exception {
        // freshDir deletes whatever a previous run left, so every test starts from an empty
        // folder.
        dir = freshDir("licence");
    }

    /**
     * Fixed fields, so each test only varies the expiry. Null is used where the expiry plays no
     * part, and LocalDate.toString gives the ISO text the licence stores.
     */
    private static LicenseData licence(String expiresAt) {
        LicenseData data = new LicenseData();
        data.setClientName("Cliente Teste");
        data.setManifestUrl("http://127.0.0.1:8080/manifest.json");
        data.setServerPort(7000);
        data.setExpiresAt(expiresAt);
        return data;
    }

    private Path written(LicenseData data, String name) throws Exception {
        Path file = dir.resolve(name);
        new LicenseGenerator().generate(data, file);
        return file;
    }

    /**
     * Changes exactly one character at the middle index. If it is 'A' it becomes 'B', otherwise
     * 'A', so the text always differs from what the generator wrote. For example, with 41
     * characters, index 20 is flipped.
     */
    private static void tamper(Path file) throws Exception {
        char[] blob = Files.readString(file).toCharArray();
        blob[blob.length / 2] = blob[blob.length / 2] == 'A' ? 'B' : 'A';
        Files.writeString(file, new String(blob));
    }

    @Test
    void aGeneratedLicenceReadsBackWithItsFields() throws Exception {
        // Tomorrow keeps the licence unexpired when it is read, and the same string must come back
        // from getExpiresAt.
        String tomorrow = LocalDate.now().plusDays(1).toString();

        LicenseData read = reader.readFile(written(licence(tomorrow), "cliente.wdl"));

        assertEquals("Cliente Teste", read.getClientName());
        assertEquals("http://127.0.0.1:8080/manifest.json", read.getManifestUrl());
        assertEquals(7000, read.getServerPort());
        assertEquals(tomorrow, read.getExpiresAt());
    }

    @Test
    void tamperedAndExpiredLicencesAreRefusedButTheExpiryDayIsValid() throws Exception {
        // No expiry, so the tampering is the only reason this licence can be refused.
        Path tampered = written(licence(null), "adulterada.wdl");
        tamper(tampered);
        Path expired = written(licence(LocalDate.now().minusDays(1).toString()), "expirada.wdl");

        assertThrows(SecurityException.class, () -> reader.readFile(tampered));
        // Only the prefix is checked, so the message may carry more text after it.
        SecurityException e = assertThrows(SecurityException.class, () -> reader.readFile(expired));
        assertTrue(e.getMessage().startsWith("Licença expirada"), e.getMessage());
        // Checked on LicenseData directly, without a file. A licence that expires today must still
        // count as valid.
        assertTrue(licence(LocalDate.now().toString()).isValid());
    }

    @Test
    void aTamperedLicenceInTheLauncherFolderReachesTheCaller() throws Exception {
        // Writes into the real folder that resolveLauncherDir returns, so the finally block
        // deletes the file to leave that folder as it was.
        Path file = LicenseReader.resolveLauncherDir().resolve("teste-adulterada.wdl");
        new LicenseGenerator().generate(licence(null), file);
        tamper(file);
        try {
            // readFromLauncherDir must let the SecurityException out rather than swallow it.
            assertThrows(SecurityException.class, reader::readFromLauncherDir);
        } finally {
            Files.delete(file);
        }
    }

    @Test
    void theGeneratorMainWritesTheExampleLicence() throws Exception {
        // main is given no arguments and writes exemplo.wdl relative to the working directory.
        // deleteIfExists cleans up even when main fails before writing the file.
        Path example = Path.of("exemplo.wdl");
        try {
            LicenseGenerator.main(new String[0]);
            assertEquals("Servidor Exemplo MU", reader.readFile(example).getClientName());
        } finally {
            Files.deleteIfExists(example);
        }
    }
}
