// Stand-in for the report server, which can't be had here: listens on 127.0.0.1 only, prints each
// record (one a line) of every POST it takes and answers 200. Run: java stubs/ReportServer.java PORT
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class ReportServer {
    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String record : body.split("\n")) {
                System.out.println("record " + record);
            }
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        System.out.println("report server on 127.0.0.1:" + args[0]);
    }
}
