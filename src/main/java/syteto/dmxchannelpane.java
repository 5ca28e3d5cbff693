/*
 * Builds a grid of per-channel tiles, 16 per row, and keeps each tile in a static map keyed by
 * zero-based channel index, so the static accessors can read and change channel state from
 * anywhere in the program. Each tile paints its name, level in percent, a sending mark and a
 * colour dot, and its popup menu edits the tile and drives Dmxsliderpanel. readxmltable opens a
 * project file, clears tiles, sliders and groups, then streams the file through a SAX handler that
 * resizes the table, sets SyteTo settings and applies channel, slider and group elements.
 * writedata emits the same element layout, and new_project resets everything to defaults. The
 * static map is replaced on each construction, so the static methods reach only the most recently
 * built pane.
 */
package syteto;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;

import javax.swing.JLayeredPane;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.border.LineBorder;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.sax.TransformerHandler;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.XMLFilterImpl;

public class dmxchannelpane extends JPanel {

	/**
	 * Keys run 0..chcount-1 and are kept in step with the panel's children by the constructor and
	 * dmxpanelchangesize. A static accessor given an id outside that range gets null from the map
	 * and throws NullPointerException.
	 */
	private static HashMap<Integer, chp> dmxtable;
	
	/**
	 * The index into this array is the dmxcolor value stored in a tile. The setcolor command
	 * stores the chosen index, and paintComponent maps 1..5 to a dot colour, while 0 draws no dot.
	 */
	static String[] color_choices = {"None","Red","Green","Blue","White","Warm White"};

	public dmxchannelpane() {
		dmxtable = new HashMap<>();
		// Zero rows lets the grid add rows as needed with 16 columns fixed, e.g. 512 channels give
		// 32 rows.
		setLayout(new GridLayout(0, 16));
		for (int i = 0; i < SyteTo.chcount; i++) {
			chp pn = new chp(i);
			this.add(pn);
			dmxtable.put(i, pn);
		}
	}

	/**
	 * Adds tiles from the current count up to n-1, or removes tiles n..chcount-1 from both the
	 * panel and the map; e.g. 24 -> 32 adds tiles 24..31. It does not revalidate; readxmltable and
	 * new_project do that afterwards.
	 */
	public void dmxpanelchangesize(int n) {
		if (n > SyteTo.chcount) {
			for (int i = SyteTo.chcount; i < n; i++) {
				chp pn = new chp(i);
				this.add(pn);
				dmxtable.put(i, pn);
			}
			// The count is stored only after the loop, because the loop bounds read the old value.
			SyteTo.chcount = n;
		} else {
			for (int i = n; i < SyteTo.chcount; i++) {
				this.remove(dmxtable.get(i));
				dmxtable.remove(i);
			}
			SyteTo.chcount = n;
		}
	}

	/**
	 * Goes through SyteTo setters so any side effects there also apply when resetting.
	 */
	public static void dmxpanelclear() {
		// The name is reset to the 1-based channel number, which paintComponent and writedata both
		// treat as the default name. Group, sending mark and colour are set here directly.
		for (int i = 0; i < SyteTo.chcount; i++) {
			String chid = "" + (i + 1);
			SyteTo.setchannelname(i, chid);
			SyteTo.setchannelvalue(i, 0);
			SyteTo.setchannelstate(i, 0);
			dmxchsetgrp(i, 0);
			dmxchsetsending(i, false);
			dmxchsetcolor(i, 0);
		}
	}

	/**
	 * State 1 means enabled and labels the menu item "CH_Disable"; any other value labels it
	 * "CH_Enable". The slider is not touched.
	 */
	public static void dmxchsetstate(int id, int newState) {
		dmxtable.get(id).state = newState;
		dmxtable.get(id).mienable.setText(Dmxtranslator.get((newState == 1) ? "CH_Disable" : "CH_Enable"));
		dmxtable.get(id).repaint();
	}

	/**
	 * Keeps the popup item's label in step with the flag so the menu always offers the opposite
	 * action.
	 */
	public static void dmxchsetsending(int id, boolean send) {
		dmxtable.get(id).sending = send;
		dmxtable.get(id).misending.setText(Dmxtranslator.get((send) ? "Unset_Sending" : "Set_Sending"));
		dmxtable.get(id).repaint();
	}
	
	public static boolean dmxchgetsending(int id) {
		return dmxtable.get(id).sending;
	}
	
	public chp dmxchgetchp(int id) {
		return dmxtable.get(id);
	}

	public static int dmxchgetstate(int id) {
		return dmxtable.get(id).state;
	}

	public static void dmxchsetname(int id, String name) {
		dmxtable.get(id).setname(name);
	}

	public static String dmxchgetname(int id) {
		return dmxtable.get(id).getname();
	}

	public static void dmxchsetgrp(int id, int grp) {
		dmxtable.get(id).setgroup(grp);
	}

	public static int dmxchgetgrp(int id) {
		return dmxtable.get(id).getgroup();
	}
	
	public static void dmxchvalidate(int id) {
		dmxtable.get(id).repaint();
	}

	/**
	 * Stores the value without repainting. When the communication panel exists, it also passes the
	 * tile's group, the new value and the tile's current colour to dmxcommpanel.setgroupcolor.
	 */
	public static void dmxchsetvalue(int id, int value) {
		dmxtable.get(id).value = value;
		if (SyteTo.dmxcp != null) dmxcommpanel.setgroupcolor(dmxtable.get(id).group,
				value,dmxtable.get(id).dmxcolor);
	}

	public static int getvalue(int id) {
		return dmxtable.get(id).value;
	}
	
	/**
	 * Stores the index into color_choices without repainting.
	 */
	public static void dmxchsetcolor(int id, int color) {
		dmxtable.get(id).dmxcolor = color;
	}
	
	public static int dmxchgetcolor(int id) {
		return dmxtable.get(id).dmxcolor;
	}

	/**
	 * One channel tile. Its public fields are read and written directly by the outer static
	 * methods and writedata. State 1 is enabled, 0 disabled, and any other value is painted blue.
	 */
	public class chp extends JLayeredPane implements ActionListener {

		private JPopupMenu popup;
		private int id;
		private String name;
		public int group;
		JMenuItem mienable = null;
		JMenuItem misending = null;
		public int state = 0;
		public int value = 0;
		public boolean sending = false;
		public int dmxcolor = 0;

		/**
		 * The tile listens to its own menu items; each item carries an action command that
		 * actionPerformed dispatches on.
		 */
		public chp(int idx) {
			super();
			id = idx;
			name = "" + (id + 1);
			group = 0;
			setBorder(new LineBorder(Color.lightGray, 1));
			setPreferredSize(new Dimension(70, 35));

			popup = new JPopupMenu();
			mienable = new JMenuItem(Dmxtranslator.get("CH_Enable"));
			mienable.setActionCommand("chtoggleen");
			mienable.addActionListener(this);
			popup.add(mienable);
			
			misending = new JMenuItem(Dmxtranslator.get("Set_Sending"));
			misending.setActionCommand("togglesending");
			misending.addActionListener(this);
			popup.add(misending);

			JMenuItem menuItem = new JMenuItem(Dmxtranslator.get("New_Slider"));
			menuItem.setActionCommand("newslider");
			menuItem.addActionListener(this);
			popup.add(menuItem);

			menuItem = new JMenuItem(Dmxtranslator.get("CH_SetVal"));
			menuItem.setActionCommand("chsetval");
			menuItem.addActionListener(this);
			popup.add(menuItem);
			
			menuItem = new JMenuItem(Dmxtranslator.get("Rename"));
			menuItem.setActionCommand("rename");
			menuItem.addActionListener(this);
			popup.add(menuItem);
			
			menuItem = new JMenuItem(Dmxtranslator.get("SetColor"));
			menuItem.setActionCommand("setcolor");
			menuItem.addActionListener(this);
			popup.add(menuItem);		
			
			menuItem = new JMenuItem(Dmxtranslator.get("Setgroup"));
			menuItem.setActionCommand("setgroup");
			menuItem.addActionListener(this);
			popup.add(menuItem);

			MouseListener newsliderListener = new DmxchListener();
			addMouseListener(newsliderListener);
			this.add(popup);
		}

		public void paintComponent(Graphics g) {
			// y places the colour dot and the sending mark, capped at 30; e.g. a 35-pixel-high
			// tile gives 23, while a 50-pixel tile gives 38, capped to 30.
			int y = getHeight()-12;
			if (y>30) y=30;
			g.setColor(Color.black);
			super.paintComponent(g);
			Font f;
			switch (state) {
			case 0:
				g.setColor(Color.PINK);
				break;
			case 1:
				g.setColor(Color.black);
				break;
			default:
				g.setColor(Color.blue);
				break;
			}
			f = g.getFont().deriveFont(11.0f);
			g.setFont(f);
			String nmx = this.name;
			// Only a name still equal to the default number gets the translated prefix, so renamed
			// channels show their name alone.
			if (nmx.equals("" + (this.id + 1))) {
				nmx = Dmxtranslator.get("ch:") + " " + this.name;
			}
			g.drawString(nmx, 10, 10);
			// Rounds the 0..255 level to the nearest percent: 128 gives 12927/255 = 50, and 255
			// gives 25627/255 = 100.
			int perc = (this.value * 100 + 127) / 255;
			g.drawString("" + perc + " %", 10, 25);
			f = g.getFont().deriveFont(10.0f);
			g.setFont(f);
			if (this.sending) { 
				// Drawn in the state colour chosen above, since only the font changed since then.
				g.drawString("S", getWidth()-20, y+8);
			}
			// Values above 5 return without drawing a dot; 4 and 5 use the pale tints for the two
			// white choices.
			if (dmxcolor > 0) {
				switch (dmxcolor) {
					case 0: return;
					case 1: g.setColor(Color.RED); break;
					case 2: g.setColor(Color.GREEN); break;
					case 3: g.setColor(Color.BLUE); break;
					case 4: g.setColor(Color.decode("#F8F8FF")); break;
					case 5: g.setColor(Color.decode("#FFFFE0")); break;
					default: return;
				}
			g.fillOval(getWidth()-12, y, 10, 10);
			}
		}

		public void setname(String newName) {
			name = newName;
		}

		public String getname() {
			return name;
		}

		public void setgroup(int grp) {
			group = grp;
		}

		public int getgroup() {
			return group;
		}

		/**
		 * In AWT, isMetaDown is true for a right-button press, so only a primary-button
		 * double-click synthesises "_newslider" and sends it to the tile that got the event. Both
		 * press and release check for the popup, because platforms differ in which of the two is
		 * the popup trigger.
		 */
		class DmxchListener extends MouseAdapter {
			@Override
			public void mousePressed(MouseEvent e) {
				if ((e.getClickCount() == 2) && (!e.isMetaDown())) {
					ActionEvent ev = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "_newslider");
					chp org = (chp) e.getSource();
					org.actionPerformed(ev);
				} else {
					maybeShowPopup(e);
				}
			}

			public void mouseReleased(MouseEvent e) {
				maybeShowPopup(e);
			}

			private void maybeShowPopup(MouseEvent e) {
				if (e.isPopupTrigger()) {
					popup.show(e.getComponent(), e.getX(), e.getY());
				}
			}
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			boolean olddirty = SyteTo.dirty;
			SyteTo.dirty = true;
			String s = "";
			String cmd = e.getActionCommand();
			switch (cmd) {
			case "chtoggleen":
				// Toggles between 0 and 1; any other state, e.g. 2, becomes 1.
				state = (state == 1) ? 0 : 1;
				Dmxsliderpanel.enableslider(id, state == 1);
				mienable.setText(Dmxtranslator.get(state == 1 ? "CH_Disable" : "CH_Enable"));
				repaint();
				break;

			case "_newslider":
				if (Dmxsliderpanel.exists(id)) {
					// With a slider already present, the state is toggled through SyteTo rather
					// than here, and no second slider is added.
					SyteTo.setchannelstate(id, (state == 1) ? 0 : 1);
					break;
				}
				state = 1;
			// Double-click falls through into "newslider" when no slider exists yet, so a new
			// slider always starts enabled (state 1). If one already exists, the channel state is
			// toggled through SyteTo instead and no slider is added.
			case "newslider":
				// Creates the slider, then copies the tile's enabled state, value and name into
				// it.
				Dmxsliderpanel.addslider(id);
				Dmxsliderpanel.enableslider(id, state == 1);
				Dmxsliderpanel.setslidervalue(id, value);
				Dmxsliderpanel.setslidername(id, name);
				break;

			case "chsetval":
				// Only an enabled channel accepts a typed value.
				if (state != 1)
					break;

				int i;
				// Pre-fills the dialog with the current level in percent, rounded as in
				// paintComponent.
				int ix = (value * 100 + 127) / 255;
				s = (String) JOptionPane.showInputDialog(SyteTo.window, Dmxtranslator.get("Set_Value"),
						Dmxtranslator.get("Chid") + ":" + (id + 1), JOptionPane.PLAIN_MESSAGE, null, null, "" + ix);
				if ((s != null) && (s.length() > 0)) {
					// Percent back to DMX truncates, e.g. 50 -> 127; shown again as
					// (12700+127)/255 = 50, so the entered percent survives the round trip. The
					// percent is held to 0..100, and text that is no number changes nothing.
					try {
						i = Math.max(0, Math.min(100, Integer.parseInt(s))) * 255 / 100;
					} catch (NumberFormatException ex) {
						break;
					}
					value = i;
					Dmxsliderpanel.setslidervalue(id, value);
					repaint();
				}
				break;

			case "rename":
				s = (String) JOptionPane.showInputDialog(SyteTo.window, Dmxtranslator.get("Rename_DMX_Channel"),
						Dmxtranslator.get("Channelnr : ") + (id + 1), JOptionPane.PLAIN_MESSAGE, null, null, name);
				// Cancel keeps the name. An empty entry restores the default number, which is then
				// painted with the prefix and counts as default in writedata.
				if (s != null) {
					if (s.length() > 0)
						name = s;
					else
						name = "" + (id + 1);
					Dmxsliderpanel.setslidername(id, name);
				}
				repaint();
				break;
				
			case "togglesending":
				sending = !sending;
				misending.setText(Dmxtranslator.get((sending) ? "Unset_Sending" : "Set_Sending"));
				repaint();
				break;

			case "setgroup":
				// Builds the choices from grouptable's names in key-set order, with the current
				// group's name preselected.
				String[] grps = new String[SyteTo.grouptable.size()];
				int cnt = 0;
				for (int n : SyteTo.grouptable.keySet()) {
					grps[cnt++] = SyteTo.grouptable.get(n);
				}
				s = (String) JOptionPane.showInputDialog(SyteTo.window, Dmxtranslator.get("DMX_GROUP"),
						Dmxtranslator.get("Group") + " : " + (id + 1), JOptionPane.PLAIN_MESSAGE, null, grps,
						SyteTo.grouptable.get(group));
				// Reset first, so a cancel or a name with no match leaves the channel in group 0.
				// If two keys share a name, the last match in iteration order wins.
				group = 0;
				if ((s != null) && (s.length() > 0)) {
					for (int n : SyteTo.grouptable.keySet()) {
						if (SyteTo.grouptable.get(n).equals(s)) {
							group = n;
						}
					}
				} else {
					group = 0;
				}
				break;
				
			case "setcolor":
				s = (String) JOptionPane.showInputDialog(SyteTo.window, Dmxtranslator.get("Color"),
						Dmxtranslator.get("Color") + " : " + (id + 1), JOptionPane.PLAIN_MESSAGE, null, color_choices,
						color_choices[dmxcolor]);
				
				// Linear search for the chosen label, e.g. "Blue" gives 3. A cancelled dialog
				// returns null, runs past the end and falls back to 0.
				int cix = 0;
				while (cix < color_choices.length) {
					if (s != null && s.equals(color_choices[cix])) break;
					cix++;
				}
				if (cix < color_choices.length) {
					dmxcolor = cix;
				} else {
					dmxcolor = 0;
				}
				repaint();
				break;

			default:
				// An unknown command changed nothing, so the previous dirty flag is put back
				// before the message.
				SyteTo.dirty = olddirty;
				JOptionPane.showMessageDialog(SyteTo.window, "Unknown action: " + id + ":" + cmd);
				break;
			}

		}
	}

	/**
	 * Parser setup and file opening come before any clearing, so a file that cannot be opened
	 * throws before the current project is touched. A parse error midway leaves whatever was
	 * applied so far. Errors are printed to standard output, and the group panel refresh and
	 * revalidate run in every case.
	 */
	public void readxmltable(String fileName) {
		FileInputStream instream;
		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			// project files need no external entities
			spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser saxParser = spf.newSAXParser();
			XMLReader xmlReader = saxParser.getXMLReader();
			MyContentHandler mycontent = new MyContentHandler();
			xmlReader.setContentHandler(mycontent);
			instream = new FileInputStream(fileName);
			InputSource inputSource = new InputSource(instream);
			// Clearing happens here, after the stream is open: sliders, all current channels, then
			// groups, with key 0 "None" always present before parsing.
			Dmxsliderpanel.clear();
			dmxchannelpane.dmxpanelclear();
			SyteTo.grouptable.clear();
			SyteTo.grouptable.put(0, "None");
			xmlReader.parse(inputSource);
		} catch (IOException e) {
			e.printStackTrace(System.out);
		} catch (SAXException e) {
			e.printStackTrace(System.out);
		} catch (ParserConfigurationException e) {
			e.printStackTrace(System.out);
		}
		dmxcommpanel.setgrouppanel();
		this.revalidate();
	}

	/**
	 * Holds the attributes of the current ch or group element between its start and end tags. par
	 * records whether parsing is inside Panel, and token selects which element's text characters
	 * collects.
	 */
	class MyContentHandler extends XMLFilterImpl {
		String par = "";
		String token = "";
		int chid = -1;
		String chname = "";
		String grpname = "";
		int chgroup = 0;
		int chval = 0;
		int chstate = 0;
		int grpkey = 0;
		boolean sending = false;
		int dmxcolor = 0;
		/** The text since the last start tag, which the parser may hand over in several pieces. */
		StringBuilder text = new StringBuilder();

		@Override
		public void characters(char ch[], int start, int length) {
			// Text arrives in pieces, so the whole buffer since the start tag is trimmed and
			// replaces the name on each call. Whitespace-only text leaves the name from the id
			// attribute.
			String gotString = text.append(ch, start, length).toString();
			if (token.equals("ch")) {
				if (!gotString.trim().equals("")) {
					chname = gotString.trim();
				}
			} else if (token.equals("group")) {
				if (!gotString.trim().equals("")) {
					grpname = gotString.trim();
				}
			}
		}

		@Override
		public void startElement(String namespaceURI, String localName, String qName, Attributes attributes)
		{
			// Cleared at every start tag, so text from any other element never lands in a channel
			// or group name.
			token = "";
			text.setLength(0);

			if (localName.equals("Panel")) {
				this.par = localName;
			} else if (localName.equals("system")) {
				// Reset first, so a system element without "needs" leaves the required version
				// empty.
				SyteTo.needsversion = "";
				int attrsLength = attributes.getLength();
				int i;
				for (i = 0; i < attrsLength; i++) {
					switch (attributes.getLocalName(i)) {
					case "numchannels":
						int n = Integer.parseInt(attributes.getValue(i));
						// Resizes the tile table at once through SyteTo.chpanel, so later ch
						// elements with ids up to n-1 are accepted. writedata writes system before
						// Panel, which keeps this order.
						SyteTo.chpanel.dmxpanelchangesize(n);
						break;
					case "needs":
						SyteTo.needsversion = attributes.getValue(i).trim();
						break;
					case "numgroups":
						Integer.parseInt(attributes.getValue(i));
						break;
					case "breaktime":
						SyteTo.break_time = Integer.parseInt(attributes.getValue(i));
						break;
					case "maketime":
						SyteTo.mab_time = Integer.parseInt(attributes.getValue(i));
						break;
					case "ipt":
						SyteTo.inter_packet_time = Integer.parseInt(attributes.getValue(i));
						break;
					case "ict":
						SyteTo.inter_character_time = Integer.parseInt(attributes.getValue(i));
						break;
					case "minchover":
						SyteTo.minchangeover = Integer.parseInt(attributes.getValue(i));
						break;
					case "autodimm":
						SyteTo.autodimm = Integer.parseInt(attributes.getValue(i));
						break;
					case "useswitch":
						SyteTo.use_switch = Integer.parseInt(attributes.getValue(i));
						break;
					case "dimmpm":
						SyteTo.dimmpm = Integer.parseInt(attributes.getValue(i));
						break;
					case "dimmtime":
						SyteTo.dimmtime = Integer.parseInt(attributes.getValue(i));
						break;
					case "ga_stages":
						SyteTo.ga_stage = Integer.parseInt(attributes.getValue(i));
						break;
					case "ga_offset":
						SyteTo.ga_offset = Integer.parseInt(attributes.getValue(i));
						break;
					case "switch1":
						SyteTo.switches[0] = Integer.parseInt(attributes.getValue(i));
						break;
					case "switch2":
						SyteTo.switches[1] = Integer.parseInt(attributes.getValue(i));
						break;
					case "scenes_recall":
						SyteTo.group_recall = Integer.parseInt(attributes.getValue(i));
						break;
					case "groups_dimm":
						SyteTo.group_dimm = Integer.parseInt(attributes.getValue(i));
						break;
					case "groups_set":
						SyteTo.group_set = Integer.parseInt(attributes.getValue(i));
						break;
					default:
						break;
					}
				}
			} else if (par.equals("Panel")) {
				if (localName.equals("ch")) {
					token = localName;
					int attrsLength = attributes.getLength();
					int i;
					for (i = 0; i < attrsLength; i++) {
						switch (attributes.getLocalName(i)) {
						case "id":
							chid = Integer.parseInt(attributes.getValue(i));
							// The id also resets the name to its default, so a ch element with
							// empty text gets the 1-based number.
							chname = "" + (chid + 1);
							break;
						case "val":
							chval = Integer.parseInt(attributes.getValue(i));
							break;
						case "state":
							chstate = Integer.parseInt(attributes.getValue(i));
							break;
						case "group":
							chgroup = Integer.parseInt(attributes.getValue(i));
							break;
						case "sending":
							sending = attributes.getValue(i).equals("true");
							break;
						case "color":
							dmxcolor = Integer.parseInt(attributes.getValue(i));
							break;
						default:
							break;
						}
					}
				} else if (localName.equals("slider")) {
					// writedata puts slider elements before ch elements, so here the channel still
					// holds its cleared value and state. The ch end tag later pushes the loaded
					// state and value into this slider, and sliders are recreated in file order.
					int attrsLength = attributes.getLength();
					int i;
					for (i = 0; i < attrsLength; i++) {
						String attrname = attributes.getLocalName(i);
						if (attrname.equals("id")) {
							String slid = attributes.getValue(i);
							int id = Integer.parseInt(slid);
							Dmxsliderpanel.removeslider(id);
							Dmxsliderpanel.addslider(id, getvalue(id));
							Dmxsliderpanel.enableslider(id, dmxchgetstate(id) == 1);
						}
					}
				} else if (localName.equals("group")) {
					token = localName;
					// Reset per element, so a group without an id attribute is stored under key 0.
					grpkey = 0;
					int attrsLength = attributes.getLength();
					int i;
					for (i = 0; i < attrsLength; i++) {
						String attrname = attributes.getLocalName(i);
						if (attrname.equals("id")) {
							grpkey = Integer.parseInt(attributes.getValue(i));
						}
					}
				}
			}
		}

		@Override
		public void endElement(String namespaceURI, String localName, String qName) {
			if (localName.equals("Panel")) {
				this.par = "";
			} else if (par.equals("Panel")) {
				if (localName.equals("ch")) {
					// Ids outside the current channel count are ignored.
					if ((chid >= 0) && (chid < SyteTo.chcount)) {
					    dmxchannelpane.dmxchsetname(chid, chname);
					    dmxchannelpane.dmxchsetgrp(chid, chgroup);
					    // The group is set before the value, so the setgroupcolor call inside
					    // dmxchsetvalue sees the loaded group.
					    dmxchannelpane.dmxchsetvalue(chid, chval);
					    dmxchannelpane.dmxchsetstate(chid, chstate);
					    dmxchannelpane.dmxchsetsending(chid, sending);
					    dmxchannelpane.dmxchsetcolor(chid, dmxcolor);
					    // The slider exists already if a slider element for this channel came
					    // earlier in the file.
					    if (Dmxsliderpanel.exists(chid)) {
					    	Dmxsliderpanel.enableslider(chid, chstate == 1);
					    	Dmxsliderpanel.setslidervalue(chid, chval);
					    }
					}
				} else if (localName.equals("group")) {
					SyteTo.grouptable.put(grpkey, grpname);
				}
			}
		}
	}

	/**
	 * Writes a system element carrying the settings as attributes, then a Panel element holding
	 * slider, ch and group elements, the layout MyContentHandler reads back. The caller starts and
	 * ends the document; a SAXException is printed and leaves the output partial.
	 */
	public void writedata(TransformerHandler docwriter) {

		try {

			AttributesImpl atts = new AttributesImpl();
			atts.addAttribute("", "", "numchannels", "CDATA", "" + SyteTo.chcount);
			atts.addAttribute("", "", "needs", "CDATA", "" + SyteTo.needsversion);
			atts.addAttribute("", "", "numgroups", "CDATA", "" + SyteTo.grouptable.size());
			atts.addAttribute("", "", "breaktime", "CDATA", "" + SyteTo.break_time);
			atts.addAttribute("", "", "maketime", "CDATA", "" + SyteTo.mab_time);
			atts.addAttribute("", "", "ipt", "CDATA", "" + SyteTo.inter_packet_time);
			atts.addAttribute("", "", "ict", "CDATA", "" + SyteTo.inter_character_time);
			atts.addAttribute("", "", "minchover", "CDATA", "" + SyteTo.minchangeover);
			atts.addAttribute("", "", "autodimm", "CDATA", "" + SyteTo.autodimm);
			atts.addAttribute("", "", "useswitch", "CDATA", "" + SyteTo.use_switch);
			atts.addAttribute("", "", "dimmpm", "CDATA", "" + SyteTo.dimmpm);
			atts.addAttribute("", "", "dimmtime", "CDATA", "" + SyteTo.dimmtime);
			atts.addAttribute("", "", "ga_stages", "CDATA", "" + SyteTo.ga_stage);
			atts.addAttribute("", "", "ga_offset", "CDATA", "" + SyteTo.ga_offset);
			atts.addAttribute("", "", "switch1", "CDATA", "" + SyteTo.switches[0]);
			atts.addAttribute("", "", "switch2", "CDATA", "" + SyteTo.switches[1]);

			atts.addAttribute("", "", "scenes_recall", "CDATA", "" + SyteTo.group_recall);
			atts.addAttribute("", "", "groups_dimm", "CDATA", "" + SyteTo.group_dimm);
			atts.addAttribute("", "", "groups_set", "CDATA", "" + SyteTo.group_set);

			docwriter.startElement("", "", "system", atts);
			docwriter.endElement("", "", "system");

			String name;
			atts.clear();
			docwriter.startElement("", "", "Panel", atts);

			// Sliders are written in the order of SyteTo.sliderp's children, each matched to its
			// key in Dmxsliderpanel.dmxtable, so reloading recreates them in on-screen order.
			// Children with no matching slider are skipped.
			Object[] sliderKeys = Dmxsliderpanel.dmxtable.keySet().toArray();
			Object[] components = SyteTo.sliderp.getComponents();
			for (Object component : components) {
				for (Object key : sliderKeys) {
					if (Dmxsliderpanel.dmxtable.get(key).equals(component)) {
						atts.clear();
						atts.addAttribute("", "", "id", "CDATA", "" + key);
						docwriter.startElement("", "", "slider", atts);
						docwriter.endElement("", "", "slider");
						break;
					}
				}
			}

			for (int i = 0; i < SyteTo.chcount; i++) {
				int xstate = dmxtable.get(i).state;
				int xval = dmxtable.get(i).value;
				String xname = dmxtable.get(i).name;
				int xgroup = dmxtable.get(i).group;
				boolean sending = dmxtable.get(i).sending;
				// A channel that is not enabled, has value 0, still has its default name and has no
				// group, sending mark or colour is not written. It reloads to the same values because
				// readxmltable clears every channel before parsing.
				if ((xstate != 1) && (xval == 0) && (xname.equals("" + (i + 1))) && (xgroup == 0) && !sending && (dmxtable.get(i).dmxcolor == 0))
					continue;

				atts.clear();
				atts.addAttribute("", "", "id", "CDATA", "" + (i));
				atts.addAttribute("", "", "val", "CDATA", "" + (xval));
				atts.addAttribute("", "", "state", "CDATA", "" + (xstate));
				atts.addAttribute("", "", "group", "CDATA", "" + (xgroup));
				atts.addAttribute("", "", "sending", "CDATA", (sending) ? "true" : "false");
				atts.addAttribute("", "", "color", "CDATA", "" + dmxtable.get(i).dmxcolor);
				docwriter.startElement("", "", "ch", atts);
				// The name becomes element text, which the reader trims, so leading and trailing
				// spaces do not survive a reload.
				char[] chars = xname.toCharArray();
				docwriter.characters(chars, 0, xname.length());
				docwriter.endElement("", "", "ch");
			}

			// Every group is written, including key 0 "None", which readxmltable also recreates
			// before parsing.
			for (int i : SyteTo.grouptable.keySet()) {
				name = SyteTo.grouptable.get(i);
				atts.clear();
				atts.addAttribute("", "", "id", "CDATA", "" + i);
				docwriter.startElement("", "", "group", atts);
				char[] chars = name.toCharArray();
				docwriter.characters(chars, 0, name.length());
				docwriter.endElement("", "", "group");
			}
			docwriter.endElement("", "", "Panel");

		} catch (SAXException e) {
			e.printStackTrace(System.out);
		}
	}

	/**
	 * Clears at the old channel count, resizes, then resets tiles 0..numch-1, which also covers
	 * tiles the resize just created. Sliders still present get disabled and zeroed, and the SyteTo
	 * settings receive fixed defaults.
	 */
	public void new_project(int numch) {
		Dmxsliderpanel.clear();
		dmxchannelpane.dmxpanelclear();
		SyteTo.grouptable.clear();
		SyteTo.grouptable.put(0, "None");
		// Resizing after dmxpanelclear means the clear loop covers exactly the tiles that existed
		// before.
		dmxpanelchangesize(numch);

		for (int i = 0; i < numch; i++) {
			dmxchannelpane.dmxchsetname(i, "" + (i + 1));
			dmxchannelpane.dmxchsetgrp(i, 0);
			dmxchannelpane.dmxchsetvalue(i, 0);
			dmxchannelpane.dmxchsetstate(i, 0);
			dmxchannelpane.dmxchsetsending(i, false);
			dmxchannelpane.dmxchsetcolor(i, 0);
			if (Dmxsliderpanel.exists(i)) {
				Dmxsliderpanel.enableslider(i, false);
				Dmxsliderpanel.setslidervalue(i, 0);
			}
		}

		SyteTo.chcount = numch;

		SyteTo.needsversion = "1.12";
		SyteTo.break_time = 100;
		SyteTo.mab_time = 10;
		SyteTo.inter_packet_time = 100;
		SyteTo.inter_character_time = 0;
		SyteTo.minchangeover = 0;
		SyteTo.autodimm = 1;
		SyteTo.use_switch = 1;
		SyteTo.dimmpm = 6;
		SyteTo.dimmtime = 30;
		SyteTo.ga_stage = 1;
		SyteTo.ga_offset = 0;
		SyteTo.switches[0] = 0;
		SyteTo.switches[1] = 0;
		SyteTo.group_recall = 1;
		SyteTo.group_dimm = 1;
		SyteTo.group_set = 0;

		dmxcommpanel.setgrouppanel();
		this.revalidate();
	}
}
