/*
 * Copies the globals into its three panels each time it is shown and copies them back only when
 * its close button is pressed.
 */
package syteto;

import java.awt.BorderLayout;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * Modal settings dialog whose three tabs edit the SyteTo globals.
 */
public class dmxsettingsdialog extends JDialog {

    public dmxsettingspanel settings=null;
    public dmxtimingspanel  timings=null;
    public DMXGroupsettings grpsettings=null;

    public dmxsettingsdialog(JFrame parent){
	super(parent, Dmxtranslator.get("SETTINGS"), true);
	JPanel swpane=null;
	setLayout(new BorderLayout());

	// close button pane
	swpane=new JPanel();
	add(swpane,BorderLayout.SOUTH);
	JButton exitb= new JButton(Dmxtranslator.get("close"));
	exitb.setActionCommand("close");
	// settings is read first, and if its language change ends the program, the other two panels
	// are not read; hiding the dialog any other way leaves the globals unchanged.
	exitb.addActionListener(e -> {
	    if (e.getActionCommand().equals("close")){
		settings.get_values();
		timings.get_values();
		grpsettings.get_values();
		setVisible(false);
	    }
	});
        swpane.add(exitb); 

	JTabbedPane tabbedPane = new JTabbedPane();

	settings = new dmxsettingspanel();
	tabbedPane.addTab(Dmxtranslator.get("sys_settings"), settings);

	timings = new dmxtimingspanel();
	tabbedPane.addTab(Dmxtranslator.get("sys_timings"), timings);

	grpsettings = new DMXGroupsettings();
	tabbedPane.addTab(Dmxtranslator.get("grp_settings"), grpsettings);

	// Add tabbed pane to this dialog.
	add(tabbedPane,BorderLayout.CENTER);
	setSize(450, 300);
    }

    @Override
    public void setVisible(boolean b){
	// Each show reloads the panels from the globals, so edits discarded earlier do not linger.
	if (b) {
	    settings.set_values();
	    timings.set_values();
	    grpsettings.set_values();
	}
	super.setVisible(b);
    }
}
