/*
 * Checks start-up: Phone.started holds three items and the title text shows, one SELECT gives
 * state 2 at menu position 0, and DOWN moves to position 1.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StartTest {
   @Test
   public void logosThenTitleThenOneKeyOpensTheMainMenu() {
      Phone.start();
      assertEquals(3, Phone.started.size());
      assertTrue(Phone.text(Phone.screen()).contains("\u6309\u4efb\u610f\u952e\u7ee7\u7eed"));
      // Select on the title only opens the menu, it does not also pick 开始游戏
      Phone.key(Phone.SELECT);
      assertEquals(2, Phone.i("m_nGameState"));
      assertEquals(0, Phone.i("m_aMenuPos"));
      // Menu entries are joined by newlines in the screen text, so one contains check fixes their
      // order.
      assertTrue(Phone.text(Phone.screen()).contains("\u5f00\u59cb\u6e38\u620f\n\u8f7d\u5165\u8fdb\u5ea6\n\u97f3\u6548:\u5f00\u542f\n\u6e38\u620f\u5e2e\u52a9\n\u5ba2\u670d\u4fe1\u606f\n\u9000\u51fa\u6e38\u620f"));
      Phone.key(Phone.DOWN);
      assertEquals(1, Phone.i("m_aMenuPos"));
   }
}
