/*
 * Serializable record of one traced operation: user, operation name, description and time, request
 * trace id, parent id, stack detail and numeric unique id. save copies each field into the
 * property of the same name on a new object of the trace log entity, then inserts it as a
 * one-element list through LogORM.
 */
package kd.epm.epbs.business.rules.trace;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logorm.LogORM;

public class TraceLogMsg implements Serializable {
    private static final long serialVersionUID = 1L;
    public static final String BCM_TRACEOPLOG = "bcm_traceoplog";

    private String username;
    private String opname;
    private String opdesc;
    private Date opdate;
    private String traceid;
    private long pid;
    private String detail;
    private long uniqueid;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getOpname() {
        return opname;
    }

    public void setOpname(String opname) {
        this.opname = opname;
    }

    public String getOpdesc() {
        return opdesc;
    }

    public void setOpdesc(String opdesc) {
        // Cuts descriptions to 200 characters; the argument must be non-null because its length is
        // read first.
        if(opdesc.length() > 200)
            opdesc = opdesc.substring(0, 200);
        this.opdesc = opdesc;
    }

    public Date getOpdate() {
        return opdate;
    }

    public void setOpdate(Date opdate) {
        this.opdate = opdate;
    }

    public String getTraceid() {
        return traceid;
    }

    public void setTraceid(String traceid) {
        this.traceid = traceid;
    }

    public long getPid() {
        return pid;
    }

    public void setPid(long pid) {
        this.pid = pid;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        // Cuts detail to 500 characters, the same bound getThreadTrace works toward; a null
        // argument is not accepted.
        if(detail.length() > 500)
            detail = detail.substring(0, 500);
        this.detail = detail;
    }

    public long getUniqueid() {
        return uniqueid;
    }

    public void setUniqueid(long uniqueid) {
        this.uniqueid = uniqueid;
    }
    
    public void save(){
        // The property names set below must exist on this entity's metadata.
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(BCM_TRACEOPLOG);
        DynamicObject dynamicObject = new DynamicObject(entityType);
        dynamicObject.set("username", getUsername());
        dynamicObject.set("opname", getOpname());
        dynamicObject.set("opdesc", getOpdesc());
        dynamicObject.set("opdate", getOpdate());
        dynamicObject.set("traceid", getTraceid());
        dynamicObject.set("detail", getDetail());
        dynamicObject.set("pid", getPid());
        dynamicObject.set("uniqueid", getUniqueid());
        List<DynamicObject> objects = new ArrayList<>();
        objects.add(dynamicObject);
        LogORM logORM = LogORM.create();
        logORM.insert(objects);
    }
    
}
