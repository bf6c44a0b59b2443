import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class NewGameTest {
   @Test
   public void eachDifficultyStartsWithItsGold() {
      Phone.start();
      // Each difficulty sets its own gold: 0 gives 20000, 1 gives 10000 and 2 gives 7000.
      Phone.newGame(2);
      assertEquals(7000, Phone.i("m_nGold"));
      assertEquals(1, Phone.i("m_nYear"));
      assertEquals(1, Phone.i("m_nMonth"));
      // the cursor starts on 容易 again, and that is what a plain Select picks
      Phone.endGame();
      Phone.newGame(0);
      assertEquals(20000, Phone.i("m_nGold"));
      Phone.endGame();
      Phone.newGame(1);
      assertEquals(10000, Phone.i("m_nGold"));
   }
}
