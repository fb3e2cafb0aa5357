package kd.epm.epbs.business.page.model;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.metadata.form.ContainerAp;

/**
 * A container of a dynamic page holding elements in insertion order; its sign is the key of its
 * container control, and the user-defined sign is the name page code finds it by.
 */
public class Area extends PageBasicInfo {

    private static final long serialVersionUID = 1L;
    private String userDefindSign;
    private List<Element> elementListList = new ArrayList<>();

    /**
     * Transient, so after deserialization it is rebuilt lazily by getContainerap.
     */
    private transient ContainerAp containerap;

    public Area(String sign, String userDefindSign) {
        setSign(sign);
        this.userDefindSign = userDefindSign;
    }

    public String getUserDefindSign() {
        return userDefindSign;
    }

    /**
     * Sets the back-reference so the element places itself in this area.
     */
    public void addElement(Element element) {
        elementListList.add(element);
        element.setArea(this);
    }

    /**
     * Returns the live list. Changes to it skip the setArea call that addElement makes.
     */
    public List<Element> getElementListList() {
        return elementListList;
    }

    public ContainerAp getContainerap() {
        // Built on the first call and then kept, and built again after deserialization. Its key is
        // the sign at the time of that call.
        if (containerap == null) {
            containerap = new ContainerAp();
            containerap.setKey(getSign());
        }
        return containerap;
    }

    @Override
    public void bindCtrlMapping(IFormView view) {
        // Each element binds itself, in insertion order. An empty area binds nothing.
        elementListList.forEach(e -> e.bindCtrlMapping(view));
    }

    @Override
    public void addToFront() {
        // The area draws no look of its own here; only its elements do.
        elementListList.forEach(Element::addToFront);
    }
}
