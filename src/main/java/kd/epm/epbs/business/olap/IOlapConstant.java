/*
 * Constants shared by OLAP query and save code: tracer and audit keys, the separators "|" and "_",
 * the Entity dimension key, a cell-set count cap of 100000, and a watch logger that any extending
 * type, such as IMDResultSet, inherits.
 */
package kd.epm.epbs.business.olap;

import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;

public interface IOlapConstant {
	public static final String TRACER_TYPE = "olap";
	public static final String OLAP_QUERY = "query";
	public static final String OLAP_SAVE = "save";
	public static final String RESULT_COUNT = "count";
	public static final String AUDIT_NAME="olap_cost";
	public static final String TRACER_DBROUTEKEY="route";
	public static final String TRACER_SQL="sql";
	public static final String JOIN_ON_OLAPCOMBO = "|";
	public static final String ORG_RELA_SIGN = "_";
	public static final String ENTITY_DIM = "Entity";
	public final static int CELLSET_MAX_COUNT = 100000;
	public static final WatchLogger logger = EpbsLogFactory.getWatchLogInstance(IOlapConstant.class);
}
