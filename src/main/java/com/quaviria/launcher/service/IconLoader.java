package com.quaviria.launcher.service;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serviço responsável por localizar e carregar o ícone do launcher.
 *
 * <p><b>Como personalizar o ícone:</b> coloque um arquivo {@code icon.png}
 * na mesma pasta do launcher.exe.</p>
 *
 * <p>Ordem de prioridade:</p>
 * <ol>
 *   <li>{@code icon.png} ao lado do exe (personalizado pelo cliente)</li>
 *   <li>URL ou resource configurado</li>
 *   <li>{@code /assets/icon.png} dentro do JAR (fallback padrão)</li>
 *   <li>Ícone gerado programaticamente (último recurso)</li>
 * </ol>
 */
public class IconLoader {

    private static final Logger log = LoggerFactory.getLogger(IconLoader.class);

    /**
     * Carrega o ícone para uso no AWT (janela e tray).
     * Acompanha a cascata documentada na classe.
     */
    public static BufferedImage loadAwtIcon(String configuredIconUrl) {

        // 1. icon.png ao lado do exe (tem prioridade — é o que o cliente personalizou)
        try {
            // The command is this process's executable, so icon.png is looked up beside a packaged
            // launcher exe; under a plain java command it is the JVM's own folder instead.
            Path exeDir = resolveExeDir();
            Path iconFile = exeDir.resolve("icon.png");
            if (Files.exists(iconFile)) {
                BufferedImage img = ImageIO.read(iconFile.toFile());
                // ImageIO.read returns null when no reader handles the file format, so an
                // unreadable icon.png falls through to the next source rather than being returned.
                if (img != null) {
                    log.info("Ícone carregado de: {}", iconFile.toAbsolutePath());
                    return img;
                }
            }
        } catch (Exception e) {
            // A missing custom icon is the normal case, so failures here log only at debug level.
            log.debug("icon.png ao lado do exe não encontrado: {}", e.getMessage());
        }

        // 2. URL ou resource configurado
        if (configuredIconUrl != null && !configuredIconUrl.isBlank()) {
            try {
                BufferedImage img = null;
                // Only http and https are fetched over the network. Anything else is a classpath
                // resource, resolved relative to this class's package unless it starts with "/".
                if (configuredIconUrl.startsWith("http://") ||
                    configuredIconUrl.startsWith("https://")) {
                    img = ImageIO.read(URI.create(configuredIconUrl).toURL());
                } else {
                    // Caminho de resource dentro do JAR
                    try (InputStream is = IconLoader.class.getResourceAsStream(configuredIconUrl)) {
                        // A missing resource gives a null stream, which leaves img null so the
                        // cascade moves on.
                        if (is != null) img = ImageIO.read(is);
                    }
                }
                if (img != null) {
                    log.info("Ícone carregado de: {}", configuredIconUrl);
                    return img;
                }
            } catch (Exception e) {
                log.warn("Falha ao carregar ícone configurado '{}': {}", configuredIconUrl, e.getMessage());
            }
        }

        // 3. Ícone padrão dentro do JAR (/assets/icon.png)
        try (InputStream is = IconLoader.class.getResourceAsStream("/assets/icon.png")) {
            if (is != null) {
                BufferedImage img = ImageIO.read(is);
                if (img != null) {
                    log.info("Ícone padrão carregado do classpath (/assets/icon.png).");
                    return img;
                }
            }
        } catch (Exception e) {
            log.debug("Falha ao carregar /assets/icon.png: {}", e.getMessage());
        }

        // 4. Fallback final — gere um ícone simples programaticamente
        log.warn("Nenhum ícone encontrado — usando ícone padrão gerado. " +
                 "Coloque icon.png ao lado do launcher para personalizar.");
        // This last step means the method never returns null.
        return generateDefaultIcon();
    }

    /**
     * Converte o {@link BufferedImage} carregado em {@link InputStream} (PNG).
     */
    public static InputStream toInputStream(BufferedImage img) throws Exception {
        // ImageIO.write returns false instead of throwing when no PNG writer fits the image, and
        // the stream is then empty.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ImageIO.write(img, "PNG", baos);
        return new ByteArrayInputStream(baos.toByteArray());
    }

    /** Resolve a pasta do executável do processo atual. */
    private static Path resolveExeDir() {
        // If the command is unknown or has no parent folder, this falls back to "." (the working
        // directory).
        return ProcessHandle.current()
            .info()
            .command()
            .map(Path::of)
            .map(p -> p.getParent() != null ? p.getParent() : Path.of("."))
            .orElse(Path.of("."));
    }

    /**
     * Ícone gerado programaticamente — retângulo arredondado com a letra "W".
     * Usado como último recurso.
     */
    private static BufferedImage generateDefaultIcon() {
        // ARGB keeps the area outside the rounded corners transparent.
        int size = 64;
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

        // Fundo: gradiente azul
        GradientPaint gp = new GradientPaint(0, 0, new Color(0x3C78E6), size, size, new Color(0x1A4AB0));
        g.setPaint(gp);
        g.fillRoundRect(0, 0, size, size, 18, 18);

        // Letra W
        g.setColor(Color.WHITE);
        g.setFont(new Font("Arial", Font.BOLD, 40));
        FontMetrics fm = g.getFontMetrics();
        int x = (size - fm.stringWidth("W")) / 2;
        // The baseline centres the text box vertically. For example, with a line height of 46 and
        // an ascent of 37, y = (64 - 46) / 2 + 37 = 46.
        int y = (size - fm.getHeight()) / 2 + fm.getAscent();
        g.drawString("W", x, y);

        // Must come after all drawing; it frees the context but keeps the pixels in img.
        g.dispose();
        return img;
    }
}
