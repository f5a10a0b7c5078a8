/*
 * Drives the Swing classes on the event dispatch thread and inspects them through their component
 * trees. first walks containers depth first to find a component by type and predicate, and onEdt
 * runs a check on the event thread and hands back its answer. The tests cover the main frame
 * installing a missing file from a published manifest, the settings dialog saving the chosen
 * language to the registry, and the status panel's text, colour and player count.
 */
package com.quaviria.launcher.ui;

import static com.quaviria.launcher.TestSupport.freshDir;
import static com.quaviria.launcher.TestSupport.publish;
import static com.quaviria.launcher.TestSupport.serve;
import static com.quaviria.launcher.TestSupport.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.quaviria.launcher.model.ServerStatus;
import com.quaviria.launcher.service.ConfigManager;
import com.quaviria.launcher.service.RegistryManager;
import com.quaviria.launcher.service.RegistryManager.Language;
import com.quaviria.launcher.service.SettingsIniManager;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** The Swing window, as LauncherApp starts it with --swing. */
class SwingTest {

    /**
     * Only an exact match of the label's text counts.
     */
    private static boolean showsLabel(Container root, String text) {
        return first(root, JLabel.class, label -> text.equals(label.getText())) != null;
    }

    /** The first {@code type} in {@code root}, depth first, that {@code test} accepts. */
    private static <T> T first(Container root, Class<T> type, java.util.function.Predicate<T> test) {
        // Each child is tested before its own children are searched, so a match higher in the tree
        // wins over a deeper one. The method returns null when nothing matches.
        for (Component c : root.getComponents()) {
            if (type.isInstance(c) && test.test(type.cast(c))) return type.cast(c);
            if (c instanceof Container inner) {
                T found = first(inner, type, test);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static boolean onEdt(java.util.function.BooleanSupplier check) {
        // A one-slot array, since the lambda cannot assign a local variable.
        boolean[] result = new boolean[1];
        try {
            // invokeAndWait blocks until the check has run. Interruption and exceptions thrown by
            // the check are wrapped in IllegalStateException.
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
        // Configured only in memory, pointing at the local server and the fresh game folder.
        ConfigManager config = new ConfigManager();
        config.setManifestUrl(publish(root.resolve("source"), root.resolve("served"), server));
        config.setGameRoot(game.toString());
        AtomicReference<MainFrame> frame = new AtomicReference<>();
        try {
            // The frame is built, shown and started on the event thread because it is a Swing
            // component.
            SwingUtilities.invokeAndWait(() -> {
                frame.set(new MainFrame(config));
                frame.get().setVisible(true);
                frame.get().startInitSequence();
            });

            // Polled every 50 ms for up to 20 seconds, with each look at the labels made on the
            // event thread.
            waitUntil("the update", () -> onEdt(() -> showsLabel(frame.get(), "Os arquivos estão atualizados, bom jogo.")));
            assertEquals("alpha", Files.readString(game.resolve("Data/a.txt")));
        } finally {
            server.stop(0);
            // Runs even when the wait times out, so no window stays open after the test.
            SwingUtilities.invokeAndWait(() -> frame.get().dispose());
        }
    }

    @Test
    void theLanguagePickedInTheSettingsHeaderIsSaved() throws Exception {
        RegistryManager registry = new RegistryManager();
        // Starting from SPANISH means a saved ENGLISH can only have come from the dialog.
        registry.setLanguage(Language.SPANISH);
        SettingsIniManager ini = new SettingsIniManager(freshDir("swing-settings"));

        SwingUtilities.invokeAndWait(() -> {
            SettingsDialog dialog = new SettingsDialog(null, new ConfigManager(), registry, ini);
            // The header comes first, so its box is the first language box found.
            first(dialog, JComboBox.class, box -> box.getItemAt(0) instanceof Language)
                    .setSelectedItem(Language.ENGLISH);
            // Clicking Salvar is what writes the choice. dispose only closes the dialog.
            first(dialog, JButton.class, button -> "Salvar".equals(button.getText())).doClick();
            dialog.dispose();
        });

        assertEquals(Language.ENGLISH, registry.getLanguage());
    }

    @Test
    void theStatusPanelShowsTheServerStateAndPlayerCount() throws Exception {
        StatusPanel panel = new StatusPanel();
        // The labels are taken by position, so this relies on the panel adding the dot, the text
        // and the count in that order.
        JLabel dot = (JLabel) panel.getComponent(0);
        JLabel text = (JLabel) panel.getComponent(1);
        JLabel count = (JLabel) panel.getComponent(2);

        panel.applyStatus(ServerStatus.ONLINE);
        panel.setOnlineCount(37);
        // The asserts run through invokeAndWait, which executes after any work already queued on
        // the event thread.
        SwingUtilities.invokeAndWait(() -> {
            assertEquals("Servidor Online", text.getText());
            assertEquals(new Color(50, 205, 50), dot.getForeground());
            assertEquals("(37 online)", count.getText());
        });

        panel.applyStatus(ServerStatus.OFFLINE);
        SwingUtilities.invokeAndWait(() -> {
            assertEquals("Servidor Offline", text.getText());
            // Going offline is expected to clear the player count.
            assertEquals("", count.getText());
        });
    }
}
