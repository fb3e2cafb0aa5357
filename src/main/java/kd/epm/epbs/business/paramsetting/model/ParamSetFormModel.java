/*
 * Holds the layout of a parameter-setting form: the controls it shows, a form plugin and a form
 * id. ParamSettingModel stores it as a JSON string and reads it back, and for the custom form type
 * its formId is the form that gets opened.
 */
package kd.epm.epbs.business.paramsetting.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;
import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class ParamSetFormModel implements Serializable {
    public static final long serialVersionUID = -1L;
    private List<ParamSetControl> controls;
    private String formPlugin;
    private String formId;


    public List<ParamSetControl> getControls() {
        return controls;
    }

    public void setControls(List<ParamSetControl> controls) {
        this.controls = controls;
    }


    public String getFormPlugin() {
        return formPlugin;
    }

    public void setFormPlugin(String formPlugin) {
        this.formPlugin = formPlugin;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }
}
