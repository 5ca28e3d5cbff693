/*
 * Shows one channel as a panel with a vertical slider running from 0 to 255 above a checkbox,
 * split vertically. Slider changes, checkbox clicks and the Remove, Left and Right popup items all
 * go to the shared SyteTo.actionlistener, with action commands prefixed by the id. Rename and
 * CH_SetVal go instead to the listener that SyteTo.chpanel.dmxchgetchp(id) returns. Both listeners
 * must exist before construction.
 */
package syteto;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JCheckBox;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSlider;
import javax.swing.JSplitPane;

public class dmxslider extends JPanel
{
	static final long serialVersionUID=1235;
	
	private JSlider slider;
	private JSplitPane pane=new JSplitPane(JSplitPane.VERTICAL_SPLIT);
	private JCheckBox cb;
	private JPopupMenu popup;
	private JMenuItem menuItem;
	
	public dmxslider(int id){
		// The label shows id+1, so channel 0 reads "1", while names and action commands keep the
		// raw id.
		cb=new JCheckBox(""+(id+1));
		slider=new JSlider(JSlider.VERTICAL);
		
		slider.setUI(new DMXSliderUi(slider));
		slider.putClientProperty("JSlider.isFilled",false);
		
		slider.setMaximum(255);
		slider.setMinimum(0);
		slider.setValue(127);
		
		// Added after the 127 default, so setValue(0) below is the first value change this
		// listener sees.
		slider.addChangeListener(SyteTo.actionlistener);
		pane.add(slider,JSplitPane.TOP);
		pane.add(cb,JSplitPane.BOTTOM);
		
		cb.addActionListener(SyteTo.actionlistener);
		cb.setActionCommand(""+id+":checked");
		cb.setName(""+id);
		
		popup=new JPopupMenu();
		menuItem=new JMenuItem(Dmxtranslator.get("Remove"));
		menuItem.setActionCommand(""+id+":remove");
		menuItem.addActionListener(SyteTo.actionlistener);
		popup.add(menuItem);
		
		menuItem=new JMenuItem(Dmxtranslator.get("Left"));
		menuItem.setActionCommand(""+id+":left");
		menuItem.addActionListener(SyteTo.actionlistener);
		popup.add(menuItem);
		
		menuItem=new JMenuItem(Dmxtranslator.get("Right"));
		menuItem.setActionCommand(""+id+":right");
		menuItem.addActionListener(SyteTo.actionlistener);
		popup.add(menuItem);
		
		menuItem=new JMenuItem(Dmxtranslator.get("Rename"));
		menuItem.setActionCommand("rename");
		menuItem.addActionListener(SyteTo.chpanel.dmxchgetchp(id));
		popup.add(menuItem);
		
		menuItem=new JMenuItem(Dmxtranslator.get("CH_SetVal"));
		menuItem.setActionCommand("chsetval");
		menuItem.addActionListener(SyteTo.chpanel.dmxchgetchp(id));
		popup.add(menuItem);
		
		// One listener opens the popup wherever a right-click lands on the slider.
		MouseListener popupListener = new PopupListener();
		slider.addMouseListener(popupListener);
		slider.add(popup);
		
		slider.setName(""+id);
		
		// A new channel starts disabled at 0 and unchecked.
		slider.setEnabled(false);
		slider.setValue(0);
		cb.setSelected(false);
				
		add(pane);
	}
	
	public void setvalue(int val){
		// Clamps out-of-range input, so 300 becomes 255 and -5 becomes 0.
		if(val<0) val=0;
		if(val>255) val=255;
		slider.setValue(val);
	}
	
	public int getvalue(){
		return slider.getValue();
	}

	/**
	 * Overrides JPanel's method and acts on the slider only, keeping the checkbox ticked when the
	 * slider is active.
	 */
	public void setEnabled(boolean act){
		slider.setEnabled(act);
		if(cb.isSelected()!=act){
			cb.setSelected(act);
		}
		else{
			slider.setEnabled(act);
		}
	}
        
	/**
	 * Reports the slider's state, not the panel's.
	 */
	public boolean isEnabled(){
		return slider.isEnabled();
	}
	
	public String gettext(){
		return cb.getText();
		
	}
	
	public void settext(String name){
		cb.setText(name);
	}
	
	class PopupListener extends MouseAdapter
	{
		public void mousePressed(MouseEvent e) {
			maybeShowPopup(e);
		}

		public void mouseReleased(MouseEvent e) {
			maybeShowPopup(e);
		}

		private void maybeShowPopup(MouseEvent e) {
			// Runs on both press and release because the popup gesture fires on either one,
			// depending on the platform.
			if (e.isPopupTrigger()){
				popup.show(e.getComponent(),e.getX(), e.getY());
			}
		}
	}

}
