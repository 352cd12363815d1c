import javax.microedition.lcdui.Graphics;

/**
 * A thin bar along the right edge of the canvas whose thumb shows page p of n.
 */
public class Scrollbar
{
  private int canvasWidth;
  private int canvasHeight;
  private int pageCount = 1;
  private int page = 1;

  public Scrollbar (int width, int height)
  {
    canvasWidth = width;
    canvasHeight = height;
  }

  /**
   * The right margin the canvas keeps free for the bar.
   */
  public int getBarWidth ()
  {
    return 4;
  }

  public void setPageCount (int n)
  {
    pageCount = n < 1 ? 1 : n;
  }

  public void setPage (int p)
  {
    page = p;
  }

  public void previousPage ()
  {
    if (page > 1) page--;
  }

  public void next ()
  {
    if (page < pageCount) page++;
  }

  public void paint (Graphics g)
  {
    int x = canvasWidth - getBarWidth ();
    g.setColor (0xDDDDDD);
    g.fillRect (x, 0, getBarWidth (), canvasHeight);
    g.setColor (0x009910);
    g.fillRect (x, (page - 1) * canvasHeight / pageCount, getBarWidth (), canvasHeight / pageCount);
  }
}
