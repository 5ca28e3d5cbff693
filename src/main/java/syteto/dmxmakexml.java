/*
 * Builds a KNX group-address export file as XML, with one GroupAddress element per exported
 * channel, scene and central function. make() works out the start address from the optional switch
 * setting plus SyteTo.ga_offset and asks for a target file. It then streams SAX events through a
 * TransformerHandler into that file. The helpers share hd and current_ga and run in a fixed order:
 * value, bit and dimmer channel blocks, then scene blocks, then three central addresses. Channel
 * and scene loops advance current_ga even for entries they skip, so each channel or scene keeps a
 * fixed address slot in every block.
 */
package syteto;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class dmxmakexml {
	
	public final JFileChooser fc = new JFileChooser();
	FileOutputStream outstream;
	TransformerHandler hd;
	
	/**
	 * Next group address to assign, as a plain int that SyteTo.IntToGA formats; each helper
	 * advances it past its own block.
	 */
	public int current_ga;

	public void make() {
		String s;
		// Starts with two elements so the length check below works when the switch dialog is not
		// shown.
		String[] part = {"",""};
		if (SyteTo.use_switch>0) {
			s = JOptionPane.showInputDialog(SyteTo.window,
						Dmxtranslator.get("EnterSwitchSetting"),
						"" + SyteTo.switches[0] + ":"
						+ SyteTo.switches[1]);
			// dialog cancelled
			if (s == null) return;
			// An entry without a colon splits into one part, so part[1] throws; that case and
			// non-numeric parts both end in -1 here.
			try {
				part = s.split(":");
				SyteTo.switches[0] = Integer.parseInt(part[0]);
				SyteTo.switches[1] = Integer.parseInt(part[1]);
			} catch (NumberFormatException | ArrayIndexOutOfBoundsException ex) {
				SyteTo.switches[0] = SyteTo.switches[1] = -1;
			}
			// Each switch value must be in 0..15; out-of-range values become -1 so the combined
			// check below rejects them.
			if (SyteTo.switches[0] > 15)
				SyteTo.switches[0] = -1;
			if (SyteTo.switches[1] > 15)
				SyteTo.switches[1] = -1;
			// part.length < 2 also catches an input like "3:" or "3", which leave only one
			// element.
			if (part.length < 2||SyteTo.switches[0]<0||SyteTo.switches[1]<0) {
				JOptionPane.showMessageDialog(SyteTo.window,
						Dmxtranslator.get("BadSwitchValue"));
				return;
			}
			
			// Example: switch setting 2:3 gives (2<<11)+(3<<8) = 4096+768 = 4864 before the offset
			// is added.
			current_ga = (SyteTo.switches[0]<<11)+(SyteTo.switches[1]<<8);
		} else current_ga = 0;
		// The offset is added in both cases, so without switches the offset alone is the start
		// address.
		current_ga += SyteTo.ga_offset;
		
		// A start of zero is refused, whether it comes from switches 0:0 with no offset or from no
		// switches and no offset.
		if (current_ga == 0) {
			JOptionPane.showMessageDialog(SyteTo.window,Dmxtranslator.get("BadStartAddress"));
			return;
		}
		// Proposes "<project>_ga_export.xml" in the exports directory as the default file name.
		fc.setSelectedFile(new File(DMXFiles.exportsdir+File.separator+dmxcommpanel.getprname()+"_ga_export.xml"));
		int ret = fc.showSaveDialog(SyteTo.window);
		if (ret == JFileChooser.APPROVE_OPTION) {
			int n;
			// An existing file is overwritten only after an explicit Yes.
			if (fc.getSelectedFile().exists()) {
				n = JOptionPane.showConfirmDialog(SyteTo.window,
						Dmxtranslator.get("save_anyway"),
						Dmxtranslator.get("file_exists"),
						JOptionPane.YES_NO_OPTION);
				if (n != JOptionPane.YES_OPTION) return;
			}
			try {
				AttributesImpl atts = new AttributesImpl();
				// Kept in a field so the finally block can close it when serialization fails part
				// way.
				outstream = new FileOutputStream(new File(fc.getSelectedFile().getAbsolutePath()));
				StreamResult streamResult = new StreamResult(outstream);
				// A TransformerHandler from the factory copies the SAX events below to the stream
				// result unchanged, with UTF-8 encoding and indentation.
				SAXTransformerFactory tf = (SAXTransformerFactory) SAXTransformerFactory.newInstance();
				hd = tf.newTransformerHandler();
				Transformer serializer = hd.getTransformer();
				serializer.setOutputProperty(OutputKeys.ENCODING,"utf-8");
				serializer.setOutputProperty(OutputKeys.INDENT,"yes");
				hd.setResult(streamResult);
				hd.startDocument();
				atts.addAttribute("", "", "xmlns", "CDATA", "http://knx.org/xml/ga-export/01");
				hd.startElement("", "", "GroupAddress-Export", atts);
				// The call order fixes the addresses: each helper starts at the current_ga that
				// the previous one left behind.
				make_val_channels();
				make_scenes();
				make_centrals();
				hd.endElement("", "", "GroupAddress-Export");
				hd.endDocument();
				outstream.close();
			}catch(IOException | SAXException | TransformerConfigurationException ex){
				ex.printStackTrace(System.out);
				JOptionPane.showMessageDialog(SyteTo.window, ex.toString());
			} finally {
				// Closes the stream on every path; a close error here is ignored.
				try { if (outstream != null) outstream.close(); } catch (IOException ex) {}
			}
		}
	}
	
	/**
	 * Three blocks, each SyteTo.chcount addresses long, so with 512 channels the bit block starts
	 * 512 addresses after the value block.
	 */
	private void make_val_channels() {
		make_val_io();
		make_bit_io();
		make_dimmer_io();
	}

	/**
	 * Exports a value channel (DPST-5-1) when it belongs to a group, has sending enabled, or has a
	 * name other than its default 1-based number. Grouped channels get a "group : colour"
	 * description. On a SAXException the loop stops, so current_ga does not reach the end of the
	 * block.
	 */
	private void make_val_io() {
		String nm;
		int grp;
		boolean export;
		try {
			for (int i=0;i<SyteTo.chcount;i++) {
				export = false;
				nm = dmxchannelpane.dmxchgetname(i);
				grp = dmxchannelpane.dmxchgetgrp(i);
				if (grp>0) export = true;
				if (dmxchannelpane.dmxchgetsending(i)) export = true;
				// Example: channel index 4 has the default name "5"; any other name counts as
				// renamed.
				if(!nm.equals(""+(i+1))) export = true;
				if (export) {
					AttributesImpl att = new AttributesImpl();
					att.addAttribute("", "", "Name", "CDATA", nm);
					att.addAttribute("", "", "Address", "CDATA", SyteTo.IntToGA(current_ga));
					att.addAttribute("", "", "DPTs", "CDATA", "DPST-5-1");
					if (grp>0) {
						att.addAttribute("", "", "Description", "CDATA", SyteTo.grouptable.get(grp)+
								" : "+dmxchannelpane.color_choices[dmxchannelpane.dmxchgetcolor(i)]);
					}
					hd.startElement("", "", "GroupAddress", att);
					hd.endElement("", "", "GroupAddress");
				}
				current_ga++;
			}
		} catch (SAXException ex) {
			ex.printStackTrace(System.out);
		}
	}
	
	/**
	 * Uses the same selection and description rules as make_val_io, but for switching addresses
	 * (DPST-1-1).
	 */
	private void make_bit_io() {
		String nm;
		int grp;
		boolean export;
		try {
			for (int i=0;i<SyteTo.chcount;i++) {
				export = false;
				nm = dmxchannelpane.dmxchgetname(i);
				grp = dmxchannelpane.dmxchgetgrp(i);
				if (grp>0) export = true;
				if (dmxchannelpane.dmxchgetsending(i)) export = true;
				if(!nm.equals(""+(i+1))) export = true;
				if (export) {
					AttributesImpl att = new AttributesImpl();
					att.addAttribute("", "", "Name", "CDATA", nm);
					att.addAttribute("", "", "Address", "CDATA", SyteTo.IntToGA(current_ga));
					att.addAttribute("", "", "DPTs", "CDATA", "DPST-1-1");
					if (grp>0) {
						att.addAttribute("", "", "Description", "CDATA", SyteTo.grouptable.get(grp)+
								" : "+dmxchannelpane.color_choices[dmxchannelpane.dmxchgetcolor(i)]);
					}
					hd.startElement("", "", "GroupAddress", att);
					hd.endElement("", "", "GroupAddress");
				}
				current_ga++;
			}
		} catch (SAXException ex) {
			ex.printStackTrace(System.out);
		}
	}
	
	/**
	 * Uses the same selection and description rules as make_val_io, but for dimming-control
	 * addresses (DPST-3-7).
	 */
	private void make_dimmer_io() {
		String nm;
		int grp;
		boolean export;
		try {
			for (int i=0;i<SyteTo.chcount;i++) {
				export = false;
				nm = dmxchannelpane.dmxchgetname(i);
				grp = dmxchannelpane.dmxchgetgrp(i);
				if (grp>0) export = true;
				if (dmxchannelpane.dmxchgetsending(i)) export = true;
				if(!nm.equals(""+(i+1))) export = true;
				if (export) {
					AttributesImpl att = new AttributesImpl();
					att.addAttribute("", "", "Name", "CDATA", nm);
					att.addAttribute("", "", "Address", "CDATA", SyteTo.IntToGA(current_ga));
					att.addAttribute("", "", "DPTs", "CDATA", "DPST-3-7");
					if (grp>0) {
						att.addAttribute("", "", "Description", "CDATA", SyteTo.grouptable.get(grp)+
								" : "+dmxchannelpane.color_choices[dmxchannelpane.dmxchgetcolor(i)]);
					}
					hd.startElement("", "", "GroupAddress", att);
					hd.endElement("", "", "GroupAddress");
				}
				current_ga++;
			}
		} catch (SAXException ex) {
			ex.printStackTrace(System.out);
		}
	}
	
	/**
	 * Each enabled scene kind takes a block of scenetable.getSize() addresses. Nothing is written
	 * when no kind is enabled or there are no scenes.
	 */
	private void make_scenes() {
		int scenegrps = SyteTo.group_recall + SyteTo.group_dimm + SyteTo.group_set;
		if (scenegrps==0) return;
		if (SyteTo.scenetable.getSize()==0) return;
		if (SyteTo.group_recall>0) make_recall_scenes();
		if (SyteTo.group_dimm>0) make_dimm_scenes();
		if (SyteTo.group_set>0) make_set_scenes();
	}
	
	/**
	 * Writes only active scenes (at least one channel set), but still reserves an address slot for
	 * each inactive one. A scene still carrying its default number name is exported as "SceneN".
	 */
	private void make_recall_scenes() {
		String sc;
		if (SyteTo.scenetable.getSize()==0) return;
		try {
			for (int i=0; i<SyteTo.scenetable.getSize(); i++) {
				sc = SyteTo.scenetable.get("" + i);
				if (sc.equals("" + (i+1))) sc = "Scene" + (i+1);
				if (SyteTo.scenetable.is_scene_active(i)) {
					AttributesImpl att = new AttributesImpl();
					att.addAttribute("", "", "Name", "CDATA", sc);
					att.addAttribute("", "", "Address", "CDATA", SyteTo.IntToGA(current_ga));
					att.addAttribute("", "", "DPTs", "CDATA", "DPST-1-1");
					hd.startElement("", "", "GroupAddress", att);
					hd.endElement("", "", "GroupAddress");
				}
				current_ga++;
			}
		} catch (SAXException ex) {
			ex.printStackTrace(System.out);
		}
	}

	/**
	 * Same as make_recall_scenes with DPST-3-7, but default-named entries become "GroupN".
	 */
	private void make_dimm_scenes() {
		String sc;
		if (SyteTo.scenetable.getSize()==0) return;
		try {
			for (int i=0; i<SyteTo.scenetable.getSize(); i++) {
				sc = SyteTo.scenetable.get("" + i);
				if (sc.equals("" + (i+1))) sc = "Group" + (i+1);
				if (SyteTo.scenetable.is_scene_active(i)) {
					AttributesImpl att = new AttributesImpl();
					att.addAttribute("", "", "Name", "CDATA", sc);
					att.addAttribute("", "", "Address", "CDATA", SyteTo.IntToGA(current_ga));
					att.addAttribute("", "", "DPTs", "CDATA", "DPST-3-7");
					hd.startElement("", "", "GroupAddress", att);
					hd.endElement("", "", "GroupAddress");
				}
				current_ga++;
			}
		} catch (SAXException ex) {
			ex.printStackTrace(System.out);
		}
	}
		
	/**
	 * Same as make_dimm_scenes with DPST-5-1 value addresses.
	 */
	private void make_set_scenes() {
		String sc;
		if (SyteTo.scenetable.getSize()==0) return;
		try {
			for (int i=0; i<SyteTo.scenetable.getSize(); i++) {
				sc = SyteTo.scenetable.get("" + i);
				if (sc.equals("" + (i+1))) sc = "Group" + (i+1);
				if (SyteTo.scenetable.is_scene_active(i)) {
					AttributesImpl att = new AttributesImpl();
					att.addAttribute("", "", "Name", "CDATA", sc);
					att.addAttribute("", "", "Address", "CDATA", SyteTo.IntToGA(current_ga));
					att.addAttribute("", "", "DPTs", "CDATA", "DPST-5-1");
					hd.startElement("", "", "GroupAddress", att);
					hd.endElement("", "", "GroupAddress");
				}
				current_ga++;
			}
		} catch (SAXException ex) {
			ex.printStackTrace(System.out);
		}
	}
	
	/**
	 * Three consecutive addresses following all channel and scene blocks.
	 */
	private void make_centrals() {
		make_set_all();
		make_recall_scene();
		make_sequence();
	}
	
	/**
	 * current_ga advances only when the element was written, because the catch returns first.
	 */
	private void make_set_all() {
		try {
			AttributesImpl att = new AttributesImpl();
			att.addAttribute("", "", "Name", "CDATA", "All ON/OFF");
			att.addAttribute("", "", "Address", "CDATA", SyteTo.IntToGA(current_ga));
			att.addAttribute("", "", "DPTs", "CDATA", "DPST-1-1");
			att.addAttribute("", "", "Description", "CDATA", "Switch All Channels On/Off");
			hd.startElement("", "", "GroupAddress", att);
			hd.endElement("", "", "GroupAddress");
		} catch (SAXException ex) {
			ex.printStackTrace(System.out);
			return;
		}
		current_ga++;
	}
	
	private void make_recall_scene() {
		try {
			AttributesImpl att = new AttributesImpl();
			att.addAttribute("", "", "Name", "CDATA", "Recall/Set Scene");
			att.addAttribute("", "", "Address", "CDATA", SyteTo.IntToGA(current_ga));
			att.addAttribute("", "", "DPTs", "CDATA", "DPST-18-1");
			att.addAttribute("","", "Description", "CDATA", "Recall/Set Scene with number");
			hd.startElement("", "", "GroupAddress", att);
			hd.endElement("", "", "GroupAddress");
		} catch (SAXException ex) {
			ex.printStackTrace(System.out);
			return;
		}
		current_ga++;
	}
	
	/**
	 * Last address in the export, so current_ga is not advanced afterwards.
	 */
	private void make_sequence() {
		try {
			AttributesImpl att = new AttributesImpl();
			att.addAttribute("", "", "Name", "CDATA", "Start/Stop Sequence");
			att.addAttribute("", "", "Address", "CDATA", SyteTo.IntToGA(current_ga));
			att.addAttribute("", "", "DPTs", "CDATA", "DPST-5-10");
			att.addAttribute("","", "Description", "CDATA", "Start Sequence ( 1..4 ) Stop Sequence ( 0 )");
			hd.startElement("", "", "GroupAddress", att);
			hd.endElement("", "", "GroupAddress");
		} catch (SAXException ex) {
			ex.printStackTrace(System.out);
		}

	}
}
