/*
 * Enumerates node catalogs, each with a lookup number and a step value, and resolves a catalog to
 * the id of its iscx_catalog record. getCatalog looks the record up by number and falls back to a
 * newly generated global id when the number is empty or no record with a number matches.
 */
package kd.epm.epdm.business.etl.vo.iscx.flow;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.common.util.GlobalIdUtil;

public enum CatalogEnum {
    EventModel("EPM_53C04739",1), DataQuery("EPM_DCA001F6",1),InputParam("EPM_85BB4243",1) ,
    /**
     * NoticeError and NoticeSuccess carry the same number, so getCatalog resolves both to the same
     * catalog record.
     */
    DataLoad("EPM_378640A4",4),NoticeError("EPM_2D20FF0C",1),NoticeSuccess("EPM_2D20FF0C",1),
    DataMapping("EPM_B23952D6",2),FlowType("EPM_24350924",0),Other("",1);
    private final String number;
    private final int step;

    CatalogEnum(String number,int step) {
        this.number = number;
        this.step = step;
    }

    public String getNumber() {
        return number;
    }

    public int getStep() {
        return step;
    }

    /**
     * Returns the record id as text; both fallback branches return a generated id instead of a
     * stored one.
     */
    public String getCatalog() {
        if(StringUtils.isEmpty(getNumber())){
            return GlobalIdUtil.genGlobalLongId()+"";
        }
        QFilter filter = new QFilter("number","=",getNumber());
        DynamicObject catalogObj=QueryServiceHelper.queryOne("iscx_catalog", "id,number", new QFilter[]{filter});
        if(null == catalogObj || StringUtils.isEmpty(catalogObj.getString("number"))){
            return GlobalIdUtil.genGlobalLongId()+"";
        }
        return catalogObj.getLong("id")+"";
    }

}
