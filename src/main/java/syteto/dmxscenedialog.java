/*
 * Modal dialog that lists the scenes in a two-column table: a read-only 1-based number and an
 * editable name. The table model reads and writes SyteTo.scenetable directly, so edits change the
 * shared scene names at once. The close button only hides the dialog.
 */
package syteto;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

public class dmxscenedialog extends JDialog implements ActionListener{

	JButton exitb;
	public JTable table;
	static final long serialVersionUID = 12423L;

	public dmxscenedialog(Frame parent) {
		super(parent, Dmxtranslator.get("scene_table"), true);
		
		setLayout(new BorderLayout());
		
		JPanel swpane = new JPanel();
		add(swpane, BorderLayout.SOUTH);

		exitb = new JButton(Dmxtranslator.get("close"));
		exitb.addActionListener(this);
		exitb.setActionCommand("close");
		swpane.add(exitb);

        // Create a model of the data.
		
        TableModel dataModel = new MyTableModel();
        
        table = new JTable(dataModel);
        
        // Swing client property that ends a cell edit when the table loses focus, so a name typed
        // just before pressing Close is stored.
        table.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
        
        
        JScrollPane scrollPane = new JScrollPane(table);
        add(scrollPane, BorderLayout.CENTER);

		
		setSize(400, 300);
		
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Hides rather than disposes, so the same dialog can be shown again.
		if (e.getActionCommand().equals("close"))
			setVisible(false);
		
	}
	
	/**
	 * Holds no data of its own; the row count and names come from SyteTo.scenetable on every call.
	 */
	class MyTableModel extends AbstractTableModel {
		static final long serialVersionUID = 12324L;
		
        public int getColumnCount() {
            return 2;
        }

        public int getRowCount() {
            return SyteTo.scenetable.getSize();
        }

        public String getColumnName(int col) {
        	String[] columnNames = {Dmxtranslator.get("Scid"),
                    Dmxtranslator.get("ScName")};
            return columnNames[col];
        }

        public Object getValueAt(int row, int col) {
        	// Column 0 shows the row index plus one, e.g. row 0 as "1".
        	if (col==0) return "" + (row + 1);
            return SyteTo.scenetable.getElementAt(row);
        }

        /**
         * Takes the class from row 0.
         */
        public Class getColumnClass(int c) {
            return getValueAt(0, c).getClass();
        }

        public boolean isCellEditable(int row, int col) {
        	return (col>0);
        }

        /**
         * Only the name column is written back; put ignores rows beyond the current name list.
         */
        public void setValueAt(Object value, int row, int col) {
        	switch (col) {
        	case 1:
        		SyteTo.scenetable.put(row, (String)value);
        		break;
        	default:
        		return;
        	}
        	
            fireTableCellUpdated(row, col);

        }
	}

}
