/*
 * Plays whole fights on the headless Phone. The helpers walk the menus to the fighter chooser,
 * skip the intro and end a round by zeroing a fighter's health, and the tests chain them to check
 * chooser movement, one-on-one and tournament matches, practice and sound. Every wait goes through
 * Phone.until, which polls the game's public fields every 5 ms for up to 20 seconds, so each step
 * must follow the one that makes its condition true.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.List;

import org.junit.Test;

public class FightTest
{
	/** Main menu, New game, a mode and difficulty, to the fighter chooser. */
	static GameScreen toChooser(Phone phone, int mode, int difficulty) throws Exception
	{
		// Entry 0 of the main menu is New game. Mode 2, practice, has no difficulty list, so a
		// difficulty is chosen only for modes 0 and 1.
		phone.choose(0);
		phone.choose(mode);
		if (mode < 2)
			phone.choose(difficulty);
		GameScreen game = phone.game();
		// Waits for both the chooser flag and the running loop before any key is sent.
		phone.until("chooser", () -> game.choosing && game.running);
		return game;
	}

	/** The intro shortened by a key, to the fight. */
	static void skipIntro(Phone phone, GameScreen game) throws Exception
	{
		// The key goes in only once the intro has counted past 20, and the wait then needs the
		// clock below 45, so the fight's clock is already running on return.
		phone.until("intro", () -> game.introTimer > 20);
		phone.key('5');
		phone.until("fight", () -> game.introTimer == 0 && game.fighting && game.countdown < 45);
	}

	/** One on one: the first fighter against the second one right of it, past the intro. */
	static Phone oneOnOne(int difficulty, int opponentMoves) throws Exception
	{
		Phone phone = Phone.toMainMenu();
		GameScreen game = toChooser(phone, 0, difficulty);
		// The first '5' picks index 0 and the cursor moves on to index 1, skipping the pick. Each
		// '6' moves right, and the second '5' picks the opponent.
		phone.key('5');
		for (int i = 0; i < opponentMoves; i++)
			phone.key('6');
		phone.key('5');
		skipIntro(phone, game);
		return phone;
	}

	/** The final blow: the fighter's health runs out and the round ends. */
	static void knockOut(Phone phone, GameScreen game, Fighter loser) throws Exception
	{
		phone.until("a fight", () -> game.roundTimer == 0 && game.introTimer == 0 && game.fighting);
		int rounds = game.leftWins + game.rightWins;
		// Zeroing hp leaves the round's end to the game. The wait needs a running round timer and
		// one more win, so it returns only after this blow is counted.
		loser.hp = 0;
		phone.until("round end", () -> game.roundTimer != 0 && game.leftWins + game.rightWins > rounds);
	}

	@Test
	public void chooserMovesAroundTheGridButNeverOntoTheFirstPick() throws Exception
	{
		Phone phone = Phone.toMainMenu();
		GameScreen game = toChooser(phone, 0, 1);
		// Keypad digits and the codes -1 to -4 (up, down, left, right) move over a grid four
		// fighters wide. From 0, '6' gives 1 and '8' then gives 5. '9' steps diagonally from 0 to
		// 5. '7' and '3' from 0 would leave the grid, so the cursor stays at 0.
		int[] keys = {'6', '8', '4', '2', '9', '1', -4, -2, -3, -1, '7', '3'};
		int[] after = {1, 5, 4, 0, 5, 0, 1, 5, 4, 0, 0, 0};
		for (int i = 0; i < keys.length; i++)
		{
			phone.key(keys[i]);
			assertEquals("after key " + keys[i], after[i], game.choiceIndex);
		}
		// '6' then '5' picks fighter 2, since currentLevel is the index plus one, and the cursor
		// jumps to 2. Left then reaches 0 and right returns to 2, passing over the picked index 1.
		phone.keys("65");
		assertEquals(2, game.currentLevel);
		assertEquals(2, game.choiceIndex);
		phone.keys("44");
		assertEquals(0, game.choiceIndex);
		phone.key('6');
		assertEquals(2, game.choiceIndex);
		phone.keys("844");
		assertEquals(4, game.choiceIndex);
		// -5 selects like '5'. From 2, '8' gives 6 and the two lefts give 4, so the opponent is
		// fighter 5.
		phone.key(-5);
		assertEquals(5, game.selectedLevel);
		phone.until("the intro", () -> !game.choosing);
		assertEquals("Crane vs Snake", game.levelNames[game.currentLevel - 1] + " " + phone.midlet.strings[29] + " "
				+ game.levelNames[game.selectedLevel - 1]);
		skipIntro(phone, game);
	}

	@Test
	public void oneOnOneKeysDriveTheFighterAndTwoRoundWinsEndTheMatch() throws Exception
	{
		Phone phone = oneOnOne(1, 0);
		GameScreen game = phone.game();
		Fighter me = game.player;
		Fighter cpu = game.cpu;
		int x = me.posX;
		phone.until("the fighter walks right", () -> {
			phone.key('6');
			return me.posX > x;
		});
		phone.until("the fighter jumps", () -> {
			phone.key('2');
			return me.jumpTimer != 0;
		});
		phone.until("the special sends the fighter in", () -> {
			phone.key('7');
			return me.attacking;
		});
		phone.until("the computer walks in", () -> cpu.posX < 100);
		int clock = game.countdown;
		phone.until("the clock runs", () -> game.countdown < clock);
		// At least 900 ms of wall clock must pass for one count, a little under a second to allow
		// for timer jitter.
		long start = System.currentTimeMillis();
		phone.until("a count of the clock", () -> game.countdown < clock - 1);
		assertTrue("a count of the clock lasts about a second", System.currentTimeMillis() - start >= 900);
		phone.until("hits on both sides", () -> {
			phone.keys("56");
			// A round may end while blows are traded, so any finished round also ends the wait.
			return me.hp < me.maxHp && cpu.hp < cpu.maxHp && game.hitCount > 0 || game.leftWins + game.rightWins > 0;
		});
		// Whatever the score when blows stop, the player reaches two wins. From 0-0, two knockouts
		// give 2-0. From 1-0, the last one does. From 0-1, the second levels at 1-1 and the last
		// makes 2-1.
		if (game.leftWins + game.rightWins == 0)
			knockOut(phone, game, cpu);
		if (game.rightWins == 1)
			knockOut(phone, game, cpu);
		knockOut(phone, game, cpu);
		assertEquals(2, game.leftWins);
		assertTrue(game.leftWonMatch);
		int score = game.score;
		phone.until("main menu", () -> phone.screen() instanceof List);
		assertTrue(score > 0);
		// Back at the menu, the MIDlet holds the match score and the player's fighter number, 1
		// here.
		assertEquals(score, phone.midlet.score);
		assertEquals(1, phone.midlet.level);
	}

	@Test
	public void tournamentScoresEachWonMatchAndEndsAfterSeven() throws Exception
	{
		Phone phone = Phone.toMainMenu();
		GameScreen game = toChooser(phone, 1, 2);
		phone.keys("665");
		assertEquals(3, game.currentLevel);
		// The tournament's opponents come in fighter order, skipping the player's own fighter 3.
		int[] opponents = {1, 2, 4, 5, 6, 7, 8};
		for (int match = 0; match < 7; match++)
		{
			skipIntro(phone, game);
			assertEquals(opponents[match], game.selectedLevel);
			assertEquals(match + 1, game.turnCount);
			for (int round = 0; round < 2; round++)
			{
				int before = game.score;
				knockOut(phone, game, game.cpu);
				// The expected gain is rebuilt from the counters the game keeps for the round just
				// won. The last match is not compared this way; only its saved total is checked.
				int gained = (game.hitCount * 5 + game.comboCount * 10 + game.secondsLeft * 2 + game.healthLeft / 2) * 3;
				phone.until("the score lines", () -> game.roundTimer < 20);
				if (match < 6)
					assertEquals(before + gained, game.score);
			}
		}
		assertTrue(game.showingVictory);
		phone.until("main menu", () -> phone.screen() instanceof List);
		assertEquals(game.score, phone.midlet.score);
		assertEquals(3, phone.midlet.level);
	}

	@Test
	public void lostTournamentMatchEndsIt() throws Exception
	{
		Phone phone = Phone.toMainMenu();
		GameScreen game = toChooser(phone, 1, 0);
		// Only the player's fighter is picked; the tournament supplies the opponent.
		phone.key('5');
		skipIntro(phone, game);
		knockOut(phone, game, game.player);
		knockOut(phone, game, game.player);
		assertTrue(game.rightWonMatch);
		phone.until("game over", () -> game.showingDefeat);
		phone.until("main menu", () -> phone.screen() instanceof List);
		// A lost tournament saves a score of 0.
		assertEquals(0, phone.midlet.score);
	}

	@Test
	public void practiceHasNoClockNorOpponentAndShowsCombos() throws Exception
	{
		Phone phone = Phone.toMainMenu();
		GameScreen game = toChooser(phone, 2, 0);
		phone.key('5');
		phone.until("practice", () -> !game.choosing && game.fighting);
		assertEquals(0, game.introTimer);
		phone.until("the loop runs", () -> game.tickTimer != 0);
		int clock = game.countdown;
		phone.keys("#*");
		phone.keys("665");
		assertTrue(game.comboActive);
		// A hundred steps right reach the end of the stage. Three more move neither the view nor
		// the fighter past the screen edge.
		for (int i = 0; i < 100; i++)
			phone.key('6');
		int edge = game.scrollX;
		phone.keys("666");
		assertEquals(edge, game.scrollX);
		assertTrue(game.player.posX + game.player.spriteWidth <= GameScreen.screenWidth);
		// In practice the clock never moves, no round ends and the game screen stays.
		assertEquals(clock, game.countdown);
		assertEquals(0, game.roundTimer);
		assertSame(game, phone.screen());
	}

	@Test
	public void soundSettingDecidesWhetherFightSoundsAreHandedToThePlayer() throws Exception
	{
		Phone phone = oneOnOne(1, 0);
		GameScreen game = phone.game();
		knockOut(phone, game, game.cpu);
		assertSame(SoundPlayer.soundData[1], tune(game));

		Phone quiet = Phone.toMainMenu();
		quiet.choose(2);
		((List) quiet.screen()).setSelectedIndex(0, false);
		quiet.back();
		GameScreen silent = toChooser(quiet, 0, 1);
		// '55' picks fighters 1 and 2, the same match as oneOnOne(1, 0).
		quiet.keys("55");
		skipIntro(quiet, silent);
		knockOut(quiet, silent, silent.cpu);
		// With sound off, the fight's sound is not handed to the player, so its tune differs.
		assertNotSame(SoundPlayer.soundData[1], tune(silent));
	}

	static byte[] tune(GameScreen game) throws Exception
	{
		// The Sound stub keeps its last tune in a public field, reached here through SoundPlayer's
		// private player field by reflection.
		java.lang.reflect.Field f = SoundPlayer.class.getDeclaredField("player");
		f.setAccessible(true);
		return ((com.nokia.mid.sound.Sound) f.get(game.sound)).tune;
	}
}
