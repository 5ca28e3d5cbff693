/*
 * A row holding a scene combo box and show, save and write buttons, each of which sends a fixed
 * action command to SyteTo.actionlistener. The buttons and combo box are static and are created by
 * the constructor, so the static setbuttEnabled and setconnected work only after one panel has
 * been built. Everything starts disabled: show, save and the list follow project state, while
 * write follows connection state alone.
 */
package syteto;

import java.awt.GridLayout;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

public class Dmxcontrolpanel extends JPanel {
    static final long serialVersionUID = 1246L;
    public int i;
    public static JComboBox sceneList;
    private static JButton savebutton;
    private static JButton showbutton;
    private static JButton writebutton;


    public Dmxcontrolpanel() {
        setLayout(new GridLayout());
        savebutton = new JButton(Dmxtranslator.get("scsave"));
        savebutton.addActionListener(SyteTo.actionlistener);
        savebutton.setActionCommand("sc_save");
        savebutton.setToolTipText(Dmxtranslator.get("scsave_TT"));

        showbutton = new JButton(Dmxtranslator.get("scshow"));
        showbutton.addActionListener(SyteTo.actionlistener);
        showbutton.setActionCommand("sc_show");
        showbutton.setToolTipText(Dmxtranslator.get("scshow_TT"));

        writebutton = new JButton(Dmxtranslator.get("scwrite"));
        writebutton.addActionListener(SyteTo.actionlistener);
        writebutton.setActionCommand("sc_write");
        writebutton.setToolTipText(Dmxtranslator.get("scwrite_TT"));

        // The list takes its items from SyteTo.scenetable, the same object that the new-project
        // code fills.
        sceneList = new JComboBox(SyteTo.scenetable);
        JLabel label = new JLabel(Dmxtranslator.get("Scenes") + ":", SwingConstants.RIGHT);
        label.setBorder(new EmptyBorder(2, 10, 2, 10));
        add(label);
        add(sceneList);
        add(showbutton);
        add(savebutton);
        add(writebutton);
        // Both calls come last because they touch the static components that are created above.
        setbuttEnabled(false);
        setconnected(false);
    }

    public static void setbuttEnabled(boolean bs) {
        savebutton.setEnabled(bs);
        showbutton.setEnabled(bs);
        sceneList.setEnabled(bs);
    }

    public static void setconnected(boolean bs) {
        writebutton.setEnabled(bs);
    }


}
