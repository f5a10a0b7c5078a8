package com.quaviria.launcher.service;

import com.google.gson.Gson;
import com.quaviria.launcher.model.LicenseData;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lê a licença criptografada (.wdl) da pasta do launcher.
 *
 * <p>O primeiro arquivo .wdl encontrado na pasta é usado;
 * o nome do arquivo não importa.</p>
 *
 * <p>Resolução do diretório:</p>
 * <ol>
 *   <li>Pasta do code source da aplicação</li>
 *   <li>Caso contrário → diretório atual de trabalho</li>
 * </ol>
 */
public class LicenseReader {

    private static final Logger log = LoggerFactory.getLogger(LicenseReader.class);
    private static final Gson   GSON = new Gson();

    /**
     * Procura o primeiro .wdl na pasta do launcher e retorna os dados.
     * Retorna {@code null} se nenhum .wdl for encontrado ou se não for possível lê-lo.
     *
     * @throws SecurityException se a licença estiver adulterada ou expirada
     */
    public LicenseData readFromLauncherDir() {
        Path dir = resolveLauncherDir();
        log.info("Buscando licença .wdl em: {}", dir);
        // Files.list gives no guaranteed order, so which file counts as first is undefined when
        // several .wdl files exist.
        try (Stream<Path> stream = Files.list(dir)) {
            // readFile's SecurityException (tampered or expired licence) passes to the caller;
            // any other failure is caught below and gives null.
            return stream
                    .filter(p -> p.toString().toLowerCase().endsWith(".wdl"))
                    .findFirst()
                    .map(this::readFile)
                    .orElse(null);
        } catch (SecurityException e) {
            throw e;
        } catch (Exception e) {
            log.warn("Erro ao buscar arquivo .wdl: {}", e.getMessage());
            return null;
        }
    }

    /**
     * Descriptografa e retorna os dados da licença do arquivo indicado.
     *
     * @param wdlPath caminho completo do arquivo .wdl
     * @return dados da licença
     * @throws SecurityException se o HMAC não bater (arquivo adulterado) ou a licença estiver expirada
     * @throws RuntimeException  para outros erros (arquivo corrompido, JSON inválido)
     */
    public LicenseData readFile(Path wdlPath) {
        try {
            // The file content goes to decrypt as is, with no trimming.
            String blob = Files.readString(wdlPath);
            String json = LicenseCrypto.decrypt(blob);
            LicenseData data = GSON.fromJson(json, LicenseData.class);
            if (!data.isValid()) {
                throw new SecurityException(
                    "Licença expirada em: " + data.getExpiresAt() +
                    ". Entre em contato com a Quaviria para renovar."
                );
            }
            log.info("Licença válida: {} | exe={} | expira={}",
                data.getClientName(), data.getExecutableName(), data.getExpiresAt());
            return data;
        } catch (SecurityException e) {
            // Rethrown here so the generic catch below cannot wrap it in a RuntimeException.
            throw e;  // repassar sem encapsular
        } catch (Exception e) {
            log.error("Falha ao ler licença {}: {}", wdlPath.getFileName(), e.getMessage());
            throw new RuntimeException("Não foi possível ler a licença: " + e.getMessage(), e);
        }
    }

    // ── Helpers públicos ─────────────────────────────────────────────────

    /**
     * Retorna a pasta onde o launcher está localizado, a partir do code source.
     * Se não for possível, cai no diretório atual de trabalho.
     */
    public static Path resolveLauncherDir() {
        try {
            // The location is the application jar when packaged and the classes folder when run
            // from an IDE. toURI decodes escaped characters such as spaces.
            Path codePath = Path.of(LicenseReader.class
                    .getProtectionDomain()
                    .getCodeSource()
                    .getLocation()
                    .toURI());
            // codePath é o arquivo da aplicação (ou pasta de classes ao rodar na IDE)
            Path dir = Files.isDirectory(codePath) ? codePath : codePath.getParent();
            // Reached only if the code source is missing, is not a file URI, or has no parent
            // folder.
            if (dir != null && Files.isDirectory(dir)) return dir.toAbsolutePath();
        } catch (Exception ignored) { }
        // Fallback: diretório de trabalho
        return Path.of("").toAbsolutePath();
    }
}
