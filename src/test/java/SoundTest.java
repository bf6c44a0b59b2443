/*
 * Drives the game with key presses and checks that the sound flag m_bMidiOn and the Player in
 * m_Mid follow the main menu, the canvas being hidden and shown again, and the options menu. Game
 * fields are read by name through Phone.get and Phone.i, and each wait uses Phone.waitFor with a
 * 3000 limit.
 */
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

public class SoundTest {
   @Test
   public void soundTogglesFromBothMenusAndStopsWhenHidden() {
      Phone.start();
      // Select on the title opens the main menu, and music must be playing before the toggle is
      // tried.
      Phone.key(Phone.SELECT);
      Phone.waitFor(() -> player().getState() == Player.STARTED, 3000);
      // Two moves down reach the third entry; selecting it must clear the flag, change the label
      // and stop the player.
      Phone.keys(Phone.DOWN, 2);
      Phone.key(Phone.SELECT);
      assertFalse((Boolean) Phone.get("m_bMidiOn"));
      assertTrue(Phone.text(Phone.screen()).contains("\u97f3\u6548:\u5173\u95ed"));
      assertTrue(player().getState() != Player.STARTED);
      // Selecting the same entry again sets the flag, and playback must start once more.
      Phone.key(Phone.SELECT);
      assertTrue((Boolean) Phone.get("m_bMidiOn"));
      Phone.waitFor(() -> player().getState() == Player.STARTED, 3000);
      // an interruption hides the canvas: its player is stopped and closed, and a new one plays
      // on return
      Player before = player();
      // Showing another Displayable hides the canvas; the test waits for HeroMIDlet.ready before
      // switching back.
      HeroMIDlet.display.setCurrent(new Form("call"));
      Phone.waitFor(() -> HeroMIDlet.ready, 3000);
      HeroMIDlet.display.setCurrent(Phone.canvas);
      Phone.waitFor(() -> player() != null && player().getState() == Player.STARTED, 3000);
      // The old player must be a different object and left CLOSED.
      assertNotSame(before, player());
      assertEquals(Player.CLOSED, before.getState());
      // the options menu toggles it too
      Phone.key(Phone.UP);
      Phone.key(Phone.UP);
      Phone.key(Phone.SELECT);
      Phone.key(Phone.SELECT);
      Phone.key(Phone.SOFT_RIGHT);
      Phone.waitFor(() -> Phone.i("m_nGameState") == 20, 3000);
      // From state 20, three moves down reach the options entry that clears the flag, after which
      // the game is in state 10.
      Phone.key(Phone.SOFT_RIGHT);
      Phone.keys(Phone.DOWN, 3);
      Phone.key(Phone.SELECT);
      assertFalse((Boolean) Phone.get("m_bMidiOn"));
      assertEquals(10, Phone.i("m_nGameState"));
   }

   /**
    * Reads the current Player from m_Mid; it can be null right after the canvas returns, so the
    * wait there checks for null.
    */
   private static Player player() {
      return (Player) Phone.get("m_Mid");
   }
}
