/*
 * Holds the settings of one model entry grid: the entity to show, the select, order-by and search
 * field strings, the object and catalog ids, strategy and org field, and raw lists of must-input,
 * locked, primary-key and shown fields. Most fields are public and also reachable through getters
 * and setters, so both paths read and write the same values. Strings start empty, ids start at 0L
 * rather than null, and strategy, changeCacheName and filterStr start null.
 */
package kd.epm.epbs.business.bd.manage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**模型分录列表扩展
 */
public class ModelEntryGrid {
	public String name="";
	public String entityName="";
	public String selectFields="";
	/**
	 * Package-private, so outside this package it can only be reached through getOrderBys and
	 * setOrderBys.
	 */
	String orderBys="";
	public String customSelectFields="";//搜索字段
	public Long objectId=0L;
	public Long catalogId=0L;
	/**
	 * strategy and orgfield are package-private as well; orgfield is a primitive long and defaults
	 * to 0.
	 */
	String strategy;
	long orgfield;

	public String number="";
	/**
	 * Setters replace these lists, while getters return the live lists, so callers can edit them
	 * in place.
	 */
	public List mustinputList=new ArrayList();
	public List lockList=new ArrayList();
	public List isprimarykeyList=new ArrayList();
	//更改数据的缓存名
	public String changeCacheName;
	//用作转换类动态对象的中间变量
	public Map<String,HashMap<String,String>> conversionMap=new HashMap<>();
	public List showFields=new ArrayList();
	
    private String filterStr;

	public String getEntityName() {
		return entityName;
	}
	public void setEntityName(String entityName) {
		this.entityName = entityName;
	}
	public String getSelectFields() {
		return selectFields;
	}
	public void setSelectFields(String selectFields) {
		this.selectFields = selectFields;
	}
	public String getOrderBys() {
		return orderBys;
	}
	public void setOrderBys(String orderBys) {
		this.orderBys = orderBys;
	}
	public String getCustomSelectFields() {
		return customSelectFields;
	}
	public void setCustomSelectFields(String customSelectFields) {
		this.customSelectFields = customSelectFields;
	}
	public String getNumber() {
		return number;
	}
	public void setNumber(String number) {
		this.number = number;
	}
	public List getMustinputList() {
		return mustinputList;
	}

	public void setMustinputList(List mustinputList) {
		this.mustinputList = mustinputList;
	}

	public List getLockList() {
		return lockList;
	}
	public void setLockList(List lockList) {
		this.lockList = lockList;
	}
	
	public List getIsprimarykeyList() {
		return isprimarykeyList;
	}
	public void setIsprimarykeyList(List isprimarykeyList) {
		this.isprimarykeyList = isprimarykeyList;
	}
	public Long getObjectId() {
		return objectId;
	}
	public void setObjectId(Long objectId) {
		this.objectId = objectId;
	}
	public Long getCatalogId() {
		return catalogId;
	}
	public void setCatalogId(Long catalogId) {
		this.catalogId = catalogId;
	}
	public String getChangeCacheName() {
		return changeCacheName;
	}
	public void setChangeCacheName(String changeCacheName) {
		this.changeCacheName = changeCacheName;
	}
	public Map<String, HashMap<String, String>> getConversionMap() {
		return conversionMap;
	}
	/**
	 * Replaces the whole map rather than merging into the existing one.
	 */
	public void setConversionMap(Map<String, HashMap<String, String>> conversionMap) {
		this.conversionMap = conversionMap;
	}
	public List getShowFields() {
		return showFields;
	}
	public void setShowFields(List showFields) {
		this.showFields = showFields;
	}
	public String getFilterStr() {
		return filterStr;
	}
	public void setFilterStr(String filterStr) {
		this.filterStr = filterStr;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
        public String getStrategy() {
		return strategy;
	}
	public void setStrategy(String strategy) {
		this.strategy = strategy;
	}
	public long getOrgfield() {
            return orgfield;
        }
	public void setOrgfield(long orgfield) {
            this.orgfield = orgfield;
        }

}
