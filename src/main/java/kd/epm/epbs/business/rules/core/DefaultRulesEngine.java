/*
 * Concrete rules engine that adds nothing of its own and passes the OLAP connection and outline to
 * AbstractRulesEngine.
 */
package kd.epm.epbs.business.rules.core;

import kd.bos.olap.dataSources.OlapConnection;
import kd.epm.epbs.business.rules.api.AbstractRulesEngine;
import kd.epm.epbs.business.rules.api.IOutline;

public class DefaultRulesEngine extends AbstractRulesEngine {


    public DefaultRulesEngine(OlapConnection olapConnection, IOutline outline) {
        super(olapConnection, outline);
    }

}
