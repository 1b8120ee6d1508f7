// Stand-in for the install/update statistics server that AndroidUpdatePostThread posts to: it
// records each form post (field -> value) and answers "ok".
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class StatsServer extends StandInServer {
    private final List<Map<String, String>> posts = new ArrayList<Map<String, String>>();

    /** A copy of the posts received so far. */
    public synchronized List<Map<String, String>> posts() {
        return new ArrayList<Map<String, String>>(posts);
    }

    /** Waits up to timeoutMillis for a post whose field has the value; null when none came. */
    public synchronized Map<String, String> await(String field, String value, long timeoutMillis)
            throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            for (Map<String, String> post : posts) {
                if (value.equals(post.get(field))) {
                    return post;
                }
            }
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return null;
            }
            wait(left);
        }
    }

    @Override
    protected void serve(HttpExchange exchange) throws IOException {
        Map<String, String> fields = form(new String(body(exchange), "UTF-8"));
        synchronized (this) {
            posts.add(fields);
            notifyAll();
        }
        send(exchange, 200, "text/plain", "ok".getBytes("UTF-8"));
    }
}
