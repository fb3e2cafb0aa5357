/*
 * Builds a text field element for a dynamically assembled page in two phases. addToFront writes
 * design-time field metadata into the owning entry's or area's container metadata. bindCtrlMapping
 * and getControl work against a live form view: the first adds a TextProp to the view's main
 * entity type when no property with the element's sign exists, and the second returns a TextEdit
 * bound to that sign. The sign serves as key and id throughout, so the metadata, the entity
 * property and the runtime control all meet on the same string.
 */
package kd.epm.epbs.business.page.model;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.FieldAp;

public class TextEditElement extends Element{

    private static final long serialVersionUID = 1L;
    private String number;
    private String entity;
    private int editStyle;
    private int fieldStyle;
    private boolean showTitle;
    private Tips tips;

    private String color;

    public boolean isShowTitle() {
		return showTitle;
	}

	public final void setShowTitle(boolean showTitle) {
		this.showTitle = showTitle;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getEntity() {
		return entity;
	}

	public void setEntity(String entity) {
		this.entity = entity;
	}

	public int getEditStyle() {
        return editStyle;
    }

    public final void setEditStyle(int editStyle) {
        this.editStyle = editStyle;
    }
    
    public int getFieldStyle() {
		return fieldStyle;
	}

	public final void setFieldStyle(int fieldStyle) {
		this.fieldStyle = fieldStyle;
	}

	public Tips getTips() {
		return tips;
	}

	public void setTips(Tips tips) {
		this.tips = tips;
	}

	public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    /**
     * The constructor defaults to edit style 1, field style 0 and a visible title, written through
     * final setters that subclasses cannot override.
     */
    public TextEditElement(String name, String sign, String entity) {
        setName(name);
        setSign(sign);
        this.entity=entity;
        setEditStyle(1);
        setFieldStyle(0);
        setShowTitle(true);

    }

    @Override
    public void addToFront() {
        // Whether the element belongs to an entry decides the metadata type here and, at the end
        // of the method, which container receives it; both branches are then handled through the
        // FieldAp casts below.
        ControlAp ap=getEntry()!=null?new EntryFieldAp():new FieldAp();
        ((FieldAp)ap).setFireUpdEvt(true);
        ((FieldAp)ap).setName(new LocaleString(getName()));
        ((FieldAp)ap).setKey(getSign());
        // The TextField gets the sign as both id and key, the same values given to the FieldAp, so
        // the field and its display metadata line up.
        TextField basedata=new TextField();
        basedata.setEditStyle(getEditStyle());
        ((FieldAp)ap).setId(getSign());
        basedata.setId(getSign());
        basedata.setKey(getSign());
        ((FieldAp)ap).setShowTitle(isShowTitle());
        ((FieldAp)ap).setField(basedata);

        ((FieldAp)ap).setLock(getLock());
        // setDefaultStyle runs before setFieldStyle, so any field style the defaults set is
        // replaced by this element's own.
        setDefaultStyle(ap);
        ((FieldAp)ap).setFieldStyle(getFieldStyle());
        // Tips and colour are written only when set, otherwise the metadata keeps its own values.
        if (getTips() != null) {
			((FieldAp)ap).setCtlTips(getTips());
		}
        // 设置字体颜色
        if (getColor() != null) {
            ((FieldAp)ap).setForeColor(getColor());
        }
        // Entry fields go into the entry's lazily created EntryAp items, all others into the
        // area's container metadata.
        if (getEntry()!=null){
            getEntry().getEntryAp().getItems().add(ap);
        }else {
            getArea().getContainerap().getItems().add(ap);
        }

    }

    @Override
    public void bindCtrlMapping(IFormView view) {
        MainEntityType mainEntityType = view.getModel().getDataEntityType();
        DataEntityPropertyCollection props = mainEntityType.getProperties();
        // The containsKey check keeps repeated calls from adding a second property under the same
        // key.
        if (!props.containsKey(getSign())) {
            addTextFieldToMainEntity(getContainer(view), mainEntityType, entityMeta, getSign(), view.getModel(),view,isDbIgnore());
        }
    }

    @Override
    public Control getControl(IFormView view) {
        // Only key, model, view and, for entry fields, the entry's sign as entry key are set; no
        // metadata is read here.
        TextEdit edit=new TextEdit();
        edit.setKey(getSign());
        edit.setModel(view.getModel());
        edit.setView(view);
        if (getEntry()!=null){
            edit.setEntryKey(getEntry().getSign());
        }
        return edit;
    }

    
    /**
     * Registers a TextProp named by fieldKey on the target entity and adds a runtime control built
     * from a FieldAp to the container, so the field exists in both the data model and the view.
     */
    public static void addTextFieldToMainEntity(Container targContainer, MainEntityType targetEntity,
			EntityMetadata entityMeta, String fieldKey, IDataModel model, IFormView view,boolean isDbIgnore) {
		TextProp fieldprop = new TextProp();
		fieldprop.setName(fieldKey);
		fieldprop.setDbIgnore(isDbIgnore);//设置是否保存数据库字段
		targetEntity.addProperty(fieldprop);
		// For an EntryGrid, the entry property is looked up by the grid's key and the field is
		// also added to its row type so each row carries the value.
		if (targContainer instanceof EntryGrid) {
			EntryProp entryprop = (EntryProp) targetEntity.getProperties().get(targContainer.getKey());
			entryprop._collectionItemPropertyType.addProperty(fieldprop);
		}

		FieldAp field = new FieldAp();
		field.setName(new LocaleString(fieldKey));
		field.setKey(fieldKey);
		TextField textFiled = new TextField();
		textFiled.setKey(fieldKey);
		// A null entityMeta only skips linking the TextField into entity metadata; the property
		// and control are still added.
		if (entityMeta != null) {
			textFiled.setEntityMetadata(entityMeta);
			entityMeta.getItems().add(textFiled);
		}
		field.setField(textFiled);
		// The control built from the FieldAp is cast to FieldEdit and bound to model and view
		// before it joins the container.
		FieldEdit control = (FieldEdit) field.buildRuntimeControl();
		control.setModel(model);
		control.setView(view);
		targContainer.getItems().add(control);
	}

}
