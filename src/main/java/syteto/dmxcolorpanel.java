package syteto;

import java.awt.Color;

import javax.swing.JPanel;

/**
 * Panel used to display color of a group
 */

public class dmxcolorpanel extends JPanel
{
  int red=0,green=0,blue=0,kw=0,ww=0;

  /**
   * Set color of the panel from component of the panel.
   */
    
  public void set_color(int color, int val) {
    int W,Red,Green,Blue;

    // Codes 1 to 5 store red, green, blue, kw and ww; 0 returns without repainting, and other
    // codes only recompute from the stored values.
    switch(color) {
    case 0: return;
    case 1: red=val; break;
    case 2: green=val; break;
    case 3: blue=val; break;
    case 4: kw=val; break;
    case 5: ww=val; break;
    }

    W=(kw>ww? kw:ww);

    if(red==0 && green==0 && blue==0) 
    {
        Red=Green=Blue=W;
    }
    else if(W==0)
    {
        Red=red;
        Green=green;
        Blue=blue;
    }
    else
    {
// Mix the white channels into RGB, then scale so that the largest component is 255
        double w2=2*(ww+kw);
        double dr,dg,db,max;
        
        // With red=100, green=blue=0 and kw=ww=10: w2=40 gives 140,40,40, max=140, result
        // 255,72,72.
        dr=red+w2;
        dg=green+w2;
        db=blue+w2;
        max=dr;
        if(max<dg) max=dg;
        if(max<db) max=db;
        
        dr=dr/max*255;
        dg=dg/max*255;
        db=db/max*255;
        
        Red=(int)dr;
        Green=(int)dg;
        Blue=(int)db;
    }

    // Each value must be within 0..255 or Color throws IllegalArgumentException.
    Color c_new=new Color(Red,Green,Blue);
    setBackground(c_new);

    invalidate();
  }
}
