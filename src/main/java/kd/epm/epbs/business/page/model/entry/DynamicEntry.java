/*
 * Groups page elements under one entry sign and forwards both build phases to each element in
 * insertion order. addElement records this entry on the element, which is what makes an element
 * such as TextEditElement place its metadata in this entry's EntryAp instead of its area.
 */
package kd.epm.epbs.business.page.model.entry;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.metadata.form.control.EntryAp;
import kd.epm.epbs.business.page.model.Element;
import kd.epm.epbs.business.page.model.PageBasicInfo;

public class DynamicEntry extends PageBasicInfo {

    private List<Element> elementListList = new ArrayList<>();

    /**
     * Transient, so it is not serialized; getEntryAp creates it on first use, keyed by the entry's
     * sign, and recreates it after deserialization.
     */
    private transient EntryAp entryAp;

    public DynamicEntry(String sign) {
        setSign(sign);
    }

    @Override
    public void bindCtrlMapping(IFormView view) {
            elementListList.forEach(e->e.bindCtrlMapping(view));
    }

    @Override
    public void addToFront() {
        elementListList.forEach(e->e.addToFront());
    }

    /**
     * Adding through getElementListList().add skips setEntry, so elements added that way are not
     * tied to this entry.
     */
    public void addElement(Element element) {
        elementListList.add(element);
        element.setEntry(this);
    }

    public List<Element> getElementListList() {
        return elementListList;
    }

    public EntryAp getEntryAp() {
        if (entryAp == null) {
            entryAp = new EntryAp();
            entryAp.setKey(getSign());
        }
        return entryAp;
    }
}
