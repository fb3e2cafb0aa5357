package kd.epm.epdm.business.importscheme;

import java.util.ArrayList;
import java.util.List;

/**
 * The target fields of an import, in three groups: plain fields, candidate keys and the primary key. Their
 * sqlIndex values together number the parameters of the import's statements.
 */
public class EPDMImportFieldGroup {

    private final List<EPDMImportField> fieldList = new ArrayList<>();

    private final List<EPDMImportField> candidateFieldList = new ArrayList<>();

    private final List<EPDMImportField> pkFieldList = new ArrayList<>();

    /** The primary key is itself a candidate key; uniqueness and lookup then use it alone. */
    private boolean prKeyInCandidateFieldList;

    /** The primary key is mapped from a file column. */
    private boolean pkInField;

    /** Every field of the three groups: plain fields, candidate keys, then the primary key. */
    public List<EPDMImportField> getAllField() {
        // Builds a new list on each call, in group order (plain fields, candidate keys, primary
        // key); changing it leaves the groups as they are.
        List<EPDMImportField> all = new ArrayList<>(fieldList);
        all.addAll(candidateFieldList);
        all.addAll(pkFieldList);
        return all;
    }

    /**
     * The adders only append: a group keeps call order, and a field added twice shows up twice in
     * getAllField.
     */
    public void addFieldList(EPDMImportField field) {
        fieldList.add(field);
    }

    public void addCandidateFieldList(EPDMImportField field) {
        candidateFieldList.add(field);
    }

    public void addPkFieldList(EPDMImportField field) {
        pkFieldList.add(field);
    }

    /**
     * The getters return the live lists, so a caller that changes one changes the group.
     */
    public List<EPDMImportField> getFieldList() {
        return fieldList;
    }

    public List<EPDMImportField> getCandidateFieldList() {
        return candidateFieldList;
    }

    public List<EPDMImportField> getPkFieldList() {
        return pkFieldList;
    }

    public boolean isPrKeyInCandidateFieldList() {
        return prKeyInCandidateFieldList;
    }

    public void setPrKeyInCandidateFieldList(boolean prKeyInCandidateFieldList) {
        this.prKeyInCandidateFieldList = prKeyInCandidateFieldList;
    }

    public boolean isPkInField() {
        return pkInField;
    }

    public void setPkInField(boolean pkInField) {
        this.pkInField = pkInField;
    }
}
