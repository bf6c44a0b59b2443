import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class IntroTest {
   @Test
   public void introScrollsEvenlyEndsInPlayAndSkippingLeavesNoScroll() {
      Phone.start();
      Phone.key(Phone.SELECT);
      Phone.key(Phone.SELECT);
      Phone.key(Phone.SELECT);
      assertEquals(6, Phone.i("m_nGameState"));
      // Each line takes one font height plus one pixel.
      int pitch = Phone.i("m_aSelectFontHeight") + 1;
      // every drawn line stands one pitch below the one before it, frame after frame
      for(int frame = 0; frame < 40; frame++) {
         List<String> lines = Phone.screen();
         for(int n = 1; n < lines.size(); n++) {
            // The pitch must hold between lines in every frame while the text scrolls.
            assertEquals(pitch, y(lines.get(n)) - y(lines.get(n - 1)));
         }
      }
      // left to run out, the intro opens the town as a game in play
      Phone.waitFor(() -> Phone.i("m_nGameState") == 20, 30000);
      // Entry 4 of the options menu is help (state 3).
      Phone.key(Phone.SOFT_RIGHT);
      Phone.keys(Phone.DOWN, 4);
      Phone.key(Phone.SELECT);
      assertEquals(3, Phone.i("m_nGameState"));
      Phone.key(Phone.SOFT_RIGHT);
      assertEquals(10, Phone.i("m_nGameState"));
      // a skipped intro leaves no scroll behind for the info page
      Phone.key(Phone.UP);
      Phone.key(Phone.SELECT);
      Phone.newGame(0);
      Phone.endGame();
      Phone.key(Phone.SELECT);
      Phone.keys(Phone.DOWN, 4);
      Phone.key(Phone.SELECT);
      assertEquals(4, Phone.i("m_nGameState"));
      // A scroll offset left over from the intro would shift the info page.
      assertEquals(0, Phone.i("m_nBottomDynamic"));
      assertTrue(Phone.text(Phone.screen()).contains("v1.0"));
   }

   /**
    * Reads the y out of a line of the form "x,y:text" made by Phone.screen.
    */
   private static int y(String line) {
      return Integer.parseInt(line.substring(line.indexOf(',') + 1, line.indexOf(':')));
   }
}
