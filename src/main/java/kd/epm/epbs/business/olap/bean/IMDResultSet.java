package kd.epm.epbs.business.olap.bean;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.epm.epbs.business.olap.IOlapConstant;
import kd.epm.epbs.business.olap.SQLBuilder;

/**
 * Cursor-style result set modelled on java.sql.ResultSet; it extends IOlapConstant to share its
 * constants and logger.
 */
public interface IMDResultSet extends AutoCloseable,IOlapConstant{

	/**
	 * 游标指向下一行
	 * 
	 * @return 是否有下一行
	 */
	public abstract boolean next();

	/**
	 * 游标指向第一行
	 */
	public abstract void beforeFirst();

	/**
	 * 填充数据
	 * 
	 * @param cs
	 */
	public abstract void populate(CellSetResultSet cs);

	/**
	 * @see java.sql.ResultSet#getFetchSize()
	 * @return fetch size
	 */
	public abstract int getFetchSize();

	/**
	 * @see java.sql.ResultSet#getString(String)
	 * @param column
	 * @return string value
	 */
	public abstract String getString(String column);

	/**
	 * @see java.sql.ResultSet#getDate(String)
	 * @param column
	 * @return date value
	 */
	public abstract Date getDate(String column);

	/**
	 * @see java.sql.ResultSet#getBigDecimal(String)
	 * @param column
	 * @return big decimal value
	 */
	public abstract BigDecimal getBigDecimal(String column);

	/**
	 * @see java.sql.ResultSet#getInt(String)
	 * @param column
	 * @return int value
	 */
	public abstract int getInt(String column);

	/**
	 * 返回原始值
	 * @param column
	 * @return
	 */
	public abstract Object getOriginalValue(String column);

	/**
	 * @see java.sql.ResultSet#getRow()
	 * @return row
	 */
	public abstract Row getRow();

	/**
	 * 关闭结果集
	 */
	public abstract void close();

	/**
	 * 获取元数据
	 * 
	 * @return metadata
	 */
	public abstract MDResultSetMetaData getMetaData();

	/**
	 * True when the result set holds no rows.
	 */
	public boolean isEmpty();

	/**
	 * 返回result,单度量，单一行
	 * @return
	 */
	public Map<String, Object> asMap();

	/**
	 * 合并结果集
	 */
	public void merger(IMDResultSet mdResultSet);

	/**
	 * 返回result,单度量，列维的组成集合
	 * @param dimension 其中一个dim
	 * @param dimsGen 该dim的组成成员
	 * @return
	 */
	public Map<String, Object> asMap(String dimension, List<String> dimsGen);

	/**
	 * 合并结果集,相同row的度量求和
	 * @param mergedRs
	 */
	public void mergerReduce(IMDResultSet mergedRs);


	/**
	 * 数据校验
	 * @return
	 */
	public default boolean isValidated(String modelNum, Row row, MDDataChecker checker) { return true;}


	/**
	 * Fills in rows using the builder's filters for the given dimensions.
	 */
	public void makeup(SQLBuilder sqlbuilder, List<String> dims);


	/**
	 * Adds all member combinations for the given dimensions; noShowRelDimKey names a dimension
	 * treated separately.
	 */
	public void addAllMembers(List<String> mdDims,HashMap<String, String[]> members,String noShowRelDimKey);

}
