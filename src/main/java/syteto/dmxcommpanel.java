/*
 * Builds the main-screen communication panel: a lower column with the connection status, the
 * send-all and connect buttons and a serial port list, and an upper column with the group color
 * display, enable-all and disable-all buttons, a name label and a progress bar. The widgets live
 * in static fields, so the static setters act on whatever the most recently built instance
 * created, and all of them except setpb need the constructor to have run first. Button clicks go
 * by action command to SyteTo.actionlistener, and setconnected swaps the connect button's command
 * so that one button both connects and disconnects.
 */
package syteto;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * Panel used to display communication status on mainscreen.
 * Single Instance
 */

public class dmxcommpanel extends JPanel
{
    static JPanel upperpanel;
    static JButton connectb=null; // Button to connect/disconnect
    static JButton sendallb=null; // Button to send all data to serial
    static JLabel label=null;
    static JLabel prlabel=null;
    static dmxgrouppanel grouppanel=null;
    public static JComboBox com_combo=null;
    public static final JProgressBar pb=new JProgressBar(0,100); // Progress indicator

    private static ImageIcon connI = null;
    private static ImageIcon disconnI = null;

    boolean isconnected=false;
    
    public dmxcommpanel() {
        setLayout(new BorderLayout(0,1));
        JPanel bp=new JPanel();
        bp.setLayout(new GridLayout(0,1));
        this.add(bp,BorderLayout.SOUTH);

        label = new JLabel(Dmxtranslator.get("connstat"));
        label.setBorder(new EmptyBorder(2,10,2,10));
        bp.add(label);
        // Both icons are loaded once into static fields because setconnected switches between them
        // on every state change.
        connI=SyteTo.ImageIcon("gr_ball.gif");
        disconnI=SyteTo.ImageIcon("rd_ball.gif");
        // Reassigning label leaves the heading added above on screen, while the field now points
        // at the status line whose text and icon setconnected changes.
        label = new JLabel(Dmxtranslator.get("is_disconn"));
        label.setIcon(disconnI);
        label.setHorizontalAlignment(SwingConstants.CENTER);
        bp.add(label);
        
        sendallb = new JButton(Dmxtranslator.get("gw_sendall"));
        sendallb.setActionCommand("gw_sendall");
        sendallb.addActionListener(SyteTo.actionlistener);
        sendallb.setToolTipText(Dmxtranslator.get ("gw_sendall_TT"));
        sendallb.setIcon(SyteTo.ImageIcon("upload.gif"));
        // Send-all starts disabled and is only enabled by setconnected(true).
        sendallb.setEnabled(false);
        bp.add(sendallb);
        
        connectb = new JButton(Dmxtranslator.get("gw_connect"));
        connectb.setActionCommand("gw_connect");
        connectb.addActionListener(SyteTo.actionlistener);
        connectb.setIcon(SyteTo.ImageIcon("connect.gif"));
        bp.add(connectb);
        // The port list is read once here and then read again by MyPopupMenuListener each time the
        // list opens.
        com_combo=new JComboBox(DMXCOM.GetComPorts());
        com_combo.addPopupMenuListener(new MyPopupMenuListener());
        bp.add(com_combo);

        upperpanel = new JPanel();
        upperpanel.setLayout(new GridLayout(0,1));
        add(upperpanel,BorderLayout.NORTH);
        // The group display starts empty and only gets color panels when setgrouppanel triggers
        // updatepanel.
        grouppanel=new dmxgrouppanel();
        upperpanel.add(grouppanel);
        
        JButton enallb=new JButton(Dmxtranslator.get("chan_enall"));
        enallb.setActionCommand("ch_enall"); // Enables all channels
        enallb.addActionListener(SyteTo.actionlistener);
        upperpanel.add(enallb);
        
        enallb=new JButton(Dmxtranslator.get("chan_disall"));
        enallb.setActionCommand("ch_disall"); // Disables all channels
        enallb.addActionListener(SyteTo.actionlistener);
        upperpanel.add(enallb);
        
        prlabel = new JLabel("");
        prlabel.setBorder(new EmptyBorder(2,10,2,10));
        upperpanel.add(prlabel);
        upperpanel.add(pb);
    }

    /**
     * Besides the label text and icon, the connect button's action command changes, so the shared
     * listener gets "gw_disconnect" while connected and "gw_connect" otherwise.
     */
    public static void setconnected (boolean c) {
        sendallb.setEnabled(c);
        if(c) {
            connectb.setText(Dmxtranslator.get("gw_disconnect"));
            connectb.setActionCommand("gw_disconnect");
            label.setText(Dmxtranslator.get("is_conn"));
            label.setIcon(connI);
        } else {
            connectb.setActionCommand("gw_connect");
            connectb.setText(Dmxtranslator.get("gw_connect"));
            label.setText(Dmxtranslator.get("is_disconn"));
            label.setIcon(disconnI);
        }
    }

    /**
     * A space is put in front of the name, and getprname returns the label text including that
     * space.
     */
    public static void setprname(String name) {
        prlabel.setText(" "+name);
    }
    public static String getprname() {
        return prlabel.getText();
    }

    /**
     * The new value is queued on the Swing event thread with invokeLater, so callers on other
     * threads never touch the bar directly; the bar changes after this method returns, and its
     * range is 0 to 100.
     */
    public static final void setpb(final int val) {
      // Some threads might attempt to use this function
      try{
      SwingUtilities.invokeLater(
        new Runnable()
        {
          public void run()
          {
            pb.setValue(val);
          }
        });
      } catch(Exception e) {
         e.printStackTrace(System.out);
      }
    }

    public static void setgrouppanel() {
        grouppanel.updatepanel();
    }

    /**
     * Arguments are passed on in the same order: group number, channel value, then color slot.
     */
    public static void setgroupcolor(int grp,int val,int color) {
      grouppanel.setgroupcolor(grp,val,color);
    }

    /**
     * Reloads the port list each time the popup is about to open, so ports that appear after
     * startup can be picked.
     */
    class MyPopupMenuListener implements PopupMenuListener 
    {
        public void popupMenuWillBecomeVisible(PopupMenuEvent popupMenuEvent)
        {
            // Clearing drops the current choice, so it is chosen again if its port is still listed;
            // else the first re-added port becomes selected.
            Object chosen = com_combo.getSelectedItem();
            com_combo.removeAllItems();
            for(String s:DMXCOM.GetComPorts())
              com_combo.addItem(s);
            if (chosen != null) com_combo.setSelectedItem(chosen);
        }
        public void popupMenuWillBecomeInvisible(PopupMenuEvent popupMenuEvent) { }
        public void popupMenuCanceled(PopupMenuEvent popupMenuEvent) { }
    }

}
