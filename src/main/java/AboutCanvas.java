/*
 * Draws a fixed screen and waits for a key. paint fills the canvas white, centres a bold green
 * title near the top, then draws each line of small plain text one font height below the last. Any
 * key press makes the owning reader canvas the current screen again.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The "About us" screen: the program's name, the contact address and the web site. Any key
 * brings the reader canvas back.
 */
public class AboutCanvas extends Canvas
{
  public ReaderCanvas reader;

  public AboutCanvas (ReaderCanvas preader)
  {
    reader = preader;
  }

  public void paint (Graphics g)
  {
    Font font = Font.getFont (Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    // With the HCENTER anchor every string is centred on this half-width x.
    int x = getWidth () >> 1;
    int y = 4;

    g.setColor (0xFFFFFF);
    g.fillRect (0, 0, getWidth (), getHeight ());

    g.setColor (0x009910);
    g.setFont (Font.getFont (Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
    g.drawString ("Hadith Reader [B]", x, y, Graphics.HCENTER | Graphics.TOP);
    // Two title-font heights leave a blank band under the title before the body text.
    y += g.getFont ().getHeight () * 2;

    g.setColor (0);
    g.setFont (font);
    String [] lines = {"About us", "", "Contact us at:", "support@hadithreader.example",
                       "", "Web site:", "www.hadithreader.example", "", "Press any key to return"};
    // Empty strings still move y down, so they act as blank lines; nothing is wrapped or clipped
    // to the screen height.
    for (int i = 0; i < lines.length; i++) {
      g.drawString (lines[i], x, y, Graphics.HCENTER | Graphics.TOP);
      y += font.getHeight ();
    }
  }

  public void keyPressed (int key)
  {
    // reader.display is the Display the reader canvas was built with, so this returns to it
    // whatever key was pressed.
    reader.display.setCurrent (reader);
  }
}
