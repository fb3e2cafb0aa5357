// Stand-in of the host platform's control tips, written for this project.
package kd.bos.entity;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;

/**
 * A tip shown next to a control: title, content, how it is triggered and shown.
 */
public class Tips implements Serializable {
    private static final long serialVersionUID = 1L;
    private LocaleString title;
    private LocaleString content;
    private String triggerType;
    private String type;
    private boolean isConfirm;
    private boolean showIcon;

    public void setTitle(LocaleString title) {
        this.title = title;
    }

    public void setContent(LocaleString content) {
        this.content = content;
    }

    public void setTriggerType(String triggerType) {
        this.triggerType = triggerType;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setIsConfirm(boolean isConfirm) {
        this.isConfirm = isConfirm;
    }

    public void setShowIcon(boolean showIcon) {
        this.showIcon = showIcon;
    }
}
