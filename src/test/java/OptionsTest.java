/*
 * Saves, loads and leaves a game through the options menu, comparing the fields listed in SAVED.
 * Loading with no save shows a no-progress screen, state 25, that returns to the options menu on
 * its own. After a save, a day played and a board cell changed, loading from either the options
 * menu or the title menu restores every listed field.
 */
import java.util.Arrays;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

public class OptionsTest {
   /**
    * Fields compared across save and load, including m_aBattle, so a battle board left over from
    * play must come back too.
    */
   private static final String[] SAVED = {"m_nGold", "m_anArmySize", "m_anUnitAdd", "m_nFuncState_aMenuPos", "m_nYear", "m_nMonth",
         "m_nEvent_UpLvl", "m_nEvent_Action", "m_anSelectXPos", "m_anSelectYPos", "m_anVillageLevel", "m_anTechLevel", "m_anBuildLevel",
         "m_anMapShow", "m_aBattle"};

   @Test
   public void saveLoadReturnAndEndGame() {
      Phone.start();
      Phone.newGame(0);
      // no save yet
      Phone.key(Phone.SOFT_RIGHT);
      Phone.keys(Phone.DOWN, 2);
      Phone.key(Phone.SELECT);
      assertEquals(25, Phone.i("m_nGameState"));
      assertTrue(Phone.text(Phone.screen()).contains("\u6ca1\u6709\u8fdb\u5ea6"));
      Phone.waitFor(() -> Phone.i("m_nGameState") == 10, 5000);
      // back to the game
      Phone.keys(Phone.UP, 2);
      Phone.key(Phone.SELECT);
      assertEquals(20, Phone.i("m_nGameState"));
      // a battle board left from play is saved with the rest
      ((int[][]) Phone.get("m_aBattle"))[2][3] = 7;
      Phone.key(Phone.SOFT_RIGHT);
      Phone.key(Phone.DOWN);
      Phone.key(Phone.SELECT);
      assertEquals("\u4fdd\u5b58\u6210\u529f", Phone.get("m_strText"));
      Phone.key(Phone.SELECT);
      assertEquals(10, Phone.i("m_nGameState"));
      String saved = snapshot();
      // play on a day, then load
      Phone.key(Phone.UP);
      Phone.key(Phone.SELECT);
      Phone.key(Phone.SOFT_LEFT);
      Phone.key(Phone.SOFT_LEFT);
      Phone.key(Phone.SELECT);
      ((int[][]) Phone.get("m_aBattle"))[2][3] = -1;
      assertNotEquals(saved, snapshot());
      Phone.key(Phone.SOFT_RIGHT);
      Phone.keys(Phone.DOWN, 2);
      Phone.key(Phone.SELECT);
      assertEquals(20, Phone.i("m_nGameState"));
      assertEquals(saved, snapshot());
      // the title menu loads it too
      Phone.endGame();
      Phone.key(Phone.SELECT);
      Phone.key(Phone.DOWN);
      Phone.key(Phone.SELECT);
      assertEquals(20, Phone.i("m_nGameState"));
      assertEquals(saved, snapshot());
   }

   private static String snapshot() {
      StringBuilder all = new StringBuilder();
      for(String name : SAVED) {
         // Wrapping the value in a one-element array lets deepToString print ints, flat arrays and
         // the two-dimensional map and board by content.
         all.append(name).append('=').append(Arrays.deepToString(new Object[] {Phone.get(name)})).append(' ');
      }
      return all.toString();
   }
}
