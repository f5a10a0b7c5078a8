package com.quaviria.launcher.service;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lê e grava configurações do cliente MU diretamente no Windows Registry
 * via {@code reg.exe}.
 *
 * <ul>
 *   <li><b>Jogo</b> — chave {@code HKCU\Software\Webzen\Mu\Config}:
 *       Resolução, Tela Cheia/Janela, Idioma, Som, Música, Volume, Cor 32-bit</li>
 *   <li><b>Windows — DEP</b> — chave de compatibilidade:
 *       {@code HKLM\SOFTWARE\Microsoft\Windows NT\CurrentVersion\AppCompatFlags\Layers}</li>
 * </ul>
 *
 * <p>A exception de DEP grava o valor {@code DisableNXShowUI} para o executável.</p>
 */
public class RegistryManager {

    private static final Logger log = LoggerFactory.getLogger(RegistryManager.class);

    private static final String REG_PATH    = "HKCU\\Software\\Webzen\\Mu\\Config";
    private static final String COMPAT_PATH =
        "HKLM\\SOFTWARE\\Microsoft\\Windows NT\\CurrentVersion\\AppCompatFlags\\Layers";

    // ── Resoluções suportadas ────────────────────────────────────────────

    public enum Resolution {
        /**
         * The numbers are the DWORDs stored under Resolution. fromValue matches on these, not on
         * declaration order.
         */
        R640x480(0,  "640 x 480 - VGA"),
        R800x600(1,  "800 x 600 - SVGA"),
        R1024x768(2, "1024 x 768 - XGA"),
        R1280x1024(3,"1280 x 1024 - HD"),
        R1366x768(4, "1366 x 768 - WDS"),
        R1440x900(5, "1440 x 900 - WDS"),
        R1600x900(6, "1600 x 900 - WDS"),
        R1680x1050(7,"1680 x 1050 - WDS"),
        R1920x1080(8,"1920 x 1080 - Full HD");

        private final int    value;
        private final String label;

        Resolution(int v, String l) { value = v; label = l; }
        public int    getValue() { return value; }
        public String getLabel() { return label; }

        public static Resolution fromValue(int v) {
            for (Resolution r : values()) if (r.value == v) return r;
            // An unknown stored value maps to 1024x768, the same value getResolution uses when
            // nothing is stored.
            return R1024x768;
        }

        @Override public String toString() { return label; }
    }

    // ── Idiomas suportados ───────────────────────────────────────────────

    public enum Language {
        PORTUGUESE("Por", "Português"),
        ENGLISH   ("Eng", "Inglês"),
        SPANISH   ("Spn", "Espanhol");

        private final String code;
        private final String label;

        Language(String c, String l) { code = c; label = l; }
        public String getCode()  { return code;  }
        public String getLabel() { return label; }

        public static Language fromCode(String code) {
            // Matching ignores case, and an unknown code falls back to Portuguese.
            for (Language l : values()) if (l.code.equalsIgnoreCase(code)) return l;
            return PORTUGUESE;
        }

        @Override public String toString() { return label; }
    }

    // ── Setters — gravam imediatamente no Registry ───────────────────────

    public void setResolution(Resolution res) {
        regWriteDword("Resolution", res.getValue());
        log.info("Resolução definida: {}", res.getLabel());
    }

    public void setWindowMode(boolean windowed) {
        regWriteDword("WindowMode", windowed ? 1 : 0);
        log.info("WindowMode: {}", windowed ? "janela" : "tela cheia");
    }

    public void setLanguage(Language lang) {
        regWriteString("LangSelection", lang.getCode());
        log.info("Idioma definido: {}", lang.getLabel());
    }

    public void setSoundOn(boolean on) {
        regWriteDword("SoundOnOFF", on ? 1 : 0);
    }

    public void setMusicOn(boolean on) {
        regWriteDword("MusicOnOFF", on ? 1 : 0);
    }

    public void setVolume(int level) {
        // Stores a value from 0 to 10. For example, 15 stores 10 and -3 stores 0.
        regWriteDword("VolumeLevel", Math.clamp(level, 0, 10));
    }

    public void setColorDepth(int bits) {
        // Only exactly 16 stores 0; any other value, for example 24 or 32, stores 1.
        int val = (bits == 16) ? 0 : 1;
        regWriteDword("ColorMode", val);
        log.info("ColorDepth: {} bits", bits);
    }

    /**
     * Aplica ou remove a exception de Prevenção de Execução de Dados (DEP)
     * para o executável informado.
     *
     * @param gamePath caminho completo do main.exe
     * @param add      {@code true} para adicionar a exception,
     *                 {@code false} para remover
     */
    public void setDepException(String gamePath, boolean add) {
        if (add) {
            // The value name is the full exe path and its data is DisableNXShowUI. The key is
            // under HKLM, unlike the HKCU game settings, so reg.exe refuses it without
            // administrator rights; that failure is thrown to the caller.
            if (!regWriteStringPath(COMPAT_PATH, gamePath, "DisableNXShowUI")) {
                throw new IllegalStateException(
                        "Não foi possível adicionar a exceção de DEP (requer administrador): " + gamePath);
            }
            log.info("DEP exception adicionada para: {}", gamePath);
        } else {
            // Deleting a value that does not exist only makes reg.exe exit with an error, which
            // exec does not raise.
            regDelete(COMPAT_PATH, gamePath);
            log.info("DEP exception removida de: {}", gamePath);
        }
    }

    // ── Getters ──────────────────────────────────────────────────────────

    public Resolution getResolution() {
        // Each default here mirrors the fallback value used by the matching setter or enum.
        return Resolution.fromValue(regReadDword("Resolution", Resolution.R1024x768.getValue()));
    }

    public boolean isWindowMode() {
        return regReadDword("WindowMode", 0) == 1;
    }

    public Language getLanguage() {
        return Language.fromCode(regReadString("LangSelection", "Por"));
    }

    public boolean isSoundOn() {
        return regReadDword("SoundOnOFF", 1) == 1;
    }

    public boolean isMusicOn() {
        return regReadDword("MusicOnOFF", 1) == 1;
    }

    public int getVolume() {
        return regReadDword("VolumeLevel", 10);
    }

    public boolean is32BitColor() {
        // Any nonzero ColorMode counts as 32-bit, matching the 1 that setColorDepth writes for
        // anything but 16.
        return regReadDword("ColorMode", 1) != 0;
    }

    // ── Helpers reg.exe ──────────────────────────────────────────────────

    private void regWriteDword(String name, int value) {
        // /f suppresses reg.exe's overwrite prompt, which would otherwise wait for input while
        // waitFor blocks.
        exec("reg", "add", REG_PATH, "/v", name, "/t", "REG_DWORD",
             "/d", String.valueOf(value), "/f");
    }

    private void regWriteString(String name, String value) {
        exec("reg", "add", REG_PATH, "/v", name, "/t", "REG_SZ", "/d", value, "/f");
    }

    private boolean regWriteStringPath(String path, String name, String value) {
        return exec("reg", "add", path, "/v", name, "/t", "REG_SZ", "/d", value, "/f");
    }

    private void regDelete(String path, String name) {
        exec("reg", "delete", path, "/v", name, "/f");
    }

    /**
     * Lê um valor REG_DWORD do Registry.
     *
     * <p>Exemplo de saída do {@code reg query}:</p>
     * <pre>
     *     Resolution    REG_DWORD    0x2
     * </pre>
     * O último token é o valor hexadecimal, que é convertido para inteiro.
     */
    private int regReadDword(String name, int def) {
        try {
            // Error text is merged into stdout. When the value is missing that text matches
            // neither check, so def is returned.
            Process p = new ProcessBuilder("reg", "query", REG_PATH, "/v", name)
                    .redirectErrorStream(true)
                    .start();
            try (var br = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                String line;
                while ((line = br.readLine()) != null) {
                    line = line.trim();
                    // The /v query limits output to this value; the check only skips the key
                    // header and any error lines.
                    if (line.toUpperCase().contains(name.toUpperCase())
                            && line.toUpperCase().contains("REG_DWORD")) {
                        String[] parts = line.split("\\s+");
                        String hex = parts[parts.length - 1]
                                .replace("0x", "").replace("0X", "");
                        // Parsing as long and then casting keeps full 32-bit DWORDs, so 0xFFFFFFFF
                        // becomes -1 instead of Integer.parseInt throwing.
                        return (int) Long.parseLong(hex, 16);
                    }
                }
            }
        } catch (Exception e) {
            log.debug("Falha ao ler DWORD [{}]: {}", name, e.getMessage());
        }
        return def;
    }

    /**
     * Lê um valor REG_SZ do Registry.
     *
     * <p>Exemplo de saída do {@code reg query}:</p>
     * <pre>
     *     LangSelection    REG_SZ    Por
     * </pre>
     * O último token é o valor string.
     */
    private String regReadString(String name, String def) {
        try {
            Process p = new ProcessBuilder("reg", "query", REG_PATH, "/v", name)
                    .redirectErrorStream(true)
                    .start();
            try (var br = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                String line;
                while ((line = br.readLine()) != null) {
                    line = line.trim();
                    if (line.toUpperCase().contains(name.toUpperCase())
                            && line.toUpperCase().contains("REG_SZ")) {
                        String[] parts = line.split("\\s+");
                        return parts[parts.length - 1];
                    }
                }
            }
        } catch (Exception e) {
            log.debug("Falha ao ler String [{}]: {}", name, e.getMessage());
        }
        return def;
    }

    /** @return {@code true} when reg.exe ran and exited with code 0 */
    private boolean exec(String... cmd) {
        try {
            // Blocks until reg.exe exits. A failure to start or an interrupt is logged, and only
            // setDepException acts on the result.
            return new ProcessBuilder(cmd)
                    .redirectErrorStream(true)
                    .start()
                    .waitFor() == 0;
        } catch (Exception e) {
            // cmd[1] is the reg subcommand, "add" or "delete".
            log.error("Falha ao executar reg.exe {}: {}", cmd[1], e.getMessage());
            return false;
        }
    }
}
