/*
 * Places an icon control, identified by its sign and font class, on a dynamic page. addToFront
 * adds VectorAp metadata to the owning area's container metadata, always the area and never an
 * entry. At runtime bindCtrlMapping adds a TextProp under the sign to the main entity when none
 * exists and attaches a control built from a VectorAp to the area's control. getControl returns a
 * Vector bound to the view with the same key and font class.
 */
package kd.epm.epbs.business.page.model;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Vector;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.control.VectorAp;

public class VectorElement extends Element {

    private static final long serialVersionUID = 1L;

    private String fontClass;

    /**
     * Only sign and font class are set; the element carries no name.
     */
    public VectorElement(String sign, String fontClass) {
        setSign(sign);
        this.fontClass = fontClass;
    }

	@Override
	public Control getControl(IFormView view) {
		Vector vector = new Vector();
		vector.setModel(view.getModel());
		vector.setView(view);
		vector.setKey(getSign());
		vector.setFontClass(getFontClass());
		return vector;
	}

	/**
	 * Runs addLabelToMainEntity only when no property with this sign exists yet. The target
	 * container is the control keyed by the area's sign.
	 */
	@Override
	public void bindCtrlMapping(IFormView view) {
        MainEntityType mainEntityType = view.getModel().getDataEntityType();
        DataEntityPropertyCollection props = mainEntityType.getProperties();
        if(!props.containsKey(getSign())){
            addLabelToMainEntity((Container) view.getControl(getArea().getSign()), mainEntityType, entityMeta, getSign(), view.getModel(), view);
        }
    }
	
	@Override
    public void addToFront() {
        // The VectorAp gets the sign as key plus the font class, then the shared default style.
        VectorAp vectorAp = new VectorAp();
        vectorAp.setKey(getSign());
        vectorAp.setfontClass(getFontClass());
        setDefaultStyle(vectorAp);
        getArea().getContainerap().getItems().add(vectorAp);

    }
	
	/**
	 * Follows the same steps as TextEditElement.addTextFieldToMainEntity, but the runtime control
	 * comes from a VectorAp and is used as a plain Control.
	 */
	private void addLabelToMainEntity(Container targContainer, MainEntityType targetEntity,
			EntityMetadata entityMeta, String fieldKey, IDataModel model, IFormView view) {
		TextProp fieldprop = new TextProp();
		fieldprop.setName(fieldKey);
		targetEntity.addProperty(fieldprop);
		// For an EntryGrid, the property is also added to the row type of the entry property keyed
		// by the grid's key.
		if (targContainer instanceof EntryGrid) {
			EntryProp entryprop = (EntryProp) targetEntity.getProperties().get(targContainer.getKey());
			entryprop._collectionItemPropertyType.addProperty(fieldprop);
		}
		VectorAp field = new VectorAp();
		field.setName(new LocaleString(fieldKey));
		field.setKey(fieldKey);
		Control control = field.buildRuntimeControl();
		control.setModel(model);
		control.setView(view);
		targContainer.getItems().add(control);
	}

    public String getFontClass() {
        return fontClass;
    }

    public void setFontClass(String fontClass) {
        this.fontClass = fontClass;
    }

}
