/*
 * Keeps the launcher settings in one in-memory Properties map. load() fills the map from a file
 * under the user's home directory, and save() writes the whole map back to that file. Every typed
 * getter calls get() with a default, so a key that is absent never yields null. Setters call set()
 * and change only memory until save() runs. Call load() before reading values, or every getter
 * returns its default.
 */
package com.quaviria.launcher.service;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gerencia as configurações do launcher, lendo/escrevendo em um arquivo .properties.
 *
 * <p>Local de armazenamento: {@code ~/.quaviria/launcher/config.properties}
 * (relativo ao diretório do usuário, {@code user.home}).</p>
 *
 * <p>Valores ausentes usam os defaults definidos nas constantes.
 * Problemas de IO ao carregar/salvar são logados e ignorados.</p>
 */
public class ConfigManager {

    private static final Logger log = LoggerFactory.getLogger(ConfigManager.class);

    /** Caminho do arquivo de configuração. */
    private static final Path CONFIG_FILE = Path.of(
            System.getProperty("user.home"),
            ".quaviria", "launcher", "config.properties"
    );

    /**
     * Holds both the values read from the file and any later edits. Edits are lost unless save()
     * runs after them.
     */
    private final Properties props = new Properties();

    // ── Chaves de configuração ────────────────────────────────────────────────

    public static final String KEY_GAME_ROOT = "gameRoot";
    /**
     * These strings are the literal key names in the file. Renaming one hides values already saved
     * under the old name, and the getter then falls back to its default.
     */
    public static final String KEY_RESOLUTION = "resolution";
    public static final String KEY_SOUND = "sound";
    public static final String KEY_SERVER_IP = "serverIp";
    public static final String KEY_SERVER_PORT = "serverPort";
    public static final String KEY_MANIFEST_URL = "manifestUrl";
    public static final String KEY_USERNAME = "username";
    public static final String KEY_TEMPLATE_NAME = "templateName";
    public static final String KEY_WINDOW_TITLE = "windowTitle";
    public static final String KEY_WEBSITE_URL = "websiteUrl";
    public static final String KEY_NEWS_URL = "newsUrl";
    public static final String KEY_YOUTUBE_URL = "youtubeUrl";
    public static final String KEY_FACEBOOK_URL = "facebookUrl";
    public static final String KEY_WHATSAPP_URL = "whatsappUrl";
    public static final String KEY_INSTAGRAM_URL = "instagramUrl";
    public static final String KEY_DISCORD_URL = "discordUrl";
    public static final String KEY_HERO_IMAGE = "heroImageUrl";
    public static final String KEY_USEFUL_LINKS = "usefulLinks";
    public static final String KEY_SLIDESHOW_IMAGES = "slideshowImages";
    public static final String KEY_ICON_URL = "iconUrl";

    // ── Valores padrão ────────────────────────────────────────────────────────

    private static final String DEFAULT_GAME_ROOT = "./client";
    private static final String DEFAULT_RESOLUTION = "1024x768";
    /**
     * Kept as text because Properties stores only strings. isSoundEnabled() parses it.
     */
    private static final String DEFAULT_SOUND = "true";
    private static final String DEFAULT_SERVER_IP = "127.0.0.1";
    /**
     * Parsed by getServerPort() with Integer.parseInt, so it must remain a decimal integer string.
     */
    private static final String DEFAULT_SERVER_PORT = "55901";
    private static final String DEFAULT_MANIFEST_URL = "https://files.launcher.example/manifest.json";
    /**
     * This default and DEFAULT_LAUNCH_ARGS have no KEY_ constant. Their keys "executableName" and
     * "launchArgs" are written as literals in both the getters and the setters, so both places
     * must change together.
     */
    private static final String DEFAULT_EXECUTABLE = "Main.exe";
    /**
     * The {ip} and {port} placeholders are stored and returned verbatim. Nothing in this class
     * substitutes them.
     */
    private static final String DEFAULT_LAUNCH_ARGS = "connect /u{ip} /p{port}";
    private static final String DEFAULT_USERNAME = "";
    private static final String DEFAULT_TEMPLATE = "dark_blue";
    private static final String DEFAULT_WINDOW_TITLE = "Quaviria Launcher";
    private static final String DEFAULT_WEBSITE_URL = "https://launcher.example";
    private static final String DEFAULT_NEWS_URL = "";

    // ── Carregamento e salvamento ─────────────────────────────────────────────

    /**
     * Carrega as configurações do arquivo .properties.
     * Se o arquivo não existir, apenas ignora (usa defaults).
     */
    public void load() {
        // If the file is missing, props is left untouched, so values set earlier still stand.
        if (Files.exists(CONFIG_FILE)) {
            try (InputStream is = Files.newInputStream(CONFIG_FILE)) {
                // Properties.load adds or overwrites keys without clearing the map. A second load
                // merges into the current values rather than resetting them.
                props.load(is);
                log.info("Configurações carregadas de: {}", CONFIG_FILE);
            } catch (IOException e) {
                // The failure is only logged. Keys parsed before the error may already be in
                // props.
                log.warn("Não foi possível carregar config: {}", e.getMessage());
            }
        } else {
            log.info("Arquivo de config não encontrado. Usando valores padrão.");
        }
    }

    /**
     * Salva as configurações atuais no arquivo .properties.
     * Cria as pastas necessárias automaticamente.
     */
    public void save() {
        try {
            // Does nothing if the folders already exist. getParent() is non-null because the path
            // has several segments.
            Files.createDirectories(CONFIG_FILE.getParent());
            // newOutputStream truncates an existing file, so the saved file is replaced by the
            // current map, not merged with it.
            try (OutputStream os = Files.newOutputStream(CONFIG_FILE)) {
                props.store(os, "Quaviria Launcher — configurações");
            }
            log.info("Configurações salvas.");
        } catch (IOException e) {
            log.error("Erro ao salvar config: {}", e.getMessage());
        }
    }

    // ── Acesso genérico ───────────────────────────────────────────────────────

    public String get(String key, String def) {
        // The default applies only when the key is absent. A key stored with an empty value
        // returns "" rather than def.
        return props.getProperty(key, def);
    }

    public void set(String key, String val) {
        // Properties rejects null, so passing a null value to any setter throws
        // NullPointerException.
        props.setProperty(key, val);
    }

    // ── Getters tipados para cada config ─────────────────────────────────────

    public String getGameRoot() {
        return get(KEY_GAME_ROOT, DEFAULT_GAME_ROOT);
    }

    public String getResolution() {
        return get(KEY_RESOLUTION, DEFAULT_RESOLUTION);
    }

    public boolean isSoundEnabled() {
        // parseBoolean returns true only for "true" in any letter case. A stored value such as
        // "yes" or "1" gives false.
        return Boolean.parseBoolean(get(KEY_SOUND, DEFAULT_SOUND));
    }

    public String getServerIp() {
        return get(KEY_SERVER_IP, DEFAULT_SERVER_IP);
    }

    public int getServerPort() {
        // There is no fallback on bad data. A stored "abc" or "" makes parseInt throw
        // NumberFormatException to the caller. With no key set, "55901" parses to 55901.
        return Integer.parseInt(get(KEY_SERVER_PORT, DEFAULT_SERVER_PORT));
    }

    public String getManifestUrl() {
        return get(KEY_MANIFEST_URL, DEFAULT_MANIFEST_URL);
    }

    public String getUsername() {
        return get(KEY_USERNAME, DEFAULT_USERNAME);
    }

    public String getTemplateName() {
        return get(KEY_TEMPLATE_NAME, DEFAULT_TEMPLATE);
    }

    public String getWindowTitle() {
        return get(KEY_WINDOW_TITLE, DEFAULT_WINDOW_TITLE);
    }

    public String getWebsiteUrl() {
        return get(KEY_WEBSITE_URL, DEFAULT_WEBSITE_URL);
    }

    /** URL do servidor de notícias (vazio por padrão). */
    public String getNewsUrl() {
        return get(KEY_NEWS_URL, DEFAULT_NEWS_URL);
    }

    /** Links de redes sociais do cliente (vazios por padrão). */
    public String getYoutubeUrl() {
        // These getters pass "" directly instead of a named default constant.
        return get(KEY_YOUTUBE_URL, "");
    }

    public String getFacebookUrl() {
        return get(KEY_FACEBOOK_URL, "");
    }

    public String getWhatsappUrl() {
        return get(KEY_WHATSAPP_URL, "");
    }

    public String getInstagramUrl() {
        return get(KEY_INSTAGRAM_URL, "");
    }

    public String getDiscordUrl() {
        return get(KEY_DISCORD_URL, "");
    }

    public String getHeroImageUrl() {
        return get(KEY_HERO_IMAGE, "");
    }

    /** Links úteis configurados pelo cliente. */
    public String getUsefulLinks() {
        return get(KEY_USEFUL_LINKS, "");
    }

    /** Imagens do slideshow configuradas pelo cliente. */
    public String getSlideshowImages() {
        return get(KEY_SLIDESHOW_IMAGES, "");
    }

    /** URL do ícone/favicon do servidor. */
    public String getIconUrl() {
        return get(KEY_ICON_URL, "");
    }

    /**
     * Nome do executável do jogo (ex: "Main.exe").
     */
    public String getExecutableName() {
        // Uses the literal key that setExecutableName() writes.
        return get("executableName", DEFAULT_EXECUTABLE);
    }

    /**
     * Argumentos de inicialização do jogo (ex: "connect /u{ip} /p{port}").
     */
    public String getLaunchArgs() {
        return get("launchArgs", DEFAULT_LAUNCH_ARGS);
    }

    // ── Setters tipados ───────────────────────────────────────────────────────

    public void setResolution(String r) {
        set(KEY_RESOLUTION, r);
    }

    /**
     * Stores "true" or "false", which isSoundEnabled() reads back unchanged.
     */
    public void setSound(boolean s) {
        set(KEY_SOUND, String.valueOf(s));
    }

    public void setGameRoot(String p) {
        set(KEY_GAME_ROOT, p);
    }

    public void setExecutableName(String e) {
        set("executableName", e);
    }

    public void setLaunchArgs(String a) {
        set("launchArgs", a);
    }

    public void setServerIp(String ip) {
        set(KEY_SERVER_IP, ip);
    }

    /**
     * Any int is accepted and stored as its decimal text. For example, 55901 becomes "55901",
     * which getServerPort() parses back.
     */
    public void setServerPort(int port) {
        set(KEY_SERVER_PORT, String.valueOf(port));
    }

    public void setManifestUrl(String url) {
        set(KEY_MANIFEST_URL, url);
    }

    public void setUsername(String u) {
        set(KEY_USERNAME, u);
    }

    public void setTemplateName(String t) {
        set(KEY_TEMPLATE_NAME, t);
    }

    public void setWindowTitle(String t) {
        set(KEY_WINDOW_TITLE, t);
    }

    public void setWebsiteUrl(String u) {
        set(KEY_WEBSITE_URL, u);
    }

    public void setNewsUrl(String u) {
        set(KEY_NEWS_URL, u);
    }

    public void setYoutubeUrl(String u) {
        set(KEY_YOUTUBE_URL, u);
    }

    public void setFacebookUrl(String u) {
        set(KEY_FACEBOOK_URL, u);
    }

    public void setWhatsappUrl(String u) {
        set(KEY_WHATSAPP_URL, u);
    }

    public void setInstagramUrl(String u) {
        set(KEY_INSTAGRAM_URL, u);
    }

    public void setDiscordUrl(String u) {
        set(KEY_DISCORD_URL, u);
    }

    public void setHeroImageUrl(String u) {
        set(KEY_HERO_IMAGE, u);
    }

    public void setUsefulLinks(String v) {
        set(KEY_USEFUL_LINKS, v);
    }

    public void setSlideshowImages(String v) {
        set(KEY_SLIDESHOW_IMAGES, v);
    }

    /**
     * Like every setter here, this changes only the in-memory map. The file is updated only when
     * save() is called.
     */
    public void setIconUrl(String v) {
        set(KEY_ICON_URL, v);
    }
}
