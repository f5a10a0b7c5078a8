/*
 * Checks ManifestGenerator from its command line and its constructor. With --no-compress, files
 * are copied unchanged and the manifest records their paths, hashes, compressed false and a base
 * URL with a trailing slash. When one file's archive cannot be written, generate throws
 * ExecutionException and no manifest.json appears. A missing required argument is checked in a
 * separate JVM, where the exit status and printed usage can be seen.
 */
package com.quaviria.launcher.tools;

import static com.quaviria.launcher.TestSupport.freshDir;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quaviria.launcher.service.HashValidator;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.ExecutionException;

import org.junit.jupiter.api.Test;

class ManifestGeneratorTest {

    @Test
    void noCompressCopiesTheFilesAsTheyAre() throws Exception {
        Path root = freshDir("manifest");
        Path source = Files.createDirectories(root.resolve("source/Data"));
        Files.writeString(source.resolve("a.txt"), "alpha");
        Path output = root.resolve("output");

        // The base URL is passed without a trailing slash, and the manifest is expected to add
        // one.
        ManifestGenerator.main(new String[] {"--source", root.resolve("source").toString(),
                "--output", output.toString(), "--baseUrl", "http://127.0.0.1:1", "--threads", "1",
                "--no-compress"});

        assertEquals("alpha", Files.readString(output.resolve("Data/a.txt")));
        // With --no-compress no .zip archive should exist next to the copy.
        assertFalse(Files.exists(output.resolve("Data/a.txt.zip")));
        String manifest = Files.readString(output.resolve("manifest.json"));
        assertTrue(manifest.contains("\"baseUrl\": \"http://127.0.0.1:1/\""), manifest);
        assertTrue(manifest.contains("\"path\": \"Data/a.txt\""), manifest);
        assertTrue(manifest.contains("\"compressed\": false"), manifest);
        // The manifest must hold the file's SHA-256 as computeSHA256 prints it.
        assertTrue(manifest.contains(HashValidator.computeSHA256(source.resolve("a.txt").toFile())), manifest);
    }

    @Test
    void aFileThatCannotBeWrittenFailsTheRunWithoutAManifest() throws Exception {
        Path root = freshDir("manifest-failure");
        Path source = Files.createDirectories(root.resolve("source"));
        Files.writeString(source.resolve("a.txt"), "alpha");
        Files.writeString(source.resolve("b.txt"), "beta");
        Path output = root.resolve("output");
        // A folder stands where a.txt's archive goes, so that archive can't be written.
        Files.createDirectories(output.resolve("a.txt.zip"));

        // ExecutionException shows the per-file failure travels out of generate rather than being
        // dropped.
        assertThrows(ExecutionException.class,
                () -> new ManifestGenerator(source, output, "http://127.0.0.1:1/", true, 1).generate());
        // No manifest is written when any file fails.
        assertFalse(Files.exists(output.resolve("manifest.json")));
    }

    @Test
    void aMissingArgumentPrintsTheUsageAndExits1() throws Exception {
        // Starts the same java binary with the test's classpath. --baseUrl is left out, so main
        // takes its usage path, and its exit status of 1 can only be observed from a separate
        // process.
        Process p = new ProcessBuilder(ProcessHandle.current().info().command().orElseThrow(),
                "-cp", System.getProperty("java.class.path"), ManifestGenerator.class.getName(),
                "--source", "x", "--output", "y")
                .redirectErrorStream(true)
                .start();
        // All output is read before waitFor, so the child cannot block on a full pipe. Stderr is
        // merged into stdout by redirectErrorStream.
        String out = new String(p.getInputStream().readAllBytes());

        assertEquals(1, p.waitFor());
        assertTrue(out.contains("Uso: ManifestGenerator --source"), out);
    }
}
