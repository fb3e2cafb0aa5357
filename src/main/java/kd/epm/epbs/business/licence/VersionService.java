/*
 * Reads platform and product versions and compares dotted version strings. getVersionInfos
 * delegates to the portal service, while getVersionCorrectInfos queries the metadata database
 * instead. That query keeps the first cosmic_bos row plus the highest of the remaining rows, and
 * on any error it falls back to the portal list. The two getPlatForm methods pick a cosmic_bos
 * entry from one of these lists and return an empty string when none is present.
 */
package kd.epm.epbs.business.licence;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.portal.service.bo.Version;

public class VersionService {

    private static Log logger = LogFactory.getLog(VersionService.class);

    public static List<Version> getVersionInfos() {
        return kd.bos.portal.service.VersionService.getVersionInfos();
    }

    public static List<Version> getVersionCorrectInfos() {
        String sql = "select fid, fproductnumber, fversion, fupgradetime from t_bas_industry_version where fproductnumber = 'cosmic_bos' or fproductnumber like 'constellation_%';";
        // Holds the result: the chosen cosmic_bos row first, then at most one more row.
        List<Version> versions = Lists.newArrayList();
        try {
            List<Version> allVersion = DB.query(DBRoute.meta, sql, resultSet -> {
                List<Version> result = new ArrayList(resultSet.getRow());

                while (resultSet.next()) {
                    Version version1 = new Version();
                    version1.setId(resultSet.getString("fid"));
                    version1.setVersion(resultSet.getString("fversion"));
                    version1.setProductNumber(resultSet.getString("fproductnumber"));
                    version1.setUpgradeTime(resultSet.getDate("fupgradetime"));
                    result.add(version1);
                }

                return result;
            });
            Iterator it = allVersion.iterator();
            while(it.hasNext()) {
                Version version = (Version)it.next();
                // Only the first cosmic_bos row is kept; the loop stops there.
                if ("cosmic_bos".equals(version.getProductNumber())) {
                    versions.add(version);
                    break;
                }
            }

            // Drops the chosen row so that the max below is taken over the other rows.
            allVersion.removeAll(versions);
            // Compares segment by segment as integers; when the shared segments are equal, the
            // longer version is greater. Example: 6.0.2 vs 6.0.10 compares 2 with 10 and returns
            // -1, and 6.0 vs 6.0.0 returns -1 because the shorter one sorts first.
            Comparator<Version> comparator = (c1, c2) -> {
                String[] str1s = c1.getVersion().split("\\.");
                String[] str2s = c2.getVersion().split("\\.");
                int size = str1s.length > str2s.length ? str2s.length : str1s.length;

                for (int i = 0; i < size; ++i) {
                    if (Integer.valueOf(str1s[i]).compareTo(Integer.valueOf(str2s[i])) > 0) {
                        return 1;
                    }
                    if (Integer.valueOf(str1s[i]).compareTo(Integer.valueOf(str2s[i])) < 0) {
                        return -1;
                    }
                }
                if (str1s.length > str2s.length) {
                    return 1;
                }
                if (str1s.length < str2s.length) {
                    return -1;
                }
                return 0;
            };
            
            allVersion.stream().max(comparator).ifPresent(versions::add);
            return versions;
        } catch (Exception e) {
            versions = getVersionInfos();
            logger.error("查询发布版本信息异常...", e);
            return versions;
        }
    }

    /**
     * Same ordering as the comparator in getVersionCorrectInfos, applied to plain strings;
     * Integer.valueOf throws NumberFormatException on a segment such as 2a.
     */
    public static Comparator<String> getVersionComparetor(){
        return (c1, c2) -> {
            String[] str1s = c1.split("\\.");
            String[] str2s = c2.split("\\.");
            int size = str1s.length > str2s.length ? str2s.length : str1s.length;

            for(int i = 0; i < size; ++i) {
                if (Integer.valueOf(str1s[i]).compareTo(Integer.valueOf(str2s[i])) > 0) {
                    return 1;
                }
                if (Integer.valueOf(str1s[i]).compareTo(Integer.valueOf(str2s[i])) < 0) {
                    return -1;
                }
            }

            if (str1s.length > str2s.length) {
                return 1;
            } else if (str1s.length < str2s.length) {
                return -1;
            }
            return 0;
        };
    }

    public static String getPlatFormVersion(){
        List<Version> versions = getVersionInfos();
        //版本判断
        Version versionInfo = versions.stream()
                .filter(x -> Objects.equals(x.getProductNumber(),"cosmic_bos"))
                .findAny().orElse(null);
        if (null != versionInfo){
            return versionInfo.getVersion();
        }
        return "";

    }

    public static String getPlatFormCorrectVersion(){
        List<Version> versions = VersionService.getVersionCorrectInfos();
        //版本判断
        Version versionInfo = versions.stream()
                .filter(x -> Objects.equals(x.getProductNumber(),"cosmic_bos"))
                .findAny().orElse(null);
        if (null != versionInfo){
            return versionInfo.getVersion();
        }
        return "";

    }
}
