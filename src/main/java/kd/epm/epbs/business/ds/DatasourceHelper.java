/*
 * Creates or updates the OLAP data source record for a server address and port. updateDataSource
 * looks up epbs_datasource rows matching both. When none exist it inserts one new record;
 * otherwise it rewrites the connection fields on every match, saves them and clears the cached
 * connections for their ids.
 */
package kd.epm.epbs.business.ds;

import java.util.Arrays;
import java.util.Date;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.ds.DataConnectCacheUtil;

/**
 * @description 应用数据源助手类
 */
public class DatasourceHelper {

    /**
     * 初始化数据源
     */
    public static void  updateDataSource(String serverAddress, String port, String username, String password) {
        // The connect URL is the server and port joined to a fixed OLAP web-server service path.
        String dataConnect = "http://" + serverAddress + ":" + port + "/bos-olap-webserver/services/httpolap";
        QFilter filter = new QFilter("serveraddress", "=", serverAddress);
        // The port is parsed as an integer only for the filter, so a non-numeric port throws
        // NumberFormatException before any load; below it is stored as the original string.
        filter.and(new QFilter("port", "=", Integer.parseInt(port)));
        DynamicObject[] dys = BusinessDataServiceHelper.load("epbs_datasource", "id,username,password,serveraddress,port,modifytime,modifier,dataconnect", filter.toArray());
        Date time = TimeServiceHelper.now();
        if (dys.length == 0) {
            DynamicObject dot = BusinessDataServiceHelper.newDynamicObject("epbs_datasource");
            // Number and name both take the form address:port, for example olaphost:8080.
            dot.set("number", serverAddress + ":" + port);
            dot.set("name", serverAddress + ":" + port);
            dot.set("serveraddress", serverAddress);
            dot.set("dataconnect", dataConnect);
            dot.set("port", port);
            dot.set("username", username);
            dot.set("password", password);
            dot.set("modifier", 1L);
            dot.set("creator", 1L);
            dot.set("createtime", time);
            dot.set("modifytime", time);
            SaveServiceHelper.save(new DynamicObject[]{dot});
        } else {

            for (DynamicObject dy : dys) {
                dy.set("dataconnect", dataConnect);
                dy.set("username", username);
                dy.set("password", password);
                dy.set("port", port);
                dy.set("serveraddress", serverAddress);
                dy.set("modifytime", time);
                dy.set("modifier", 1L);
            }
            // Cache clearing runs only for updated records, after they are saved.
            SaveServiceHelper.save(dys);
            //更新完成之后清理连接缓存
            DataConnectCacheUtil.clearDataSourceCache(Arrays.stream(dys).map(e -> e.getLong("id")).collect(Collectors.toList()));
        }
    }

}
