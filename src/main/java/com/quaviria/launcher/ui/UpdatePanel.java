package com.quaviria.launcher.ui;

import com.quaviria.launcher.model.LauncherTheme;
import com.quaviria.launcher.model.ServerStatus;
import com.quaviria.launcher.service.DownloadListener;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.basic.BasicProgressBarUI;

/**
 * UpdatePanel — Painel com indicadores de progresso e botão JOGAR.
 */
public class UpdatePanel extends JPanel implements DownloadListener {

    // ---- cores de status (independentes do tema) ---------------------------
    private static final Color ONLINE_CLR  = new Color( 50, 210,  80);  // verde
    private static final Color OFFLINE_CLR = new Color(220,  60,  60);  // vermelho
    private static final Color MAINT_CLR   = new Color(255, 165,   0);  // laranja

    // ---- cores derivadas do tema ------------------------------------------
    private final Color BG, BAR_BG, BAR_FG, TEXT_DIM, TEXT_BRIGHT, LABEL_CLR;
    private final Color JOGAR_CLR, JOGAR_HOVER;

    // ---- componentes ------------------------------------------------------
    /** Porcentagem total acima da barra de progresso geral. */
    private final JLabel lblProgressPct = new JLabel("Progresso: 0%");
    /** Percentual e velocidade do arquivo atual, ao lado da linha de progresso. */
    private final JLabel lblFilePct = new JLabel("Baixando Arquivos: 0% | 0,00 kb/s");
    /** Rótulo fixo "TOTAL" à esquerda da barra de progresso geral. */
    private final JLabel lblTotal  = new JLabel("TOTAL");
    /** Barra de progresso geral do tamanho total da atualização. */
    private final JProgressBar barTotal = new JProgressBar(0, 100);
    /** Nome do arquivo atualmente baixado ou mensagem de status. */
    private final JLabel lblStatus = new JLabel("Iniciando...");
    /** Bolinha colorida de status do servidor. */
    private final JLabel lblServerDot  = new JLabel("●");
    /** Texto "Status: Online/Offline/..." */
    private final JLabel lblServerText = new JLabel("Status: Verificando");
    /** Rótulo fixo "UPDATE" à esquerda da barra de progresso do arquivo atual. */
    private final JLabel lblUpdate = new JLabel("UPDATE");
    /** Barra de progresso do arquivo atual. */
    private final JProgressBar barUpdate = new JProgressBar(0, 100);

    /** Botão redondo de ação. */
    private JButton btnJogar;

    // ---- construtores -----------------------------------------------------
    public UpdatePanel() { this(LauncherTheme.DARK_BLUE); }

    /**
     * The colour fields must be set before applyStyles and buildLayout, which read them.
     */
    public UpdatePanel(LauncherTheme t) {
        BG          = t.bgHeader();
        BAR_BG      = t.barBg();
        BAR_FG      = t.barFg();
        TEXT_DIM    = t.textSecondary();
        TEXT_BRIGHT = t.textPrimary();
        // Label colour is a brighter shade of the secondary text colour.
        LABEL_CLR   = t.textSecondary().brighter();
        JOGAR_CLR   = t.btnJogar();
        JOGAR_HOVER = t.btnJogarHover();

        setBackground(BG); setOpaque(true);
        setBorder(new EmptyBorder(5, 10, 5, 6));
        applyStyles(); buildLayout();
    }

    // ---- estilos ----------------------------------------------------------
    private void applyStyles() {
        // Porcentagem geral acima da barra
        lblProgressPct.setForeground(TEXT_DIM);
        lblProgressPct.setFont(lblProgressPct.getFont().deriveFont(11f));

        // Percentual e velocidade do arquivo atual
        lblFilePct.setForeground(TEXT_DIM);
        lblFilePct.setFont(lblFilePct.getFont().deriveFont(11f));

        // Labels "TOTAL" e "UPDATE" em negrito
        for (JLabel lbl : new JLabel[]{ lblTotal, lblUpdate }) {
            lbl.setForeground(LABEL_CLR);
            lbl.setFont(lbl.getFont().deriveFont(Font.BOLD, 11f));
            // A fixed width keeps the TOTAL and UPDATE bars starting at the same x.
            lbl.setPreferredSize(new Dimension(52, 16));
        }

        // Barras de progresso: sem texto interno
        for (JProgressBar bar : new JProgressBar[]{ barTotal, barUpdate }) {
            // String painting is on with an empty string, so the bar shows no text; the selection
            // colours below apply to whatever string is set.
            bar.setStringPainted(true); bar.setString("");
            bar.setForeground(BAR_FG); bar.setBackground(BAR_BG);
            bar.setBorderPainted(false);
            bar.setPreferredSize(new Dimension(100, 15));
            bar.setValue(0);

            // Cor do texto desenhado sobre a barra
            bar.setUI(new BasicProgressBarUI() {
                @Override protected Color getSelectionBackground() { return TEXT_BRIGHT; }
                @Override protected Color getSelectionForeground() { return TEXT_BRIGHT; }
            });
        }

        lblStatus.setForeground(TEXT_DIM);
        lblStatus.setFont(lblStatus.getFont().deriveFont(11f));

        lblServerDot.setFont(lblServerDot.getFont().deriveFont(14f));
        lblServerDot.setForeground(Color.GRAY);
        lblServerText.setForeground(Color.GRAY);
        lblServerText.setFont(lblServerText.getFont().deriveFont(Font.BOLD, 11f));

        // ---- botão JOGAR redondo ----
        btnJogar = new JButton("▶") {
            @Override protected void paintComponent(Graphics g) {
                // Painting happens on a copy, so the antialias hint and stroke don't carry over to
                // the caller's Graphics; the copy is disposed at the end.
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                // The diameter is the shorter side minus 2, so the 1.8 stroke stays inside the
                // bounds; at 56x56, d = 54 and ox = oy = 1.
                int d = Math.min(getWidth(), getHeight()) - 2;
                int ox = (getWidth()  - d) / 2;
                int oy = (getHeight() - d) / 2;

                // Preenchimento com a cor de fundo atual (normal ou hover)
                g2.setColor(getBackground());
                g2.fillOval(ox, oy, d, d);

                // Contorno sutil na cor de destaque
                g2.setColor(isEnabled() ? BAR_FG : BAR_BG.brighter());
                g2.setStroke(new BasicStroke(1.8f));
                g2.drawOval(ox, oy, d, d);

                // Texto centralizado ligeiramente à direita
                g2.setColor(isEnabled() ? TEXT_BRIGHT : TEXT_DIM);
                g2.setFont(getFont());
                FontMetrics fm = g2.getFontMetrics();
                String t = getText();
                // The +2 nudges the glyph right of true centre; the vertical position is the top
                // of the text box plus the ascent, which gives the baseline.
                int tx = (getWidth()  - fm.stringWidth(t)) / 2 + 2;
                int ty = (getHeight() - fm.getHeight()) / 2 + fm.getAscent();
                g2.drawString(t, tx, ty);
                g2.dispose();
            }
            // Sobrescreve todos os tamanhos para o botão ser sempre quadrado/círculo
            @Override public Dimension getPreferredSize() { return new Dimension(56, 56); }
            @Override public Dimension getMinimumSize()   { return getPreferredSize(); }
            @Override public Dimension getMaximumSize()   { return getPreferredSize(); }
        };
        // The button stays disabled until onReadyToPlay; onUpdateStarted and onError disable it
        // again.
        btnJogar.setEnabled(false);
        btnJogar.setBackground(JOGAR_CLR);
        btnJogar.setForeground(TEXT_BRIGHT);
        btnJogar.setFont(new Font("SansSerif", Font.BOLD, 18));
        // With no content fill and no opacity, only the painted oval shows, and the corners show
        // the panel behind.
        btnJogar.setContentAreaFilled(false);
        btnJogar.setOpaque(false);
        btnJogar.setBorderPainted(false);
        btnJogar.setFocusPainted(false);
        btnJogar.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

        btnJogar.addMouseListener(new MouseAdapter() {
            @Override public void mouseEntered(MouseEvent e) {
                // Hover colour applies only while enabled.
                if (btnJogar.isEnabled()) { btnJogar.setBackground(JOGAR_HOVER); btnJogar.repaint(); }
            }
            // Exit always restores the normal colour, so a button disabled while hovered doesn't
            // keep the hover colour.
            @Override public void mouseExited(MouseEvent e) {
                btnJogar.setBackground(JOGAR_CLR); btnJogar.repaint();
            }
        });
    }

    // ---- layout -----------------------------------------------------------
    private void buildLayout() {
        setLayout(new BorderLayout(6, 0));

        JPanel progPanel = new JPanel(new GridBagLayout());
        progPanel.setOpaque(false);
        GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(1, 2, 1, 2);

        // Linha 0: porcentagem geral (esquerda) + percentual/velocidade atual (direita)
        c.gridy = 0; c.gridx = 0; c.weightx = 1.0; c.gridwidth = 2; progPanel.add(lblProgressPct, c);
        // Column 0 holds labels, column 1 the bars, and column 2 the right-hand texts. The bars
        // span columns 1–2 and the left texts span 0–1, so both rows line up.
        c.gridx = 2; c.weightx = 0.0; c.gridwidth = 1; c.anchor = GridBagConstraints.EAST; progPanel.add(lblFilePct, c);
        // The constraints object is reused, so the anchor is reset; otherwise later cells would
        // inherit EAST.
        c.anchor = GridBagConstraints.CENTER;

        // Linha 1: TOTAL + barra de progresso geral
        c.gridy = 1; c.gridx = 0; c.weightx = 0.0; c.gridwidth = 1; progPanel.add(lblTotal, c);
        c.gridx = 1; c.weightx = 1.0; c.gridwidth = 2; progPanel.add(barTotal, c);

        // Linha 2: nome do arquivo + status do servidor (dot + texto)
        c.gridy = 2; c.gridx = 0; c.weightx = 1.0; c.gridwidth = 2; progPanel.add(lblStatus, c);
        JPanel statusGroup = new JPanel(new FlowLayout(FlowLayout.RIGHT, 4, 0));
        statusGroup.setOpaque(false);
        statusGroup.add(lblServerDot);
        statusGroup.add(lblServerText);
        c.gridx = 2; c.weightx = 0.0; c.gridwidth = 1; progPanel.add(statusGroup, c);

        // Linha 3: UPDATE + barra de progresso do arquivo atual
        c.gridy = 3; c.gridx = 0; c.weightx = 0.0; c.gridwidth = 1; progPanel.add(lblUpdate, c);
        c.gridx = 1; c.weightx = 1.0; c.gridwidth = 2; progPanel.add(barUpdate, c);

        // Botão JOGAR centralizado no seu container
        JPanel jogarPanel = new JPanel(new GridBagLayout());
        jogarPanel.setOpaque(false);
        jogarPanel.setBorder(new EmptyBorder(0, 2, 0, 2));
        // Default constraints have no fill, so the button keeps its 56x56 size and is centred.
        jogarPanel.add(btnJogar, new GridBagConstraints());

        add(progPanel, BorderLayout.CENTER);
        add(jogarPanel, BorderLayout.EAST);
    }

    // ---- DownloadListener / API pública -----------------------------------
    /**
     * Atualiza os indicadores de progresso para o arquivo atual e o total geral.
     *
     * @param fileName       caminho/nome do arquivo em transferência
     * @param fileDownloaded bytes baixados do arquivo atual
     * @param fileTotal      tamanho total do arquivo atual
     * @param totalDownloaded bytes baixados no total geral da atualização
     * @param totalSize      tamanho total de todos os arquivos a baixar
     * @param speedKBps      velocidade de download em kB/s
     */
    public void updateProgress(String fileName,
                               long fileDownloaded, long fileTotal,
                               long totalDownloaded, long totalSize,
                               double speedKBps) {
        // Listener callbacks can arrive off the event dispatch thread, so all Swing updates are
        // queued onto it. The `100L` keeps the multiply in long, and a zero total gives 0 instead
        // of dividing by zero; 750 of 3000 bytes gives 25.
        SwingUtilities.invokeLater(() -> {
            // Progresso geral: bytes totais baixados / tamanho total da atualização
            int tPct = totalSize > 0 ? (int)(totalDownloaded * 100L / totalSize) : 0;
            // Progresso do arquivo atual
            int fPct = fileTotal > 0 ? (int)(fileDownloaded * 100L / fileTotal) : 0;

            barTotal.setValue(tPct);
            barUpdate.setValue(fPct);

            lblProgressPct.setText(String.format("Progresso: %d%%", tPct));
            lblFilePct.setText(String.format("Baixando Arquivos: %d%% | %.2f kb/s", fPct, speedKBps));
            lblStatus.setText(shortenPath(fileName));
        });
    }

    public void setStatus(String msg) {
        SwingUtilities.invokeLater(() -> lblStatus.setText(msg));
    }

    public void onReadyToPlay() {
        SwingUtilities.invokeLater(() -> {
            // The bars and texts are forced to 100% even if the last progress call reported less.
            barTotal.setValue(100); barUpdate.setValue(100);
            lblProgressPct.setText("Progresso: 100%");
            lblFilePct.setText("Baixando Arquivos: 100% | 0,00 kb/s");
            lblStatus.setText("Os arquivos estão atualizados, bom jogo.");
            lblStatus.setForeground(TEXT_DIM); // drops the red of an earlier error
            btnJogar.setEnabled(true); btnJogar.repaint();
        });
    }

    public void onUpdateStarted() {
        SwingUtilities.invokeLater(() -> { btnJogar.setEnabled(false); btnJogar.repaint(); });
    }

    @Override public void onError(String msg) {
        SwingUtilities.invokeLater(() -> {
            // This red foreground stays until onReadyToPlay resets it after a later check.
            lblStatus.setForeground(new Color(255, 80, 80));
            lblStatus.setText("Erro: " + msg);
            btnJogar.setEnabled(false); btnJogar.repaint();
        });
    }

    /** Atualiza a bolinha e o texto de status do servidor. */
    public void setServerStatus(ServerStatus status) {
        SwingUtilities.invokeLater(() -> {
            // The status must not be null, or the switch throws on the event thread. Any constant
            // not listed falls to the grey "Verificando" state.
            switch (status) {
                case ONLINE -> {
                    lblServerDot.setForeground(ONLINE_CLR);
                    lblServerText.setForeground(ONLINE_CLR);
                    lblServerText.setText("Status: Online");
                }
                case OFFLINE -> {
                    lblServerDot.setForeground(OFFLINE_CLR);
                    lblServerText.setForeground(OFFLINE_CLR);
                    lblServerText.setText("Status: Offline");
                }
                case MAINTENANCE -> {
                    lblServerDot.setForeground(MAINT_CLR);
                    lblServerText.setForeground(MAINT_CLR);
                    lblServerText.setText("Status: Manutenção");
                }
                default -> {
                    lblServerDot.setForeground(Color.GRAY);
                    lblServerText.setForeground(Color.GRAY);
                    lblServerText.setText("Status: Verificando");
                }
            }
        });
    }

    /**
     * Action listeners fire only on clicks while the button is enabled.
     */
    public void addStartListener(ActionListener l) { btnJogar.addActionListener(l); }

    // ---- DownloadListener -------------------------------------------------
    @Override public void onProgress(String fileName, long fileDownloaded, long fileTotal,
                                     long totalDownloaded, long totalSize, double speedKBps) {
        // This forwards to updateProgress, which does its own hop to the event thread.
        updateProgress(fileName, fileDownloaded, fileTotal, totalDownloaded, totalSize, speedKBps);
    }
    @Override public void onComplete()       { onReadyToPlay(); }
    @Override public void onStatus(String m) { setStatus(m); }

    // ---- utilitário -------------------------------------------------------
    private static String shortenPath(String path) {
        // A null path shows as an empty label.
        if (path == null) return "";
        // Both separators are checked; "a/b\\c.txt" gives "c.txt". A trailing separator gives an
        // empty name.
        int i = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
        return i >= 0 ? path.substring(i + 1) : path;
    }
}
