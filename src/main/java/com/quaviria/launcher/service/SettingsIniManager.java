package com.quaviria.launcher.service;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gerencia a leitura e escrita do Settings.ini do cliente do jogo.
 *
 * Preserva linhas originais que não foram modificadas.
 * Formato esperado (config do cliente):
 *
 *   [CLIENT]
 *   REVERSE_MODE         = 2
 *   POP_UP               = 0
 *   MAP_CARAVAN_SHOW     = 0
 *   DISABLE_DECOMPRESSION= 1
 */
public class SettingsIniManager {

    private static final Logger log = LoggerFactory.getLogger(SettingsIniManager.class);

    private final Path iniFile;

    /** section → (key → value) na ordem original. */
    private final Map<String, Map<String, String>> data = new LinkedHashMap<>();

    /** Linhas originais do arquivo, para preservar comentários e seções não tocadas. */
    private final List<String> originalLines = new ArrayList<>();

    /** Chaves alteradas por set(), como "seção]chave"; só as linhas delas são reescritas. */
    private final Set<String> changed = new HashSet<>();

    /**
     * Stays false when the file is absent, so save() builds a new file. It becomes true once
     * load() finds the file or writeFromScratch() runs.
     */
    private boolean fileExists = false;

    /** Set when load() found the file but could not read it; save() then leaves the file as it is. */
    private boolean unreadable = false;

    public SettingsIniManager(Path gameRoot) {
        this.iniFile = gameRoot.resolve("Settings.ini");
    }

    // ── API pública ──────────────────────────────────────────────────────────

    public void load() {
        // A missing file is not an error. The data stays empty, so every getter returns its
        // default.
        if (!Files.exists(iniFile)) {
            log.debug("Settings.ini não encontrado em: {}", iniFile);
            return;
        }
        fileExists = true;
        try {
            // Read errors are logged and mark the file unreadable, so save() refuses to rebuild it
            // from the empty data and lose its contents.
            List<String> lines = Files.readAllLines(iniFile, StandardCharsets.UTF_8);
            originalLines.clear();
            originalLines.addAll(lines);
            parseLines(lines);
            log.info("Settings.ini carregado: {}", iniFile);
        } catch (Exception e) {
            unreadable = true;
            log.warn("Falha ao ler Settings.ini: {}", e.getMessage());
        }
    }

    /**
     * Section and key are matched exactly and case-sensitively, as trimmed by parseLines.
     */
    public String get(String section, String key, String defaultVal) {
        Map<String, String> sec = data.get(section);
        if (sec == null) return defaultVal;
        String v = sec.get(key);
        return v != null ? v : defaultVal;
    }

    public int getInt(String section, String key, int defaultVal) {
        try {
            // A missing key goes through its own default as a string. A value that is not a
            // number, such as "abc", also falls back to defaultVal.
            return Integer.parseInt(get(section, key, String.valueOf(defaultVal)));
        } catch (NumberFormatException e) {
            return defaultVal;
        }
    }

    public boolean getBool(String section, String key, boolean def) {
        // Any nonzero number counts as true, so "2" is true. Text that is not a number yields def.
        return getInt(section, key, def ? 1 : 0) != 0;
    }

    public void set(String section, String key, String value) {
        // Creates the section on first use. New keys keep insertion order, and save() appends them
        // in that order.
        data.computeIfAbsent(section, k -> new LinkedHashMap<>()).put(key, value);
        changed.add(section + "]" + key);
    }

    public void setInt(String section, String key, int value) {
        set(section, key, String.valueOf(value));
    }

    public void setBool(String section, String key, boolean value) {
        setInt(section, key, value ? 1 : 0);
    }

    /**
     * Salva o Settings.ini preservando linhas não modificadas.
     * Entradas novas (sem linha original) são adicionadas ao final de sua seção.
     *
     * @throws IllegalStateException se o arquivo não puder ser gravado, ou não pôde ser lido
     */
    public void save() {
        try {
            if (unreadable) throw new IOException("o arquivo não pôde ser lido e não foi sobrescrito");
            Files.createDirectories(iniFile.getParent());

            // With no original lines there is nothing to preserve, so the file is rebuilt from the
            // data.
            if (!fileExists || originalLines.isEmpty()) {
                writeFromScratch();
                return;
            }

            List<String> result = new ArrayList<>();
            String currentSection = null;
            // tracks which key=value pairs have been written
            Map<String, Set<String>> written = new HashMap<>();

            for (String line : originalLines) {
                String trimmed = line.trim();

                // Header detection must match parseLines so the same sections line up. Text after
                // ']' is ignored.
                if (trimmed.startsWith("[") && trimmed.contains("]")) {
                    currentSection = trimmed.substring(1, trimmed.indexOf("]"));
                    written.computeIfAbsent(currentSection, k -> new HashSet<>());
                    result.add(line);
                    continue;
                }

                // Comments and lines before the first header are copied verbatim. Only the first
                // '=' splits key from value.
                if (currentSection != null && !trimmed.startsWith(";")
                        && !trimmed.startsWith("#") && trimmed.contains("=")) {

                    int eqIdx = trimmed.indexOf("=");
                    String rawKey = trimmed.substring(0, eqIdx).trim();
                    Map<String, String> sec = data.get(currentSection);

                    if (sec != null && sec.containsKey(rawKey)) {
                        written.computeIfAbsent(currentSection, k -> new HashSet<>()).add(rawKey);
                        // A key that was not set keeps its line as it is, quotes and comment included.
                        if (!changed.contains(currentSection + "]" + rawKey)) {
                            result.add(line);
                            continue;
                        }
                        String newVal = sec.get(rawKey);
                        // Reescreve a linha preservando o recuo inicial (espaços/tabs)
                        int keyStart = 0;
                        while (keyStart < line.length() && Character.isWhitespace(line.charAt(keyStart))) keyStart++;
                        String indent = line.substring(0, keyStart);
                        // The padding before '=' is dropped. With new value 3, "REVERSE_MODE
                        // = 2" becomes "REVERSE_MODE= 3". A key repeated in a section gets the
                        // same value on every line.
                        result.add(indent + rawKey + "= " + newVal);
                        continue;
                    }
                }

                result.add(line);
            }

            // Acrescenta chaves novas dentro de suas seções
            for (Map.Entry<String, Map<String, String>> sec : data.entrySet()) {
                // Holds the keys already rewritten in place. Every other key in data is inserted
                // as a new line.
                Set<String> done = written.getOrDefault(sec.getKey(), Set.of());
                for (Map.Entry<String, String> kv : sec.getValue().entrySet()) {
                    if (!done.contains(kv.getKey())) {
                        // Each call rescans the result. Several new keys of one section land in
                        // map order, each just before the next header.
                        insertBeforeSection(result, sec.getKey(), kv.getKey() + "= " + kv.getValue());
                    }
                }
            }

            // Write failures are logged and thrown to the caller.
            Files.write(iniFile, result, StandardCharsets.UTF_8);
            log.info("Settings.ini salvo: {}", iniFile);

        } catch (Exception e) {
            log.error("Falha ao salvar Settings.ini: {}", e.getMessage());
            throw new IllegalStateException("Falha ao salvar Settings.ini: " + e.getMessage(), e);
        }
    }

    // ── Parsing ──────────────────────────────────────────────────────────────

    private void parseLines(List<String> lines) {
        String currentSection = null;

        for (String line : lines) {
            String trimmed = line.trim();
            if (trimmed.isEmpty() || trimmed.startsWith(";") || trimmed.startsWith("#")) continue;

            if (trimmed.startsWith("[") && trimmed.contains("]")) {
                currentSection = trimmed.substring(1, trimmed.indexOf("]"));
                data.computeIfAbsent(currentSection, k -> new LinkedHashMap<>());
                continue;
            }

            if (currentSection != null && trimmed.contains("=")) {
                int eqIdx = trimmed.indexOf("=");
                String key = trimmed.substring(0, eqIdx).trim();
                String val = trimmed.substring(eqIdx + 1).trim();

                // A ';' anywhere starts a comment, quotes included. So "a;b" in quotes is cut to
                // "a and keeps its opening quote.
                int cmtIdx = val.indexOf(';');
                if (cmtIdx >= 0) val = val.substring(0, cmtIdx).trim();

                // Quotes are stripped only when both ends are '"'. A lone '"' stays as it is.
                if (val.length() >= 2 && val.charAt(0) == '"' && val.charAt(val.length() - 1) == '"')
                    val = val.substring(1, val.length() - 1);

                // A repeated key overwrites the earlier one, so the last occurrence wins. Keys
                // before any header are ignored.
                data.get(currentSection).put(key, val);
            }
        }
    }

    // ── Escrita do zero ───────────────────────────────────────────────────────

    private void writeFromScratch() throws IOException {
        // Sections and keys are written in insertion order, with a blank line after each section
        // and "\n" line endings on every platform.
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Map<String, String>> sec : data.entrySet()) {
            sb.append("[").append(sec.getKey()).append("]\n");
            for (Map.Entry<String, String> kv : sec.getValue().entrySet())
                sb.append(kv.getKey()).append("= ").append(kv.getValue()).append("\n");
            sb.append("\n");
        }
        Files.writeString(iniFile, sb.toString(), StandardCharsets.UTF_8);
        // originalLines stays empty, so later saves on this instance also rebuild the whole file.
        fileExists = true;
    }

    /**
     * Inserts newLine just before the header that follows targetSection, after that section's
     * trailing blanks or comments. If the section is last, the line goes at the end. If the header
     * is not found, a new section is appended with a trailing blank line.
     */
    private void insertBeforeSection(List<String> lines, String targetSection, String newLine) {
        boolean inTarget = false;
        for (int i = 0; i < lines.size(); i++) {
            String t = lines.get(i).trim();
            // Text after ']' is ignored, as in parseLines.
            if (t.startsWith("[" + targetSection + "]")) { inTarget = true; continue; }
            // Any trimmed line starting with '[' ends the target section.
            if (inTarget && t.startsWith("[")) {
                lines.add(i, newLine);
                return;
            }
        }
        if (inTarget) lines.add(newLine);
        else {
            lines.add("[" + targetSection + "]");
            lines.add(newLine);
            lines.add("");
        }
    }
}
