package standin;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Starts one MQTT broker (Debian's mosquitto) on a free local port for the test JVM, once, stops it when the JVM
 * exits, and points the app's MQTT clients at it (system properties jishismart.mqtt and jishismart.mqtt.ir).
 */
public final class Mosquitto {

    private static String uri;

    private Mosquitto() {
    }

    /** The broker's URI, tcp://127.0.0.1:PORT; starts the broker on the first call. */
    public static synchronized String start() throws IOException, InterruptedException {
        if (uri == null) {
            int port;
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
            String binary = new File("/usr/sbin/mosquitto").canExecute() ? "/usr/sbin/mosquitto" : "mosquitto";
            final Process process = new ProcessBuilder(binary, "-p", String.valueOf(port))
                    .redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                    .start();
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
            long deadline = System.currentTimeMillis() + 10000;
            while (true) {
                try (Socket ignored = new Socket("127.0.0.1", port)) {
                    break;
                } catch (IOException notYet) {
                    if (!process.isAlive() || System.currentTimeMillis() > deadline) {
                        throw new IOException("mosquitto did not start on port " + port);
                    }
                    Thread.sleep(50);
                }
            }
            uri = "tcp://127.0.0.1:" + port;
        }
        System.setProperty("jishismart.mqtt", uri);
        System.setProperty("jishismart.mqtt.ir", uri);
        return uri;
    }
}
