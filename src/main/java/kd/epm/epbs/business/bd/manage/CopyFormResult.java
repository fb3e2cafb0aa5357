/*
 * Serializable carrier for the result of one copy: the source id, plus the new id, number and
 * name, with the name kept as a plain Object of any type.
 */
package kd.epm.epbs.business.bd.manage;

import java.io.Serializable;

public class CopyFormResult implements Serializable {
    private Long soucreId;
    private Long newId;
    private String newNumber;
    private Object newName;

    public Long getNewId() {
        return newId;
    }

    public void setNewId(Long newId) {
        this.newId = newId;
    }

    public Long getSoucreId() {
        return soucreId;
    }

    public void setSoucreId(Long soucreId) {
        this.soucreId = soucreId;
    }

    public String getNewNumber() {
        return newNumber;
    }

    public void setNewNumber(String newNumber) {
        this.newNumber = newNumber;
    }

    public Object getNewName() {
        return newName;
    }

    public void setNewName(Object newName) {
        this.newName = newName;
    }
}
