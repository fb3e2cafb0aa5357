/*
 * Exposes one OLAP result both as an MDResultSet and as an MDResultSetReader.
 */
package kd.epm.epbs.business.olap.bean;

public interface IOlapResultSet {
	public abstract MDResultSet getMDResultSet();

	public abstract MDResultSetReader getMDResultSetReader();
}
