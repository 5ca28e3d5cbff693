/*
 * Shows three labelled checkboxes that mirror the static integer flags SyteTo.group_recall,
 * group_dimm and group_set. set_values copies the flags into the boxes, and get_values writes the
 * box states back as 1 or 0.
 */
package syteto;

import java.awt.GridLayout;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class DMXGroupsettings extends JPanel {
    public JCheckBox cb1 = null;
    public JCheckBox cb2 = null;
    public JCheckBox cb3 = null;

    public DMXGroupsettings(){
        // GridLayout with 0 rows and 2 columns puts each label and checkbox on one row, so the add
        // order below decides which label sits beside which box.
        setLayout(new GridLayout(0, 2));
        JLabel label1 = new JLabel(Dmxtranslator.get("scenes_recall"));
        label1.setBorder(new EmptyBorder(2, 10, 2, 10));
        cb1 = new JCheckBox();
        JLabel label2 = new JLabel(Dmxtranslator.get("groups_dimm"));
        label2.setBorder(new EmptyBorder(2, 10, 2, 10));
        cb2 = new JCheckBox();
        JLabel label3 = new JLabel(Dmxtranslator.get("groups_set"));
        label3.setBorder(new EmptyBorder(2, 10, 2, 10));
        cb3 = new JCheckBox();
        add(label1);
        add(cb1);
        add(label2);
        add(cb2);
        add(label3);
        add(cb3);
    }

    /**
     * Loads the checkboxes from SyteTo; any value above zero counts as ticked.
     */
    public void set_values(){
        cb1.setSelected(SyteTo.group_recall > 0);
        cb2.setSelected(SyteTo.group_dimm > 0);
        cb3.setSelected(SyteTo.group_set > 0);
    }

    /**
     * Only 1 or 0 is written, so a stored flag of 5 becomes 1 after a set_values then get_values
     * round trip.
     */
    public void get_values(){
        SyteTo.group_recall = cb1.isSelected()?1:0;
        SyteTo.group_dimm = cb2.isSelected()?1:0;
        SyteTo.group_set = cb3.isSelected()?1:0;
    }
}
