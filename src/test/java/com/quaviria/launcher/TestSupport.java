package com.quaviria.launcher;

import com.quaviria.launcher.tools.ManifestGenerator;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.SimpleFileServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.function.BooleanSupplier;

/** Shared by the tests: a static file server on 127.0.0.1 and waiting for background work. */
public final class TestSupport {

    private TestSupport() {}

    /** Serves {@code dir} on 127.0.0.1 at a free port, as the update server or news site. */
    public static HttpServer serve(Path dir) throws Exception {
        Files.createDirectories(dir);
        HttpServer server = SimpleFileServer.createFileServer(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), 0),
                dir.toAbsolutePath(), SimpleFileServer.OutputLevel.NONE);
        server.start();
        return server;
    }

    public static String url(HttpServer server) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Publishes {@code source} into the served folder with ManifestGenerator (zipped files). */
    public static String publish(Path source, Path served, HttpServer server) throws Exception {
        new ManifestGenerator(source, served, url(server), true, 2).generate();
        return url(server) + "manifest.json";
    }

    public static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out waiting for " + what);
            Thread.sleep(50);
        }
    }

    /** A fresh folder under target/ (the tests' working directory). */
    public static Path freshDir(String name) throws Exception {
        Path dir = Path.of("work", name).toAbsolutePath();
        if (Files.exists(dir)) {
            try (var walk = Files.walk(dir)) {
                walk.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
        return Files.createDirectories(dir);
    }
}
