package kd.epm.epdm.business.etl.vo.iscx.node;

import kd.epm.epdm.business.etl.vo.iscx.Base;
import kd.epm.epdm.business.etl.vo.iscx.flow.CatalogEnum;

/**
 * The node that starts a flow run.
 */
public abstract class EventModelNode extends Base {

    /**
     * Protected, so only subclasses can give a start node its catalog.
     */
    protected EventModelNode(CatalogEnum catalog) {
        super(catalog);
    }
}
