import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;

import org.junit.BeforeClass;
import org.junit.Test;

/** Reading the chapters this copy holds, behind the expiry check. */
public class BookTest
{
  static ReaderCanvas canvas;
  static HadithReaderBukhari midlet;

  @BeforeClass
  public static void start ()
  {
    MidletRunner.startBehindExpiry ();
    canvas = MidletRunner.canvas;
    midlet = MidletRunner.midlet;
    MidletRunner.key (Canvas.DOWN);
  }

  static void open (int chapter)
  {
    MidletRunner.run (() -> { canvas.display.setCurrent (canvas); canvas.showBookMenu (); canvas.currentPage = chapter; canvas.updateCursor (); });
    MidletRunner.key (Canvas.FIRE);
  }

  static void gotoHadith (String number)
  {
    MidletRunner.command (midlet.gotoHadithCommand);
    Displayable form = MidletRunner.current ();
    canvas.inputField.setString (number);
    MidletRunner.run (() -> canvas.commandAction (canvas.gotoCommand, form));
  }

  @Test
  public void chaptersOneAndTwoOpenWrappedOverSeveralPages ()
  {
    open (1);
    assertSame (canvas, MidletRunner.current ());
    assertTrue (ReaderCanvas.bookLoaded);
    assertFalse (canvas.showingMenu);
    assertTrue (canvas.statusText.startsWith ("1. ") && canvas.statusText.endsWith ("Revelation, vol 1"));
    assertTrue (ReaderCanvas.hadithCount > 6 * 3);
    assertTrue (ReaderCanvas.maxScroll > 1);
    assertEquals (1, ReaderCanvas.scrollPos);

    open (2);
    assertTrue (canvas.statusText.startsWith ("2. ") && canvas.statusText.endsWith ("Belief, vol 1"));
    assertEquals (48, ReaderCanvas.hadithOffset);
    assertTrue (ReaderCanvas.hadithCount > 49 * 2);
    assertTrue (ReaderCanvas.maxScroll > 1);
  }

  @Test
  public void scrollingStopsAtBothEnds ()
  {
    open (1);
    MidletRunner.key (Canvas.UP);
    assertEquals (1, ReaderCanvas.scrollPos);
    for (int i = 0; i <= ReaderCanvas.maxScroll; i++) {
      MidletRunner.key (Canvas.DOWN);
    }
    assertEquals (ReaderCanvas.maxScroll, ReaderCanvas.scrollPos);
    MidletRunner.key (Canvas.UP);
    assertEquals (ReaderCanvas.maxScroll - 1, ReaderCanvas.scrollPos);
  }

  @Test
  public void gotoHadithMovesToItsPageAndRejectsOtherEntries ()
  {
    open (2);
    gotoHadith ("40");
    assertSame (canvas, MidletRunner.current ());
    int line = ReaderCanvas.firstHadithOnPage[40];
    assertTrue (line > 0);
    assertTrue ((ReaderCanvas.scrollPos - 1) * canvas.linesPerPage < line);
    assertTrue (line <= ReaderCanvas.scrollPos * canvas.linesPerPage);
    assertTrue (ReaderCanvas.scrollPos > 1);

    gotoHadith ("6");
    assertEquals ("Hadith number not found", MidletRunner.alert ());
    gotoHadith ("56");
    assertEquals ("Hadith number not found", MidletRunner.alert ());
    gotoHadith ("");
    assertEquals ("Verse number not found", MidletRunner.alert ());
  }

  @Test
  public void aChapterNotShippedIsNotAvailable ()
  {
    open (3);
    assertEquals ("Book not available", ((Alert) MidletRunner.current ()).getTitle ());
    assertFalse (ReaderCanvas.bookLoaded);
  }
}
