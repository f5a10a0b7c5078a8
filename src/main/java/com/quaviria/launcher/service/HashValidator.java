package com.quaviria.launcher.service;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * Calcula e confere o SHA-256 dos arquivos do jogo.
 *
 * <p>O hash sai em hexadecimal minúsculo, o mesmo texto que o ManifestGenerator grava no
 * manifest; quem compara ignora maiúsculas e minúsculas.</p>
 */
public final class HashValidator {

    private HashValidator() {}

    /** SHA-256 do arquivo em hexadecimal, lido em blocos de 64 KB. */
    public static String computeSHA256(File file) throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream in = Files.newInputStream(file.toPath())) {
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) != -1) {
                digest.update(buf, 0, n);
            }
        }
        return HexFormat.of().formatHex(digest.digest());
    }

    /** Indica se o SHA-256 do arquivo é o esperado. */
    public static boolean isValid(File file, String expectedHash) throws IOException, NoSuchAlgorithmException {
        return computeSHA256(file).equalsIgnoreCase(expectedHash);
    }
}
