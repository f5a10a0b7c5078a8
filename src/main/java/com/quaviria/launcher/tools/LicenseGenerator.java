package com.quaviria.launcher.tools;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.quaviria.launcher.model.LicenseData;
import com.quaviria.launcher.service.LicenseCrypto;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.UUID;

/**
 * Ferramenta de linha de comando para gerar arquivos de licença (.wdl).
 *
 * O JSON da licença é criptografado com LicenseCrypto antes de ser gravado.
 *
 * Edite o bloco `main` abaixo e rode como qualquer aplicativo Java.
 */
public class LicenseGenerator {

    /**
     * serializeNulls writes unset fields as explicit null, so every field appears in the JSON
     * before encryption.
     */
    private static final Gson GSON = new GsonBuilder()
            .setPrettyPrinting()
            .serializeNulls()
            .create();

    /**
     * Serializa {@code data} para JSON, criptografa e grava em {@code outputPath}.
     *
     * @param data        dados da licença (use {@link LicenseData} como modelo)
     * @param outputPath  caminho do arquivo de saída (recomendado: *.wdl)
     * @throws Exception se a criptografia ou escrita falhar
     */
    public void generate(LicenseData data, Path outputPath) throws Exception {
        String json = GSON.toJson(data);
        String blob = LicenseCrypto.encrypt(json);
        // Written as UTF-8, replacing any existing file at outputPath.
        Files.writeString(outputPath, blob);
        System.out.printf("✔  Licença gerada: %s%n", outputPath.toAbsolutePath());
        System.out.printf("   Cliente : %s%n", data.getClientName());
        // A null expiry is shown as "nunca".
        System.out.printf("   Expira  : %s%n", data.getExpiresAt() != null ? data.getExpiresAt() : "nunca");
        System.out.printf("   Redes   : %s%n", buildSocialSummary(data));
    }

    // ── main de geração ───────────────────────────────────────────────────────

    public static void main(String[] args) throws Exception {
        // Preencha todos os campos antes de rodar.
        LicenseData lic = new LicenseData();

        // Identificação
        lic.setId(UUID.randomUUID().toString());
        lic.setClientName("Servidor Exemplo MU");

        // Servidor
        lic.setServerIp("192.168.1.100");
        lic.setServerPort(55901);

        // CDN / manifesto
        lic.setManifestUrl("https://files.exemplo.com/manifest.json");

        // Cliente MU
        lic.setExecutableName("Main.exe");
        lic.setLaunchArgs("connect /u{ip} /p{port}");

        // Visual
        lic.setTemplateName("dark_blue");
        lic.setWindowTitle("Exemplo MU Launcher");
        lic.setWebsiteUrl("https://exemplo.com");

        // ── Assets visuais ────────────────────────────────────────
        lic.setNewsUrl("https://exemplo.com/api/news");
        lic.setHeroImageUrl("https://cdn.exemplo.com/assets/hero.png");
        lic.setIconUrl("https://cdn.exemplo.com/assets/launcher-icon.png");

        // ── Redes sociais ─────────────────────────────────────────
        lic.setYoutubeUrl("https://youtube.com/@exemplo");
        lic.setFacebookUrl("https://facebook.com/exemplo");
        lic.setWhatsappUrl("https://wa.me/5511999999999");
        lic.setInstagramUrl("https://instagram.com/exemplo");
        lic.setDiscordUrl("https://discord.gg/exemplo");

        // Validade
        lic.setIssuedAt(LocalDate.now().toString());
        lic.setExpiresAt(LocalDate.now().plusYears(1).toString());
        lic.setMinLauncherVersion("1.0.0");

        // ── Gera o arquivo .wdl ────────────────────────────────────
        Path output = Path.of("exemplo.wdl");
        new LicenseGenerator().generate(lic, output);
    }

    /**
     * Null or blank URLs are left out. If none are set, this returns "(nenhuma)".
     */
    private static String buildSocialSummary(LicenseData d) {
        StringBuilder sb = new StringBuilder();
        if (isSet(d.getYoutubeUrl()))   sb.append("YouTube ");
        if (isSet(d.getFacebookUrl()))  sb.append("Facebook ");
        if (isSet(d.getWhatsappUrl()))  sb.append("WhatsApp ");
        if (isSet(d.getInstagramUrl())) sb.append("Instagram ");
        if (isSet(d.getDiscordUrl()))   sb.append("Discord ");
        // trim removes the trailing space left by the last name.
        return sb.isEmpty() ? "(nenhuma)" : sb.toString().trim();
    }

    private static boolean isSet(String s) {
        return s != null && !s.isBlank();
    }
}
