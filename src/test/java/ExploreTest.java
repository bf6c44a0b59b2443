/*
 * Explores map cells. An unexplored empty cell yields an event, here a 2000 gold mine under the
 * set seed, and is marked explored. A second map order the same day is refused. The next day an
 * explored cell is refused while the picker stays open, so a base can still be found the same
 * turn.
 */
import java.util.Random;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class ExploreTest {
   @Test
   public void exploringGivesEventsFindsBasesOncePerDay() {
      Phone.start();
      Phone.newGame(0);
      int[] base = Phone.bases().get(0);
      int[] land = empty();
      // this seed rolls the gold mine
      Phone.set("m_rRand", new Random(10));
      Phone.town(0);
      Phone.key(Phone.SELECT);
      assertEquals(4, Phone.i("m_nFuncState"));
      Phone.pickCell(land[0], land[1]);
      assertEquals("\u62a5\u544a\uff0c\u53d1\u73b0\u4e00\u5904\u91d1\u77ff\uff0c\u5f00\u91c7\u91d1\u77ff\u589e\u52a0\u4e862000G\u3002", Phone.message());
      assertEquals(22000, Phone.i("m_nGold"));
      // Map values as these tests read them: 0 empty and unexplored, -1 a hidden base, 1 explored,
      // 2 a found base.
      assertEquals(1, ((int[][]) Phone.get("m_anMapShow"))[land[0]][land[1]]);
      Phone.key(Phone.SELECT);
      // one map action a day
      Phone.town(0);
      assertEquals("\u4eca\u5929\u5df2\u4e0d\u80fd\u4e0b\u8fbe\u547d\u4ee4\u4e86\uff0c\u8bf7\u660e\u5929\u518d\u6765\uff01", Phone.message());
      Phone.key(Phone.SELECT);
      Phone.endDay();
      Phone.town(0);
      Phone.key(Phone.SELECT);
      Phone.pickCell(land[0], land[1]);
      assertEquals("\u6b64\u5730\u5df2\u88ab\u63a2\u7d22\u8fc7\u4e86\uff01", Phone.message());
      Phone.key(Phone.SELECT);
      assertEquals(4, Phone.i("m_nFuncState"));
      Phone.pickCell(base[0], base[1]);
      assertEquals("\u53d1\u73b0\u654c\u4eba\u57fa\u5730\uff01", Phone.message());
      assertEquals(2, ((int[][]) Phone.get("m_anMapShow"))[base[0]][base[1]]);
   }

   /** A cell with no base. */
   static int[] empty() {
      int[][] map = (int[][]) Phone.get("m_anMapShow");
      // Column 5 is scanned from x = 0 and the first cell still 0 is returned, so it holds no base
      // and has not been explored.
      for(int x = 0; ; x++) {
         if(map[x][5] == 0) {
            return new int[] {x, 5};
         }
      }
   }
}
