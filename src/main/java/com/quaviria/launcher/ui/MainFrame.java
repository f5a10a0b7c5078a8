/*
 * Builds and runs a borderless game-launcher window: a custom title bar, a character image with a
 * login field, a news panel and an update bar at the bottom. The constructor loads Settings.ini,
 * builds the UI and prepares a tray icon; startInitSequence, called after the frame is shown,
 * starts the news load, a server ping every 30 seconds and a manifest check that either marks the
 * game ready or hands outdated files to a DownloadWorker. The start button checks the executable,
 * launches the game and hides the window to the tray. The login name is written back to config and
 * the ini on focus loss, Enter, launch, close and theme switch. A theme switch disposes this frame
 * and builds a new one, because every painter reads the theme fixed at construction.
 */
package com.quaviria.launcher.ui;

import com.quaviria.launcher.model.FileEntry;
import com.quaviria.launcher.model.LauncherTheme;
import com.quaviria.launcher.model.Manifest;
import com.quaviria.launcher.model.ServerStatus;
import com.quaviria.launcher.service.ConfigManager;
import com.quaviria.launcher.service.DownloadWorker;
import com.quaviria.launcher.service.GameLauncher;
import com.quaviria.launcher.service.RegistryManager;
import com.quaviria.launcher.service.SettingsIniManager;
import com.quaviria.launcher.service.UpdateManager;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.Point;
import java.awt.PopupMenu;
import java.awt.RenderingHints;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.MatteBorder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each frame owns its own ping scheduler, tray icon and theme. None of these change after
 * construction, so a different look needs a new MainFrame.
 */
public class MainFrame extends JFrame {

    private static final Logger log = LoggerFactory.getLogger(MainFrame.class);

    /* ── Layout dimensions ─────────────────────────────────────────────────── */
    private static final int WIDTH;
    private static final int HEIGHT;
    static {
        // Width is 72% of the screen, clamped to 820..1200. Height is 60% of the screen, clamped
        // to 480..680, then raised to at least the 16:9 height of that width. For a 1920x1080
        // screen, w = 1382 is capped to 1200 and h = 648 is raised to 675. Since w never exceeds
        // 1200, the 16:9 floor is at most 675, so the 680 cap always holds. These values are
        // computed once at class load, so frames rebuilt by switchTheme reuse them.
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        int w = Math.max(820, Math.min(1200, (int) (screen.width * 0.72)));
        int h = Math.max(480, Math.min(680,  (int) (screen.height * 0.60)));
        h = Math.max(h, (int)(w * 9.0 / 16.0)); // altura mínima na proporção 16:9
        WIDTH  = w;
        HEIGHT = h;
    }
    private static final int TITLE_H  = 38;
    /**
     * The character column takes 32% of the width but never less than 220 px: 384 px at width 1200
     * and 262 px at width 820.
     */
    private static final int CHAR_W   = Math.max(220, (int)(WIDTH * 0.32));
    /**
     * The title and bottom bar heights are subtracted from HEIGHT to size the character column,
     * e.g. 675 - 38 - 105 = 532.
     */
    private static final int BOTTOM_H = 105;

    /* ── Components ────────────────────────────────────────────────────────── */
    private final LauncherTheme   theme;
    private final NewsPanel       newsPanel;
    private final UpdatePanel     updatePanel;
    /**
     * This field is assigned in buildLoginPanel, so persistLogin must not run before buildUI.
     */
    private JTextField            fldLogin;

    /* ── Services ──────────────────────────────────────────────────────────── */
    private final ConfigManager      config;
    /**
     * The registry is only handed on to SettingsDialog.
     */
    private final RegistryManager    registry;
    private final SettingsIniManager iniManager;
    /**
     * The single daemon thread runs pingServer and does not keep the JVM alive. onClose and
     * switchTheme call shutdownNow on it, which also ends the repeating ping.
     */
    private final ScheduledExecutorService scheduler =
            Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "ping-thread"); t.setDaemon(true); return t;
            });
    /** The last download started, cancelled when a new check starts another. */
    private DownloadWorker currentWorker;

    /* ── System Tray ───────────────────────────────────────────────────────── */
    private TrayIcon trayIcon;

    /* ── Window drag ───────────────────────────────────────────────────────── */
    private Point dragStart;

    /* ─────────────────────────────────────────────────────────────────────── */

    public MainFrame(ConfigManager config) {
        super(config.getWindowTitle());
        this.config    = config;
        this.registry  = new RegistryManager();
        // The theme is resolved once from the configured template name. Every paintComponent below
        // reads this instance.
        this.theme     = LauncherTheme.forName(config.getTemplateName());
        this.iniManager = new SettingsIniManager(Path.of(config.getGameRoot()));
        // The ini must be loaded before the AutoLogin lookup below and before SettingsDialog or
        // persistLogin use iniManager.
        this.iniManager.load();
        // usuário salvo no ini tem prioridade sobre o da config
        String iniUser = iniManager.get("AutoLogin", "User", "").trim();
        // This must run before buildUI, because the login field takes its text from
        // config.getUsername() when it is created. A blank or whitespace-only ini value leaves the
        // config name as it is.
        if (!iniUser.isBlank()) config.setUsername(iniUser);
        // Both panels are created here with the theme so that buildUI can place them and wire the
        // start button.
        this.newsPanel = new NewsPanel(theme);
        this.updatePanel = new UpdatePanel(theme);

        // ── Janela: tamanho fixo, sem barra, centralizada ────────────────────
        setUndecorated(true);
        setSize(WIDTH, HEIGHT);
        // Passing null centres the frame on the screen, using the size set just before.
        setLocationRelativeTo(null);
        setResizable(false);
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE); // fechamento tratado em onClose

        // ── Construção da UI ──────────────────────────────────────────────────
        buildUI();

        // ── System Tray ───────────────────────────────────────────────────────
        setupTray();

        // The OS close request goes through onClose as well, which saves the login and ends the
        // JVM.
        addWindowListener(new WindowAdapter() {
            @Override public void windowClosing(WindowEvent e) { onClose(); }
        });
    }

    /*─────────────────────────────────────────────────────────────────────────
     *  BUILD UI
     *─────────────────────────────────────────────────────────────────────────*/

    private void buildUI() {
        // The window has no decorations, so this root painter draws the whole background plus a
        // two-line frame: an outer line in the border colour and an inner line one pixel in.
        JPanel root = new JPanel(new BorderLayout(0, 0)) {
            @Override protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                // fundo base
                g2.setColor(theme.bgMain());
                g2.fillRect(0, 0, getWidth(), getHeight());
                // borda externa
                g2.setColor(theme.borderColor());
                g2.setStroke(new BasicStroke(1.5f));
                g2.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
                // borda interna mais escura (efeito inset)
                g2.setColor(theme.accentColor().darker().darker());
                // The offset of 1 and size minus 3 put this rectangle just inside the outer one
                // drawn at 0 and minus 1.
                g2.drawRect(1, 1, getWidth() - 3, getHeight() - 3);
                g2.dispose();
            }
        };
        root.setOpaque(false);

        // NORTH and SOUTH keep their preferred heights, TITLE_H and BOTTOM_H. CENTER gets the
        // remaining height.
        root.add(buildTitleBar(),  BorderLayout.NORTH);
        root.add(buildCenter(),    BorderLayout.CENTER);
        root.add(buildBottomBar(), BorderLayout.SOUTH);

        // conecta botão começar
        updatePanel.addStartListener(e -> launchGame());

        setContentPane(root);
    }

    /* ── Title Bar ────────────────────────────────────────────────────────── */

    private JPanel buildTitleBar() {
        // The title bar is a vertical gradient from bgHeader at the top to a darker shade at the
        // bottom.
        JPanel bar = new JPanel(new BorderLayout(0, 0)) {
            @Override protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g.create();
                GradientPaint gp = new GradientPaint(0, 0, theme.bgHeader(),
                        0, getHeight(), theme.bgHeader().darker());
                g2.setPaint(gp);
                g2.fillRect(0, 0, getWidth(), getHeight());
                g2.dispose();
            }
        };
        bar.setOpaque(false);
        // Only the height matters here; BorderLayout stretches a NORTH component to the frame
        // width.
        bar.setPreferredSize(new Dimension(WIDTH, TITLE_H));
        bar.setBorder(new MatteBorder(0, 0, 1, 0, theme.borderColor()));

        // ── Lado esquerdo: seletor de tema + separador + URL clicável ─────────
        JPanel westPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        westPanel.setOpaque(false);

        // seletor de tema
        westPanel.add(buildThemeSwitcher());

        // separador entre seletor e URL
        JPanel sep = new JPanel();
        sep.setOpaque(true);
        sep.setBackground(theme.borderColor());
        // The separator is a 1x26 px opaque strip in the border colour. sepWrap's FlowLayout adds
        // a 6 px gap on each side of it.
        sep.setPreferredSize(new Dimension(1, 26));
        JPanel sepWrap = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        sepWrap.setOpaque(false);
        sepWrap.add(sep);
        westPanel.add(sepWrap);

        // URL clicável
        JLabel lblUrl = new JLabel("🌐  " + config.getWebsiteUrl());
        lblUrl.setForeground(theme.accent2());
        lblUrl.setFont(lblUrl.getFont().deriveFont(Font.BOLD, 11f));
        lblUrl.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        lblUrl.setBorder(new EmptyBorder(0, 0, 0, 0));
        // A click opens the configured website. Hover brightens the label and leaving restores the
        // theme colour.
        lblUrl.addMouseListener(new MouseAdapter() {
            @Override public void mouseClicked(MouseEvent e) { openBrowser(config.getWebsiteUrl()); }
            @Override public void mouseEntered(MouseEvent e) {
                lblUrl.setForeground(theme.accent2().brighter());
            }
            @Override public void mouseExited(MouseEvent e) {
                lblUrl.setForeground(theme.accent2());
            }
        });
        westPanel.add(lblUrl);
        bar.add(westPanel, BorderLayout.WEST);

        // ── Centro: redes sociais ─────────────────────────────────────────────
        JPanel social = new JPanel(new FlowLayout(FlowLayout.CENTER, 3, 5));
        social.setOpaque(false);

        // Redes sociais: símbolo, URL, tooltip
        String[][] links = {
            {"▶", "https://youtube.com/@sampleserver",   "YouTube"},
            {"f", "https://facebook.com/sampleserver",   "Facebook"},
            {"✆", "https://wa.me/sampleserver",           "WhatsApp"},
            {"◉", "https://instagram.com/sampleserver",   "Instagram"},
            {"⚑", "https://discord.gg/sampleserver",      "Discord"},
        };
        // Each row holds a symbol, a URL and a tooltip. Copying the URL into a final local gives
        // each button's listener its own link.
        for (String[] lnk : links) {
            JButton btn = makeTitleBtn(lnk[0], theme.accentDark(), 32, 28);
            btn.setToolTipText(lnk[2]);
            btn.setForeground(theme.accent2());
            final String url = lnk[1];
            btn.addActionListener(e -> openBrowser(url));
            social.add(btn);
        }
        bar.add(social, BorderLayout.CENTER);

        // ── Lado direito: verificar + settings + minimizar + fechar ──────────
        JPanel ctrl = new JPanel(new FlowLayout(FlowLayout.RIGHT, 2, 5));
        ctrl.setOpaque(false);

        // botão verificar/restaurar arquivos corrompidos
        JButton btnVerify = makeTitleBtn("✔", theme.accentDark(), 28, 26);
        btnVerify.setToolTipText("Verificar / restaurar arquivos");
        btnVerify.setForeground(theme.accentColor());
        btnVerify.addActionListener(e -> promptVerify());

        // botão configurações
        JButton btnSettings = makeTitleBtn("⚙", theme.accentDark(), 28, 26);
        btnSettings.setToolTipText("Configurações");
        btnSettings.addActionListener(e -> openSettings());

        // minimizar
        JButton btnMin = makeTitleBtn("−", theme.accentDark(), 28, 26);
        // This only iconifies to the taskbar; hiding to the tray happens only after a game launch.
        btnMin.addActionListener(e -> setState(ICONIFIED));

        // fechar
        JButton btnClose = makeTitleBtn("×", new Color(110, 28, 28), 28, 26);
        // The close button uses fixed reds instead of theme colours, so it looks the same in every
        // theme.
        btnClose.setForeground(new Color(230, 80, 80));
        // Shares the window-closing path: stop pinging, save the login, drop the tray icon, exit.
        btnClose.addActionListener(e -> onClose());

        ctrl.add(btnVerify);
        ctrl.add(btnSettings);
        ctrl.add(btnMin);
        ctrl.add(btnClose);
        bar.add(ctrl, BorderLayout.EAST);

        // ── Drag da janela ────────────────────────────────────────────────────
        MouseAdapter drag = new MouseAdapter() {
            // Presses on child buttons are handled by those buttons, so only presses on the bar's
            // own background start a drag.
            @Override public void mousePressed(MouseEvent e) { dragStart = e.getPoint(); }
            @Override public void mouseDragged(MouseEvent e) {
                // Guards against a drag event arriving before any press on the bar has been
                // recorded.
                if (dragStart == null) return;
                Point loc = getLocation();
                // The bar moves with the window, so event coordinates stay relative to the press
                // point. With a press at (100,10) and a drag event at (130,15), the window moves
                // by (30,5), and afterwards the cursor is again at (100,10) in bar coordinates.
                setLocation(loc.x + e.getX() - dragStart.x,
                            loc.y + e.getY() - dragStart.y);
            }
        };
        // Presses arrive through MouseListener and drags through MouseMotionListener, so the
        // adapter is registered as both.
        bar.addMouseListener(drag);
        bar.addMouseMotionListener(drag);

        return bar;
    }

    /* ── Center Area ──────────────────────────────────────────────────────── */

    private JPanel buildCenter() {
        JPanel center = new JPanel(new BorderLayout(0, 0));
        center.setOpaque(false);
        // The character column sits WEST at its preferred width CHAR_W; the news panel fills the
        // rest.
        center.add(buildCharPanel(), BorderLayout.WEST);

        // news panel embutido em um wrapper
        JPanel newsWrapper = new JPanel(new BorderLayout());
        newsWrapper.setOpaque(false);
        // The outer empty border gives a margin around the news panel; the inner line border draws
        // its frame inside that margin.
        newsWrapper.setBorder(new CompoundBorder(
                new EmptyBorder(6, 4, 4, 6),
                new LineBorder(theme.borderColor(), 1)));
        newsPanel.setBackground(theme.bgPanel());
        newsWrapper.add(newsPanel, BorderLayout.CENTER);
        center.add(newsWrapper, BorderLayout.CENTER);
        return center;
    }

    /* ── Character Panel (esquerda) ──────────────────────────────────────── */

    private JPanel buildCharPanel() {
        // For HEIGHT 675 this is 532 px, the space between the two bars.
        int charH = HEIGHT - TITLE_H - BOTTOM_H;
        JPanel panel = new JPanel(new BorderLayout()) {
            @Override protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_RENDERING,
                        RenderingHints.VALUE_RENDER_QUALITY);
                // fundo gradiente escuro
                GradientPaint gp = new GradientPaint(0, 0, theme.bgPanel().brighter(),
                        getWidth(), getHeight(), theme.bgMain());
                g2.setPaint(gp);
                g2.fillRect(0, 0, getWidth(), getHeight());
                // linha separadora direita
                g2.setColor(theme.borderColor());
                // This one-pixel line on the right edge separates the column from the news panel.
                g2.drawLine(getWidth() - 1, 0, getWidth() - 1, getHeight());
                g2.dispose();
                // The panel is non-opaque, so the super call paints no background over the
                // gradient drawn above.
                super.paintComponent(g);
            }
        };
        panel.setOpaque(false);
        panel.setPreferredSize(new Dimension(CHAR_W, charH));

        // tenta carregar imagem de personagem
        ImageIcon icon = loadIcon("/assets/character.png");
        // Without the resource the column shows only the gradient and the login row.
        if (icon != null) {
            // The image is scaled to the column width and 55 px less than its height, leaving room
            // for the login row at SOUTH; for 384x532 that is 384x477.
            Image scaled = icon.getImage().getScaledInstance(CHAR_W, charH - 55, Image.SCALE_SMOOTH);
            JLabel imgLbl = new JLabel(new ImageIcon(scaled));
            imgLbl.setHorizontalAlignment(SwingConstants.CENTER);
            panel.add(imgLbl, BorderLayout.CENTER);
        }

        panel.add(buildLoginPanel(), BorderLayout.SOUTH);
        return panel;
    }

    private JPanel buildLoginPanel() {
        // The login row fills itself with the header colour and draws a line along its top edge.
        JPanel p = new JPanel(new BorderLayout(4, 0)) {
            @Override protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setColor(theme.bgHeader());
                g2.fillRect(0, 0, getWidth(), getHeight());
                g2.setColor(theme.borderColor());
                g2.drawLine(0, 0, getWidth(), 0);
                g2.dispose();
            }
        };
        p.setOpaque(false);
        p.setBorder(new EmptyBorder(6, 8, 6, 8));

        JLabel lbl = new JLabel("Login:");
        lbl.setForeground(theme.textSecondary());
        lbl.setFont(lbl.getFont().deriveFont(Font.BOLD, 11f));

        // The initial text is the config name, which the constructor may already have replaced
        // with the ini's AutoLogin user.
        fldLogin = new JTextField(config.getUsername());
        fldLogin.setBackground(theme.bgMain());
        fldLogin.setForeground(theme.textPrimary());
        fldLogin.setCaretColor(theme.accentColor());
        fldLogin.setFont(fldLogin.getFont().deriveFont(11f));
        fldLogin.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(theme.borderColor(), 1),
                new EmptyBorder(3, 6, 3, 6)));
        // Auto-persiste ao sair do campo
        fldLogin.addFocusListener(new FocusAdapter() {
            // Each focus loss writes both the ini and the config, even when the text has not
            // changed.
            @Override public void focusLost(FocusEvent e) { persistLogin(); }
        });
        fldLogin.addActionListener(e -> persistLogin()); // Enter salva tambem

        p.add(lbl, BorderLayout.WEST);
        p.add(fldLogin, BorderLayout.CENTER);
        return p;
    }

    /* ── Bottom Bar (painel de atualização) ──────────────────────────────── */

    private JPanel buildBottomBar() {
        JPanel bottom = new JPanel(new BorderLayout());
        bottom.setBackground(theme.bgHeader());
        bottom.setBorder(new MatteBorder(1, 0, 0, 0, theme.borderColor()));
        // Only the height counts in BorderLayout SOUTH; it fixes the update bar at BOTTOM_H.
        bottom.setPreferredSize(new Dimension(WIDTH, BOTTOM_H));
        bottom.add(updatePanel, BorderLayout.CENTER);
        return bottom;
    }

    /*─────────────────────────────────────────────────────────────────────────
     *  SYSTEM TRAY
     *─────────────────────────────────────────────────────────────────────────*/

    private void setupTray() {
        // On unsupported platforms trayIcon stays null and minimizeToTray falls back to
        // iconifying.
        if (!SystemTray.isSupported()) {
            log.debug("System tray não suportado nesta plataforma.");
            return;
        }
        try {
            // ícone: tenta carregar do resources, senão gera um quadrado de cor
            Image icon = createTrayImage();

            // The icon is built and configured here but is only added to the system tray in
            // minimizeToTray.
            trayIcon = new TrayIcon(icon, config.getWindowTitle());
            // Auto-size scales the image to the platform's tray slot.
            trayIcon.setImageAutoSize(true);

            PopupMenu popup = new PopupMenu();
            MenuItem itemRestore = new MenuItem("Restaurar");
            MenuItem itemClose   = new MenuItem("Fechar");

            // Restore is queued on the Swing thread through invokeLater. Close calls onClose,
            // which ends the JVM.
            itemRestore.addActionListener(e -> SwingUtilities.invokeLater(this::restoreFromTray));
            itemClose.addActionListener(e -> onClose());

            popup.add(itemRestore);
            popup.addSeparator();
            popup.add(itemClose);
            trayIcon.setPopupMenu(popup);

            // clique duplo no ícone da tray restaura a janela
            trayIcon.addMouseListener(new MouseAdapter() {
                @Override public void mouseClicked(MouseEvent e) {
                    // Only a double click restores; single clicks do nothing.
                    if (e.getClickCount() >= 2) {
                        SwingUtilities.invokeLater(MainFrame.this::restoreFromTray);
                    }
                }
            });

        } catch (Exception e) {
            log.warn("Erro ao configurar system tray: {}", e.getMessage());
            // Any failure resets the field, so later code treats the tray as unavailable.
            trayIcon = null;
        }
    }

    /** Minimiza para a bandeja do sistema; sem tray, apenas minimiza a janela. */
    private void minimizeToTray() {
        // The tray icon is added before the window is hidden. If add throws, the window never
        // disappears without an icon and falls back to ICONIFIED.
        if (trayIcon != null && SystemTray.isSupported()) {
            try {
                SystemTray.getSystemTray().add(trayIcon);
                setVisible(false);
                // The balloon tells the user how to bring the window back.
                trayIcon.displayMessage(
                        config.getWindowTitle(),
                        "Minimize na bandeja. Duplo clique para restaurar.",
                        TrayIcon.MessageType.INFO);
            } catch (Exception e) {
                log.warn("Erro ao minimizar para tray: {}", e.getMessage());
                setState(ICONIFIED);
            }
        } else {
            setState(ICONIFIED);
        }
    }

    /** Restaura a janela do tray. */
    private void restoreFromTray() {
        setVisible(true);
        // NORMAL undoes a taskbar iconify in case one happened before the hide.
        setState(NORMAL);
        toFront();
        // remove o ícone da tray após restaurar
        if (trayIcon != null) {
            // The icon is removed again so it is only shown while the window is hidden; the next
            // minimizeToTray adds it back. Removal errors are ignored.
            try { SystemTray.getSystemTray().remove(trayIcon); } catch (Exception ignored) {}
        }
    }

    /** Cria a imagem do ícone da tray a partir do resources ou gera programaticamente. */
    private Image createTrayImage() {
        // The method draws a 16x16 fallback: a rounded square in the accent colour with a white
        // letter. It returns /assets/icon.png instead whenever that resource loads.
        int size = 16;
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2 = img.createGraphics();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        
        // Fundo arredondado com a cor de acento
        g2.setColor(theme.accentColor());
        g2.fill(new RoundRectangle2D.Float(0, 0, size, size, 4, 4));
        
        // Letra inicial do título da janela
        g2.setColor(Color.WHITE);
        g2.setFont(new Font("Arial", Font.BOLD, 10));
        FontMetrics fm = g2.getFontMetrics();
        // An empty title gives "W"; otherwise the first character is upper-cased, so a title
        // "launcher" gives "L".
        String letter = config.getWindowTitle().isEmpty() 
                ? "W" 
                : String.valueOf(config.getWindowTitle().charAt(0)).toUpperCase();
        // This centres the glyph. x is half the leftover width. The baseline is (16 + ascent -
        // descent) / 2, so with ascent 10 and descent 2 it would be at 12.
        g2.drawString(letter, (size - fm.stringWidth(letter)) / 2f, 
                (size + fm.getAscent() - fm.getDescent()) / 2f);
        
        g2.dispose();
        
        ImageIcon icon = loadIcon("/assets/icon.png");
        return icon != null ? icon.getImage() : img;
    }

    /*─────────────────────────────────────────────────────────────────────────
     *  INIT SEQUENCE
     *─────────────────────────────────────────────────────────────────────────*/

    public void startInitSequence() {
        // The news load is skipped when no news URL is configured.
        String newsUrl = config.getNewsUrl();
        if (!newsUrl.isBlank()) newsPanel.loadFromUrl(newsUrl);

        // The first ping runs at once and then every 30 seconds. On a single thread, runs never
        // overlap even when a connect waits the full 3 s timeout.
        scheduler.scheduleAtFixedRate(this::pingServer, 0, 30, TimeUnit.SECONDS);
        // false selects the normal wording and suppresses the "all files intact" dialog.
        startUpdateSequence(false);
    }

    private void startUpdateSequence(boolean forced) {
        // forced changes only the status text and whether a dialog confirms that nothing was
        // outdated.
        updatePanel.onUpdateStarted();
        updatePanel.setStatus(forced
                ? "Verificando integridade dos arquivos..."
                : "Verificando arquivos...");

        String manifestUrl = config.getManifestUrl();
        // With no manifest URL the panel goes straight to ready, without any file check.
        if (manifestUrl == null || manifestUrl.isBlank()) {
            log.warn("URL do manifest não configurada — pulando verificação.");
            updatePanel.setStatus("Manifest não configurado.");
            updatePanel.onReadyToPlay();
            return;
        }

        // A new UpdateManager is built for each check, rooted at the configured game directory.
        UpdateManager updateManager = new UpdateManager(
                manifestUrl, Path.of(config.getGameRoot()));
        // Fetching the manifest and comparing files happen on a virtual thread, off the Swing
        // event thread. Results reach the panel through invokeLater.
        Thread.ofVirtual().name("update-check").start(() -> {
            try {
                Manifest manifest = updateManager.fetchManifest();
                List<FileEntry> outdated =
                        updateManager.findOutdated(manifest);

                if (outdated.isEmpty()) {
                    log.info("Todos os arquivos estão atualizados.");
                    SwingUtilities.invokeLater(() -> {
                        updatePanel.onReadyToPlay();
                        // Only a check the user asked for through the ✔ button confirms that
                        // nothing was outdated.
                        if (forced) {
                            JOptionPane.showMessageDialog(this,
                                    "Todos os arquivos estão íntegros e atualizados.",
                                    "Verificação concluída", JOptionPane.INFORMATION_MESSAGE);
                        }
                    });
                } else {
                    log.info("{} arquivo(s) serão baixados.", outdated.size());
                    // setStatus hops to the event thread itself; a second hop could land after
                    // the one that onComplete queues and leave this text on screen.
                    updatePanel.setStatus("Baixando " + outdated.size() + " arquivo(s)...");
                    // The previous worker is cancelled before it is replaced, so a second check
                    // does not leave two downloads running. This branch does not call
                    // onReadyToPlay; the worker receives updatePanel instead.
                    if (currentWorker != null) currentWorker.cancel();
                    currentWorker = new DownloadWorker(
                            manifest.getBaseUrl(), outdated,
                            Path.of(config.getGameRoot()), updatePanel);
                    currentWorker.execute();
                }
            } catch (Exception e) {
                // Any failure while fetching or comparing ends in onError, and the panel is not
                // set to ready.
                log.error("Erro ao verificar atualização: {}", e.getMessage(), e);
                SwingUtilities.invokeLater(() ->
                        updatePanel.onError("Verificação falhou: " + e.getMessage()));
            }
        });
    }

    private void promptVerify() {
        int res = JOptionPane.showConfirmDialog(this,
                "Isso irá verificar todos os arquivos e baixar os que\n" +
                "estiverem faltando ou corrompidos. Deseja continuar?",
                "Verificar / Restaurar arquivos",
                JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
        // Only YES runs the forced check; No or closing the dialog does nothing.
        if (res == JOptionPane.YES_OPTION) startUpdateSequence(true);
    }

    /*─────────────────────────────────────────────────────────────────────────
     *  PING
     *─────────────────────────────────────────────────────────────────────────*/

    private void pingServer() {
        // Runs on the ping thread. Reachability is judged only by whether a TCP connect succeeds
        // within 3000 ms. try-with-resources closes the socket right away.
        String ip   = config.getServerIp();
        int    port = config.getServerPort();
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress(ip, port), 3000);
            updatePanel.setServerStatus(ServerStatus.ONLINE);
        } catch (IOException e) {
            // Refused connections, timeouts and unresolved hosts are all IOExceptions and all
            // report OFFLINE.
            updatePanel.setServerStatus(ServerStatus.OFFLINE);
        }
    }

    /*─────────────────────────────────────────────────────────────────────────
     *  LAUNCH
     *─────────────────────────────────────────────────────────────────────────*/

    private void launchGame() {
        // The name in the field is saved to Settings.ini and the config before the game process
        // starts.
        persistLogin();
        updatePanel.setStatus("Iniciando jogo...");

        Thread.ofVirtual().name("game-launcher").start(() -> {
            try {
                String execName     = config.getExecutableName();
                String resolvedArgs = config.getLaunchArgs()
                        .replace("{ip}",   config.getServerIp())
                        .replace("{port}", String.valueOf(config.getServerPort()));
                GameLauncher gameLauncher = new GameLauncher(
                        Path.of(config.getGameRoot()), execName, resolvedArgs);

                String expectedHash = config.get("executableHash", "");
                // A failed check shows a dialog pointing to the ✔ restore button and returns
                // without launching.
                if (!gameLauncher.isExecutableValid(expectedHash)) {
                    SwingUtilities.invokeLater(() ->
                            JOptionPane.showMessageDialog(this,
                                    "O executável \"" + execName + "\" não foi encontrado ou está corrompido.\n" +
                                    "Use o botão ✔ para restaurar os arquivos.",
                                    "Executável inválido", JOptionPane.ERROR_MESSAGE));
                    return;
                }

                gameLauncher.launch();
                log.info("Jogo iniciado: {} {}", execName, resolvedArgs);

                // After a successful launch, the window is hidden to the tray on the Swing thread.
                SwingUtilities.invokeLater(this::minimizeToTray);
            } catch (FileNotFoundException ex) {
                log.error("Executável não encontrado: {}", ex.getMessage());
                SwingUtilities.invokeLater(() -> {
                    updatePanel.setStatus("Executável não encontrado.");
                    JOptionPane.showMessageDialog(this,
                            ex.getMessage(),
                            "Arquivo não encontrado", JOptionPane.ERROR_MESSAGE);
                });
            } catch (Exception ex) {
                log.error("Erro ao iniciar jogo: {}", ex.getMessage(), ex);
                SwingUtilities.invokeLater(() -> {
                    updatePanel.setStatus("Erro ao iniciar o jogo.");
                    JOptionPane.showMessageDialog(this,
                            "Não foi possível iniciar o jogo:\n" + ex.getMessage(),
                            "Erro", JOptionPane.ERROR_MESSAGE);
                });
            }
        });
    }

    /*─────────────────────────────────────────────────────────────────────────
     *  SETTINGS
     *─────────────────────────────────────────────────────────────────────────*/

    private void openSettings() {
        // The field is re-read from config right after setVisible returns. This picks up an edited
        // name only when the dialog blocks until it is closed.
        new SettingsDialog(this, config, registry, iniManager).setVisible(true);
        fldLogin.setText(config.getUsername());
    }

    /*─────────────────────────────────────────────────────────────────────────
     *  HELPERS
     *─────────────────────────────────────────────────────────────────────────*/

    private void onClose() {
        log.info("Encerrando launcher.");
        // The pinger stops first so no ping runs while the window is torn down.
        scheduler.shutdownNow();
        persistLogin();
        if (trayIcon != null) {
            // The icon is removed so that no tray entry is left behind after exit.
            try { SystemTray.getSystemTray().remove(trayIcon); } catch (Exception ignored) {}
        }
        dispose();
        // Exiting also ends any virtual threads still checking, launching or downloading.
        System.exit(0);
    }

    /** Persiste o username na config e, se não vazio, no arquivo ini. */
    private void persistLogin() {
        // An empty or whitespace-only field still clears the config name. The ini is left alone in
        // that case, so its old AutoLogin user comes back through the constructor on the next
        // start.
        String username = fldLogin.getText().trim();
        config.setUsername(username);
        // grava no ini somente quando há username
        if (!username.isEmpty()) {
            // The name is stored wrapped in double quotes.
            iniManager.set("AutoLogin", "User", "\"" + username + "\"");
            // A failed save is only logged, so the config below is still saved and closing goes on.
            try {
                iniManager.save();
            } catch (RuntimeException e) {
                log.warn("Login não salvo no Settings.ini: {}", e.getMessage());
            }
        }
        // The config is saved whether or not the ini save succeeded.
        config.save();
    }

    /**
     * Pairs a theme name, as passed to setTemplateName, with the dot colour used only by the
     * switcher.
     */
    private record ThemeEntry(String name, Color dot) {}

    /**
     * Seletor de tema visual — 5 temas.
     * Cada ponto colorido representa um tema; clicar aplica e reinicia a janela.
     */
    private JPanel buildThemeSwitcher() {
        ThemeEntry[] themes = {
            new ThemeEntry("dark_blue",   new Color( 60, 120, 230)),
            new ThemeEntry("dark_red",    new Color(210,  55,  65)),
            new ThemeEntry("dark_gold",   new Color(210, 165,  35)),
            new ThemeEntry("dark_green",  new Color( 45, 185,  80)),
            new ThemeEntry("dark_purple", new Color(145,  65, 215)),
        };

        JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
        panel.setOpaque(false);
        panel.setBorder(new EmptyBorder(0, 8, 0, 0));

        // The dot whose name equals the current theme's name is drawn with a white ring.
        String active = theme.name();

        for (ThemeEntry t : themes) {
            final String name     = t.name();
            final Color  dot      = t.dot();
            final boolean isActive = name.equals(active);

            // botão como círculo — paintComponent draws fill + ring manually
            JButton circle = new JButton() {
                @Override protected void paintComponent(Graphics g) {
                    Graphics2D g2 = (Graphics2D) g.create();
                    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                    // At the fixed 14x14 size, d = 12 and ox = oy = 1. An active dot gets a white
                    // 14 px disc at (0,0) and a 10 px colour disc at (2,2), leaving a 2 px ring.
                    int d  = Math.min(getWidth(), getHeight()) - 2;
                    int ox = (getWidth()  - d) / 2;
                    int oy = (getHeight() - d) / 2;

                    // outer ring when active (white border)
                    if (isActive) {
                        g2.setColor(Color.WHITE);
                        g2.fillOval(ox - 1, oy - 1, d + 2, d + 2);
                    }
                    // dot fill
                    g2.setColor(dot);
                    g2.fillOval(ox + (isActive ? 1 : 0), oy + (isActive ? 1 : 0),
                                d  - (isActive ? 2 : 0), d  - (isActive ? 2 : 0));
                    g2.dispose();
                }
                // The size is pinned to 14 px for every layout query, so FlowLayout cannot stretch
                // the dot.
                @Override public Dimension getPreferredSize() { return new Dimension(14, 14); }
                @Override public Dimension getMinimumSize()   { return getPreferredSize(); }
                @Override public Dimension getMaximumSize()   { return getPreferredSize(); }
            };
            circle.setContentAreaFilled(false);
            circle.setOpaque(false);
            circle.setBorderPainted(false);
            circle.setFocusPainted(false);
            circle.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            // The tooltip shows the theme name with spaces, e.g. "dark blue".
            circle.setToolTipText(name.replace('_', ' '));
            circle.addActionListener(e -> switchTheme(name));
            panel.add(circle);
        }
        return panel;
    }

    /** Aplica o tema escolhido e reinicia a janela. */
    private void switchTheme(String themeName) {
        // Clicking the dot of the active theme does nothing.
        if (themeName.equals(theme.name())) return;
        // Order matters: stop this frame's pinger, save the login, store the new template name,
        // then dispose. The new frame is built on a later event-thread turn and reads the template
        // name in its constructor.
        scheduler.shutdownNow();
        persistLogin();
        config.setTemplateName(themeName);
        dispose();
        SwingUtilities.invokeLater(() -> {
            MainFrame next = new MainFrame(config);
            next.setVisible(true);
            // The new frame repeats the whole start-up: news, ping schedule and update check.
            next.startInitSequence();
        });
    }

    /** Cria um botão integrado à title bar com hover escuro. */
    private JButton makeTitleBtn(String text, Color hoverBg, int w, int h) {
        // The header colour is captured once; hover swaps the background to hoverBg and leaving
        // restores this colour.
        Color base  = theme.bgHeader();
        JButton btn = new JButton(text) {
            // Content fill and border are turned off, so this painter draws the rounded background
            // and centres the text itself.
            @Override protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setColor(getBackground());
                g2.fillRoundRect(0, 0, getWidth(), getHeight(), 4, 4);
                g2.setColor(getForeground());
                g2.setFont(getFont());
                FontMetrics fm = g2.getFontMetrics();
                String t = getText();
                int tx = (getWidth()  - fm.stringWidth(t)) / 2;
                // With a 28x26 button, text 8 px wide and a font 16 px high with ascent 12, the
                // text lands at x = 10 and baseline y = 5 + 12 = 17.
                int ty = (getHeight() - fm.getHeight()) / 2 + fm.getAscent();
                g2.drawString(t, tx, ty);
                g2.dispose();
            }
        };
        // FlowLayout honours this preferred size, which is why the title buttons differ only in
        // the w and h passed in.
        btn.setPreferredSize(new Dimension(w, h));
        btn.setBackground(base);
        btn.setForeground(theme.textSecondary());
        btn.setFont(btn.getFont().deriveFont(12f));
        btn.setContentAreaFilled(false);
        btn.setOpaque(false);
        btn.setBorderPainted(false);
        btn.setFocusPainted(false);
        btn.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        btn.addMouseListener(new MouseAdapter() {
            @Override public void mouseEntered(MouseEvent e) {
                btn.setBackground(hoverBg);
                btn.repaint();
            }
            @Override public void mouseExited(MouseEvent e) {
                btn.setBackground(base);
                btn.repaint();
            }
        });
        return btn;
    }

    /**
     * Loads a classpath resource. It returns null when the resource is missing or loading throws,
     * so every caller checks for null.
     */
    private ImageIcon loadIcon(String path) {
        try {
            URL url = getClass().getResource(path);
            return url != null ? new ImageIcon(url) : null;
        } catch (Exception e) { return null; }
    }

    private void openBrowser(String url) {
        // Blank or null URLs are ignored. Bad URIs and platforms without desktop browsing fail
        // silently.
        if (url == null || url.isBlank()) return;
        try { Desktop.getDesktop().browse(new URI(url)); } catch (Exception ignored) {}
    }
}
