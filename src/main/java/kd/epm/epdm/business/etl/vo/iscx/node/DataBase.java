package kd.epm.epdm.business.etl.vo.iscx.node;

import kd.epm.epdm.business.etl.vo.iscx.Base;
import kd.epm.epdm.business.etl.vo.iscx.flow.CatalogEnum;

/**
 * A node that moves data: the data model it reads (input) and the one it writes (output), by id; "0" for
 * none.
 */
public abstract class DataBase extends Base {

    /**
     * Neither id has a default: both stay null until set, so the "0" for none has to be set
     * explicitly.
     */
    private String input;

    private String output;

    public DataBase(CatalogEnum catalog) {
        super(catalog);
    }

    public String getInput() {
        return input;
    }

    public void setInput(String input) {
        this.input = input;
    }

    public String getOutput() {
        return output;
    }

    public void setOutput(String output) {
        this.output = output;
    }
}
