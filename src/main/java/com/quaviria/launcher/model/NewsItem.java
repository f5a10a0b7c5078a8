package com.quaviria.launcher.model;

/**
 * Representa uma notícia do feed do launcher.
 */
public record NewsItem(
        String date,
        String type,
        String title,
        String description,
        String imageUrl,   // pode ser null
        String link        // URL de destino ao clicar no card — pode ser null
) {
    /** Construtor compacto que garante valores padrão para campos nulos. */
    public NewsItem {
        // Null values are replaced before the fields are assigned, so these four accessors never
        // return null. Empty strings are kept as given.
        if (date        == null) date        = "";
        if (type        == null) type        = "AVISO";
        if (title       == null) title       = "(sem título)";
        if (description == null) description = "";
        // link e imageUrl podem ser null — são opcionais
    }
}
