/*
 * Describes one control on a parameter-setting form: its type, localized name, number, style map
 * and a tips definition kept as a JSON string. Jackson leaves null fields out when serializing,
 * and the two WithDefault getters are ignored by Jackson, so their fallbacks are never written
 * out. createTips turns the stored JSON into a platform Tips object. createTextTips builds JSON
 * for a hover text tip, using the Title and Content keys that createTips reads back as localized
 * strings.
 */
package kd.epm.epbs.business.paramsetting.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.Tips;
import kd.epm.epbs.business.paramsetting.util.PsControlFieldUtils;
import kd.epm.epbs.common.util.JSONUtils;

import org.apache.commons.lang.reflect.MethodUtils;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class ParamSetControl implements Serializable {
    public static final long serialVersionUID = -1L;

    private int type;
    private LocaleString name;
    private String number;
    private Map<String, Object> styles;
    private String tips;


    public ParamSetControl() {


    }

    public ParamSetControl(int type) {
        this.type = type;

    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public LocaleString getName() {
        return name;
    }

    @JsonIgnore
    public LocaleString getNameWithDefault() {
        // Falls back to a localized label from the epm-epbs-business resources when no name was
        // set, so a missing name still shows a label.
        return name == null ? ResManager.getLocaleString(ResManager.loadKDString("参数值", "ParamSetControl_1", "epm-epbs-business", new Object[0]), "", "") :
                name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    @JsonIgnore
    public String getNumberWithDefault() {
        // Only null falls back to params; an empty string is returned as it is.
        return number == null ? "params" : number;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public Map<String, Object> getStyles() {
        return styles;
    }

    public void setStyles(Map<String, Object> styles) {
        this.styles = styles;
    }


    public String getTips() {
        return tips;
    }

    public void setTips(String tips) {
        this.tips = tips;
    }

    /**
     * Returns null when tips is null or empty. Title and Content values are read as maps of locale
     * to text, and _Type_ is skipped. Any other key is applied by calling the Tips setter named
     * set plus the key: TriggerType with hover calls setTriggerType("hover"). A key with no
     * matching setter, or a value of the wrong type, is left unapplied.
     */
    public Tips createTips() {
        if (StringUtils.isNotEmpty(tips)) {
            Map<String, Object> parse = (Map<String, Object>) JSONUtils.parse(tips, Map.class);

            Tips tips = new Tips();
            parse.forEach((k, v) -> {
                if ("Title".equals(k)) {
                    if (v != null)
                        tips.setTitle(LocaleString.fromMap((Map<String, String>) v));
                } else if ("Content".equals(k)) {
                    if (v != null)
                        tips.setContent(LocaleString.fromMap((Map<String, String>) v));
                } else if ("_Type_".equals(k)) {

                } else {
                    try {
                        MethodUtils.invokeMethod(tips, "set" + k, v);

                    } catch (Exception e) {

                    }
                }

            });

            return tips;
        }
        return null;

    }


    public static String createTextTips(LocaleString title, LocaleString text) {
        Map<String, Object> map = new HashMap<String, Object>(16);

        map.put("TriggerType", "hover");
        map.put("Type", "text");
        map.put("IsConfirm", false);
        map.put("ShowIcon", true);
        map.put("Content", text);
        map.put("Title", title);
        return PsControlFieldUtils.toJsonString(map);
    }
}
