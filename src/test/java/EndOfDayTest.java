/*
 * Ends days from the town: the first Soft Left asks for confirmation, and Soft Right cancels with
 * month and gold unchanged. A second Soft Left ends the day and shows a summary screen, state 22.
 * With a 村舍 built, each day adds 1000 gold and the seventh day brings ten recruits.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class EndOfDayTest {
   @Test
   public void theDayEndsOnlyWhenConfirmedAndBringsIncomeAndRecruits() {
      Phone.start();
      Phone.newGame(0);
      Phone.key(Phone.SOFT_LEFT);
      assertEquals(21, Phone.i("m_nGameState"));
      assertEquals("\u662f\u5426\u7ed3\u675f\u56de\u5408\uff1f", Phone.message());
      Phone.key(Phone.SOFT_RIGHT);
      assertEquals(20, Phone.i("m_nGameState"));
      assertEquals(1, Phone.i("m_nMonth"));
      assertEquals(20000, Phone.i("m_nGold"));
      // a 村舍 brings ten 人马 a week
      Phone.town(1);
      Phone.keys(Phone.DOWN, 3);
      Phone.key(Phone.SELECT);
      Phone.key(Phone.SELECT);
      Phone.key(Phone.SELECT);
      Phone.key(Phone.SOFT_LEFT);
      Phone.key(Phone.SOFT_LEFT);
      assertEquals(22, Phone.i("m_nGameState"));
      assertTrue(Phone.message().startsWith("\u5f53\u5929\u589e\u52a0\u4e861000G"));
      Phone.key(Phone.SELECT);
      assertEquals(2, Phone.i("m_nMonth"));
      assertEquals(19500 + 1000, Phone.i("m_nGold"));
      for(int day = 3; day <= 6; day++) {
         Phone.endDay();
      }
      assertEquals(0, Phone.a("m_anUnitAdd")[0]);
      Phone.endDay();
      assertEquals(7, Phone.i("m_nMonth"));
      assertEquals(10, Phone.a("m_anUnitAdd")[0]);
      // Six day ends, days 2 to 7, each add 1000 to the 19500 left after the 村舍's 500.
      assertEquals(19500 + 6 * 1000, Phone.i("m_nGold"));
   }
}
