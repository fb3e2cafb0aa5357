/*
 * Checks that updateDataSource upserts an epbs_datasource row keyed by server address and port,
 * and drops the cached connection of a row it updates. rows reads every row for an address,
 * ordered by port, so index 0 is the lowest port.
 */
package kd.epm.epbs.business.ds;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.cache.helper.CommonCache;
import kd.epm.epbs.common.cache.helper.GlobalCacheServiceHelper;
import kd.epm.epbs.common.ds.DataConnectCacheUtil;

class DatasourceHelperTest {

    private static DynamicObjectCollection rows(String address) {
        return QueryServiceHelper.query("epbs_datasource", "id,number,name,port,dataconnect,username,password,modifier",
                new QFilter("serveraddress", "=", address).toArray(), "port");
    }

    @Test
    void firstCallCreatesTheRowAndASecondUpdatesItAndClearsItsCache() {
        DatasourceHelper.updateDataSource("localhost", "8080", "u", "p");
        DynamicObjectCollection rows = rows("localhost");
        assertEquals(1, rows.size());
        DynamicObject row = rows.get(0);
        // The number and the name are both "address:port", and dataconnect builds the OLAP service
        // URL from the same two values.
        assertEquals("localhost:8080", row.getString("number"));
        assertEquals("localhost:8080", row.getString("name"));
        assertEquals("http://localhost:8080/bos-olap-webserver/services/httpolap", row.getString("dataconnect"));
        assertEquals("u", row.getString("username"));
        // The modifier is recorded as 1 in this setup.
        assertEquals(1L, row.getLong("modifier"));

        CommonCache cache = GlobalCacheServiceHelper.getCommonCache();
        String key = DataConnectCacheUtil.KEY_PREFIX + row.getLong("id");
        // getOrLoad stores "old connection" under the prefix plus the row id. If the update
        // removes that entry, the loader in the later getOrLoad runs again and returns "new
        // connection".
        cache.getOrLoad(key, () -> "old connection");
        DatasourceHelper.updateDataSource("localhost", "8080", "u2", "p2");
        rows = rows("localhost");
        assertEquals(1, rows.size());
        assertEquals(row.getLong("id"), rows.get(0).getLong("id"));
        assertEquals("u2", rows.get(0).getString("username"));
        assertEquals("p2", rows.get(0).getString("password"));
        assertEquals("new connection", cache.getOrLoad(key, () -> "new connection"));

        // A new port creates a second row. Ordering by port keeps the updated 8080 row first, and
        // the 8081 row gets its own URL.
        DatasourceHelper.updateDataSource("localhost", "8081", "v", "q");
        rows = rows("localhost");
        assertEquals(2, rows.size(), "another port is another data source");
        assertEquals("u2", rows.get(0).getString("username"));
        assertEquals("http://localhost:8081/bos-olap-webserver/services/httpolap", rows.get(1).getString("dataconnect"));
    }

    @Test
    void nonNumericPortFailsBeforeAnythingIsStored() {
        // The port is parsed as a number before anything is saved, so "abc" throws and leaves no
        // row for the address.
        assertThrows(NumberFormatException.class, () -> DatasourceHelper.updateDataSource("127.0.0.1", "abc", "u", "p"));
        assertEquals(0, rows("127.0.0.1").size());
    }
}
