// Stand-in of the host platform's OLAP connection string reader, written for this project: holds a connection
// string ("Server=localhost;Catalog=C1").
package kd.bos.olap.dataSources;

public class OlapConnectionStringBuilder {
    private final String connectionString;

    public OlapConnectionStringBuilder(String connectionString) {
        this.connectionString = connectionString;
    }
}
