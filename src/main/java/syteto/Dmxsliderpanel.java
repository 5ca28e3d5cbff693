/*
 * Keeps one slider per DMX channel in a static map keyed by channel number, and shows each slider
 * as a child of a single panel. All methods are static and act on the map and panel that the
 * constructor stores, so one Dmxsliderpanel must be built first. Lookups for an absent channel
 * return quietly, with 0 from getslidervalue; getslidername and the move methods assume that the
 * channel exists. On-screen order is the component z-order, which slidermover and slidermovel
 * shift by one step.
 */
package syteto;

import java.awt.GridLayout;
import java.util.HashMap;

import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class Dmxsliderpanel extends JPanel {
    static final long serialVersionUID = 1237L;

    /**
     * Every value here is also a child of panel; adding and removing keep the map and the panel in
     * step.
     */
    public static HashMap<Integer, dmxslider> dmxtable;
    private static JPanel panel;

    public Dmxsliderpanel() {
        dmxtable = new HashMap<>();
        setLayout(new GridLayout());
        panel = this;
    }

    static boolean exists(int ch) {
        return dmxtable.containsKey(ch);
    }

    static void addslider(int ch) {
        if (exists(ch)) {
            JOptionPane.showMessageDialog(SyteTo.window,
                    Dmxtranslator.get("Slider exists"));
            return;
        }
        dmxslider sl = new dmxslider(ch);
        dmxtable.put(ch, sl);
        panel.add(sl);
        // A new slider is enabled only when dmxchannelpane reports state 1 for its channel.
        sl.setEnabled(dmxchannelpane.dmxchgetstate(ch) == 1);
        panel.validate();
        // The null check allows sliders to be added before the scroller exists; removeslider
        // validates the scroller without a check, so it expects the scroller to exist.
        if (SyteTo.sl_scroller != null)
            SyteTo.sl_scroller.validate();
    }

    static void removeslider(int ch) {
        if (!dmxtable.containsKey(ch))
            return;
        panel.remove(dmxtable.get(ch));
        dmxtable.remove(ch);
        panel.validate();
        SyteTo.sl_scroller.validate();

    }

    static void enableslider(int ch, boolean en) {
        if (!dmxtable.containsKey(ch))
            return;
        dmxtable.get(ch).setEnabled(en);
    }

    static void setslidervalue(int ch, int val) {
        if (!dmxtable.containsKey(ch))
            return;
        dmxtable.get(ch).setvalue(val);
    }

    static int getslidervalue(int ch) {
        if (!dmxtable.containsKey(ch))
            return 0;
        return dmxtable.get(ch).getvalue();
    }

    static void setslidername(int ch, String name) {
        if (!dmxtable.containsKey(ch))
            return;
        dmxtable.get(ch).settext(name);
        panel.revalidate();
    }

    static String getslidername(int ch) {
        return dmxtable.get(ch).gettext();
    }

    /**
     * Moves one step toward a higher index: with 5 sliders, one at index 2 moves to 3, while one
     * at index 4 gets c = 5, which is not below 5, so it stays.
     */
    static void slidermover(int ch) {
        dmxslider sl = dmxtable.get(ch);
        int max = panel.getComponentCount();
        int c = panel.getComponentZOrder(sl);
        c++;
        if (c < max)
            panel.setComponentZOrder(sl, c);
        panel.validate();
    }

    /**
     * A slider at index 0 gets c = -1 and stays where it is.
     */
    static void slidermovel(int ch) {
        dmxslider sl = dmxtable.get(ch);
        int c = panel.getComponentZOrder(sl);
        c--;
        if (c >= 0)
            panel.setComponentZOrder(sl, c);
        panel.validate();
    }

    static void _validate(){panel.validate();}

    static void clear(){
        // Tries channels 0 to chcount-1 and skips missing ones; a slider with channel chcount or
        // above is not removed.
        for (int i = 0;i<SyteTo.chcount;i++){removeslider(i);}
    }

    /**
     * Same as the one-argument addslider, except that the value is set before the slider is stored
     * and shown.
     */
    static void addslider(int ch,int val) {
        if (exists(ch)) {
            JOptionPane.showMessageDialog(SyteTo.window,
                    Dmxtranslator.get("Slider exists"));
            return;
        }
        dmxslider sl = new dmxslider(ch);
        sl.setvalue(val);
        dmxtable.put(ch, sl);
        panel.add(sl);
        sl.setEnabled(dmxchannelpane.dmxchgetstate(ch) == 1);
        panel.validate();
        if (SyteTo.sl_scroller != null)
            SyteTo.sl_scroller.validate();
    }
}
