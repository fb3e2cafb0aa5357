package kd.epm.epbs.common.util;

import kd.bos.olap.dataSources.OlapConnection;

/**
 * Connections to the OLAP server. The server's address is the system property epbs.olap.server
 * (this machine, "localhost", when unset); each connection works on one cube.
 */
public final class OlapManagerHelper {
    public static final String SERVER_PROPERTY = "epbs.olap.server";

    private OlapManagerHelper() {
    }

    public static OlapConnection getOlapConnection(String cubeNumber) {
        // The property is read on every call, so a change takes effect from the next connection.
        // With it unset, cube "C1" gives "Server=localhost;Catalog=C1".
        return new OlapConnection("Server=" + System.getProperty(SERVER_PROPERTY, "localhost") + ";Catalog=" + cubeNumber);
    }

    /** The model's cube lives on the one configured server, so the model does not change the address. */
    public static OlapConnection getOlapConnection(String cubeNumber, Long modelId) {
        return getOlapConnection(cubeNumber);
    }

    /** A connection of its own, outside any pool. */
    public static OlapConnection getEmptyOlapConnection(String cubeNumber, long modelId) {
        return getOlapConnection(cubeNumber);
    }
}
