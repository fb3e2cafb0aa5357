/*
 * Wraps an OLAP data reader together with the select command that produced it and its connection,
 * and exposes the command's dimensions and measures as column metadata. During construction it
 * builds an MDDataChecker whose default members come from the query's filters on the Process,
 * Entity, Year, Period and Scenario dimensions. Callers set the null-inclusion flag, the
 * numbers-only flag and the lazy filter map afterward.
 */
package kd.epm.epbs.business.olap.bean;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.OlapDataReader;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.epm.epbs.business.olap.ISqlLazyFilter;

public class CellSetResultSet {
	private SelectCommandInfo queryInfo;
	private OlapDataReader cs;
	//是否过滤为空或者不存在的标准叶子
	private boolean isIncludeNull = false;
	
	private boolean isOnlyNumber = false;

	private OlapConnection conn = null;

	private MDDataChecker dataChecker = null;

	private String modelNum = null;

	private static final Set<String> commDimKeys = Sets.newHashSet(
			"Process",
			"Entity",
			"Year",
			"Period",
			"Scenario");

	private Map<String, Set<ISqlLazyFilter>> lazyFilters;

	public CellSetResultSet(String modelNum, OlapDataReader cs, SelectCommandInfo queryInfo, OlapConnection conn) {
		this.cs = cs;
		this.queryInfo = queryInfo;
		this.conn = conn;
		this.modelNum = modelNum;
		this.dataChecker = new MDDataChecker();
		this.dataChecker.build(container -> {
			//这里填特殊化处理的，不允许为空的过滤维度的编码
			queryInfo.getFilter().forEach(f -> {
				if (commDimKeys.contains(f.getName())) {
					/*
					 * 1.条件为一个
					 * 2.为空的情况有默认
					 */
					if (f.getValues() != null && f.getValues().size() == 1) {
						container.put(f.getName(), f.getValues().get(0));
					}
				}
			});
		});
	}

	public OlapConnection getConnection() {
		return conn;
	}

	/**
	 * Dimensions come first and all measures follow, so the column order is dimensions followed by
	 * measures.
	 */
	public List<String> getMetaData() {
		List<String> metaDatas = new ArrayList<>();
		metaDatas.addAll(queryInfo.getDimensions());
		//这里可能是多个度量
		metaDatas.addAll(queryInfo.getMeasures());
		return metaDatas;
	}

	public OlapDataReader getOlapDataReader() {
		return this.cs;
	}
	/**
	 * 取第一个度量
	 */
	protected String getMeasure() {
		return queryInfo.getMeasures().get(0);
	}

	protected List<String> getMeasures() {
		return queryInfo.getMeasures();
	}

	public boolean isIncludeNull() {
		return isIncludeNull;
	}

	public void setIncludeNull(boolean isIncludeNull) {
		this.isIncludeNull = isIncludeNull;
	}

	public boolean isOnlyNumber() {
		return isOnlyNumber;
	}

	public void setOnlyNumber(boolean onlyNumber) {
		isOnlyNumber = onlyNumber;
	}

	public String getModelNum() {
		return modelNum;
	}

	public MDDataChecker getDataChecker() {
		return this.dataChecker;
	}

	public Map<String, Set<ISqlLazyFilter>> getLazyFilters() {
		return lazyFilters;
	}

	public void setLazyFilters(Map<String, Set<ISqlLazyFilter>> lazyFilters) {
		this.lazyFilters = lazyFilters;
	}
}
