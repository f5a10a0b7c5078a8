package com.quaviria.launcher.util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Garante que apenas uma instância do Launcher roda por vez,
 * usando um socket na porta local 19182 como mutex.
 */
public final class SingleInstanceLock {

    private static final Logger log = LoggerFactory.getLogger(SingleInstanceLock.class);

    private static final int LOCK_PORT = 19182;
    /**
     * Kept in a static field so the port stays bound for the life of the process; the OS frees it
     * on exit.
     */
    private static ServerSocket lockSocket;

    private SingleInstanceLock() {}

    /**
     * Tenta abrir o socket de lock.
     * @return {@code true} se este processo é a única instância; {@code false} se já há outra
     */
    public static synchronized boolean tryAcquire() {
        try {
            // Bound to loopback only. Any bind failure, including the port being held by an
            // unrelated program, is reported as another instance.
            lockSocket = new ServerSocket(LOCK_PORT, 1, InetAddress.getByName("127.0.0.1"));
            log.debug("Lock adquirido na porta {}.", LOCK_PORT);
            return true;
        } catch (IOException e) {
            log.warn("Outra instância já está rodando (porta {} ocupada).", LOCK_PORT);
            return false;
        }
    }

    /**
     * Libera o socket de lock. Deve ser chamado no shutdown do launcher.
     */
    public static synchronized void release() {
        // Does nothing after a failed tryAcquire or a second call.
        if (lockSocket != null && !lockSocket.isClosed()) {
            try {
                lockSocket.close();
            } catch (IOException ignored) {}
        }
    }
}
