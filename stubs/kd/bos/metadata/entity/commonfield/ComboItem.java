// Stand-in of the host platform's form designer field metadata, written for this project.
package kd.bos.metadata.entity.commonfield;

import kd.bos.dataentity.entity.LocaleString;

/**
 * One item of a combo field: its sequence, caption and value.
 */
public class ComboItem {
    private int seq;
    private LocaleString caption;
    private String value;

    public ComboItem(int seq, LocaleString caption, String value) {
        this.seq = seq;
        this.caption = caption;
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
