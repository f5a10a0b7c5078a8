/*
 * Main launcher window controller. Once FXML loading has run initialize, init receives the
 * services and must be called before any handler, because every handler reads the injected config.
 * init builds the theme dots, social and link buttons, hero background, slideshow and tray icon,
 * loads news off the FX thread, pings the server every 30 s and starts an update check. The check
 * fetches a manifest on a virtual thread and either finishes at once or hands the outdated files
 * to a DownloadWorker, which reports back through the DownloadListener callbacks. The start orb's
 * disabled flag is the shared ready signal: the check disables it, onComplete enables it, and a
 * listener on it starts or stops the breathing animation.
 */
package com.quaviria.launcher.ui.fx;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.quaviria.launcher.model.FileEntry;
import com.quaviria.launcher.model.Manifest;
import com.quaviria.launcher.model.NewsItem;
import com.quaviria.launcher.model.ServerStatus;
import com.quaviria.launcher.service.ConfigManager;
import com.quaviria.launcher.service.DownloadListener;
import com.quaviria.launcher.service.DownloadWorker;
import com.quaviria.launcher.service.GameLauncher;
import com.quaviria.launcher.service.NewsHtmlParser;
import com.quaviria.launcher.service.RegistryManager;
import com.quaviria.launcher.service.SettingsIniManager;
import com.quaviria.launcher.service.UpdateManager;

import java.awt.Desktop;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.MouseAdapter;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javafx.animation.Animation;
import javafx.animation.FadeTransition;
import javafx.animation.KeyFrame;
import javafx.animation.ScaleTransition;
import javafx.animation.Timeline;
import javafx.application.HostServices;
import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Controller da tela principal.
 */
public class MainController implements Initializable, DownloadListener {

    private static final Logger log = LoggerFactory.getLogger(MainController.class);
    /**
     * One shared Gson instance, used only to decode a news response that arrives as a JSON array.
     */
    private static final Gson   GSON = new Gson();

    // ── Carrega a fonte FontAwesome Brands se disponível ──────────────────────
    private static final Font FA_BRANDS;
    static {
        // If the font resource is missing or reading it throws, loaded stays null, so FA_BRANDS
        // may be null. The size of 1 only registers the font; nodes pick their own size.
        Font loaded = null;
        try (InputStream is = MainController.class.getResourceAsStream("/fonts/fa-brands-400.ttf")) {
            if (is != null) loaded = Font.loadFont(is, 1);
        } catch (Exception ignored) {}
        FA_BRANDS = loaded;
    }

    // ── FXML ──────────────────────────────────────────────────────────────────
    @FXML private HBox             titleBar;
    @FXML private HBox             themeBox;
    @FXML private HBox             socialBox;
    @FXML private Region           heroBg;
    @FXML private StackPane        heroPanel;
    @FXML private VBox             usefulLinksBox;
    @FXML private TextField        loginField;
    @FXML private Label            urlLabel;
    @FXML private Label            newsTag;
    @FXML private VBox             newsList;
    @FXML private Label            statusLabel;
    @FXML private Label            totalPctLabel;
    @FXML private Label            speedLabel;
    @FXML private Label            serverPill;
    @FXML private ProgressBar      totalBar;
    @FXML private ProgressBar      updateBar;
    @FXML private Button           startOrb;

    // ── Slideshow ────────────────────────────────────────────────────────────
    @FXML private Region      slideshowBg1;
    @FXML private Region      slideshowBg2;
    /**
     * Filled once by setupSlideshow, one entry per non-blank config line, and never changed
     * afterwards.
     */
    private final List<String> slideshowImages = new ArrayList<>();
    /**
     * Index of the image on slideCurrent; advanceSlide moves it forward and wraps it.
     */
    private int               slideshowIndex   = 0;
    private Region            slideCurrent;       // camada atualmente visível
    private Region            slideNext;          // camada que recebe a próxima imagem
    /**
     * Stays null when fewer than two images are configured, which is why shutdown checks it before
     * stopping it.
     */
    private Timeline          slideshowTimer;

    // ── Serviços ──────────────────────────────────────────────────────────────
    private ConfigManager    config;
    private SettingsIniManager iniManager;
    private RegistryManager  registry;
    private Stage            stage;
    private HostServices     hostServices;

    /**
     * A single daemon thread, so the 30 s ping never keeps the JVM alive. shutdown stops it with
     * shutdownNow.
     */
    private final ScheduledExecutorService scheduler =
            Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "ping-thread"); t.setDaemon(true); return t;
            });

    /**
     * The worker from the most recent check that found outdated files; a new check replaces it.
     */
    private DownloadWorker currentWorker;
    /**
     * Created by setupTray but only placed in the system tray while the window is hidden. Null
     * when the tray is unsupported or setup failed, and minimizeToTray then falls back to
     * iconifying.
     */
    private TrayIcon           trayIcon;
    private ScaleTransition    breatheAnim;
    private BufferedImage      appIcon;

    // ─────────────────────────────────────────────────────────────────────────

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // breathe na esfera final — aparece somente quando o botão não está desabilitado
        breatheAnim = new ScaleTransition(Duration.seconds(3), startOrb);
        // Grows from 1.0 to 1.04 over 3 s and auto-reverses, so one full grow-and-shrink cycle
        // takes 6 s.
        breatheAnim.setFromX(1.0); breatheAnim.setFromY(1.0);
        breatheAnim.setToX(1.04);  breatheAnim.setToY(1.04);
        breatheAnim.setAutoReverse(true);
        breatheAnim.setCycleCount(Animation.INDEFINITE);

        // disabled=false → orbe pronto → anima; disabled=true → verificando → para
        startOrb.disableProperty().addListener((obs, was, isNow) -> {
            // isNow is the new disabled value. The listener fires only on a change, so the orb
            // starts breathing the first time a check enables it.
            if (!isNow) {
                breatheAnim.play();
            } else {
                // stop() leaves the node at whatever scale it had mid-cycle, so the scale is reset
                // to 1.0 by hand.
                breatheAnim.stop();
                startOrb.setScaleX(1.0);
                startOrb.setScaleY(1.0);
            }
        });
    }

    /** Injeta as dependências e prepara a tela. */
    public void init(ConfigManager config, SettingsIniManager iniManager,
                     RegistryManager registry, Stage stage,
                     HostServices hostServices, BufferedImage appIcon) {
        // All handlers below read these fields, so nothing may fire before init has run.
        this.config      = config;
        this.iniManager  = iniManager;
        this.registry    = registry;
        this.stage       = stage;
        this.hostServices = hostServices;
        this.appIcon     = appIcon;

        // With implicit exit disabled, the process ends only through shutdown, which calls
        // Platform.exit and System.exit.
        Platform.setImplicitExit(false);  // tray keeps app alive after hide

        // Drag window by title bar
        double[] dragOffset = new double[2];
        // The offset sits in an array because lambdas can capture only effectively final locals.
        // The press records where the cursor is inside the scene, and the drag subtracts that from
        // the screen position to keep the same grab point. Example: press at scene (120, 10), drag
        // to screen (500, 300), window moves to (380, 290).
        titleBar.setOnMousePressed(e -> { dragOffset[0] = e.getSceneX(); dragOffset[1] = e.getSceneY(); });
        titleBar.setOnMouseDragged(e -> {
            stage.setX(e.getScreenX() - dragOffset[0]);
            stage.setY(e.getScreenY() - dragOffset[1]);
        });

        // URL label
        urlLabel.setText("🌐  " + config.getWebsiteUrl());
        // The URL is read again on each click, so a change saved in settings takes effect without
        // rebuilding the label.
        urlLabel.setOnMouseClicked(e -> openUrl(config.getWebsiteUrl()));

        // News tag
        String newsUrl = config.getNewsUrl();
        if (!newsUrl.isBlank()) {
            newsTag.setText(newsUrl.replaceFirst("^https?://", "").replaceAll("/.*$", ""));
        }

        // Login field
        String user = config.getUsername();
        if (user.isBlank()) {
            // The ini stores the user wrapped in double quotes (see persistLogin), so they are
            // stripped before display.
            user = iniManager.get("AutoLogin", "User", "").replace("\"", "").trim();
        }
        loginField.setText(user);

        // Salva login no ini quando o usuário sai do campo
        loginField.focusedProperty().addListener((obs, was, focused) -> {
            // Saves on focus loss, so a typed name survives even if the game is never started.
            if (!focused) persistLogin();
        });

        // Temas + botões de seleção
        buildThemeSwitcher();

        // Ícones sociais e links úteis
        buildSocialButtons();
        // Both builders clear their container first, so calling them again replaces the buttons
        // instead of duplicating them.
        buildUsefulLinks();
        applyHeroBg();

        // Slideshow do centro da imagem hero
        setupSlideshow();

        // System tray
        setupTray();

        // Notícias (off thread para não travar)
        if (!newsUrl.isBlank()) loadNews(newsUrl);

        // Ping do servidor a cada 30 s
        scheduler.scheduleAtFixedRate(this::pingServer, 0, 30, TimeUnit.SECONDS);

        // Logo ao abrir: verifica diferenças e baixa/atualiza se necessário
        startUpdateSequence(false);
    }

    // ── Temas ─────────────────────────────────────────────────────────────────

    private void buildThemeSwitcher() {
        // {cssClass, templateName, hexColor}
        record ThemeEntry(String fxClass, String templateName, String hex) {}
        // templateName is the value written to config, and toFxThemeClass maps it back. Both tables
        // must agree, or the saved theme shows blue as active.
        ThemeEntry[] themes = {
            new ThemeEntry("theme-blue",   "dark_blue",   "#3c78e6"),
            new ThemeEntry("theme-red",    "dark_red",    "#d23741"),
            new ThemeEntry("theme-gold",   "dark_gold",   "#d2a523"),
            new ThemeEntry("theme-green",  "dark_green",  "#2db950"),
            new ThemeEntry("theme-purple", "dark_purple", "#9141d7"),
        };
        // Unknown, blank or null names map to blue, so exactly one dot is marked active whenever
        // the saved name matches a table row.
        String activeCss = toFxThemeClass(config.getTemplateName());
        // The switcher is rebuilt after every theme change, so the old dots must go before the
        // "active" marker is placed again.
        themeBox.getChildren().clear();

        for (ThemeEntry t : themes) {
            String fxCls   = t.fxClass();
            String templateName = t.templateName();
            boolean isActive = fxCls.equals(activeCss);

            Button dot = new Button();
            dot.getStyleClass().add("theme-dot");
            if (isActive) dot.getStyleClass().add("active");
            dot.setStyle("-fx-background-color: " + t.hex() + ";");
            // The tooltip is the colour word taken from the CSS class; for example, "theme-gold"
            // shows "gold".
            dot.setTooltip(new Tooltip(t.fxClass().replace("theme-", "")));
            // fxCls and templateName are fresh locals each iteration, so every dot keeps its own
            // theme.
            dot.setOnAction(e -> switchTheme(fxCls, templateName));
            themeBox.getChildren().add(dot);
        }
    }

    /**
     * Called only from a theme dot's action, so the title bar is already attached to a scene.
     */
    private void switchTheme(String fxClass, String templateName) {
        Parent root = titleBar.getScene().getRoot();
        // Removes every theme class, not just the current one, so the root ends with exactly one.
        // Example: a root holding "theme-red" that switches to gold is left with only
        // "theme-gold".
        root.getStyleClass().removeIf(s -> s.startsWith("theme-"));
        root.getStyleClass().add(fxClass);

        // The template name, not the CSS class, is what gets saved; toFxThemeClass turns it back
        // into the class on the next start.
        config.setTemplateName(templateName);
        config.save();
        buildThemeSwitcher();
    }

    /** Mapeia o nome salvo no ini (Java) para a classe CSS do JavaFX. */
    static String toFxThemeClass(String name) {
        // Matching is case-insensitive and ignores surrounding spaces: " Dark_Gold " gives
        // "theme-gold", while null or "dark_blue" gives "theme-blue".
        if (name == null) return "theme-blue";
        return switch (name.toLowerCase().trim()) {
            case "dark_red"    -> "theme-red";
            case "dark_gold"   -> "theme-gold";
            case "dark_green"  -> "theme-green";
            case "dark_purple" -> "theme-purple";
            default            -> "theme-blue";
        };
    }

    // ── Hero / Conteúdo direito ───────────────────────────────────────────────

    private void applyHeroBg() {
        String heroUrl = config.getHeroImageUrl();
        String resolved = null;

        if (heroUrl != null && !heroUrl.isBlank()) {
            // Absolute URLs and file: URLs are passed straight to CSS without a classpath lookup.
            if (heroUrl.startsWith("http://") || heroUrl.startsWith("https://") || heroUrl.startsWith("file:")) {
                resolved = heroUrl;
            } else {
                // trata como resource do classpath (ex: "/assets/character.png")
                String cp = heroUrl.startsWith("/") ? heroUrl : "/" + heroUrl;
                // A leading slash is forced because Class.getResource resolves a relative name
                // against this controller's package rather than the classpath root.
                URL res = getClass().getResource(cp);
                if (res != null) resolved = res.toExternalForm();
            }
        }

        // fallback para a imagem padrão empacotada
        if (resolved == null) {
            // Also reached when a configured classpath path does not resolve, not only when
            // nothing is configured.
            URL fallback = getClass().getResource("/assets/character.png");
            if (fallback != null) resolved = fallback.toExternalForm();
        }

        // If even the bundled image is missing, the region keeps its stylesheet background.
        if (resolved != null) {
            heroBg.setStyle(
                "-fx-background-image: url('" + resolved + "');" +
                "-fx-background-size: cover;" +
                "-fx-background-position: center top;");
        }
    }

    private void buildUsefulLinks() {
        usefulLinksBox.getChildren().clear();
        String raw = config.getUsefulLinks();
        if (raw == null || raw.isBlank()) return;

        // Each line has the form "Label|URL". Trimming also removes a trailing carriage return, so
        // CRLF text works.
        for (String line : raw.split("\n")) {
            line = line.trim();
            if (line.isEmpty()) continue;
            String[] parts = line.split("\\|", 2);
            // Lines without a bar, or with either side empty after trimming, are skipped silently.
            if (parts.length < 2) continue;
            String label = parts[0].trim();
            String url   = parts[1].trim();
            if (label.isEmpty() || url.isEmpty()) continue;

            Button btn = new Button(label + "  →");
            btn.getStyleClass().add("useful-link-btn");
            // An unbounded max width lets each button stretch to the full width of the VBox.
            btn.setMaxWidth(Double.MAX_VALUE);
            btn.setOnAction(e -> openUrl(url));
            usefulLinksBox.getChildren().add(btn);
        }
    }

    // ── Ícones sociais ────────────────────────────────────────────────────────

    private void buildSocialButtons() {
        // Buttons appear in this fixed order, and a network with a blank URL is simply left out.
        socialBox.getChildren().clear();
        addSocialBtn("youtube",   "YouTube",   config.getYoutubeUrl());
        addSocialBtn("facebook",  "Facebook",  config.getFacebookUrl());
        addSocialBtn("whatsapp",  "WhatsApp",  config.getWhatsappUrl());
        addSocialBtn("instagram", "Instagram", config.getInstagramUrl());
        addSocialBtn("discord",   "Discord",   config.getDiscordUrl());
    }

    private void addSocialBtn(String iconName, String tooltip, String url) {
        if (url == null || url.isBlank()) return;
        Button btn = new Button();
        btn.getStyleClass().add("social-btn");
        btn.setTooltip(new Tooltip(tooltip));
        btn.setOnAction(e -> openUrl(url));

        // The icon is looked up by name under /assets/icons. If it is missing, the button shows
        // the first two letters of the tooltip, for example "Yo" for YouTube.
        InputStream res = getClass().getResourceAsStream("/assets/icons/" + iconName + ".png");
        if (res != null) {
            // The Image constructor that takes a stream reads it fully before returning, so the
            // stream can be closed straight after.
            ImageView iv = new ImageView(new Image(res));
            try { res.close(); } catch (IOException ignored) {}
            iv.setFitWidth(28); iv.setFitHeight(28);
            iv.setSmooth(true); iv.setPreserveRatio(true);
            btn.setGraphic(iv);
        } else {
            // fallback de texto se a imagem não for encontrada
            btn.setText(tooltip.substring(0, 2));
        }
        socialBox.getChildren().add(btn);
    }

    // ── Slideshow ─────────────────────────────────────────────────────────────

    private void setupSlideshow() {
        String raw = config.getSlideshowImages();
        if (raw == null || raw.isBlank()) return;

        // One image path or URL per line; blank lines are dropped, so the index arithmetic below
        // only sees real entries.
        for (String line : raw.split("\n")) {
            String img = line.trim();
            if (!img.isEmpty()) slideshowImages.add(img);
        }
        if (slideshowImages.isEmpty()) return;

        // começa com a primeira imagem na camada da frente
        slideCurrent = slideshowBg1;
        // bg1 starts as the visible layer and bg2 as the hidden one that receives the next image.
        slideNext    = slideshowBg2;
        applySlideImage(slideCurrent, slideshowImages.get(0));
        slideCurrent.setOpacity(1.0);
        slideNext.setOpacity(0.0);

        // A single image needs no timer; it stays on the front layer for good.
        if (slideshowImages.size() == 1) return;

        // A new image every 7 s. Each crossfade lasts 1.5 s, so it finishes long before the next
        // tick.
        slideshowTimer = new Timeline(new KeyFrame(Duration.seconds(7), e -> advanceSlide()));
        slideshowTimer.setCycleCount(Animation.INDEFINITE);
        slideshowTimer.play();
    }

    private void advanceSlide() {
        // Wraps around; with three images the index goes 0, 1, 2, 0 and so on.
        slideshowIndex = (slideshowIndex + 1) % slideshowImages.size();
        String imgPath = slideshowImages.get(slideshowIndex);

        // The image is loaded into the hidden layer first, so it is in place before that layer
        // fades in. If the path does not resolve, the layer keeps the background it had before.
        applySlideImage(slideNext, imgPath);

        FadeTransition fadeIn  = new FadeTransition(Duration.seconds(1.5), slideNext);
        fadeIn.setFromValue(0.0);
        fadeIn.setToValue(1.0);

        FadeTransition fadeOut = new FadeTransition(Duration.seconds(1.5), slideCurrent);
        fadeOut.setFromValue(1.0);
        fadeOut.setToValue(0.0);

        // Both fades run at the same time, giving a crossfade with no gap between images.
        fadeIn.play();
        fadeOut.play();

        // troca as camadas para a próxima iteração
        Region tmp = slideCurrent;
        slideCurrent = slideNext;
        slideNext    = tmp;
    }

    private void applySlideImage(Region region, String imgPath) {
        String resolved = resolveSlideUrl(imgPath);
        if (resolved == null) {
            log.debug("Slideshow: imagem não encontrada — {}", imgPath);
            return;
        }
        // The URL sits inside single quotes in the CSS, so an apostrophe is percent-encoded:
        // "file:/C:/img's/a.png" becomes "file:/C:/img%27s/a.png".
        String safe = resolved.replace("'", "%27");
        region.setStyle(
            "-fx-background-image: url('" + safe + "');" +
            "-fx-background-size: cover;" +
            "-fx-background-position: center center;" +
            "-fx-background-repeat: no-repeat;");
    }

    /**
     * Resolve um caminho de imagem do slideshow para uma URL utilizável no CSS de fundo.
     * Ordem: URL remota → arquivo do diretório atual → resource do classpath → null.
     */
    private String resolveSlideUrl(String path) {
        if (path == null || path.isBlank()) return null;
        // Absolute and file: URLs are returned without any existence check.
        if (path.startsWith("http://") || path.startsWith("https://") || path.startsWith("file:")) return path;

        // tenta caminho de arquivo relativo ao diretório de trabalho
        File f = new File(path);
        // A path starting with a slash is first tried as an absolute filesystem path and only then
        // as a classpath resource.
        if (f.exists()) return f.toURI().toString();

        // tenta como resource do classpath
        URL cp = getClass().getResource(path.startsWith("/") ? path : "/" + path);
        if (cp != null) return cp.toExternalForm();

        return null;
    }

    // ── Notícias ──────────────────────────────────────────────────────────────

    private void loadNews(String url) {
        // Runs on a virtual thread because the request can block for up to two 6 s timeouts.
        Thread.ofVirtual().name("news-loader").start(() -> {
            try {
                URLConnection conn = new URL(url).openConnection();
                conn.setConnectTimeout(6000);
                conn.setReadTimeout(6000);
                conn.setRequestProperty("User-Agent", "QuaviriaLauncher/1.0");

                String content;
                try (InputStream is = conn.getInputStream()) {
                    // The body is read whole as UTF-8 and stripped, so leading whitespace cannot
                    // hide the opening bracket tested below.
                    content = new String(is.readAllBytes(), StandardCharsets.UTF_8).strip();
                }

                List<NewsItem> items;
                // Only a body starting with "[" is treated as JSON; anything else goes to the HTML
                // parser.
                if (content.startsWith("[")) {
                    // resposta JSON
                    items = GSON.fromJson(content, new TypeToken<List<NewsItem>>(){}.getType());
                    // JSON results are capped at five; subList returns a view of the parsed list.
                    if (items != null && items.size() > 5) items = items.subList(0, 5);
                } else {
                    // resposta HTML (página normal)
                    String baseUrl = url.replaceFirst("(https?://[^/]+).*", "$1");
                    items = new NewsHtmlParser(baseUrl).parse(content);
                }

                final List<NewsItem> finalItems = items;
                // Nodes may only change on the FX thread, so rendering is posted there with a
                // final copy of the list.
                Platform.runLater(() -> renderNewsCards(finalItems));

            } catch (Exception e) {
                // Any failure, whether network, JSON or parser, is logged and the news panel is
                // left as it was.
                log.warn("Falha ao carregar notícias: {}", e.getMessage());
                // não mostra nada — painel fica vazio
            }
        });
    }

    private void renderNewsCards(List<NewsItem> items) {
        // Cleared before the empty check, so an empty result clears the panel.
        newsList.getChildren().clear();
        if (items == null || items.isEmpty()) return;
        for (NewsItem item : items) {
            newsList.getChildren().add(buildNewsCard(item));
        }
    }

    private VBox buildNewsCard(NewsItem item) {
        VBox card = new VBox(0);
        card.getStyleClass().add("news-item");

        // ── Imagem de cabeçalho ───────────────────────────────────────────────
        if (item.imageUrl() != null && !item.imageUrl().isBlank()) {
            // The banner exists only when an image URL is present; otherwise the card starts with
            // its text.
            Region imgBanner = new Region();
            imgBanner.getStyleClass().add("news-item-img");
            // Same apostrophe encoding as the slideshow, because the URL sits inside single quotes
            // in the CSS.
            String safeUrl = item.imageUrl().replace("'", "%27");
            imgBanner.setStyle(
                "-fx-background-image: url('" + safeUrl + "');" +
                "-fx-background-size: cover;" +
                "-fx-background-position: center center;");
            card.getChildren().add(imgBanner);
        }

        // ── Corpo do conteúdo ─────────────────────────────────────────────────
        VBox content = new VBox(5);
        content.getStyleClass().add("news-item-content");

        // Linha de metadados (data + badge)
        HBox meta = new HBox(8);
        meta.setAlignment(Pos.CENTER_LEFT);
        Label date = new Label(item.date());
        date.getStyleClass().add("date");
        // The type serves twice: upper case as the badge text and lower case as a style class.
        // Type "Event" gives text "EVENT" and classes "badge badge-event".
        Label badge = new Label(item.type().toUpperCase());
        badge.getStyleClass().addAll("badge", "badge-" + item.type().toLowerCase());
        meta.getChildren().addAll(date, badge);

        // Título
        Label title = new Label(item.title());
        title.getStyleClass().add("title-text");
        title.setWrapText(true);

        content.getChildren().addAll(meta, title);

        // Descrição (exibe somente se preenchida)
        if (item.description() != null && !item.description().isBlank()) {
            Label body = new Label(item.description());
            body.getStyleClass().add("body-text");
            body.setWrapText(true);
            content.getChildren().add(body);
        }

        card.getChildren().add(content);

        // Torna o card clicável se houver um link
        if (item.link() != null && !item.link().isBlank()) {
            String link = item.link();
            // The whole card is clickable, not just the title.
            card.setOnMouseClicked(e -> openUrl(link));
        }

        return card;
    }

    // ── Verificação de atualização (inicialização + botão de verificação) ─────

    private void startUpdateSequence(boolean forced) {
        // Platform.runLater runs tasks in the order they are posted. So when the manifest is
        // missing, this reset runs before the completion posted below, and the orb ends up
        // enabled.
        Platform.runLater(() -> {
            startOrb.setDisable(true);
            startOrb.getStyleClass().remove("ready");
            statusLabel.setText(forced
                ? "Verificando integridade dos arquivos..."
                : "Verificando arquivos...");
        });

        String manifestUrl = config.getManifestUrl();
        // With no manifest URL the check is skipped and onComplete enables the orb, so the game
        // can still be started.
        if (manifestUrl == null || manifestUrl.isBlank()) {
            Platform.runLater(() -> {
                statusLabel.setText("Manifest não configurado.");
                onComplete();
            });
            return;
        }

        // The root path is read on the calling thread; the network work happens in the virtual
        // thread below.
        UpdateManager updateManager = new UpdateManager(manifestUrl, Path.of(config.getGameRoot()));
        Thread.ofVirtual().name("update-check").start(() -> {
            try {
                Manifest manifest = updateManager.fetchManifest();
                // The outdated list comes from comparing the fetched manifest against the files
                // under the game root.
                List<FileEntry> outdated = updateManager.findOutdated(manifest);

                // Nothing to download: a startup check finishes quietly, while a check from the
                // verify button also shows a confirmation dialog.
                if (outdated.isEmpty()) {
                    log.info("Todos os arquivos estão atualizados.");
                    Platform.runLater(() -> {
                        onComplete();
                        if (forced) {
                            showInfo("Verificação concluída", "Todos os arquivos estão íntegros e atualizados.");
                        }
                    });
                    return;
                }

                log.info("{} arquivo(s) serão baixados.", outdated.size());
                Platform.runLater(() ->
                    statusLabel.setText("Baixando " + outdated.size() + " arquivo(s)..."));

                // The worker reports back through this listener. Each callback posts to the FX
                // thread, so any calling thread works. A worker still running from an earlier
                // check is cancelled first, so two never write the same files.
                if (currentWorker != null) currentWorker.cancel();
                // The worker gets the manifest's base URL, the outdated entries, the game root and
                // this controller as its listener.
                currentWorker = new DownloadWorker(
                    manifest.getBaseUrl(), outdated,
                    Path.of(config.getGameRoot()), this);
                currentWorker.execute();

            } catch (Exception e) {
                // Any failure in fetching, comparing or starting the worker ends in onError, which
                // keeps the orb disabled until a later check succeeds.
                log.error("Erro ao verificar update: {}", e.getMessage(), e);
                Platform.runLater(() -> onError("Verificação falhou: " + e.getMessage()));
            }
        });
    }

    // ── DownloadListener ──────────────────────────────────────────────────────

    @Override
    public void onProgress(String fileName, long fileDone, long fileTotal,
                           long totalDone, long totalSize, double speedKBps) {
        Platform.runLater(() -> {
            // Both fractions fall back to 0 when a total is zero or negative, which avoids
            // dividing by zero. Example: 512 of 2048 bytes gives 0.25 and "Progresso: 25%".
            double tPct = totalSize  > 0 ? (double) totalDone / totalSize  : 0;
            double fPct = fileTotal  > 0 ? (double) fileDone  / fileTotal  : 0;
            totalBar.setProgress(tPct);
            updateBar.setProgress(fPct);
            totalPctLabel.setText("Progresso: " + (int)(tPct * 100) + "%");
            // All dots become commas, so a speed of 12.5 shows as "12,50" whatever the default
            // locale produces.
            speedLabel.setText(String.format("Baixando: %d%% · %.2f kb/s",
                    (int)(fPct * 100), speedKBps).replace('.', ','));
            // Only the last path segment is shown, so long paths fit in the status line.
            statusLabel.setText(shortenPath(fileName));
        });
    }

    @Override
    public void onComplete() {
        // This class also calls it directly, for the up-to-date and no-manifest cases, not only
        // the worker.
        Platform.runLater(() -> {
            totalBar.setProgress(1.0);
            updateBar.setProgress(1.0);
            totalPctLabel.setText("Progresso: 100%");
            speedLabel.setText("Baixando: 100% · 0,00 kb/s");
            statusLabel.setText("Os arquivos estão atualizados, bom jogo.");
            // Enabling the orb fires the disable listener from initialize, which starts the
            // breathing animation.
            statusLabel.setStyle(""); // drops the red of an earlier error
            startOrb.setDisable(false);
            startOrb.getStyleClass().add("ready");
        });
    }

    @Override
    public void onError(String message) {
        // Unlike onComplete, this leaves both progress bars where they stopped.
        Platform.runLater(() -> {
            statusLabel.setText("Erro: " + message);
            statusLabel.setStyle("-fx-text-fill: #ff5a66;");
            // The orb stays disabled, so the game cannot start until a check (for example from the
            // verify button) succeeds.
            startOrb.setDisable(true);
            startOrb.getStyleClass().remove("ready");
        });
    }

    @Override
    public void onStatus(String message) {
        // Only the text changes; a red style left by an earlier error stays until onComplete
        // clears it.
        Platform.runLater(() -> statusLabel.setText(message));
    }

    @Override
    public void onSelfUpdate() {
        Platform.runLater(() -> {
            totalBar.setProgress(1.0);
            updateBar.setProgress(1.0);
            totalPctLabel.setText("Progresso: 100%");
            speedLabel.setText("Atualização concluída.");
            statusLabel.setText("Launcher atualizado! Reabrindo em instantes...");

            Alert alert = new Alert(Alert.AlertType.INFORMATION);
            alert.setTitle("Launcher Atualizado");
            alert.setHeaderText(null);
            alert.setContentText(
                    "Uma nova versão do launcher foi baixada.\n\n" +
                    "O launcher será fechado e reaberto automaticamente com a versão atualizada.");
            // showAndWait blocks until the dialog is dismissed, and only then does shutdown end
            // the process.
            alert.showAndWait();

            shutdown();
        });
    }

    // ── Ping servidor ─────────────────────────────────────────────────────────

    private void pingServer() {
        // Runs on the ping thread, first at once and then every 30 s.
        String ip   = config.getServerIp();
        int    port = config.getServerPort();
        try (Socket s = new Socket()) {
            // Connecting with a 3000 ms timeout counts as online; the socket is closed right away
            // by try-with-resources.
            s.connect(new InetSocketAddress(ip, port), 3000);
            applyServerStatus(ServerStatus.ONLINE);
        } catch (IOException e) {
            // A refused connection, a timeout or a host that cannot be resolved all raise
            // IOException and show offline.
            applyServerStatus(ServerStatus.OFFLINE);
        }
    }

    private void applyServerStatus(ServerStatus status) {
        Platform.runLater(() -> {
            // All three state classes are removed first, so the pill never holds two colours.
            serverPill.getStyleClass().removeAll("online", "offline", "maint");
            switch (status) {
                case ONLINE -> {
                    serverPill.getStyleClass().add("online");
                    serverPill.setText("● Status: Online");
                }
                case OFFLINE -> {
                    serverPill.getStyleClass().add("offline");
                    serverPill.setText("● Status: Offline");
                }
                case MAINTENANCE -> {
                    serverPill.getStyleClass().add("maint");
                    serverPill.setText("● Status: Manutenção");
                }
                default -> serverPill.setText("● Status: Verificando");
            }
        });
    }

    // ── Inicializar jogo ──────────────────────────────────────────────────────

    @FXML
    private void onStart() {
        // Runs on the FX thread before the worker starts, so it can safely read the login field.
        persistLogin();
        statusLabel.setText("Iniciando jogo...");

        Thread.ofVirtual().name("game-launcher").start(() -> {
            try {
                String execName = config.getExecutableName();
                // Placeholders are replaced literally: args "-connect {ip}:{port}" become the
                // configured server IP and port joined by a colon.
                String args     = config.getLaunchArgs()
                        .replace("{ip}",   config.getServerIp())
                        .replace("{port}", String.valueOf(config.getServerPort()));

                GameLauncher launcher = new GameLauncher(
                        Path.of(config.getGameRoot()), execName, args);

                // The expected hash comes from the config key "executableHash", with an empty
                // default.
                String hash = config.get("executableHash", "");
                // An invalid executable stops here with an error dialog; the game is not launched.
                if (!launcher.isExecutableValid(hash)) {
                    Platform.runLater(() -> showError("Executável inválido",
                        "O executável \"" + execName + "\" não foi encontrado ou está corrompido.\n" +
                        "Use o botão ✔ para restaurar os arquivos."));
                    return;
                }

                launcher.launch();
                log.info("Jogo iniciado: {} {}", execName, args);
                // After a successful launch the window goes to the tray, or is iconified if no
                // tray is available.
                Platform.runLater(this::minimizeToTray);

            } catch (Exception ex) {
                log.error("Erro ao iniciar jogo: {}", ex.getMessage(), ex);
                Platform.runLater(() -> {
                    statusLabel.setText("Erro ao iniciar o jogo.");
                    showError("Erro", "Não foi possível iniciar o jogo:\n" + ex.getMessage());
                });
            }
        });
    }

    // ── Restaurar arquivos ────────────────────────────────────────────────────

    @FXML
    private void onVerify() {
        // reseta a UI imediatamente para dar feedback visual ao clicar
        startOrb.setDisable(true);
        // The reset happens right away on the FX thread, before the reset that startUpdateSequence
        // queues, so the click shows feedback at once.
        startOrb.getStyleClass().remove("ready");
        totalBar.setProgress(0.0);
        updateBar.setProgress(0.0);
        // forced=true changes the status text and adds the confirmation dialog when nothing needs
        // downloading.
        startUpdateSequence(true);
    }

    // ── Configurações ─────────────────────────────────────────────────────────

    @FXML
    private void onSettings() {
        try {
            // With no leading slash, the FXML is resolved next to this controller's package.
            FXMLLoader loader = new FXMLLoader(getClass().getResource("SettingsView.fxml"));
            Parent root = loader.load();

            SettingsController ctrl = loader.getController();

            Stage settingsStage = new Stage();
            settingsStage.initStyle(StageStyle.TRANSPARENT);
            // Application-modal and owned by the main stage, so the main window takes no input
            // while settings are open; show() still returns at once.
            settingsStage.initModality(Modality.APPLICATION_MODAL);
            settingsStage.initOwner(stage);

            Scene scene = new Scene(root, Color.TRANSPARENT);
            // copia os stylesheets da janela principal
            scene.getStylesheets().addAll(stage.getScene().getStylesheets());
            settingsStage.setScene(scene);

            ctrl.setServices(config, iniManager, registry, settingsStage);

            // ao fechar, recarrega o login caso tenha mudado
            settingsStage.setOnHidden(e -> {
                // Reloads the login with the same fallback as init: the config username first,
                // then the unquoted ini value.
                String u = config.getUsername();
                loginField.setText(u.isBlank()
                    ? iniManager.get("AutoLogin", "User", "").replace("\"", "").trim()
                    : u);
            });

            settingsStage.show();
        } catch (Exception e) {
            // A failure to open the dialog is only logged; the user sees nothing.
            log.error("Erro ao abrir configurações: {}", e.getMessage(), e);
        }
    }

    // ── Janela ────────────────────────────────────────────────────────────────

    @FXML private void onMinimize() { minimizeToTray(); }
    @FXML private void onClose()    { shutdown(); }

    private void setupTray() {
        // Without tray support trayIcon stays null, and minimizing falls back to iconifying.
        if (!SystemTray.isSupported()) return;
        try {
            // usa o ícone recebido; sem ele, uma imagem vazia
            java.awt.Image trayImg = (appIcon != null) ? appIcon
                    : new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
            // The icon is created here but added to the tray only by minimizeToTray.
            trayIcon = new TrayIcon(trayImg, config.getWindowTitle());
            trayIcon.setImageAutoSize(true);
            PopupMenu popup = new PopupMenu();
            MenuItem restore = new MenuItem("Restaurar");
            MenuItem close   = new MenuItem("Fechar");
            // AWT menu listeners run on the AWT event thread, so each action is posted to the FX
            // thread.
            restore.addActionListener(e -> Platform.runLater(this::restoreFromTray));
            close.addActionListener(e   -> Platform.runLater(this::shutdown));
            popup.add(restore);
            popup.addSeparator();
            popup.add(close);
            trayIcon.setPopupMenu(popup);
            trayIcon.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(java.awt.event.MouseEvent e) {
                    // A double click restores the window; a single click does nothing.
                    if (e.getClickCount() >= 2) Platform.runLater(MainController.this::restoreFromTray);
                }
            });
        } catch (Exception e) {
            log.warn("Erro ao configurar tray: {}", e.getMessage());
            // Resetting to null after a failure makes minimizeToTray iconify instead of using a
            // half-built icon.
            trayIcon = null;
        }
    }

    private void minimizeToTray() {
        if (trayIcon != null && SystemTray.isSupported()) {
            try {
                // The icon is added only while the window is hidden; restoreFromTray removes it
                // again.
                SystemTray.getSystemTray().add(trayIcon);
                if (stage != null) stage.hide();
            } catch (Exception e) {
                log.warn("Erro ao minimizar para tray: {}", e.getMessage());
                // If adding the icon fails, the window is iconified instead of hidden, so it can
                // always be reached.
                if (stage != null) stage.setIconified(true);
            }
        } else if (stage != null) {
            stage.setIconified(true);
        }
    }

    private void restoreFromTray() {
        if (stage != null) { stage.show(); stage.toFront(); }
        if (trayIcon != null) {
            // Removing the icon on restore keeps it visible only while the window is hidden.
            try { SystemTray.getSystemTray().remove(trayIcon); } catch (Exception ignored) {}
        }
    }

    private void persistLogin() {
        String user = loginField.getText().trim();
        config.setUsername(user);
        // An empty login clears the config username but leaves the ini untouched, so init's
        // fallback will show the old ini name again.
        if (!user.isEmpty()) {
            // Wrapped in double quotes, which init and onSettings strip when reading: player1 is
            // stored as "player1".
            iniManager.set("AutoLogin", "User", "\"" + user + "\"");
            // A failed save is only logged, so the config below is still saved and closing goes on.
            try {
                iniManager.save();
            } catch (RuntimeException e) {
                log.warn("Login não salvo no Settings.ini: {}", e.getMessage());
            }
        }
        config.save();
    }

    private void shutdown() {
        log.info("Encerrando launcher.");
        // The scheduler stops first, so no ping posts a status update while the app is closing.
        scheduler.shutdownNow();
        if (slideshowTimer != null) slideshowTimer.stop();
        // Login is saved before exit because closing this way bypasses the field's focus-loss
        // save.
        persistLogin();
        if (trayIcon != null) {
            try { SystemTray.getSystemTray().remove(trayIcon); } catch (Exception ignored) {}
        }
        // Platform.exit ends the FX toolkit and System.exit ends the JVM, even with implicit exit
        // turned off.
        Platform.exit();
        System.exit(0);
    }

    // ── Utilitários ───────────────────────────────────────────────────────────

    private void openUrl(String url) {
        if (url == null || url.isBlank()) return;
        try {
            // HostServices is preferred; the AWT Desktop browser is used only when none was passed
            // in.
            if (hostServices != null) {
                hostServices.showDocument(url);
            } else {
                Desktop.getDesktop().browse(new URI(url));
            }
        } catch (Exception e) {
            // Failures, including a malformed URI, are only logged.
            log.warn("Não foi possível abrir URL: {}", url);
        }
    }

    private void showInfo(String title, String message) {
        Alert a = new Alert(Alert.AlertType.INFORMATION, message, ButtonType.OK);
        // showAndWait blocks the calling FX event until the user dismisses the dialog.
        a.setTitle(title); a.setHeaderText(null); a.showAndWait();
    }

    private void showError(String title, String message) {
        Alert a = new Alert(Alert.AlertType.ERROR, message, ButtonType.OK);
        a.setTitle(title); a.setHeaderText(null); a.showAndWait();
    }

    private static String shortenPath(String path) {
        if (path == null) return "";
        // Both separators count, so "data/maps/a.map" gives "a.map" and "C:\game\x.dll" gives
        // "x.dll". A name with neither separator comes back unchanged.
        int i = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
        return i >= 0 ? path.substring(i + 1) : path;
    }
}
