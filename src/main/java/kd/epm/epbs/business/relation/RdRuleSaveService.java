/*
 * Saves relation rows like RdSaveService, except update requests carry no ID filter, only the
 * custom filter when one is set.
 */
package kd.epm.epbs.business.relation;

import java.util.ArrayList;
import java.util.List;

import kd.epm.epbs.business.mservice.EPDMFilter;
import kd.epm.epbs.business.relation.model.RdRow;

public class RdRuleSaveService extends RdSaveService {


    @Override
    protected List<EPDMFilter> buildUpdateFilter(RdRow updateRow) {

        return new ArrayList<>();

    }

}
