/*
 * A small row showing server state as a coloured dot, a status text and an optional player count.
 * Every update is posted to the Swing event thread with invokeLater, so callers on any thread can
 * use applyStatus and setOnlineCount, and updates apply in call order.
 */
package com.quaviria.launcher.ui;

import com.quaviria.launcher.model.ServerStatus;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Painel de status do servidor.
 *
 * <p>Exibe um indicador colorido (bolinha) e texto descritivo:
 * <ul>
 *   <li><b>ONLINE</b>  – bolinha verde  + "Servidor Online"</li>
 *   <li><b>OFFLINE</b> – bolinha vermelha + "Servidor Offline"</li>
 *   <li><b>MAINTENANCE</b> – bolinha laranja + "Em Manutenção"</li>
 *   <li><b>UNKNOWN</b> – bolinha cinza + "Verificando..."</li>
 * </ul>
 */
public class StatusPanel extends JPanel {

    /**
     * Text is fixed; only its colour changes with the status.
     */
    private final JLabel dotLabel  = new JLabel("●");
    private final JLabel textLabel = new JLabel("Verificando...");
    /**
     * Starts empty and is filled only by setOnlineCount.
     */
    private final JLabel onlineCount = new JLabel("");

    public StatusPanel() {
        setOpaque(false);
        setLayout(new FlowLayout(FlowLayout.LEFT, 6, 0));

        dotLabel.setFont(dotLabel.getFont().deriveFont(14f));
        textLabel.setFont(textLabel.getFont().deriveFont(Font.BOLD, 12f));
        onlineCount.setFont(onlineCount.getFont().deriveFont(11f));
        onlineCount.setForeground(new Color(180, 180, 180));

        add(dotLabel);
        add(textLabel);
        add(onlineCount);

        // Posted like any other update, so the grey "Verificando..." colours apply once the event
        // queue runs it.
        applyStatus(ServerStatus.UNKNOWN);
    }

    /**
     * Atualiza o indicador visual de status.
     * Seguro de ser chamado fora do EDT.
     */
    public void applyStatus(ServerStatus status) {
        SwingUtilities.invokeLater(() -> {
            switch (status) {
                // ONLINE leaves the player count as it is; the count is set separately.
                case ONLINE -> {
                    dotLabel.setForeground(new Color(50, 205, 50));   // verde
                    textLabel.setText("Servidor Online");
                    textLabel.setForeground(new Color(50, 205, 50));
                }
                case OFFLINE -> {
                    dotLabel.setForeground(new Color(220, 50, 50));   // vermelho
                    textLabel.setText("Servidor Offline");
                    textLabel.setForeground(new Color(220, 50, 50));
                    // OFFLINE and MAINTENANCE both clear the count, while UNKNOWN and any other
                    // value leave it.
                    onlineCount.setText("");
                }
                case MAINTENANCE -> {
                    dotLabel.setForeground(new Color(255, 165, 0));   // laranja
                    textLabel.setText("Em Manutenção");
                    textLabel.setForeground(new Color(255, 165, 0));
                    onlineCount.setText("");
                }
                default -> {
                    dotLabel.setForeground(Color.GRAY);
                    textLabel.setText("Verificando...");
                    textLabel.setForeground(Color.GRAY);
                }
            }
        });
    }

    /**
     * Zero or negative counts show nothing; 42 shows "(42 online)".
     */
    public void setOnlineCount(int count) {
        SwingUtilities.invokeLater(() ->
                onlineCount.setText(count > 0 ? "(" + count + " online)" : ""));
    }
}
