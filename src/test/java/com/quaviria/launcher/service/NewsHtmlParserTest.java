/*
 * Builds a page with six posts-post blocks and checks that NewsHtmlParser, given a base URL,
 * returns only the first five as NewsItems. The first post checks the badge being trimmed and
 * mapped, the entity and double dash in the title being turned into text, the date being
 * reformatted, and the relative link being resolved. The second post, with an unrecognised badge
 * and no link or date, checks the fallbacks.
 */
package com.quaviria.launcher.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.quaviria.launcher.model.NewsItem;

import java.util.List;

import org.junit.jupiter.api.Test;

class NewsHtmlParserTest {

    /**
     * Wraps inner HTML in the div the parser looks for. Each id is post-n, so the six posts stay
     * distinct.
     */
    private static String post(int n, String inner) {
        return "<div class=\"posts-post\" id=\"post-" + n + "\">" + inner + "</div>\n";
    }

    @Test
    void theFirstFivePostsBecomeNewsItems() {
        StringBuilder html = new StringBuilder("<html><body><h1>Notícias</h1>\n");
        html.append(post(1, "<span class=\"badge\"> Manutenção </span>"
                + "<a href=\"/post/loja\" class=\"t\">Loja &amp; Eventos -- Abril</a>"
                + "<span class=\"posts-created\">18/04 12:01</span>"));
        html.append(post(2, "<span class=\"badge\">Novidade</span><p>Sem link nem data</p>"));
        // Posts 3 to 6 make six in total, one more than the five expected, so the cut at five is
        // exercised.
        for (int n = 3; n <= 6; n++) {
            html.append(post(n, "<span class=\"badge\">UPDATE</span><a href=\"/post/" + n + "\">Post " + n + "</a>"));
        }

        List<NewsItem> items = new NewsHtmlParser("http://127.0.0.1:8080/").parse(html.toString());

        assertEquals(5, items.size());
        // Expected results: " Manutenção " gives "manutencao", "&amp;" becomes "&", "--" becomes
        // an en dash, "18/04 12:01" becomes "18 Abr", no summary or image, and "/post/loja" is
        // joined to the base URL.
        assertEquals(new NewsItem("18 Abr", "manutencao", "Loja & Eventos \u2013 Abril", "", null,
                "http://127.0.0.1:8080/post/loja"), items.get(0));
        // "Novidade" is expected to fall back to the "aviso" type.
        assertEquals("aviso", items.get(1).type());
        assertEquals("(sem título)", items.get(1).title());
        assertEquals("", items.get(1).date());
        assertNull(items.get(1).link());
        assertEquals("update", items.get(4).type());
        assertEquals("http://127.0.0.1:8080/post/5", items.get(4).link());
    }
}
