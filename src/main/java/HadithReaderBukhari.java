/*
 * Runs the MIDlet lifecycle and routes menu commands. startApp records the running instance for
 * exitApp and, on its first call only, builds one ReaderCanvas over the Display. It makes this
 * MIDlet the canvas's command listener, adds just the tell-a-friend command and shows the canvas.
 * commandAction then matches each command against the fields below and calls the canvas method for
 * it. Any other command gets the upgrade alert.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: it starts the reader canvas and hands each command of the canvas's menu to the
 * canvas method that does its job.
 */
public class HadithReaderBukhari extends MIDlet implements CommandListener
{
  /**
   * Set in startApp; exitApp dereferences it, so calling exitApp before the MIDlet has started
   * throws NullPointerException.
   */
  public static HadithReaderBukhari instance = null;
  public ReaderCanvas canvas = null;

  /**
   * commandAction compares commands by reference, so these exact instances must be the ones added
   * to the canvas. A new Command with the same label would fall through to the upgrade alert. The
   * priority numbers set the menu order, with lower numbers ranked first under MIDP.
   */
  public final Command openBookCommand = new Command ("Open", Command.OK, 1);
  public final Command saveBookmarkCommand = new Command ("Save bookmark", Command.SCREEN, 2);
  public final Command findInBookCommand = new Command ("Find in book", Command.SCREEN, 3);
  public final Command gotoHadithCommand = new Command ("Goto hadith", Command.SCREEN, 4);
  public final Command gotoBookmarkCommand = new Command ("Goto bookmark", Command.SCREEN, 5);
  public final Command gotoStartCommand = new Command ("Goto start", Command.SCREEN, 6);
  public final Command gotoEndCommand = new Command ("Goto end", Command.SCREEN, 7);
  public final Command jumpToBookCommand = new Command ("Jump to book", Command.SCREEN, 8);
  public final Command findInAllBooksCommand = new Command ("Find in all books", Command.SCREEN, 9);
  public final Command showLastResultsCommand = new Command ("Show last results", Command.SCREEN, 10);
  public final Command searchOptionsCommand = new Command ("Search options", Command.SCREEN, 11);
  public final Command zoomInCommand = new Command ("Zoom in", Command.SCREEN, 12);
  public final Command zoomOutCommand = new Command ("Zoom out", Command.SCREEN, 13);
  public final Command scienceOfHadithCommand = new Command ("Science of hadith", Command.SCREEN, 14);
  public final Command tellFriendCommand = new Command ("Tell a friend", Command.SCREEN, 15);
  public final Command helpCommand = new Command ("Help", Command.SCREEN, 16);
  public final Command aboutCommand = new Command ("About", Command.SCREEN, 17);

  public void startApp ()
  {
    instance = this;
    // startApp runs again when the MIDlet resumes from pause. This guard keeps the existing canvas
    // and its reading position instead of building a second one.
    if (canvas == null)
    {
      Display display = Display.getDisplay (this);
      canvas = new ReaderCanvas (display, this);
      canvas.setCommandListener (this);
      // Only this command is attached here; MenuTest expects help, open and bookmark to appear on
      // the canvas only after the splash gives way.
      canvas.addCommand (tellFriendCommand);
      display.setCurrent (canvas);
    }
  }

  public void pauseApp ()
  {
  }

  public void destroyApp (boolean unconditional)
  {
  }

  public static void exitApp ()
  {
    // notifyDestroyed tells the application manager the MIDlet has ended; under MIDP it does not
    // call destroyApp.
    instance.notifyDestroyed ();
  }

  public void commandAction (Command c, Displayable d)
  {
    // The displayable d is not consulted; only the command's identity picks the branch.
    if (c == openBookCommand) {
      canvas.selectChapter ();
    } else if (c == saveBookmarkCommand) {
      canvas.saveBookmark ();
    } else if (c == gotoBookmarkCommand) {
      canvas.loadBookmark ();
    } else if (c == gotoHadithCommand) {
      canvas.showGotoForm ();
    } else if (c == gotoStartCommand) {
      canvas.goToStart ();
    } else if (c == gotoEndCommand) {
      canvas.goToEnd ();
    } else if (c == jumpToBookCommand) {
      canvas.showBookMenu ();
    } else if (c == helpCommand) {
      canvas.showHelp ();
    } else if (c == aboutCommand) {
      canvas.showAbout ();
    } else if (c == tellFriendCommand) {
      canvas.showTellFriend ();
    } else {
      // find in book, find in all books, last results, search options, zoom and science of
      // hadith belong to the full version
      canvas.showAlert (ReaderCanvas.upgradeMessage, "", 2);
    }
  }
}
