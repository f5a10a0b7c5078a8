/*
 * Swing panel that shows news either as a column of styled cards or as a rendered HTML page. The
 * constructor captures the theme colours, adds a header and fills a scroll pane with placeholder
 * cards. loadFromUrl downloads the text on a background thread. Back on the event thread, a body
 * starting with "[" is parsed with Gson into NewsItem cards, and any other body is shown as HTML.
 * The two views swap in and out of the BorderLayout CENTER slot: renderHtml puts the HTML scroll
 * pane there, and showCardsView puts the card scroll pane back.
 */
package com.quaviria.launcher.ui;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.quaviria.launcher.model.LauncherTheme;
import com.quaviria.launcher.model.NewsItem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;
import javax.swing.event.HyperlinkEvent;
import javax.swing.plaf.basic.BasicScrollBarUI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Painel de notícias.
 *
 * - Suporta JSON (lista de cards) e HTML puro como fallback
 */
public class NewsPanel extends JPanel {

    /**
     * One Gson instance is reused for every parse.
     */
    private static final Logger log          = LoggerFactory.getLogger(NewsPanel.class);
    private static final Gson   gson         = new Gson();

    /**
     * badgeColor picks one of these from the item's type text.
     */
    private static final Color BADGE_EVENTO     = new Color( 60, 120, 230);
    private static final Color BADGE_UPDATE     = new Color( 45, 185,  80);
    private static final Color BADGE_AVISO      = new Color(220,  60,  50);
    private static final Color BADGE_PROMO      = new Color(145,  65, 215);
    private static final Color BADGE_MANUTENCAO = new Color(255, 150,   0);
    private static final Color BADGE_DEFAULT    = new Color(100, 110, 140);

    /**
     * These are fixed at construction; the custom painters and the scroll bar UI read them later.
     */
    private final Color bgPanel, bgCard, borderClr;
    private final Color textPrimary, textSecondary, accentColor;

    // Card views
    private final JPanel     cardsPanel;
    /**
     * This is the CENTER component except while HTML is shown, when renderHtml swaps it out.
     */
    private final JScrollPane cardsScroll;

    // Lazy – criados na primeira vez que renderHtml() é chamado
    private JEditorPane  editorPane;
    /**
     * Stays null until the first renderHtml call, so showCardsView checks for null before removing
     * it.
     */
    private JScrollPane  htmlScroll;

    /**
     * Without an argument, the DARK_BLUE theme is used.
     */
    public NewsPanel() {
        this(LauncherTheme.DARK_BLUE);
    }

    public NewsPanel(LauncherTheme theme) {
        this.bgPanel       = theme.bgPanel();
        this.borderClr     = theme.borderColor();
        this.textPrimary   = theme.textPrimary();
        this.textSecondary = theme.textSecondary();
        this.accentColor   = theme.accentColor();
        // Cards are 5% lighter than the panel: a channel of 20 becomes (int)(20*0.95 + 255*0.05) =
        // (int)31.75 = 31.
        this.bgCard        = blend(theme.bgPanel(), Color.WHITE, 0.05f);

        setLayout(new BorderLayout(0, 0));
        setOpaque(true);
        setBackground(bgPanel);

        add(buildHeader(), BorderLayout.NORTH);

        cardsPanel = new JPanel();
        cardsPanel.setLayout(new BoxLayout(cardsPanel, BoxLayout.Y_AXIS));
        cardsPanel.setOpaque(false);
        cardsPanel.setBorder(new EmptyBorder(4, 6, 6, 6));
        // Placeholder cards fill the panel until real content arrives; no revalidate is needed
        // because nothing is displayed yet.
        showPlaceholders();

        cardsScroll = styledScroll(cardsPanel);
        add(cardsScroll, BorderLayout.CENTER);
    }

    // ─── Header ───

    private JPanel buildHeader() {
        JPanel h = new JPanel(new BorderLayout(6, 0));
        h.setOpaque(true);
        // The header is 15% darker than the panel, so a channel of 40 becomes 34.
        h.setBackground(blend(bgPanel, Color.BLACK, 0.15f));
        h.setBorder(new EmptyBorder(6, 10, 6, 10));
        JLabel lblTitle = new JLabel("\u00daLTIMAS NOT\u00cdCIAS");
        lblTitle.setForeground(textPrimary);
        lblTitle.setFont(lblTitle.getFont().deriveFont(Font.BOLD, 12f));
        h.add(lblTitle, BorderLayout.WEST);
        return h;
    }

    // ─── API Pública ───

    public void loadFromUrl(String url) {
        // doInBackground runs off the event thread; done runs on it, so Swing calls stay in done.
        SwingWorker<String, Void> worker = new SwingWorker<>() {
            @Override protected String doInBackground() throws Exception {
                URLConnection conn = new URL(url).openConnection();
                // Connect and read each time out after 6 seconds; the exception resurfaces through
                // get() in done.
                conn.setConnectTimeout(6000);
                conn.setReadTimeout(6000);
                conn.setRequestProperty("Accept", "application/json, text/html");
                try (InputStream is = conn.getInputStream()) {
                    // The body is decoded as UTF-8 whatever charset the response declares.
                    return new String(is.readAllBytes(), StandardCharsets.UTF_8);
                }
            }
            @Override protected void done() {
                try {
                    // get() rethrows any failure from doInBackground wrapped in an
                    // ExecutionException, which the catch below turns into an error message; strip
                    // lets a JSON array with leading blanks still be detected.
                    String content = get().strip();
                    // Anything not starting with "[", including a JSON object or an empty body,
                    // goes to the HTML renderer.
                    if (content.startsWith("[")) {
                        renderJsonCards(content);
                    } else {
                        renderHtml(content);
                    }
                } catch (Exception e) {
                    // Only the exception message is logged, not the stack trace.
                    log.warn("Falha ao carregar not\u00edcias de {}: {}", url, e.getMessage());
                    showError("N\u00e3o foi poss\u00edvel carregar as not\u00edcias.");
                }
            }
        };
        worker.execute();
    }

    /**
     * Both public setters hop onto the event thread, so they can be called from any thread.
     */
    public void setHtmlContent(String html) {
        SwingUtilities.invokeLater(() -> renderHtml(html));
    }

    public void setNewsItems(List<NewsItem> items) {
        SwingUtilities.invokeLater(() -> renderCards(items));
    }

    // ─── Renderização de Cards ───

    private void renderJsonCards(String json) {
        // Although done already runs on the event thread, this defers parsing and rendering to a
        // later event.
        SwingUtilities.invokeLater(() -> {
            try {
                // The anonymous TypeToken keeps the generic element type, so Gson builds NewsItem
                // objects rather than maps.
                List<NewsItem> items = gson.fromJson(json,
                        new TypeToken<List<NewsItem>>() {}.getType());
                // An empty array "[]" shows the "no news" message instead of a blank panel.
                if (items != null && !items.isEmpty()) renderCards(items);
                else showError("Nenhuma not\u00edcia dispon\u00edvel.");
            } catch (Exception e) {
                log.warn("Erro ao parsear JSON de not\u00edcias: {}", e.getMessage());
                showError("Formato de not\u00edcias inv\u00e1lido.");
            }
        });
    }

    /**
     * Must run on the event thread. Separators go only between cards, so three items give card,
     * gap, card, gap, card: five components.
     */
    private void renderCards(List<NewsItem> items) {
        // Switch views first so the HTML pane is gone before the cards are refilled.
        showCardsView();
        cardsPanel.removeAll();
        for (int i = 0; i < items.size(); i++) {
            cardsPanel.add(buildCard(items.get(i)));
            if (i < items.size() - 1) cardsPanel.add(buildSeparator());
        }
        // The children changed after layout, so revalidate is needed to lay them out again.
        cardsPanel.revalidate();
        cardsPanel.repaint();
    }

    // ─── Renderização de HTML ───

    private void renderHtml(String html) {
        // The editor and its scroll pane are built once and reused on later calls.
        if (editorPane == null) {
            editorPane = new JEditorPane();
            editorPane.setEditable(false);
            editorPane.setContentType("text/html");
            editorPane.setBackground(bgPanel);
            editorPane.setBorder(new EmptyBorder(8, 8, 8, 8));
            editorPane.addHyperlinkListener(e -> {
                // Only clicks (ACTIVATED) open the system browser; hover events are ignored, and
                // browse failures are silently dropped.
                if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED)
                    try { Desktop.getDesktop().browse(new URI(e.getURL().toString())); } catch (Exception ignored) {}
            });
            htmlScroll = styledScroll(editorPane);
        }
        // setText replaces the whole document, and caret position 0 scrolls the view back to the
        // top.
        editorPane.setText(html);
        editorPane.setCaretPosition(0);

        // Removing a component that is not a child does nothing, so this is harmless when the HTML
        // view is already showing.
        remove(cardsScroll);
        add(htmlScroll, BorderLayout.CENTER);
        revalidate();
        repaint();
    }

    // ─── Navegação entre visualizações ───

    private void showCardsView() {
        // This reverses renderHtml: it takes the HTML pane out and restores the card scroll pane.
        if (htmlScroll  != null) remove(htmlScroll);
        // The parent check avoids re-adding the card pane when it is already in place.
        if (cardsScroll.getParent() != this) add(cardsScroll, BorderLayout.CENTER);
        revalidate(); repaint();
    }

    // ─── Construtores de UI ───

    private JPanel buildCard(NewsItem item) {
        // The card paints its own rounded background; setOpaque(false) below keeps Swing from
        // filling the square corners.
        JPanel card = new JPanel(new GridBagLayout()) {
            @Override protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setColor(bgCard);
                g2.fillRoundRect(0, 0, getWidth(), getHeight(), 6, 6);
                g2.dispose();
            }
        };
        card.setOpaque(false);
        card.setBorder(new EmptyBorder(8, 8, 8, 8));
        // The height cap of 80 stops the vertical BoxLayout from stretching cards, while the
        // unbounded width lets them fill the column.
        card.setMaximumSize(new Dimension(Integer.MAX_VALUE, 80));
        // Every child of the Y_AXIS box shares LEFT_ALIGNMENT, which keeps them lined up.
        card.setAlignmentX(Component.LEFT_ALIGNMENT);

        GridBagConstraints c = new GridBagConstraints();
        // A single constraints object is reused; GridBagLayout copies it on each add, so each cell
        // changes only the fields it needs.
        c.insets = new Insets(0, 2, 0, 6);
        c.anchor = GridBagConstraints.NORTHWEST;

        // Data
        JLabel lblDate = new JLabel(item.date());
        lblDate.setForeground(textSecondary);
        lblDate.setFont(lblDate.getFont().deriveFont(10f));
        lblDate.setPreferredSize(new Dimension(38, 14));
        // The date spans both rows of the left column at a fixed width of 38 pixels.
        c.gridx = 0; c.gridy = 0; c.weightx = 0; c.gridheight = 2;
        card.add(lblDate, c);

        // Badge
        c.gridheight = 1; c.gridx = 1; c.gridy = 0; c.weightx = 0;
        c.insets = new Insets(0, 0, 3, 8);
        card.add(buildBadge(item.type()), c);

        // Título
        JLabel lblTitle = new JLabel(item.title());
        lblTitle.setForeground(textPrimary);
        lblTitle.setFont(lblTitle.getFont().deriveFont(Font.BOLD, 11f));
        // fill HORIZONTAL stays set, so the description below also stretches across the column.
        c.gridx = 2; c.gridy = 0; c.weightx = 1; c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(0, 0, 3, 0);
        card.add(lblTitle, c);

        // Descrição
        JLabel lblDesc = new JLabel("<html>" + item.description() + "</html>");
        lblDesc.setForeground(textSecondary);
        lblDesc.setFont(lblDesc.getFont().deriveFont(10f));
        c.gridx = 2; c.gridy = 1; c.weightx = 1;
        c.insets = new Insets(0, 0, 0, 0);
        card.add(lblDesc, c);

        return card;
    }

    /** Constrói uma "badge" com fundo de cor arredondado. */
    private JLabel buildBadge(String type) {
        Color bg = badgeColor(type);
        // The badge paints its own background and centred white text; both this and badgeColor
        // uppercase the type.
        JLabel badge = new JLabel(type.toUpperCase()) {
            @Override protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setColor(bg);
                g2.fillRoundRect(0, 0, getWidth(), getHeight(), 4, 4);
                // Texto centralizado em branco
                g2.setColor(Color.WHITE);
                g2.setFont(getFont());
                FontMetrics fm = g2.getFontMetrics();
                // Centring example: a 46-pixel badge with 30-pixel text gives tx = 8.
                int tx = (getWidth()  - fm.stringWidth(getText())) / 2;
                // Vertical centring example: height 14, font height 12 and ascent 9 give ty =
                // (14-12)/2 + 9 = 10 for the baseline.
                int ty = (getHeight() - fm.getHeight()) / 2 + fm.getAscent();
                g2.drawString(getText(), tx, ty);
                g2.dispose();
            }
            // Reporting non-opaque makes Swing paint the parent behind the rounded corners.
            @Override public boolean isOpaque() { return false; }
        };
        badge.setFont(badge.getFont().deriveFont(Font.BOLD, 9f));
        badge.setForeground(Color.WHITE);
        badge.setOpaque(false);
        // Tamanho fixo pra não espremer feio
        FontMetrics fm = badge.getFontMetrics(badge.getFont());
        // Width is the text plus 10 pixels of padding, with a minimum of 46: 50-pixel text gives
        // 60, and 20-pixel text gives 46.
        int w = fm.stringWidth(badge.getText()) + 10;
        badge.setPreferredSize(new Dimension(Math.max(w, 46), 14));
        return badge;
    }

    private Component buildSeparator() {
        JPanel sep = new JPanel();
        sep.setOpaque(false);
        // This is a transparent 5-pixel gap that can stretch sideways but never grows taller.
        sep.setMaximumSize(new Dimension(Integer.MAX_VALUE, 5));
        sep.setPreferredSize(new Dimension(10, 5));
        return sep;
    }

    /**
     * Unlike renderCards, every placeholder is followed by a separator, the last one included.
     */
    private void showPlaceholders() {
        cardsPanel.removeAll();
        List<NewsItem> placeholders = List.of(
                new NewsItem("...", "EVENTO",   "Carregando not\u00edcias...",
                        "Aguarde enquanto as not\u00edcias s\u00e3o carregadas do servidor.", null, null),
                new NewsItem("...", "UPDATE",   "Verificando atualiza\u00e7\u00f5es...",
                        "Conectando ao servidor de not\u00edcias.", null, null),
                new NewsItem("...", "AVISO",    "Bem-vindo ao Quaviria Launcher!",
                        "Mantenha o cliente sempre atualizado para a melhor experi\u00eancia.", null, null)
        );
        placeholders.forEach(item -> { cardsPanel.add(buildCard(item)); cardsPanel.add(buildSeparator()); });
    }

    private void showError(String msg) {
        // Posted to the event thread so it is safe to call from the worker or from parse code.
        SwingUtilities.invokeLater(() -> {
            showCardsView();
            cardsPanel.removeAll();
            // All cards are replaced by a single red warning label.
            JLabel err = new JLabel("\u26a0  " + msg);
            err.setForeground(new Color(220, 80, 60));
            err.setFont(err.getFont().deriveFont(11f));
            err.setBorder(new EmptyBorder(12, 10, 0, 0));
            cardsPanel.add(err);
            cardsPanel.revalidate();
            cardsPanel.repaint();
        });
    }

    /**
     * Both the card view and the HTML view use this scroll styling.
     */
    private JScrollPane styledScroll(Component view) {
        JScrollPane scroll = new JScrollPane(view);
        scroll.setBorder(null);
        scroll.setOpaque(false);
        scroll.getViewport().setOpaque(false);
        // Each scroll unit moves the view 12 pixels.
        scroll.getVerticalScrollBar().setUnitIncrement(12);
        scroll.getVerticalScrollBar().setUI(new BasicScrollBarUI() {
            @Override protected void configureScrollBarColors() {
                // BasicScrollBarUI calls this when the UI is installed, so the colours come from
                // the panel's theme fields.
                thumbColor = borderClr.brighter();
                trackColor = bgPanel;
            }
            // Zero-size buttons hide the arrow buttons at both ends.
            @Override protected JButton createDecreaseButton(int o) { return invisibleBtn(); }
            @Override protected JButton createIncreaseButton(int o) { return invisibleBtn(); }
            private JButton invisibleBtn() {
                JButton b = new JButton(); b.setPreferredSize(new Dimension(0,0)); return b;
            }
        });
        return scroll;
    }

    // ─── Utilitários ───

    private static Color badgeColor(String type) {
        // Matching ignores case and surrounding whitespace, so " promo " picks PROMO; unknown
        // types get the grey default.
        return switch (type.toUpperCase().trim()) {
            case "EVENTO"     -> BADGE_EVENTO;
            case "UPDATE"     -> BADGE_UPDATE;
            case "AVISO"      -> BADGE_AVISO;
            case "PROMO"      -> BADGE_PROMO;
            case "MANUTENCAO" -> BADGE_MANUTENCAO;
            default           -> BADGE_DEFAULT;
        };
    }

    /** Mistura duas cores linearmente. {@code t=0} retorna {@code c1}, {@code t=1} retorna {@code c2}. */
    private static Color blend(Color c1, Color c2, float t) {
        // Each channel is truncated by the int cast: blending 40 with black at t=0.15 gives
        // (int)(40*0.85) = 34.
        float s = 1f - t;
        return new Color(
                (int)(c1.getRed()   * s + c2.getRed()   * t),
                (int)(c1.getGreen() * s + c2.getGreen() * t),
                (int)(c1.getBlue()  * s + c2.getBlue()  * t)
        );
    }
}
