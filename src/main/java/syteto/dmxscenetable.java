/*
 * Holds the project's scenes as two parallel lists, scene names and per-scene maps from channel
 * index to value, and serves the names as a combo box model. getscene writes a scene into the live
 * channel values and sends them, and putscene captures the channels whose state is 1. readxmltable
 * loads scenes from XML with a SAX handler limited to 64 scenes, and writedata writes them back as
 * SAX events. readxmltable and new_project rebuild both lists, then notify registered listeners.
 */
package syteto;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.ComboBoxModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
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

public class dmxscenetable implements ComboBoxModel {

	static final long serialVersionUID = 1258L;

	/**
	 * Holds one scene's channel-to-value map; a channel without an entry is not part of the scene.
	 */
	public class scenetable extends HashMap<Integer, Integer> {
		static final long serialVersionUID = 1259L;

		public void setValue(int id, int val) {put(id, val);}

		// -1 when the channel is not part of the scene
		public int get(int id) {
			if (this.containsKey(id))
				return super.get(id);
			else return -1;
		}

	}
	/**
	 * Static, so every instance shares these lists; each constructor call replaces them with empty
	 * ones.
	 */
	private static ArrayList<String> scenenames;
	private static ArrayList<scenetable> scenes;

	String selectedItem = null;
	ArrayList<ListDataListener> ls = null;

	public dmxscenetable() {
		scenes = new ArrayList<scenetable>();
		scenenames = new ArrayList<String>();
		ls = new ArrayList<ListDataListener>();
	}


	/**
	 * Returns -1 when the channel is not in the scene, and 0 when the scene index does not exist,
	 * because the exception is swallowed.
	 */
	public int getscenevalue(int scid, int chnr) {
		int ret = 0;
		try {
			ret = scenes.get(scid).get(chnr);
		} catch (Exception e) {}
		return ret;
	}


	/**
	 * Channels in the scene get the stored value and state 1, and a command is sent for each. For
	 * example, value 255 on channel 3 sends "255 3 0 chput\n". All other channels get state 0.
	 * Every channel is revalidated in the pane afterwards.
	 */
	public void getscene(int id) {

		if (id<0) return;

		int i, val;
		String cs;
		scenetable st = scenes.get(id);
		for (i=0;i<SyteTo.chcount;i++) {
			val = st.get(i);
			if (val >= 0) {
				SyteTo.setchannelvalue(i,val);
				SyteTo.setchannelstate(i,1);
				cs = ""+val+" "+i+" 0 chput\n";
				SyteTo.dmxsend(cs);
			} else
				SyteTo.setchannelstate(i,0);
			dmxchannelpane.dmxchvalidate(i);
		}
	}


	/**
	 * Replaces the scene's contents with the current value of each channel whose state is 1; a
	 * non-numeric id throws NumberFormatException.
	 */
	public void putscene(String id) {
		int i;
		i = Integer.parseInt(id);
		if (i<0) return;
		scenetable st = scenes.get(i);
		st.clear();

		for (i=0;i<SyteTo.chcount;i++) {
			if (SyteTo.getchannelstate(i)==1)
				st.put(i,SyteTo.getchannelvalue(i));

		}
	}


	/**
	 * Clears all scenes and the selection, parses the file, notifies listeners and selects the
	 * first scene. Parse and I/O errors are only printed, leaving whatever was read so far.
	 */
	public void readxmltable(String f) {
		FileInputStream instream = null;
		InputSource is = null; 
		try {

			for (int i=0; i<scenes.size(); i++) {
				scenes.get(i).clear();
			}
			
			scenes.clear();
			scenenames.clear();
			
			

			setSelectedItem(null);

			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			// External general and parameter entities are not loaded while parsing.
			spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser saxParser = spf.newSAXParser();

			XMLReader xmlReader = saxParser.getXMLReader();
			xmlReader.setContentHandler(new MyContentHandler());
			instream = new FileInputStream(f);
			is = new InputSource(instream);
			xmlReader.parse(is);
			notify_change();
			// A file without scenes leaves nothing to select.
			if (getSize() > 0) setSelectedIndex(0);
		} catch (IOException e) {e.printStackTrace();} catch (SAXException e) {e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
	}


	/**
	 * A Scene element starts a new map immediately, and its name is appended at the closing tag,
	 * which keeps the two lists the same length. ch elements give channel values by their id
	 * attribute, and a name element overrides the default name, which is the scene id.
	 */
	class MyContentHandler extends XMLFilterImpl {
		String sceneid = "";
		int sceneidint;
		String token = "";
		int chid = -1;
		String scenename = "";

		scenetable actsc = null;
		/** The text since the last start tag, which the parser may hand over in several pieces. */
		StringBuilder text = new StringBuilder();

		/**
		 * Text can arrive in several pieces, so the buffer is re-parsed on each call and the final
		 * call stores the complete value. Non-numeric channel text is stored as 0.
		 */
		public void characters(char[] ch, int start, int length) {
			String gotString = text.append(ch,start,length).toString();
			if (token.equals("ch")) {
				if (gotString.trim().equals("")) return;
				try {
					actsc.put(chid, Integer.parseInt(gotString.trim()));
				} catch (NumberFormatException e) {
					actsc.put(chid, 0);
				}
			} else if (token.equals("name")) {
				if (gotString.trim().equals("")) return;
				scenename = gotString.trim();
			}

		}

		public void startElement(String namespaceURI, String localName, String qName, Attributes attributes) {
			token = "";
			// Clears the buffer so text from an earlier element is not carried into this one.
			text.setLength(0);
			int attrsLength;
			int i;
			// Once 64 scene names are stored, all further elements are ignored.
			if (scenenames.size()>=64) return;
			if (localName.equals("Scene")) {
				attrsLength = attributes.getLength();
				for (i=0; i<attrsLength; i++)
					if (attributes.getLocalName(i).equals("id"))
						sceneid = attributes.getValue(i);
				actsc = new scenetable();
				scenes.add(actsc);
				scenename = sceneid;
				token = "";
			}
			// ch and name elements outside a Scene are ignored, because sceneid is empty there.
			if (sceneid.equals("")) return;
			if (localName.equals("ch")) {
				attrsLength = attributes.getLength();
				for (i=0; i<attrsLength; i++)
					if (attributes.getLocalName(i).equals("id"))
						chid = Integer.parseInt(attributes.getValue(i));
				token = localName;
			} else
				if (localName.equals("name")) {
					token = localName;
				}    		

		}

		public void endElement(String namespaceURI, String localName, String qName) {
			if (scenenames.size()>=64) return;
			if (localName.equals("Scene")) {
				scenenames.add(scenename);
				// Resets sceneid so that elements after this scene do not attach to it.
				sceneid = "";
			}

		}

	}

	/**
	 * Writes one Scene element per scene, with its index as id, a name element, and one ch element
	 * per stored channel in map iteration order. The count comes from SyteTo.scenetable.
	 */
	public void writedata(TransformerHandler hd) {
		String s, scid, scval;
		Object[] scarr;
		scenetable st;
		AttributesImpl atts;
		try {
			atts= new AttributesImpl();
			for (int i=0; i<SyteTo.scenetable.getSize(); i++) {
				atts.clear();
				atts.addAttribute("","","id","CDATA",""+i);
				hd.startElement("","","Scene",atts);
				hd.startElement("","","name",null);
				s = scenenames.get(i);
				hd.characters(s.toCharArray(), 0, s.length());
				hd.endElement("","","name");
				st = scenes.get(i);
				scarr = st.keySet().toArray();
				for (Object o : scarr) {
					scid = ""+o;
					atts.clear();
					atts.addAttribute("","","id","CDATA",scid);
					hd.startElement("","","ch",atts);
					scval = ""+st.get(o);
					hd.characters(scval.toCharArray(), 0, scval.length());
					hd.endElement("","","ch");
				}
				hd.endElement("","","Scene");
			}
		}catch(SAXException e) {e.printStackTrace(System.out);}
	}


	/**
	 * The id is a decimal index string, e.g. "0" returns the first scene's name.
	 */
	public String get(String id) {
		int idx = Integer.parseInt(id);
		return scenenames.get(idx);
	}


	@Override
	public Object getSelectedItem() {
		return selectedItem;
	}


	@Override
	public void setSelectedItem(Object anItem) {
		selectedItem = (String) anItem;
	}
	
	public void setSelectedIndex(int index) {
		selectedItem = scenenames.get(index);
	}

	@Override
	public int getSize() {
		return scenenames.size();
	}


	@Override
	public void addListDataListener(ListDataListener l) {
		ls.add(l);
	}


	@Override
	public void removeListDataListener(ListDataListener l) {
		if (ls.contains(l)) ls.remove(l);
	}


	@Override
	public Object getElementAt(int index) {
		return scenenames.get(index);
	}


	/**
	 * Only renames existing scenes; an id at or beyond the list size is ignored.
	 */
	public void put(int id, String name) {
		if (scenenames.size() > id)
			scenenames.set(id, name);
	}


	/**
	 * A scene is active when any channel from 0 to chcount-1 has a value in it.
	 */
	public boolean is_scene_active(int id) {
		if (id<0) return false;

		int i;
		scenetable st = scenes.get(id);
		for (i=0;i<SyteTo.chcount;i++)
			if (st.get(i)>=0) return true;
		return false;
	}


	public boolean is_channel_active(int channel) {
		// Scene indexes 0 to 62 of the existing scenes are checked.
		for (int i=0;i<63 && i<scenes.size(); i++)
			if (getscenevalue(i,channel)>=0) return true;
		return false;
	}


	public void notify_change() {
		
		// Reports the whole list, indexes 0 to size-1, as changed.
		ListDataEvent e = new ListDataEvent(this, ListDataEvent.CONTENTS_CHANGED, 0, scenenames.size() - 1);
		
		for (int i=0; i<ls.size(); i++)
			ls.get(i).contentsChanged(e);

	}
	
	/**
	 * Returns the index of the first scene with that name, or -1 when none matches.
	 */
	public int getindexbyname(String scenename) {
		for (int i=0; i<scenenames.size(); i++)
			if (scenenames.get(i).equals(scenename)) return i;
		return -1;
	}


	/**
	 * Creates numsc empty scenes named "1" to "numsc", which are the default names that the XML
	 * export replaces with "SceneN" or "GroupN".
	 */
	public void new_project(int numsc) {
		for (int i=0; i<scenes.size(); i++) {
			scenes.get(i).clear();
		}
		scenes.clear();
		scenenames.clear();
		setSelectedItem(null);
		for (int i=0; i<numsc; i++) {
			scenes.add(new scenetable());
			scenenames.add("" + (i+1));
		}
		notify_change();
	}

}
