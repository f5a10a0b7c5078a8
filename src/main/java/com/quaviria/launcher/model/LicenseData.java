package com.quaviria.launcher.model;

import java.time.LocalDate;

/**
 * Dados contidos em um arquivo de licença do launcher (.wdl).
 *
 * <p>Lido pelo LicenseReader no LauncherApp.
 */
public class LicenseData {

    // --- Identificacao ------------------------------------------
    private String id;           // ID do cliente
    private String clientName;   // Nome do cliente
    private String manifestUrl;  // URL do manifest

    // --- URLs Opcionais -----------------------------------------
    private String newsUrl;
    // --- Servidor de Jogo Opcional ------------------------------
    private String serverIp;
    /**
     * A value of 0 means no port was given; applyLicense ignores values of 0 or below.
     */
    private int    serverPort;

    // --- Launcher Opcionais -------------------------------------
    private String executableName;
    /**
     * Every {ip} and {port} occurrence is replaced by resolveLaunchArgs.
     */
    private String launchArgs;       // use {ip} e {port} — resolvidos em runtime

    // --- Meta ---------------------------------------------------
    private String issuedAt;           // data de emissão
    /**
     * The value must be in the ISO yyyy-MM-dd form read by LocalDate.parse. Null or blank means
     * the license never expires.
     */
    private String expiresAt;
    private String minLauncherVersion; // versão mínima do launcher

    // --- Personalizacao -----------------------------------------
    private String templateName; // tema: dark_blue | dark_red | dark_gold | dark_green | dark_purple
    private String windowTitle;

    private String websiteUrl;
    private String youtubeUrl;
    private String facebookUrl;
    private String whatsappUrl;
    private String instagramUrl;
    private String discordUrl;
    private String heroImageUrl;   // imagem principal do launcher
    private String usefulLinks;
    private String slideshowImages;
    private String iconUrl;

    // --- Validacao ----------------------------------------------

    /**
     * Verifica se a licenca nao expirou.
     *
     * @return {@code true} se a licença ainda está dentro do prazo de validade
     */
    public boolean isValid() {
        // A missing expiry counts as valid. A malformed date throws DateTimeParseException rather
        // than returning false.
        if (expiresAt == null || expiresAt.isBlank()) return true;
        // isAfter is strict, so the expiry day itself is still valid and the result turns false
        // the next day. "now" uses the system clock and default time zone.
        return !LocalDate.now().isAfter(LocalDate.parse(expiresAt));
    }

    // --- Helper -------------------------------------------------

    /**
     * Resolve {@code launchArgs} substituindo {@code {ip}} e {@code {port}}.
     *
     * @param ip   IP a injetar
     * @param port Porta a injetar
     * @return launchArgs com placeholders substituidos, ou "" se launchArgs for null ou vazio
     */
    public String resolveLaunchArgs(String ip, int port) {
        // Null or blank args give "" and never reach the replacements below.
        if (launchArgs == null || launchArgs.isBlank()) return "";
        return launchArgs
                .replace("{ip}",   ip)
                .replace("{port}", String.valueOf(port));
    }

    // --- Getters ------------------------------------------------

    public String getId()                { return id; }
    public String getClientName()        { return clientName; }
    public String getManifestUrl()       { return manifestUrl; }
    public String getNewsUrl()           { return newsUrl; }
    public String getServerIp()          { return serverIp; }
    public int    getServerPort()        { return serverPort; }
    public String getExecutableName()    { return executableName; }
    public String getLaunchArgs()        { return launchArgs; }
    public String getIssuedAt()          { return issuedAt; }
    public String getExpiresAt()         { return expiresAt; }
    public String getMinLauncherVersion(){ return minLauncherVersion; }
    public String getTemplateName()      { return templateName; }
    public String getWindowTitle()       { return windowTitle; }
    public String getWebsiteUrl()        { return websiteUrl; }
    public String getYoutubeUrl()        { return youtubeUrl; }
    public String getFacebookUrl()       { return facebookUrl; }
    public String getWhatsappUrl()       { return whatsappUrl; }
    public String getInstagramUrl()      { return instagramUrl; }
    public String getDiscordUrl()        { return discordUrl; }
    public String getHeroImageUrl()      { return heroImageUrl; }
    public String getUsefulLinks()       { return usefulLinks; }
    public String getSlideshowImages()   { return slideshowImages; }
    public String getIconUrl()           { return iconUrl; }

    // --- Setters ------------------------------------------------

    public void setId(String v)                 { this.id = v; }
    public void setClientName(String v)         { this.clientName = v; }
    public void setManifestUrl(String v)        { this.manifestUrl = v; }
    public void setNewsUrl(String v)            { this.newsUrl = v; }
    public void setServerIp(String v)           { this.serverIp = v; }
    public void setServerPort(int v)            { this.serverPort = v; }
    public void setExecutableName(String v)     { this.executableName = v; }
    public void setLaunchArgs(String v)         { this.launchArgs = v; }
    public void setIssuedAt(String v)           { this.issuedAt = v; }
    public void setExpiresAt(String v)          { this.expiresAt = v; }
    public void setMinLauncherVersion(String v) { this.minLauncherVersion = v; }
    public void setTemplateName(String v)       { this.templateName = v; }
    public void setWindowTitle(String v)        { this.windowTitle = v; }
    public void setWebsiteUrl(String v)         { this.websiteUrl = v; }
    public void setYoutubeUrl(String v)         { this.youtubeUrl = v; }
    public void setFacebookUrl(String v)        { this.facebookUrl = v; }
    public void setWhatsappUrl(String v)        { this.whatsappUrl = v; }
    public void setInstagramUrl(String v)       { this.instagramUrl = v; }
    public void setDiscordUrl(String v)         { this.discordUrl = v; }
    public void setHeroImageUrl(String v)       { this.heroImageUrl = v; }
    public void setUsefulLinks(String v)        { this.usefulLinks = v; }
    public void setSlideshowImages(String v)    { this.slideshowImages = v; }
    public void setIconUrl(String v)            { this.iconUrl = v; }
}
