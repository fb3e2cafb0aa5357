/*
 * Contract for saving a batch of relation rows in one call and returning the outcome as one
 * result.
 */
package kd.epm.epbs.business.relation;

import kd.epm.epbs.business.relation.model.RdResultSave;
import kd.epm.epbs.business.relation.model.RdSaveComInfo;

public interface IRdSaveService {

    RdResultSave saveDataMult(RdSaveComInfo saveComInfo);
}
