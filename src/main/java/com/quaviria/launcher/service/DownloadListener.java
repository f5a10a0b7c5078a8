package com.quaviria.launcher.service;

/**
 * Interface de callback para progresso e status do download de arquivos do jogo.
 *
 * <p>O {@link DownloadWorker} invoca os métodos desta interface
 * <b>diretamente da thread virtual de download</b> — nunca na thread da UI.
 * A implementação é responsável por encaminhar as chamadas para a thread da UI.</p>
 */
public interface DownloadListener {

    /**
     * Chamado a cada bloco lido durante o download de um arquivo individual.
     *
     * @param fileName        caminho do arquivo no manifesto
     * @param downloadedBytes bytes baixados do arquivo atual até agora
     * @param fileSize        tamanho esperado do arquivo em bytes
     * @param totalDownloaded bytes total de todos os arquivos baixados até agora
     * @param totalBytes      bytes total de todos os arquivos a baixar
     * @param speedKBps       velocidade de download em KB/s (0 se ainda não calculada)
     */
    void onProgress(String fileName, long downloadedBytes, long fileSize,
                    long totalDownloaded, long totalBytes, double speedKBps);

    /**
     * Atualiza o texto de status exibido abaixo da barra de progresso.
     *
     * @param status texto curto de status (ex: "Baixando: Main.exe")
     */
    void onStatus(String status);

    /**
     * Chamado quando todos os arquivos foram baixados e verificados com sucesso.
     */
    void onComplete();

    /**
     * Chamado quando ocorre um erro irrecuperável durante o download.
     *
     * @param message descrição do erro para exibir ao usuário
     */
    void onError(String message);

    /**
     * Chamado no lugar de {@link #onComplete()} quando um executável em uso
     * (o próprio launcher) foi salvo com sufixo {@code _update} e o script de
     * auto-update já foi criado e iniciado.
     * O launcher precisa encerrar para que o script substitua o executável.
     */
    default void onSelfUpdate() {}
}
