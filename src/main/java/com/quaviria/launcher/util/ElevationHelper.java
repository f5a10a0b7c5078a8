package com.quaviria.launcher.util;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.nio.file.Path;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Verifica e relança o processo com privilégios de administrador (UAC).
 *
 * Estratégia: usa PowerShell para relançar via {@code Start-Process -Verb RunAs}.
 */
public final class ElevationHelper {

    private static final Logger log = LoggerFactory.getLogger(ElevationHelper.class);

    private ElevationHelper() {}

    // ─── Verificação de privilégios ──────────────────────────────────────────

    /**
     * Verifica se o processo está rodando com direitos de administrador local,
     * executando {@code net session} (comando que exige admin).
     *
     * @return {@code true} se rodando como admin (ou se não for Windows)
     */
    public static boolean isRunningAsAdmin() {
        if (!isWindows()) return true; // em Linux/macOS, ignora

        try {
            Process proc = new ProcessBuilder("net", "session")
                    .redirectErrorStream(true)
                    .start();
            // Drain the merged output before waitFor, or the child can block on a full pipe and
            // never exit.
            proc.getInputStream().transferTo(OutputStream.nullOutputStream());
            int exitCode = proc.waitFor();
            // net session retorna 0 quando executado como admin
            return exitCode == 0;
        } catch (Exception e) {
            log.warn("Não foi possível verificar privilégios de admin via 'net session': {}", e.getMessage());
            // Any failure to run the check counts as not elevated, so ensureElevated will attempt
            // a relaunch.
            return false;
        }
    }

    // ─── Relançamento elevado ────────────────────────────────────────────────

    /**
     * Se o processo não tiver privilégios de administrador no Windows, relança-o via UAC.
     * Nesse caso o processo atual é encerrado, mesmo que o relançamento falhe.
     */
    public static void ensureElevated() {
        if (!isWindows()) {
            log.debug("Não é Windows — verificação de elevação ignorada.");
            return;
        }

        if (isRunningAsAdmin()) {
            log.info("Processo rodando com privilégios de administrador.");
            return;
        }

        log.warn("Sem privilégios de administrador. Relançando com elevação UAC...");

        try {
            // start() returns once PowerShell is spawned, and the answer to the UAC prompt is
            // never observed, so the exit below runs in every case.
            relaunchAsAdmin();
        } catch (IOException e) {
            log.error("Falha ao relançar como admin: {}", e.getMessage());
            // The dialog blocks until it is dismissed, so the exit waits for the user.
            showElevationError();
        }

        // Encerra a instância atual
        System.exit(0);
    }

    // ─── Relançamento via PowerShell ─────────────────────────────────────────

    private static void relaunchAsAdmin() throws IOException {
        String javaExe = getJavaExecutable();
        String launcherPath = getLauncherPath();

        // Para o executável nativo (.exe)
        String command;
        // When the code source is a native .exe, it is relaunched directly with no JVM arguments.
        if (launcherPath.toLowerCase().endsWith(".exe")) {
            command = String.format(
                    "Start-Process -FilePath '%s' -Verb RunAs",
                    escapeSingleQuoted(launcherPath)
            );
        } else {
            // Para execução via java -jar ...
            String jvmArgs = ManagementFactory.getRuntimeMXBean().getInputArguments().stream()
                    .map(arg -> "\\\"" + arg + "\\\"").collect(Collectors.joining(" "));
            // The current JVM options are passed again before -jar. Each option and the jar path
            // are double-quoted inside the single-quoted argument list, as \" so that Windows'
            // argument parsing hands the quotes on to PowerShell instead of stripping them.
            command = String.format(
                    "Start-Process -FilePath '%s' -ArgumentList '%s -jar \\\"%s\\\"' -Verb RunAs",
                    escapeSingleQuoted(javaExe), escapeSingleQuoted(jvmArgs), escapeSingleQuoted(launcherPath)
            );
        }

        log.debug("Comando de elevação: powershell -Command \"{}\"", command);

        // Not waited on; the elevated instance runs independently of this process.
        new ProcessBuilder("powershell", "-NoProfile", "-Command", command)
                .inheritIO()
                .start();
    }

    // ─── Helpers ─────────────────────────────────────────────────────────────

    // Escapa apóstrofos para uso dentro de strings PowerShell entre aspas simples
    private static String escapeSingleQuoted(String value) {
        // Inside single quotes PowerShell treats only the apostrophe as special, so C:\it's\a.jar
        // becomes C:\it''s\a.jar.
        return value.replace("'", "''");
    }

    private static String getLauncherPath() {
        try {
            Path codePath = Path.of(
                    ElevationHelper.class.getProtectionDomain()
                            .getCodeSource()
                            .getLocation()
                            .toURI()
            );
            return codePath.toAbsolutePath().toString();
        } catch (Exception e) {
            throw new IllegalStateException("Não foi possível determinar o caminho do launcher.", e);
        }
    }

    private static String getJavaExecutable() {
        // javaw.exe rather than java.exe, so the relaunched JVM opens no console window.
        return Path.of(System.getProperty("java.home"), "bin", "javaw.exe")
                .toAbsolutePath()
                .toString();
    }

    private static boolean isWindows() {
        // A missing os.name falls back to an empty string and is treated as non-Windows.
        return System.getProperty("os.name", "").toLowerCase().contains("win");
    }

    private static void showElevationError() {
        // Exibe uma caixa de mensagem via PowerShell
        try {
            String script = "[System.Windows.Forms.MessageBox]::Show('O Orvalis Launcher precisa ser executado como Administrador.' + [char]10 + 'Por favor, clique com o botão direito no ícone e selecione \\\"Executar como administrador\\\".','Orvalis Launcher',[System.Windows.Forms.MessageBoxButtons]::OK,[System.Windows.Forms.MessageBoxIcon]::Error)";
            new ProcessBuilder("powershell", "-NoProfile", "-Command",
                    "Add-Type -AssemblyName System.Windows.Forms; " + script)
                    .start()
                    .waitFor();
        } catch (Exception ignored) {
        }
    }
}
