/*
 * STAND-IN for the LinuxCNC bridge on the workshop PC, which commands the real lathe and is not
 * rebuilt here. It is a plain HTTP server on 127.0.0.1 that serves exactly the paths
 * MainActivity.request calls, with the project's own DemoEngine as the lathe behind it, ticked
 * every 250 ms as the console's demo ticker does, so every answer is computed from the request.
 * Started with a code, it answers HTTP 401 to a request whose X-CNC-Token header differs.
 * On the test class path only; by hand: main(port [code]).
 */
package ru.renvavan.console;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class BridgeStub {
    final DemoEngine engine = new DemoEngine();
    private final ScheduledExecutorService ticker = Executors.newSingleThreadScheduledExecutor();
    private final HttpServer server;
    private final String token;

    /**
     * Port 0 takes a free one; an empty or null code lets every request through.
     */
    public BridgeStub(int port, String token) throws IOException {
        this.token = token == null ? "" : token;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        ticker.scheduleAtFixedRate(engine::tick, 250, 250, TimeUnit.MILLISECONDS);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        ticker.shutdownNow();
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int code = 200;
        JSONObject reply;
        try {
            String sent = exchange.getRequestHeaders().getFirst("X-CNC-Token");
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject data = new JSONObject(body.isEmpty() ? "{}" : body);
            String path = exchange.getRequestURI().getPath();
            if (!token.isEmpty() && !token.equals(sent)) {
                code = 401;
                reply = new JSONObject().put("ok", false).put("error", "Неверный код доступа");
            } else if ("/api/ping".equals(path)) reply = engine.ping();
            else if ("/api/status".equals(path)) reply = engine.status();
            else if ("/api/programs".equals(path)) reply = engine.programs();
            else if ("/api/command".equals(path)) reply = engine.command(data);
            else if ("/api/programs/load".equals(path)) reply = engine.loadProgram(data.optString("name"));
            else if ("/api/programs/save".equals(path)) reply = engine.saveProgram(data.optString("name"), data.optString("text"));
            else if ("/api/gcode/check".equals(path)) reply = engine.gcodeCheck(data);
            else if ("/api/selftest".equals(path)) reply = engine.selftest();
            else {
                code = 404;
                reply = new JSONObject().put("ok", false).put("error", "Не найдено: " + path);
            }
        } catch (Exception ex) {
            code = 400;
            reply = new JSONObject();
            try {
                reply.put("ok", false).put("error", String.valueOf(ex.getMessage()));
            } catch (Exception ignored) {
            }
        }
        byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, out.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(out);
        }
    }

    public static void main(String[] args) throws IOException {
        BridgeStub stub = new BridgeStub(args.length > 0 ? Integer.parseInt(args[0]) : 8765, args.length > 1 ? args[1] : "");
        System.out.println("Bridge stand-in on http://127.0.0.1:" + stub.port() + " (DemoEngine behind it)");
    }
}
