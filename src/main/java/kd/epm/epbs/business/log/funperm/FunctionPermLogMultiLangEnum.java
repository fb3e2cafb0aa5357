/*
 * Gives each operation recorded in the function-permission log a localized display name. Each
 * constant holds a MultiLangEnumBridge built from a default Chinese text, a resource key and a
 * project name, and getOperateName loads the text through it.
 */
package kd.epm.epbs.business.log.funperm;

import kd.epm.epbs.common.enums.MultiLangEnumBridge;

public enum FunctionPermLogMultiLangEnum {


	/**
	 * 直接授权-分配
	 */
	DIRECT_Distribute(
			new MultiLangEnumBridge("直接授权-分配", "FunctionPermLogMultiLangEnum_1", "epm-epbs-business")),
	/**
	 * 直接授权-反分配
	 */
	DIRECT_DelDistribute(
			new MultiLangEnumBridge("直接授权-反分配", "FunctionPermLogMultiLangEnum_2", "epm-epbs-business")),

	/**
	 * 角色授权-分配
	 */
	RoleEite_Distribute(
			new MultiLangEnumBridge("角色授权-分配", "FunctionPermLogMultiLangEnum_3", "epm-epbs-business")),
	/**
	 * 角色授权-反分配
	 */
	RoleEite_DelDistribute(
			new MultiLangEnumBridge("角色授权-反分配", "FunctionPermLogMultiLangEnum_4", "epm-epbs-business")),

	/**
	 * 联合权限-分配
	 */
	UnionPerm_Distribute(
			new MultiLangEnumBridge("联合权限-分配", "FunctionPermLogMultiLangEnum_5", "epm-epbs-business")),
	/**
	 * 联合权限-反分配
	 */
	UnionPerm_DelDistribute(
			new MultiLangEnumBridge("联合权限-反分配", "FunctionPermLogMultiLangEnum_6", "epm-epbs-business")),

	/**
	 * 分配角色
	 */
	Role_Distribute(
			new MultiLangEnumBridge("分配角色", "FunctionPermLogMultiLangEnum_7", "epm-epbs-business")),

	/**
	 * 反分配角色
	 */
	Role_DelDistribute(
			new MultiLangEnumBridge("反分配角色", "FunctionPermLogMultiLangEnum_8", "epm-epbs-business")),

	/**
	 * Used by RoleStatusChangeHandler when isEnable is true; ROLE_DISABLE is used when it is
	 * false.
	 */
	ROLE_ENABLE(new MultiLangEnumBridge("启用角色", "FunctionPermLogMultiLangEnum_9",
			"epm-epbs-business")),

	ROLE_DISABLE(new MultiLangEnumBridge("禁用角色", "FunctionPermLogMultiLangEnum_10",
			"epm-epbs-business"))
	;

	/**
	 * Bridge holding the default text and resource key from which the operation name is loaded.
	 */
	private MultiLangEnumBridge multiLangEnumBridge;

	FunctionPermLogMultiLangEnum(MultiLangEnumBridge multiLangEnumBridge) {
		this.multiLangEnumBridge = multiLangEnumBridge;
	}

	/**
	 * The text is loaded through loadKDString on each call rather than being stored in the
	 * constant.
	 */
	public String getOperateName() {
		return multiLangEnumBridge.loadKDString();
	}

}
