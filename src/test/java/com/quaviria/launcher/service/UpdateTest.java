/*
 * Each test gets a freshly emptied update folder with source, served and game subfolders, plus an
 * HttpServer on the served folder. publish runs ManifestGenerator over source into served.
 * UpdateManager fetches the manifest and findOutdated lists what differs from the game folder.
 * DownloadWorker.execute runs in the background and reports through a DownloadListener. Outcome
 * turns the first ending callback into a string that the test waits on for at most 20 seconds.
 */
package com.quaviria.launcher.service;

import static com.quaviria.launcher.TestSupport.freshDir;
import static com.quaviria.launcher.TestSupport.publish;
import static com.quaviria.launcher.TestSupport.serve;
import static com.quaviria.launcher.TestSupport.url;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quaviria.launcher.model.FileEntry;
import com.quaviria.launcher.model.Manifest;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The update job: manifest from the server, local files compared, outdated ones downloaded and installed. */
class UpdateTest {

    /**
     * source is what gets published, served is what the HTTP server exposes, and game is the
     * install folder the worker writes into.
     */
    private Path source, served, game;
    private HttpServer server;

    @BeforeEach
    void setUp() throws Exception {
        Path root = freshDir("update");
        source = Files.createDirectories(root.resolve("source"));
        // Not created here, since serve creates it before starting the server.
        served = root.resolve("served");
        game = Files.createDirectories(root.resolve("game"));
        server = serve(served);
    }

    @AfterEach
    void tearDown() {
        // A delay of 0 stops the server at once, so the next test can bind a new free port.
        server.stop(0);
    }

    /** Records how a download run ended: "complete", "self-update" or "error: message". */
    static class Outcome implements DownloadListener {
        /**
         * CompletableFuture.complete only takes the first value, so later callbacks cannot change
         * how a run is recorded.
         */
        final CompletableFuture<String> end = new CompletableFuture<>();
        /**
         * volatile because the callbacks run on the worker's thread while the test reads these
         * fields on its own thread.
         */
        volatile long lastTotal, totalBytes;

        /**
         * Keeps only the latest call, so after a successful run the test can check that the final
         * report had td equal to tb.
         */
        @Override public void onProgress(String f, long d, long s, long td, long tb, double kbps) {
            lastTotal = td;
            totalBytes = tb;
        }
        @Override public void onStatus(String status) {}
        @Override public void onComplete()            { end.complete("complete"); }
        @Override public void onError(String message) { end.complete("error: " + message); }
        @Override public void onSelfUpdate()          { end.complete("self-update"); }

        String await() throws Exception {
            // A run that never calls onComplete, onError or onSelfUpdate makes get throw
            // TimeoutException after 20 seconds instead of hanging.
            return end.get(20, TimeUnit.SECONDS);
        }
    }

    private String run(Manifest manifest, List<FileEntry> files) throws Exception {
        Outcome outcome = new Outcome();
        new DownloadWorker(manifest.getBaseUrl(), files, game, outcome).execute();
        return outcome.await();
    }

    /**
     * Writes manifest.json by hand, bypassing the generator, so tests can list paths and archives
     * the generator would never produce. UpdateManager then fetches and parses it as usual.
     */
    private Manifest handWritten(String entries) throws Exception {
        Files.writeString(served.resolve("manifest.json"),
                "{\"baseUrl\":\"" + url(server) + "\",\"files\":[" + entries + "]}");
        return new UpdateManager(url(server) + "manifest.json", game).fetchManifest();
    }

    /**
     * size is always 1, and compressed is true only when an archive name is given. For example,
     * entry("d.txt", h, "d.txt.7z") gives "compressed":true,"compressedName":"d.txt.7z", and a
     * null name gives false and null.
     */
    private static String entry(String path, String hash, String compressedName) {
        return "{\"path\":\"" + path + "\",\"hash\":\"" + hash + "\",\"size\":1,"
                + "\"compressed\":" + (compressedName != null) + ",\"compressedName\":"
                + (compressedName != null ? "\"" + compressedName + "\"" : "null") + "}";
    }

    @Test
    void missingAndChangedFilesAreDownloadedVerifiedAndInstalled() throws Exception {
        Files.createDirectories(source.resolve("Data"));
        Files.writeString(source.resolve("Data/a.bin"), "alpha");
        Files.writeString(source.resolve("b.txt"), "beta");
        Files.writeString(source.resolve("c.txt"), "gamma");
        // b.txt already matches its source, c.txt differs, and Data/a.bin is missing, so only
        // a.bin and c.txt should be outdated.
        Files.writeString(game.resolve("b.txt"), "beta");
        Files.writeString(game.resolve("c.txt"), "old gamma");

        UpdateManager updates = new UpdateManager(publish(source, served, server), game);
        Manifest manifest = updates.fetchManifest();
        List<FileEntry> outdated = updates.findOutdated(manifest);

        assertEquals(List.of("Data/a.bin", "c.txt"), outdated.stream().map(FileEntry::getPath).toList());
        Outcome outcome = new Outcome();
        new DownloadWorker(manifest.getBaseUrl(), outdated, game, outcome).execute();
        assertEquals("complete", outcome.await());
        assertEquals("alpha", Files.readString(game.resolve("Data/a.bin")));
        assertEquals("gamma", Files.readString(game.resolve("c.txt")));
        // The last progress report must cover every byte of the run.
        assertEquals(outcome.totalBytes, outcome.lastTotal);
        // After installing, a second comparison finds nothing left to fetch.
        assertTrue(updates.findOutdated(manifest).isEmpty());
    }

    @Test
    void aCancelBetweenFilesEndsInErrorAndNotInCompletion() throws Exception {
        Files.writeString(source.resolve("a.txt"), "alpha");
        Files.writeString(source.resolve("b.txt"), "beta");
        UpdateManager updates = new UpdateManager(publish(source, served, server), game);
        Manifest manifest = updates.fetchManifest();
        // A one-slot array, so the listener built below can reach the worker that is only created
        // after it.
        DownloadWorker[] worker = new DownloadWorker[1];
        // a.txt.zip arrives in one block, so the cancel lands after its last read, between the files.
        Outcome outcome = new Outcome() {
            @Override public void onProgress(String f, long d, long s, long td, long tb, double kbps) {
                worker[0].cancel();
            }
        };
        worker[0] = new DownloadWorker(manifest.getBaseUrl(), updates.findOutdated(manifest), game, outcome);
        worker[0].execute();

        assertEquals("error: Download cancelado.", outcome.await());
        // Because of the cancel, the second file is never installed.
        assertFalse(Files.exists(game.resolve("b.txt")));
    }

    @Test
    void aHashThatDoesNotMatchEndsInErrorAndKeepsTheInstalledFile() throws Exception {
        Files.writeString(source.resolve("c.txt"), "gamma");
        Files.writeString(game.resolve("c.txt"), "old gamma");
        publish(source, served, server);
        String hash = HashValidator.computeSHA256(source.resolve("c.txt").toFile());
        Path manifestFile = served.resolve("manifest.json");
        // The replace finds the hash because computeSHA256 yields the same lower-case hex text the
        // generator wrote, which leaves an entry whose hash no download can match.
        Files.writeString(manifestFile, Files.readString(manifestFile).replace(hash, "0".repeat(64)));

        UpdateManager updates = new UpdateManager(url(server) + "manifest.json", game);
        Manifest manifest = updates.fetchManifest();
        String end = run(manifest, updates.findOutdated(manifest));

        assertTrue(end.startsWith("error: Hash inválido"), end);
        // The file already installed keeps its old content, so a download that fails verification
        // does not replace it.
        assertEquals("old gamma", Files.readString(game.resolve("c.txt")));
    }

    @Test
    void pathsOutsideTheGameFolderAreRefused() throws Exception {
        Files.writeString(source.resolve("evil"), "evil");
        publish(source, served, server);
        String hash = HashValidator.computeSHA256(source.resolve("evil").toFile());
        // A sibling of the game folder, the file the two paths below would reach if they were
        // accepted.
        Path outside = game.resolveSibling("escaped.txt");

        // The same escape is tried as a relative path with ".." and as an absolute path.
        for (String path : List.of("../escaped.txt", outside.toString())) {
            Manifest manifest = handWritten(entry(path, hash, "evil.zip"));
            String end = run(manifest, manifest.getFiles());
            assertTrue(end.startsWith("error: Caminho suspeito"), end);
        }
        assertFalse(Files.exists(outside));
    }

    @Test
    void sevenZipArchivesAreExtracted() throws Exception {
        Files.writeString(source.resolve("d.txt"), "delta");
        Files.createDirectories(served);
        // Built by hand because publish only produces zip archives.
        try (SevenZOutputFile out = new SevenZOutputFile(served.resolve("d.txt.7z").toFile())) {
            out.putArchiveEntry(out.createArchiveEntry(source.resolve("d.txt").toFile(), "d.txt"));
            out.write(Files.readAllBytes(source.resolve("d.txt")));
            out.closeArchiveEntry();
        }
        String hash = HashValidator.computeSHA256(source.resolve("d.txt").toFile());

        Manifest manifest = handWritten(entry("d.txt", hash, "d.txt.7z"));

        assertEquals("complete", run(manifest, manifest.getFiles()));
        assertEquals("delta", Files.readString(game.resolve("d.txt")));
    }

    @Test
    void anHttpErrorEndsInError() throws Exception {
        // No archive name, so the plain file is requested. missing.txt does not exist on the
        // server, which answers 404.
        Manifest manifest = handWritten(entry("missing.txt", "0".repeat(64), null));

        String end = run(manifest, manifest.getFiles());

        assertTrue(end.startsWith("error: HTTP 404"), end);
    }

    @Test
    void aFileThatCannotReplaceItsTargetBecomesASelfUpdate() throws Exception {
        Files.writeString(source.resolve("Launcher.exe"), "new launcher");
        // A folder that isn't empty can't be replaced by a file, as a running exe on Windows.
        Files.createDirectories(game.resolve("Launcher.exe"));
        // The file inside keeps the folder non-empty, so it cannot be replaced.
        Files.writeString(game.resolve("Launcher.exe/in-use"), "");
        UpdateManager updates = new UpdateManager(publish(source, served, server), game);
        Manifest manifest = updates.fetchManifest();

        assertEquals("self-update", run(manifest, updates.findOutdated(manifest)));
        // The new content is expected under the "_update" name beside the target.
        assertEquals("new launcher", Files.readString(game.resolve("Launcher_update.exe")));
        String script = Files.readString(game.resolve("quaviria_update.bat"));
        // The batch script must move the "_update" file by its full path.
        assertTrue(script.contains("move /y \"" + game.resolve("Launcher_update.exe") + "\""), script);
    }

    @Test
    void manifestUrlsMustBeHttpAndAnswer200() {
        // A non-HTTP scheme is refused with IOException.
        assertThrows(IOException.class,
                () -> new UpdateManager("ftp://127.0.0.1/manifest.json", game).fetchManifest());
        // Nothing has been published to the fresh served folder, so the server answers 404 and
        // fetchManifest throws.
        assertThrows(IOException.class,
                () -> new UpdateManager(url(server) + "manifest.json", game).fetchManifest());
    }
}
