import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet under MicroEmulator's Headless host (record stores in memory) and drives it
 * as the emulator does: key presses and commands run on the emulator's event thread.
 */
public class MidletRunner
{
  public static HadithReaderBukhari midlet;
  public static ReaderCanvas canvas;

  public static void start ()
  {
    Headless.main (new String[] {"--usesystemclassloader", "HadithReaderBukhari"});
    midlet = HadithReaderBukhari.instance;
    canvas = midlet.canvas;
    settle ();
  }

  /** Tests begin behind the expiry check: they clear expired once the MIDlet has started. */
  public static void startBehindExpiry ()
  {
    start ();
    canvas.expired = false;
    canvas.display.setCurrent (canvas);
    settle ();
  }

  public static void run (Runnable r)
  {
    CountDownLatch done = new CountDownLatch (1);
    canvas.display.callSerially (() -> { r.run (); done.countDown (); });
    await (done);
    settle ();
  }

  /** Waits until the events queued so far, screen changes and repaints among them, are handled. */
  public static void settle ()
  {
    for (int i = 0; i < 2; i++) {
      CountDownLatch done = new CountDownLatch (1);
      canvas.display.callSerially (done::countDown);
      await (done);
      canvas.serviceRepaints ();
    }
  }

  public static void key (int gameAction)
  {
    run (() -> canvas.keyPressed (canvas.getKeyCode (gameAction)));
  }

  public static void command (Command c)
  {
    run (() -> midlet.commandAction (c, canvas));
  }

  /** Shows the chapter menu with the selector on the given chapter. */
  public static void showMenuAt (int chapter)
  {
    run (() -> {
      canvas.display.setCurrent (canvas);
      canvas.showBookMenu ();
      canvas.currentChapter = chapter;
      canvas.updateCursor ();
    });
  }

  public static Displayable current ()
  {
    return canvas.display.getCurrent ();
  }

  public static String title ()
  {
    return current ().getTitle ();
  }

  public static Vector commands (Displayable d) throws Exception
  {
    Method m = Displayable.class.getDeclaredMethod ("getCommands");
    m.setAccessible (true);
    return (Vector) m.invoke (d);
  }

  private static void await (CountDownLatch latch)
  {
    try {
      if (!latch.await (10, TimeUnit.SECONDS)) throw new AssertionError ("emulator event thread stuck");
    } catch (InterruptedException e) {
      throw new AssertionError (e);
    }
  }
}
