/*
 * Adds a script and its title to the source-field, target-field and default-value settings
 * inherited from ValueConvertRule; Jackson writes the title under script_title and the script
 * under its own name.
 */
package kd.epm.epdm.business.etl.vo.iscx.node;

import com.fasterxml.jackson.annotation.JsonProperty;

import kd.epm.epdm.business.etl.vo.iscx.flow.CatalogEnum;

/**
 * Converts by a script.
 */
public class ScriptRule extends ValueConvertRule {

    private String script;

    @JsonProperty("script_title")
    private String scriptTitle;

    public ScriptRule(CatalogEnum catalog) {
        super(catalog);
    }

    public String getScript() {
        return script;
    }

    public void setScript(String script) {
        this.script = script;
    }

    public String getScriptTitle() {
        return scriptTitle;
    }

    public void setScriptTitle(String scriptTitle) {
        this.scriptTitle = scriptTitle;
    }
}
