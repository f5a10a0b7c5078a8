package com.quaviria.launcher.service;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Inicia o jogo e verifica a integridade do executável principal.
 *
 * <p>O executável resolvido aponta para o arquivo final instalado
 * (ex: {@code Main.exe}) dentro de {@code gameRoot}.</p>
 */
public class GameLauncher {

    private static final Logger log = LoggerFactory.getLogger(GameLauncher.class);

    private final Path gameRoot;
    private final String executableName;
    private final String launchArgs;

    /**
     * @param gameRoot       diretório raiz do jogo (ex: "./client")
     * @param executableName nome do executável (ex: "Main.exe")
     * @param launchArgs     argumentos de inicialização (ex: "connect /u{ip} /p{port}")
     */
    public GameLauncher(Path gameRoot, String executableName, String launchArgs) {
        this.gameRoot = gameRoot;
        this.executableName = executableName;
        this.launchArgs = launchArgs;
    }

    /**
     * Inicia o processo do jogo com os argumentos configurados.
     * O processo herda stdin/stdout/stderr do launcher.
     *
     * @throws FileNotFoundException se o executável não existir em {@code gameRoot}
     * @throws IOException           se houver falha ao iniciar o processo
     */
    public void launch() throws IOException {
        // Throws FileNotFoundException before any process is built.
        Path exePath = resolveExecutable();

        log.info("Iniciando: {} {}", exePath, launchArgs);

        ProcessBuilder pb = new ProcessBuilder();
        // The game runs with its own folder as working directory, so relative paths it opens
        // resolve there, not in the launcher's folder.
        pb.directory(exePath.getParent().toFile());

        // Constrói lista de comando: exe + argumentos de launchArgs
        List<String> cmd = pb.command();
        cmd.add(exePath.toAbsolutePath().toString());
        if (launchArgs != null && !launchArgs.isBlank()) {
            // Arguments are split on whitespace only and quotes are not honored, so no single
            // argument can contain a space. No placeholder such as {ip} is substituted here; the
            // string is used as given.
            for (String arg : launchArgs.trim().split("\\s+")) {
                cmd.add(arg);
            }
        }

        // Herda stdin/stdout/stderr do launcher
        pb.inheritIO();

        // Returns right after start without waiting for the game to exit.
        pb.start();
        log.info("Processo do jogo iniciado com PID desconhecido (ProcessBuilder não expõe na JVM 17-).");
    }

    /**
     * Verifica se o executável existe e, opcionalmente, o hash SHA-256.
     *
     * @param expectedHash SHA-256 esperado do executável; passar {@code null} ou {@code ""} para
     *                     pular a verificação de hash (apenas checa existência)
     * @return {@code true} se o executável está presente (e o hash bate, quando fornecido)
     */
    public boolean isExecutableValid(String expectedHash) {
        try {
            Path exePath = resolveExecutable();
            // A missing file makes resolveExecutable throw, so that case is caught below and
            // returns false after a warning.
            if (!Files.exists(exePath)) return false;
            if (expectedHash == null || expectedHash.isBlank()) return true;
            return HashValidator.isValid(exePath.toFile(), expectedHash);
        } catch (Exception e) {
            log.warn("Falha ao validar executável: {}", e.getMessage());
            return false;
        }
    }

    /**
     * Resolve e valida o caminho absoluto do executável.
     *
     * @throws FileNotFoundException se o executável não existir
     */
    public Path resolveExecutable() throws FileNotFoundException {
        // A relative gameRoot such as "./client" is made absolute against the JVM's current
        // directory. An absolute executableName replaces gameRoot entirely.
        Path exePath = gameRoot.resolve(executableName).toAbsolutePath();
        if (!Files.exists(exePath)) {
            throw new FileNotFoundException(
                    "Executável não encontrado: " + exePath
                            + "\nVerifique se o gameRoot está configurado corretamente."
            );
        }
        return exePath;
    }

    public String getExecutableName() {
        return executableName;
    }

    public String getLaunchArgs() {
        return launchArgs;
    }

    public Path getGameRoot() {
        return gameRoot;
    }
}
