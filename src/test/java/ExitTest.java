import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertTrue;

public class ExitTest {
   @Test
   public void exitEndsTheMidlet() {
      Phone.start();
      assertTrue(MIDletBridge.getCurrentMIDlet() instanceof HeroMIDlet);
      // Select opens the main menu; Up from its first entry reaches exit.
      Phone.key(Phone.SELECT);
      Phone.key(Phone.UP);
      Phone.key(Phone.SELECT);
      // The flag is set before the emulator lets the MIDlet go.
      assertTrue(HeroMIDlet.done);
      // startApp's wait ends in destroyApp, whose notifyDestroyed ends the MIDlet for the emulator
      Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() == null, 3000);
   }
}
