/*
 * Edits boolean table cells with one reused check box, ticked from the cell value's text and read
 * back as a Boolean when editing stops.
 */
package com.jalvetec.ui.table;

import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JTable;

public class WsBooleanCellEditor extends WsTableCellEditor {

	private JCheckBox checkBox;

	public WsBooleanCellEditor() {
		super();
		checkBox = new JCheckBox();		
	}

	@Override
	public Component getTableCellEditorComponent(JTable table,
			Object value, boolean isSelected, int row, int column) {

		// Copies the table's selected or plain background so the check box blends into its row.
		if (isSelected)
			checkBox.setBackground(table.getSelectionBackground());
		else
			checkBox.setBackground(table.getBackground());

		if (value != null) {
			String text = value.toString();
			try {
				// Only text equal to "true", ignoring case, ticks the box, so "yes" or "1" leave
				// it unchecked.
				boolean selected = Boolean.valueOf(text);
				checkBox.setSelected(selected);
			} catch (Exception ex) {
				checkBox.setSelected(false);
			}
		} else
			checkBox.setSelected(false);

		return checkBox;
	}

	@Override
	public Object getCellEditorValue() {
		return new Boolean(checkBox.isSelected());
	}

}
