/*
 * Handles the menu, button, checkbox and slider events of the main window. Each event is
 * dispatched on its action command string. Commands either edit the project (save and open it as
 * XML, pick scenes, change channel states) or send text commands through dmxsend, in a fixed
 * order, for the gateway to run. The shared dirty flag from SyteTo is set before every command and
 * put back for commands that change nothing. Bulk transfers to the gateway (all data, or a
 * firmware file) run in SwingWorker subclasses so the event thread stays free, and report progress
 * through dmxcommpanel.setpb.
 */
package syteto;

import static syteto.SyteTo.*;
import static syteto.dmxchannelpane.dmxchsetvalue;
import static syteto.dmxchannelpane.dmxchvalidate;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;

import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JSlider;
import javax.swing.SwingWorker;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.xml.sax.SAXException;

// now contains channel _and_ scene actions. we should find a better name for this class.
public class dmxactions implements ActionListener,ChangeListener {

    /**
     * The chooser is shared by "save_asp", "save_p" and "open_p", so the directory last visited
     * carries over between them.
     */
    public final JFileChooser fc;

    /**
     * Set from the chosen firmware name just before SendFirmware is started, and read by that
     * worker.
     */
    private String firmwarepath = "";

    public dmxactions() {
        // and the filechooser.
        fc = new JFileChooser();
    }

    public void actionPerformed(ActionEvent e) {
        // The old value is kept so that commands which turn out to change nothing (cancel, scene
        // show, unknown command) can restore it; "p_exit" also uses it, since dirty is already
        // true by then.
        boolean olddirty = dirty;
        dirty = true;
        // Commands are either "id:verb" for channel controls (for example "5:checked") or a single
        // word. Commands of three or more parts fall through both branches and change nothing but
        // the dirty flag.
        String [] recsplit = e.getActionCommand().split(":");
        if(recsplit.length == 2) {
            // parse channel-specific buttons...
            int id = Integer.parseInt(recsplit[0]);
            if(recsplit[1].equals("checked")) {
                JCheckBox cb = (JCheckBox)e.getSource();
                // A ticked box stores state 1 and an unticked box stores state 0; "sc_write" later
                // reads these states to decide mask or unmask.
                setchannelstate(id, cb.isSelected()?1:0);
            } else
                if(recsplit[1].equals("remove")) {
                    Dmxsliderpanel.removeslider(id);
                } else
                    if(recsplit[1].equals("right")) {
                        Dmxsliderpanel.slidermover(id);
                    } else
                        if(recsplit[1].equals("left")) {
                            Dmxsliderpanel.slidermovel(id);
                        } else {
                            dirty = olddirty;
                            JOptionPane.showMessageDialog(window, "Unknown action: " +id + ":"+recsplit[1]);
                        }
        } else
            if(recsplit.length == 1) {
                // Also taken by a plain save when no project file exists yet, so that case always
                // goes through the chooser.
                if (recsplit[0].equals("save_asp") || (recsplit[0].equals("save_p") && (projectfile == null))) {
                    if(projectfile == null)
                        fc.setCurrentDirectory(new File(DMXFiles.userdir));
                    else
                        fc.setSelectedFile(new File(projectfile));

                    int ret = fc.showSaveDialog(window);
                    if (ret == JFileChooser.APPROVE_OPTION) {
                        // Declining the overwrite prompt returns before anything is written.
                        if(fc.getSelectedFile().exists()) {
                            int n = JOptionPane.showConfirmDialog(
                                        window,
                                        Dmxtranslator.get("save_anyway"),
                                        Dmxtranslator.get("file_exists"),
                                        JOptionPane.YES_NO_OPTION);

                            if (n != JOptionPane.YES_OPTION) {
                                return;
                            }
                        }
                        dmxcommpanel.setprname(fc.getSelectedFile().getName());

                        projectfile = fc.getSelectedFile().getAbsolutePath();
                        // The project is one XML document with a root "Collection". The scene
                        // table, channel panel and sequence dialog each write their own part, in
                        // that order, and "open_p" reads the same file back through each of them.
                        try (FileOutputStream outstream = new FileOutputStream(new File(projectfile))) {
                            // XMLify
                            StreamResult streamResult = new StreamResult(outstream);
                            SAXTransformerFactory tf = (SAXTransformerFactory) SAXTransformerFactory.newInstance();
                            // SAX2.0 ContentHandler.
                            TransformerHandler hd = tf.newTransformerHandler();
                            Transformer serializer = hd.getTransformer();
                            // Written as ISO-8859-1 with indentation on; characters outside that
                            // charset depend on how the serializer escapes them.
                            serializer.setOutputProperty(OutputKeys.ENCODING,"ISO-8859-1");
                            serializer.setOutputProperty(OutputKeys.INDENT,"yes");
                            hd.setResult(streamResult);
                            hd.startDocument();
                            hd.startElement("", "", "Collection", null);
                            scenetable.writedata(hd);
                            chpanel.writedata(hd);
                            seqdialog.writedata(hd);
                            hd.endElement("", "", "Collection");
                            hd.endDocument();
                            outstream.close();
                            // The dirty flag is cleared only after the whole document has been
                            // written; on an exception the file may be partial and the project
                            // stays dirty.
                            projectfile = fc.getSelectedFile().getAbsolutePath();
                            dirty = false;
                            DMXFiles.new_file(projectfile);
                        } catch (IOException|SAXException|javax.xml.transform.TransformerConfigurationException ex) {
                            ex.printStackTrace(System.out);
                        }
                    } else {
                        dirty=olddirty;
                    }
                    // save_p without project file is already handled by the if above.
                } else if (recsplit[0].equals("save_p")) {
                    // A quiet save to the known path, with no dialog; it writes the same XML
                    // layout as the branch above.
                    try (FileOutputStream outstream = new FileOutputStream(projectfile)) {
                        StreamResult streamResult = new StreamResult(outstream);
                        SAXTransformerFactory tf = (SAXTransformerFactory) SAXTransformerFactory.newInstance();
                        TransformerHandler hd = tf.newTransformerHandler();
                        Transformer serializer = hd.getTransformer();
                        serializer.setOutputProperty(OutputKeys.ENCODING,"ISO-8859-1");
                        serializer.setOutputProperty(OutputKeys.INDENT,"yes");
                        hd.setResult(streamResult);
                        hd.startDocument();
                        hd.startElement("", "", "Collection", null);
                        scenetable.writedata(hd);
                        chpanel.writedata(hd);
                        seqdialog.writedata(hd);
                        hd.endElement("", "", "Collection");
                        hd.endDocument();
                        outstream.close();
                        dirty = false;
                    } catch (IOException|SAXException|javax.xml.transform.TransformerConfigurationException ex) {
                        ex.printStackTrace();
                    }
                } else if (recsplit[0].equals("open_p")) {
                    fc.setCurrentDirectory(new File(DMXFiles.userdir));
                    int ret = fc.showOpenDialog(window);
                    if (ret == JFileChooser.APPROVE_OPTION) {
                        // Cleared before reading, since loading replaces the scene, channel and
                        // sequence data with the file's contents.
                        dirty = false;
                        projectfile = fc.getSelectedFile().getAbsolutePath();
                        scenetable.readxmltable(projectfile);
                        chpanel.readxmltable(projectfile);
                        seqdialog.readxmltable(projectfile);
                        Menubar.chszsetEnabled(true);
                        Dmxcontrolpanel.setbuttEnabled(true);
                        // select first scene, where the project has one
                        if (scenetable.getSize() > 0) {
                            Dmxcontrolpanel.sceneList.setSelectedIndex(0);
                            scenetable.getscene(0);
                        }
                        dmxcommpanel.setprname(fc.getSelectedFile().getName());
                        DMXFiles.new_file(projectfile);
                    }
                } else if (recsplit[0].startsWith("open_f;")) {
                    dirty = false;
                    // The 7 characters stripped are the "open_f;" prefix; what is left is the name
                    // handed to DMXFiles to look up the full path.
                    dmxcommpanel.setprname(recsplit[0].substring(7));
                    projectfile = DMXFiles.act_get_project_file(recsplit[0].substring(7));
                    scenetable.readxmltable(projectfile);
                    chpanel.readxmltable(projectfile);
                    seqdialog.readxmltable(projectfile);
                    Menubar.chszsetEnabled(true);
                    Dmxcontrolpanel.setbuttEnabled(true);
                    // select first scene, where the project has one
                    if (scenetable.getSize() > 0) {
                        Dmxcontrolpanel.sceneList.setSelectedIndex(0);
                        scenetable.getscene(0);
                    }
                    DMXFiles.new_file(projectfile);

                } else if(recsplit[0].equals("sc_show")) {
                    int id = Dmxcontrolpanel.sceneList.getSelectedIndex();
                    if(id >= 0) {
                        scenetable.getscene(id);
                    }
                    // Showing a scene only views data, so the dirty state from before the event is
                    // restored.
                    dirty=olddirty;
                } else if(recsplit[0].equals("sc_save")) {
                    int id = Dmxcontrolpanel.sceneList.getSelectedIndex();
                    // Stores the current values under the selected index passed as a string; with
                    // no selection the index is -1.
                    scenetable.putscene(""+id);
                } else if(recsplit[0].equals("p_exit")) {
                    if(olddirty) {
                        int n = JOptionPane.showConfirmDialog(
                                    window,
                                    Dmxtranslator.get("changes_lost"),
                                    Dmxtranslator.get("Exit_P"),
                                    JOptionPane.YES_NO_OPTION);
                        if(n != JOptionPane.YES_OPTION) {
                            return;
                        }
                    }
                    // Exits without saving; the confirmation above guards only against losing
                    // changes made before this event.
                    System.exit(0);
                } else if(recsplit[0].equals("new_p")) {
                    DMXNewProjectDialog.run_alt();
                } else if(recsplit[0].equals("new_tp")) {
                    DMXNewProjectDialog.run();
                } else if(recsplit[0].equals("ch_names")) {
                    chdialog.setLocationRelativeTo(window);
                    chdialog.setVisible(true);
                } else if(recsplit[0].equals("sc_names")) {
                    scdialog.setLocationRelativeTo(window);
                    scdialog.setVisible(true);
                } else if(recsplit[0].equals("gr_names")) {
                    gndialog.setLocationRelativeTo(window);
                    gndialog.setVisible(true);
                } else if(recsplit[0].equals("seq_show")) {
                    seqdialog.setLocationRelativeTo(window);
                    seqdialog.setVisible(true);
                } else if(recsplit[0].equals("gw_connect")) {
                    comPortthread.connect((String)dmxcp.com_combo.getSelectedItem());
                } else if(recsplit[0].equals("gw_disconnect")) {
                    comPortthread.disconnect();
                } else if(recsplit[0].equals("sc_read")) {
                    setbusy(true);
                    // Defines a temporary word "scprint" for the gateway. Its loop bound is
                    // chcount plus chcount/8, stepped by 4; for chcount 16 that is 16+2 = 18. The
                    // word is then run on the selected scene and forgotten in the same line.
                    dmxsend(": scprint \"SC \" type dup . "+(chcount+(chcount>>3))+" 0 do \n");
                    dmxsend("i over scenes @ . 4 +loop drop ;\n");
                    dmxsend(""+Dmxcontrolpanel.sceneList.getSelectedIndex()+" scprint forget scprint\n");
                    dmxsend("\"DONE\" type\n");
                    // The marker sent next depends on the store-with-read menu option.
                    if(Menubar.is_storewithread()) {
                        dmxsend("\"DONE_STORE\" type\n");
                    } else {
                        dmxsend("\"DONE\" type\n");
                    }
                } else if(recsplit[0].equals("sc_write")) {
                    setbusy(true);
                    // Sends one line per channel, "channel scene unmask" for state 1 and "channel
                    // scene mask" otherwise. Channel 3 with scene 2 selected and state 1 gives "3
                    // 2 unmask".
                    for(int i = 0; i<chcount; i++) {
                        String s = ""+i;
                        s = s+" "+Dmxcontrolpanel.sceneList.getSelectedIndex();
                        if(getchannelstate(i) == 1) {
                            s = s+" unmask\n";
                        } else {
                            s=s+" mask\n";
                        }
                        dmxsend(s);
                    }
                    dmxsend(""+Dmxcontrolpanel.sceneList.getSelectedIndex()+" savemask\n");
                    // The mask is saved and the scene stored on the gateway before the same scene
                    // is stored in the local table.
                    dmxsend(""+Dmxcontrolpanel.sceneList.getSelectedIndex()+" scput\n");
                    dmxsend("\"DONE\" type\n");
                    int id = Dmxcontrolpanel.sceneList.getSelectedIndex();
                    scenetable.putscene(""+id);
                } else if(recsplit[0].equals("ch_enall")) {
                    for(int i = 0; i<chcount; i++) {
                        setchannelstate(i, 1);
                    }
                } else if(recsplit[0].equals("ch_disall")) {
                    for(int i = 0; i<chcount; i++) {
                        setchannelstate(i, 0);
                    }
                } else if(recsplit[0].equals("sc_readall")) {
                    // The same temporary "scprint" word as in "sc_read" is defined once here, run
                    // for every scene with a "SCSET n" header and a "STORE" marker, and forgotten
                    // only after the last scene.
                    dmxsend(": scprint \"SC \" type dup . "+(chcount+(chcount>>3))+" 0 do \n");
                    dmxsend("i over scenes @ . 4 +loop drop ;\n");
                    for(int scn = 0; scn < scenetable.getSize(); scn++) {
                        setbusy(true);
                        dmxsend("\"SCSET \" type "+scn+" . cr\n");
                        dmxsend(""+scn+" scprint\n");
                        dmxsend("\"STORE\" type\n");
                    }
                    dmxsend("forget scprint \"DONE\" type\n");

                } else if(recsplit[0].equals("gw_sendall")) {
                    // issue an "are you sure" dialog
                    int n = JOptionPane.showConfirmDialog(
                                window,
                                Dmxtranslator.get("gw_data_is_lost"),
                                Dmxtranslator.get("gw_sendall"),
                                JOptionPane.YES_NO_OPTION);
                    if(n != JOptionPane.YES_OPTION) {
                        return;
                    }
                    // The transfer runs on a SwingWorker thread; this handler returns at once.
                    new SendAll().execute();
                } else if(recsplit[0].equals("about")) {
                    about.setLocationRelativeTo(window);
                    about.setVisible(true);
                } else if(recsplit[0].equals("settings")) {
                    settings.setLocationRelativeTo(window);
                    settings.setVisible(true);
                } else if(recsplit[0].equals("firmware")) {
                    File f = new File(DMXFiles.appdir+File.separator+"firmware"+File.separator);
                    String[] possibilities = f.list(new firmwarefilter());
                    // Returns quietly when the firmware folder is missing or holds no ".code"
                    // files, since f.list gives null for a missing directory.
                    if (possibilities == null || possibilities.length == 0) {
                        return;
                    }
                    for (int i=0;i<possibilities.length;i++) {
                        // Drops the last 5 characters, the ".code" suffix, so "base.code" is
                        // listed as "base"; the suffix is added back when firmwarepath is built.
                        possibilities[i]=possibilities[i].substring(0,possibilities[i].length()-5); // strip .code
                    }
                    String s = (String)JOptionPane.showInputDialog(
                                   window,
                                   Dmxtranslator.get("choose_firmware"),Dmxtranslator.get("Firmware"),
                                   JOptionPane.PLAIN_MESSAGE,
                                   null,
                                   possibilities,
                                   possibilities[0]);
                    if ((s != null) && (s.length() > 0)) {
                        firmwarepath = DMXFiles.appdir+File.separator+"firmware"+File.separator+s+".code";
                        new SendFirmware().execute();
                    }
                } else if(recsplit[0].equals("seq_readall")) {
                    setbusy(true);
                    // Asks for each sequence with "n seq?" and ends with a "DONE" marker.
                    for(int i = 0; i<seqdialog.seqsize(); i++) {
                        dmxsend(""+i+" seq?\n");
                    }
                    dmxsend("\"DONE\" type\n");
                } else if(recsplit[0].equals("seq_writeall")) {
                    setbusy(true);
                    for(int i = 0; i<seqdialog.seqsize(); i++) {
                        seqdialog.writeseq(i);
                    }
                    dmxsend("\"DONE\" type\n");
                } else if(recsplit[0].equals("make_html")) {
                    dmxmakehtml html = new dmxmakehtml();
                    html.make();
                } else if(recsplit[0].equals("make_xml")) {
		    dmxmakexml newxml = new dmxmakexml();
		    newxml.make();
		} else if(recsplit[0].equals("set_phys")) {
		    String s =
			JOptionPane.showInputDialog(window,
						    Dmxtranslator.get("Enterphys"),IntToPhys(gw_phys));
                    if ((s != null) && (s.length() > 0)) {
			// A negative result from PhysToInt counts as an unparsable address and triggers the
			// error message.
			int phys = PhysToInt(s);
			if (phys >= 0) {
			    // An unchanged address sends nothing. A new one is sent with "knxsetphys", and
			    // then the connection is closed.
			    if (phys != gw_phys) {
				dmxsend(""+phys+" knxsetphys\n");
				comPortthread.disconnect();
			    }
			}  else {
                            JOptionPane.showMessageDialog(window,Dmxtranslator.get("BadAddress"));			
                            }
		    }
		}  else {
                    JOptionPane.showMessageDialog(window, "Unknown action: " +recsplit[0]);
                    dirty = olddirty;
                }
            }
    }


    public void stateChanged(ChangeEvent e) {
        // Exact class comparison, so only plain JSlider sources are handled; subclasses of JSlider
        // are ignored.
        if(e.getSource().getClass().equals(JSlider.class)) {
            JSlider sl=(JSlider)e.getSource();
            // The slider's component name carries the channel id as a decimal string.
            int id = Integer.parseInt(sl.getName());
            dmxchsetvalue(id, sl.getValue());
            // The value is stored and validated first, and the value sent is read back from
            // SyteTo.getchannelvalue rather than taken from the slider.
            dmxchvalidate(id);
            if(id >= 0) {
                // Sends "value channel 0 chput"; for example, channel 4 at 128 sends "128 4 0
                // chput".
                String cs =""+SyteTo.getchannelvalue(id)+" "+id+" 0 chput\n";
                dmxsend(cs);
            }
        }
    }

    /**
     * Accepts names by suffix only, so "x.code" matches and "x.code.bak" does not.
     */
    private class firmwarefilter implements FilenameFilter {
    public boolean accept(File f, String name) {
        return name.endsWith(".code");
    }
    }


    /**
     * Sends the whole project to the gateway in a fixed order: the setup values in one line, then
     * every scene, then every sequence, then the send mask, ending with a "DONE" marker.
     */
    class SendAll extends SwingWorker<Long, Object> {
        @Override
        public Long doInBackground() {
            long ret = 1;
            int i,scn;

            // write setup
            int grp_settings = 0;
            // Packs the three group options into bit flags: recall is 1, dimm is 2 and set is 4.
            // With recall and set enabled the value is 1+4 = 5.
            if(group_recall > 0) {
                grp_settings = 1;
            }
            if(group_dimm > 0) {
                grp_settings = grp_settings + 2;
            }
            if(group_set > 0) {
                grp_settings = grp_settings + 4;
            }

            dmxcommpanel.setpb(0);
            setbusy(true);

            // Exactly 13 values are joined with spaces, matching the "13" in "13 1 putmultiple",
            // so adding or removing a value needs that count changed too.
            String ser = ""+break_time;
            ser = ser + " " + mab_time;
            ser = ser + " " + inter_character_time;
            ser = ser + " " + inter_packet_time;
            ser = ser + " " + chcount;
            ser = ser + " " + minchangeover;
            ser = ser + " " + autodimm;
            ser = ser + " " + dimmpm;
            ser = ser + " " + dimmtime;
            ser = ser + " " + use_switch;
            ser = ser + " " + ga_offset;
            ser = ser + " " + grp_settings;
            ser = ser + " " + scenetable.getSize();
            ser = ser + " 13 1 putmultiple\n";
            // make ONE COM packet out of this!

            dmxsend(ser);


            // Selecting each scene in the list makes the user interface follow the transfer.
            for(scn = 0; scn < scenetable.getSize(); scn++) {
                Dmxcontrolpanel.sceneList.setSelectedIndex(scn);
                Dmxcontrolpanel.sceneList.revalidate();
                // Every channel of the scene starts masked. Only channels with a stored value of 0
                // or more are unmasked and given that value, so negative entries stay masked.
                dmxsend(""+scn+" maskall\n");
                for(i = 0; i<chcount; i++) {
                    String s = ""+i;
                    s = s+" "+scn;
                    int val = scenetable.getscenevalue(scn,i);
                    if(val >= 0) {
                        s = s+" unmask\n";
                        dmxsend(s);
                        s=""+val+" "+i+" 0 chput\n";
                        dmxsend(s);
                    }
                }

                dmxsend(""+scn+" savemask\n");
                dmxsend(""+scn+" scput\n");
                // Multiplying before dividing keeps integer precision; scene 3 of 10 gives 30. The
                // loop stops before 100, which the last scene would reach.
                i = (100*scn) / scenetable.getSize();
                dmxsend("\"PB "+i+"\" type\n");

            }
            // send sequences
            for(i = 0; i<seqdialog.seqsize(); i++) {
                // Sequence progress restarts from 0 and is computed the same way, for example
                // sequence 1 of 4 gives 25.
                int j = (i * 100) / seqdialog.seqsize();
                dmxsend("\"PB "+j+"\" type\n");
                seqdialog.writeseq(i);
            }
            // send sending mask by default to unmask all channels if there is IP control.
            dmxsend("sendunmaskall\n");
            // After all channels are unmasked for sending, only the channels flagged as sending
            // are masked again, before the mask is saved.
            for(i = 0; i<chcount; i++) {
                if(dmxchannelpane.dmxchgetsending(i)) {
                    dmxsend(""+i+" sendmask\n");
                }
            }
            dmxsend("savesendmask\n");
            dmxsend("\"DONE\" type\n");
            return ret;
        }

        @Override
        protected void done() {
            try {
                // Only resets the progress bar; any exception while doing so is ignored.
                dmxcommpanel.setpb(0);
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * Streams a firmware text file line by line to the gateway, skipping lines that begin with
     * "--". Once finished, the connection is closed.
     */
    class SendFirmware extends SwingWorker<Long, Object> {
        @Override
        public Long doInBackground() {
            long ret = 1;
            String input;

            dmxcommpanel.setpb(0);
            setbusy(true);

            int i=0;
            int cnt=0;
            long max=0;
	    try {
		BufferedReader reader = new BufferedReader(new FileReader(firmwarepath));
		// The first pass only counts lines, giving the total for the progress bar; if the file
		// cannot be read, the worker ends here.
		max = reader.lines().count();
                reader.close();
	    }  catch (Exception ex) {
                setbusy(false);
		return ret;
	    }
            try (BufferedReader reader = new BufferedReader(new FileReader(firmwarepath))) {
                while ((input = reader.readLine()) != null) {
                    // Skipped comment lines still count toward progress, so the percentage follows
                    // file lines rather than lines sent.
                    if(!input.startsWith("--"))  // comment
                        dmxsend(input+"\n");
		    i++;
		    // Compares before incrementing, so the bar is updated on every 11th line. With 220
		    // lines, the first update shows 100*11/220 = 5.
		    if(cnt++ == 10) {
			dmxcommpanel.setpb((100*i)/(int)max);
			cnt = 0;
		    }
                }
                reader.close();
            } catch (Exception e) {
                setbusy(false);
                e.printStackTrace();
            }
            return ret;
        }

        @Override
        protected void done() {
            try {
                dmxcommpanel.setpb(0);
                setbusy(false);
                // Runs after success and after failure alike, so the link is always closed once
                // the worker ends.
                comPortthread.disconnect();
            } catch (Exception ignore) {
            }
        }
    }

}
