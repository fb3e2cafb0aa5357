/*
 * Turns table rows into an insert-statement script with PreInsDataScriptBuilder and can publish it
 * as a temporary file. exportKsql calls getKsql on the EPBS route, rejects an empty result and
 * saves the UTF-8 bytes to the temp file cache, returning the URL it gives back. genKsqlFileName
 * separately builds a name from app number, table alias and a timestamp.
 */
package kd.epm.epbs.business.paramsetting;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.sqlscript.PreInsDataScriptBuilder;
import kd.epm.epbs.common.enums.AppDBRouteEnum;

import org.apache.commons.lang.StringUtils;

/**
 * ksql工具类
 * 
 */
public class KsqlExportUtil {

	private KsqlExportUtil() {
	}


	/**
	 * The result is kd_1.5_, the app number, the alias and a 14-digit yyyyMMddHHmmss timestamp
	 * joined by underscores, ending in .sql.
	 */
	public static String genKsqlFileName(String appnum, String tableAlis) {
		return "kd_1.5_" + appnum + "_" + tableAlis + "_"
				+ DateTimeFormatter.ofPattern("yyyyMMddHHmmss").format(LocalDateTime.now()) + ".sql";
	}
	
	public static String exportKsql(String table, String field, String whereFilter) {
		String sql = getKsql(table, field, whereFilter);
		if (StringUtils.isEmpty(sql)) {
			throw new KDBizException(ResManager.loadKDString("导出失败,请检查数据", "KsqlExportUtil_1", "epm-epbs-business", new Object[0]));
		}
		String fileSuffix = ".sql";
		// This name uses the table name and timestamp only, not genKsqlFileName.
		String fileName = table.concat("_").concat(DateTimeFormatter.ofPattern("yyyyMMddHHmmss").format(LocalDateTime.now())).concat(fileSuffix);
		return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, new ByteArrayInputStream(sql.getBytes(StandardCharsets.UTF_8)), 5000);
	}

	public static String getKsql(String table, String field, String whereFilter) {
		return getKsql(AppDBRouteEnum.EPBS.getDbRoute(), table, field, whereFilter);
	}

	public static String getKsql(DBRoute dbRoute, String table, String field, String whereFilter) {
		// A null table fails here, before any database access.
		Objects.requireNonNull(table, "table name cannot be null!");
		PreInsDataScriptBuilder builder = new PreInsDataScriptBuilder();
		Map<String, Object> map;
		// Any failure in the column lookup or script generation is rethrown as a KDBizException
		// that keeps the original cause.
		try {
			// 字段为 * 或为空时导出表的所有字段
			if ("*".equals(field) || StringUtils.isEmpty(field)) {
				// 获取所有字段
				List<String> columnNames = DB.getColumnNames(dbRoute, table);
				// All column names are joined with commas into an explicit field list.
				map = builder.genInsertSQLScript(dbRoute, table, String.join(",", columnNames), whereFilter, null, null);
			} else {
				// 按指定字段导出
				map = builder.genInsertSQLScript(dbRoute, table, field, whereFilter, null, null);
			}
		} catch (Exception e) {
			throw new KDBizException(e, new ErrorCode("", ResManager.loadKDString("导出KSQL失败", "KsqlExportUtil_2", "epm-epbs-business", new Object[0])));
		}

		// The script is read from the "sql" entry; a null or empty value becomes "", so callers
		// only need to test for emptiness.
		String sql = (String) map.get("sql");
		if (StringUtils.isEmpty(sql)){
			return "";
		}

		return sql;
	}

}
