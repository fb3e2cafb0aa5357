/*
 * Collects the parts of a multidimensional query against one cube catalog: selected dimension
 * keys, per-dimension member filters, lazy per-code filters, measures, a row limit and flags that
 * shape how results are read. Callers add fields, filters and measures, and checkSelf then throws
 * for a builder with an empty catalog or no selected fields. When no measures were added, the
 * money column FMONEY is used. reset clears the selector, filters and measures but leaves lazy
 * filters, flags, top and model id as they were.
 */
package kd.epm.epbs.business.olap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.util.StringUtils;
import kd.epm.epbs.business.olap.exception.MDQueryException;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.ToStringHelper;

public class SQLBuilder implements Serializable{
	private static final long serialVersionUID = 1L;

	private String _cubecatalog;
	
	private long modelId;//模型id

	private List<String> selector=new LinkedList<>();
	
	/**
	 * Pairs are kept in insertion order, and addFilter can add the same dimension key more than
	 * once; getFilter returns only the first match.
	 */
	private List<Pair<String, String[]>> filter=new ArrayList<>();

	private Map<String, Set<ISqlLazyFilter>> lazyFilter = new HashMap<String, Set<ISqlLazyFilter>>(8);
	
	private List<String> measures=new LinkedList<>();
	
	/**
	 * -1 stays the value until setTop is called.
	 */
	private int top = -1;
	/**
	 * 取数是否过滤掉为空或者不存在的标准叶子
	 */
	private boolean isIncludeNull = false;

	private boolean excludeNullData = false;
	
	private boolean isCancel = false;

	private boolean isOnlyNumber = false;
	/**
	 * 设置是否除去动态成员数据
	 */
	private boolean excludeDynaData = false;
	/**
	 * 是否校验当前维度成员情况，默认校验
	 */
	private boolean isCheckPar_Son = true;


	/**
	 * 设置维度filter,且为null时，何种维度下允许包含动态成员节点
	 */
	private boolean includeDynamicMemberWhenNullFilter = false;
	
	private boolean excludeNullOrDefault = false;

	public boolean isExcludeNullData() {
		return excludeNullData;
	}

	public void setExcludeNullData(boolean excludeNullData) {
		this.excludeNullData = excludeNullData;
	}

	public void setIncludeDynamicMemberWhenNullFilter(boolean b){
		includeDynamicMemberWhenNullFilter=b;
	}

	public boolean getIncludeDynamicMemberWhenNullFilter(){
		return includeDynamicMemberWhenNullFilter;
	}
	public String getCubecatalog() {
		return _cubecatalog;
	}
	public SQLBuilder(String cubecatalog){
		_cubecatalog=cubecatalog;
	}
	
	public void addSelectField(String... dimKeys){
		for(String f:dimKeys){
			// A repeated key throws MDQueryException, but keys earlier in the same call have
			// already been added, so a failing call leaves a partial selection.
			if(this.selector.contains(f)){
				//set the same field 
				throw new MDQueryException(String.format("set repeated field:%s", f));
			}
			this.selector.add(f);
		}
	}

	public String[] getSelectField() {
		return selector.toArray(new String[0]);
	}

	public void addFilter(String dimKey, String... values) {
		filter.add(Pair.onePair(dimKey, values));
	}
	
	public void addLazyFilter(String dimKey, ISqlLazyFilter filter) {
		// On the first use of a key, compute creates a HashSet; later calls add to the existing
		// set. Adding the same filter instance twice therefore keeps a single entry.
		lazyFilter.compute(dimKey, (k, v) -> {
			Set<ISqlLazyFilter> set = null;
			if (v == null) {
				set = new HashSet<>();
				set.add(filter);
			} else {
				set = v;
				set.add(filter);
			}
			return set;
		});
	}

	public Map<String, Set<ISqlLazyFilter>> getLazyFilter() {
		return lazyFilter;
	}

	public boolean containFilter(String dimKey) {
		return this.getFilter(dimKey) != null;
	}

	/**
	 * Only the first pair with a matching key is replaced, and dimKey must be non-null because
	 * equals is called on it.
	 */
	public void replaceOrAddFilter(String dimKey, String... values) {
		boolean isReplace = false;
		for (int i = 0; i < this.filter.size(); i++) {
			if(dimKey.equals(this.filter.get(i).p1)) {
				this.filter.set(i, Pair.onePair(this.filter.get(i).p1, values));
				isReplace = true;
				break;
			}
		}

		if (!isReplace) {
			this.addFilter(dimKey, values);
		}
	}

	public void mergeOrAddFilter(String dimKey, Set<String> values) {
		boolean isReplace = false;
		for (int i = 0; i < this.filter.size(); i++) {
			if(dimKey.equals(this.filter.get(i).p1)) {
				// The caller's set is modified, because the existing values are added to it.
				// Duplicates collapse, and the merged array follows the set's iteration order. For
				// example, existing {A,B} merged with {B,C} holds the three members A, B and C.
				values.addAll(Arrays.asList(this.filter.get(i).p2));
				this.filter.set(i, Pair.onePair(this.filter.get(i).p1, values.toArray(new String[0])));
				isReplace = true;
				break;
			}
		}

		if (!isReplace) {
			this.addFilter(dimKey, values.toArray(new String[0]));
		}
	}

	public List<Pair<String, String[]>> getFilters() {
		return filter;
	}
	
	public Pair<String, String[]>getFilter(String dimNum){
		// A linear scan returns the first pair whose key equals dimNum, or null; containFilter
		// depends on that null.
		return this.filter.stream().filter(f->f.p1.equals(dimNum)).findFirst().orElse(null);
	}

	public void addMeasures(String... measures) {
		for(String m:measures) {
			if(this.measures.contains(m)) {
				//set the same measure 
				throw new MDQueryException(String.format("set repeated measure:%s", m));
			}
			this.measures.add(m);
		}
	}

	public String[] getMeasures() {
		// When no measures were added, this returns a one-element array holding FMONEY, so callers
		// get at least one measure.
		return this.measures.isEmpty()?new String[] {FacTabFieldDefEnum.FIELD_MONEY.getField()}:this.measures.toArray(new String[] {});
	}

	public void reset() {
		this.selector.clear();
		this.filter.clear();
		this.measures.clear();
	}

	public void checkSelf() {
		if(StringUtils.isEmpty(this._cubecatalog)||this.selector.isEmpty()) {
			throw new MDQueryException(String.format("SQLBuilder is not complete SQL:%s", ToStringHelper.deepToString(this)));
		}
	}
	
	public int getTop() {
		return top;
	}
	
	

	public String toString() {
		return ToStringHelper.deepToString(this);
	}

	public void setTop(int top) {
		this.top = top;
	}
	public boolean isIncludeNull() {
		return isIncludeNull;
	}

	public void setIncludeNull(boolean isIncludeNull) {
		this.isIncludeNull = isIncludeNull;
	}

	public void setCancel(boolean cancel) {
		isCancel = cancel;
	}

	public boolean isCancel() {
		return isCancel;
	}

	public boolean isOnlyNumber() {
		return isOnlyNumber;
	}

	public void setOnlyNumber(boolean onlyNumber) {
		isOnlyNumber = onlyNumber;
	}

    public boolean isExcludeDynaData() {
        return excludeDynaData;
    }

    public void setExcludeDynaData(boolean excludeDynaData) {
        this.excludeDynaData = excludeDynaData;
    }

	public boolean isCheckPar_Son() {
		return isCheckPar_Son;
	}

	public void setCheckPar_Son(boolean checkPar_Son) {
		isCheckPar_Son = checkPar_Son;
	}

	public boolean isExcludeNullOrDefault() {
		return excludeNullOrDefault;
	}

	public void setExcludeNullOrDefault(boolean excludeNullOrDefault) {
		this.excludeNullOrDefault = excludeNullOrDefault;
	}

	public long getModelId() {
		return modelId;
	}

	public void setModelId(long modelId) {
		this.modelId = modelId;
	}
}
