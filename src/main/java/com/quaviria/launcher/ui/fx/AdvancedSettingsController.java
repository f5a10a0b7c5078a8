package com.quaviria.launcher.ui.fx;

import com.quaviria.launcher.service.SettingsIniManager;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Controller da janela de Configurações Avançadas do Ragnarok Online.
 *
 * <p>Exibe 11 checkboxes organizadas em 4 grupos temáticos. Ao aplicar,
 * salva todas as configurações no INI e fecha a janela.
 */
public class AdvancedSettingsController implements Initializable {

    private static final Logger log = LoggerFactory.getLogger(AdvancedSettingsController.class);

    // ── Anti-Lag ──────────────────────────────────────────────────────────────
    @FXML private CheckBox chkDisableStaticEffect;
    @FXML private CheckBox chkReduceMemory;
    @FXML private CheckBox chkDisableAnimatedFX;
    @FXML private CheckBox chkDisableMapObjects;

    // ── Gráficos ──────────────────────────────────────────────────────────────
    @FXML private CheckBox chkAnisotropy;
    @FXML private CheckBox chkFog;
    @FXML private CheckBox chkSpecularHighlight;

    // ── Outros ────────────────────────────────────────────────────────────────
    @FXML private CheckBox chkWideScreen;
    @FXML private CheckBox chkCustomInterface;
    @FXML private CheckBox chkShowFPS;
    @FXML private CheckBox chkDiscordPresence;

    private SettingsIniManager iniManager;
    private Stage              stage;

    /**
     * Intentionally empty. All state depends on the injected INI manager.
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) { }

    // ── Injeção de dependências ───────────────────────────────────────────────

    /** Injeta {@link SettingsIniManager} e carrega os valores atuais. */
    public void setIniManager(SettingsIniManager ini) {
        this.iniManager = ini;
        // Values are loaded here, not in initialize(), because the manager arrives only after FXML
        // loading. Call this after the checkboxes are injected. Calling it again reloads the INI
        // and discards unsaved checkbox changes.
        loadValues();
    }

    /** Injeta o {@link Stage} da janela para permitir fechamento programático. */
    public void setStage(Stage s) {
        this.stage = s;
    }

    // ── Carregar valores do INI ───────────────────────────────────────────────

    private void loadValues() {
        // With no manager, the checkboxes keep the states defined in the FXML.
        if (iniManager == null) return;

        // ── Anti-Lag ──────────────────────────────────────────────────────────
        chkDisableStaticEffect.setSelected(
                iniManager.getBool("AntiLag", "DisableStaticEffect", false));
        chkReduceMemory.setSelected(
                iniManager.getBool("AntiLag", "ReduceMemory",      false));
        chkDisableAnimatedFX.setSelected(
                iniManager.getBool("AntiLag", "DisableAnimatedFX", false));
        chkDisableMapObjects.setSelected(
                iniManager.getBool("AntiLag", "DisableMapObjects", false));

        // ── Graphics ──────────────────────────────────────────────────────────
        // Anisotropy: padrão off; Fog e SpecularHighlight: padrão ON
        chkAnisotropy.setSelected(
                iniManager.getBool("Graphics", "Anisotropy",        false));
        chkFog.setSelected(
                iniManager.getBool("Graphics", "Fog",               true));
        chkSpecularHighlight.setSelected(
                iniManager.getBool("Graphics", "SpecularHighlight", true));

        // ── Other ─────────────────────────────────────────────────────────────
        chkWideScreen.setSelected(
                iniManager.getBool("Other", "WideScreenMode",  false));
        chkCustomInterface.setSelected(
                iniManager.getBool("Other", "CustomInterface", false));
        chkShowFPS.setSelected(
                iniManager.getBool("Other", "ShowFPS",         false));

        // ── Discord ───────────────────────────────────────────────────────────
        // DiscordShowPresence: padrão ON
        chkDiscordPresence.setSelected(
                iniManager.getBool("Discord", "DiscordShowPresence", true));
    }

    // ── Ações ─────────────────────────────────────────────────────────────────

    /**
     * Salva todas as 11 configurações no INI e fecha a janela; se a gravação falhar, mostra o
     * erro e a janela fica aberta.
     */
    @FXML
    private void onApply() {
        // If there is no manager, nothing is written, but the window still closes below.
        if (iniManager != null) {
            try {
                // Anti-Lag
                iniManager.setBool("AntiLag", "DisableStaticEffect", chkDisableStaticEffect.isSelected());
                iniManager.setBool("AntiLag", "ReduceMemory",        chkReduceMemory.isSelected());
                iniManager.setBool("AntiLag", "DisableAnimatedFX",   chkDisableAnimatedFX.isSelected());
                iniManager.setBool("AntiLag", "DisableMapObjects",   chkDisableMapObjects.isSelected());
                // Graphics
                iniManager.setBool("Graphics", "Anisotropy",         chkAnisotropy.isSelected());
                iniManager.setBool("Graphics", "Fog",                chkFog.isSelected());
                iniManager.setBool("Graphics", "SpecularHighlight",  chkSpecularHighlight.isSelected());
                // Other
                iniManager.setBool("Other", "WideScreenMode",        chkWideScreen.isSelected());
                iniManager.setBool("Other", "CustomInterface",       chkCustomInterface.isSelected());
                iniManager.setBool("Other", "ShowFPS",               chkShowFPS.isSelected());
                // Discord
                iniManager.setBool("Discord", "DiscordShowPresence", chkDiscordPresence.isSelected());

                // The INI is saved only after all 11 values are set. If any setBool throws, save
                // is skipped.
                iniManager.save();
                log.info("Configurações avançadas salvas.");
            } catch (Exception e) {
                // The failure is shown and the window stays open with the edits.
                log.error("Erro ao salvar configurações avançadas: {}", e.getMessage(), e);
                Alert alert = new Alert(Alert.AlertType.ERROR,
                        "Erro ao salvar:\n" + e.getMessage(), ButtonType.OK);
                alert.setTitle("Erro"); alert.setHeaderText(null); alert.showAndWait();
                return;
            }
        }
        closeStage();
    }

    /**
     * Fecha a janela sem salvar nenhuma alteração.
     * Todas as modificações feitas nos checkboxes são descartadas.
     */
    @FXML
    private void onClose() {
        closeStage();
    }

    // ── Utilitário interno ────────────────────────────────────────────────────

    private void closeStage() {
        if (stage != null) {
            stage.close();
        } else {
            // Fallback when setStage was never called. chkFog must be in a shown scene, and that
            // window must be a Stage, or this throws.
            ((Stage) chkFog.getScene().getWindow()).close();
        }
    }
}
