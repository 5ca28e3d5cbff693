/*
 * Modal dialog for viewing and editing the group names held in SyteTo.grouptable. The table model
 * reads that map directly: row n shows the nth key in firstKey/higherKey order, and column 0 shows
 * the 1-based row number rather than the key. Adding and deleting work only at the end of the key
 * order, and both rebuild the main-screen group display through SyteTo.dmxcp.setgrouppanel()
 * before refreshing the table.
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

public class dmxgroupdialog extends JDialog implements ActionListener
{
  JButton exitb;
  JButton newb;
  JButton delb;
  public JTable table;

  static final long serialVersionUID=12423;

  public dmxgroupdialog(Frame parent)
  {
    // Passing true makes the dialog modal, so the parent frame is blocked until it is hidden.
    super(parent,Dmxtranslator.get("group_table"),true);

    setLayout(new BorderLayout());

    JPanel swpane=new JPanel();
    add(swpane,BorderLayout.SOUTH);

    exitb=new JButton(Dmxtranslator.get("close"));
    exitb.addActionListener(this);
    exitb.setActionCommand("close");
    swpane.add(exitb);

    newb=new JButton(Dmxtranslator.get("add"));
    newb.addActionListener(this);
    newb.setActionCommand("newgroup");
    swpane.add(newb);

    delb=new JButton(Dmxtranslator.get("del"));
    delb.addActionListener(this);
    delb.setActionCommand("delgroup");
    swpane.add(delb);

    table = new JTable(new MyTableModel());
    // Ends a cell edit when the table loses focus, so a name typed just before pressing a button
    // is not left half-edited.
    table.putClientProperty("terminateEditOnFocusLost",Boolean.TRUE);
    JScrollPane scrollPane = new JScrollPane(table);
    add(scrollPane,BorderLayout.CENTER);

    setSize(400,300);
  }

// Event received here
  public void actionPerformed(ActionEvent e)
  {
    // Close only hides the dialog, so the same instance and its table can be shown again.
    if (e.getActionCommand().equals("close")){  setVisible(false); }
    else if(e.getActionCommand().equals("newgroup"))
    {
      MyTableModel mod=(MyTableModel)table.getModel();
      // The new group gets the key one above the current highest, e.g. keys 0..3 give key 4.
      mod.addRow(Dmxtranslator.get("NewGroup"),SyteTo.grouptable.lastKey()+1);
    }
    else if(e.getActionCommand().equals("delgroup"))
    {
      // The last group is never deleted, so at least one entry always remains.
      if(SyteTo.grouptable.size()>1)
      {
        MyTableModel mod=(MyTableModel)table.getModel();
        mod.deleteRow(SyteTo.grouptable.lastKey());
      }
    }
  }
  
  class MyTableModel extends AbstractTableModel
  {
    public int getColumnCount() { return 2; }
    public int getRowCount() { return SyteTo.grouptable.size(); }
    
    public String getColumnName(int col)
    {
      String []columnNames={Dmxtranslator.get("Grpid"), Dmxtranslator.get("GrpName")};
      return columnNames[col];
    }

    public Object getValueAt(int row, int col)
    {
      if(col==0) return ""+(row+1);
      int n=SyteTo.grouptable.firstKey();
      // Walks the keys from the first one, taking row steps, so every cell read costs time that
      // grows with its row.
      while(row>0) { n=SyteTo.grouptable.higherKey(n); row--; }
      return SyteTo.grouptable.get(n);
    }

    /**
     * The class comes from row 0's values, so this needs at least one group in the table.
     */
    public Class getColumnClass(int c) { return getValueAt(0,c).getClass(); }

    /**
     * Column 0 and the first row cannot be edited.
     */
    public boolean isCellEditable(int row, int col) { return col>0 && row>0; }

    public void setValueAt(Object value, int row, int col)
    {
      switch(col)
      {
        case 0: return; // Id Can't be changed
        case 1: // Name can be changed
          // The row index itself is passed as the map key to replace.
          SyteTo.grouptable.replace(row,(String)value);
          break;
      }
      fireTableCellUpdated(row,col);
    }

    public void addRow(String value, int key)
    {
      SyteTo.grouptable.put(key,value);
      SyteTo.dmxcp.setgrouppanel();
      fireTableDataChanged();
    }

    public void deleteRow(int key)
    {
      SyteTo.grouptable.remove(key);
      SyteTo.dmxcp.setgrouppanel();

      fireTableDataChanged();
    }
  }
}
