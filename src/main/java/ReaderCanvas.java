/*
 * Shows a splash image, then a paged menu of chapter names in one or two columns, and then a
 * scrolling text view of the chosen chapter. Which of these paint draws is set by the flags
 * showingSplash, showingMenu and showingBook, which keyPressed, the command methods and the
 * bookmark methods change. In the menu, currentChapter is the state; updateCursor turns it into
 * pageIndex and the selector position. Selecting a chapter calls loadBook, which reads a resource
 * into bookData and fills the static tables lineOffsets, hadithOfLine and firstLineOfHadith.
 * drawPage then reads those tables at scrollPos. initLayout must run before any of this, because
 * it sets the fonts, widths and row counts, so paint calls it whenever initialized is false.
 */
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

/**
 * Also acts as the CommandListener for the expired, goto, tell-friend and help forms;
 * commandAction tells their commands apart by object identity, not by label.
 */
public class ReaderCanvas extends Canvas implements CommandListener
{
  public Display display;
  public HadithReaderBukhari bukhari = null;
  public AboutCanvas aboutCanvas;
  public Form helpForm;
  /**
   * Set when the constructor cannot allocate bookData; paint then shows only an out-of-memory
   * alert.
   */
  boolean memoryFailed = false;
  public int numberWidth;  //grey area on left, for the index numbers
  /**
   * 1-based index into chapterNames and chapterStartHadith, and the number in the chapter's
   * resource file name.
   */
  public int currentChapter;
  /**
   * Chapter opened last; the select paths reload the book only when this differs from
   * currentChapter or no book is loaded.
   */
  public int lastChapter;

  /**
   * Built by loadBook and drawn in the bottom bar of the book view.
   */
  public String statusText;

  /**
   * Number of display lines parsed by loadBook; valid table entries run from 1 to lineCount.
   */
  public static int lineCount;
  /**
   * Page count of the book view; scrollPos stays within 1..maxScroll.
   */
  public static int maxScroll;
  /**
   * 1-based page of the book view; drawPage starts at line (scrollPos-1)*linesPerPage + 1.
   */
  public static int scrollPos; 
  public int startY;
  public int listHeight;
  public int linesPerPage;
  public int textX;
  public int chapterNumberWidth;
  public static int headerTitleEnd;
  /**
   * Count of bytes readFully placed in bookData for the current chapter.
   */
  public static int bookLength;
  /**
   * Number parsed from the header's l= attribute; commandAction adds it to chapterStartHadith to
   * get the highest valid hadith number.
   */
  public static int hadithOffset;
  /**
   * Allocated once in the constructor and reused for every chapter, so a chapter file is limited
   * to bufferSize bytes.
   */
  public static byte [] bookData;
  /**
   * Each entry packs a line's start offset and length; index 0 is never written, and a chapter can
   * have at most 4499 lines.
   */
  public static int [] lineOffsets = new int[4500];
  /**
   * Hadith number of each display line, indexed like lineOffsets.
   */
  public static short [] hadithOfLine = new short [4500];
  /**
   * Indexed by hadith number, giving the first display line of that hadith; 0 means no line yet,
   * so hadith numbers must stay below 1000.
   */
  public static short [] firstLineOfHadith = new short[1000];
  public static int headerTitleStart;
  public static int bookmarkRead;
  public int pageCount;
  public int numberX;
  public int numberXAlt;
  /**
   * 1-based menu page that holds currentChapter.
   */
  public int pageIndex;
  public int baselineY;
  public int bottomY;
  /**
   * Chapter rows per menu page; each row holds columns chapters.
   */
  public int linesPerColumn;
  public int nameX;
  public int nameXAlt;
  public Image selectorImage;
  public Image titleImage;
  /**
   * 0 while the selector is in the left column and nonzero in the right one; the key handlers and
   * goToStart/goToEnd use this as the column flag.
   */
  public int highlightX;
  public int highlightY;
  public int titleWidth;

  /**
   * Set to 1 by initLayout on narrow screens; the menu arithmetic shifts by columns - 1, so only 1
   * and 2 work.
   */
  public int columns = 2;

  /**
   * While false, the next paint runs initLayout; resetPosition clears it.
   */
  public static boolean initialized = false;
  public static boolean showingBook;
  /**
   * Single digit read from the header's v= attribute, shown in statusText.
   */
  public static int volume;
  public static boolean bookLoaded;
  boolean showingMenu;
  boolean showingSplash;
  /**
   * Set by loadBookmark so that the next select keeps the bookmarked scrollPos; paint clears it
   * after the book view is drawn.
   */
  boolean bookmarkLoaded;

  public Scrollbar scrollbar;

  public int rightMargin;
  public int canvasWidth;
  public int canvasHeight;

  public int bottomBarHeight;
  public int lineHeight;  //for bold text
  public Font smallFont;
  public Font boldFont;
  public int fontHeight;

  /**
   * Pixel width of each char code 0..126 in smallFont, filled by initLayout; any lookup outside
   * that range throws.
   */
  public static short [] charWidths = new short[127];


  /**
   * Closes the expired form; while expired is set, commandAction exits the app on it.
   */
  public final Command okCommand = new Command("Ok", Command.OK, 1);
  /**
   * Labelled like sendCommand, but commandAction compares objects, so this one always means "jump
   * to the entered hadith".
   */
  public final Command gotoCommand = new Command("Ok", Command.OK, 2);
  public final Command cancelCommand = new Command("Cancel", Command.CANCEL, 3);
  public final Command sendCommand = new Command("Ok", Command.OK, 2);

  public TextField inputField = null;

  /**
   * Menu labels in chapter order; entry n-1 belongs to chapter n and to the resource
   * /bukhari/n.xml.
   */
  public static final String[] chapterNames = {
    "Revelation",
    "Belief",
    "Knowledge",
    "Ablutions",
    "Bathing",   
    "Menstruation",   
    "Tayammum",    
    "Prayers",   
    "Sutra", 
    "Times of Prayers",  
    "Adhaan",  
    "Characteristics of Salat", 
    "Friday Prayer",    
    "Fear Prayer",  
    "Two Festivals",    
    "Witr Prayer",     
    "Rain Prayer",    
    "Eclipses",  
    "Prostration in recital",  
    "At-Taqseer",     
    "Tahajjud",  
    "Actions while Praying",   
    "Funerals",  
    "Zakat",    
    "Zakat-ul-Fitr",    
    "Pilgrimage (Hajj)",   
    "Umra",    
    "Pilgrims prevented", 
    "Hunting in Pilgrimage", 
    "Virtues of Madhinah", 
    "Fasting",    
    "Taraweeh Parayers",   
    "I'Tikaf",   
    "Sales & Trade",   
    "Delayed Delivery",   
    "Hiring",   
    "Al-Hawaala",    
    "Business by Proxy",  
    "Agriculture",    
    "Distribution of Water",   
    "Loans",  
    "Lost Things Found",  
    "Opressions",   
    "Partnership",   
    "Mortgaging",   
    "Manumission of Slaves",   
    "Gifts",  
    "Witnesses",    
    "Peacemaking",  
    "Conditions",   
    "Wills",    
    "Jihaad",  
    "Khumus",  
    "Beginning of Creation",   
    "Prophets",  
    "Prophet & Companions",   
    "Companions of Prophet", 
    "Ansaar",     
    "Al-maghaazi",    
    "Commentary on Quran",   
    "Virtues of Quran",    
    "Marriage",     
    "Divorce",    
    "Supporting the Family",   
    "Food, Meals",   
    "Aqiqa",    
    "Hunting",    
    "Adaahi",    
    "Drinks",     
    "Patients",   
    "Madicine",    
    "Dress",   
    "Good Manners",   
    "Asking Permission",  
    "Invocations",   
    "Ar-Riqaq",    
    "Al-Qadar",   
    "Oaths and Vows",   
    "Unfulfilled Oaths",   
    "Inheritance",   
    "Hudood",     
    "Disbelievers",     
    "Blood Money",     
    "Dealing with Apostates",  
    "Saying in Compulsion",   
    "Tricks",    
    "Dreams",    
    "End of World",     
    "Judgments",      
    "Wishes",        
    "Accepting Information",    
    "Quran & Sunnah",     
    "Oneness of Allah"    };



/**
 * First hadith number of each chapter, indexed by currentChapter - 1. The values start again from
 * 1 at several entries, so each value counts within its own run, not across the whole table.
 */
public static final int [] chapterStartHadith = {
1	,
7	,
56	,
137	,
248	,
293	,
330	,
345	,
472	,
500	,
577	,
699	,
1	,
64	,
69	,
105	,
119	,
150	,
173	,
186	,
221	,
289	,
329	,
484	,
579	,
589	,
1	,
33	,
47	,
91	,
115	,
226	,
242	,
263	,
441	,
461	,
486	,
496	,
513	,
541	,
570	,
608	,
618	,
663	,
685	,
693	,
740	,
805	,
855	,
874	,
1	,
41	,
324	,
413	,
543	,
659	,
1	,
120	,
285	,
1	,
502	,
1	,
178	,
263	,
286	,
376	,
384	,
453	,
481	,
544	,
582	,
674	,
1	,
246	,
317	,
421	,
593	,
618	,
699	,
716	,
763	,
794	,
1	,
53	,
73	,
85	,
111	,
172	,
251	,
332	,
352	,
373	,
469	,
656
};

  /**
   * Size of bookData; readFully stops here, so a longer chapter file is cut off.
   */
  private int bufferSize = 60 * 1024;

  public Form expiredForm = null;   //Hadith Reader copy expiration functionality
  public boolean expired = false;
  public StringItem expiredText = null;

  public static final String upgradeMessage =
    "Get the complete collection and more features with Hadith Reader Pro (advanced and full version)! \n"
    + "Download from \nwww.hadithreader.example/buy";

  /**
   * Counts UP and DOWN presses together; once it passes 100 the upgrade alert is shown and the
   * count starts over. promoCounter does the same for book loads, passing 20.
   */
  public int promoClicks = 0;
  public int promoCounter = 0;

  public ReaderCanvas (Display pdisplay, HadithReaderBukhari hrb)
  {
    display = pdisplay;
    bukhari = hrb;

    // check for expiry
    Date today = new Date();
    // Expiry moment comes from AppInfo; a run at or after it locks the app into the expired form.
    Calendar expiryCalendar = AppInfo.expiryCalendar;

    Date date = expiryCalendar.getTime();  
    long ct = date.getTime();

    // Once expired, paint keeps switching back to expiredForm and commandAction ignores everything
    // but okCommand.
    if (today.getTime() >= ct)
    {
      expired = true; 
      expiredForm = new Form("Copy has expired");
      expiredText = new StringItem("",
                      "Your copy has expired. Please get a FREE update from www.hadithreader.example");
      expiredForm.append (expiredText);
      expiredForm.addCommand(okCommand);
      expiredForm.setCommandListener(this);
      display.setCurrent (expiredForm);
    }
    bookmarkLoaded = false;

    showingSplash = true;
    statusText = null;

    lastChapter = 0;

    headerTitleStart = 0;
    hadithOffset = 0;
    bookLength = 0;
    // Scroll and page positions are 1-based throughout, so 1 is the start.
    scrollPos = 1;
    bookLoaded = false;
    currentChapter = 1;
    showingBook = false;
    showingMenu = false;
    linesPerPage = 1;  //to avoid 0 division
    linesPerColumn = 1;  //to avoid 0 division
    bottomBarHeight = 12;

    pageIndex = 1;

    // bookData is allocated once for the whole run; loadBook never reallocates it.
    try {
      bookData = new byte[bufferSize];
    } catch (OutOfMemoryError e) {
      memoryFailed = true;
    }
  }

  /**
   * Returns the menu to chapter 1 on page 1, and clearing initialized makes the next paint rerun
   * initLayout before drawing.
   */
  public final void resetPosition()
  {
    pageIndex = 1;
    scrollPos = 1;
    currentChapter = 1;
    initialized = false;
    this.repaint();
  }

  /**
   * Recomputes pageIndex and the selector position from currentChapter, which counts from 1.
   */
  public final void updateCursor()
  {
    try {
      // Row 1 puts the selector at baselineY plus half a font height, minus 6.
      highlightX = 0;
      highlightY = baselineY + (fontHeight >> 1) -6;

      // Chapters fill each row left to right (1|2, 3|4), so with two columns an even chapter is in
      // the right column, and the selector sits just left of that column's number.
      if (currentChapter % 2 == 0 && columns ==2) {
        highlightX = nameXAlt - 4 - 2 - chapterNumberWidth;
      } else {
        highlightX = 0;
      }
    
      // Shift binds looser than minus, so this is currentChapter >> (columns - 1), which halves the
      // value in two-column mode. The page is rounded up: chapter 23 with two columns and 10 rows
      // per column gives 11 / 10 = 1, raised to page 2.
      pageIndex = (currentChapter >> columns - 1) / linesPerColumn;
      // The equality test catches an odd chapter that opens a new row after a full page: chapter
      // 21 with 10 rows gives 21 >> 1 = 10 and 10 / 10 = 1, equal to 21 / 2, with remainder 1, so
      // page 2.
      if (pageIndex * linesPerColumn < currentChapter / columns
       || pageIndex * linesPerColumn == currentChapter / columns
           && currentChapter % columns !=0) {
        pageIndex++;
      }
      // Keeps the page at least 1 for any chapter value.
      if (pageIndex ==0) pageIndex = 1;

      // 1-based position of the chapter within its page: chapter 23 on page 2, with two columns of
      // 10 rows, gives 23 - 20 = 3.
      int positionOnPage = currentChapter - (pageIndex -1) * (linesPerColumn << (columns-1));

      int row = 0;
      // The row is the position divided by columns, rounded up: position 3 with two columns gives
      // 1, raised to row 2, since chapters 21|22 fill row 1.
      if (positionOnPage != 0) {
        row = positionOnPage >> columns - 1;
        if (row << columns - 1 < positionOnPage) {
          row++;
        }
      } 
  
      // Row 1 keeps the starting y; each further row adds one small-font height.
      highlightY = highlightY + (row-1) * fontHeight;
    } catch (Exception e) {
    }
  }

  public final void initLayout (Graphics g)
  {
    // Small plain text is used for the menu, the book lines and the bottom bar; bold medium is
    // used only for the title.
    smallFont = Font.getFont (Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    boldFont = Font.getFont (Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    lineHeight = boldFont.getHeight();

    canvasWidth = this.getWidth ();
    canvasHeight = this.getHeight();

    // A fresh Scrollbar is built on every layout pass, sized to the current canvas.
    scrollbar = new Scrollbar (canvasWidth, canvasHeight);

    rightMargin = scrollbar.getBarWidth ();

    // When an image is missing it stays null; the splash branch of paint calls initLayout again
    // while titleImage is null.
    try {
        selectorImage = Image.createImage ("/images/selector.png");
        titleImage = Image.createImage ("/images/title.png");
    } catch (IOException ioe) {
    }

    // Measures two long chapter entries side by side; if they do not fit beside the scrollbar, or
    // the screen is under 176 pixels wide, the menu uses one column.
    int smallestFontLeftWidth = smallFont.stringWidth ("93 Prophet & his Companions 93 Dealing with Apostates") + 5;
    if (canvasWidth < 176 || (smallestFontLeftWidth > canvasWidth - rightMargin)) {
      columns = 1;
    }

    // titleWidth is used to center the bold title that the menu branch of paint draws, which is
    // shorter at 128 pixels or less.
    if (canvasWidth <= 128) {
      titleWidth = boldFont.stringWidth ("Hadith Reader");
    } else {
      titleWidth = boldFont.stringWidth ("Hadith Reader [B]");
    }

    fontHeight = smallFont.getHeight();

    bottomBarHeight = fontHeight + 3;

    // Caches widths so that loadBook can measure text one byte at a time without calling the font.
    for (int k = 0; k < charWidths.length; k++) {
      charWidths [k] = (short) smallFont.charWidth ((char)k);
    }

    // The number column is as wide as three digits, enough for hadith numbers below 1000.
    numberWidth = smallFont.stringWidth ("286");

    textX = numberWidth + (charWidths ['A'] >> 1);

    listHeight = canvasHeight - bottomBarHeight;
    startY = 1;

    // Bottom edge of the menu area, one bold line plus 2 pixels above the canvas bottom.
    bottomY = canvasHeight - (lineHeight + 2);

    baselineY = lineHeight;

    // bukhari index, in column mode
    linesPerPage = listHeight / fontHeight;
    if (listHeight % fontHeight >= fontHeight - 1) linesPerPage++;

    linesPerColumn = (bottomY) / fontHeight;
    if (bottomY %fontHeight >= fontHeight - 1) linesPerColumn++;
    
    chapterNumberWidth = numberWidth;
        
    numberX = 5;
    nameX = numberX + chapterNumberWidth + 2;
    // The right column starts near the middle of the screen, moved right by half of nameX and left
    // by the scrollbar width.
    numberXAlt = (canvasWidth >> 1) + (nameX >> 1) - 2 - rightMargin;
    nameXAlt = numberXAlt + chapterNumberWidth + 2;  

    // Pages are rounded up: 93 names in one column with 10 rows gives 9 pages, raised to 10; in
    // two columns, (93 + 1) >> 1 = 47 rows gives 4, raised to 5.
    if (columns == 1) {  
       pageCount = chapterNames.length / linesPerColumn;
       if (pageCount * linesPerColumn < chapterNames.length) {
         pageCount++;      
       }
    } else {
       pageCount = ((chapterNames.length + 1) >> 1) / linesPerColumn;
       if (pageCount * linesPerColumn < (chapterNames.length + 1) >> 1) {
         pageCount++;  
       }
    }

    highlightX = 0;
    highlightY = baselineY + (fontHeight >> 1) -6;

    // Recomputes the selector for currentChapter with the new metrics.
    updateCursor();
  }

  public final void paint (Graphics g)
  {
    try {
      // While the book view is chosen but nothing is loaded, paint returns before drawing
      // anything.
      if (showingBook && bookLoaded == false && showingMenu == false) return;

      // An expired copy cannot leave the expired form; every repaint puts it back on screen.
      if (expired) {
        display.setCurrent (expiredForm);
        return;
      }

      if (!memoryFailed) {
        if (initialized == false)
        {
          initLayout (g);
          initialized = true;
        }

        g. setColor (0xFFFFFF);
        g. fillRect (0, 0, canvasWidth, canvasHeight);

        // The splash centers the title image as a 128 by 128 square, and any key then leaves the
        // splash.
        if (showingSplash == true) {
          if (titleImage == null) {
            initLayout(g);
          }
          g.drawImage (titleImage, (canvasWidth -128) >> 1, (canvasHeight - 128) >> 1, Graphics.LEFT|Graphics.TOP);

          return;
        }

        // The book view swaps the commands: open is removed, and bookmark, find and goto are
        // added.
        if (showingBook == true && showingMenu == false)  //if book loaded
        {
          removeCommand(bukhari.openBookCommand);
          addCommand(bukhari.saveBookmarkCommand);
          addCommand(bukhari.findInBookCommand);
          addCommand(bukhari.gotoHadithCommand);
          
          showingMenu = false;

          if (bookLoaded) {
            drawPage (g);
          }

          // Cleared after the first book-view paint, so a later select of a new chapter resets
          // scrollPos again.
          bookmarkLoaded = false;

          if (bookLoaded) {

            g.setColor (0);
            // A rectangle of height 0 draws a one-pixel rule above the bottom bar, stopping at the
            // scrollbar.
            g.drawRect (0, canvasHeight - bottomBarHeight, canvasWidth - rightMargin - 1, 0);

            g.setColor (0x666666);
            g.setFont (smallFont);
            if (statusText != null && statusText.length () != 0)
            { 
              g.drawString (statusText, 4, canvasHeight - (bottomBarHeight >> 1) - (fontHeight >> 1), 0);
            }

            //paint scrollbar
            scrollbar.setPageCount (maxScroll);
            scrollbar.setPage (scrollPos);

            scrollbar.paint (g);
          }
        }


        if (showingMenu == true)
        {
          addCommand(bukhari.openBookCommand);
          removeCommand(bukhari.saveBookmarkCommand);
          removeCommand(bukhari.findInBookCommand);
          removeCommand(bukhari.gotoHadithCommand);

          g.setColor (0x009910);
          g.setFont (boldFont);
          if (canvasWidth <= 128) {
            g.drawString ("HadithReader", (canvasWidth - titleWidth - rightMargin) >> 1, 1, 0);
          } else {
            g.drawString ("Hadith Reader [B]", (canvasWidth - titleWidth) >> 1, 1, 0);
          }

          // 0-based index of the first chapter on this page: page 2 with two columns of 10 rows
          // starts at 20, which is chapter 21.
          int startOffset = (pageIndex - 1) * (linesPerColumn << 1);
          if (columns == 1) {
            startOffset = (pageIndex - 1) * linesPerColumn;
          }

          int offset = 0;
          int idx = startOffset;
          int y = baselineY;

          // Each pass draws one row, using idx for the left name and idx + 1 for the right one,
          // and then moves idx on by columns.
          for (int i = startOffset; i< startOffset + linesPerColumn; i++) {
            if ( !(offset <= (linesPerColumn << 1))) break;
            try {
              g.setColor (0x0);
              g.setFont (smallFont);
              g.drawString (chapterNames[idx], nameX, y, 0);
              // The right entry is skipped once idx + 1 passes the last name, so the final row of
              // an odd list has only a left entry.
              if (columns == 2 && idx + 1 < chapterNames.length) {
                g.drawString (chapterNames[idx + 1], nameXAlt, y, 0);
              }
  
              g.setColor (0x009910);
              g.setFont (smallFont);
              // Numbers shown are 1-based chapter numbers, drawn in green to the left of each
              // name.
              g.drawString (String.valueOf (idx + 1), numberX, y, 0);
              if (columns ==2 && idx + 1 < chapterNames.length) {
                g.drawString (String.valueOf (idx +1 + 1), numberXAlt, y, 0);      
              }
            } 
            catch (Exception ex) {
              break;
            }

            idx = idx + columns;
            offset = offset + columns;
            y=y + fontHeight;
            if (idx >= chapterNames.length) { 
              idx = chapterNames.length - 1;
              offset = chapterNames.length - 1;
            }
          }
          
          g.setColor (0x0);
          g.setFont (smallFont);
            
          // The selector is recomputed from currentChapter on every menu paint, so its drawn
          // position always follows currentChapter, whatever the key handlers set.
          updateCursor();

          g.drawImage (selectorImage, highlightX, highlightY, Graphics.LEFT|Graphics.TOP); 

          scrollbar.setPageCount (pageCount);  
          scrollbar.setPage (pageIndex);

          scrollbar.paint (g);
        }
      }  else {
        // Without the book buffer, paint shows only this alert.
        showAlert ("Not enough memory available", "Not enough memory", 1);
      }
    } catch (Exception e) {
    }
  }

  public final void keyPressed (int key)
  {
    try {

      // On the splash, the first key of any kind only installs the menu commands and opens the
      // menu at chapter 1; that key does nothing else.
      if (showingSplash == true)
      {
        addCommand(bukhari.aboutCommand);
        addCommand(bukhari.helpCommand);
        addCommand(bukhari.gotoBookmarkCommand);
        addCommand(bukhari.gotoStartCommand);
        addCommand(bukhari.gotoEndCommand);
        addCommand(bukhari.findInAllBooksCommand);
        addCommand(bukhari.gotoHadithCommand);
        addCommand(bukhari.jumpToBookCommand);
        addCommand(bukhari.showLastResultsCommand);
        addCommand(bukhari.searchOptionsCommand);
        addCommand(bukhari.zoomInCommand);
        addCommand(bukhari.zoomOutCommand);
        addCommand(bukhari.scienceOfHadithCommand);

        currentChapter = 1;
        updateCursor();

        showingSplash = false;
        showingMenu = true;
        this.repaint();
        return;
      }

      // Pound and star keep their key codes, which the select case tests.
      int action = (key == KEY_POUND || key == KEY_STAR) ? key : getGameAction (key);

      // Enter, return and the 5 key act as select.
      if (key == '\n' || key == '\r' || key == KEY_NUM5) {
        if(showingMenu == false)
        {
          showBookMenu ();
        }
        else
        {
          // A new chapter or an unloaded book resets scrolling to the top, except right after
          // loadBookmark, whose scrollPos is kept. loadBook runs whenever the book is not loaded;
          // a load that fails leaves the menu showing.
          if (bookLoaded == false || lastChapter != currentChapter) {
            bookLoaded = false;
            if (bookmarkLoaded == false)
            {
              scrollPos = 1; 
            }
          }
          showingBook = true;
          if (bookLoaded == false) {
            loadBook ();
            // The counter is tested before it is raised, so the upgrade alert appears on the 21st
            // load through this path and again after each 21 more.
            if (promoCounter++ >=20) {
              promoCounter = 0;
              showAlert (upgradeMessage, "", 2);
            }
          }
          lastChapter = currentChapter;
          // Stays on the book unless loadBook cleared showingBook after a failure, in which case
          // the menu comes back.
          showingMenu = !showingBook;
        }
        this.repaint ();
        return;
      }

      switch (action) {
        case Canvas.UP:
          if (promoClicks++ >=100) {
            promoClicks = 0;
            showAlert (upgradeMessage, "", 2);
          }

          //scroll 1 up

          if (!showingMenu) {
            if (scrollPos > 1) {
              scrollPos--;

              scrollbar.previousPage ();
              
              this.repaint ();
            }
            break;
          }
          //scroll up
          
          if (highlightY - fontHeight >= baselineY + (fontHeight >> 1) -6) {
            highlightY -= fontHeight;
          } else {
            highlightY = bottomY + 6;
            pageIndex--;
            if (pageIndex < 1) {
              if (highlightX ==0) {
                // These values are chosen so that subtracting columns below lands on the last
                // chapter in the same column: 93 + 2 - 2 = 93 on the left, 92 + 2 - 2 = 92 on the
                // right, and 93 with one column.
                currentChapter = chapterNames.length + columns;
              } else {
                currentChapter = chapterNames.length - 1 + columns;
              }
              pageIndex = pageCount;
            }
          }  //keep highlightX unchanged
          // One row up is columns chapters back: chapter 23 becomes 21 with two columns.
          currentChapter = currentChapter - columns;
          scrollbar.previousPage ();
         
          updateCursor();
          this.repaint ();
          break;

        case Canvas.RIGHT:
          if (showingMenu && columns > 1) {
            // Moves right only when a right neighbour exists, so from chapter 93, with no chapter
            // 94, it stays put.
            if (highlightX ==0 && currentChapter + 1 <= chapterNames.length) {
              highlightX = nameXAlt - selectorImage.getWidth() - 2  - chapterNumberWidth;
              currentChapter = currentChapter + 1;
              this.repaint();
            }
            break;
          }
          break;

        case Canvas.LEFT:
          if (showingMenu && columns > 1) {
            if (highlightX !=0) {
              highlightX = 0;
              currentChapter = currentChapter - 1;
              this.repaint();
            }
            break;
          }
          break;

        case Canvas.DOWN:
          if (promoClicks++ >=100) {
            promoClicks = 0;
            showAlert ("Get the complete collection and more features with HadithReader Pro (advanced and full version)! \n"
                + "Download from \nwww.hadithreader.example/buy", "", 2);
          }

          //scroll 1 down
          if (!showingMenu) {
            if (scrollPos < maxScroll) {
              scrollPos++;

              scrollbar.next ();
            
              this.repaint();
            }
            break;
          }
          //scroll down
          
          int maxPage = (linesPerColumn << columns - 1) * pageIndex;
          if (maxPage > chapterNames.length) {
            maxPage = chapterNames.length;
          }

          // Chapter 19 on page 1 gives 19 + 2 = 21 > 20, so the selector moves to the top of page
          // 2 and the chapter becomes 21.
          if (currentChapter + columns <= maxPage) { 
              highlightY = highlightY + fontHeight;
          } else {
            highlightY = baselineY + (fontHeight >> 1) -6;
            pageIndex++;
            if (pageIndex > pageCount) {
              if (highlightX ==0) {
                // Past the last page it wraps to page 1; these start values become chapter 1 or 2
                // once columns is added, which keeps the column.
                currentChapter = 1-columns;
              } else {
                currentChapter = 2-columns;
              }
              pageIndex = 1;
            }
          }
          currentChapter = currentChapter + columns;
          
          scrollbar.next ();
          
          updateCursor();
          this.repaint ();
          break;

        // FIRE, pound and star do the same as the select keys above.
        case Canvas.FIRE:
        case Canvas.KEY_POUND:
        case Canvas.KEY_STAR:
          if (showingMenu == false)
          {
            showBookMenu ();
          }
          else
          {
            if (bookLoaded == false || lastChapter != currentChapter) {
              bookLoaded = false;
              if (bookmarkLoaded == false)
              {
                scrollPos = 1;
              }
            }
            showingBook = true;
            if (bookLoaded == false) {
              loadBook ();
              if (promoCounter++ >=20) {
                promoCounter = 0;
                showAlert (upgradeMessage, "", 2);
              }
            }
            lastChapter = currentChapter;
            showingMenu = !showingBook;
          }
          this.repaint ();
          break;
      }
    } catch (Exception e) {}
  }

  /**
   * Only UP and DOWN repeat, by replaying keyPressed, so a held key also adds to promoClicks.
   */
  public final void keyRepeated(int key)
  {
    int action = getGameAction(key);

    if (action == Canvas.UP || action == Canvas.DOWN) {
      this.keyPressed (key);
    }
  }

  /**
   * The same select sequence as in keyPressed, for callers that open the highlighted chapter
   * without a key event.
   */
  public void selectChapter ()
  {    
    if (bookLoaded == false || lastChapter != currentChapter) {
      bookLoaded = false;
      if (bookmarkLoaded == false)
      {
        scrollPos = 1; 
      }
    }
    showingBook = true;
    if (bookLoaded == false) {
      loadBook ();
      if (promoCounter++ >=20) {
        promoCounter = 0;
        showAlert (upgradeMessage, "", 2);
      }
    }
    lastChapter = currentChapter;
    showingMenu = !showingBook;
    this.repaint ();
  }

  public final void showBookMenu ()
  {
     // Coming from the splash, the menu commands are installed and the selector is reset to
     // chapter 1, as on the first key press.
     if (showingSplash == true)
     {
        addCommand(bukhari.aboutCommand);
        addCommand(bukhari.helpCommand);
        addCommand(bukhari.gotoBookmarkCommand);
        addCommand(bukhari.gotoStartCommand);
        addCommand(bukhari.gotoEndCommand);
        addCommand(bukhari.findInAllBooksCommand);
        addCommand(bukhari.gotoHadithCommand);
        addCommand(bukhari.jumpToBookCommand);
        addCommand(bukhari.showLastResultsCommand);
        addCommand(bukhari.searchOptionsCommand);
        addCommand(bukhari.zoomInCommand);
        addCommand(bukhari.zoomOutCommand);
        addCommand(bukhari.scienceOfHadithCommand);

        currentChapter = 1;
        updateCursor();
     }
     addCommand(bukhari.openBookCommand);

     showingSplash = false;
     showingMenu = true;
     this.repaint ();
  }

  /**
   * In the menu, jumps to the first row and keeps the current column; in the book view, jumps to
   * page 1.
   */
  public final void goToStart ()
  {
    if (showingMenu) {
      if (columns == 1) {
        currentChapter = 1;
      } else {
        if (highlightX == 0) {
          currentChapter = 1;
        } else {
          currentChapter = 2;
        }
      }
      updateCursor();
      this.repaint ();
      
      return;
    }

    if(!showingMenu && !showingSplash) {
      scrollPos = 1;
    
      scrollbar.setPage (1);  
      this.repaint ();
    }
  }

  /**
   * In the menu, jumps to the last chapter of the current column (93 on the left, 92 on the
   * right); in the book view, jumps to the last page.
   */
  public final void goToEnd ()
  {
    if (showingMenu) {
      if (columns == 1) {
        currentChapter = chapterNames.length;
      } else {
        if (highlightX == 0) {
          currentChapter = chapterNames.length;
        } else {
          currentChapter = chapterNames.length - 1;
        }
      }
      updateCursor();
      this.repaint ();
      
      return;
    }

    if(!showingMenu && !showingSplash) {
      scrollPos = maxScroll;
      scrollbar.setPage (scrollPos);  
      this.repaint ();
    }
  }


  /**
   * Record 1 holds three bytes: the chapter, then scrollPos as a big-endian 16-bit value, so {5,
   * 1, 2} opens chapter 5 at page 258.
   */
  public final void loadBookmark ()
  {
    byte [] rec = null;
    try {
      // Passing false means a missing store throws, which lands in the catch and shows the
      // not-found alert.
      RecordStore rs = RecordStore.openRecordStore ("BHRbookmark", false);
      rec = rs.getRecord (1);
      rs.closeRecordStore ();
      currentChapter = rec [0];
      scrollPos = ((rec [1] & 0xff) << 8) | (rec[2] & 0xff);
      // A chapter or page below 1 counts as no bookmark.
      if (currentChapter < 1 || scrollPos < 1) {
        showAlert("No bookmark found!", "Bookmark not found", 1);            
        return;
      }
      updateCursor();

      showingBook = true;

      // loadBook does not touch scrollPos, so the bookmarked page survives the reload.
      if (lastChapter != currentChapter) { 
        loadBook ();
      }
      lastChapter = currentChapter;
      showingMenu = false;
      showingSplash = false;

      // Keeps the next select from resetting scrollPos to 1, until paint clears this flag.
      bookmarkLoaded = true;
      this.repaint();
    } catch (Exception e) {
      showAlert("No bookmark found!", "Bookmark not found", 1);
    }
  }

  public final void saveBookmark ()
  {
    // A bookmark needs an open book view, since it records the chapter and the page.
    if (bookLoaded == false || showingMenu == true)
    {
      showAlert ("Please select a book before setting a bookmark", "Bookmark not set", 1);
      this.repaint ();
      return;
    }

    RecordStore rs = null;
    try {
      byte [] rec = new byte [3];
      // Uses the layout loadBookmark reads: the chapter fits in one byte, and scrollPos is cut to
      // its low 16 bits.
      rec [0] = (byte) currentChapter;
      rec [1] = (byte)(scrollPos >> 8);
      rec [2] = (byte)(scrollPos & 0xff);

      rs = RecordStore.openRecordStore ("BHRbookmark", true);
      // The first save adds the record, which takes ID 1 in a new store; later saves overwrite ID
      // 1.
      if (rs.getNumRecords () == 0) {
        rs.addRecord (rec, 0, rec.length);
      } else {
        rs.setRecord (1, rec, 0, rec.length);
      }
      rs.closeRecordStore ();

      showAlert("Bookmark was successfully created", "Bookmark created", 2);
    } catch (Exception e) {
      try {
        // Closes the store on failure as well before the alert is shown.
        if (rs != null) rs.closeRecordStore ();
      } catch (Exception ce) {
      }
      showAlert("Could not save bookmark! Make sure there's enough space.", "Bookmark not set", 1);
    }
    this.repaint();
  }

  public final void showGotoForm ()
  {
    if (!bookLoaded || showingMenu) {
      showAlert ("Please select a book first", "No book selected", 1);
      return;
    }

    Form gotoForm = new Form ("Goto hadith...");
    // Three numeric digits match the hadith numbers firstLineOfHadith can index.
    inputField = new TextField ("Enter hadith number:", "", 3, TextField.NUMERIC);
    gotoForm.append (inputField);
    gotoForm.addCommand (gotoCommand);
    gotoForm.addCommand (cancelCommand);
    gotoForm.setCommandListener (this);

    display.setCurrent (gotoForm);
  }

  public void commandAction (Command cmd, Displayable d)
  {
    try {
      // While expired, okCommand exits the app and every other command is ignored.
      if (expired) {
        if (cmd == okCommand) {
          HadithReaderBukhari.exitApp ();
        }
        return;
      }

      if (cmd == gotoCommand) {
        // check input
        int hadithNumber = 0;
        try {
          hadithNumber = Integer.parseInt (inputField.getString ());
        } catch (Exception e) {
          showAlert ("Verse number not found", "Invalid verse", 1);
          return;
        }
        // A valid number lies from the chapter's first hadith up to that plus hadithOffset: start
        // 56 with offset 80 allows 56 to 136.
        if (hadithNumber < 1 || hadithNumber < chapterStartHadith[(currentChapter-1)] || hadithNumber > chapterStartHadith[(currentChapter-1)]+hadithOffset) {
          showAlert ("Hadith number not found", "Invalid hadith", 1);
          return;
        }

        int firstLine = firstLineOfHadith[hadithNumber];  
        int quotient = firstLine / linesPerPage;
        if (quotient * linesPerPage < firstLine) {
          quotient++;
        }
        scrollPos = quotient;

        display.setCurrent (this);
      } else if (cmd == sendCommand) {
        // Opens an sms: URI built from the typed number through the MIDlet's platformRequest, then
        // returns to the canvas.
        bukhari.platformRequest ("sms:" + inputField.getString ());
        display.setCurrent (this);
      } else if (cmd == cancelCommand) {
        display.setCurrent (this);
      }
    } catch (Exception e) {}
  }

  public final void showTellFriend ()
  {
    Form tellFriendForm = new Form ("Tell a Friend about Hadith Reader");

    // Accepts up to 18 characters, restricted to phone-number input.
    inputField = new TextField ("Mobile Number:", "", 18, TextField.PHONENUMBER);
    tellFriendForm.append (inputField);
    tellFriendForm.append ("Enter a mobile phone number, e.g: 00447700900123, to tell them about this product");
    tellFriendForm.addCommand (sendCommand);
    tellFriendForm.addCommand (cancelCommand);
    tellFriendForm.setCommandListener (this);
    display.setCurrent (tellFriendForm);
  }

  public final void showAbout()
  {
    // A new AboutCanvas is created on each call, given this canvas, and shown.
    aboutCanvas = new AboutCanvas (this);
    display.setCurrent (aboutCanvas);
  }

  public final void showHelp ()
  {
    helpForm = new Form ("Help");

    helpForm.append ("How to request new features\n----------"
                  + "\nIf you would like to see something added to Hadith Reader, please" 
                  + " raise your voice at: support@hadithreader.example."
                  + "\n\n\nHow to contact us\n----------"
                  + "\nPlease read the 'About us' section for more details.\n\n\n" 
                  + "How to report a bug\n----------"
                  + "\nPlease write to support@hadithreader.example with full details of the problem," 
                  + " how to reproduce it, the version of Hadith Reader you're using, and the" 
                  + " mobile model you own");   
 
    // Cancel is the only command, and commandAction handles it by showing the canvas again.
    helpForm.addCommand (cancelCommand);
    helpForm.setCommandListener (this);
    display.setCurrent (helpForm);
  }


  // alertType: 1 = error, 2 = info
  public final void showAlert (String body, String header, int alertType)
  {
    try {
      Alert alert = null;
      // Any other alertType leaves alert null; the call below then throws inside the try, and
      // nothing is shown.
      if (alertType == 1) {
        alert = new Alert(header, body, null, AlertType.ERROR);
      } else if (alertType == 2) {
        alert = new Alert(header, body, null, AlertType.INFO);
      }
      // A FOREVER alert waits for the user, and on dismissal the display returns to what was
      // current before it.
      alert.setTimeout(Alert.FOREVER);
      display.setCurrent (alert);
    } catch (Exception e) {
    }
  }

  /**
   * Reads until bufferSize bytes arrive or the stream ends. Returns the count read, or 0 if reading
   * fails.
   */
  public int readFully (byte [] buffer, InputStream is)
  {
    int p = 0;
    int w = 0;

    try {

      // buffer must hold at least bufferSize bytes; the loop ends when it is full or read returns
      // -1.
      while (p != bufferSize && w != -1) {
        w = is.read (buffer, p, bufferSize-p);
        if (w != -1) {
          p += w;
        }
      }

      return p;
    } catch (EOFException eof) {
      return p;
    } catch (Exception e) { 
      return 0;
    }
  }

  /**
   * Reads /bukhari/<currentChapter>.xml into bookData and splits it into display lines. It fills
   * lineOffsets, hadithOfLine and firstLineOfHadith, then sets statusText and maxScroll.
   */
  public final void loadBook ()
  {
    // control flags (these are set back)
    lineCount = 0;
    maxScroll = 1;
    headerTitleStart = 0;
    headerTitleEnd = 0;
    hadithOffset = 0;
    bookLength = 0;
    bookLoaded = false;

    boolean inHadith = false;
    int hadithNumber = 0;

    // Pixels left for text after the number column, the scrollbar and one 'A' width.
    int maxWidth = canvasWidth - numberWidth - rightMargin - charWidths['A'];

    InputStream is = null;
    char [] lineChars = null;

    try {

      is = this.getClass(). getResourceAsStream ("/bukhari/" + currentChapter +".xml");
      // A missing resource returns to the menu with an alert, leaving bookLoaded false.
      if (is == null) {
        showingMenu = true;
        bookLoaded = false;
        showingBook = false;
        showAlert("Please download HadithReader Pro (advanced and full version) from www.hadithreader.example/buy to get all the volumes of Bukhari", "Book not available", 2);
        return;
      }
      bookLength = readFully (bookData, is);
      is.close ();
      try {
        lineChars = new char[maxWidth + 1];
      } catch (Exception e) {
        showAlert("Could not load Book! Not enough memory.", "Out of memory", 1);
        this.repaint ();
        return;
      }

      int lineLength = 0;  
      
      int lineStart = 0;
      int lineEnd = 0;
      int lastSpaceStart = 0;
  
      // Cleared for every chapter, because 0 marks a hadith that has no line yet.
      for (int k = 0; k < firstLineOfHadith.length; k++) {
        firstLineOfHadith[k] = 0;
      }

      // Every new line starts its width at one space width.
      int pixelWidth = charWidths [' '];

      for (int k = 0; k < bookLength; k++) {
        // Only a file that starts with "<b" has a header. The title follows the quote at
        // headerTitleStart, and headerTitleEnd becomes the position of the first '"' found from
        // offset 6. The digits after an "l=" attribute become hadithOffset, the single digit after
        // "v=" becomes volume, and scanning resumes just past it.
        if (k == 0 && bookData[k] == '<' && bookData[k+1] == 'b' && headerTitleStart == 0) {
          // parse the book header attributes
          headerTitleStart = 5;
          int k1 = 5;
          while (true) {
            if (bookData[k1+1] == '\"') {
              headerTitleEnd = k1 +1;
              k1=k1+6;
              while (true) {
                if (bookData[k1] == '=' && bookData[k1-1] == 'l') {
                  k1=k1+2;
                  hadithOffset = 0;
                  while (true) {
                    // Digits build the number in decimal: 1, 2, 3 followed by a quote give 1, then
                    // 12, then 123.
                    hadithOffset += bookData[k1]-'0';
                    if (bookData[k1+1] == '\"') {
                      k1=k1+2;
                      break;
                    }
                    hadithOffset = hadithOffset * 10;
                    k1=k1+1;
                  }

                  while (true) {
                    if (bookData[k1] == '=' && bookData[k1-1] == 'v') {
                      k1=k1+2;
                      volume = bookData[k1] - '0';
                      k = k1+2;
                      break;
                    }
                    k1++;
                  }
                  break;
                }
                k1++;
              }
              break;
            }
            k1++;
          }
          continue;
        } else if (bookData[k] == '<' && inHadith == false 
                    && bookData[k+1] == 'h')
        {
          // parse the hadith number following the <h tag
          inHadith = true;
          hadithNumber = 0;

          // Up to three decimal digits are read, starting five bytes after the '<' and stopping
          // when the next byte is '>'. Digits 1 and 2 followed by '>' give hadithNumber = 12, and k
          // moves onto the '>'.
          for (int i = k + 5; i< k + 8; i++) {
            hadithNumber += bookData[i] - '0';

            if (bookData[i+1] == '>') {
              k = i+1;
              break;
            }
            hadithNumber = hadithNumber * 10;
          }
          lineStart = k + 1; 
          k++;
          continue;
        }
 
        // Text bytes hold each character code plus 127, while a newline stays a raw 10: byte 159
        // minus 127 gives 32, a space.
        int uc = toUnsigned(bookData[k]);
        // Space, newline and these punctuation marks are the points where a line may be broken.
        if (uc - 127 == 32
           || uc == 10
           || uc - 127 == '('
           || uc - 127 == ')'
           || uc - 127 == '-'
           || uc - 127 == ','
           || uc - 127 == '!'
           || uc - 127 == ';'
           || uc - 127 == '\"'
           || uc - 127 == ':'
           || uc - 127 == '.'
           || uc - 127 == '\''
           ) {

           // The break point is recorded only while the line still fits, so a line is cut at the
           // last break before maxWidth. A newline is always recorded, so that a hadith's last line
           // keeps its final characters when they just pass maxWidth.
           if (inHadith && (pixelWidth <= maxWidth || uc == 10)) {
             lastSpaceStart = k;
             lineEnd = lineLength; 
           }
        }

        // Once the width reaches maxWidth and a break point is known, a line is emitted up to that
        // break.
        if (inHadith && (pixelWidth >= maxWidth) && (lineEnd != 0)) {
          // A leading newline or space is dropped from the emitted line.
          if (toUnsigned (bookData[lineStart]) == 10
           || toUnsigned(bookData[lineStart]) - 127 == 32) {
            lineStart++;
          }

          lineCount++;
          // One int holds the line: its start offset shifted left by 10, with its length in the
          // low 10 bits, so a line must stay under 1024 bytes. Start 200 with length 30 packs to
          // 204830. Entries begin at index 1 because lineCount is raised first.
          lineOffsets[lineCount] = (lineStart << 10) | (lastSpaceStart - lineStart);  //start and length packed in one int
          // This keeps the hadith number of the line, which drawPage uses for the shading and the
          // number column.
          hadithOfLine[lineCount] = (short)hadithNumber;

          // Only the first line of each hadith is recorded, which drawPage tests to decide where
          // the number goes.
          if (firstLineOfHadith[hadithNumber] == 0) {
            firstLineOfHadith[hadithNumber] = (short)lineCount;
          } 

          // Characters after the break move to the front of lineChars to begin the next line, and
          // its width is summed again from them.
          int charPos = 0;

          pixelWidth = charWidths[' '];
        
          for (int i = lineEnd; i <lineLength; i++) {
            lineChars [charPos] = lineChars [i];
            if (lineChars[i] >= 0 && lineChars[i] <= 126) {
              pixelWidth = pixelWidth + charWidths [lineChars[i]];
            }
            charPos++;
          }    

          lineLength = charPos;

          if (lastSpaceStart < lineStart) {
            lastSpaceStart = lineStart;
          }

          //reposition line start in case line is empty
          if (lineLength == 0) {
            lineStart = lastSpaceStart;
          } else if (lineLength == 1 && lineChars[0] == '\n') {
            lineLength = 0;
            lineStart = lastSpaceStart+1;
          } else {
            lineStart = lastSpaceStart;
          }
 
          // When the byte that overflowed is itself a break character, it becomes the next line's
          // break point.
          if (uc - 127 == 32
           || uc == 10
           || uc - 127 == '('
           || uc - 127 == ')'
           || uc - 127 == '-'
           || uc - 127 == ','
           || uc - 127 == '!'
           || uc - 127 == ';'
           || uc - 127 == '\"'
           || uc - 127 == ':'
           || uc - 127 == '.'
           || uc - 127 == '\''
           ) {

           lastSpaceStart = k;
          }
        } else  {
          // A newline inside a hadith closes it, and its remaining text is emitted as a final line
          // when more than one character is pending.
          if (inHadith && uc ==10) {
            if (toUnsigned(bookData[lineStart]) == 10
              || toUnsigned(bookData[lineStart]) - 127 == 32) {
              lineStart ++;
            }

            if (lineLength > 1) {
              lineCount++;

              lineOffsets[lineCount] = (lineStart << 10) | (lastSpaceStart - lineStart);  
              hadithOfLine[lineCount] = (short)hadithNumber; 

              if (firstLineOfHadith[hadithNumber] == 0) {
                firstLineOfHadith[hadithNumber] = (short)lineCount;
              }
            }

            inHadith = false;

            lineLength = 0;

            pixelWidth = charWidths[' '];
          } else if (uc ==10) {
            lineLength = 0;

            pixelWidth = charWidths[' '];
          }
        }

        // A newline also clears inHadith, so no break points are recorded and no lines
        // emitted until the next "<h" tag sets it again.
        if (uc == 10) {
          inHadith = false;
          lineChars [lineLength++] = (char)uc;
        } else {
          lineChars [lineLength++] = (char)(uc - 127);
        }

        // Only codes 0..126 have cached widths; other bytes add nothing to the width.
        if (uc - 127 >= 0 && uc - 127 <= 126) {
          pixelWidth = pixelWidth + charWidths [uc - 127];
        } else if (uc == 10) {
          pixelWidth = pixelWidth + charWidths [10];
        }
      }//for

      int headerTitleWidth = 0;
      int chapterNameWidth = 0;

      // Title characters are stored from index 2, so the copy below reads from offset 2.
      char [] headerTitle = new char [maxWidth - charWidths['A']];
      int len = chapterNames[currentChapter -1].length();
      try {
        // The chapter names are plain ASCII, so the byte count matches len; if encoding fails, a
        // rough width of len + 10 is used.
        byte[] bookName = chapterNames[currentChapter -1].getBytes("UTF-8");
        for (int i=0; i < len; i++) {
          chapterNameWidth += charWidths [bookName[i]];
        }
      } catch (Exception e) {
        chapterNameWidth = len + 10;
      }
      int nameIndex = 2;
      // Copies the title bytes after headerTitleStart, stopping at a quote or when the buffer is
      // nearly full.
      for (int k=headerTitleStart+1; k<=headerTitleEnd - 1; k++) {

        byte uc = bookData[k];

        if (uc == '\"') {
          break;
        }

        headerTitleWidth += charWidths [uc];
        headerTitle [nameIndex] = (char)uc;
        if (nameIndex + 2 > maxWidth - charWidths['A'] || uc == '\"') {
          break;
        }
        nameIndex ++;
      }

      // The comma follows the title, so statusText reads like "12. <title>, vol 3".
      headerTitle[nameIndex] = ',';

      // If the header title and chapter name widths together fit, the title from the file is
      // shown; otherwise the status uses the chapter name from chapterNames.
      if ((headerTitleWidth + chapterNameWidth + 5) <= maxWidth - charWidths['A']) {
        statusText = currentChapter + ". " +
                 new String (headerTitle, 2, nameIndex - 1);
        statusText=statusText+" vol " + volume;
      } else {
        statusText = currentChapter + ". "
               + chapterNames[currentChapter -1]
               + ", vol " + volume;
      }

      //scrollbar max
      if (currentChapter == 1 || currentChapter == 9) {
        maxScroll = lineCount / linesPerPage;
        if (maxScroll * linesPerPage < lineCount) {
          maxScroll++;
        }
      } else {
        if (lineCount > linesPerPage) {
          int n = (lineCount - linesPerPage);
          maxScroll = n / linesPerPage;
          if (maxScroll * linesPerPage < n) {
            maxScroll++;
          }
          maxScroll++;
        }
      }
      // Set only after a full parse, so any failure above leaves the book unloaded.
      bookLoaded = true;

    } catch (OutOfMemoryError oome) {
      showingMenu = true;
      bookLoaded = false;
      showingBook = false;
      showAlert("Could not load book! Out of memory", "Could not load book", 1);
      return;
    } catch (Exception e) {
      // Any other exception, including an index past the end of a table or of bookData, returns to
      // the menu with the not-available alert.
      showingMenu = true;
      bookLoaded = false;
      showingBook = false;
      showAlert("Please download HadithReader Pro (advanced and full version) from www.hadithreader.example/mobile to get all the volumes of Bukhari", "Book not available", 2);
      return;
    }
  }

  public final int toUnsigned (byte val)
  {
    // Maps a signed byte to 0..255, so -97 becomes 159.
    return val & 0xff;
  }

  public final void drawPage (Graphics g)
  {
    int x=1;
    int y = startY;
    int maxLines = linesPerPage;
    
    try {
      // Without a buffer, the view falls back to the menu with an alert.
      if (bookData == null) {
        bookLoaded = false;
        showingBook = false;
        showingMenu = true;
        currentChapter = 0;
        showAlert("Book not found! Installation seems to be corrupt", "Installation corrupt!", 1);
        this.repaint ();
        return;
      }
    } catch (Exception e) {
    }
    int hadithNumber = 0;

    int lineOffset = 0;
    int lineLength = 0;

    int lineEnd = 0;

    // 0-based index of the first line on this page; the table entry read for index i is i + 1.
    int k = (scrollPos-1) * maxLines;
    
    if (scrollPos > 1 && (currentChapter != 1 && currentChapter !=9)) {
      k -= maxLines - linesPerPage;
    }

    // A page past the last line draws nothing.
    if (k >= lineCount) {
      return;
    }

    int upperBound = k + maxLines;
    char [] line = new char[300];
    boolean exit = false;
    g.setColor (0x0);

    int charIndex = 0;
    for (int i = k; i< upperBound; i++) {
      // Unpacking entry 204830 gives start 200, so lineOffset is 199, the length is 30 and lineEnd
      // is 230; drawChars then shows the 30 characters from offset 200.
      lineOffset = (lineOffsets[i+1] >> 10)-1;
      lineEnd = (lineOffsets[i+1] & 0x3ff) + lineOffset + 1;
      lineLength = lineEnd - lineOffset;

      charIndex = 0;
      for (int t=lineOffset+1; t<=lineEnd; t++) {
        // A line that runs past the bytes read ends the page after it is drawn.
        if (t > bookLength-1) {
          lineLength=lineOffset- t ;
          exit = true;
          break;
        }
        if (toUnsigned (bookData[t]) != 10) {
          // Reverses the +127 storage; newline bytes are not copied but still take a slot.
          line [charIndex] = (char)(toUnsigned(bookData[t])-127);
        }
        charIndex++;
      }

      hadithNumber = hadithOfLine[i+1];
      // Lines of even-numbered hadiths get a light green band over the number and text columns, so
      // neighbouring hadiths alternate in shade.
      if (hadithNumber % 2 ==0) {
        g.setColor(0xDDFFDD);
        g.fillRect (x, y, numberWidth, fontHeight);

        g.fillRect (textX -x, y, canvasWidth - numberWidth - 4 - rightMargin, fontHeight);

        g.setColor(0);
      }

      // The hadith number is drawn only on that hadith's first line.
      if (firstLineOfHadith[hadithNumber] == i+1) {  
        g.setFont (smallFont);
        g.drawString (String.valueOf (hadithNumber), x, y, 0); 
      }

      g.setFont (smallFont);
      g.drawChars (line, 0, lineLength -1, textX, y, 0);
      y = y + fontHeight;  
      // Stops after the last parsed line, so a short final page leaves the rest blank.
      if (i >= lineCount -1 || exit == true) {
        return;
      }
    }
  }

}
