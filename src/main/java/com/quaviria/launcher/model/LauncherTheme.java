/*
 * Defines five immutable colour palettes as record constants, each carrying its name and thirteen
 * Color components, and selects one by name through forName. The same five name strings are mapped
 * to CSS classes by FXLauncherApp.toFxThemeClass, so a new theme needs a constant here, a case in
 * forName, a case in that method and the matching CSS class. Both selectors fall back to blue for
 * unknown names, so for any input they land on the same colour family.
 */
package com.quaviria.launcher.model;

import java.awt.Color;

/**
 * Paleta de cores para os 5 temas de cliente suportados.
 * Controla fundos, acentos, texto da UI Swing.
 * O tema CSS do JavaFX é controlado separadamente por uma classe CSS no nó raiz da Scene.
 * <ul>
 *   <li>dark_blue   — Azul Escuro Clássico</li>
 *   <li>dark_red    — Vermelho Escuro Alto Contraste</li>
 *   <li>dark_gold   — Dourado Ouro</li>
 *   <li>dark_green  — Verde Esmeralda</li>
 *   <li>dark_purple — Roxo Ametista</li>
 * </ul>
 */
public record LauncherTheme(
        String name,
        Color  bgMain,
        Color  bgHeader,
        Color  bgPanel,
        Color  borderColor,
        Color  accentColor,
        Color  accent2,
        Color  accentDark,
        Color  textPrimary,
        Color  textSecondary,
        Color  barFg,
        Color  barBg,
        Color  btnJogar,
        Color  btnJogarHover
) {

    // --- Tema Azul Escuro (padrão) -------------------------------
    public static final LauncherTheme DARK_BLUE = new LauncherTheme(
        "dark_blue",
        new Color(10,  13,  28),
        new Color(6,   8,  20),
        new Color(14,  18,  42),
        new Color(40,  60,  130),
        new Color(60, 120, 230),
        new Color(90, 155, 255),
        new Color(30,  55, 120),
        new Color(244, 245, 255),
        new Color(145, 150, 195),
        new Color(60, 120, 230),
        new Color(18,  22,  50),
        new Color(25,  50, 120),
        new Color(40,  75, 170)
    );

    // --- Tema Vermelho Escuro Alto Contraste ---------------------
    public static final LauncherTheme DARK_RED = new LauncherTheme(
        "dark_red",
        new Color(20,   8,  10),
        new Color(12,   4,   6),
        new Color(26,  12,  15),
        new Color(130, 30,  40),
        new Color(210, 55, 65),
        new Color(255, 90, 102),
        new Color(110, 20, 28),
        new Color(244, 245, 255),
        new Color(200, 150, 155),
        new Color(210, 55, 65),
        new Color(50,  14,  18),
        new Color(110, 20,  28),
        new Color(160, 35,  45)
    );

    // --- Tema Dourado Ouro ---------------------------------------
    public static final LauncherTheme DARK_GOLD = new LauncherTheme(
        "dark_gold",
        new Color(18,  14,   5),
        new Color(10,   8,   3),
        new Color(24,  18,   6),
        new Color(140, 105, 22),
        new Color(210, 165, 35),
        new Color(240, 199, 71),
        new Color(110,  80,  12),
        new Color(244, 245, 255),
        new Color(200, 175, 115),
        new Color(210, 165,  35),
        new Color(45,   35,   8),
        new Color(110,  80,  12),
        new Color(160, 120,  20)
    );

    // --- Tema Verde Esmeralda ------------------------------------
    public static final LauncherTheme DARK_GREEN = new LauncherTheme(
        "dark_green",
        new Color(5,   18,  10),
        new Color(3,   10,   6),
        new Color(7,   24,  13),
        new Color(30, 120,  55),
        new Color(45, 185,  80),
        new Color(95, 219, 126),
        new Color(18,  80,  35),
        new Color(244, 245, 255),
        new Color(130, 190, 145),
        new Color(45, 185,  80),
        new Color(8,   40,  18),
        new Color(18,  80,  35),
        new Color(28, 130,  55)
    );

    // --- Tema Roxo Ametista --------------------------------------
    public static final LauncherTheme DARK_PURPLE = new LauncherTheme(
        "dark_purple",
        new Color(14,   8,  22),
        new Color(8,    4,  14),
        new Color(20,  12,  34),
        new Color(90,  40, 145),
        new Color(145, 65, 215),
        new Color(181, 111, 230),
        new Color(70,  25, 110),
        new Color(244, 245, 255),
        new Color(170, 140, 210),
        new Color(145, 65, 215),
        new Color(32,  14,  52),
        new Color(70,  25, 110),
        new Color(110, 45, 170)
    );

    // --- Seletor por nome ----------------------------------------
    public static LauncherTheme forName(String name) {
        // Null must be checked before toLowerCase, or the call would throw; blank input would
        // reach the default branch anyway, so both give DARK_BLUE.
        if (name == null || name.isBlank()) return DARK_BLUE;
        // Matching ignores case and surrounding spaces, so " Dark_Red " and "DARK_RED" both select
        // DARK_RED. The strings match the name field of each constant.
        return switch (name.toLowerCase().trim()) {
            // Each case returns the shared static instance rather than a new record, so every
            // lookup of one name yields the same object.
            case "dark_red"    -> DARK_RED;
            case "dark_gold"   -> DARK_GOLD;
            case "dark_green"  -> DARK_GREEN;
            case "dark_purple" -> DARK_PURPLE;
            // Any other value lands here, including "dark_blue" itself and misspelt names such as
            // "dark_orange". An unknown theme never fails; it becomes blue, the same fallback
            // toFxThemeClass uses.
            default            -> DARK_BLUE;
        };
    }
}
