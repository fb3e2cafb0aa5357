/*
 * Checks that an entry owns its text elements and places them in its grid and row type. Each
 * element learns its entry, and the layout build puts entry-style field items into the grid's
 * layout. Binding then fills both the form's entity type and the grid's row type.
 */
package kd.epm.epbs.business.page.model.entry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.FormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.TextEdit;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.epm.epbs.business.page.model.TextEditElement;

class DynamicEntryTest {

    @Test
    void entryPlacesItsElementsInItsGridAndRowType() {
        DynamicEntry entry = new DynamicEntry("pg_entry");
        TextEditElement qty = new TextEditElement("Qty", "pg_qty", "epbs_model");
        TextEditElement price = new TextEditElement("Price", "pg_price", "epbs_model");
        entry.addElement(qty);
        entry.addElement(price);
        // addElement sets the back reference that later gives the edit its entry key.
        assertSame(entry, qty.getEntry());

        entry.addToFront();
        // Each of the two elements adds one item to the grid layout, in the order they were added.
        assertEquals(2, entry.getEntryAp().getItems().size());
        EntryFieldAp ap = assertInstanceOf(EntryFieldAp.class, entry.getEntryAp().getItems().get(0));
        assertEquals("pg_qty", ap.getKey());

        MainEntityType type = new MainEntityType("pg_form");
        // The row type is linked to the form through an entry property keyed like the grid, which
        // lets binding find where the rows' fields belong.
        EntryType rowType = new EntryType("pg_entry");
        type.addProperty(new EntryProp("pg_entry", rowType));
        FormView view = new FormView("pg_form", "pg_page_entry", type);
        EntryGrid grid = new EntryGrid();
        grid.setKey("pg_entry");
        view.addControl(grid);
        entry.bindCtrlMapping(view);
        assertNotNull(type.getProperty("pg_price"));
        assertNotNull(rowType.getProperty("pg_qty"), "a grid's field is also a field of its rows");
        // Each element adds one control to the grid.
        assertEquals(2, grid.getItems().size());
        // An element inside an entry reports the entry key on its edit, whereas a head field's
        // edit reports null.
        assertEquals("pg_entry", assertInstanceOf(TextEdit.class, qty.getControl(view)).getEntryKey());
    }
}
