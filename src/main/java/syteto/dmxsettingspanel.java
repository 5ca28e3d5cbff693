/*
 * Builds a two-column grid of labelled controls for language, gateway version, dimming,
 * group-address format and offset, loads them from the SyteTo globals in set_values and stores
 * them back in get_values. Combo boxes map to globals by index, and check boxes map to 0 or 1. A
 * language change is applied by copying that language's words.txt over the active one and exiting.
 */
package syteto;

import java.awt.GridLayout;
import java.io.File;
import java.io.IOException;
import java.nio.file.CopyOption;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

/**
 * Grid of label/control pairs bound to the SyteTo globals through set_values and get_values.
 */
public class dmxsettingspanel  extends JPanel {
    public  JCheckBox   autodimm_cb=null;
    public  JCheckBox   use_switch_cb=null;
    public  JCheckBox   ga_stages=null;
    public  JLabel      versionlabel = null;
    public  JComboBox   languagecb;
    public  JComboBox   dimm_pm_cb;
    /**
     * Static, so it refers to the combo of the most recently built panel.
     */
    public static  JComboBox   stages_combo=null;
    public  JTextField  offset_field;
    /**
     * The selected index is stored as SyteTo.dimmpm; entry 0 is replaced by the translated
     * Telegram text in the constructor, and the others are fixed percentages.
     */
    String pmlist[]={"","100%","50%","25%","12%","6%","3%","1%"};
    /**
     * The selected index, 0 or 1, is stored as SyteTo.ga_stage.
     */
    String stageslist[]={"XX/ZZZZ","XX/Y/ZZZ"};


    public dmxsettingspanel() {
        setLayout(new GridLayout(0, 2));
	JLabel label;

	// 1st row: Language
	label = new JLabel(Dmxtranslator.get("language"),SwingConstants.LEFT);
	label.setBorder(new EmptyBorder(2,10,2,10) );
	add(label);
	// Entries are the names of the subdirectories under languages in the application directory.
	languagecb = new JComboBox(GetLanguages().toArray());
	add(languagecb);

	// 2nd row: DMX-GW version
	label = new JLabel(Dmxtranslator.get("GW_version"),SwingConstants.LEFT);
	label.setBorder(new EmptyBorder(2,10,2,10) );
	add(label);
	versionlabel = new JLabel("",SwingConstants.CENTER);
	add(versionlabel);

        // 3rd row: AutoDimm
        label = new JLabel(Dmxtranslator.get("AutoDimm"),SwingConstants.LEFT);
        label.setBorder(new EmptyBorder(2,10,2,10) );
        add(label);
        autodimm_cb = new JCheckBox();
        add(autodimm_cb);

        // 4th row:Dimm in percentage
        label = new JLabel(Dmxtranslator.get("DimmValue"),SwingConstants.LEFT);
        label.setBorder(new EmptyBorder(2,10,2,10) );
        add(label);
        pmlist[0]=Dmxtranslator.get("Telegram");
        dimm_pm_cb = new JComboBox(pmlist);
        add(dimm_pm_cb);

        // 5th row: ga_stages
        label = new JLabel(Dmxtranslator.get("GAStages"),SwingConstants.LEFT);
        label.setBorder(new EmptyBorder(2,10,2,10) );
        add(label);
        stages_combo = new JComboBox(stageslist);
        add(stages_combo);

        // 6th row: use Switch Object
        label = new JLabel(Dmxtranslator.get("UseSwitch"),SwingConstants.LEFT);
        label.setBorder(new EmptyBorder(2,10,2,10) );
        add(label);
        use_switch_cb = new JCheckBox();
        add(use_switch_cb);

        // 7th row: DMX group-address offset
        label = new JLabel(Dmxtranslator.get("GAOffset"),SwingConstants.LEFT);
        label.setBorder(new EmptyBorder(2,10,2,10) );
        add(label);
        offset_field = new JTextField(8);
        add(offset_field);
    }

    static List<String> GetLanguages() {
	List<String> languages = new ArrayList<String>();
	File directory = new File(DMXFiles.appdir+File.separator+"languages"+File.separator);

	try {
	    // listFiles returns null when the directory is missing or unreadable; the loop then
	    // throws, and the list gets an Installation Error entry.
	    File[] fList = directory.listFiles();
	    for (File f : fList) {
		if(f.isDirectory()){
		    languages.add(f.getName());
		}
	    } 
	} catch (Exception ex) {
	    ex.printStackTrace(System.out);
	    languages.add("Installation Error");
	}
	return languages;
    }
    public void set_values() {
	versionlabel.setText(SyteTo.gw_version);
	// The current language name comes from the active dictionary; if it is not among the directory
	// names, the combo keeps its previous selection.
	languagecb.setSelectedItem(Dmxtranslator.get("current_language")); 
	autodimm_cb.setSelected(SyteTo.autodimm != 0);
	// dimmpm and ga_stage must lie within their lists, or setSelectedIndex throws.
	dimm_pm_cb.setSelectedIndex(SyteTo.dimmpm);
	use_switch_cb.setSelected(SyteTo.use_switch != 0);
	stages_combo.setSelectedIndex(SyteTo.ga_stage);
	// The offset global is an integer shown as group-address text; get_values parses it back with
	// GaToInt.
	offset_field.setText(SyteTo.IntToGA(SyteTo.ga_offset));
    }
    public void get_values(){
	// The globals are stored before the language check, so they are set even if the program then
	// exits.
	SyteTo.autodimm = (autodimm_cb.isSelected()?1:0);
	SyteTo.use_switch = (use_switch_cb.isSelected()?1:0);
	SyteTo.dimmpm = dimm_pm_cb.getSelectedIndex();
	SyteTo.ga_stage = stages_combo.getSelectedIndex();
	SyteTo.ga_offset = SyteTo.GaToInt(offset_field.getText());

	if (!languagecb.getSelectedItem().equals(Dmxtranslator.get("current_language"))) {
	    int n = JOptionPane.showConfirmDialog(
						  SyteTo.window,Dmxtranslator.get("close_appl"),Dmxtranslator.get("change_lang"),JOptionPane.YES_NO_OPTION);    // If language is set, exit the program, the user must restart
	    if (n == JOptionPane.YES_OPTION) {
		// Choosing the directory de, for example, copies languages/de/words.txt to
		// languages/words.txt.
		Path from = Paths.get(DMXFiles.appdir+File.separator+"languages"+File.separator+languagecb.getSelectedItem()+File.separator+"words.txt");
		Path to = Paths.get(DMXFiles.appdir+File.separator+"languages"+File.separator+"words.txt");

		//overwrite the destination file if it exists, and copy
		// the file attributes
		CopyOption[] options = new CopyOption[]{
		    StandardCopyOption.REPLACE_EXISTING,
		    StandardCopyOption.COPY_ATTRIBUTES
		};
	        
		try {
		    Files.copy(from, to, options);
		} catch (IOException ex) {
		    ex.printStackTrace(System.out);
		    // The old dictionary stays in place, and the program goes on in its language.
		    JOptionPane.showMessageDialog(SyteTo.window, ex.toString());
		    return;
		}                
		// Reached only after a successful copy; answering No leaves the dictionary and the combo
		// selection unchanged.
		System.exit(0);
	    }
	}
    }
}
