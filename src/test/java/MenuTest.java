/*
 * Drives the MIDlet's list and form screens through Phone. Each main-menu entry opens its screen
 * and back returns, and New game leads through mode and difficulty. The sound option and the high
 * score survive an exit and restart with file records. The left soft key in a fight opens a
 * continue menu, and the clock holds while it is shown.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

public class MenuTest
{
	static String title(Phone phone)
	{
		return ((Screen) phone.screen()).getTitle();
	}

	static String text(Phone phone)
	{
		// Every form item is cast to StringItem and the texts are joined with nothing between, so
		// a newline in a result comes from inside a text.
		Form form = (Form) phone.screen();
		StringBuilder all = new StringBuilder();
		for (int i = 0; i < form.size(); i++)
			all.append(((StringItem) form.get(i)).getText());
		return all.toString();
	}

	@Test
	public void eachMainMenuEntryOpensItsScreenAndBackReturns() throws Exception
	{
		Phone phone = Phone.toMainMenu();
		String[] titles = {"Game mode", "High score", "Sound", "Help", "About"};
		// Exit, entry 5, is left out because it ends the MIDlet.
		for (int i = 0; i < titles.length; i++)
		{
			phone.choose(i);
			assertEquals(titles[i], title(phone));
			phone.back();
			assertEquals("Menu", title(phone));
			assertEquals(6, ((List) phone.screen()).size());
		}
		phone.choose(3);
		assertTrue(text(phone).contains("combo"));
		phone.back();
		phone.choose(4);
		assertTrue(text(phone).length() > 0);
	}

	@Test
	public void newGameModesLeadThroughDifficultyToTheChooser() throws Exception
	{
		Phone phone = Phone.toMainMenu();
		phone.choose(0);
		phone.choose(0);
		assertEquals("Difficulty", title(phone));
		phone.back();
		assertEquals("Game mode", title(phone));
		phone.choose(1);
		assertEquals("Easy", ((List) phone.screen()).getString(0));
		phone.choose(2);
		GameScreen game = phone.game();
		// Mode entry 1 gives MODE_TWO, and the third difficulty gives difficulty 2.
		assertEquals(2, game.difficulty);
		assertEquals(GameScreen.MODE_TWO, game.gameMode);
		assertTrue(game.choosing);
	}

	@Test
	public void practiceOpensTheChooserAtOnce() throws Exception
	{
		Phone phone = Phone.toMainMenu();
		phone.choose(0);
		phone.choose(2);
		GameScreen game = phone.game();
		assertEquals(GameScreen.MODE_NONE, game.gameMode);
		phone.until("chooser", () -> game.choosing && game.running);
	}

	@Test
	public void noSavedRecordKeepsTheDefaults() throws Exception
	{
		Phone phone = Phone.toMainMenu();
		// A fresh start has sound on and a high score of 0.
		assertTrue(KungFu.optionFlags[0]);
		phone.choose(1);
		assertEquals("High score - 0", text(phone));
	}

	@Test
	public void soundOffIsKeptAndHighScoreReadBackAfterExitAndRestart() throws Exception
	{
		// Points user.home at a new empty directory, so the file-backed record store starts
		// without records from earlier runs.
		System.setProperty("user.home", java.nio.file.Files.createTempDirectory("home").toString());
		Phone phone = Phone.toMainMenu("--rms", "file");
		phone.choose(2);
		((List) phone.screen()).setSelectedIndex(0, false);
		phone.back();
		assertFalse(KungFu.optionFlags[0]);
		phone.midlet.score = 345;
		phone.midlet.level = 3;
		// Entry 5 exits. The next start reads back the sound flag, the score and fighter 3, which
		// shows as Mantis.
		phone.choose(5);
		Phone exited = phone;
		phone.until("the MIDlet ends", () -> org.microemu.MIDletBridge.getCurrentMIDlet() != exited.midlet);

		phone = Phone.toMainMenu("--rms", "file");
		assertFalse(KungFu.optionFlags[0]);
		phone.choose(1);
		assertEquals("Fighter - Mantis\nHigh score - 345", text(phone));
	}

	@Test
	public void pauseOpensTheContinueMenuWhoseScreensReturnToIt() throws Exception
	{
		Phone phone = FightTest.oneOnOne(0, 0);
		GameScreen game = phone.game();
		// -6 is the left soft key, released only after the menu shows.
		phone.display().keyPressed(-6);
		phone.until("continue menu", () -> phone.midlet.screenState == 5 && phone.screen() instanceof List);
		phone.display().keyReleased(-6);
		assertEquals("Continue", ((List) phone.screen()).getString(0));
		int clock = game.countdown;
		for (int i = 2; i <= 5; i++)
		{
			phone.choose(i);
			phone.back();
			// Each screen's back returns to the seven-entry continue menu, not the six-entry main
			// menu.
			assertEquals(7, ((List) phone.screen()).size());
		}
		phone.choose(1);
		phone.back();
		assertEquals(5, phone.midlet.screenState);
		Thread.sleep(300);
		// The clock stays still while the continue menu is shown.
		assertEquals(clock, game.countdown);
		phone.choose(0);
		assertSame(game, phone.screen());
		phone.until("the same fight goes on", () -> game.countdown < clock);
		assertTrue(game.countdown > 0 && game.fighting && game.player.hp > 0);

		// the phone pauses and resumes the MIDlet, as the emulator does when its window is iconified
		org.microemu.MIDletAccess phoneAccess = org.microemu.MIDletBridge.getMIDletAccess();
		phoneAccess.pauseApp();
		phoneAccess.startApp();
		assertSame(game, phone.screen());
		int resumed = game.countdown;
		phone.until("the fight goes on after the resume", () -> game.countdown < resumed);
	}
}
