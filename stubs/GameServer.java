// Stand-in for the game server that the launcher's status pill pings (serverIp:serverPort): it
// accepts TCP connections on 127.0.0.1 and closes them at once.
// Run: java stubs/GameServer.java [port]   (default 55901, the launcher's default serverPort)

import java.net.InetAddress;
import java.net.ServerSocket;

public class GameServer {

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 55901;
        try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
            System.out.println("GameServer ouvindo em 127.0.0.1:" + port);
            while (true) {
                server.accept().close();
            }
        }
    }
}
