// Stand-in for the game's update file server: serves version.txt, ziplist.txt, N.zip and the APK
// from one folder on 127.0.0.1, with their lengths, and answers 404 for anything it lacks. A file
// set by cut() is sent short of its length and the connection dropped, as a broken download is.
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UpdateFileServer extends StandInServer {
    private final File folder;
    private final List<String> requested = Collections.synchronizedList(new ArrayList<String>());
    private final Map<String, Integer> cuts = Collections.synchronizedMap(new HashMap<String, Integer>());

    public UpdateFileServer(File folder) {
        this.folder = folder;
    }

    /** The file names asked for, in order. */
    public List<String> requested() {
        return requested;
    }

    /** From now on, name is answered with its full length but only its first bytes. */
    public void cut(String name, int bytes) {
        cuts.put(name, bytes);
    }

    @Override
    protected void serve(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring(1);
        requested.add(name);
        File file = new File(folder, name);
        if (name.isEmpty() || name.contains("..") || !file.isFile()) {
            send(exchange, 404, "text/plain", ("no " + name).getBytes("UTF-8"));
            return;
        }
        byte[] data = Files.readAllBytes(file.toPath());
        Integer cut = cuts.get(name);
        if (cut != null) {
            exchange.sendResponseHeaders(200, data.length);
            exchange.getResponseBody().write(data, 0, cut);
            // Throws for the missing bytes, and the server then drops the connection.
            exchange.getResponseBody().close();
        } else {
            send(exchange, 200, "application/octet-stream", data);
        }
    }
}
