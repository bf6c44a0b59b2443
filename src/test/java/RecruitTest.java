/*
 * Buys recruits from the map screen's third entry, which refuses while no 村舍 exists. After one is
 * built and days 2 to 7 are ended, its weekly recruits arrive. Each Right picks a unit for 10 gold
 * and Left returns one. Soft Right backs out and refunds everything picked, while Select hires the
 * units and uses up the day's action.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class RecruitTest {
   @Test
   public void recruitsAreBoughtFromABuiltVillage() {
      Phone.start();
      Phone.newGame(0);
      // no 村舍 yet
      Phone.town(0);
      Phone.keys(Phone.DOWN, 2);
      Phone.key(Phone.SELECT);
      assertEquals(7, Phone.i("m_nFuncState"));
      Phone.key(Phone.SELECT);
      assertEquals("\u7ea7\u522b\u4e0d\u591f\uff0c\u8bf7\u5148\u5347\u7ea7\uff01", Phone.message());
      Phone.key(Phone.SELECT);
      // a 村舍, and a week for its recruits
      Phone.town(1);
      Phone.keys(Phone.DOWN, 3);
      Phone.key(Phone.SELECT);
      Phone.key(Phone.SELECT);
      Phone.key(Phone.SELECT);
      for(int day = 2; day <= 7; day++) {
         Phone.endDay();
      }
      int gold = Phone.i("m_nGold");
      Phone.town(0);
      Phone.keys(Phone.DOWN, 2);
      Phone.key(Phone.SELECT);
      Phone.key(Phone.SELECT);
      assertEquals(8, Phone.i("m_nFuncState"));
      // going back gives the gold of the picked units back
      Phone.keys(Phone.RIGHT, 2);
      Phone.key(Phone.SOFT_RIGHT);
      assertEquals(7, Phone.i("m_nFuncState"));
      assertEquals(gold, Phone.i("m_nGold"));
      Phone.key(Phone.SELECT);
      Phone.keys(Phone.RIGHT, 3);
      assertEquals(gold - 30, Phone.i("m_nGold"));
      Phone.key(Phone.LEFT);
      assertEquals(gold - 20, Phone.i("m_nGold"));
      Phone.key(Phone.SELECT);
      assertEquals(0, Phone.i("m_nFuncState"));
      // Worked through: two units are hired, so the first stack goes from 2 to 4 and the ten
      // waiting recruits drop to 8.
      assertEquals(4, Phone.a("m_anArmySize")[0]);
      assertEquals(8, Phone.a("m_anUnitAdd")[0]);
      assertEquals(1, Phone.i("m_nEvent_Action"));
   }
}
