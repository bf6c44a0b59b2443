/*
 * Checks that the map's attack order opens a battle only on a found base while the army has
 * troops. An unexplored cell, an explored empty cell and a base with no troops each get their own
 * message instead. The attack helper reaches the cell picker. Each cell is explored and the day
 * ended first, since the map takes one order a day.
 */
import java.util.Arrays;
import java.util.Random;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class AttackTest {
   @Test
   public void onlyAFoundBaseWithTroopsStartsABattle() {
      Phone.start();
      Phone.newGame(0);
      int[] base = Phone.bases().get(0);
      int[] land = ExploreTest.empty();
      attack(land);
      assertEquals("\u6b64\u5904\u8fd8\u6ca1\u6709\u88ab\u63a2\u7d22\uff01", Phone.message());
      Phone.key(Phone.SELECT);
      // State 9 is still the cell picker, so a refusal leaves the player picking.
      assertEquals(9, Phone.i("m_nFuncState"));
      Phone.key(Phone.SOFT_RIGHT);
      Phone.key(Phone.SOFT_RIGHT);
      // explored land holds no base
      Phone.set("m_rRand", new Random(10));
      Phone.town(0);
      Phone.key(Phone.SELECT);
      Phone.pickCell(land[0], land[1]);
      Phone.key(Phone.SELECT);
      Phone.endDay();
      attack(land);
      assertEquals("\u6b64\u5904\u6ca1\u6709\u53d1\u73b0\u654c\u4eba\uff01", Phone.message());
      Phone.key(Phone.SELECT);
      Phone.key(Phone.SOFT_RIGHT);
      Phone.key(Phone.SOFT_RIGHT);
      // a found base, but no troops
      Phone.town(0);
      Phone.key(Phone.SELECT);
      Phone.pickCell(base[0], base[1]);
      Phone.key(Phone.SELECT);
      Phone.endDay();
      // The clone keeps the sizes, because the fill below zeroes the game's own array in place.
      int[] army = Phone.a("m_anArmySize").clone();
      Arrays.fill(Phone.a("m_anArmySize"), 0);
      attack(base);
      assertEquals("\u65e0\u5175\u653b\u6253\uff01", Phone.message());
      Phone.key(Phone.SELECT);
      // with troops the battle starts
      System.arraycopy(army, 0, Phone.a("m_anArmySize"), 0, 5);
      attack(base);
      Phone.waitFor(() -> Phone.i("m_nFuncState") > 20, 3000);
      // The attacked cell's map value becomes 20 once the battle opens, and a state of 40 or more
      // would mean the battle had already ended.
      assertEquals(20, ((int[][]) Phone.get("m_anMapShow"))[base[0]][base[1]]);
      assertTrue(Phone.i("m_nFuncState") < 40);
   }

   private static void attack(int[] cell) {
      Phone.town(0);
      Phone.key(Phone.DOWN);
      Phone.key(Phone.SELECT);
      assertEquals(9, Phone.i("m_nFuncState"));
      Phone.pickCell(cell[0], cell[1]);
   }
}
