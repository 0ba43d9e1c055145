import static org.junit.Assert.*;

import org.junit.Test;

/** A world of its own, where no player has hired a unit yet. */
public class EmptyWorldTest extends MidletCase {

  @Test
  public void unitRatingWithoutUnitsShowsNoRanks() throws Exception {
    Driver.newPlayer();
    Driver.key(Driver.LEFT_SOFT);
    Driver.keys("88888" + "5" + "5"); // "Рейтинг", "Рейтинг юнитов"
    assertNull(Driver.popup());
    assertTrue(Driver.current() instanceof RatingPage);
    Driver.paintScreen();
    Driver.key(Driver.RIGHT_SOFT);
    Driver.logout();
  }
}
