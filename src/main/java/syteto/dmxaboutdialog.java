/*
 * A modal About dialog that shows the translated "ABOUT" text as centered lines stacked in one
 * column, with an Ok button that hides the dialog.
 */
package syteto;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class dmxaboutdialog extends JDialog {
    static final long serialVersionUID = 12499L;

    public dmxaboutdialog(JFrame parent) {
	super(parent,Dmxtranslator.get("About"),true);
	JPanel mainPanel = new JPanel(new BorderLayout());
	JPanel messages = new JPanel(new GridLayout(0,1));
	// Each ';'-separated segment of the translated text becomes its own label. For example,
	// "A;B;C" gives three rows, because GridLayout(0,1) adds one row per component.
	String[] abouts = Dmxtranslator.get("ABOUT").split(";");
	for (String text : abouts) {
	    messages.add(new JLabel(text,SwingConstants.CENTER));
	}
	mainPanel.add(messages,BorderLayout.CENTER);
		     
	JPanel swpane = new JPanel();
	JButton exitb = new JButton("Ok");
	swpane.add(exitb);
	mainPanel.add(swpane,BorderLayout.SOUTH);

        add(mainPanel);
	exitb.addActionListener
	    (new ActionListener() {
		    public void actionPerformed(ActionEvent evt)
		    {
			// Only hides the dialog, so the same instance can be shown again later.
			setVisible(false);
		    }
		});
	setSize(250,150);
    }

}
