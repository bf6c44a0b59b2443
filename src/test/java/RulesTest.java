/*
 * Tests game rules on one MIDlet started once for the class, calling the canvas's private methods
 * and reading its fields. It checks LabWrite's line breaking, Rand's range for extreme draws, and
 * the byte layout of the save record, which must not load at any other length.
 */
import java.util.Arrays;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The save test leaves the title screen, so it runs last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RulesTest {
   @BeforeClass
   public static void start() {
      Phone.start();
   }

   @Test
   public void textBreaksAtNewlinesAndBeforeTheCharacterPastTheWidth() {
      assertArrayEquals(new Object[] {"", "ab"}, lines("\nab", 100));
      assertArrayEquals(new Object[] {"a", "b"}, lines("a\nb", 100));
      // A leading newline gives an empty first line, and a trailing one gives an empty last line.
      assertArrayEquals(new Object[] {"ab", ""}, lines("ab\n", 100));
      int width = Font.getFont(0, 0, 8).charWidth('\u4e00');
      assertArrayEquals(new Object[] {"\u4e00\u4e8c", "\u4e09"}, lines("\u4e00\u4e8c\u4e09", 2 * width));
      // With the width at exactly two characters, two fit on a line; one pixel less and each
      // character gets its own line.
      assertArrayEquals(new Object[] {"\u4e00", "\u4e8c", "\u4e09"}, lines("\u4e00\u4e8c\u4e09", 2 * width - 1));
   }

   @Test
   public void randStaysInRangeForEveryDraw() {
      final int[] draws = {Integer.MIN_VALUE, -1, Integer.MAX_VALUE, 0};
      // The stub hands out the four draws in order from nextInt, covering both int limits, -1 and
      // 0.
      Phone.set("m_rRand", new Random() {
         int next;

         public int nextInt() {
            return draws[next++];
         }
      });
      for(int draw = 0; draw < draws.length; draw++) {
         int value = (Integer) Phone.call("Rand", new Class<?>[] {int.class}, 6);
         assertTrue(value >= 0 && value < 6);
      }
      Phone.set("m_rRand", new Random());
   }

   @Test
   public void theSaveRecordKeepsItsLayoutAndOtherLengthsAreRefused() throws Exception {
      Phone.newGame(0);
      Phone.key(Phone.SOFT_RIGHT);
      Phone.key(Phone.DOWN);
      Phone.key(Phone.SELECT);
      RecordStore store = RecordStore.openRecordStore("game2", false);
      byte[] record = store.getRecord(1);
      assertEquals(200, record.length);
      // gold as a little-endian int, army sizes every 5 bytes from 10
      assertArrayEquals(new byte[] {0x20, 0x4e, 0, 0}, Arrays.copyOfRange(record, 0, 4));
      // Bytes 10 and 15 hold the first two army sizes, 2 each in a new game, and the bytes around
      // them stay zero.
      assertArrayEquals(new byte[] {2, 0, 0, 0, 0, 2, 0, 0, 0, 0, 0}, Arrays.copyOfRange(record, 10, 21));
      // from 70 single bytes: year and month at 71 and 72, building levels at 93, the map at 96, the board at 132
      assertEquals(1, record[71]);
      assertEquals(1, record[72]);
      assertArrayEquals(new byte[] {1, 1, 0}, Arrays.copyOfRange(record, 93, 96));
      int[] base = Phone.bases().get(0);
      // The map is stored x-major, so cell (x, y) sits at 96 + x * 6 + y, and a hidden base keeps
      // its -1.
      assertEquals(-1, record[96 + base[0] * 6 + base[1]]);
      byte[] board = new byte[25];
      Arrays.fill(board, (byte) -1);
      assertArrayEquals(board, Arrays.copyOfRange(record, 132, 157));
      // a record of another size does not load
      store.setRecord(1, new byte[100], 0, 100);
      store.closeRecordStore();
      Phone.key(Phone.SELECT);
      Phone.key(Phone.DOWN);
      Phone.key(Phone.SELECT);
      assertEquals(25, Phone.i("m_nGameState"));
      // A record of the wrong length is answered as if there were no save at all.
      assertEquals("\u6ca1\u6709\u8fdb\u5ea6", Phone.get("m_strText"));
   }

   private static Object[] lines(String text, int width) {
      // LabWrite fills m_vLabText with the wrapped lines, which are read back right after the
      // call.
      Phone.call("LabWrite", new Class<?>[] {String.class, int.class}, text, width);
      return ((java.util.Vector) Phone.get("m_vLabText")).toArray();
   }
}
