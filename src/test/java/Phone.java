import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/**
 * Runs the real MIDlet in MicroEmulator's headless runner, presses keys on the game canvas and
 * reads the game's fields. One JVM holds one MIDlet run.
 */
final class Phone {
   /**
    * The negative key codes the canvas reads.
    */
   static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
   static GameCanvas canvas;
   /** What the game printed: run() reports a throw in a frame as "run error". */
   static final StringBuffer printed = new StringBuffer();
   /** The pictures shown one after another while the MIDlet started: two logos, the title. */
   static final List<Object> started = new ArrayList<>();

   /** Starts the MIDlet as the phone does and waits for the title screen. */
   static void start() {
      // Everything written to System.out goes into printed and still reaches the console.
      final PrintStream out = System.out;
      System.setOut(new PrintStream(new OutputStream() {
         public void write(int b) {
            printed.append((char) b);
            out.write(b);
         }
      }, true));
      // With the system class loader, the HeroMIDlet and GameCanvas that the test reads are the
      // ones running.
      Thread phone = new Thread(() -> Headless.main(new String[] {"--usesystemclassloader", "HeroMIDlet"}));
      // A daemon thread, so the emulator does not keep the JVM alive after the tests.
      phone.setDaemon(true);
      phone.start();
      waitFor(() -> HeroMIDlet.display != null && HeroMIDlet.display.getCurrent() instanceof GameCanvas, 10000);
      canvas = (GameCanvas) HeroMIDlet.display.getCurrent();
      // Polling may see the same logo many times, so it is recorded again only when the picture
      // changes.
      waitFor(() -> {
         Object picture = get("m_imgLogo");
         if(started.isEmpty() || started.get(started.size() - 1) != picture) {
            started.add(picture);
         }
         return i("m_nGameState") == 1 && i("m_nPreGameState") == 1;
      }, 10000);
   }

   /** Holds the key until a frame of the game loop has read it, then lets it go. */
   static void key(int code) {
      // The frame is stamped before the press, so a frame already running is not taken as the one
      // that read it.
      long frame = (Long) get("m_nCurStartTime");
      canvas.keyPressed(code);
      afterFrame(frame);
      // Released only after a frame has read the key; an earlier release could be missed.
      canvas.keyReleased(code);
      sleep(30);
   }

   /** Waits until the game loop has started a frame after the given one and run its input and logic. */
   private static void afterFrame(long frame) {
      // A new m_nCurStartTime means a frame has begun, and the sleep lets it finish its logic.
      waitFor(() -> (Long) get("m_nCurStartTime") != frame, 3000);
      sleep(30);
   }

   static void keys(int code, int times) {
      for(int n = 0; n < times; n++) {
         key(code);
      }
   }

   /** From the title screen: the main menu, a difficulty, then the intro skipped into the town. */
   static void newGame(int difficulty) {
      waitFor(() -> i("m_nGameState") == 1 && i("m_nPreGameState") == 1, 5000);
      key(SELECT);
      waitFor(() -> i("m_nGameState") == 2, 3000);
      key(SELECT);
      waitFor(() -> i("m_nGameState") == 5, 3000);
      keys(DOWN, difficulty);
      key(SELECT);
      waitFor(() -> i("m_nGameState") == 6, 3000);
      key(SOFT_RIGHT);
      waitFor(() -> i("m_nGameState") == 20 && i("m_nFuncState") == 0, 3000);
   }

   /** From the town screen: opens entry 0 (map), 1 (build) or 2 (research). */
   static void town(int entry) {
      // Two Up presses bring the cursor back to entry 0 before counting down.
      keys(UP, 2);
      keys(DOWN, entry);
      key(SELECT);
   }

   /** From the map screen (explore or attack): moves the cursor to the cell and picks it. */
   static void pickCell(int x, int y) {
      // The map cursor wraps at 6. For example, from column 4 to column 1 takes (1 - 4 + 6) % 6 =
      // 3 Right presses.
      keys(RIGHT, (x - i("m_anSelectXPos") + 6) % 6);
      keys(DOWN, (y - i("m_anSelectYPos") + 6) % 6);
      key(SELECT);
   }

   /** Where RestartMap hid the enemy bases, read off the map. */
   static List<int[]> bases() {
      List<int[]> cells = new ArrayList<>();
      int[][] map = (int[][]) get("m_anMapShow");
      for(int x = 0; x < 6; x++) {
         for(int y = 0; y < 6; y++) {
            if(map[x][y] == -1) {
               cells.add(new int[] {x, y});
            }
         }
      }
      return cells;
   }

   /** From the town screen: explores the cell, then the next day attacks it. */
   static void attack(int[] base) {
      town(0);
      key(SELECT);
      pickCell(base[0], base[1]);
      key(SELECT);
      endDay();
      town(0);
      key(DOWN);
      key(SELECT);
      pickCell(base[0], base[1]);
   }

   /** From the town screen: ends the day and closes the day's summary. */
   static void endDay() {
      // Ask, confirm, then close the day's summary.
      key(SOFT_LEFT);
      key(SOFT_LEFT);
      key(SELECT);
      waitFor(() -> i("m_nGameState") == 20, 3000);
   }

   /** From the town: the options menu's last entry ends the game and shows the title. */
   static void endGame() {
      key(SOFT_RIGHT);
      waitFor(() -> i("m_nGameState") == 10, 3000);
      key(UP);
      key(SELECT);
      waitFor(() -> i("m_nGameState") == 1, 3000);
   }

   /** The text lines the next frame paints, each as "x,y:text". */
   static List<String> screen() {
      // Waits for a fresh frame so the painted state is current. Only drawString records anything.
      afterFrame((Long) get("m_nCurStartTime"));
      final List<String> lines = new ArrayList<>();
      canvas.paint(new Graphics() {
         public void drawString(String text, int x, int y, int anchor) {
            lines.add(x + "," + y + ":" + text);
         }

         public void setFont(Font font) {
         }

         public void setColor(int rgb) {
         }

         public void setColor(int r, int g, int b) {
         }

         public void setStrokeStyle(int style) {
         }

         public void setClip(int x, int y, int width, int height) {
         }

         public void drawImage(Image image, int x, int y, int anchor) {
         }

         public void fillRect(int x, int y, int width, int height) {
         }
      });
      return lines;
   }

   static String text(List<String> lines) {
      StringBuilder all = new StringBuilder();
      for(String line : lines) {
         all.append(line.substring(line.indexOf(':') + 1)).append('\n');
      }
      return all.toString();
   }

   /** The wrapped message the message frames show, as one string. */
   static String message() {
      StringBuilder all = new StringBuilder();
      // The lines are joined without separators, so the text compares as it was before wrapping.
      for(Object line : (Vector) get("m_vLabText")) {
         all.append(line);
      }
      return all.toString();
   }

   /** Calls one of the game's own methods. */
   static Object call(String name, Class<?>[] types, Object... args) {
      try {
         // Declared methods only, so private ones in GameCanvas are reachable too.
         Method method = GameCanvas.class.getDeclaredMethod(name, types);
         method.setAccessible(true);
         return method.invoke(canvas, args);
      } catch (ReflectiveOperationException e) {
         throw new RuntimeException(e);
      }
   }

   static void waitFor(BooleanSupplier done, long millis) {
      long end = System.currentTimeMillis() + millis;
      while(!done.getAsBoolean()) {
         // Fails the test once the time is used up.
         assertTrue("timed out", System.currentTimeMillis() < end);
         sleep(10);
      }
   }

   static void sleep(long millis) {
      try {
         Thread.sleep(millis);
      } catch (InterruptedException e) {
         throw new RuntimeException(e);
      }
   }

   static int i(String name) {
      // Read through Number so that long fields such as m_nCurStartTime work as well.
      return ((Number) get(name)).intValue();
   }

   static int[] a(String name) {
      return (int[]) get(name);
   }

   static Object get(String name) {
      try {
         return field(name).get(canvas);
      } catch (IllegalAccessException e) {
         throw new RuntimeException(e);
      }
   }

   static void set(String name, Object value) {
      try {
         field(name).set(canvas, value);
      } catch (IllegalAccessException e) {
         throw new RuntimeException(e);
      }
   }

   private static Field field(String name) {
      try {
         Field field = GameCanvas.class.getDeclaredField(name);
         field.setAccessible(true);
         return field;
      } catch (NoSuchFieldException e) {
         throw new RuntimeException(e);
      }
   }
}
