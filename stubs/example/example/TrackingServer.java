// Stand-in for the analytics (Piwik) tracking server: listens on loopback at the port it is given
// (0 takes a free one) and records each hit it receives, for the example and the tests.
package example;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class TrackingServer {
    /** One hit: the path it was sent to and its parameters. */
    public static class Hit {
        public final String path;
        public final Map<String, String> params = new LinkedHashMap<>();

        Hit(String path, String query) throws UnsupportedEncodingException {
            this.path = path;
            for (String pair : query == null ? new String[0] : query.split("&")) {
                int equals = pair.indexOf('=');
                params.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        }

        @Override
        public String toString() {
            return path + " " + params;
        }
    }

    private final BlockingQueue<Hit> mHits = new LinkedBlockingQueue<>();
    private final HttpServer mServer;

    public TrackingServer(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", exchange -> {
            mHits.add(new Hit(exchange.getRequestURI().getPath(), exchange.getRequestURI().getRawQuery()));
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        mServer.start();
    }

    /** The server's URL, without a trailing slash. */
    public String url() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    /** The next hit received, waiting up to 10 s; null if none came. */
    public Hit nextHit() throws InterruptedException {
        return mHits.poll(10, TimeUnit.SECONDS);
    }

    public void stop() {
        mServer.stop(0);
    }
}
