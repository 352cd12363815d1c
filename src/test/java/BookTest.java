/*
 * Integration tests for opening and moving through chapters, driven through MidletRunner on the
 * emulator's event thread. Setup starts the MIDlet behind the expiry check and presses DOWN once
 * to leave the splash. open and gotoHadith replay what a user does: select a chapter and press
 * FIRE, or fill the goto form and submit it. The tests share one canvas and ReaderCanvas's static
 * state, so each test opens its chapter first.
 */
import static org.junit.Assert.*;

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
    // The first key only dismisses the splash, so the tests begin at the chapter menu.
    MidletRunner.key (Canvas.DOWN);
  }

  static void open (int chapter)
  {
    MidletRunner.showMenuAt (chapter);
    MidletRunner.key (Canvas.FIRE);
  }

  static void gotoHadith (String number)
  {
    MidletRunner.command (midlet.gotoHadithCommand);
    Displayable form = MidletRunner.current ();
    // The goto form is already current, so filling the canvas's input field and then sending
    // gotoCommand with that form stands in for the user's entry.
    canvas.inputField.setString (number);
    MidletRunner.run (() -> canvas.commandAction (canvas.gotoCommand, form));
  }

  /** The last line of each hadith runs up to the newline that ends it. */
  static void assertEveryHadithShownToItsEnd ()
  {
    // Lines are numbered 1 to lineCount, and hadithOfLine is indexed the same way. A line ends its
    // hadith when it is the last line or the next line belongs to another hadith.
    for (int i = 1; i <= ReaderCanvas.lineCount; i++) {
      if (i == ReaderCanvas.lineCount || ReaderCanvas.hadithOfLine[i + 1] != ReaderCanvas.hadithOfLine[i]) {
        // Each offset packs the start above bit 10 and a length below 1024. For example (5000 <<
        // 10) | 37 gives 5000 + 37 = 5037, and that byte must be the newline.
        int end = (ReaderCanvas.lineOffsets[i] >> 10) + (ReaderCanvas.lineOffsets[i] & 1023);
        assertEquals ("end of hadith " + ReaderCanvas.hadithOfLine[i], '\n', ReaderCanvas.bookData[end]);
      }
    }
  }

  @Test
  public void chaptersOneAndTwoOpenWrappedOverSeveralPages ()
  {
    open (1);
    assertSame (canvas, MidletRunner.current ());
    assertTrue (ReaderCanvas.bookLoaded);
    assertFalse (canvas.showingMenu);
    assertTrue (canvas.statusText.startsWith ("1. ") && canvas.statusText.endsWith ("Revelation, vol 1"));
    assertTrue (ReaderCanvas.lineCount > 6 * 3);
    assertTrue (ReaderCanvas.maxScroll > 1);
    assertEquals (1, ReaderCanvas.scrollPos);
    assertEveryHadithShownToItsEnd ();

    open (2);
    assertTrue (canvas.statusText.startsWith ("2. ") && canvas.statusText.endsWith ("Belief, vol 1"));
    assertEquals (48, ReaderCanvas.hadithOffset);
    assertTrue (ReaderCanvas.lineCount > 49 * 2);
    assertTrue (ReaderCanvas.maxScroll > 1);
    assertEveryHadithShownToItsEnd ();
  }

  @Test
  public void scrollingStopsAtBothEnds ()
  {
    open (1);
    MidletRunner.key (Canvas.UP);
    assertEquals (1, ReaderCanvas.scrollPos);
    // maxScroll + 1 presses are one more than the page count needs, which checks that DOWN stops
    // at maxScroll.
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
    int line = ReaderCanvas.firstLineOfHadith[40];
    assertTrue (line > 0);
    assertTrue ((ReaderCanvas.scrollPos - 1) * canvas.linesPerPage < line);
    assertTrue (line <= ReaderCanvas.scrollPos * canvas.linesPerPage);
    assertTrue (ReaderCanvas.scrollPos > 1);

    // Numbers outside the open chapter alert "Invalid hadith", while empty input gives "Invalid
    // verse".
    gotoHadith ("6");
    assertEquals ("Invalid hadith", MidletRunner.title ());
    gotoHadith ("56");
    assertEquals ("Invalid hadith", MidletRunner.title ());
    gotoHadith ("");
    assertEquals ("Invalid verse", MidletRunner.title ());
  }

  static void assertNotAvailable ()
  {
    assertEquals ("Book not available", MidletRunner.title ());
    assertFalse (ReaderCanvas.bookLoaded);
    assertTrue (canvas.showingMenu);
  }

  @Test
  public void aChapterNotShippedAlertsAndLeavesTheMenuEachTimeItIsSelected ()
  {
    open (3);
    assertNotAvailable ();
    // Each way of opening is tried from a fresh menu: FIRE, the Open command and a raw '5' key.
    // Every one must leave the menu showing and no book loaded.
    MidletRunner.showMenuAt (3);
    MidletRunner.command (midlet.openBookCommand);
    assertNotAvailable ();
    MidletRunner.showMenuAt (3);
    MidletRunner.run (() -> canvas.keyPressed ('5'));
    assertNotAvailable ();
  }

  @Test
  public void gotoBookmarkShowsTheSavedPlaceInTheOpenOrAnotherChapter ()
  {
    open (1);
    MidletRunner.key (Canvas.DOWN);
    MidletRunner.key (Canvas.DOWN);
    MidletRunner.command (midlet.saveBookmarkCommand);
    assertEquals ("Bookmark created", MidletRunner.title ());
    // The bookmark alert took over the screen, so the canvas is shown again before UP moves away
    // from the saved page.
    MidletRunner.run (() -> canvas.display.setCurrent (canvas));
    MidletRunner.key (Canvas.UP);

    MidletRunner.command (midlet.gotoBookmarkCommand);
    assertTrue (ReaderCanvas.bookLoaded);
    // Two DOWNs from page 1 put the bookmark on page 3, and the later UP is undone.
    assertEquals (3, ReaderCanvas.scrollPos);

    open (2);
    // With chapter 2 open, the bookmark still reopens chapter 1 at its page.
    MidletRunner.command (midlet.gotoBookmarkCommand);
    assertTrue (ReaderCanvas.bookLoaded);
    assertTrue (canvas.statusText.startsWith ("1. "));
    assertEquals (3, ReaderCanvas.scrollPos);
  }

  @Test
  public void gotoStartAndEndInAChapter ()
  {
    open (1);
    MidletRunner.command (midlet.gotoEndCommand);
    assertEquals (ReaderCanvas.maxScroll, ReaderCanvas.scrollPos);
    MidletRunner.command (midlet.gotoStartCommand);
    assertEquals (1, ReaderCanvas.scrollPos);
  }
}
