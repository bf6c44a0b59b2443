import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class BattleTest {
   @Test
   public void battlesAreWonAndLostAndThreeBasesEndTheGame() {
      Phone.start();
      Phone.newGame(0);
      List<int[]> bases = Phone.bases();
      // Every new map holds three bases, each marked -1 until it is explored.
      assertEquals(3, bases.size());
      // a strong stack of archers
      Phone.a("m_anArmySize")[1] = 300;
      Phone.attack(bases.get(0));
      // own archers on row 1 against the enemy's row 2: the player starts, aiming
      Phone.waitFor(() -> Phone.i("m_nFuncState") != 20, 3000);
      assertEquals(23, Phone.i("m_nFuncState"));
      // a shot lowers the target's count, and the enemy answers
      Phone.keys(Phone.RIGHT, 4);
      Phone.key(Phone.SELECT);
      Phone.waitFor(() -> Phone.i("m_nFuncState") == 25 || Phone.i("m_nFuncState") == 26, 5000);
      // Three hundred archers clear the whole target stack with one shot.
      assertEquals(0, Phone.a("m_anEnemySize")[1]);
      // the 人马 pass their turn on their own cell, then walk; the enemy whose turn it is answers
      Phone.waitFor(() -> Phone.i("m_nFuncState") == 21 || Phone.i("m_nFuncState") == 23, 5000);
      assertEquals(21, Phone.i("m_nFuncState"));
      Phone.key(Phone.SELECT);
      assertTrue(Phone.i("m_nFuncState") == 25 || Phone.i("m_nFuncState") == 26);
      Phone.waitFor(() -> Phone.i("m_nFuncState") == 21 || Phone.i("m_nFuncState") == 23, 5000);
      assertEquals(21, Phone.i("m_nFuncState"));
      // This is the enemy whose turn it is before the 人马 walk.
      int turn = enemy();
      Phone.key(Phone.RIGHT);
      Phone.key(Phone.SELECT);
      assertEquals(22, Phone.i("m_nFuncState"));
      Phone.waitFor(() -> Phone.i("m_nFuncState") == 25 || Phone.i("m_nFuncState") == 26, 5000);
      // The player's move does not pass the turn to another enemy.
      assertEquals(turn, enemy());
      // The 人马, type 0, now stand one cell to the right.
      assertEquals(0, ((int[][]) Phone.get("m_aBattle"))[1][0]);
      // 41 is a won battle and 40 a lost one.
      assertEquals(41, fight());
      Phone.waitFor(() -> Phone.i("m_nFuncState") == 0, 10000);
      assertEquals(20, Phone.i("m_nGameState"));
      // each battle counts its damage from zero
      for(int base = 1; base < 3; base++) {
         // There is one map action a day, so each attack starts on a new day.
         Phone.endDay();
         Phone.attack(bases.get(base));
         Phone.waitFor(() -> Phone.i("m_nFuncState") != 20, 3000);
         // The damage counts start from zero in every battle, not from the last battle's totals.
         assertArrayEquals(new int[5], Phone.a("m_anArmyStatus"));
         assertArrayEquals(new int[5], Phone.a("m_anEnemyStatus"));
         assertEquals(41, fight());
      }
      // the third base taken ends the game
      Phone.waitFor(() -> Phone.i("m_nGameState") == 1, 10000);
      // a new game's small army loses, passing its turns when it has no target
      Phone.newGame(0);
      Phone.attack(Phone.bases().get(0));
      assertEquals(40, fight());
      Phone.waitFor(() -> Phone.i("m_nGameState") == 1, 10000);
      // run() prints "run error" when a frame throws, so this proves no frame threw.
      assertTrue(!Phone.printed.toString().contains("run error"));
   }

   /** The type on the acting enemy's cell. */
   private static int enemy() {
      return ((int[][]) Phone.get("m_aBattle"))[Phone.i("m_nEnemyXPos")][Phone.i("m_nEnemyYPos")];
   }

   /**
    * Plays the player's side to the end of the battle: a unit that may attack hits an enemy,
    * one that may move walks right, down or up, and one boxed in passes its turn on its own cell.
    */
   private static int fight() {
      while(true) {
         // 21 means the unit may move, 23 means it aims, and 40 or more ends the battle.
         Phone.waitFor(() -> Phone.i("m_nFuncState") == 21 || Phone.i("m_nFuncState") == 23 || Phone.i("m_nFuncState") >= 40, 20000);
         if(Phone.i("m_nFuncState") >= 40) {
            return Phone.i("m_nFuncState");
         }
         int[][] board = (int[][]) Phone.get("m_aBattle");
         int x = Phone.i("m_anSelectXPos"), y = Phone.i("m_anSelectYPos");
         int toX = x, toY = y;
         if(Phone.i("m_nFuncState") == 21) {
            // Empty cells are negative. The unit tries right, then down, then up, and otherwise
            // stays put, which passes its turn.
            if(x < 4 && board[x + 1][y] < 0) {
               toX = x + 1;
            } else if(y < 4 && board[x][y + 1] < 0) {
               toY = y + 1;
            } else if(y > 0 && board[x][y - 1] < 0) {
               toY = y - 1;
            }
         }
         for(int cellX = 0; cellX < 5; cellX++) {
            for(int cellY = 0; cellY < 5; cellY++) {
               // Enemies are types 5 and up. Types 1 and 2 reach any cell, the others only cells
               // at distance 1. The last match in the scan wins, and with no match the turn passes
               // on the unit's own cell.
               if(Phone.i("m_nFuncState") == 23 && board[cellX][cellY] >= 5 && (board[x][y] == 1 || board[x][y] == 2 || Math.abs(cellX - x) + Math.abs(cellY - y) == 1)) {
                  toX = cellX;
                  toY = cellY;
               }
            }
         }
         // The board cursor wraps at 5. For example, from column 3 to column 1 takes (1 - 3 + 5) %
         // 5 = 2 Right presses.
         Phone.keys(Phone.RIGHT, (toX - Phone.i("m_nTmpX") + 5) % 5);
         Phone.keys(Phone.DOWN, (toY - Phone.i("m_nTmpY") + 5) % 5);
         Phone.key(Phone.SELECT);
      }
   }
}
