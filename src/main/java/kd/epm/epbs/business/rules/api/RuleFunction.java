/*
 * Declares the built-in functions that rule scripts can call: access to the computing context,
 * logging, building scopes from included or excluded dimension members, member ranges and data
 * lookups, and helpers for logic, text and numbers. Several methods carry the platform KSMethod
 * script annotation. The varargs helpers take loosely typed Object arguments, so their types are
 * checked inside the implementations rather than at the call site.
 */
package kd.epm.epbs.business.rules.api;

import kd.bos.script.annotations.KSMethod;
import kd.epm.epbs.business.rules.core.ComputingContext;
import kd.epm.epbs.business.rules.function.DimMember;
import kd.epm.epbs.business.rules.function.ScopeInfo;

/**
 * 业务规则内置函数
 */
public interface RuleFunction {

    /**
     * context
     */
    ComputingContext getRulesEngineContext();

    // Util
    String log(Object data);

    // 语法糖
    @KSMethod
    Object dget(final String var, final String key);

    /**
     * 包含
     */
    ScopeInfo include(String dim, DimMember[] members);

    /**
     * 排除
     */
    ScopeInfo exclude(String dim, DimMember[] members);

    /**
     * 范围函数[xxx~xxx]
     */
    DimMember rangeMember(String viewNumber, String memberNumber, String range, String type);

    /**
     * Takes several expressions as one array.
     */
    void runs(String[] expressions);

    /**
     * data of Member
     */
    @KSMethod
    String data(String dim, String number);

    /**
     * The one-argument overload of data, taking only the dimension.
     */
    @KSMethod
    String data(String dim);


    // 当前维度
    Object currMember(String dim, int level);

    // 目前支持多个
    @KSMethod
    ScopeInfo scope(ScopeInfo... scopes);

    @KSMethod
    boolean and(Boolean... boolean1) ;

    @KSMethod
    boolean or(Boolean... boolean1) ;

    @KSMethod
    String abs(Object... args);

    @KSMethod
    String mid(Object... args);

    @KSMethod
    Object round(Object... args);

    @KSMethod
    Object like(Object... args);
}
