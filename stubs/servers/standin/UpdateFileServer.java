// Stand-in for the game's update file server: serves version.txt, ziplist.txt, N.zip and the APK
// from one folder on 127.0.0.1, with their lengths, and answers 404 for anything it lacks.
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UpdateFileServer extends StandInServer {
    private final File folder;
    private final List<String> requested = Collections.synchronizedList(new ArrayList<String>());

    public UpdateFileServer(File folder) {
        this.folder = folder;
    }

    /** The file names asked for, in order. */
    public List<String> requested() {
        return requested;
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
        send(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
    }
}
