/*
 * Read-only holder for a launcher version string, a base URL and a list of FileEntry items,
 * declaring getters but no setters or constructor.
 */
package com.quaviria.launcher.model;

import java.util.List;

public class Manifest {

    private String         launcherVersion;
    private String         baseUrl;
    private List<FileEntry> files;

    public String          getLauncherVersion() { return launcherVersion; }
    public String          getBaseUrl()         { return baseUrl; }
    public List<FileEntry> getFiles()           { return files; }
}
