import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts KungFu as MicroEmulator starts it, with no window, and presses its keys as a player. */
public class Phone
{
	static boolean started;
	KungFu midlet;

	/** Starts the MIDlet and waits for the title splash to be shown. */
	static Phone start(String... options) throws Exception
	{
		String[] args = new String[options.length + 4];
		System.arraycopy(options, 0, args, 0, options.length);
		args[options.length] = "--appclassloader";
		args[options.length + 1] = "system";
		args[options.length + 2] = "--quiet";
		args[options.length + 3] = "KungFu";
		// a handset loads the classes afresh at each start: put back the statics the game changes
		if (started)
		{
			GameScreen.paused = false;
			KungFu.optionFlags = new boolean[] {true, true, true};
		}
		started = true;
		Headless.main(args);
		Phone phone = new Phone();
		phone.midlet = (KungFu) MIDletBridge.getCurrentMIDlet();
		phone.until("title splash", () -> phone.screen() != null);
		return phone;
	}

	/** Starts the game and skips the splash with a key, to the main menu. */
	static Phone toMainMenu(String... options) throws Exception
	{
		Phone phone = start(options);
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
		return (GameScreen) screen();
	}

	void key(int code) throws Exception
	{
		display().keyPressed(code);
		Thread.sleep(15);
		display().keyReleased(code);
		Thread.sleep(15);
	}

	void keys(String codes) throws Exception
	{
		for (char c : codes.toCharArray())
			key(c);
	}

	/** Picks an entry of the list on screen. */
	void choose(int index) throws Exception
	{
		List list = (List) screen();
		list.setSelectedIndex(index, true);
		display().commandAction(List.SELECT_COMMAND, list);
		until("the next screen", () -> screen() != list);
	}

	void back() throws Exception
	{
		java.lang.reflect.Field f = KungFu.class.getDeclaredField("backCommand");
		f.setAccessible(true);
		Displayable before = screen();
		display().commandAction((Command) f.get(midlet), before);
		until("the screen before", () -> screen() != before);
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
