/*
 * Checks that each setting written by save() on one ConfigManager comes back unchanged through
 * load() on a second, separate instance, covering the URL, port, executable name, argument
 * template and link list.
 */
package com.quaviria.launcher.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ConfigManagerTest {

    @Test
    void savedValuesAreLoadedByANewInstance() {
        ConfigManager config = new ConfigManager();
        config.setManifestUrl("http://127.0.0.1:8080/manifest.json");
        config.setServerPort(7000);
        config.setExecutableName("Jogo.exe");
        config.setLaunchArgs("-ip {ip}");
        // The link text holds pipe separators and a newline between its two entries, so the round
        // trip must keep both characters intact.
        config.setUsefulLinks("Site|http://127.0.0.1/\nLoja|http://127.0.0.1/loja");
        config.save();

        // A separate instance, so the asserts below see what load() brings back rather than the
        // values the setters put on config.
        ConfigManager loaded = new ConfigManager();
        loaded.load();

        assertEquals("http://127.0.0.1:8080/manifest.json", loaded.getManifestUrl());
        assertEquals(7000, loaded.getServerPort());
        assertEquals("Jogo.exe", loaded.getExecutableName());
        assertEquals("-ip {ip}", loaded.getLaunchArgs());
        assertEquals("Site|http://127.0.0.1/\nLoja|http://127.0.0.1/loja", loaded.getUsefulLinks());
    }
}
