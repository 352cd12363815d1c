/*
 * Starts the MIDlet without clearing the expired flag. Startup shows the expired form, a cancel
 * from the canvas leaves the MIDlet running, and the form's OK ends it. The emulator's current
 * MIDlet then differs from this one.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExpiryTest
{
  @Test
  public void startShowsTheExpiredFormAndItsOkEndsTheMidlet ()
  {
    MidletRunner.start ();
    ReaderCanvas canvas = MidletRunner.canvas;
    assertTrue (canvas.expired);
    assertEquals ("Copy has expired", ((Form) MidletRunner.current ()).getTitle ());

    // A command of the canvas's own is ignored while the copy is expired.
    MidletRunner.run (() -> canvas.commandAction (canvas.cancelCommand, canvas.expiredForm));
    assertSame (MidletRunner.midlet, MIDletBridge.getCurrentMIDlet ());

    canvas.commandAction (canvas.okCommand, canvas.expiredForm);
    assertNotSame (MidletRunner.midlet, MIDletBridge.getCurrentMIDlet ());
  }
}
