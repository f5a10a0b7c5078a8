/*
 * Builds a modal, borderless settings dialog with eleven checkboxes in four titled sections, each
 * checkbox tied to one section and key read and written through SettingsIniManager. The
 * constructor builds the Swing tree first and then loads values, because loadValues reads checkbox
 * fields that only exist once buildContent has assigned them. Apply writes every key back, saves
 * once, then closes. Cancel and the header's close button close the dialog without writing. With
 * no title bar, the header panel also lets the user drag the window.
 */
package com.quaviria.launcher.ui;

import com.quaviria.launcher.service.SettingsIniManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.MatteBorder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dialog de Configurações Avançadas.
 *
 * Opções disponíveis (todas lidas e gravadas via SettingsIniManager):
 *   AntiLag  : DisableStaticEffect, ReduceMemory, DisableAnimatedFX, DisableMapObjects
 *   Graphics : Anisotropy, Fog, SpecularHighlight
 *   Other    : WideScreenMode, CustomInterface, ShowFPS
 *   Discord  : DiscordShowPresence
 */
public class AdvancedSettingsDialog extends JDialog {

    /**
     * Only apply logs, once on a successful save and once on failure.
     */
    private static final Logger log = LoggerFactory.getLogger(AdvancedSettingsDialog.class);

    // ── Paleta ──────────────────────────────────────────────────────────────
    private static final Color BG_DIALOG  = new Color(20,  24,  48);
    /**
     * BG_HEADER colours both the header and footer strips. BORDER_CLR draws the outer frame, the
     * header and footer separator lines, and, darkened, the boxes around each section.
     */
    private static final Color BG_HEADER  = new Color(14,  16,  36);
    private static final Color BORDER_CLR = new Color(45,  65,  130);
    private static final Color TEXT_MAIN  = new Color(220, 225, 255);
    private static final Color TEXT_DIM   = new Color(150, 155, 190);
    private static final Color TEXT_LABEL = new Color(170, 175, 215);
    private static final Color SECTION_BG = new Color(18,  22,  48);

    // ── Checkboxes ───────────────────────────────────────────────────────────
    // AntiLag
    private JCheckBox chkDisableStaticEffect;
    /**
     * These checkbox fields are assigned inline in buildContent's sectionBlock calls. They stay
     * null until buildUI has run, so loadValues and apply depend on the constructor's call order.
     */
    private JCheckBox chkReduceMemory;
    private JCheckBox chkDisableAnimatedFX;
    private JCheckBox chkDisableMapObjects;

    // Graphics
    private JCheckBox chkAnisotropy;
    private JCheckBox chkFog;
    private JCheckBox chkSpecularHighlight;

    // Other
    private JCheckBox chkWideScreen;
    private JCheckBox chkCustomInterface;
    private JCheckBox chkShowFPS;

    // Discord
    private JCheckBox chkDiscordPresence;

    /**
     * May be null. loadValues and apply then return at once, so the dialog only shows unchecked
     * boxes and never persists anything.
     */
    private final SettingsIniManager iniManager;
    /**
     * Press point in header coordinates, set on mousePressed and read on each later mouseDragged.
     */
    private Point dragStart;

    public AdvancedSettingsDialog(Frame owner, SettingsIniManager iniManager) {
        // The third argument makes the dialog modal, so making it visible blocks the caller until
        // dispose is called.
        super(owner, "Configurações Avançadas", true);
        this.iniManager = iniManager;
        // Removing the native decoration is why the header supplies its own close button and drag
        // handling.
        setUndecorated(true);
        setSize(400, 490);
        setLocationRelativeTo(owner);
        setResizable(false);
        // Must run before loadValues, which calls setSelected on the checkbox fields created here.
        buildUI();
        loadValues();
    }

    // ── Construção da UI ─────────────────────────────────────────────────────

    private void buildUI() {
        // Root paints its own fill and frame without calling super. drawRect uses width-1 and
        // height-1 so the 1px line stays inside the bounds: on the 400-wide dialog it spans x 0 to
        // 399.
        JPanel root = new JPanel(new BorderLayout()) {
            @Override protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setColor(BG_DIALOG);
                g2.fillRect(0, 0, getWidth(), getHeight());
                g2.setColor(BORDER_CLR);
                g2.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
                g2.dispose();
            }
        };
        root.setOpaque(false);
        // Header and footer take their preferred heights, and the content gets whatever is left of
        // the fixed 490px height.
        root.add(buildHeader(), BorderLayout.NORTH);
        root.add(buildContent(), BorderLayout.CENTER);
        root.add(buildFooter(), BorderLayout.SOUTH);
        setContentPane(root);
    }

    private JPanel buildHeader() {
        JPanel header = new JPanel(new BorderLayout(6, 0));
        header.setBackground(BG_HEADER);
        // The MatteBorder draws only a 1px bottom line under the header. The EmptyBorder pads
        // inside it.
        header.setBorder(new CompoundBorder(
            new MatteBorder(0, 0, 1, 0, BORDER_CLR),
            new EmptyBorder(6, 10, 6, 8)));

        JLabel lblTitle = new JLabel("⚙  Configurações Avançadas", SwingConstants.CENTER);
        lblTitle.setForeground(TEXT_MAIN);
        lblTitle.setFont(lblTitle.getFont().deriveFont(Font.BOLD, 13f));

        JButton btnClose = smallButton("×", new Color(160, 40, 40));
        // Closing here discards unapplied checkbox changes, the same as Cancel.
        btnClose.addActionListener(e -> dispose());

        JPanel right = new JPanel(new FlowLayout(FlowLayout.RIGHT, 4, 0));
        right.setOpaque(false);
        right.add(btnClose);

        header.add(lblTitle, BorderLayout.CENTER);
        header.add(right,    BorderLayout.EAST);

        // Event coordinates are relative to the header, which moves with the dialog, so the offset
        // from the press point equals the mouse's travel. For example, a press at (50,10) followed
        // by a drag event at (60,15) moves the dialog by (10,5). The next event is measured
        // against the moved header, so the movement does not add up twice.
        MouseAdapter drag = new MouseAdapter() {
            @Override public void mousePressed(MouseEvent e) { dragStart = e.getPoint(); }
            @Override public void mouseDragged(MouseEvent e) {
                Point loc = getLocation();
                setLocation(loc.x + e.getX() - dragStart.x, loc.y + e.getY() - dragStart.y);
            }
        };
        header.addMouseListener(drag);
        header.addMouseMotionListener(drag);
        return header;
    }

    private JPanel buildContent() {
        // BoxLayout stacks children vertically using each child's alignmentX. That is why every
        // section and the button row set LEFT_ALIGNMENT, so they line up at the same left edge.
        JPanel p = new JPanel();
        p.setOpaque(false);
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
        p.setBorder(new EmptyBorder(10, 14, 6, 14));

        // ── AntiLag ──────────────────────────────────────────────────────────
        p.add(sectionBlock("AntiLag  (redução de lag e efeitos)",
            chkDisableStaticEffect = styledCheck("Desativar Efeitos Estáticos"),
            chkReduceMemory        = styledCheck("Reduzir Uso de Memória"),
            chkDisableAnimatedFX   = styledCheck("Desativar Efeitos Animados"),
            chkDisableMapObjects   = styledCheck("Ocultar Objetos do Mapa")
        ));

        // Fixed 8px spacing between sections. A larger 12px gap comes before the buttons.
        p.add(vgap(8));

        // ── Gráficos ──────────────────────────────────────────────────────────
        p.add(sectionBlock("Gráficos  (extras)",
            chkAnisotropy          = styledCheck("Filtragem Anisotrópica"),
            chkFog                 = styledCheck("Neblina"),
            chkSpecularHighlight   = styledCheck("Realce Especular")
        ));

        p.add(vgap(8));

        // ── Outros ────────────────────────────────────────────────────────────
        p.add(sectionBlock("Outros",
            chkWideScreen          = styledCheck("Modo Widescreen"),
            chkCustomInterface     = styledCheck("Interface Personalizada"),
            chkShowFPS             = styledCheck("Mostrar FPS na Tela")
        ));

        p.add(vgap(8));

        // ── Discord ───────────────────────────────────────────────────────────
        p.add(sectionBlock("Discord",
            chkDiscordPresence     = styledCheck("Mostrar Presença no Discord")
        ));

        p.add(vgap(12));

        // ── Botões ────────────────────────────────────────────────────────────
        JPanel rowBtns = new JPanel();
        rowBtns.setLayout(new BoxLayout(rowBtns, BoxLayout.X_AXIS));
        rowBtns.setOpaque(false);
        // Matches the sections' left alignment. Otherwise BoxLayout would offset this row against
        // them.
        rowBtns.setAlignmentX(Component.LEFT_ALIGNMENT);

        JButton btnCancel = smallButton("Cancelar", new Color(60, 30, 30));
        btnCancel.addActionListener(e -> dispose());

        JButton btnApply = smallButton("Aplicar", new Color(40, 120, 40));
        // Widens Apply to 90px, overriding smallButton's default 80x26 size.
        btnApply.setPreferredSize(new Dimension(90, 28));
        // dispose runs after apply returns, even on failure. Because the error message dialog is
        // modal, the user sees the error first, and the unsaved checkbox states are then lost.
        btnApply.addActionListener(e -> { apply(); dispose(); });

        rowBtns.add(btnCancel);
        // Glue takes up the spare width, pushing Cancel to the left edge and Apply to the right.
        rowBtns.add(Box.createHorizontalGlue());
        rowBtns.add(btnApply);
        p.add(rowBtns);

        return p;
    }

    private JPanel buildFooter() {
        JPanel footer = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 4));
        footer.setBackground(BG_HEADER);
        footer.setBorder(new MatteBorder(1, 0, 0, 0, BORDER_CLR));

        JLabel copy = new JLabel("ExampleStudio © 2017 - 2026. Todos Os Direitos Reservados.");
        copy.setForeground(TEXT_DIM);
        copy.setFont(copy.getFont().deriveFont(10f));
        footer.add(copy);
        return footer;
    }

    // ── Carregamento e persistência ───────────────────────────────────────────

    private void loadValues() {
        // With no manager, every checkbox keeps JCheckBox's default unselected state.
        if (iniManager == null) return;
        // The third argument is the per-key default passed to getBool. Fog, SpecularHighlight and
        // DiscordShowPresence pass true, and every other key passes false.
        chkDisableStaticEffect.setSelected(iniManager.getBool("AntiLag",  "DisableStaticEffect", false));
        chkReduceMemory       .setSelected(iniManager.getBool("AntiLag",  "ReduceMemory",        false));
        chkDisableAnimatedFX  .setSelected(iniManager.getBool("AntiLag",  "DisableAnimatedFX",   false));
        chkDisableMapObjects  .setSelected(iniManager.getBool("AntiLag",  "DisableMapObjects",   false));

        chkAnisotropy         .setSelected(iniManager.getBool("Graphics", "Anisotropy",          false));
        chkFog                .setSelected(iniManager.getBool("Graphics", "Fog",                 true));
        chkSpecularHighlight  .setSelected(iniManager.getBool("Graphics", "SpecularHighlight",   true));

        chkWideScreen         .setSelected(iniManager.getBool("Other",    "WideScreenMode",      false));
        chkCustomInterface    .setSelected(iniManager.getBool("Other",    "CustomInterface",     false));
        chkShowFPS            .setSelected(iniManager.getBool("Other",    "ShowFPS",             false));

        chkDiscordPresence    .setSelected(iniManager.getBool("Discord",  "DiscordShowPresence", true));
    }

    private void apply() {
        // Writes all eleven keys on every apply, changed or not, then saves once at the end.
        if (iniManager == null) return;
        try {
            iniManager.setBool("AntiLag",  "DisableStaticEffect", chkDisableStaticEffect.isSelected());
            iniManager.setBool("AntiLag",  "ReduceMemory",        chkReduceMemory.isSelected());
            iniManager.setBool("AntiLag",  "DisableAnimatedFX",   chkDisableAnimatedFX.isSelected());
            iniManager.setBool("AntiLag",  "DisableMapObjects",   chkDisableMapObjects.isSelected());

            iniManager.setBool("Graphics", "Anisotropy",          chkAnisotropy.isSelected());
            iniManager.setBool("Graphics", "Fog",                 chkFog.isSelected());
            iniManager.setBool("Graphics", "SpecularHighlight",   chkSpecularHighlight.isSelected());

            iniManager.setBool("Other",    "WideScreenMode",      chkWideScreen.isSelected());
            iniManager.setBool("Other",    "CustomInterface",     chkCustomInterface.isSelected());
            iniManager.setBool("Other",    "ShowFPS",             chkShowFPS.isSelected());

            iniManager.setBool("Discord",  "DiscordShowPresence", chkDiscordPresence.isSelected());

            // save is reached only if every setBool succeeded. An exception from any earlier write
            // skips saving and goes straight to the error path.
            iniManager.save();
            log.info("Configurações avançadas salvas.");
        } catch (Exception e) {
            // Logs only the exception message, not the stack trace, then shows it in an error box
            // parented to this dialog.
            log.error("Erro ao salvar configurações avançadas: {}", e.getMessage());
            JOptionPane.showMessageDialog(this,
                "Erro ao salvar:\n" + e.getMessage(),
                "Erro", JOptionPane.ERROR_MESSAGE);
        }
    }

    // ── Helpers de construção ────────────────────────────────────────────────

    /** Cria um bloco titulado com checkboxes */
    private JPanel sectionBlock(String title, JCheckBox... checks) {
        // Builds a vertical block holding a bold title, a 3px gap, and a bordered, opaque inner
        // box with the checkboxes. The checkboxes are separated by 2px gaps, one fewer gap than
        // boxes: four boxes get three gaps, one box gets none. An empty varargs call yields an
        // empty framed box.
        JPanel outer = new JPanel();
        outer.setLayout(new BoxLayout(outer, BoxLayout.Y_AXIS));
        outer.setOpaque(false);
        outer.setAlignmentX(Component.LEFT_ALIGNMENT);

        JLabel lbl = new JLabel(title);
        lbl.setForeground(TEXT_LABEL);
        lbl.setFont(lbl.getFont().deriveFont(Font.BOLD, 11f));
        lbl.setAlignmentX(Component.LEFT_ALIGNMENT);
        outer.add(lbl);
        outer.add(vgap(3));

        JPanel inner = new JPanel();
        inner.setLayout(new BoxLayout(inner, BoxLayout.Y_AXIS));
        inner.setBackground(SECTION_BG);
        inner.setOpaque(true);
        // A darker shade of the border colour plus inner padding sets each section's box apart
        // from the dialog background.
        inner.setBorder(new CompoundBorder(
            new LineBorder(BORDER_CLR.darker(), 1),
            new EmptyBorder(5, 8, 5, 8)));
        inner.setAlignmentX(Component.LEFT_ALIGNMENT);

        for (int i = 0; i < checks.length; i++) {
            inner.add(checks[i]);
            // The check skips a trailing gap after the last checkbox, so the box's bottom padding
            // matches its top.
            if (i < checks.length - 1) inner.add(vgap(2));
        }
        outer.add(inner);
        return outer;
    }

    private JCheckBox styledCheck(String text) {
        JCheckBox chk = new JCheckBox(text);
        // Not opaque, so the section box's SECTION_BG shows behind each checkbox instead of the
        // look-and-feel default.
        chk.setOpaque(false);
        chk.setForeground(TEXT_MAIN);
        chk.setFont(chk.getFont().deriveFont(11f));
        chk.setAlignmentX(Component.LEFT_ALIGNMENT);
        return chk;
    }

    private JButton smallButton(String text, Color bg) {
        JButton btn = new JButton(text);
        // Background and white bold text carry the button's colour coding, such as red for close
        // and green for Apply. The focus ring and border are turned off.
        btn.setBackground(bg);
        btn.setForeground(Color.WHITE);
        btn.setFont(btn.getFont().deriveFont(Font.BOLD, 11f));
        btn.setFocusPainted(false);
        btn.setBorderPainted(false);
        btn.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        // Fixed preferred size shared by every button that sets none of its own.
        btn.setPreferredSize(new Dimension(80, 26));
        return btn;
    }

    /**
     * A rigid area with zero width adds only vertical space, which fits the Y-axis BoxLayouts it
     * is used in.
     */
    private Component vgap(int h) {
        return Box.createRigidArea(new Dimension(0, h));
    }
}
