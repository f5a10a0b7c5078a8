package com.quaviria.launcher.model;

/**
 * Status de um servidor de jogo.
 */
public enum ServerStatus {
    /**
     * Adding a constant breaks any exhaustive switch over this enum that lacks a default.
     */
    ONLINE,
    OFFLINE,
    MAINTENANCE,
    UNKNOWN
}
