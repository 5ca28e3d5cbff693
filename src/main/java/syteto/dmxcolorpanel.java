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
    int w,r,g,b;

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

    w=(kw>ww? kw:ww);

    if(red==0 && green==0 && blue==0) 
    {
        r=g=b=w;
    }
    else if(w==0)
    {
        r=red;
        g=green;
        b=blue;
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
        
        r=(int)dr;
        g=(int)dg;
        b=(int)db;
    }

    // Each value must be within 0..255 or Color throws IllegalArgumentException.
    Color c_new=new Color(r,g,b);
    setBackground(c_new);

    invalidate();
  }
}
