package com.quaviria.launcher.tools;

import com.google.gson.GsonBuilder;
import com.quaviria.launcher.service.HashValidator;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gera o manifest.json e os arquivos de update.
 *
 * Uso:
 *   ManifestGenerator --source ./client --output ./updates --baseUrl http://cdn/updates/
 *   ManifestGenerator --source ./client --output ./updates --baseUrl http://cdn/updates/ --no-compress
 *
 * Estrutura de saída:
 *   updates/manifest.json            ← catálogo completo
 *   updates/Data/Local/file.bin.zip  ← versão comprimida (padrão)
 *   updates/file.bin                 ← cópia direta (se --no-compress)
 */
public class ManifestGenerator {

    private static final Logger log = LoggerFactory.getLogger(ManifestGenerator.class);

    private final Path sourceDir;
    private final Path outputDir;
    private final String baseUrl;
    private final boolean compress;
    private final int threads;

    /**
     * Field names become the manifest JSON keys. When uncompressed, compressedSize equals size, so
     * both totals stay comparable.
     */
    record FileEntry(
            String path,
            String hash,
            long size,
            boolean compressed,
            String compressedName,
            long compressedSize
    ) {}

    record ManifestModel(String baseUrl, List<FileEntry> files) {}

    public ManifestGenerator(Path sourceDir, Path outputDir, String baseUrl,
                             boolean compress, int threads) {
        this.sourceDir = sourceDir.toAbsolutePath().normalize();
        this.outputDir = outputDir.toAbsolutePath().normalize();
        this.baseUrl = baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
        this.compress = compress;
        this.threads = threads;
    }

    /**
     * Gera o manifesto completo e os arquivos de update.
     *
     * @throws Exception se houver erro de I/O ou de compressão
     */
    public void generate() throws Exception {
        Files.createDirectories(outputDir);

        log.info("Escaneando: {}", sourceDir);
        List<Path> allFiles = scanFiles(sourceDir);
        log.info("Total de arquivos encontrados: {}", allFiles.size());

        // Synchronized because pool threads add entries concurrently. The list is sorted after all
        // tasks finish.
        List<FileEntry> entries = Collections.synchronizedList(new ArrayList<>());
        AtomicInteger done = new AtomicInteger(0);
        int total = allFiles.size();

        try (ExecutorService executor = Executors.newFixedThreadPool(threads)) {
            List<Future<?>> futures = new ArrayList<>(total);
            for (Path file : allFiles) {
                futures.add(executor.submit(() -> {
                    try {
                        FileEntry entry = processFile(file);
                        entries.add(entry);
                        int n = done.incrementAndGet();
                        if (n % 10 == 0 || n == total)
                            log.info("[{}/{}] {}", n, total, entry.path());
                    } catch (Exception e) {
                        log.error("Erro ao processar {}: {}", file, e.getMessage());
                        // Thrown on through f.get() below, so no manifest leaves this file out.
                        throw new IllegalStateException(
                                "Erro ao processar " + file + ": " + e.getMessage(), e);
                    }
                }));
            }
            // Waits for every task so the list is complete before sorting and writing. A task that
            // failed throws ExecutionException here and generate() ends without a manifest.
            for (Future<?> f : futures) f.get();
        }

        // Ordena por path para manter manifest determinístico
        entries.sort(Comparator.comparing(FileEntry::path));

        ManifestModel model = new ManifestModel(baseUrl, entries);
        String json = new GsonBuilder().setPrettyPrinting().create().toJson(model);
        Path manifestFile = outputDir.resolve("manifest.json");
        // Overwrites any previous manifest.json in outputDir.
        Files.writeString(manifestFile, json);

        long totalOriginal = entries.stream().mapToLong(FileEntry::size).sum();
        long totalCompressed = entries.stream().mapToLong(FileEntry::compressedSize).sum();
        // Percent saved. Example: 1000 bytes original and 250 compressed gives 75.0%. An empty
        // catalog gives 0 instead of dividing by zero, and --no-compress always gives 0%.
        double ratio = totalOriginal > 0 ? (1.0 - (double)totalCompressed / totalOriginal) * 100 : 0;

        log.info("=== Manifesto gerado: {} ===", manifestFile);
        log.info("  Arquivos  : {}", entries.size());
        log.info("  Original  : {}", formatSize(totalOriginal));
        log.info("  Comprimido: {} ({} menor)",
                formatSize(totalCompressed), String.format("%.1f%%", ratio));
    }

    /**
     * Calcula o entry de um único arquivo: hash SHA-256, arquivo ZIP (se configurado).
     *
     * @param file arquivo a processar
     * @return FileEntry com metadados do arquivo
     * @throws Exception se houver erro de I/O
     */
    private FileEntry processFile(Path file) throws Exception {
        // Manifest paths always use '/', whatever the platform. On Windows "Data\Local\a.bin"
        // becomes "Data/Local/a.bin".
        String relativePath = sourceDir.relativize(file).toString().replace(File.separator, "/");
        String hash = HashValidator.computeSHA256(file.toFile());
        long size = Files.size(file);

        if (!compress) {
            // Copia arquivo como está para a pasta de saída
            Path dest = outputDir.resolve(relativePath.replace("/", File.separator));
            // getParent is not null because dest lies at least one level below outputDir.
            Files.createDirectories(dest.getParent());
            Files.copy(file, dest, StandardCopyOption.REPLACE_EXISTING);
            return new FileEntry(relativePath, hash, size, false, null, size);
        } else {
            // Comprime e salva como <path>.zip
            String zipRelPath = relativePath + ".zip";
            Path zipDest = outputDir.resolve(zipRelPath.replace("/", File.separator));
            Files.createDirectories(zipDest.getParent());

            // The ZIP entry holds only the file name, not its folders.
            compressToZip(file, zipDest, file.getFileName().toString());

            long compressedSize = Files.size(zipDest);
            return new FileEntry(relativePath, hash, size, true, zipRelPath, compressedSize);
        }
    }

    /**
     * Comprime um único arquivo em um stream ZIP.
     *
     * @param source    arquivo de origem
     * @param dest      arquivo ZIP de destino
     * @param entryName nome da entrada ZIP (usualmente o nome do arquivo)
     * @throws IOException se houver erro de leitura/escrita
     */
    private static void compressToZip(Path source, Path dest, String entryName) throws IOException {
        // One entry per archive, with 64 KiB buffers on both streams.
        try (OutputStream fos = new BufferedOutputStream(Files.newOutputStream(dest), 65536);
             ZipOutputStream zos = new ZipOutputStream(fos)) {
            zos.setLevel(Deflater.BEST_COMPRESSION);
            ZipEntry entry = new ZipEntry(entryName);
            zos.putNextEntry(entry);
            try (InputStream is = new BufferedInputStream(Files.newInputStream(source), 65536)) {
                is.transferTo(zos);
            }
            zos.closeEntry();
        }
    }

    /**
     * Varre recursivamente o diretório raiz e retorna todos os arquivos,
     * excluindo manifest.json e arquivos .zip.
     *
     * @param root diretório raiz a varrer
     * @return lista de caminhos dos arquivos encontrados
     * @throws IOException se houver erro de visitor
     */
    private static List<Path> scanFiles(Path root) throws IOException {
        List<Path> files = new ArrayList<>();
        Files.walkFileTree(root, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                // Names are lowercased first, so "Manifest.JSON" and "x.ZIP" are excluded at any
                // depth.
                String name = file.getFileName().toString().toLowerCase();
                if (!name.equals("manifest.json") && !name.endsWith(".zip")) {
                    files.add(file);
                }
                return FileVisitResult.CONTINUE;
            }
        });
        return files;
    }

    /**
     * Ponto de entrada via linha de comando.
     * Exibe uso incorreto e sai com código 1 se parâmetros obrigatórios faltarem.
     *
     * @param args argumentos: --source, --output, --baseUrl, --no-compress, --threads
     * @throws Exception se houver erro durante a geração
     */
    public static void main(String[] args) throws Exception {
        Map<String, String> params = new LinkedHashMap<>();

        // Arguments are read as name/value pairs from index 0; --no-compress takes no value and is
        // skipped wherever it stands. A trailing unpaired argument is not stored.
        for (int i = 0; i < args.length - 1; i += 2) {
            if (args[i].equals("--no-compress")) { i--; continue; }
            params.put(args[i], args[i + 1]);
        }

        String source = params.get("--source");
        String output = params.get("--output");
        String baseUrl = params.get("--baseUrl");
        // Matched anywhere in args, independent of the pairing above.
        boolean noComp = Arrays.asList(args).contains("--no-compress");
        // Defaults to the CPU count. A value that is not a number throws NumberFormatException.
        int threads = Integer.parseInt(params.getOrDefault("--threads",
                String.valueOf(Runtime.getRuntime().availableProcessors())));

        // Exits with code 1 before any directory is created.
        if (source == null || output == null || baseUrl == null) {
            System.err.println("Uso: ManifestGenerator --source <pasta> --output <pasta> --baseUrl <url>");
            System.exit(1);
        }

        new ManifestGenerator(Path.of(source), Path.of(output), baseUrl, !noComp, threads).generate();
    }

    /**
     * Formata bytes como string legível (B, KB, MB, GB).
     *
     * @param bytes tamanho em bytes
     * @return string formatada (ex: "1.5 MB")
     */
    private static String formatSize(long bytes) {
        // Uses 1024-based units. 1572864 bytes gives "1.5 MB", with the decimal separator taken
        // from the default locale.
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1048576) return String.format("%.1f KB", bytes / 1024.0);
        if (bytes < 1073741824) return String.format("%.1f MB", bytes / 1048576.0);
        return String.format("%.2f GB", bytes / 1073741824.0);
    }
}
