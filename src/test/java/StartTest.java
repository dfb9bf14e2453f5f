/*
 * Starts the MIDlet, skips the splash with a key and checks the main menu's title and its six
 * entries, in order.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.List;

import org.junit.Test;

public class StartTest
{
	@Test
	public void splashThenMainMenuWithItsEntries() throws Exception
	{
		Phone phone = Phone.toMainMenu();
		List menu = (List) phone.screen();
		assertEquals("Menu", menu.getTitle());
		String[] entries = {"New game", "High score", "Sound", "Help", "About", "Exit"};
		assertEquals(entries.length, menu.size());
		for (int i = 0; i < entries.length; i++)
			assertEquals(entries[i], menu.getString(i));
	}
}
