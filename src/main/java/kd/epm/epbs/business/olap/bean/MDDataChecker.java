/*
 * Holds per-dimension default members, filled once through an IBuilderCommonInfo callback, plus a
 * parent-child check flag that starts as true. getOrDefault returns the given member when it is
 * non-empty and otherwise falls back to the stored default, which is null for any dimension the
 * builder never filled.
 */
package kd.epm.epbs.business.olap.bean;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public class MDDataChecker {

	/**
	 * 设置是否子集校验 - 默认校验
	 */
	private boolean isCheckPar_Son = true;

	/***
	 * 维度成员集合
	 */
	private final Map<String, String> commonInfoMap = new HashMap<>(8);

	public void build(IBuilderCommonInfo builder) {
		Objects.requireNonNull(builder).build(commonInfoMap);
	}

	public String getOrDefault(String dim, String member) {
		return StringUtils.isNotEmpty(member) ? member : this.getMembByDim(dim);
	}

	private String getMembByDim(String dim) {
		return this.commonInfoMap.get(dim);
	}

	public boolean isCheckPar_Son() {
		return isCheckPar_Son;
	}

	public void setCheckPar_Son(boolean checkPar_Son) {
		isCheckPar_Son = checkPar_Son;
	}


	interface IBuilderCommonInfo {
		void build(Map<String, String> commonInfo);
	}
}
