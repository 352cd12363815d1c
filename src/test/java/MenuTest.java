/*
 * Covers the splash, the chapter menu and each screen the MIDlet's commands open, on one shared
 * canvas. Methods run in name order so the splash test runs first. Every later test starts by
 * putting the menu on a known chapter.
 */
import static org.junit.Assert.*;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.ui.Message;

/** The splash, the chapter menu and the screens the MIDlet's commands open, behind the expiry check. */
@FixMethodOrder (MethodSorters.NAME_ASCENDING)
public class MenuTest
{
  // Shared by every test in the class, so state such as a saved bookmark carries from one test to
  // the next.
  static ReaderCanvas canvas;
  static HadithReaderBukhari midlet;

  @BeforeClass
  public static void start ()
  {
    MidletRunner.startBehindExpiry ();
    canvas = MidletRunner.canvas;
    midlet = MidletRunner.midlet;
  }

  @Test
  public void a_splashGivesWayToTheMenuOnAKey () throws Exception
  {
    assertTrue (canvas.showingSplash);
    // Displayable has no public getter for its commands, so MidletRunner reads them through
    // reflection.
    assertFalse (MidletRunner.commands (canvas).contains (midlet.helpCommand));

    // One DOWN leaves the splash for the one-column menu, selects chapter 1 and adds the menu's
    // commands.
    MidletRunner.key (Canvas.DOWN);

    assertFalse (canvas.showingSplash);
    assertTrue (canvas.showingMenu);
    assertEquals (1, canvas.currentChapter);
    assertEquals (1, canvas.columns);
    assertTrue (MidletRunner.commands (canvas).contains (midlet.helpCommand));
    assertTrue (MidletRunner.commands (canvas).contains (midlet.openBookCommand));
    assertTrue (MidletRunner.commands (canvas).contains (midlet.gotoBookmarkCommand));
  }

  @Test
  public void menuMovesAndWrapsFromChapterOneTo93 ()
  {
    MidletRunner.showMenuAt (1);
    MidletRunner.key (Canvas.DOWN);
    assertEquals (2, canvas.currentChapter);
    // Two UPs from chapter 2 go through chapter 1 and wrap to chapter 93 on the last menu page.
    // The next DOWN wraps back to chapter 1 on page 1.
    MidletRunner.key (Canvas.UP);
    MidletRunner.key (Canvas.UP);
    assertEquals (93, canvas.currentChapter);
    assertEquals (canvas.pageCount, canvas.pageIndex);
    MidletRunner.key (Canvas.DOWN);
    assertEquals (1, canvas.currentChapter);
    assertEquals (1, canvas.pageIndex);
  }

  @Test
  public void helpOpensAndItsCancelReturns ()
  {
    MidletRunner.showMenuAt (1);
    MidletRunner.command (midlet.helpCommand);
    assertEquals ("Help", MidletRunner.title ());
    // The help form's cancel is handled by the canvas's own commandAction, not the MIDlet's.
    MidletRunner.run (() -> canvas.commandAction (canvas.cancelCommand, canvas.helpForm));
    assertSame (canvas, MidletRunner.current ());
  }

  @Test
  public void aboutOpensAndAKeyReturns ()
  {
    MidletRunner.showMenuAt (1);
    MidletRunner.command (midlet.aboutCommand);
    assertSame (canvas.aboutCanvas, MidletRunner.current ());
    // Any key returns from the about screen; FIRE's key code just supplies a real one.
    MidletRunner.run (() -> canvas.aboutCanvas.keyPressed (canvas.getKeyCode (Canvas.FIRE)));
    assertSame (canvas, MidletRunner.current ());
  }

  @Test
  public void fullVersionCommandShowsTheUpgradeMessage ()
  {
    MidletRunner.showMenuAt (1);
    // Zoom in is not matched in the MIDlet's commandAction, so it reaches the upgrade alert, whose
    // text is checked here.
    MidletRunner.command (midlet.zoomInCommand);
    assertEquals (ReaderCanvas.upgradeMessage, ((Alert) MidletRunner.current ()).getString ());
  }

  @Test
  public void gotoStartAndEndInTheOneColumnMenu ()
  {
    // Starting from chapter 50 shows that start and end jump from the middle of the list to
    // chapter 1 on page 1 and chapter 93 on the last page.
    MidletRunner.showMenuAt (50);
    MidletRunner.command (midlet.gotoStartCommand);
    assertEquals (1, canvas.currentChapter);
    assertEquals (1, canvas.pageIndex);
    MidletRunner.command (midlet.gotoEndCommand);
    assertEquals (93, canvas.currentChapter);
    assertEquals (canvas.pageCount, canvas.pageIndex);
  }

  @Test
  public void bookmarkCommandsAlertWithNoChapterOpenAndNoneSaved ()
  {
    // With no chapter open, saving alerts "Bookmark not set". With nothing saved earlier in this
    // class, going to the bookmark alerts "Bookmark not found".
    MidletRunner.showMenuAt (1);
    MidletRunner.command (midlet.saveBookmarkCommand);
    assertEquals ("Bookmark not set", MidletRunner.title ());
    MidletRunner.command (midlet.gotoBookmarkCommand);
    assertEquals ("Bookmark not found", MidletRunner.title ());
  }

  @Test
  public void tellAFriendRequestsATextMessageToTheNumberOrCancels () throws Exception
  {
    BlockingQueue<String> messages = new LinkedBlockingQueue<> ();
    // Sending is seen through the emulator's message listener. The test waits up to ten seconds
    // for a message whose text ends in an sms: URL for the entered number.
    Message.addListener ((level, title, text, throwable) -> messages.add (text));

    MidletRunner.showMenuAt (1);
    MidletRunner.command (midlet.tellFriendCommand);
    Displayable form = MidletRunner.current ();
    assertEquals ("Tell a Friend about Hadith Reader", form.getTitle ());
    canvas.inputField.setString ("07700900123");
    MidletRunner.run (() -> canvas.commandAction (canvas.sendCommand, form));
    assertTrue (messages.poll (10, TimeUnit.SECONDS).endsWith ("sms:07700900123"));
    assertSame (canvas, MidletRunner.current ());

    // A second tell-a-friend form is cancelled instead of sent, and the canvas must be current
    // again.
    MidletRunner.command (midlet.tellFriendCommand);
    Displayable cancelled = MidletRunner.current ();
    MidletRunner.run (() -> canvas.commandAction (canvas.cancelCommand, cancelled));
    assertSame (canvas, MidletRunner.current ());
  }
}
