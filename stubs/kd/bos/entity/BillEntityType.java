// Stand-in of the host platform's bill entity metadata, written for this project.
package kd.bos.entity;

public class BillEntityType extends MainEntityType {
    public BillEntityType() {
    }

    public BillEntityType(String name) {
        super(name);
    }

    /** The property holding the bill's number ("billno"; a base data's is its number property). */
    public String getBillNo() {
        return "billno";
    }
}
