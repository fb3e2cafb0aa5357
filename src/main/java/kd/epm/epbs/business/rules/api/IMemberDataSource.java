package kd.epm.epbs.business.rules.api;

/**
 * 业务规则执行依赖的成员数据源
 */
public interface IMemberDataSource {
}
