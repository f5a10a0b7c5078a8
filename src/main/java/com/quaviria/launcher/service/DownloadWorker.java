package com.quaviria.launcher.service;

import com.quaviria.launcher.model.FileEntry;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Baixa os arquivos de jogo indicados pelo manifesto para o diretório local.
 *
 * <h3>Segurança</h3>
 * <ul>
 *   <li>Path traversal bloqueado: caminhos com {@code ..}, {@code \0} ou
 *       começando com {@code /} ou letra de drive ({@code C:}) são rejeitados.</li>
 *   <li>Integridade verificada por SHA-256 de cada arquivo individualmente.</li>
 * </ul>
 *
 * <p>Usa {@link HttpURLConnection}. URLs com espaço no caminho são codificadas
 * como {@code %20} antes da conexão.</p>
 */
public class DownloadWorker {

    private static final Logger log = LoggerFactory.getLogger(DownloadWorker.class);

    private final String baseUrl;
    private final List<FileEntry> toDownload;
    private final Path gameRoot;
    private final DownloadListener listener;
    private final AtomicBoolean cancelled = new AtomicBoolean(false);

    /**
     * @param baseUrl    URL base dos arquivos
     * @param toDownload lista de arquivos a baixar
     * @param gameRoot   diretório de destino local
     * @param listener   callback de progresso
     */
    public DownloadWorker(String baseUrl, List<FileEntry> toDownload,
                          Path gameRoot, DownloadListener listener) {
        this.baseUrl = baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
        this.toDownload = toDownload;
        this.gameRoot = gameRoot;
        this.listener = listener;
    }

    /**
     * Inicia o download em uma thread virtual nomeada "download-worker".
     * Eventos de progresso e erro são reportados via {@link DownloadListener}.
     */
    public void execute() {
        // Each call starts a new thread over the same list. All listener callbacks arrive on that
        // thread.
        Thread.ofVirtual().name("download-worker").start(this::run);
    }

    /**
     * Solicita cancelamento do download em andamento.
     * O worker interrompe o arquivo atual no próximo bloco lido.
     */
    public void cancel() {
        // The flag is never cleared, so a cancelled instance stays cancelled.
        cancelled.set(true);
    }

    // ── Loop principal ────────────────────────────────────────────────────────

    private void run() {
        try {
            // The overall total is the sum of getCompressedSize over all entries, the same
            // per-file size that downloadToFile reports against.
            long totalSize = toDownload.stream().mapToLong(FileEntry::getCompressedSize).sum();
            long totalDone = 0;
            Path selfUpdateSrc = null;
            Path selfUpdateTarget = null;

            for (FileEntry entry : toDownload) {
                // This is checked between files. A cancel during a transfer is caught inside
                // downloadToFile instead; both end in onError, never in onComplete.
                if (cancelled.get()) throw new InterruptedIOException("Download cancelado.");

                // Usa compressedName para baixar (ex: "Main.exe.zip") e compressedSize como esperado
                String downloadName = entry.isCompressed() ? entry.getCompressedName() : entry.getPath();
                String downloadUrl = encodeUrl(baseUrl + downloadName);
                long fileSize = entry.getCompressedSize();

                log.info("Baixando: {} ({})", downloadName, formatSize(fileSize));
                listener.onStatus("Baixando: " + fileName(downloadName));

                // 1 — Download para arquivo temporário (sem memória — suporta arquivos arbitrariamente grandes)
                Path tempDownload = Files.createTempFile("quaviria_dl_", ".tmp");
                try {
                    // Progress is reported under the manifest path, not under the archive name
                    // being fetched.
                    totalDone = downloadToFile(downloadUrl, tempDownload, entry.getPath(),
                            fileSize, totalDone, totalSize);

                    // 2 — Resolve destino e garante que a pasta existe
                    Path destFile = safeResolve(gameRoot, entry.getPath());
                    Files.createDirectories(destFile.getParent());

                    // 3 — Descompressão → verificação de hash → move
                    Path installed;
                    if (entry.isCompressed()) {
                        // Descomprime para um segundo temporário antes de mover ao destino
                        Path tempExtracted = Files.createTempFile("quaviria_ex_", ".tmp");
                        try {
                            decompress(tempDownload, tempExtracted, downloadName);
                            // The hash is checked on the extracted bytes, so the manifest hash
                            // describes the installed file, not the archive. Verification comes
                            // before the move, so a mismatch leaves the installed copy untouched.
                            verifyHash(tempExtracted, entry);
                            installed = moveOrDefer(tempExtracted, destFile);
                        } finally {
                            // After a successful move the temp file no longer exists and this is a
                            // no-op. On failure it removes the partial extraction.
                            Files.deleteIfExists(tempExtracted);
                        }
                    } else {
                        // Sem compressão: temp já é o arquivo final
                        verifyHash(tempDownload, entry);
                        installed = moveOrDefer(tempDownload, destFile);
                        if (installed.equals(destFile)) {
                            tempDownload = null; // já movido; nada a apagar no finally
                        }
                    }

                    // A different path means moveOrDefer wrote an "_update.exe" sibling because
                    // the target could not be replaced.
                    if (!installed.equals(destFile)) {
                        selfUpdateSrc = installed;
                        selfUpdateTarget = destFile;
                        log.info("Self-update pendente: {} → {}", installed.getFileName(), destFile.getFileName());
                    } else {
                        log.info("Instalado: {}", destFile.getFileName());
                    }
                } finally {
                    if (tempDownload != null) Files.deleteIfExists(tempDownload);
                }
            }

            if (selfUpdateSrc != null) {
                listener.onStatus("Preparando atualização do launcher...");
                // The script is written and started before onSelfUpdate, so it is already waiting
                // when the launcher exits. onComplete is not called in this case.
                writeSelfUpdateScript(selfUpdateSrc, selfUpdateTarget);
                listener.onSelfUpdate();
            } else {
                listener.onComplete();
            }

        } catch (Exception e) {
            // One level of cause is unwrapped so a wrapped exception reports the underlying
            // message. The message passed to onError can be null.
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            log.error("Erro no download: {}", cause.getMessage(), cause);
            listener.onError(cause.getMessage());
        }
    }

    // ── URL encoding ──────────────────────────────────────────────────────────

    /**
     * Codifica caracteres especiais (espaços, acentos, etc.) no caminho da URL
     * usando percent-encoding.
     *
     * <p>Exemplo:</p>
     * <pre>
     *   "https://cdn.example.com/music/Battlefield of Ashes.ogg"
     *   → "https://cdn.example.com/music/Battlefield%20of%20Ashes.ogg"
     * </pre>
     */
    private static String encodeUrl(String rawUrl) {
        try {
            URL url = new URL(rawUrl);
            // The multi-argument URI constructor percent-encodes characters that are illegal in
            // each part, and toASCIIString escapes non-ASCII characters as UTF-8: "a b.ogg"
            // becomes "a%20b.ogg". It always encodes '%', so an already-encoded "%20" in the path
            // becomes "%2520".
            URI uri = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(),
                    url.getPort(), url.getPath(), url.getQuery(), url.getRef());
            return uri.toASCIIString();
        } catch (Exception e) {
            // Fallback: substituição manual de espaços
            return rawUrl.replace(" ", "%20");
        }
    }

    // ── Descompressão ─────────────────────────────────────────────────────────

    /**
     * Extrai o arquivo de dados do archive para o destino.
     * Detecta o formato pelo nome do arquivo baixado:
     * <ul>
     *   <li>{@code .zip} → descompressão via java.util.zip (sem dep. extra)</li>
     *   <li>{@code .7z} → descompressão via commons-compress</li>
     *   <li>qualquer outra extensão → cópia direta</li>
     * </ul>
     *
     * @param src         arquivo baixado (ZIP ou 7Z)
     * @param dest        destino para o arquivo extraído
     * @param archiveName nome original do arquivo (para detectar o formato)
     */
    private static void decompress(Path src, Path dest, String archiveName) throws IOException {
        // The format comes from the downloaded name's extension, compared case-insensitively. An
        // unknown extension copies the bytes as they are, so the hash is checked against the raw
        // download.
        String lower = archiveName.toLowerCase();
        if (lower.endsWith(".zip")) {
            decompressZip(src, dest);
        } else if (lower.endsWith(".7z")) {
            decompress7z(src, dest);
        } else {
            // Extensão sem suporte de compressão — copia direto
            Files.copy(src, dest, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** Descompacta o primeiro arquivo de um ZIP usando java.util.zip (embutido no JDK). */
    private static void decompressZip(Path src, Path dest) throws IOException {
        try (ZipInputStream zis = new ZipInputStream(
                new BufferedInputStream(Files.newInputStream(src), 65536))) {
            ZipEntry entry;
            // Directory entries are skipped. The first file entry is written to dest whatever its
            // name, so no path from inside the archive is ever used.
            while ((entry = zis.getNextEntry()) != null) {
                if (!entry.isDirectory()) {
                    try (OutputStream out = new BufferedOutputStream(Files.newOutputStream(dest), 65536)) {
                        zis.transferTo(out);
                    }
                    zis.closeEntry();
                    return; // pega apenas o primeiro arquivo
                }
                zis.closeEntry();
            }
            // Reached only when the archive has no file entry.
            throw new IOException("Arquivo ZIP vazio ou inválido: " + src.getFileName());
        }
    }

    /** Descompacta o primeiro arquivo de um 7Z usando commons-compress. */
    private static void decompress7z(Path src, Path dest) throws IOException {
        try (SevenZFile archive = new SevenZFile(src.toFile())) {
            SevenZArchiveEntry entry;
            boolean extracted = false;
            while ((entry = archive.getNextEntry()) != null) {
                // Same rule as the ZIP path: the first non-directory entry is extracted and its
                // name is ignored.
                if (!entry.isDirectory()) {
                    try (InputStream is = archive.getInputStream(entry);
                         OutputStream out = new BufferedOutputStream(Files.newOutputStream(dest), 65536)) {
                        is.transferTo(out);
                    }
                    extracted = true;
                    break; // pega apenas o primeiro arquivo
                }
            }
            if (!extracted) {
                throw new IOException("Archive .7z vazio: " + src.getFileName());
            }
        }
    }

    // ── Instalação ────────────────────────────────────────────────────────────

    /**
     * Tenta mover {@code src} para {@code dest}.
     * Se a operação falhar com {@link FileSystemException} (ex: arquivo em execução),
     * salva com sufixo {@code _update.exe} no mesmo diretório.
     *
     * @return o caminho onde o arquivo foi efetivamente salvo
     */
    private static Path moveOrDefer(Path src, Path dest) throws IOException {
        try {
            // Any FileSystemException here, not only a locked file, sends the file to the sibling
            // name.
            Files.move(src, dest, StandardCopyOption.REPLACE_EXISTING);
            return dest;
        } catch (FileSystemException e) {
            // Arquivo em uso — salva ao lado com sufixo _update
            String base = dest.getFileName().toString().replaceFirst("(?i)\\.exe$", "");
            // A trailing ".exe" is stripped case-insensitively before the suffix is added:
            // "Launcher.EXE" becomes "Launcher_update.exe". A name without ".exe" keeps its
            // extension, e.g. "data.pak" becomes "data.pak_update.exe".
            Path updateDest = dest.resolveSibling(base + "_update.exe");
            log.warn("Arquivo em uso: {} → salvo como {}", dest.getFileName(), updateDest.getFileName());
            // If this move also fails, the IOException propagates to run and the download ends
            // with onError.
            Files.move(src, updateDest, StandardCopyOption.REPLACE_EXISTING);
            return updateDest;
        }
    }

    /**
     * Cria {@code quaviria_update.bat} no diretório de {@code newExe} e o executa minimizado.
     * O bat espera 3 s, tenta mover {@code newExe} sobre {@code currentExe} até conseguir,
     * inicia o novo executável e se apaga.
     */
    private static void writeSelfUpdateScript(Path newExe, Path currentExe) throws IOException {
        Path dir      = newExe.getParent();
        Path batFile  = dir.resolve("quaviria_update.bat");
        String pNew   = newExe.toAbsolutePath().toString();
        String pCur   = currentExe.toAbsolutePath().toString();

        // Lines end in CRLF for cmd. The script is UTF-8, so chcp 65001 switches cmd to that code
        // page before any path is read. The initial 3 s wait gives the launcher time to exit. The
        // retry loop then tries once per second until the old executable can be replaced. The last
        // line deletes the batch file itself; "(goto)" lets cmd do so without reporting a missing
        // script.
        String bat = "@echo off\r\n"
                + "chcp 65001 > nul\r\n"
                + "timeout /t 3 /nobreak > nul\r\n"
                + ":retry\r\n"
                + "move /y \"" + pNew + "\" \"" + pCur + "\" > nul 2>&1\r\n"
                + "if errorlevel 1 ( timeout /t 1 /nobreak > nul & goto :retry )\r\n"
                + "start \"\" \"" + pCur + "\"\r\n"
                + "(goto) 2>nul & del \"%~f0\"\r\n";

        Files.writeString(batFile, bat, StandardCharsets.UTF_8);
        log.info("Script de auto-update gravado: {}", batFile);

        // The empty "" is the window-title argument of start. Without it, the quoted script path
        // would be taken as the title.
        new ProcessBuilder("cmd.exe", "/c", "start", "/min", "", batFile.toAbsolutePath().toString())
                .directory(dir.toFile())
                .start();
    }

    // ── Download com HttpURLConnection ────────────────────────────────────────

    /**
     * Baixa o conteúdo de {@code urlString} para o arquivo temporário {@code dest}.
     * Atualiza o listener a cada bloco lido (até 64 KB) com progresso e velocidade.
     *
     * @return o novo {@code totalDownloaded} acumulado após este arquivo
     */
    private long downloadToFile(String urlString, Path dest, String fileName,
                                long fileSize, long totalDownloadedStart,
                                long totalBytes) throws IOException {
        HttpURLConnection conn = (HttpURLConnection)
                URI.create(urlString).toURL().openConnection();
        // 10 s are allowed to connect and 60 s between reads. A stalled server raises
        // SocketTimeoutException.
        conn.setConnectTimeout(10_000);
        conn.setReadTimeout(60_000);
        conn.setRequestProperty("User-Agent", "QuaviriaLauncher/1.0");

        int status = conn.getResponseCode();
        // Any status other than 200 is an error, including 206 and other 2xx codes.
        if (status != HttpURLConnection.HTTP_OK) {
            conn.disconnect();
            throw new IOException("HTTP " + status + " ao baixar: " + urlString);
        }

        long totalDownloaded = totalDownloadedStart;
        long fileDownloaded = 0;
        long startMs = System.currentTimeMillis();

        try (InputStream in = new BufferedInputStream(conn.getInputStream(), 65536);
             OutputStream out = new BufferedOutputStream(Files.newOutputStream(dest), 65536)) {

            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) != -1) {
                // Checked only after a read returns, so at most one more block is read before
                // aborting. The partial temp file is deleted by the caller's finally.
                if (cancelled.get()) throw new InterruptedIOException("Download cancelado.");
                out.write(buf, 0, n);
                fileDownloaded += n;
                totalDownloaded += n;

                long elapsed = System.currentTimeMillis() - startMs;
                // This is the average speed since this file started, not a per-block value. It
                // stays zero for the first 100 ms so tiny intervals don't produce huge values.
                // Example: 5,242,880 bytes after 2,000 ms is 5120 KB / 2 s = 2560 KB/s.
                double speedKBps = elapsed > 100
                        ? (fileDownloaded / 1024.0) / (elapsed / 1000.0)
                        : 0.0;

                // Usa o tamanho esperado quando disponível, senão o acumulado
                long effectiveFileSize = fileSize > 0 ? fileSize : fileDownloaded;
                listener.onProgress(fileName, fileDownloaded, effectiveFileSize,
                        totalDownloaded, totalBytes, speedKBps);
            }
        } finally {
            conn.disconnect();
        }

        // The caller passes this back in as the starting total for the next file.
        return totalDownloaded;
    }

    // ── Verificação de integridade ────────────────────────────────────────────

    /**
     * Verifica o SHA-256 de {@code file} antes da instalação.
     * Lança IOException se o hash não corresponder ao esperado no manifesto.
     */
    private static void verifyHash(Path file, FileEntry entry) throws IOException {
        try {
            String actual = HashValidator.computeSHA256(file.toFile());
            // The comparison ignores case, so upper- or lower-case hex in the manifest both match.
            // A null manifest hash never matches and fails the file.
            if (!actual.equalsIgnoreCase(entry.getHash())) {
                throw new IOException(
                        "Hash inválido: \"" + entry.getPath() + "\"\n"
                                + "Esperado: " + entry.getHash() + "\n"
                                + "Obtido:   " + actual);
            }
        } catch (NoSuchAlgorithmException e) {
            throw new IOException("SHA-256 não disponível", e);
        }
    }

    // ── Segurança ─────────────────────────────────────────────────────────────

    /**
     * Resolve {@code relativePath} dentro de {@code base} e bloqueia path traversal.
     *
     * @throws IOException se o caminho for suspeito ou inválido
     */
    private static Path safeResolve(Path base, String relativePath) throws IOException {
        if (relativePath == null || relativePath.isBlank()) {
            throw new IOException("Caminho vazio no manifest.");
        }
        // Rejects any path containing two consecutive dots, even a name like "file..txt". Also
        // rejects NUL, a leading "/" and a drive-letter prefix.
        if (relativePath.contains("..") || relativePath.contains("\0")
                || relativePath.startsWith("/") || relativePath.matches("^[A-Za-z]:.*")) {
            throw new IOException("Caminho suspeito: " + relativePath);
        }
        // Manifest paths use "/" and are converted to the platform separator before resolving.
        Path resolved = base.resolve(relativePath.replace("/", File.separator)).normalize();
        // The prefix check compares whole path components and also catches forms the textual
        // checks don't list. With base "./client", normalize gives "client", and "data/x.bin"
        // resolves to "client/data/x.bin".
        if (!resolved.startsWith(base.normalize())) {
            throw new IOException("Path traversal detectado: " + relativePath);
        }
        return resolved;
    }

    // ── Utilitários ───────────────────────────────────────────────────────────

    /** Retorna o nome do arquivo a partir de um caminho relativo. */
    private static String fileName(String path) {
        // Either separator is accepted: "music/a b.ogg" gives "a b.ogg".
        int i = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
        return i >= 0 ? path.substring(i + 1) : path;
    }

    /** Formata um tamanho em bytes para exibição (B, KB, MB, GB). */
    private static String formatSize(long bytes) {
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1024 * 1024) return String.format("%.1f KB", bytes / 1024.0);
        // 1024³ = 1,073,741,824 still fits in an int. String.format uses the default locale, so
        // the decimal separator may be a comma. Example: 1,572,864 bytes gives "1.5 MB".
        if (bytes < 1024 * 1024 * 1024) return String.format("%.1f MB", bytes / (1024.0 * 1024));
        return String.format("%.2f GB", bytes / (1024.0 * 1024 * 1024));
    }
}
