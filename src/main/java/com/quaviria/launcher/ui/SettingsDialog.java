/*
 * A modal, undecorated settings dialog that reads game options from the registry manager and the
 * INI manager into Swing controls, then writes them back when the user saves. The constructor
 * builds the header, content and footer panels, then fills the controls from stored values. Saving
 * writes in a fixed order: registry values, the local config with the username, then INI keys for
 * frame rate, fonts and auto-login, each group only when its source is present. The header's
 * language box drives the game-language box, and the colour-depth checkboxes clear each other.
 */
package com.quaviria.launcher.ui;

import com.quaviria.launcher.service.ConfigManager;
import com.quaviria.launcher.service.RegistryManager;
import com.quaviria.launcher.service.SettingsIniManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Janela de configurações do launcher.
 */
public class SettingsDialog extends JDialog {

    /**
     * Used only for warnings and errors from loading and saving, so failures show in the log as
     * well as in the dialog.
     */
    private static final Logger log = LoggerFactory.getLogger(SettingsDialog.class);

    // ── Paleta ────────────────────────────────────────────────────────────────
    private static final Color BG_DIALOG  = new Color(20,  24,  48);
    /**
     * Shared by header and footer so both bars frame the content in the same darker shade.
     */
    private static final Color BG_HEADER  = new Color(14,  16,  36);
    /**
     * Used for the outer frame, the bar separators and the control borders.
     */
    private static final Color BORDER_CLR = new Color(45,  65, 130);
    private static final Color TEXT_MAIN  = new Color(220, 225, 255);
    private static final Color TEXT_DIM   = new Color(150, 155, 190);
    private static final Color TEXT_LABEL = new Color(170, 175, 215);

    // ── Estado ────────────────────────────────────────────────────────────────
    private final RegistryManager  registry;
    /**
     * Supplies the initial username and the game root and executable name used for the DEP entry,
     * and is saved again on every apply.
     */
    private final ConfigManager    config;
    /**
     * May be null; both loadCurrentValues and apply then skip every INI read and write.
     */
    private final SettingsIniManager iniManager;

    // ── Controles ─────────────────────────────────────────────────────────────
    private JComboBox<RegistryManager.Resolution> cmbResolution;
    private JComboBox<RegistryManager.Language>   cmbLanguageGame;
    private JComboBox<RegistryManager.Language>   cmbLanguageUi;
    private JCheckBox  chkWindowMode;
    private JCheckBox  chkSound;
    private JCheckBox  chkMusic;
    private JSlider    sldVolume;
    private JLabel     lblVolumeVal;
    private JCheckBox  chk16bit;
    private JCheckBox  chk32bit;
    private JCheckBox  chkDep;
    private JTextField fldUsername;
    private JCheckBox  chkMaxFps;
    private JComboBox<String> cmbFontName;
    private JSpinner   spnFontSize;

    // ── Drag (para mover sem decoração) ───────────────────────────────────────
    private java.awt.Point dragStart;

    // ─────────────────────────────────────────────────────────────────────────

    public SettingsDialog(Frame owner, ConfigManager config,
                          RegistryManager registry, SettingsIniManager iniManager) {
        // The third argument makes the dialog modal, so setVisible(true) blocks the caller until
        // the dialog is disposed.
        super(owner, "Configurações", true);
        this.config     = config;
        this.registry   = registry;
        this.iniManager = iniManager;

        // Without the native title bar, the header's mouse listener is the only way to move the
        // window.
        setUndecorated(true);
        setSize(460, 555);
        setLocationRelativeTo(owner);
        setResizable(false);

        // Must run before loadCurrentValues, which writes into controls that buildUI creates.
        buildUI();
        loadCurrentValues();
    }

    // ── Construção UI ─────────────────────────────────────────────────────────

    private void buildUI() {
        // The root paints its own background and a 1-pixel frame; drawing at width-1 and height-1
        // keeps the right and bottom edges inside the visible area.
        JPanel root = new JPanel(new BorderLayout()) {
            @Override
            protected void paintComponent(java.awt.Graphics g) {
                g.setColor(BG_DIALOG);
                g.fillRect(0, 0, getWidth(), getHeight());
                g.setColor(BORDER_CLR);
                g.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
            }
        };
        root.setOpaque(false);
        // The header must be built before the content, because buildContent attaches a listener to
        // cmbLanguageUi, which buildHeader creates.
        root.add(buildHeader(),  BorderLayout.NORTH);
        root.add(buildContent(), BorderLayout.CENTER);
        root.add(buildFooter(),  BorderLayout.SOUTH);
        setContentPane(root);
    }

    // ── Cabeçalho ─────────────────────────────────────────────────────────────

    private JPanel buildHeader() {
        JPanel header = new JPanel(new BorderLayout(6, 0));
        header.setBackground(BG_HEADER);
        header.setBorder(new CompoundBorder(
                new MatteBorder(0, 0, 1, 0, BORDER_CLR),
                new EmptyBorder(6, 10, 6, 8)));

        // Versão (esquerda)
        JLabel lblVer = new JLabel("Versão: " + loadVersion());
        lblVer.setForeground(TEXT_DIM);
        lblVer.setFont(lblVer.getFont().deriveFont(11f));

        // Título centro
        JLabel lblTitle = new JLabel("Configurações", SwingConstants.CENTER);
        lblTitle.setForeground(TEXT_MAIN);
        lblTitle.setFont(lblTitle.getFont().deriveFont(Font.BOLD, 13f));

        // Seletor de idioma da UI
        cmbLanguageUi = styledCombo(RegistryManager.Language.values());
        cmbLanguageUi.setPreferredSize(new Dimension(110, 24));

        // Botões direita
        JButton btnSave  = smallButton("Salvar",  new Color(60, 80, 160));
        JButton btnClose = smallButton("×",       new Color(160, 40, 40));
        btnClose.setPreferredSize(new Dimension(28, 26));

        // Save writes the values but leaves the dialog open, unlike Apply in the content area,
        // which also disposes it.
        btnSave.addActionListener(e -> apply());
        // Closes without writing anything, so unsaved edits are lost.
        btnClose.addActionListener(e -> dispose());

        JPanel right = new JPanel(new FlowLayout(FlowLayout.RIGHT, 4, 0));
        right.setOpaque(false);
        right.add(cmbLanguageUi);
        right.add(btnSave);
        right.add(btnClose);

        header.add(lblVer,   BorderLayout.WEST);
        header.add(lblTitle, BorderLayout.CENTER);
        header.add(right,    BorderLayout.EAST);

        // Drag
        MouseAdapter drag = new MouseAdapter() {
            // Stores the press point in header coordinates so the drag can be measured against it.
            @Override public void mousePressed(MouseEvent e) { dragStart = e.getPoint(); }
            // The header moves with the dialog, so each event's coordinates stay relative to the
            // original grab point. Pressing at (50,10) and dragging to (60,15) moves the window 10
            // right and 5 down.
            @Override public void mouseDragged(MouseEvent e) {
                java.awt.Point loc = getLocation();
                setLocation(loc.x + e.getX() - dragStart.x, loc.y + e.getY() - dragStart.y);
            }
        };
        header.addMouseListener(drag);
        header.addMouseMotionListener(drag);

        return header;
    }

    // ── Conteúdo principal ────────────────────────────────────────────────────

    private JPanel buildContent() {
        JPanel p = new JPanel();
        p.setOpaque(false);
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
        p.setBorder(new EmptyBorder(10, 14, 6, 14));

        // ── Modo Janela ───────────────────────────────────────────────────────
        JPanel row1 = row();
        chkWindowMode = styledCheck("Modo Janela");
        row1.add(chkWindowMode);
        p.add(row1);
        p.add(vgap(8));

        // ── Resoluções + Linguagem do Jogo ────────────────────────────────────
        JPanel row2 = row();

        JPanel colRes = column("Resoluções");
        cmbResolution = styledCombo(RegistryManager.Resolution.values());
        colRes.add(cmbResolution);
        row2.add(colRes);
        row2.add(Box.createHorizontalStrut(20));

        JPanel colLang = column("Linguagem do Jogo");
        // Filled with the same enum values as the header box, so setSelectedItem with an item from
        // one always matches an item in the other.
        cmbLanguageGame = styledCombo(RegistryManager.Language.values());
        // Both boxes show the registry language; a pick in the header's box is the one apply saves.
        cmbLanguageUi.addActionListener(e ->
                cmbLanguageGame.setSelectedItem(cmbLanguageUi.getSelectedItem()));
        colLang.add(cmbLanguageGame);
        row2.add(colLang);
        row2.add(Box.createHorizontalGlue());

        p.add(row2);
        p.add(vgap(8));

        // ── Sons + Cores ──────────────────────────────────────────────────────
        JPanel row3 = row();

        JPanel colSons = column("Sons");
        chkSound = styledCheck("Ativar Sons");
        chkMusic = styledCheck("Ativar Músicas");
        colSons.add(chkSound);
        colSons.add(chkMusic);
        row3.add(colSons);
        row3.add(Box.createHorizontalStrut(20));

        JPanel colCores = column("Cores");
        chk16bit = styledCheck("16 Bits");
        chk32bit = styledCheck("32 Bits");
        // Exclusivos
        chk16bit.addActionListener(e -> { if (chk16bit.isSelected()) chk32bit.setSelected(false); });
        // This makes the pair act like radio buttons when one is checked, but unchecking a box
        // leaves both clear. apply then saves 16-bit, because only chk32bit is tested.
        chk32bit.addActionListener(e -> { if (chk32bit.isSelected()) chk16bit.setSelected(false); });
        colCores.add(chk16bit);
        colCores.add(chk32bit);
        row3.add(colCores);
        row3.add(Box.createHorizontalGlue());

        p.add(row3);
        p.add(vgap(8));

        // ── Volume ────────────────────────────────────────────────────────────
        JPanel rowVol = row();
        JLabel lblVol = sectionLabel("Volume");
        rowVol.add(lblVol);
        rowVol.add(Box.createHorizontalStrut(8));
        // The range is 0 to 10, starting at 5; loadCurrentValues replaces the start value with the
        // registry volume.
        sldVolume = new JSlider(0, 10, 5);
        sldVolume.setOpaque(false);
        sldVolume.setForeground(TEXT_MAIN);
        sldVolume.setPreferredSize(new Dimension(160, 24));
        lblVolumeVal = new JLabel("+5");
        lblVolumeVal.setForeground(new Color(100, 160, 255));
        lblVolumeVal.setFont(lblVolumeVal.getFont().deriveFont(Font.BOLD, 11f));
        lblVolumeVal.setPreferredSize(new Dimension(28, 20));
        // Keeps the label in step while dragging; a value of 7 shows as "+7".
        sldVolume.addChangeListener(e -> lblVolumeVal.setText("+" + sldVolume.getValue()));
        rowVol.add(sldVolume);
        rowVol.add(lblVolumeVal);
        rowVol.add(Box.createHorizontalGlue());
        p.add(rowVol);
        p.add(vgap(8));

        // ── DEP  Windows ──────────────────────────────────────────────────────
        JPanel colDep = column("DEP  Windows");
        // Starts unchecked and is never loaded from storage, so the DEP entry is written only on
        // an apply where the user ticks it.
        chkDep = styledCheck("Adicionar DEP Windows");
        colDep.add(chkDep);
        p.add(colDep);
        p.add(vgap(8));

        // ── Gráficos ──────────────────────────────────────────────────────────
        JPanel colFps = column("Gráficos");
        // Checked means the INI key DisableNewFPS is 0; the key is inverted relative to the box.
        chkMaxFps = styledCheck("Habilitar MaxFPS  (remove limite de quadros)");
        colFps.add(chkMaxFps);
        p.add(colFps);
        p.add(vgap(8));

        // ── Fonte do Jogo ─────────────────────────────────────────────────────
        JPanel colFont = column("Fonte do Jogo");
        JPanel rowFont = row();

        // A fixed list of choices; an INI font outside it is not selectable in this non-editable
        // box, so the default first entry stays selected.
        cmbFontName = styledCombo(new String[]{
            "Tahoma", "Arial", "Verdana", "Times New Roman", "Courier New"
        });
        cmbFontName.setPreferredSize(new Dimension(140, 24));
        cmbFontName.setMaximumSize(new Dimension(155, 24));
        rowFont.add(cmbFontName);
        rowFont.add(Box.createHorizontalStrut(10));

        JLabel lblSize = sectionLabel("Tamanho:");
        rowFont.add(lblSize);
        rowFont.add(Box.createHorizontalStrut(4));

        // Initial 12, minimum 1, maximum 16, step 1; the INI value is clamped into this range on
        // load.
        SpinnerNumberModel fontModel = new SpinnerNumberModel(12, 1, 16, 1);
        spnFontSize = new JSpinner(fontModel);
        spnFontSize.setPreferredSize(new Dimension(52, 24));
        spnFontSize.setMaximumSize(new Dimension(58, 24));
        // Estiliza o editor interno do spinner
        JSpinner.DefaultEditor spinEditor = (JSpinner.DefaultEditor) spnFontSize.getEditor();
        spinEditor.getTextField().setBackground(new Color(14, 18, 40));
        spinEditor.getTextField().setForeground(TEXT_MAIN);
        spinEditor.getTextField().setCaretColor(new Color(100, 160, 255));
        spnFontSize.setBorder(BorderFactory.createLineBorder(BORDER_CLR, 1));
        rowFont.add(spnFontSize);
        rowFont.add(Box.createHorizontalGlue());

        colFont.add(rowFont);
        p.add(colFont);
        p.add(vgap(8));

        // ── Login do Jogador ──────────────────────────────────────────────────
        JPanel colLogin = column("Login do Jogador");
        // The username comes straight from the config here rather than in loadCurrentValues, so it
        // is set once when the dialog is built.
        fldUsername = new JTextField(config.getUsername());
        fldUsername.setBackground(new Color(14, 18, 40));
        fldUsername.setForeground(TEXT_MAIN);
        fldUsername.setCaretColor(new Color(100, 160, 255));
        fldUsername.setFont(fldUsername.getFont().deriveFont(12f));
        fldUsername.setMaximumSize(new Dimension(Integer.MAX_VALUE, 28));
        fldUsername.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(BORDER_CLR, 1),
            new EmptyBorder(4, 8, 4, 8)));
        colLogin.add(fldUsername);
        p.add(colLogin);
        p.add(vgap(8));

        // ── Configurações Avançadas ───────────────────────────────────────────
        JPanel rowAdv = row();
        JButton btnAdv = smallButton("⚙  Configurações Avançadas", new Color(40, 50, 100));
        btnAdv.setPreferredSize(new Dimension(210, 26));
        btnAdv.setMaximumSize(new Dimension(210, 26));
        // Opens a separate dialog that works on the same INI manager; the owner cast holds because
        // the constructor accepts only a Frame.
        btnAdv.addActionListener(e -> {
            new AdvancedSettingsDialog((Frame) getOwner(), iniManager).setVisible(true);
        });
        rowAdv.add(btnAdv);
        rowAdv.add(Box.createHorizontalGlue());
        p.add(rowAdv);
        p.add(vgap(10));

        // ── Botões Cancelar / Aplicar ─────────────────────────────────────────
        JPanel rowBtns = row();
        JButton btnCancel = smallButton("Cancelar", new Color(60, 30, 30));
        // Discards every edit, including the header's language pick.
        btnCancel.addActionListener(e -> dispose());
        JButton btnApply  = smallButton("Aplicar",  new Color(40, 120, 40));
        btnApply.setPreferredSize(new Dimension(90, 28));
        // apply catches its own exceptions and shows an error box, so the dialog still closes
        // after a failed save.
        btnApply.addActionListener(e -> { apply(); dispose(); });
        rowBtns.add(btnCancel);
        rowBtns.add(Box.createHorizontalGlue());
        rowBtns.add(btnApply);
        p.add(rowBtns);

        return p;
    }

    // ── Rodapé ────────────────────────────────────────────────────────────────

    private JPanel buildFooter() {
        // Carries a single fixed notice label under the content.
        JPanel footer = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 4));
        footer.setBackground(BG_HEADER);
        footer.setBorder(new MatteBorder(1, 0, 0, 0, BORDER_CLR));
        JLabel copy = new JLabel("Acme Studio © 2017 - 2026. Todos Os Direitos Reservados.");
        copy.setForeground(TEXT_DIM);
        copy.setFont(copy.getFont().deriveFont(10f));
        footer.add(copy);
        return footer;
    }

    // ── Lógica ────────────────────────────────────────────────────────────────

    /** Carrega os valores atuais do registro e do INI para os controles. */
    private void loadCurrentValues() {
        // One try wraps all registry reads, so the first failing read leaves it and every later
        // control unchanged, while the INI block below still runs.
        try {
            cmbResolution.setSelectedItem(registry.getResolution());
            cmbLanguageGame.setSelectedItem(registry.getLanguage());
            // Setting the header box fires its listener, which copies the same language into the
            // game box again.
            cmbLanguageUi.setSelectedItem(registry.getLanguage());
            chkWindowMode.setSelected(registry.isWindowMode());
            chkSound.setSelected(registry.isSoundOn());
            chkMusic.setSelected(registry.isMusicOn());
            // The slider's change listener updates the label too, but the text is also set
            // directly so it shows the stored value.
            sldVolume.setValue(registry.getVolume());
            lblVolumeVal.setText("+" + registry.getVolume());
            // One flag drives both colour boxes, so after loading exactly one of them is checked.
            boolean is32 = registry.is32BitColor();
            chk16bit.setSelected(!is32);
            chk32bit.setSelected(is32);
        } catch (Exception e) {
            log.warn("Não foi possível carregar valores do registro: {}", e.getMessage());
        }

        // With no INI manager the frame-rate, font name and font size controls keep their built-in
        // defaults.
        if (iniManager != null) {
            // MaxFPS: DisableNewFPS=0 → habilitado; DisableNewFPS=1 → desabilitado
            boolean maxFpsOn = iniManager.getInt("Graphics", "DisableNewFPS", 1) == 0;
            // A missing key defaults to 1, which leaves the box unchecked.
            chkMaxFps.setSelected(maxFpsOn);

            // Fonte
            String fontName = iniManager.get("Font", "FontName1", "Tahoma");
            // If the key is absent the value is "Tahoma", the first list entry.
            cmbFontName.setSelectedItem(fontName);
            // A missing key gives 12, the spinner's own default.
            int fontSize = iniManager.getInt("Font", "FontSize1", 12);
            // Garante que o valor esteja dentro do range do spinner
            spnFontSize.setValue(Math.min(Math.max(1, fontSize), 16));
        }
    }

    /** Salva os controles no registro, no config local e no INI. */
    private void apply() {
        // The steps run in order and one exception stops the rest: earlier registry writes stay,
        // and the config and INI are not saved.
        try {
            registry.setResolution((RegistryManager.Resolution) cmbResolution.getSelectedItem());
            registry.setLanguage((RegistryManager.Language) cmbLanguageGame.getSelectedItem());
            registry.setWindowMode(chkWindowMode.isSelected());
            registry.setSoundOn(chkSound.isSelected());
            registry.setMusicOn(chkMusic.isSelected());
            registry.setVolume(sldVolume.getValue());
            // Only the 32-bit box decides: checked gives 32, anything else 16.
            registry.setColorDepth(chk32bit.isSelected() ? 32 : 16);

            // Only adds an exception when ticked; unticking it writes nothing, so an existing
            // entry is left as is.
            if (chkDep.isSelected()) {
                String gamePath = java.nio.file.Path.of(
                    config.getGameRoot(), config.getExecutableName())
                    .toAbsolutePath().toString();
                // The path joins the configured game root and executable name and is made
                // absolute, for example root "C:/Game" and "game.exe" give "C:/Game/game.exe".
                registry.setDepException(gamePath, true);
            }

            // Salva login do jogador no config local
            String username = fldUsername.getText().trim();
            // Trimmed text is stored even when empty, so clearing the field clears the configured
            // username.
            config.setUsername(username);
            config.save();

            // Salva no INI: MaxFPS, Fonte, Login (AutoLogin=User)
            if (iniManager != null) {
                // Inverts the box: checked writes 0 and unchecked writes 1.
                iniManager.setInt("Graphics", "DisableNewFPS", chkMaxFps.isSelected() ? 0 : 1);

                String selectedFont = (String) cmbFontName.getSelectedItem();
                if (selectedFont != null && !selectedFont.isBlank()) {
                    // The name is wrapped in double quotes, and the same font goes to all three
                    // font slots.
                    iniManager.set("Font", "FontName1", "\"" + selectedFont + "\"");
                    iniManager.set("Font", "FontName2", "\"" + selectedFont + "\"");
                    iniManager.set("Font", "FontName3", "\"" + selectedFont + "\"");
                }
                // The spinner model was built from ints, so its value is an Integer and the cast
                // unboxes it; all three size slots get it.
                int fontSize = (int) spnFontSize.getValue();
                iniManager.setInt("Font", "FontSize1", fontSize);
                iniManager.setInt("Font", "FontSize2", fontSize);
                iniManager.setInt("Font", "FontSize3", fontSize);

                // An empty username leaves any existing AutoLogin entry untouched instead of
                // writing empty quotes.
                if (!username.isEmpty()) {
                    iniManager.set("AutoLogin", "User", "\"" + username + "\"");
                }
                // The INI is saved once after all keys are set, so none of the INI edits are kept
                // if an earlier step throws.
                iniManager.save();
            }

            log.info("Configurações aplicadas.");
        } catch (Exception e) {
            // Only the exception message reaches the log and the dialog; the stack trace is not
            // recorded.
            log.error("Erro ao aplicar configurações: {}", e.getMessage());
            JOptionPane.showMessageDialog(this, "Erro ao salvar configurações:\n" + e.getMessage(),
                "Erro", JOptionPane.ERROR_MESSAGE);
        }
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private JPanel row() {
        // A horizontal box with left alignment, so rows line up with columns in the vertical
        // content panel.
        JPanel p = new JPanel();
        p.setLayout(new BoxLayout(p, BoxLayout.X_AXIS));
        p.setOpaque(false);
        p.setAlignmentX(LEFT_ALIGNMENT);
        return p;
    }

    /**
     * A vertical box with an optional small title label followed by a 3-pixel gap; a null title
     * gives an empty column.
     */
    private JPanel column(String title) {
        JPanel p = new JPanel();
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
        p.setOpaque(false);
        p.setAlignmentX(LEFT_ALIGNMENT);
        if (title != null) {
            JLabel lbl = sectionLabel(title);
            lbl.setAlignmentX(LEFT_ALIGNMENT);
            p.add(lbl);
            p.add(vgap(3));
        }
        return p;
    }

    /**
     * Used for column titles and inline labels so they share colour and an 11-point size.
     */
    private JLabel sectionLabel(String text) {
        JLabel lbl = new JLabel(text);
        lbl.setForeground(TEXT_LABEL);
        lbl.setFont(lbl.getFont().deriveFont(11f));
        return lbl;
    }

    /**
     * Transparent so the dialog's painted background shows through, and left-aligned for BoxLayout
     * stacking.
     */
    private JCheckBox styledCheck(String text) {
        JCheckBox chk = new JCheckBox(text);
        chk.setOpaque(false);
        chk.setForeground(TEXT_MAIN);
        chk.setFont(chk.getFont().deriveFont(11f));
        chk.setAlignmentX(LEFT_ALIGNMENT);
        return chk;
    }

    /**
     * Generic so it serves the enum boxes and the font-name box alike.
     */
    private <T> JComboBox<T> styledCombo(T[] items) {
        JComboBox<T> cmb = new JComboBox<>(items);
        cmb.setBackground(new Color(28, 34, 65));
        cmb.setForeground(TEXT_MAIN);
        cmb.setFont(cmb.getFont().deriveFont(11f));
        cmb.setBorder(BorderFactory.createLineBorder(BORDER_CLR, 1));
        // The maximum size stops BoxLayout rows from stretching the box across the whole width.
        cmb.setPreferredSize(new Dimension(165, 24));
        cmb.setMaximumSize(new Dimension(200, 24));
        return cmb;
    }

    /**
     * Border and focus ring are hidden, so only the flat background colour marks the button;
     * callers adjust the size where 80x26 is too small or too large.
     */
    private JButton smallButton(String text, Color bg) {
        JButton btn = new JButton(text);
        btn.setBackground(bg);
        btn.setForeground(Color.WHITE);
        btn.setFont(btn.getFont().deriveFont(Font.BOLD, 11f));
        btn.setFocusPainted(false);
        btn.setBorderPainted(false);
        btn.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        btn.setPreferredSize(new Dimension(80, 26));
        return btn;
    }

    /**
     * A fixed-height spacer with zero width, used between stacked sections.
     */
    private Component vgap(int h) {
        return Box.createRigidArea(new Dimension(0, h));
    }

    /**
     * Lê a versão com múltiplas fontes de fallback:
     * 1. Package implementationVersion (manifest do JAR)
     * 2. version.properties no classpath
     * 3. Hardcoded "1.0.0"
     */
    private String loadVersion() {
        // Fonte 1: manifest do JAR (funciona quando rodando via JAR)
        String implVersion = getClass().getPackage().getImplementationVersion();
        // Blank values and values containing "$" are skipped, and the next source is tried.
        if (implVersion != null && !implVersion.isBlank() && !implVersion.contains("$")) {
            return implVersion;
        }
        // Fonte 2: version.properties no classpath
        try (var is = getClass().getResourceAsStream("/version.properties")) {
            // A missing resource gives a null stream, so this falls through to the default.
            if (is != null) {
                var props = new java.util.Properties();
                props.load(is);
                // Reads key "launcher.version", with an empty default that fails the next check.
                String v = props.getProperty("launcher.version", "");
                // Any read or parse failure is caught and ignored, so the method falls back to
                // "1.0.0" instead of throwing.
                if (!v.isBlank() && !v.contains("$")) return v;
            }
        } catch (Exception ignored) {}
        // Fallback
        return "1.0.0";
    }
}
