/*
 * Starts the launcher process: it deletes leftover update files, keeps a single running instance,
 * reads the .wdl licence, loads the configuration and overlays the licence values on it, then
 * opens the Swing window when --swing is passed or the JavaFX interface otherwise. The licence is
 * read before the configuration, so a rejected licence exits with code 1 before any window opens.
 * applyLicense runs after config.load(), so non-blank licence values replace the loaded ones. A
 * missing or unreadable licence does not stop startup.
 */
package com.quaviria.launcher;

import com.quaviria.launcher.model.LicenseData;
import com.quaviria.launcher.service.ConfigManager;
import com.quaviria.launcher.service.LicenseReader;
import com.quaviria.launcher.ui.MainFrame;
import com.quaviria.launcher.util.SingleInstanceLock;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.stream.Stream;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LauncherApp {

    private static final Logger log = LoggerFactory.getLogger(LauncherApp.class);

    /**
     * main returns early after the duplicate-instance dialog or after queuing the Swing window;
     * otherwise it stays blocked inside startFX.
     */
    public static void main(String[] args) {
        // Limpa arquivos temporários deixados por atualizações anteriores.
        cleanupUpdateArtifacts();

        // ── Guarda de instância única ──
        if (!SingleInstanceLock.tryAcquire()) {
            JOptionPane.showMessageDialog(null,
                    "O Aurora Launcher já está em execução.",
                    "Instância duplicada", JOptionPane.WARNING_MESSAGE);
            // Returning here skips the shutdown hook, so an instance that failed tryAcquire never
            // calls release on a lock it does not hold.
            return;
        }
        // Registered only once the lock is held; the hook also runs on the System.exit(1) path
        // below, so a rejected licence still releases the lock.
        Runtime.getRuntime().addShutdownHook(
                new Thread(SingleInstanceLock::release, "lock-release"));

        // --- Leitura e validacao da licenca (.wdl) ---
        LicenseData license = null;
        try {
            LicenseReader licenseReader = new LicenseReader();
            license = licenseReader.readFromLauncherDir();
            // A null result means no license file was found, or it could not be read. Startup
            // continues with the config values as loaded.
            if (license == null) {
                log.warn("Nenhuma licença .wdl encontrada — iniciando em modo demo.");
            }
        } catch (SecurityException e) {
            // A SecurityException from the reader is the only case treated as a bad licence, and
            // its message is shown to the user.
            log.error("Licença inválida: {}", e.getMessage());
            JOptionPane.showMessageDialog(null,
                "Licença inválida ou expirada:\n" + e.getMessage()
                + "\n\nEntre em contato com a Aurora para renovar.",
                "Licença Inválida", JOptionPane.ERROR_MESSAGE);
            System.exit(1);
        } catch (Exception e) {
            // Any other exception leaves license null, so startup goes on exactly as when no file
            // exists.
            log.warn("Erro ao ler licença: {} — continuando em modo demo.", e.getMessage());
        }

        // --- Configuração ---
        ConfigManager config = new ConfigManager();
        config.load();

        if (license != null) {
            applyLicense(config, license);
        }

        // --swing abre a janela Swing; a thread de eventos mantém o processo vivo.
        if (Arrays.asList(args).contains("--swing")) {
            log.info("Iniciando interface Swing...");
            // Window creation is queued on the Swing event thread, and startInitSequence runs
            // after setVisible so it starts on a shown frame.
            SwingUtilities.invokeLater(() -> {
                MainFrame frame = new MainFrame(config);
                frame.setVisible(true);
                frame.startInitSequence();
            });
            // Returning here keeps the JavaFX interface from starting, so only one interface runs.
            return;
        }

        // Bloqueia esta thread até o encerramento da aplicação JavaFX.
        log.info("Iniciando interface JavaFX...");
        FXLauncherApp.startFX(config);
    }

    /**
     * Remove artefatos temporários deixados por atualizações anteriores
     * (arquivos "*_update.exe" e "quaviria_update.bat" na pasta do launcher).
     */
    private static void cleanupUpdateArtifacts() {
        // Any failure, such as an unlistable directory, is logged at debug level and swallowed, so
        // cleanup cannot stop startup.
        try {
            // The launcher folder, where the licence is read too: the folder of the jar or exe, or
            // the working directory when that can't be resolved.
            Path dir = LicenseReader.resolveLauncherDir();

            try (Stream<Path> stream = Files.list(dir)) {
                stream.filter(p -> {
                        // Names are lowercased, so "Client_UPDATE.EXE" is deleted, while
                        // "update.exe" is kept because it lacks the underscore before update.exe.
                        String n = p.getFileName().toString().toLowerCase();
                        return n.endsWith("_update.exe") || n.equals("quaviria_update.bat");
                    })
                    .forEach(p -> {
                        // Errors are ignored per file, so one file that cannot be deleted does not
                        // stop the rest of the stream.
                        try {
                            Files.deleteIfExists(p);
                            log.debug("Limpeza pós-update: {}", p.getFileName());
                        } catch (Exception ignored) {}
                    });
            }
        } catch (Exception e) {
            log.debug("cleanupUpdateArtifacts ignorado: {}", e.getMessage());
        }
    }

    /** Aplica todos os campos da licença sobre o ConfigManager. */
    private static void applyLicense(ConfigManager config, LicenseData lic) {
        // Each text field replaces the config value only when it is non-null and not blank, so an
        // empty field in the licence keeps the loaded value.
        if (lic.getManifestUrl()      != null && !lic.getManifestUrl().isBlank())
            config.setManifestUrl(lic.getManifestUrl());
        if (lic.getServerIp()         != null && !lic.getServerIp().isBlank())
            config.setServerIp(lic.getServerIp());
        // The port is copied only when positive; 0, the value of an unset int, keeps the config
        // port.
        if (lic.getServerPort()       >  0)
            config.setServerPort(lic.getServerPort());
        if (lic.getExecutableName()   != null && !lic.getExecutableName().isBlank())
            config.setExecutableName(lic.getExecutableName());
        if (lic.getLaunchArgs()       != null && !lic.getLaunchArgs().isBlank())
            config.setLaunchArgs(lic.getLaunchArgs());
        if (lic.getTemplateName()     != null && !lic.getTemplateName().isBlank())
            config.setTemplateName(lic.getTemplateName());
        if (lic.getWindowTitle()      != null && !lic.getWindowTitle().isBlank())
            config.setWindowTitle(lic.getWindowTitle());
        if (lic.getWebsiteUrl()       != null && !lic.getWebsiteUrl().isBlank())
            config.setWebsiteUrl(lic.getWebsiteUrl());
        if (lic.getNewsUrl()          != null && !lic.getNewsUrl().isBlank())
            config.setNewsUrl(lic.getNewsUrl());
        if (lic.getYoutubeUrl()       != null && !lic.getYoutubeUrl().isBlank())
            config.setYoutubeUrl(lic.getYoutubeUrl());
        if (lic.getFacebookUrl()      != null && !lic.getFacebookUrl().isBlank())
            config.setFacebookUrl(lic.getFacebookUrl());
        if (lic.getWhatsappUrl()      != null && !lic.getWhatsappUrl().isBlank())
            config.setWhatsappUrl(lic.getWhatsappUrl());
        if (lic.getInstagramUrl()     != null && !lic.getInstagramUrl().isBlank())
            config.setInstagramUrl(lic.getInstagramUrl());
        if (lic.getDiscordUrl()       != null && !lic.getDiscordUrl().isBlank())
            config.setDiscordUrl(lic.getDiscordUrl());
        if (lic.getHeroImageUrl()     != null && !lic.getHeroImageUrl().isBlank())
            config.setHeroImageUrl(lic.getHeroImageUrl());
        if (lic.getUsefulLinks()      != null && !lic.getUsefulLinks().isBlank())
            config.setUsefulLinks(lic.getUsefulLinks());
        if (lic.getSlideshowImages()  != null && !lic.getSlideshowImages().isBlank())
            config.setSlideshowImages(lic.getSlideshowImages());
        if (lic.getIconUrl()          != null && !lic.getIconUrl().isBlank())
            config.setIconUrl(lic.getIconUrl());
        // The log shows the licence's own manifest URL and expiry, even when a blank manifest URL
        // was not applied.
        log.info("Licença aplicada: cliente={} | manifest={} | exp={}",
                 lic.getClientName(), lic.getManifestUrl(), lic.getExpiresAt());
    }
}
