package com.quaviria.launcher.model;

public class FileEntry {

    private String  path;
    private String  hash;
    private long    size;
    /** Indica se este arquivo está comprimido. */
    private boolean compressed;
    /** Nome do arquivo comprimido no servidor. */
    private String  compressedName;
    /** Tamanho do arquivo comprimido em bytes. */
    private long    compressedSize;

    public String  getPath()           { return path; }
    public String  getHash()           { return hash; }
    public long    getSize()           { return size; }
    public boolean isCompressed()      { return compressed; }
    public String  getCompressedName() { return compressedName; }
    /** Tamanho real a baixar: compactado se disponível, senão original. */
    public long    getCompressedSize() { return compressedSize > 0 ? compressedSize : size; }

    @Override
    public String toString() {
        // The compression fields are not included in this text.
        return "FileEntry{path='" + path + "', hash='" + hash + "', size=" + size + "}";
    }
}
