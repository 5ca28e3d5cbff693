package syteto;

import javax.swing.JSlider;
import javax.swing.plaf.basic.BasicSliderUI;

/**
 * Look of the channel sliders that dmxslider builds.
 */
public class DMXSliderUi extends BasicSliderUI {

    public DMXSliderUi(JSlider b) {
        super(b);
    }
}
