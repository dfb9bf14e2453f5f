import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts KungFu as MicroEmulator starts it, with no window, and presses its keys as a player. */
public class Phone
{
	KungFu midlet;

	/** Starts the MIDlet and waits for the title splash to be shown. */
	static Phone start() throws Exception
	{
		Headless.main(new String[] {"--appclassloader", "system", "KungFu"});
		Phone phone = new Phone();
		phone.midlet = (KungFu) MIDletBridge.getCurrentMIDlet();
		phone.until("title splash", () -> phone.screen() != null);
		return phone;
	}

	/** Starts the game and skips the splash with a key, to the main menu. */
	static Phone toMainMenu() throws Exception
	{
		Phone phone = start();
		phone.until("splash", () -> GameScreen.splashTimer > 0);
		phone.key('5');
		phone.until("main menu", () -> phone.screen() instanceof List && phone.midlet.screenState == 1);
		return phone;
	}

	DisplayAccess display()
	{
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	Displayable screen()
	{
		return display().getCurrent();
	}

	GameScreen game()
	{
		return (GameScreen) MIDletBridge.getMIDletAccess().getDisplayAccess().getDisplay().getCurrent();
	}

	void key(int code) throws Exception
	{
		display().keyPressed(code);
		Thread.sleep(40);
		display().keyReleased(code);
		Thread.sleep(40);
	}

	void keys(String codes) throws Exception
	{
		for (char c : codes.toCharArray())
			key(c);
	}

	/** Picks an entry of the list on screen. */
	void choose(int index)
	{
		List list = (List) screen();
		list.setSelectedIndex(index, true);
		display().commandAction(List.SELECT_COMMAND, list);
	}

	void back() throws Exception
	{
		java.lang.reflect.Field f = KungFu.class.getDeclaredField("backCommand");
		f.setAccessible(true);
		display().commandAction((Command) f.get(midlet), screen());
	}

	interface Check
	{
		boolean holds() throws Exception;
	}

	void until(String what, Check check) throws Exception
	{
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(5))
			if (check.holds())
				return;
		throw new AssertionError("never reached: " + what);
	}
}
