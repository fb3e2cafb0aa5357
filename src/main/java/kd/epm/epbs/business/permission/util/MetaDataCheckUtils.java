/*
 * Finds entity designs in the metadata database that use one of three model dimension controls and
 * records them per application and ISV. scanData runs the query and groups the entity numbers
 * first by app number and then by isv. syncDB takes that nested map, deletes the previous results
 * and writes one row for each app and isv pair. Calling scanData and then syncDB refreshes the
 * check table.
 */
package kd.epm.epbs.business.permission.util;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.epm.epbs.common.util.GlobalIdUtil;
import kd.epm.epbs.common.util.ProjectConstant;

public class MetaDataCheckUtils {

    public static Map<String, Map<String, List<String>>> scanData() {
        Map<String, Map<String, List<String>>> resMap = new HashMap<>();
        // Keeps an entity when its form's isv is not kingdee or its app number is outside the
        // listed set, and its design data also contains any of the three DimensionControl values.
        String sql = "select d.fnumber as entitynumber,app.fnumber as appnum,f.fisv as isv from t_meta_entitydesign d \n" +
                "join t_meta_bizapp app on d.fbizappid = app.fid \n" +
                "inner join t_meta_formdesign f on f.fid=d.fid\n" +
                "where (f.fisv !='kingdee' or app.fnumber not in('cm','eb','bg','di','far','bgm','bgmd','rpt','bgbd','bgc','fidm')) and " +
                "(d.fdata like '%<DimensionControl>DIM_BCM_MODEL</DimensionControl>%' or d.fdata like '%<DimensionControl>DIM_EPM_MODEL</DimensionControl>%' or d.fdata like '%<DimensionControl>DIM_DM_MODEL</DimensionControl>%')";
        try (DataSet dataSet = DB.queryDataSet("query2devMetadataPage", DBRoute.meta, sql)) {
            while (dataSet.hasNext()) {
                Row rowdata = dataSet.next();
                // Example: the rows (app1, isvA, e1) and (app1, isvA, e2) give {app1={isvA=[e1,
                // e2]}}.
                resMap.computeIfAbsent(rowdata.getString("appnum"),k -> new HashMap<>(10))
                        .computeIfAbsent(rowdata.getString("isv"),k1 -> new ArrayList<>(10))
                        .add(rowdata.getString("entitynumber"));
            }
        }
        return resMap;
    }

    public static void syncDB(Map<String, Map<String, List<String>>> data) {
        // Deletes every earlier result except rows whose fappnum is error. This also runs when
        // data is empty, which leaves only those error rows.
        DB.execute(ProjectConstant.DB_ROUTE, "delete from t_epbs_metadata_check where fappnum !='error'");
        if (!data.isEmpty()) {
            // All rows written in one sync share this single timestamp.
            Date now = new Timestamp(System.currentTimeMillis());
            String sql = "INSERT INTO t_epbs_metadata_check(fid, fappnum, fisv, fentitynums, fcreatetime)VALUES(?,?,?,?,?)";
            List<Object[]> params = new ArrayList<>(30);
            for (Map.Entry<String, Map<String, List<String>>> entry : data.entrySet()) {
                String appnum = entry.getKey();
                Map<String, List<String>> v = entry.getValue();
                for (Map.Entry<String, List<String>> e : v.entrySet()) {
                    String isv = e.getKey();
                    List<String> v1 = e.getValue();
                    // Each row gets a new global id, and its entity numbers are joined with
                    // commas, so [e1, e2] is stored as e1,e2.
                    params.add(new Object[]{GlobalIdUtil.genGlobalLongId(), appnum, isv,String.join(",",v1), now});
                }

            }
            DB.executeBatch(ProjectConstant.DB_ROUTE, sql, params);
        }
    }



}
