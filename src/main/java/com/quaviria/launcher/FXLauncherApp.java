package com.quaviria.launcher;

import com.quaviria.launcher.service.ConfigManager;
import com.quaviria.launcher.service.IconLoader;
import com.quaviria.launcher.service.RegistryManager;
import com.quaviria.launcher.service.SettingsIniManager;
import com.quaviria.launcher.ui.fx.MainController;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Path;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Inicializador JavaFX do launcher.
 *
 * <p>Lifecycle:
 * <pre>
 *   LauncherApp.main()
 *     → FXLauncherApp.startFX(config)   ← seta sharedConfig
 *         → Application.launch()        ← JavaFX cria instância e chama start()
 *             → FXLauncherApp.start(stage)  ← doStart() real
 * </pre>
 */
public class FXLauncherApp extends Application {

    /**
     * Logging uses SLF4J, so the backend and output depend on whatever binding is on the
     * classpath.
     */
    private static final Logger log = LoggerFactory.getLogger(FXLauncherApp.class);

    /**
     * Config compartilhada: preenchida por startFX() antes de Application.launch().
     * O JavaFX instancia FXLauncherApp internamente (reflexão), então uma instância
     * passada em construtor não funciona — usamos campo estático.
     */
    private static ConfigManager sharedConfig;

    // ── Entry-point ───────────────────────────────────────────────────────────

    /**
     * Guarda a configuração e inicia o JavaFX. {@code Application.launch()} bloqueia
     * a thread chamadora até o encerramento da aplicação.
     *
     * @param config configuração já carregada
     */
    public static void startFX(ConfigManager config) {
        // This must be set before launch, because JavaFX creates its own instance by reflection
        // and start() reads only this static field. Application.launch may run once per JVM, so
        // this method can be called only once.
        sharedConfig = config;
        Application.launch(FXLauncherApp.class);
    }

    // ── Application.start() ───────────────────────────────────────────────────

    @Override
    public void start(Stage stage) {
        try {
            doStart(stage);
        } catch (Exception e) {
            log.error("Falha crítica ao iniciar a interface: {}", e.getMessage(), e);
            // The failure is rethrown so that it leaves Application.launch instead of the
            // application running with no window.
            throw new RuntimeException("Falha ao iniciar interface JavaFX", e);
        }
    }

    private void doStart(Stage stage) throws Exception {
        // ── Config ─────────────────────────────────────────────────────────
        ConfigManager config = sharedConfig;
        // This is null only when start() runs without going through startFX, for example when
        // launched directly. In that case a default config is loaded from scratch.
        if (config == null) {
            log.warn("sharedConfig é null — criando ConfigManager padrão.");
            config = new ConfigManager();
            config.load();
        }

        // ── FXML ───────────────────────────────────────────────────────────
        URL fxmlUrl = getClass().getResource("/com/quaviria/launcher/ui/fx/MainView.fxml");
        if (fxmlUrl == null) {
            throw new IllegalStateException(
                    "MainView.fxml não encontrado no classpath.");
        }

        FXMLLoader loader = new FXMLLoader(fxmlUrl);
        // load() must come before getController(), because the controller exists only after the
        // FXML has been loaded.
        Parent root = loader.load();
        MainController ctrl = loader.getController();

        // ── Tema CSS ───────────────────────────────────────────────────────
        String styleClass = toFxThemeClass(config.getTemplateName());
        // The theme class goes on the root node, so themes.css rules scoped by that class apply to
        // the whole scene.
        root.getStyleClass().add(styleClass);

        // Scene com fundo transparente
        Scene scene = new Scene(root, Color.TRANSPARENT);
        addCss(scene, "/com/quaviria/launcher/ui/fx/themes.css");
        addCss(scene, "/com/quaviria/launcher/ui/fx/launcher.css");

        // ── Stage ──────────────────────────────────────────────────────────
        stage.initStyle(StageStyle.TRANSPARENT);
        stage.setTitle(config.getWindowTitle());
        stage.setScene(scene);
        stage.setResizable(false);

        // Ícone AWT também repassado ao controller.
        BufferedImage awtIcon = IconLoader.loadAwtIcon(config.getIconUrl());
        // A failed icon conversion only logs a warning. The same awtIcon is still passed to the
        // controller below.
        try (InputStream iconStream = IconLoader.toInputStream(awtIcon)) {
            stage.getIcons().add(new Image(iconStream));
        } catch (Exception e) {
            log.warn("Não foi possível aplicar ícone na Stage: {}", e.getMessage());
        }

        // ── Managers ───────────────────────────────────────────────────────
        SettingsIniManager iniManager;
        try {
            // If gameRoot is not a valid path, or loading fails, the catch replaces this with an
            // instance rooted at "." whose load() is never called.
            iniManager = new SettingsIniManager(Path.of(config.getGameRoot()));
            iniManager.load();
            // Pré-cadastra o usuário salvo no Settings.ini se ainda não temos um
            String iniUser = iniManager.get("AutoLogin", "User", "")
                                       .replace("\"", "").trim();
            // The saved user is used only when the config has no username, so a username already
            // in the config takes priority.
            if (!iniUser.isBlank() && config.getUsername().isBlank()) {
                config.setUsername(iniUser);
            }
        } catch (Exception e) {
            log.warn("Erro ao inicializar SettingsIniManager: {} — usando instância vazia.", e.getMessage());
            iniManager = new SettingsIniManager(Path.of("."));
        }

        RegistryManager registry;
        try {
            registry = new RegistryManager();
        } catch (Exception e) {
            log.warn("Erro ao inicializar RegistryManager: {}", e.getMessage());
            registry = new RegistryManager();
        }

        // ── Init do controller ─────────────────────────────────────────────
        log.info("Chamando MainController.init() — stage={}", stage);
        // init runs before show(), so the controller is set up before the window becomes visible.
        ctrl.init(config, iniManager, registry, stage, getHostServices(), awtIcon);

        stage.show();

        log.info("Interface JavaFX iniciada com tema: {}", styleClass);
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private void addCss(Scene scene, String resourcePath) {
        // A missing stylesheet is only logged; the window still opens without those styles.
        URL url = getClass().getResource(resourcePath);
        if (url != null) {
            scene.getStylesheets().add(url.toExternalForm());
        } else {
            log.warn("CSS não encontrado: {}", resourcePath);
        }
    }

    /**
     * Converte o templateName da licença para a classe CSS do tema.
     *
     * @param name ex.: "dark_blue", "dark_red", "dark_gold", "dark_green", "dark_purple"
     * @return classe CSS ex.: "theme-blue", "theme-red"
     */
    static String toFxThemeClass(String name) {
        // Null, blank and unknown names all map to "theme-blue". Matching is case-insensitive and
        // trimmed, so " Dark_Red " gives "theme-red". This mapping must stay in step with
        // LauncherTheme.forName.
        if (name == null) return "theme-blue";
        return switch (name.toLowerCase().trim()) {
            case "dark_red"    -> "theme-red";
            case "dark_gold"   -> "theme-gold";
            case "dark_green"  -> "theme-green";
            case "dark_purple" -> "theme-purple";
            default            -> "theme-blue";
        };
    }
}
