package timer;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import sun.audio.AudioPlayer;
import sun.audio.AudioStream;

/*
 Timer counts down (by looking at system time) and when it 
 reaches zero it plays an alarm. You input 
 the start time in hours, minutes and seconds. When its started, 
 they are locked awaiting a reset.
 */
public class Timer implements WindowListener, ActionListener,
    Runnable {

  private static final int TIMER_PAUSE_SLOW = 300; // ms
  private static final int TIMER_PAUSE_FAST = 30; // ms

  private static final int BUTTON_HEIGHT = 30; // pix
  private static final int BUTTON_WIDTH = 70; // pix
  private static final int FIELD_HEIGHT = 30; // pix
  private static final int FIELD_WIDTH = 40; // pix
  private static final int FIELD_BORDER = 20; // pix
  private static final String START_TEXT = "Start";
  private static final String PAUSE_TEXT = "Pause";
  private static final String RESET_TEXT = "Reset";

  private JFrame frame;

  private volatile boolean timerRunning = false;
  private boolean timerPaused = false;
  private volatile Thread timerThread;

  private JButton startBTN;
  private JButton resetBTN;

  private JTextField hoursField;
  private JTextField minutesField;
  private JTextField secondsField;

  private volatile long remainingTime = 0;
  private String fileName;
  private long originalTime = 0;

  private static JFileChooser pickAFile;

  /**
   * PadL will pad the given filler to the left hand side of a string until it
   * is len chars long.
   * 
   * @param s
   *          = the string to pad on the left
   * @param len
   *          = the total length of the string after padding
   * @param space
   *          = the filler to prepend; if empty, no padding is done
   * @return the padded string or the unaltered string if it is already longer
   *         than len.
   */
  public static String PadL(final String s, final int len, final String space) {
    // The input is trimmed before padding. With an empty filler the trimmed string is returned as
    // it is, which also avoids an endless loop.
    String result = s.trim();
    if (space.length() > 0) {
      if (result.length() > len) {
        while (result.length() < len) {
          result = space + result;
        }
        return result;
      }
      while (result.length() < len) {
        result = space + result;
      }
      return result;
    }
    return result;
  }

  /**
   * Show the open window dialogue to let the user load In a file
   * 
   * @param frame
   *          = the parent component of the dialogue
   * @return the selected file, or null if none was chosen
   */
  public static File ShowOpenWindow(final Component frame) {
    int result;
    // ************************************************************
    // Make a new file chooser
    pickAFile = new JFileChooser();

    // Set the folder location to the current working directory
    final File dir = new File(System.getProperty("user.dir"));
    pickAFile.setCurrentDirectory(dir);

    // Show the dialogue box
    result = pickAFile.showOpenDialog(frame);

    // was a file selected?
    if (result == JFileChooser.APPROVE_OPTION) // yes, open it!
    {
      // get file name
      return pickAFile.getSelectedFile();
    } // end if
      // ************************************************************
    return null;
  } // end ShowOpenWindow

  /**
   * Constructs and initialises the timer.
   */
  public Timer() {
    // initialise the window
    frame = new JFrame();
    frame.setTitle("Timer");
    frame.addWindowListener(this);
    frame.setResizable(false);
    frame.setLocation(50, 50);

    // initialise basic stuff
    final JPanel panel = (JPanel) frame.getContentPane();
    // With no layout manager, every component must get an explicit location and size, as below.
    panel.setLayout(null);
    panel.setPreferredSize(new Dimension(200, 120));

    // Start button
    startBTN = new JButton(START_TEXT);
    // The buttons sit below the field row: 20 border + 30 field height + 20 gap puts them at y =
    // 70.
    startBTN.setLocation(FIELD_BORDER, FIELD_BORDER + FIELD_HEIGHT + FIELD_BORDER);
    startBTN.setSize(BUTTON_WIDTH, BUTTON_HEIGHT);
    startBTN.addActionListener(this);
    startBTN.setEnabled(true);
    panel.add(startBTN);

    // Reset button
    resetBTN = new JButton(RESET_TEXT);
    // The reset button starts at 2*20 + 70 = 110, which leaves a 20 px gap after the start button.
    resetBTN.setLocation(2 * FIELD_BORDER + BUTTON_WIDTH, FIELD_BORDER
        + FIELD_HEIGHT + FIELD_BORDER);
    resetBTN.setSize(BUTTON_WIDTH, BUTTON_HEIGHT);
    resetBTN.addActionListener(this);
    resetBTN.setEnabled(false);
    panel.add(resetBTN);

    // hours
    hoursField = new JTextField("0");
    hoursField.setLocation(FIELD_BORDER, FIELD_BORDER);
    hoursField.setSize(FIELD_WIDTH, FIELD_HEIGHT);
    hoursField.setEditable(true);
    panel.add(hoursField);

    // minutes
    minutesField = new JTextField("0");
    minutesField.setLocation(FIELD_BORDER * 2 + FIELD_WIDTH, FIELD_BORDER);
    minutesField.setSize(FIELD_WIDTH, FIELD_HEIGHT);
    minutesField.setEditable(true);
    panel.add(minutesField);

    // seconds
    secondsField = new JTextField("0");
    // The seconds field is at x = 3*20 + 2*40 = 140, one field width plus one border after
    // minutes.
    secondsField.setLocation(FIELD_BORDER * 3 + FIELD_WIDTH * 2, FIELD_BORDER);
    secondsField.setSize(FIELD_WIDTH, FIELD_HEIGHT);
    secondsField.setEditable(true);
    panel.add(secondsField);

    // default filename
    fileName = "timer.wav";

    frame.pack();
    frame.setVisible(true);
  }

  /**
   * Updates the field contents with the specified remaining milliseconds
   * 
   * @param millis
   *          = milliseconds to turn into hh:mm:ss
   * @param countDown
   *          = true to make the timer count down the full second, rather than
   *          updating at each full second boundary
   */
  private void UpdateFields(final long millis, final boolean countDown) {
    long offset = 0;
    if (countDown) {
      offset = 1000;
    }
    // Adding a full second makes the display count down through each second rather than roll over
    // at its start. For example, 1500 ms left gives (1500+1000)/1000 = 2 and shows 00:00:02.
    final int seconds = (int) ((millis + offset) / 1000 % 60);
    final int minutes = (int) ((millis + offset) / 1000 / 60 % 60);
    final int hours = (int) ((millis + offset) / 1000 / 60 / 60);
    // Each part is zero padded to two digits, so 5 shows as "05".
    hoursField.setText(Timer.PadL("" + hours, 2, "0"));
    minutesField.setText(Timer.PadL("" + minutes, 2, "0"));
    secondsField.setText(Timer.PadL("" + seconds, 2, "0"));
  }

  /**
   * Shuts down the system
   */
  private void SystemQuit() {
    stopTimer();
    // quit application
    frame.setVisible(false);
    System.exit(0);
  }

  /**
   * Called by the timer thread each timer cycle to update the timer
   */
  private void TimerTick() {
    final long timebefore = System.currentTimeMillis();
    // pause the thread for a certain time
    try {
      // Below two seconds the loop ticks every 30 ms instead of every 300 ms. This keeps the alarm
      // from firing up to 300 ms after zero.
      if (remainingTime <= 2000) // 2 seconds or less
      {
        Thread.sleep(TIMER_PAUSE_FAST);
      } else {
        Thread.sleep(TIMER_PAUSE_SLOW);
      }
    } catch (final InterruptedException e) {
      System.err.println("Timer Thread interupted - " + e);
      e.printStackTrace();
    }
    // The elapsed time is measured, not assumed from the sleep length, because sleep can overrun.
    // The countdown therefore follows the wall clock even when ticks run late.
    final long delta = System.currentTimeMillis() - timebefore;

    // decrement the remaining time, unless this thread was stopped or replaced during its sleep
    synchronized (this) {
      if (Thread.currentThread() != timerThread) {
        return;
      }
      remainingTime -= delta;
    }

    // Update the fields (display) on the event thread, as Swing asks
    SwingUtilities.invokeLater(() -> UpdateFields(remainingTime, true));

    // has it gone off?
    if (remainingTime <= 0) {
      // play the sound file
      try {
        // The file name is relative, so it is resolved against the working directory.
        final InputStream in = new FileInputStream(fileName);
        try {
          final AudioStream as = new AudioStream(in);
          AudioPlayer.player.start(as);
        } catch (final Throwable e) {
          // if the sound cannot be handed to the player, nothing else closes the file
          in.close();
          throw e;
        }
      } catch (final Error e) {
        System.err.println("Timer Thread done - Error on alarm - " + e);
        e.printStackTrace();
      } catch (final Exception e) {
        System.err.println("Timer Thread done - Exception on alarm - " + e);
        e.printStackTrace();
      }
      // resets the values in the timer thread
      stopTimer();
      // resets the values in the timer output
      SwingUtilities.invokeLater(this::resetTimer);
    }// endif
  }// endTimerTick

  // ================================================================
  // ==(-)== Start of Timer Methods
  // ================================================================

  /**
   * Starts the timer from the values that are in the fields
   */
  public void startTimer() {
    long time = 0;
    try {
      // get all times and convert to milliseconds
      time += Integer.parseInt(secondsField.getText());
      time += 60 * Integer.parseInt(minutesField.getText());
      time += 3600 * Integer.parseInt(hoursField.getText());
    } catch (final NumberFormatException e) {
      System.err.println("Failed to start thread - " + e);
    }
    // The sum is in seconds until this line, so 1 h 2 m 3 s gives 3723, which becomes 3723000
    // ms. A field that is not a number ends the sum; the fields read before it still count.
    time *= 1000;

    // The entered time is kept apart from the countdown so that resetTimer can show it again.
    originalTime = time;
    remainingTime = time;

    // resume the counting
    resumeTimer();
  }// end startTimer

  /**
   * (re)Starts the timer from the remaining time (used to resume the timer
   * after pausing) / restarts the thread
   */
  public synchronized void resumeTimer() {
    timerRunning = true;
    // Each start or resume makes a fresh thread rather than reusing the old one. The identity
    // check in run() retires any earlier thread.
    timerThread = new Thread(this, "Timer Thread");
    timerThread.start();
  }// end resumeTimer

  /**
   * Pauses the timer / stops the thread
   */
  public synchronized void stopTimer() {
    // Clearing the reference makes run() leave its loop at the next check. The thread may still
    // finish the sleep of its tick after this returns, but it no longer counts it.
    timerRunning = false;
    timerThread = null;
  }// end stopTimer

  /**
   * resets the timer so another one can be started, unlocking the fields and
   * showing the originally entered time again
   */
  public void resetTimer() {
    // Clearing the paused flag makes the next Start click read the fields again and restart from
    // scratch.
    timerPaused = false;
    startBTN.setText(START_TEXT);
    hoursField.setEditable(true);
    minutesField.setEditable(true);
    secondsField.setEditable(true);
    UpdateFields(originalTime, false);
  }

  // ================================================================
  // ==(-)== End of Timer Methods
  // ================================================================

  /*
    1) Click the start button to run
    2) When the timer is running click the start
       button again to pause it.
  */

  /**
   * Main function.
   */
  public static void main(final String[] args) {
    new Timer();
  }// endMain

  // ================================================================
  // ==(-)== Start of ActionListener stuff
  // ================================================================

  @Override
  public void actionPerformed(final ActionEvent e) {
    final Object src = e.getSource();

    // ------------------------------------------------
    // start / pause button was clicked
    if (src == startBTN)
    {
      if (timerRunning) // if the timer is currently running
      {
        // Marking the timer as paused makes the next Start click resume from remainingTime instead
        // of reading the fields again.
        timerPaused = true;
        stopTimer();
        startBTN.setText(START_TEXT);

        // Reset is only enabled while paused; it is disabled again as soon as counting restarts.
        resetBTN.setEnabled(true);

      } // end if
      else {
        startBTN.setText(PAUSE_TEXT);
        resetBTN.setEnabled(false);

        // was the timer paused?
        if (timerPaused) {
          resumeTimer();
        } // end if
        else {
          // start the timer
          startTimer();
          // disable the editboxes
          hoursField.setEditable(false);
          minutesField.setEditable(false);
          secondsField.setEditable(false);
        } // end else

      } // end else
    } // end if
      // ------------------------------------------------
      // reset button was clicked
    else if (src == resetBTN) {
      resetTimer();
    } // end if
  }// end actionPerformed

  // ================================================================
  // ==(-)== End of ActionListener stuff
  // ================================================================

  // ================================================================
  // ==(-)== Start of WindowListener stuff
  // ================================================================

  @Override
  public void windowActivated(final WindowEvent e) {
  }

  @Override
  public void windowClosed(final WindowEvent e) {
  }

  @Override
  public void windowClosing(final WindowEvent e) {
    // Closing the window stops the countdown and ends the whole application.
    SystemQuit();
  }

  @Override
  public void windowDeactivated(final WindowEvent e) {
  }

  @Override
  public void windowDeiconified(final WindowEvent e) {
  }

  @Override
  public void windowIconified(final WindowEvent e) {
  }

  @Override
  public void windowOpened(final WindowEvent e) {
  }

  // ================================================================
  // ==(-)== End of WindowListener stuff
  // ================================================================

  // ================================================================
  // ==(-)== Start of Runnable stuff
  // ================================================================

  /**
   * Run the timer tick loop
   */
  @Override
  public void run() {
    // The loop ends once stopTimer clears timerThread, or once resumeTimer has replaced it with a
    // newer thread. This way a paused thread that is still inside a sleep cannot keep ticking next
    // to its replacement.
    while (timerRunning && (Thread.currentThread() == timerThread)) {
      // advance the countdown and check if the timer has reached zero
      TimerTick();
    } // end while
  }// end run
   // ================================================================
   // ==(-)== End of Runnable stuff
   // ================================================================

} // end Timer
