/*
 * Serializable holder pairing a DivisionBaseDataInput with a Long id, which
 * GlobalIdUtil.genGlobalLongId() fills when the object is created and setId can replace.
 */
package kd.epm.epbs.business.bd.manage.task.dto;

import java.io.Serializable;

import kd.epm.epbs.common.util.GlobalIdUtil;

public class DivisionBaseDataTaskInput implements Serializable {

    private Long id = GlobalIdUtil.genGlobalLongId();
    
    private DivisionBaseDataInput input;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public DivisionBaseDataInput getInput() {
        return input;
    }

    public void setInput(DivisionBaseDataInput input) {
        this.input = input;
    }
}
