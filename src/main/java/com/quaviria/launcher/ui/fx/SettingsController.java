/*
 * Drives the main settings dialog: initialize fills the resolution, language and font lists, the
 * colour-depth toggle group, the font-size spinner and the volume slider with defaults, then
 * setServices stores the config, INI and registry services and overwrites those defaults with
 * stored values. onApply sends the login to the launcher config and INI, display and audio choices
 * to the registry, and frame-rate and font choices to the INI, then saves the INI before the
 * config and closes. onOpenAdvanced opens a modal child window whose controller gets this same INI
 * manager. setServices must run after FXML injection, because loadValues writes to the injected
 * controls.
 */
package com.quaviria.launcher.ui.fx;

import com.quaviria.launcher.service.ConfigManager;
import com.quaviria.launcher.service.RegistryManager;
import com.quaviria.launcher.service.SettingsIniManager;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Slider;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SettingsController implements Initializable {

    private static final Logger log = LoggerFactory.getLogger(SettingsController.class);

    // VÍDEO
    @FXML private CheckBox       chkWindowMode;
    /**
     * Inverted mapping: checked means the INI key Graphics/DisableNewFPS is 0, unchecked means 1.
     */
    @FXML private CheckBox       chkMaxFps;
    @FXML private RadioButton    rb16;
    @FXML private RadioButton    rb32;
    /**
     * Both enum combo boxes show each constant's getLabel text through the cell factories set in
     * initialize.
     */
    @FXML private ComboBox<RegistryManager.Resolution> cbResolution;
    @FXML private ComboBox<RegistryManager.Language>   cbLanguage;

    // FONTE
    @FXML private ComboBox<String> cbFontFamily;

    // ÁUDIO
    @FXML private CheckBox       chkSound;
    @FXML private CheckBox       chkMusic;
    @FXML private Slider         volumeSlider;
    /**
     * Kept as "VOLUME   n" by the slider listener and also set directly in loadValues.
     */
    @FXML private Label          volumeLabel;

    @FXML private CheckBox       chkDep;

    // FONTE TAMANHO
    @FXML private Spinner<Integer> spFontSize;

    // CONTA
    @FXML private TextField      loginField;

    /**
     * All four stay null until setServices runs; each method checks them and skips that store when
     * null.
     */
    private ConfigManager      config;
    private SettingsIniManager iniManager;
    private RegistryManager    registry;
    private Stage              stage;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // ── Resoluções de tela ─────────────────────────────────────────────
        cbResolution.getItems().addAll(RegistryManager.Resolution.values());
        // Fallback selection, replaced by the registry value in loadValues when a registry is
        // supplied.
        cbResolution.setValue(RegistryManager.Resolution.R1024x768);
        cbResolution.setCellFactory(lv -> resolutionCell());
        // The button cell needs its own instance, because the popup list builds separate cells
        // through the factory.
        cbResolution.setButtonCell(resolutionCell());

        // ── Idiomas ────────────────────────────────────────────────────────
        cbLanguage.getItems().addAll(RegistryManager.Language.values());
        cbLanguage.setValue(RegistryManager.Language.PORTUGUESE);
        cbLanguage.setCellFactory(lv -> languageCell());
        cbLanguage.setButtonCell(languageCell());

        // ── Fontes ─────────────────────────────────────────────────────────
        cbFontFamily.getItems().addAll("Tahoma", "Arial", "Verdana", "Times New Roman", "Courier New");
        cbFontFamily.setValue("Tahoma");

        // ── Bits de cor ────────────────────────────────────────────────────
        ToggleGroup colorBits = new ToggleGroup();
        rb16.setToggleGroup(colorBits);
        rb32.setToggleGroup(colorBits);
        rb32.setSelected(true);

        // ── Spinner tamanho de fonte ────────────────────────────────────────
        if (spFontSize.getValueFactory() == null) {
            // Only created when the FXML defined no factory: range 6 to 36, starting at 12.
            // loadValues calls getValueFactory().setValue, so a factory must exist by then.
            spFontSize.setValueFactory(
                new SpinnerValueFactory.IntegerSpinnerValueFactory(6, 36, 12));
        }

        // ── Volume slider ──────────────────────────────────────────────────
        volumeSlider.setMin(0);
        volumeSlider.setMax(10);
        // intValue truncates, so a slider value of 7.6 shows as "VOLUME   7".
        volumeSlider.valueProperty().addListener((obs, was, val) ->
            volumeLabel.setText("VOLUME   " + val.intValue()));
    }

    private static javafx.scene.control.ListCell<RegistryManager.Resolution> resolutionCell() {
        return new javafx.scene.control.ListCell<>() {
            @Override protected void updateItem(RegistryManager.Resolution r, boolean empty) {
                super.updateItem(r, empty);
                // Empty or null cells get no text, so a reused cell does not keep an old label.
                setText(empty || r == null ? null : r.getLabel());
            }
        };
    }

    private static javafx.scene.control.ListCell<RegistryManager.Language> languageCell() {
        return new javafx.scene.control.ListCell<>() {
            @Override protected void updateItem(RegistryManager.Language l, boolean empty) {
                super.updateItem(l, empty);
                setText(empty || l == null ? null : l.getLabel());
            }
        };
    }

    // ── Injeção de serviços ────────────────────────────────────────────────

    public void setServices(ConfigManager config, SettingsIniManager iniManager,
                            RegistryManager registry, Stage stage) {
        this.config      = config;
        this.iniManager  = iniManager;
        this.registry    = registry;
        this.stage       = stage;
        // Loading right away makes the controls show stored values as soon as the services arrive.
        loadValues();
    }

    // ── Carregar valores atuais ────────────────────────────────────────────

    private void loadValues() {
        // Without a config nothing is loaded, even when the registry and INI are present.
        if (config == null) return;

        // Login
        String user = config.getUsername();
        if (user.isBlank() && iniManager != null) {
            // Falls back to the INI auto-login user and strips its quotes, so a stored "player" in
            // quotes becomes player.
            user = iniManager.get("AutoLogin", "User", "").replace("\"", "").trim();
        }
        loginField.setText(user);

        // Registro Windows
        if (registry != null) {
            cbResolution.setValue(registry.getResolution());
            cbLanguage.setValue(registry.getLanguage());
            chkWindowMode.setSelected(registry.isWindowMode());
            chkSound.setSelected(registry.isSoundOn());
            chkMusic.setSelected(registry.isMusicOn());
            volumeSlider.setValue(registry.getVolume());
            // Set directly because the listener fires only on a change; if the stored volume
            // equals the slider's current value, the label would otherwise keep its old text.
            volumeLabel.setText("VOLUME   " + registry.getVolume());
            if (registry.is32BitColor()) rb32.setSelected(true);
            else rb16.setSelected(true);
        }

        // Arquivo INI
        if (iniManager != null) {
            // A missing key defaults to 1, which leaves the box unchecked.
            chkMaxFps.setSelected(iniManager.getInt("Graphics", "DisableNewFPS", 1) == 0);

            String fontName = iniManager.get("Font", "FontName1", "Tahoma")
                                        .replace("\"", "").trim();
            // Only names in the fixed list are accepted; any other stored font leaves the Tahoma
            // default selected.
            if (cbFontFamily.getItems().contains(fontName)) {
                cbFontFamily.setValue(fontName);
            }
            spFontSize.getValueFactory().setValue(iniManager.getInt("Font", "FontSize1", 12));
        }
    }

    // ── Ações ──────────────────────────────────────────────────────────────

    @FXML
    private void onApply() {
        // Without a config nothing is saved at all, not even registry or INI values.
        if (config == null) { closeStage(); return; }

        // Salvar login
        String username = loginField.getText().trim();
        config.setUsername(username);
        // A blank login is still given to the config, but it is not written to the INI, so the
        // previous auto-login user stays there.
        if (iniManager != null && !username.isEmpty()) {
            iniManager.set("AutoLogin", "User", "\"" + username + "\"");
        }

        // Salvar no Registro Windows
        if (registry != null) {
            var res = cbResolution.getValue();
            if (res != null) registry.setResolution(res);

            var lang = cbLanguage.getValue();
            if (lang != null) registry.setLanguage(lang);

            registry.setWindowMode(chkWindowMode.isSelected());
            registry.setSoundOn(chkSound.isSelected());
            registry.setMusicOn(chkMusic.isSelected());
            // The cast truncates, so 7.9 is stored as 7.
            registry.setVolume((int) volumeSlider.getValue());
            registry.setColorDepth(rb32.isSelected() ? 32 : 16);
        }

        // Salvar no arquivo INI
        if (iniManager != null) {
            iniManager.setInt("Graphics", "DisableNewFPS",
                    chkMaxFps.isSelected() ? 0 : 1);

            String font = cbFontFamily.getValue();
            // Quotes are added here to match the quote stripping done in loadValues.
            if (font != null) iniManager.set("Font", "FontName1", "\"" + font + "\"");
            iniManager.setInt("Font", "FontSize1", spFontSize.getValue());

            // An INI save failure is shown and the window stays open with the edits, so the user
            // can try again. Registry setters have no separate save step here.
            try {
                iniManager.save();
            } catch (Exception e) {
                log.error("Erro ao salvar INI: {}", e.getMessage(), e);
                Alert alert = new Alert(Alert.AlertType.ERROR,
                        "Erro ao salvar configurações:\n" + e.getMessage(), ButtonType.OK);
                alert.setTitle("Erro"); alert.setHeaderText(null); alert.showAndWait();
                return;
            }
        }

        // Salvar a configuração do launcher
        config.save();

        // Logs "?" when no resolution is selected.
        log.info("Configurações salvas — resolução: {}",
                cbResolution.getValue() != null ? cbResolution.getValue().getLabel() : "?");
        closeStage();
    }

    @FXML
    private void onClose() {
        closeStage();
    }

    @FXML
    private void onOpenAdvanced() {
        try {
            FXMLLoader loader = new FXMLLoader(
                    getClass().getResource("AdvancedSettingsView.fxml"));
            Parent root = loader.load();

            AdvancedSettingsController ctrl = loader.getController();

            Stage advStage = new Stage();
            advStage.initStyle(StageStyle.TRANSPARENT);
            advStage.initModality(Modality.APPLICATION_MODAL);
            // With no injected stage, the owner is the window that holds loginField.
            advStage.initOwner(stage != null ? stage : loginField.getScene().getWindow());

            Scene scene = new Scene(root, Color.TRANSPARENT);
            // The parent's stylesheets are copied so the child window gets the same styles; the
            // transparent fill suits the transparent stage style.
            if (stage != null && stage.getScene() != null) {
                scene.getStylesheets().addAll(stage.getScene().getStylesheets());
            }
            advStage.setScene(scene);

            // setIniManager loads values at once, so it must come after loader.load has injected
            // the checkboxes. Both windows use the same manager, so a save in the child writes
            // every value that manager currently holds.
            ctrl.setIniManager(iniManager);
            ctrl.setStage(advStage);

            // show does not block, so this method returns right away; the application-modal
            // setting keeps other windows from receiving input while the child is open.
            advStage.show();
        } catch (Exception e) {
            // A load or show failure is only logged, and no alert is shown.
            log.error("Erro ao abrir configurações avançadas: {}", e.getMessage(), e);
        }
    }

    private void closeStage() {
        // Falls back to the window that holds loginField when no stage was injected.
        if (stage != null) stage.close();
        else ((Stage) loginField.getScene().getWindow()).close();
    }
}
