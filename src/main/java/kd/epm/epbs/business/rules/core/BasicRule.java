package kd.epm.epbs.business.rules.core;

/**
 * 规则
 * 
 */
public class BasicRule {
}
