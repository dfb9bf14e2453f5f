import org.junit.Test;

public class FightTest
{
	/** Main menu, New game, One on one, a difficulty, the player's fighter and the opponent, past the intro. */
	static Phone oneOnOne(int difficulty, int opponentMoves) throws Exception
	{
		Phone phone = Phone.toMainMenu();
		phone.choose(0);
		phone.choose(0);
		phone.choose(difficulty);
		GameScreen game = phone.game();
		phone.until("chooser", () -> game.choosing && game.running);
		phone.key('5');
		for (int i = 0; i < opponentMoves; i++)
			phone.key('6');
		phone.key('5');
		phone.until("intro", () -> game.introTimer > 20);
		phone.key('5');
		phone.until("fight", () -> game.introTimer == 0 && game.loading && game.countdown < 45);
		return phone;
	}
}
