/*
 * Holds a script-mapping data node: the script, its title and a timeout, on top of the input and
 * output wiring inherited from DataBase.
 */
package kd.epm.epdm.business.etl.vo.iscx.node;

import com.fasterxml.jackson.annotation.JsonProperty;

import kd.epm.epdm.business.etl.vo.iscx.flow.CatalogEnum;

public class ScriptMapping extends DataBase {

    private int timeout;
    /**
     * Serialized under script_title instead of the Java field name.
     */
    @JsonProperty("script_title")
    private String scriptTitle;
    private String script;

    public ScriptMapping(CatalogEnum catalog) {
        super(catalog);
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public String getScriptTitle() {
        return scriptTitle;
    }

    public void setScriptTitle(String scriptTitle) {
        this.scriptTitle = scriptTitle;
    }

    public String getScript() {
        return script;
    }

    public void setScript(String script) {
        this.script = script;
    }


}
