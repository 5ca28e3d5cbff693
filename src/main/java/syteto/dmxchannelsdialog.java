/*
 * A modal dialog with a two-column table for renaming channels. The first column shows the 1-based
 * channel number and cannot be edited. The second reads names through dmxchgetname and writes
 * edits through SyteTo.setchannelname. Row count follows chcount each time the table asks.
 */
package syteto;

import static syteto.SyteTo.chcount;
import static syteto.SyteTo.setchannelname;
import static syteto.dmxchannelpane.dmxchgetname;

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

public class dmxchannelsdialog extends JDialog implements ActionListener {

    // button to close the win
    JButton exitb;

    static final long serialVersionUID = 12323L;

    public dmxchannelsdialog(Frame parent){
        super(parent,Dmxtranslator.get("channel_table"),true);

        setLayout(new BorderLayout());
        // add buttonpanel at bottom
        JPanel swpane = new JPanel();
        add(swpane,BorderLayout.SOUTH);
        exitb = new JButton(Dmxtranslator.get("close"));
        exitb.addActionListener(this);
        exitb.setActionCommand("close");
        swpane.add(exitb);

        JTable table = new JTable(new MyTableModel());
        // Commits an edit in progress when the table loses focus, so clicking Close does not
        // discard a typed name.
        table.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);

        //Create the scroll pane and add the table to it.
        JScrollPane scrollPane = new JScrollPane(table);

        //Add the scroll pane to this panel.
        add(scrollPane,BorderLayout.CENTER);
	setSize(400,300);
   }

    public void actionPerformed(ActionEvent e) {
        if(e.getActionCommand().equals("close")) {
            setVisible(false);
        }
    }

    class MyTableModel extends AbstractTableModel {
        static final long serialVersionUID = 12324L;

        public int getColumnCount() {
            return 2;
        }

        public int getRowCount() {
            return chcount;
        }

        public String getColumnName(int col) {
            String columnNames[] = {Dmxtranslator.get("Chid"),Dmxtranslator.get("ChName")};
            return columnNames[col];
        }

        public Object getValueAt(int row, int col) {
            if(col == 0) {
                // Rows are 0-based internally but shown 1-based; row 0 appears as "1".
                return ""+(row+1);
            } else {
                return dmxchgetname(row);
            }
        }

        /*
         * Don't need to implement this method unless your table's
         * data can change.
         */
	public void setValueAt(Object value, int row, int col) {
            String s = (String) value;
            // A cleared or null name falls back to the channel's displayed number. For example,
            // clearing row 4 stores "5".
            if((s == null) || s.equals("")) {
                s = ""+(row+1);
            }
            if(col == 1) {
		setchannelname(row,s);
            } else
                return;
            // Only column 1 reaches this call; edits to column 0 return without firing an update.
            fireTableCellUpdated(row, col);
	}


        public Class getColumnClass(int c) {
            // The column class is taken from row 0's value.
            return getValueAt(0, c).getClass();
        }

	public boolean isCellEditable(int row, int col) {
            if(col > 0) {
		return true;
            } else {
		return false;
            }
	}
    }


}
