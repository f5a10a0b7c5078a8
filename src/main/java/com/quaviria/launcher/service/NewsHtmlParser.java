package com.quaviria.launcher.service;

import com.quaviria.launcher.model.NewsItem;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extrai posts de notícias a partir das páginas HTML do site usando regex.
 *
 * <h3>Seletores</h3>
 * <ul>
 *   <li>Bloco de post:    {@code <div class="posts-post" id="post-N">}</li>
 *   <li>Tipo:             {@code <span class="badge">TIPO</span>}</li>
 *   <li>Título e link:    {@code <a href="/post/SLUG">TÍTULO</a>}</li>
 *   <li>Data:             {@code <span class="posts-created">DD/MM HH:MM</span>}</li>
 * </ul>
 *
 * <p>As datas no HTML são exibidas sem o ano, portanto o parser já as devolve
 * formatadas como "DD Mês" (ex.: "18/04" → "18 Abr").</p>
 */
public class NewsHtmlParser {

    private static final Logger log = LoggerFactory.getLogger(NewsHtmlParser.class);
    private static final int MAX_ITEMS = 5;

    // ── Regex compilados uma única vez ───────────────────────────────────

    private static final Pattern P_BADGE = Pattern.compile(
        "<span[^>]*class=\"badge\"[^>]*>\\s*([^<]+?)\\s*</span>",
        Pattern.CASE_INSENSITIVE
    );
    private static final Pattern P_LINK = Pattern.compile(
        "<a\\s+href=\"(/post/[^\"]+)\"[^>]*>\\s*([^<]+?)\\s*</a>",
        Pattern.CASE_INSENSITIVE
    );
    private static final Pattern P_DATE = Pattern.compile(
        "<span[^>]*class=\"posts-created\"[^>]*>\\s*([^<]+?)\\s*</span>",
        Pattern.CASE_INSENSITIVE
    );

    private static final String[] MONTHS_PT = {
        "", "Jan", "Fev", "Mar", "Abr", "Mai", "Jun",
            "Jul", "Ago", "Set", "Out", "Nov", "Dez"
    };

    // ── Estado ───────────────────────────────────────────────────────────

    private final String baseUrl;

    public NewsHtmlParser(String siteBaseUrl) {
        // Trailing slashes are removed so that baseUrl + "/post/..." never has a double slash. Any
        // number of slashes is removed, for example "//" becomes "".
        this.baseUrl = siteBaseUrl.replaceAll("/+$", "");
    }

    // ── API pública ──────────────────────────────────────────────────────

    /**
     * Extrai até {@value MAX_ITEMS} posts do HTML da página.
     *
     * @param listHtml HTML completo da página
     * @return lista com os posts encontrados (pode ser vazia, nunca null)
     */
    public List<NewsItem> parse(String listHtml) {
        List<NewsItem> items = new ArrayList<>();
        // Split pelo marcador de abertura de cada bloco de post
        String[] parts = listHtml.split("<div[^>]+class=\"posts-post\"");
        // parts[0] is the HTML before the first post marker, so it is skipped. Each block runs up
        // to the next marker, and the last block runs to the end of the page.
        for (int i = 1; i < parts.length && items.size() < MAX_ITEMS; i++) {
            String block  = parts[i];
            // Fallbacks let a partial block still produce an item rather than being dropped.
            String type   = matchGroup(P_BADGE, block, 1, "AVISO");
            // href and title come from the same first /post/ link in the block, because each call
            // reruns P_LINK from the start.
            String href   = matchGroup(P_LINK,  block, 1, null);
            String title  = matchGroup(P_LINK,  block, 2, "(sem título)");
            String rawDate= matchGroup(P_DATE,  block, 1, "");

            // With no /post/ link the item keeps a null link rather than a bare base URL.
            String fullLink = (href != null) ? baseUrl + href : null;

            items.add(new NewsItem(
                formatDate(rawDate),
                normalizeType(type),
                decodeHtml(title),
                /* body vazio: na lista não tem */ "",
                null,
                fullLink
            ));
        }
        if (items.isEmpty()) {
            log.warn("NewsHtmlParser: nenhum post encontrado no HTML.");
        }
        return items;
    }

    // ── Helpers ──────────────────────────────────────────────────────────

    private static String matchGroup(Pattern p, String text, int group, String fallback) {
        Matcher m = p.matcher(text);
        // Only the first match in the block is used; later matches are ignored.
        return m.find() ? m.group(group) : fallback;
    }

    /**
     * Converte "18/04 12:01" → "18 Abr".
     * Se o formato não bater, retorna a string original limpa.
     */
    private static String formatDate(String raw) {
        if (raw == null || raw.isBlank()) return "";
        // The day is not validated, so "7/4" gives "7 Abr". Input that is not numeric or a month
        // outside 1–12 returns the trimmed input.
        String[] parts = raw.trim().split("[/ :]");    // ["18", "04", "12", "01"]
        if (parts.length >= 2) {
            String day = parts[0].trim();
            try {
                int month = Integer.parseInt(parts[1].trim());
                // Index 0 is empty so the month number can index the array directly.
                if (month >= 1 && month <= 12) return day + " " + MONTHS_PT[month];
            } catch (NumberFormatException ignored) { }
        }
        return raw.trim();
    }

    /**
     * Normaliza o texto do badge para uma chave de estilo CSS.
     * "UPDATE" → "update", "MANUTENÇÃO" → "manutencao"; desconhecidos → "aviso".
     */
    private static String normalizeType(String raw) {
        if (raw == null || raw.isBlank()) return "aviso";
        // Non-alphanumerics are stripped after the accents, so "Manutenção Agendada" becomes
        // "manutencaoagendada" and matches a case below.
        String s = Normalizer.normalize(raw.trim(), Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "")              // remove acentos
                .toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9]+", "");
        return switch (s) {
            case "update"               -> "update";
            case "evento"               -> "evento";
            case "promo"                -> "promo";
            case "manutencao",
                 "manutencaoagendada",
                 "manutencaoagend"      -> "manutencao";
            default                     -> "aviso";
        };
    }

    /**
     * Resolve entidades HTML básicas.
     */
    private static String decodeHtml(String s) {
        // Only these named entities and &#39; are handled; other numeric entities stay as written.
        if (s == null) return "";
        // &amp; goes last, so "&amp;lt;" gives "&lt;" and is not decoded twice.
        return s
            .replace("&lt;",   "<")
            .replace("&gt;",   ">")
            .replace("&quot;", "\"")
            .replace("&#39;",  "'")
            .replace("&nbsp;", " ")
            .replace("&amp;",  "&")
            .replace("--",     "\u2013") // "--" vira travessão
            .strip();
    }

    private static String stripTags(String html) {
        return html == null ? "" :
            html.replaceAll("<[^>]+>", " ")
                .replaceAll("\\s+", " ")
                .strip();
    }
}
