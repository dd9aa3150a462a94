/*
 * Checks that the boolean cell editor turns a cell's text into a check box state and reports that
 * state as a Boolean. It also checks that the editor reuses one box, which takes the table's
 * selection background for a selected cell.
 */
package com.jalvetec.ui.table;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.swing.JCheckBox;
import javax.swing.JTable;

import org.junit.Test;

public class WsBooleanCellEditorTest {

	@Test
	public void editsCellTextAsCheckBox() {
		WsBooleanCellEditor editor = new WsBooleanCellEditor();
		JTable table = new JTable(1, 1);
		JCheckBox box = (JCheckBox) editor.getTableCellEditorComponent(table, "true", false, 0, 0);
		assertTrue(box.isSelected());
		assertEquals(Boolean.TRUE, editor.getCellEditorValue());
		editor.getTableCellEditorComponent(table, null, true, 0, 0);
		assertEquals(Boolean.FALSE, editor.getCellEditorValue());
		assertEquals(table.getSelectionBackground(), box.getBackground());
	}
}
