// Stand-in of the host platform's list column, written for this project.
package kd.bos.list;

import kd.bos.dataentity.entity.LocaleString;

/**
 * A column of a list: the field it shows and its caption.
 */
public class ListColumn implements IListColumn {
    private String listFieldKey;
    private LocaleString caption;

    @Override
    public String getListFieldKey() {
        return listFieldKey;
    }

    public void setListFieldKey(String listFieldKey) {
        this.listFieldKey = listFieldKey;
    }

    @Override
    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }
}
