/*
 * Plays the build menu of a new easy game. A building whose requirement is missing is refused with
 * gold untouched, and a detail screen lists price and requirements. A finished build takes its
 * price and uses up the day, so a second visit the same day is turned away. The build helper ends
 * the day first, then opens an entry and confirms it.
 */
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class BuildTest {
   /**
    * Prefixes of the detail screen's cost line and of the requirement lines that follow it.
    */
   private static final String GOLD = "\u91d1\u94b1\uff1a ", OTHER = "\u5176\u4ed6\uff1a ";
   private static final String REFUSED = "\u60a8\u7684\u6761\u4ef6\u4e0d\u8db3\uff01", DONE = "\u5347\u7ea7\u6210\u529f\uff01";

   @Test
   public void buildingsFollowTheirRulesOnePerDay() {
      Phone.start();
      Phone.newGame(0);
      // 内政厅 needs 酒吧 first: refused, nothing taken
      Phone.town(1);
      assertEquals(2, Phone.i("m_nFuncState"));
      Phone.key(Phone.SELECT);
      String screen = Phone.text(Phone.screen());
      assertTrue(screen.contains(GOLD + "2000\n" + OTHER + "\u9152\u5427"));
      Phone.key(Phone.SELECT);
      assertEquals(REFUSED, Phone.message());
      assertEquals(20000, Phone.i("m_nGold"));
      Phone.key(Phone.SELECT);
      // 村舍 shows the price it charges
      Phone.town(1);
      Phone.keys(Phone.DOWN, 3);
      Phone.key(Phone.SELECT);
      assertTrue(Phone.text(Phone.screen()).contains(GOLD + "500\n"));
      Phone.key(Phone.SOFT_RIGHT);
      // 酒吧 is built, and that is the day's one build
      Phone.keys(Phone.DOWN, 2);
      Phone.key(Phone.SELECT);
      Phone.key(Phone.SELECT);
      assertEquals(DONE, Phone.message());
      assertEquals(19500, Phone.i("m_nGold"));
      Phone.key(Phone.SELECT);
      Phone.town(1);
      // A second build the same day opens no list: the game shows a message screen, state 23, with
      // the function state back at 0.
      assertEquals(23, Phone.i("m_nGameState"));
      assertEquals(0, Phone.i("m_nFuncState"));
      Phone.key(Phone.SELECT);
      // 兄弟会 names what it needs: 国会 and 堡垒
      Phone.endDay();
      Phone.town(1);
      Phone.keys(Phone.DOWN, 2);
      Phone.key(Phone.SELECT);
      assertTrue(Phone.text(Phone.screen()).contains(GOLD + "3000\n" + OTHER + "\u56fd\u4f1a\n\u5821\u5792\n"));
      Phone.key(Phone.SOFT_RIGHT);
      Phone.key(Phone.SOFT_RIGHT);
      // 议会, 大本营, then 国会, one a day
      build(0);
      build(1);
      build(0);
      assertArrayEquals(new int[] {3, 2, 1}, Phone.a("m_anBuildLevel"));
      // Worked through: 19500 after the 酒吧, and each day end adds that day's income, 1100 twice
      // and then 2100 twice once 议会 is up. The three builds cost 2000, 3000 and 10000, leaving
      // 10900.
      assertEquals(19500 + 1100 + 1100 - 2000 + 2100 - 3000 + 2100 - 10000, Phone.i("m_nGold"));
      // a finished 国会 opens nothing
      Phone.endDay();
      Phone.town(1);
      Phone.key(Phone.SELECT);
      assertEquals(2, Phone.i("m_nFuncState"));
      assertTrue(Phone.text(Phone.screen()).contains("\u56fd\u4f1a(\u5df2\u5b8c\u6210)"));
      assertFalse(Phone.printed.toString().contains("run error"));
   }

   private static void build(int entry) {
      Phone.endDay();
      Phone.town(1);
      Phone.keys(Phone.DOWN, entry);
      Phone.key(Phone.SELECT);
      Phone.key(Phone.SELECT);
      assertEquals(DONE, Phone.message());
      Phone.key(Phone.SELECT);
   }
}
