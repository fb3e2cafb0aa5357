// Stand-in of the host platform's OLAP command runner, written for this project: hands the command to the
// in-process server for the connection's cube.
package kd.bos.olap.dataSources;

import kd.bos.olap.OlapServer;
import kd.bos.olap.common.PropertyBag;
import kd.bos.olap.metadata.StringMetadataBuilder;

public class OlapCommand {
    private final OlapConnection connection;
    private final CommandInfo command;

    public OlapCommand(OlapConnection connection, CommandInfo command) {
        this.connection = connection;
        this.command = command;
    }

    /** Runs a metadata or save command. */
    public void executeNonQuery() {
        OlapServer.execute(connection.getCatalog(), command);
    }

    /** Runs a metadata command (alterations of members). */
    public void updateMetadata() {
        OlapServer.execute(connection.getCatalog(), command);
    }

    public PropertyBag executeFunction() {
        return OlapServer.function(connection.getCatalog(), (FunctionCommandInfo) command);
    }

    public OlapDataReader ExecuteReader() {
        SelectCommandInfo select = (SelectCommandInfo) command;
        return new OlapDataReader(OlapServer.select(connection.getCatalog(), select),
                select.getMeasures().size() + select.getDimensions().size());
    }

    /** Members come back as their names. */
    public OlapDataReader executeReader(StringMetadataBuilder builder) {
        return ExecuteReader();
    }
}
