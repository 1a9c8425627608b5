/*
 * Appends posted rows to a table named after the endpoint.
 */
package standin;

import org.json.JSONArray;

/** The client log endpoints: batches of error, open-app and history rows are kept in the state. */
public class LogEndpoints {
    public static void register(StandInServer server) {
        for (String kind : new String[] {"ErrorLogMulti", "OpenAppLogMulti", "HistoryLogMulti"}) {
            server.routes.put("/apptracker/ClientLog/" + kind, request -> {
                JSONArray rows = new JSONArray(request.body);
                JSONArray log = server.table(kind);
                for (int i = 0; i < rows.length(); i++) {
                    log.put(rows.get(i));
                }
                return StandInServer.ok("");
            });
        }
    }
}
