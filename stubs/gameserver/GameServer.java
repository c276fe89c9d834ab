// A plain stand-in for the game's Parse server, which is not rebuilt here: on this machine it
// answers Parse's REST call of the cloud function syncGiftCode, POST <server>/functions/syncGiftCode
// with {"device": ...}, with {"result": "<JSON text>"} that lists the gift codes it holds for that
// device (none for an unknown one). Tests and the example start and stop it.
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameServer {
    private final HttpServer mServer;
    private final Map<String, List<String>> mGiftCodes = new HashMap<String, List<String>>();

    /** Listens on 127.0.0.1 at the port and path of serverUrl, the URL that Parse is given. */
    public GameServer(String serverUrl) throws IOException {
        URI uri = URI.create(serverUrl);
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", uri.getPort()), 0);
        mServer.createContext(uri.getPath() + "/functions/syncGiftCode", this::syncGiftCode);
        mServer.start();
    }

    public synchronized void addGiftCode(String device, String code) {
        if (!mGiftCodes.containsKey(device))
            mGiftCodes.put(device, new ArrayList<String>());
        mGiftCodes.get(device).add(code);
    }

    public void stop() {
        mServer.stop(0);
    }

    private synchronized void syncGiftCode(HttpExchange exchange) throws IOException {
        int status = HttpURLConnection.HTTP_OK;
        String answer;
        try {
            Scanner body = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A");
            String device = new JSONObject(body.hasNext() ? body.next() : "").getString("device");
            List<String> codes = mGiftCodes.get(device);
            JSONObject result = new JSONObject()
                .put("device", device)
                .put("giftCodes", new JSONArray(codes == null ? new ArrayList<String>() : codes));
            answer = new JSONObject().put("result", result.toString()).toString();
        } catch (JSONException e) {
            status = HttpURLConnection.HTTP_BAD_REQUEST;
            answer = "{\"code\":141,\"error\":\"syncGiftCode needs a device\"}";
        }
        byte[] bytes = answer.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
