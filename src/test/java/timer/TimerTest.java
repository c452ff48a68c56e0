/*
 * Tests the Timer window by reading its private fields through reflection, clicking its buttons on
 * the Swing event thread and polling what its three fields show until the expected value appears
 * or 30 seconds pass. Each test that builds a timer through open() has it recorded, so
 * closeWindows can stop and dispose it afterwards. The quit test runs main in a child JVM and
 * passes only if that process exits with 0 within 60 seconds. The file-dialog tests read the
 * static pickAFile field, so they pass null as the instance to get.
 */
package timer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Drives the real Timer window as a user does. */
class TimerTest {

  /**
   * Holds only timers made by open(); the timer built in main and the dialog in choose are not in
   * it.
   */
  private final List<Timer> timers = new ArrayList<>();

  /** Run in a child JVM by quit(): starts a timer, then closes its window. */
  public static void main(final String[] args) throws Exception {
    final Timer timer = new Timer();
    click(get(timer, "startBTN"));
    final JFrame frame = get(timer, "frame");
    // Sent through invokeAndWait so the frame's close handling runs on the event thread before
    // main returns.
    SwingUtilities.invokeAndWait(() -> frame.dispatchEvent(new WindowEvent(frame,
        WindowEvent.WINDOW_CLOSING)));
  }

  @SuppressWarnings("unchecked")
  private static <T> T get(final Timer timer, final String name) {
    try {
      final Field field = Timer.class.getDeclaredField(name);
      field.setAccessible(true);
      // The cast is unchecked, so a field of another type fails with ClassCastException where the
      // caller uses the result.
      return (T) field.get(timer);
    } catch (final ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  private static void click(final JButton button) throws Exception {
    // Waiting for the click means its listeners have finished before the caller reads button text
    // or field state.
    SwingUtilities.invokeAndWait(button::doClick);
  }

  private static void waitFor(final BooleanSupplier condition, final String what)
      throws InterruptedException {
    // Polls every 20 ms; fail throws, which is what ends the loop once 30 seconds have passed.
    final long end = System.currentTimeMillis() + 30_000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        fail("timed out waiting for " + what);
      }
      Thread.sleep(20);
    }
  }

  private static JTextField[] fields(final Timer timer) {
    return new JTextField[] { get(timer, "hoursField"), get(timer, "minutesField"),
        get(timer, "secondsField") };
  }

  private static void enter(final Timer timer, final String... time) {
    final JTextField[] fields = fields(timer);
    // Expects at least three strings, in the order hours, minutes, seconds.
    for (int i = 0; i < 3; i++) {
      fields[i].setText(time[i]);
    }
  }

  private Timer open(final String... time) {
    final Timer timer = new Timer();
    timers.add(timer);
    enter(timer, time);
    return timer;
  }

  /** What the three fields show, as "hh mm ss". */
  private static String shown(final Timer timer) {
    // For a timer started from "0", "0", "2", one tick later this gives "00 00 01".
    return String.join(" ", Arrays.stream(fields(timer)).map(JTextField::getText).toList());
  }

  /** How many of the three fields are editable. */
  private static long editable(final Timer timer) {
    return Arrays.stream(fields(timer)).filter(JTextField::isEditable).count();
  }

  /** Waits for the timer to end, editable again and showing the given time. */
  private static void waitForEnd(final Timer timer, final String time) throws Exception {
    final JButton start = get(timer, "startBTN");
    // All three must hold at once, since the time alone can match before the button and fields are
    // restored.
    waitFor(() -> start.getText().equals("Start") && editable(timer) == 3
        && shown(timer).equals(time), "the timer to end showing " + time);
  }

  @AfterEach
  void closeWindows() {
    for (final Timer timer : timers) {
      // Stopped before disposing, so no tick touches a disposed window.
      timer.stopTimer();
      ((JFrame) get(timer, "frame")).dispose();
    }
  }

  @Test
  void countDown() throws Exception {
    // While running, the button reads Pause, all fields are locked and Reset is disabled.
    final Timer timer = open("0", "0", "2");
    final JButton start = get(timer, "startBTN");
    click(start);
    assertEquals("Pause", start.getText());
    assertEquals(0, editable(timer));
    assertFalse(((JButton) get(timer, "resetBTN")).isEnabled());
    waitFor(() -> shown(timer).equals("00 00 01"), "00 00 01");
  }

  @Test
  void pauseAndResume() throws Exception {
    final Timer timer = open("0", "0", "9");
    final JButton start = get(timer, "startBTN");
    final JButton reset = get(timer, "resetBTN");
    click(start);
    waitFor(() -> shown(timer).equals("00 00 08"), "00 00 08");
    click(start);
    assertEquals("Start", start.getText());
    assertTrue(reset.isEnabled());
    // a tick under way when paused may still end; after it the display must stand still
    Thread.sleep(400);
    final String paused = shown(timer);
    Thread.sleep(1200);
    assertEquals(paused, shown(timer));
    click(start);
    assertEquals("Pause", start.getText());
    assertFalse(reset.isEnabled());
    // String order matches time order here because every field is padded to two digits, so "00 00
    // 07" sorts before "00 00 08".
    waitFor(() -> shown(timer).compareTo(paused) < 0, "the countdown to go on from " + paused);
  }

  @Test
  void reset() throws Exception {
    // Hours of 61 are kept as they are, and Reset brings back the entered time, padded, rather
    // than the paused "61 02 04".
    final Timer timer = open("61", "2", "5");
    final JButton start = get(timer, "startBTN");
    click(start);
    waitFor(() -> shown(timer).equals("61 02 04"), "61 02 04");
    click(start);
    click(get(timer, "resetBTN"));
    // a tick under way at the pause must not overwrite what Reset shows
    Thread.sleep(400);
    assertEquals("61 02 05", shown(timer));
    assertEquals("Start", start.getText());
    assertEquals(3, editable(timer));
    // Shows that a start after Reset reads the fields anew.
    enter(timer, "0", "0", "3");
    click(start);
    waitFor(() -> shown(timer).equals("00 00 02"), "a new start from the fields");
  }

  @Test
  void alarm() throws Exception {
    final Path out = Path.of("alarm-out.wav");
    Files.deleteIfExists(out);
    final byte[] sound = Files.readAllBytes(Path.of("timer.wav"));
    final Timer timer = open("0", "0", "1");
    click(get(timer, "startBTN"));
    waitForEnd(timer, "00 00 01");
    // both files have a 44 byte header before the samples
    waitFor(() -> {
      try {
        // A missing file counts as empty, so polling goes on until it appears.
        final byte[] played = Files.exists(out) ? Files.readAllBytes(out) : new byte[0];
        // Only the range from byte 44 up to the length of timer.wav is compared, so the played
        // file may be longer.
        return played.length >= sound.length && Arrays.equals(sound, 44, sound.length, played,
            44, sound.length);
      } catch (final IOException e) {
        throw new AssertionError(e);
      }
    }, "the samples of timer.wav in " + out);
  }

  @Test
  void fieldThatIsNotANumber() throws Exception {
    final PrintStream err = System.err;
    final ByteArrayOutputStream captured = new ByteArrayOutputStream();
    // Error output is captured so the printed exception can be checked; the finally block restores
    // it even if waiting fails.
    System.setErr(new PrintStream(captured, true));
    try {
      final Timer timer = open("0", "1", "");
      click(get(timer, "startBTN"));
      // With an empty seconds field the timer still ends, showing all zeros.
      waitForEnd(timer, "00 00 00");
    } finally {
      System.setErr(err);
    }
    assertTrue(captured.toString().contains("NumberFormatException"), captured.toString());
  }

  @Test
  void quit() throws Exception {
    // Uses the same java binary and class path as the test JVM, so the child runs TimerTest.main
    // against the same classes.
    final Process process = new ProcessBuilder(
        Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
        System.getProperty("java.class.path"), TimerTest.class.getName()).inheritIO().start();
    if (!process.waitFor(60, TimeUnit.SECONDS)) {
      process.destroyForcibly();
      fail("closing the window did not end the program");
    }
    assertEquals(0, process.exitValue());
  }

  @Test
  void padL() {
    // Pads on the left to the width after trimming spaces: " 7 " becomes "007", and "12345" is
    // longer than 2 so it stays whole.
    assertEquals("05", Timer.PadL("5", 2, "0"));
    assertEquals("007", Timer.PadL(" 7 ", 3, "0"));
    assertEquals("12345", Timer.PadL("12345", 2, "0"));
    // With an empty pad string, only the trimmed "ab" comes back, though the width is 5.
    assertEquals("ab", Timer.PadL(" ab ", 5, ""));
  }

  @Test
  void showOpenWindow() throws Exception {
    final File chosen = new File(System.getProperty("user.dir"), "timer.wav");
    assertEquals(chosen, choose(chosen));
    assertNull(choose(null));
  }

  /** Opens the dialog and approves the given file in it, or cancels it when the file is null. */
  private static File choose(final File file) throws Exception {
    final Field field = Timer.class.getDeclaredField("pickAFile");
    field.setAccessible(true);
    // Clearing the static field means the wait below can only see the chooser made by this call.
    field.set(null, null);
    // The FutureTask carries ShowOpenWindow's return value from the event thread back to this
    // thread.
    final FutureTask<File> dialog = new FutureTask<>(() -> Timer.ShowOpenWindow(null));
    SwingUtilities.invokeLater(dialog);
    waitFor(() -> get(null, "pickAFile") instanceof JFileChooser shown && shown.isShowing(),
        "the dialog");
    final JFileChooser chooser = get(null, "pickAFile");
    // The dialog is expected to open in the working directory.
    assertEquals(new File(System.getProperty("user.dir")), chooser.getCurrentDirectory());
    // run on the event thread, this comes once the dialog waits for the user
    SwingUtilities.invokeLater(() -> {
      if (file == null) {
        chooser.cancelSelection();
      } else {
        chooser.setSelectedFile(file);
        chooser.approveSelection();
      }
    });
    // Gives the approved file, or null after a cancel, or fails after 60 seconds.
    return dialog.get(60, TimeUnit.SECONDS);
  }
}
