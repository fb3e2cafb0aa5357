/*
 * Contract for paged relation-data queries; ID_FIELD is the lowercased ID column name that
 * implementations use to look up each returned row's primary key.
 */
package kd.epm.epbs.business.relation;

import java.util.Locale;

import kd.epm.epbs.business.relation.model.RdQueryComInfo;
import kd.epm.epbs.business.relation.model.RdResultSet;
import kd.epm.epbs.common.enums.ErTableColEnum;

public interface IRdQueryService {

	String ID_FIELD =   ErTableColEnum.ID.name().toLowerCase(Locale.ROOT);

	RdResultSet queryData(RdQueryComInfo queryComInfo, int startIndex, int bizPageSize);
}
