/*
 * Researches from the town's third entry: the helper opens an entry's detail, state 5, confirms it
 * and checks the answer message. 幻池 is refused until 木场 is done, and one research uses up the day.
 * A finished research stays on the list, state 3.
 */
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class ResearchTest {
   private static final String REFUSED = "\u60a8\u7684\u6761\u4ef6\u4e0d\u8db3\uff01", DONE = "\u5347\u7ea7\u6210\u529f\uff01";

   @Test
   public void researchFollowsItsRulesOnePerDay() {
      Phone.start();
      Phone.newGame(0);
      // 幻池 needs 木场 first: refused, nothing taken
      research(2, REFUSED);
      assertEquals(20000, Phone.i("m_nGold"));
      research(0, DONE);
      assertEquals(19500, Phone.i("m_nGold"));
      // one research or build a day
      Phone.town(2);
      assertEquals(23, Phone.i("m_nGameState"));
      Phone.key(Phone.SELECT);
      Phone.endDay();
      research(2, DONE);
      assertArrayEquals(new int[] {1, 0, 1, 0, 0}, Phone.a("m_anTechLevel"));
      // 19500 after 木场, plus the next day's 1000 income, minus 2000 for 幻池.
      assertEquals(19500 + 1000 - 2000, Phone.i("m_nGold"));
      // a finished research opens nothing
      Phone.endDay();
      Phone.town(2);
      Phone.key(Phone.SELECT);
      assertEquals(3, Phone.i("m_nFuncState"));
   }

   private static void research(int entry, String answer) {
      Phone.town(2);
      Phone.keys(Phone.DOWN, entry);
      Phone.key(Phone.SELECT);
      assertEquals(5, Phone.i("m_nFuncState"));
      Phone.key(Phone.SELECT);
      assertEquals(answer, Phone.message());
      Phone.key(Phone.SELECT);
   }
}
