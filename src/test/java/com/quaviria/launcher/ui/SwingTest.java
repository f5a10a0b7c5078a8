package com.quaviria.launcher.ui;

import static com.quaviria.launcher.TestSupport.freshDir;
import static com.quaviria.launcher.TestSupport.publish;
import static com.quaviria.launcher.TestSupport.serve;
import static com.quaviria.launcher.TestSupport.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.quaviria.launcher.model.ServerStatus;
import com.quaviria.launcher.service.ConfigManager;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** The Swing window, as LauncherApp starts it with --swing. */
class SwingTest {

    private static boolean showsLabel(Container root, String text) {
        for (Component c : root.getComponents()) {
            if (c instanceof JLabel label && text.equals(label.getText())) return true;
            if (c instanceof Container inner && showsLabel(inner, text)) return true;
        }
        return false;
    }

    private static boolean onEdt(java.util.function.BooleanSupplier check) {
        boolean[] result = new boolean[1];
        try {
            SwingUtilities.invokeAndWait(() -> result[0] = check.getAsBoolean());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return result[0];
    }

    @Test
    void theMainFrameInstallsAMissingFileAndIsReadyToPlay() throws Exception {
        Path root = freshDir("swing");
        Path source = Files.createDirectories(root.resolve("source/Data"));
        Files.writeString(source.resolve("a.txt"), "alpha");
        Path game = Files.createDirectories(root.resolve("game"));
        HttpServer server = serve(root.resolve("served"));
        ConfigManager config = new ConfigManager();
        config.setManifestUrl(publish(root.resolve("source"), root.resolve("served"), server));
        config.setGameRoot(game.toString());
        AtomicReference<MainFrame> frame = new AtomicReference<>();
        try {
            SwingUtilities.invokeAndWait(() -> {
                frame.set(new MainFrame(config));
                frame.get().setVisible(true);
                frame.get().startInitSequence();
            });

            waitUntil("the update", () -> onEdt(() -> showsLabel(frame.get(), "Os arquivos estão atualizados, bom jogo.")));
            assertEquals("alpha", Files.readString(game.resolve("Data/a.txt")));
        } finally {
            server.stop(0);
            SwingUtilities.invokeAndWait(() -> frame.get().dispose());
        }
    }

    @Test
    void theStatusPanelShowsTheServerStateAndPlayerCount() throws Exception {
        StatusPanel panel = new StatusPanel();
        JLabel dot = (JLabel) panel.getComponent(0);
        JLabel text = (JLabel) panel.getComponent(1);
        JLabel count = (JLabel) panel.getComponent(2);

        panel.applyStatus(ServerStatus.ONLINE);
        panel.setOnlineCount(37);
        SwingUtilities.invokeAndWait(() -> {
            assertEquals("Servidor Online", text.getText());
            assertEquals(new Color(50, 205, 50), dot.getForeground());
            assertEquals("(37 online)", count.getText());
        });

        panel.applyStatus(ServerStatus.OFFLINE);
        SwingUtilities.invokeAndWait(() -> {
            assertEquals("Servidor Offline", text.getText());
            assertEquals("", count.getText());
        });
    }
}
