// Stand-in of the host platform's OLAP connection, written for this project: names the server and the cube
// ("Server=localhost;Catalog=C1"). The server is the in-process kd.bos.olap.OlapServer, so only this machine's
// addresses can be opened.
package kd.bos.olap.dataSources;

import java.util.Locale;

public class OlapConnection implements AutoCloseable {
    private String server;
    private String catalog;
    private final String connectionString;

    public OlapConnection(String connectionString) {
        this.connectionString = connectionString;
        for (String part : connectionString.split(";")) {
            String[] kv = part.split("=", 2);
            if (kv.length == 2 && "server".equalsIgnoreCase(kv[0].trim())) {
                server = kv[1].trim();
            } else if (kv.length == 2 && "catalog".equalsIgnoreCase(kv[0].trim())) {
                catalog = kv[1].trim();
            }
        }
    }

    public String getConnectionString() {
        return connectionString;
    }

    /** The cube the connection works on. */
    public String getCatalog() {
        return catalog;
    }

    public void Open() {
        String host = server == null ? "" : server.toLowerCase(Locale.ROOT);
        if (!host.equals("localhost") && !host.startsWith("127.") && !host.equals("::1")) {
            throw new IllegalStateException("olap server " + server + " can not be reached");
        }
    }

    /** The server is in-process, so a connection holds nothing to give back. */
    public void Close() {
    }

    @Override
    public void close() {
        Close();
    }
}
