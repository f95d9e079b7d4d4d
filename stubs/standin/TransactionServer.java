/*
 * Plain stand-in for the game's socket.io transaction server, on 127.0.0.1 at a free port: the
 * served io.socket:socket.io-server on engine.io-server, hosted by Jetty's servlets (long polling).
 * A player connects to the namespace /api with the token the Fuel API stand-in gave out; "query"
 * answers "goods" with the goods granted to that player, each with its acknowledgement token,
 * under a new transaction id; "consume" takes the acknowledged goods off and answers "consume",
 * failing when the transaction or a token is not the one given; "end" closes the connection.
 */
package standin;

import io.socket.engineio.server.EngineIoServer;
import io.socket.socketio.server.SocketIoNamespace;
import io.socket.socketio.server.SocketIoServer;
import io.socket.socketio.server.SocketIoSocket;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TransactionServer {

    private final Server mJetty;
    private final EngineIoServer mEngineIo = new EngineIoServer();
    private final Map<String, List<JSONObject>> mGoods = new HashMap<String, List<JSONObject>>();
    private final List<String> mConsumed = new ArrayList<String>();
    private int mNumber = 0;

    public TransactionServer(final GameServers fuelApi) throws Exception {
        SocketIoNamespace api = new SocketIoServer(mEngineIo).namespace("/api");
        api.on("connection", args -> {
            final SocketIoSocket socket = (SocketIoSocket) args[0];
            Map<String, String> query = socket.getInitialQuery();
            final String player = query.get("authuser");
            if (!fuelApi.isPlayerToken(player, query.get("authtoken"))) {
                socket.disconnect(true);
                return;
            }
            final String[] transaction = new String[1];
            socket.on("query", a -> socket.send("goods", goods(player, transaction)));
            socket.on("consume", a -> socket.send("consume", consume(player, transaction, (JSONObject) a[0])));
            socket.on("end", a -> socket.disconnect(true));
        });
        mJetty = new Server(new InetSocketAddress("127.0.0.1", 0));
        ServletContextHandler context = new ServletContextHandler();
        ServletHolder engineIo = new ServletHolder(new HttpServlet() {
            @Override
            protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
                mEngineIo.handleRequest(request, response);
            }
        });
        engineIo.setAsyncSupported(true);
        context.addServlet(engineIo, "/socket.io/*");
        mJetty.setHandler(context);
        mJetty.start();
    }

    /** The address the SDK's transaction API URL names. */
    public String url() {
        return "http://127.0.0.1:" + ((ServerConnector) mJetty.getConnectors()[0]).getLocalPort() + "/api";
    }

    /** A good bought by the player, waiting for the game to take it. */
    public synchronized void grant(String player, String goodId) {
        if (!mGoods.containsKey(player)) mGoods.put(player, new ArrayList<JSONObject>());
        mGoods.get(player).add(new JSONObject(Map.of("goodId", goodId, "acknowledgementToken", "ack-" + (++mNumber))));
    }

    /** The ids of the goods the game has acknowledged, in order. */
    public synchronized List<String> consumed() {
        return new ArrayList<String>(mConsumed);
    }

    public void stop() throws Exception {
        mJetty.stop();
        mEngineIo.shutdown();
    }

    private synchronized JSONObject goods(String player, String[] transaction) {
        transaction[0] = "tx-" + (++mNumber);
        List<JSONObject> goods = mGoods.containsKey(player) ? mGoods.get(player) : new ArrayList<JSONObject>();
        return envelope(true, new JSONObject(Map.of("transactionId", transaction[0], "goods", new JSONArray(goods))));
    }

    private synchronized JSONObject consume(String player, String[] transaction, JSONObject consume) {
        String id = consume.optString("transactionId");
        JSONArray tokens = consume.optJSONArray("acknowledgementTokens");
        List<JSONObject> goods = mGoods.containsKey(player) ? mGoods.get(player) : new ArrayList<JSONObject>();
        List<JSONObject> taken = new ArrayList<JSONObject>();
        for (int i = 0; tokens != null && i < tokens.length(); i++) {
            for (JSONObject good : goods) {
                if (good.optString("acknowledgementToken").equals(tokens.optString(i))) taken.add(good);
            }
        }
        boolean success = id.equals(transaction[0]) && tokens != null && taken.size() == tokens.length();
        if (success) {
            for (JSONObject good : taken) {
                goods.remove(good);
                mConsumed.add(good.optString("goodId"));
            }
        }
        return envelope(success, new JSONObject(Map.of("transactionId", id)));
    }

    private static JSONObject envelope(boolean success, JSONObject result) {
        return new JSONObject(Map.of("success", success, "result", result));
    }
}
