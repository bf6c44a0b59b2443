/*
 * Opens the help and info pages from the main menu, state 2, and from the options menu, state 10,
 * reached after skipping into a game. Each page must return to its own menu with the cursor reset.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class HelpTest {
   @Test
   public void helpAndInfoOpenFromBothMenusAndReturnToThem() {
      Phone.start();
      Phone.key(Phone.SELECT);
      page(3, 3, 2);
      page(4, 4, 2);
      Phone.key(Phone.SELECT);
      Phone.key(Phone.SELECT);
      Phone.key(Phone.SOFT_RIGHT);
      Phone.key(Phone.SOFT_RIGHT);
      page(4, 3, 10);
      page(5, 4, 10);
   }

   /** Opens the menu entry, scrolls down and up, and goes back. */
   private static void page(int entry, int state, int menu) {
      Phone.keys(Phone.DOWN, entry);
      Phone.key(Phone.SELECT);
      assertEquals(state, Phone.i("m_nGameState"));
      assertTrue(Phone.text(Phone.screen()).contains(state == 3 ? "\u6e38\u620f\u7b80\u4ecb" : "v1.0"));
      Phone.keys(Phone.DOWN, 2);
      // only help scrolls
      assertEquals(state == 3 ? 2 : 0, Phone.i("m_nBottomDynamic"));
      Phone.key(Phone.UP);
      assertEquals(state == 3 ? 1 : 0, Phone.i("m_nBottomDynamic"));
      Phone.key(Phone.SOFT_RIGHT);
      assertEquals(menu, Phone.i("m_nGameState"));
      // The reset cursor is why the next page's Down count equals its entry number.
      assertEquals(0, Phone.i("m_aMenuPos"));
   }
}
