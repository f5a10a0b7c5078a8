package com.quaviria.launcher.service;

import com.google.gson.Gson;
import com.quaviria.launcher.model.FileEntry;
import com.quaviria.launcher.model.Manifest;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Busca o manifest remoto, compara hashes SHA-256 com os arquivos locais
 * e retorna a lista de arquivos que precisam ser baixados ou atualizados.
 *
 * A verificação de hashes usa Virtual Threads, verificando os arquivos
 * do catálogo em paralelo.
 */
public class UpdateManager {

    private static final Logger log = LoggerFactory.getLogger(UpdateManager.class);

    /**
     * Shared by all requests. The 10 s connect limit is separate from the 15 s per-request limit.
     * NORMAL redirects are followed, except from HTTPS to HTTP.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    private final String manifestUrl;
    private final Path gameRoot;

    /**
     * @param manifestUrl URL completa para o manifest.json
     * @param gameRoot    pasta raiz do jogo no cliente
     */
    public UpdateManager(String manifestUrl, Path gameRoot) {
        this.manifestUrl = manifestUrl;
        this.gameRoot = gameRoot;
    }

    /**
     * Baixa e parseia o manifest remoto via HTTP ou HTTPS.
     *
     * @return manifest parseado
     * @throws IOException          se a requisição falhar ou responder com status não-200
     * @throws InterruptedException se a thread for interrompida durante a espera
     */
    public Manifest fetchManifest() throws IOException, InterruptedException {
        // Only absolute http or https URLs pass. A null URL is rejected before URI.create.
        if (manifestUrl == null || (!manifestUrl.startsWith("http://") && !manifestUrl.startsWith("https://"))) {
            throw new IOException("URL do manifest inválida ou não segura: " + manifestUrl);
        }

        log.info("Buscando manifest: {}", manifestUrl);

        HttpRequest req = HttpRequest.newBuilder()
                .uri(URI.create(manifestUrl))
                .timeout(Duration.ofSeconds(15))
                .GET()
                .build();

        HttpResponse<String> resp = HTTP.send(req, HttpResponse.BodyHandlers.ofString());
        // Any status other than 200 fails, including other 2xx codes.
        if (resp.statusCode() != 200) {
            throw new IOException("Manifest retornou HTTP " + resp.statusCode() + " (URL: " + manifestUrl + ")");
        }

        Manifest manifest = new Gson().fromJson(resp.body(), Manifest.class);
        log.info("Manifest recebido: {} arquivo(s), baseUrl={}",
                manifest.getFiles().size(), manifest.getBaseUrl());
        return manifest;
    }

    /**
     * Verifica cada arquivo do manifest em paralelo via Virtual Threads.
     *
     * Um arquivo é considerado desatualizado se:
     * - não existe em disco, OU
     * - seu hash SHA-256 local difere do declarado no manifest.
     *
     * @param manifest manifest parseado
     * @return subconjunto de arquivos que precisam ser baixados
     */
    public List<FileEntry> findOutdated(Manifest manifest) {
        List<FileEntry> files = manifest.getFiles();
        int total = files.size();
        // Synchronized because many virtual threads add entries at once. The order is restored
        // after all checks finish.
        List<FileEntry> outdated = Collections.synchronizedList(new ArrayList<>());
        AtomicInteger checked = new AtomicInteger(0);

        try (ExecutorService executor = Executors.newVirtualThreadPerTaskExecutor()) {
            List<Future<?>> futures = new ArrayList<>(total);

            for (FileEntry entry : files) {
                futures.add(executor.submit(() -> {
                    Path localFile = resolveInGameRoot(entry.getPath());
                    boolean needsUpdate;

                    // A path that escapes the game folder, or resolves to the folder itself, is
                    // skipped and never downloaded.
                    if (localFile == null) {
                        log.warn("Caminho fora da pasta do jogo ignorado: {}", entry.getPath());
                        needsUpdate = false;
                    } else if (!Files.exists(localFile)) {
                        log.debug("Ausente: {}", entry.getPath());
                        needsUpdate = true;
                    } else {
                        try {
                            String localHash = HashValidator.computeSHA256(localFile.toFile());
                            // The comparison ignores case, so the manifest may use upper- or
                            // lower-case hex.
                            needsUpdate = !localHash.equalsIgnoreCase(entry.getHash());
                            if (needsUpdate) {
                                log.debug("Desatualizado: {}", entry.getPath());
                            }
                        } catch (Exception hashEx) {
                            log.warn("Hash falhou para {}: {} — marcando para download",
                                    entry.getPath(), hashEx.getMessage());
                            needsUpdate = true;
                        }
                    }

                    if (needsUpdate) {
                        outdated.add(entry);
                    }

                    int done = checked.incrementAndGet();
                    // Logs every 50 checks and at the end. With 120 files it logs 50, 100 and 120.
                    if (done % 50 == 0 || done == total) {
                        log.info("Verificando... {}/{}", done, total);
                    }
                }));
            }

            // Surfaces task errors. On interrupt the flag is restored and waiting stops. Closing
            // the executor still waits for submitted tasks.
            for (Future<?> f : futures) {
                try {
                    f.get();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                } catch (ExecutionException e) {
                    log.error("Erro na verificação: {}", e.getCause().getMessage());
                }
            }
        }

        // Maps each path to its manifest index so the result follows manifest order. With
        // duplicate paths the last index wins.
        Map<String, Integer> order = new HashMap<>();
        for (int i = 0; i < files.size(); i++) {
            order.put(files.get(i).getPath(), i);
        }
        outdated.sort(Comparator.comparingInt(item ->
                order.getOrDefault(item.getPath(), Integer.MAX_VALUE)));

        log.info("Verificação concluída: {}/{} arquivo(s) precisam de atualização",
                outdated.size(), total);
        return outdated;
    }

    /**
     * Resolve um caminho relativo do manifest dentro da pasta raiz do jogo.
     *
     * @return caminho resolvido, ou null se apontar para fora da pasta raiz
     */
    private Path resolveInGameRoot(String relativePath) {
        // normalize() resolves "..", so "../x" lands outside and yields null, while "Data/../x"
        // stays inside. An absolute path is accepted only if it lies under the root.
        Path root = gameRoot.toAbsolutePath().normalize();
        Path resolved = root.resolve(relativePath.replace("/", File.separator)).normalize();
        return resolved.startsWith(root) && !resolved.equals(root) ? resolved : null;
    }
}
