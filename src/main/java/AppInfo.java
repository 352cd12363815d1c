import java.util.Calendar;
import java.util.Date;

/**
 * Facts about this copy of the program. expiryCalendar is the day this copy expires, 1 January
 * 2010, which has already passed.
 */
public class AppInfo
{
  public static final Calendar expiryCalendar = Calendar.getInstance ();

  static
  {
    expiryCalendar.setTime (new Date (1262304000000L));
  }
}
