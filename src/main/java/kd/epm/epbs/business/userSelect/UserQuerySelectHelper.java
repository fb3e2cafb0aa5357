/*
 * Picks a default model id and business domain id by taking the first row a query returns.
 * getRandomModelId filters with the conditions from ModelF7ParamContext, ordered by srcappnum and
 * then newest modifytime. getRandomDomainId takes a domain linked to the model. Both return 0 when
 * nothing matches.
 */
package kd.epm.epbs.business.userSelect;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.bd.model.ModelF7ParamContext;

public class UserQuerySelectHelper {

    public static long getRandomModelId(ModelF7ParamContext ctx){
        DynamicObjectCollection dys = QueryServiceHelper.query("epbs_model", "id", ctx.genQFilter().toArray(), "srcappnum,modifytime desc");
        if(dys.isEmpty()){
            return 0;
        }
        return ((DynamicObject) dys.get(0)).getLong("id");
    }

    public static long getRandomDomainId(long modelId){
        // No sort order is given here, so which linked domain comes first depends on the query.
        DynamicObjectCollection dys = QueryServiceHelper.query("emr_businessdomain", "id", new QFilter("model","=",modelId).toArray());
        if(dys.isEmpty()){
            return 0;
        }
        return ((DynamicObject) dys.get(0)).getLong("id");
    }

}
