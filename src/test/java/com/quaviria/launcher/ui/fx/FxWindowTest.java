/*
 * Drives the JavaFX launcher window end to end. A one-time setup starts the toolkit and builds a
 * source tree and a matching game folder. It serves the manifest and news over a local HTTP
 * server, opens a loopback socket for the status ping, saves the config and opens FXLauncherApp's
 * window. Every UI access goes through fx or onFx, which queue work on the FX thread and block the
 * test thread for the result; waitUntil polls conditions through check. The ordered tests share
 * the one stage and the game's Settings.ini, so each starts from the state earlier ones left.
 */
package com.quaviria.launcher.ui.fx;

import static com.quaviria.launcher.TestSupport.freshDir;
import static com.quaviria.launcher.TestSupport.publish;
import static com.quaviria.launcher.TestSupport.serve;
import static com.quaviria.launcher.TestSupport.url;
import static com.quaviria.launcher.TestSupport.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quaviria.launcher.FXLauncherApp;
import com.quaviria.launcher.service.ConfigManager;
import com.quaviria.launcher.service.RegistryManager;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.SimpleFileServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The JavaFX window as FXLauncherApp opens it, on a config whose manifest is served from 127.0.0.1. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class FxWindowTest {

    /**
     * Status label text that setup waits for before any test runs.
     */
    private static final String READY = "Os arquivos estão atualizados, bom jogo.";

    /**
     * Game folder shared by all tests; ini() reads its Settings.ini, and the unsaveable-ini test
     * swaps that file for a directory for a while.
     */
    private static Path game;
    private static HttpServer server;
    /**
     * Loopback listener whose port the config gives as serverPort; nothing ever calls accept on
     * it.
     */
    private static ServerSocket gameServer;
    private static Stage stage;

    /**
     * Queues work on the FX thread and blocks up to 20 seconds for its result. An exception from
     * work comes back wrapped in an ExecutionException, and a timeout as a TimeoutException.
     * Called on the FX thread itself, it would wait for a task that thread cannot run until the
     * timeout.
     */
    static <T> T fx(Callable<T> work) throws Exception {
        FutureTask<T> task = new FutureTask<>(work);
        Platform.runLater(task);
        return task.get(20, TimeUnit.SECONDS);
    }

    /**
     * The null return only satisfies Callable.
     */
    static void onFx(Runnable work) throws Exception {
        fx(() -> {
            work.run();
            return null;
        });
    }

    /**
     * Runs a condition on the FX thread for waitUntil polls and rethrows any checked failure, the
     * 20-second timeout included, as an IllegalStateException.
     */
    static boolean check(Callable<Boolean> condition) {
        try {
            return fx(condition);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The cast is unchecked, so the caller's target type picks T. A mismatch only fails as a
     * ClassCastException where the result is used, and a selector matching nothing gives null.
     */
    @SuppressWarnings("unchecked")
    static <T extends Node> T node(Window window, String selector) {
        return (T) window.getScene().lookup(selector);
    }

    /** The showing window that has a node for {@code selector} and is not {@code except}. */
    static Window windowWith(String selector, Window except) throws Exception {
        // A one-element array lets the lambda hand its match out; when several windows match, the
        // last one listed wins.
        Window[] found = new Window[1];
        waitUntil("a window with " + selector, () -> check(() -> {
            for (Window w : Window.getWindows()) {
                // Skipping except lets callers leave the main stage out of the search.
                if (w != except && w.getScene() != null && w.getScene().lookup(selector) != null) found[0] = w;
            }
            return found[0] != null;
        }));
        return found[0];
    }

    /**
     * Picks the button whose text is the check mark among the nodes with style class title-btn.
     * orElseThrow raises NoSuchElementException if none matches. It reads the scene graph, so
     * callers run it inside onFx.
     */
    static Button verifyButton(Window window) {
        return window.getScene().getRoot().lookupAll(".title-btn").stream()
                .map(Button.class::cast).filter(b -> "✔".equals(b.getText())).findFirst().orElseThrow();
    }

    /** The showing dialog titled {@code title}. */
    static Stage dialog(String title) throws Exception {
        Stage[] found = new Stage[1];
        waitUntil("the dialog " + title, () -> check(() -> {
            for (Window w : Window.getWindows()) {
                // Only Stage windows carry a title; the match must be exact, and the last one
                // listed wins.
                if (w instanceof Stage s && title.equals(s.getTitle())) found[0] = s;
            }
            return found[0] != null;
        }));
        return found[0];
    }

    /**
     * Read afresh on each call, so every assertion sees the file as the launcher last wrote it.
     */
    static String ini() throws Exception {
        return Files.readString(game.resolve("Settings.ini"));
    }

    @BeforeAll
    static void openWindow() throws Exception {
        // Platform.startup throws IllegalStateException when the toolkit already runs in this JVM,
        // so that case counts the latch down itself.
        CountDownLatch started = new CountDownLatch(1);
        try {
            Platform.startup(started::countDown);
        } catch (IllegalStateException alreadyStarted) {
            started.countDown();
        }
        started.await();

        Path root = freshDir("fx");
        Path source = Files.createDirectories(root.resolve("source/Data"));
        Files.writeString(source.resolve("a.txt"), "alpha");
        // The game gets the same Data/a.txt as the published source, so the startup check has
        // nothing to fetch and can reach READY.
        game = root.resolve("game");
        Files.createDirectories(game.resolve("Data"));
        Files.writeString(game.resolve("Data/a.txt"), "alpha");
        Path mainExe = Files.copy(Path.of(System.getProperty("project.basedir"), "stubs", "Main.exe"),
                game.resolve("Main.exe"));
        // setExecutable returns false when the permission cannot be set, hence the assertion.
        assertTrue(mainExe.toFile().setExecutable(true));

        Path served = root.resolve("served");
        server = serve(served);
        // Writes six entries; for i = 1 the date is "11 Abr" and for i = 6 it is "16 Abr". The
        // first test expects five children in the news list.
        StringBuilder news = new StringBuilder("[");
        for (int i = 1; i <= 6; i++) {
            news.append(i > 1 ? "," : "").append("{\"date\":\"1").append(i)
                .append(" Abr\",\"type\":\"update\",\"title\":\"Notícia ").append(i).append("\"}");
        }
        Files.writeString(served.resolve("news.json"), news.append("]"));
        // Port 0 picks a free port, bound to loopback with a backlog of 50.
        gameServer = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());

        // Removes a config left in the user's home by an earlier run before the new one is saved.
        Files.deleteIfExists(Path.of(System.getProperty("user.home"), ".quaviria", "launcher", "config.properties"));
        ConfigManager config = new ConfigManager();
        config.setManifestUrl(publish(root.resolve("source"), served, server));
        config.setGameRoot(game.toString());
        config.setNewsUrl(url(server) + "news.json");
        config.setServerPort(gameServer.getLocalPort());
        config.setTemplateName("dark_green");
        // Two entries, one per line, with name and URL split by a bar. They match the two children
        // the first test expects in usefulLinksBox; the single Discord URL matches the one child
        // of socialBox.
        config.setUsefulLinks("Site|http://127.0.0.1/\nLoja|http://127.0.0.1/loja");
        config.setDiscordUrl("http://127.0.0.1/discord");
        config.save();

        // The stage is built and started on the FX thread, which JavaFX requires for stages.
        stage = fx(() -> {
            Stage s = new Stage();
            new FXLauncherApp().start(s);
            return s;
        });
        // Setup blocks until the status shows READY, so every test starts after the update check
        // is done.
        waitUntil("the update check", () -> check(() ->
                READY.equals(((Label) node(stage, "#statusLabel")).getText())));
    }

    @AfterAll
    static void stop() throws Exception {
        // stop(0) closes the HTTP server without waiting for exchanges in progress.
        server.stop(0);
        gameServer.close();
        onFx(() -> {
            // Hiding a window removes it from Window.getWindows(), so the loop walks a copy.
            for (Window w : List.copyOf(Window.getWindows())) w.hide();
        });
    }

    @Test
    @Order(1)
    void theOpenedWindowIsReadyWithNewsStatusAndLinks() throws Exception {
        assertFalse(fx(() -> node(stage, "#startOrb").isDisabled()));
        assertTrue(fx(() -> stage.getScene().getRoot().getStyleClass().contains("theme-green")));
        assertEquals(2, fx(() -> ((Pane) node(stage, "#usefulLinksBox")).getChildren().size()));
        assertEquals(1, fx(() -> ((Pane) node(stage, "#socialBox")).getChildren().size()));
        // News and the ping may land after setup returns, so they are polled rather than read
        // once.
        waitUntil("the news", () -> check(() -> ((Pane) node(stage, "#newsList")).getChildren().size() == 5));
        waitUntil("the server ping", () -> check(() ->
                "● Status: Online".equals(((Label) node(stage, "#serverPill")).getText())));
    }

    @Test
    @Order(2)
    void aThemeDotSwitchesTheThemeAndSavesIt() throws Exception {
        // The second dot in themeBox is expected to select the red theme and drop theme-green from
        // the root.
        onFx(() -> {
            ((Button) ((Pane) node(stage, "#themeBox")).getChildren().get(1)).fire();
        });

        Parent root = stage.getScene().getRoot();
        assertTrue(fx(() -> root.getStyleClass().contains("theme-red") && !root.getStyleClass().contains("theme-green")));
        // A fresh ConfigManager loading from disk proves the choice was saved, not just applied.
        ConfigManager saved = new ConfigManager();
        saved.load();
        assertEquals("dark_red", saved.getTemplateName());
    }

    @Test
    @Order(3)
    void verifyingIntactFilesEndsInTheConfirmation() throws Exception {
        // The files still match the manifest, so verification should end in the completion dialog.
        // The dialog is closed before checking that the start button is enabled.
        onFx(() -> {
            verifyButton(stage).fire();
        });

        Stage confirmation = dialog("Verificação concluída");
        onFx(confirmation::close);
        assertFalse(fx(() -> node(stage, "#startOrb").isDisabled()));
    }

    @Test
    @Order(4)
    void theSettingsWindowsSaveAndShowTheirValuesAgain() throws Exception {
        onFx(() -> {
            ((Button) node(stage, "#settingsButton")).fire();
        });
        // The settings window is found by a node it holds; the main stage is excluded.
        Window settings = windowWith("#cbFontFamily", stage);
        onFx(() -> {
            ComboBox<String> font = node(settings, "#cbFontFamily");
            font.setValue("Verdana");
            ComboBox<RegistryManager.Resolution> resolution = node(settings, "#cbResolution");
            resolution.setValue(RegistryManager.Resolution.R1920x1080);
            ((CheckBox) node(settings, "#chkMaxFps")).setSelected(true);
            ((Spinner<Integer>) node(settings, "#spFontSize")).getValueFactory().setValue(14);
            ((ButtonBase) node(settings, "#applyButton")).fire();
        });

        // The whole file is passed as the message, so a failure shows what was written.
        assertTrue(ini().contains("FontName1= \"Verdana\""), ini());
        assertTrue(ini().contains("FontSize1= 14"), ini());
        // With chkMaxFps selected, the file is expected to hold DisableNewFPS= 0.
        assertTrue(ini().contains("DisableNewFPS= 0"), ini());

        // Reopening must show the values the first apply stored.
        onFx(() -> {
            ((Button) node(stage, "#settingsButton")).fire();
        });
        Window reopened = windowWith("#cbFontFamily", stage);
        assertEquals("Verdana", fx(() -> ((ComboBox<?>) node(reopened, "#cbFontFamily")).getValue()));
        assertEquals(RegistryManager.Resolution.R1920x1080,
                fx(() -> ((ComboBox<?>) node(reopened, "#cbResolution")).getValue()));

        onFx(() -> {
            ((ButtonBase) node(reopened, "#advancedButton")).fire();
        });
        // The advanced window opens from the reopened settings window and is found by its fog
        // checkbox.
        Window advanced = windowWith("#chkFog", stage);
        onFx(() -> {
            ((CheckBox) node(advanced, "#chkFog")).setSelected(false);
            ((CheckBox) node(advanced, "#chkShowFPS")).setSelected(true);
            ((ButtonBase) node(advanced, "#applyButton")).fire();
            // Hidden in the same FX task so the settings window does not stay open into later
            // tests.
            reopened.hide();
        });

        assertTrue(ini().contains("Fog= 0"), ini());
        assertTrue(ini().contains("ShowFPS= 1"), ini());
    }

    @Test
    @Order(5)
    void theStartOrbSavesTheLoginAndStartsTheGameWithResolvedArguments() throws Exception {
        // Both steps run in one FX task, so the login is in place before the start button is
        // fired.
        onFx(() -> {
            ((TextField) node(stage, "#loginField")).setText("jogador");
            ((Button) node(stage, "#startOrb")).fire();
        });

        Path args = game.resolve("launch-args.txt");
        // Files.exists guards the read so polling does not fail before the file appears. Three
        // lines is the full expected list.
        waitUntil("the game", () -> Files.exists(args) && check(() -> Files.readAllLines(args).size() == 3));
        assertEquals(List.of("connect", "/u127.0.0.1", "/p" + gameServer.getLocalPort()), Files.readAllLines(args));
        assertTrue(ini().contains("User= \"jogador\""), ini());
        ConfigManager saved = new ConfigManager();
        saved.load();
        assertEquals("jogador", saved.getUsername());
    }

    @Test
    @Order(6)
    void aSettingsIniThatCannotBeSavedIsReportedAndTheWindowStaysOpen() throws Exception {
        Path iniFile = game.resolve("Settings.ini");
        // The contents are kept so the finally block can restore them.
        String saved = ini();
        // A folder where the file should be: every write of it fails.
        Files.delete(iniFile);
        Files.createDirectory(iniFile);
        try {
            onFx(() -> {
                ((Button) node(stage, "#settingsButton")).fire();
            });
            Window settings = windowWith("#cbFontFamily", stage);
            // Not waited on: the error dialog holds the apply until it is closed.
            Platform.runLater(() -> ((ButtonBase) node(settings, "#applyButton")).fire());

            Stage error = dialog("Erro");
            onFx(error::close);
            // The failed save must leave the settings window showing.
            assertTrue(fx(settings::isShowing));
            onFx(settings::hide);
        } finally {
            // Files.delete removes the empty directory, and the saved text is written back as a
            // file.
            Files.delete(iniFile);
            Files.writeString(iniFile, saved);
        }
    }

    @Test
    @Order(7)
    void verifyingDuringADownloadCancelsTheDownloadAlreadyRunning() throws Exception {
        // A separate tree with a.txt and b.txt and an empty game folder, so the second window's
        // startup check has files to download.
        Path root = freshDir("fx-verify");
        Path source = Files.createDirectories(root.resolve("source"));
        Files.writeString(source.resolve("a.txt"), "alpha");
        Files.writeString(source.resolve("b.txt"), "beta");
        Path served = Files.createDirectories(root.resolve("served"));
        Path otherGame = Files.createDirectories(root.resolve("game"));

        // The first download of a.txt is held until the verify's own download asks for it.
        CountDownLatch verifyDownloading = new CountDownLatch(1);
        AtomicInteger aRequests = new AtomicInteger();
        AtomicInteger bRequests = new AtomicInteger();
        HttpHandler files = SimpleFileServer.createFileHandler(served.toAbsolutePath());
        HttpServer slow = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A cached pool lets the first a.txt.zip request block while later requests are still
        // served. A default HttpServer runs exchanges on one thread, so the releasing request
        // would never be handled.
        slow.setExecutor(Executors.newCachedThreadPool());
        slow.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The first a.txt.zip request waits on the latch for up to 20 seconds. Any later one
            // counts the latch down, which releases the first.
            if (path.endsWith("/a.txt.zip") && aRequests.incrementAndGet() == 1) {
                try {
                    verifyDownloading.await(20, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            } else if (path.endsWith("/a.txt.zip")) {
                verifyDownloading.countDown();
            }
            if (path.endsWith("/b.txt.zip")) bRequests.incrementAndGet();
            files.handle(exchange);
        });
        slow.start();
        try {
            ConfigManager config = new ConfigManager();
            config.setManifestUrl(publish(source, served, slow));
            config.setGameRoot(otherGame.toString());
            config.save();
            Stage second = fx(() -> {
                Stage s = new Stage();
                new FXLauncherApp().start(s);
                return s;
            });
            // Waits until the startup download is held on its first a.txt request before
            // verifying.
            waitUntil("the first download", () -> aRequests.get() == 1);

            onFx(() -> {
                verifyButton(second).fire();
            });

            waitUntil("the verify's download", () -> Files.exists(otherGame.resolve("b.txt")));
            // Time for a download still running to go on to b.txt as well.
            Thread.sleep(1000);
            // One request means only one download fetched b.txt; a second would show the held
            // startup download carried on.
            assertEquals(1, bRequests.get());
            assertEquals("beta", Files.readString(otherGame.resolve("b.txt")));
        } finally {
            // Stops the slow server even when an assertion fails; stop() hides the second window
            // with the rest.
            slow.stop(0);
        }
    }
}
