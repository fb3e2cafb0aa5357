/*
 * Checks that a text element builds a layout item for its area, registers a text property and
 * exactly one bound edit on a live view, and hands back an edit for its key. The first test runs
 * the element through the area, the layout build, a double binding and a control lookup, in that
 * order. The second test calls the static helper directly with an entity metadata object. It
 * expects the field to land in that metadata, the property not to be marked db-ignored, and the
 * edit to go into the container.
 */
package kd.epm.epbs.business.page.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.Tips;
import kd.bos.entity.property.TextProp;
import kd.bos.form.FormView;
import kd.bos.form.container.Container;
import kd.bos.form.field.TextEdit;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.FieldAp;

class TextEditElementTest {

    @Test
    void textElementBuildsItsLookItsPropertyAndItsEdit() {
        Area area = new Area("pg_area", "head");
        TextEditElement element = new TextEditElement("Amount", "pg_amount", "epbs_model");
        Tips tips = new Tips();
        element.setTips(tips);
        element.setColor("#ff0000");
        element.setLock("new,edit");
        // The layout item is read back as the first item of the area's container, so the element
        // joins an empty area before addToFront.
        area.addElement(element);

        element.addToFront();
        FieldAp ap = (FieldAp) area.getContainerap().getItems().get(0);
        // An element that sits outside any entry is expected to give a plain FieldAp, not the
        // entry variant that DynamicEntryTest expects.
        assertFalse(ap instanceof EntryFieldAp);
        assertEquals("pg_amount", ap.getKey());
        assertEquals("pg_amount", ap.getId());
        assertEquals("Amount", ap.getName().getLocaleValue());
        assertTrue(ap.isShowTitle() && ap.isFireUpdEvt());
        assertEquals("new,edit", ap.getLock());
        assertEquals("100%", ap.getWidth());
        assertSame(tips, ap.getCtlTips());
        assertEquals("#ff0000", ap.getForeColor());
        TextField field = (TextField) ap.getField();
        assertEquals("pg_amount", field.getKey());
        assertEquals(1, field.getEditStyle());

        FormView view = new FormView("pg_form", "pg_page_text", new MainEntityType("pg_form"));
        // The view needs a container keyed like the area, pg_area, for binding to have a place to
        // put the edit.
        Container container = new Container();
        container.setKey("pg_area");
        view.addControl(container);
        // Binding twice checks that a repeated call registers nothing new.
        element.bindCtrlMapping(view);
        element.bindCtrlMapping(view);
        TextProp prop = assertInstanceOf(TextProp.class, view.getModel().getDataEntityType().getProperty("pg_amount"));
        // The property built by binding is expected to be db-ignored, unlike the one built through
        // the metadata path in the second test.
        assertTrue(prop.isDbIgnore());
        assertEquals(1, container.getItems().size(), "a second binding adds nothing");
        TextEdit bound = assertInstanceOf(TextEdit.class, container.getItems().get(0));
        assertEquals("pg_amount", bound.getFieldKey());
        assertSame(view, bound.getView());

        // getControl is asked after binding and must give an edit on the view's model with a null
        // entry key, because the element was never added to a DynamicEntry.
        TextEdit edit = assertInstanceOf(TextEdit.class, element.getControl(view));
        assertEquals("pg_amount", edit.getKey());
        assertSame(view.getModel(), edit.getModel());
        assertNull(edit.getEntryKey());
    }

    @Test
    void fieldIsRegisteredInTheEntityMetadataWhenThereIsOne() {
        FormView view = new FormView("pg_form", "pg_page_meta", new MainEntityType("pg_form"));
        Container container = new Container();
        EntityMetadata meta = new EntityMetadata();
        // Because an EntityMetadata is passed in, the field is expected in its items and pointing
        // back at it.
        TextEditElement.addTextFieldToMainEntity(container, view.getModel().getDataEntityType(), meta, "pg_note",
                view.getModel(), view, false);
        assertEquals("pg_note", meta.getItems().get(0).getKey());
        assertSame(meta, meta.getItems().get(0).getEntityMetadata());
        assertFalse(view.getModel().getDataEntityType().getProperty("pg_note").isDbIgnore());
        assertEquals("pg_note", container.getItems().get(0).getKey());
    }
}
