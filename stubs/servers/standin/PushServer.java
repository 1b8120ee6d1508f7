// Stand-in for the push server at AndroidClass.m_strPushURL that MessageService asks, with
// "?ssname=NAME", for a user's message. Its caller puts messages per user name; each is handed out
// once as a pushmessage.config line ("id:N,title:T,message:M"); a user with none gets an empty answer.
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class PushServer extends StandInServer {
    private final Map<String, LinkedList<String>> messages = new HashMap<String, LinkedList<String>>();
    private final List<String> asked = new ArrayList<String>();
    private int nextId = 1;

    /** Holds a message for the user until the user asks for it. */
    public synchronized void put(String user, String title, String message) {
        LinkedList<String> waiting = messages.get(user);
        if (waiting == null) {
            waiting = new LinkedList<String>();
            messages.put(user, waiting);
        }
        waiting.add("id:" + nextId++ + ",title:" + title + ",message:" + message);
    }

    /** The user names asked for so far, in order. */
    public synchronized List<String> asked() {
        return new ArrayList<String>(asked);
    }

    @Override
    protected void serve(HttpExchange exchange) throws IOException {
        String user = value(form(exchange.getRequestURI().getRawQuery()), "ssname");
        String line;
        synchronized (this) {
            asked.add(user);
            LinkedList<String> waiting = messages.get(user);
            line = waiting == null || waiting.isEmpty() ? "" : waiting.removeFirst();
        }
        send(exchange, 200, "text/plain; charset=utf-8", line.getBytes("UTF-8"));
    }
}
