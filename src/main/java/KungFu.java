/*
 * Runs as the MIDlet: startApp restores saved options, score and level from the record store,
 * loads the localized string table, creates the GameScreen canvas and starts a level. Each menu or
 * info form is rebuilt on every visit and held in menu or form. screenState records which one is
 * showing, so commandAction can route the next command, and fromMainMenu decides whether back
 * leads to the main menu or the continue menu. Text comes from fixed indexes into strings, and
 * syncRecord(false) writes the settings back before exit.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class KungFu extends MIDlet implements CommandListener
{      
	/**
	 * Set by the constructor so the static exitGame can reach the running MIDlet.
	 */
	private static KungFu 	instance 	= null;	// Singleton instance


	private GameScreen 		gameCanvas 	= null;
	private Command 		backCommand;
	/**
	 * Selects the branch in commandAction: 1 main menu, 3 sound list, 4 any info form, 5 continue
	 * menu, 8 level list, 9 mode list. The value 10 matches no case, so commands are ignored until
	 * a show method sets a new state.
	 */
	byte screenState;
		
	List 	menu = null;
	Form 	form = null;
	int 	selectedIndex;
	boolean fromMainMenu = true;
	
	boolean dirty = false;

	/**
	 * Shared with SoundPlayer, which plays only while element 0 is true; syncRecord saves and
	 * restores all three.
	 */
	public static boolean[] optionFlags = {true, true, true};
	
	int score = 0;
	int level = 1;
	
	int 	pendingValue = 0;

	int 	chosenMode;
	
	public String [] strings = new String [0];
	
	public KungFu()
	{
		instance = this;
	}
	
	//-----------------------------------------------------------------------------------------------------------------------

	public void startApp()
	{
		// A resume after pauseApp keeps the game as it is
		if (gameCanvas != null)
			return;
		// Init
		// Load localized strings
		syncRecord(true);
                
        // Strings must be loaded before anything below indexes strings, starting with the back
        // command label.
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/sr.ini"));
        loadStrings(in);
        try { in.close(); } catch (Exception e) { }
        in = null;
                
        backCommand = new Command(strings[0], Command.BACK, 1);

        // Start new canvas
		gameCanvas = new GameScreen();
		// Gives GameScreen a static link to this MIDlet before the first level starts.
		GameScreen.game = this;
		
		// Display game
        Display.getDisplay(this).setCurrent(gameCanvas);	

        gameCanvas.startLevel(true);	
	}
	
	//-----------------------------------------------------------------------------------------------------------------------

	public void commandAction(Command c, Displayable d)
	{
		switch (screenState)
		{
			// main menu
			
			case 1:
				// The index follows the order in which showMainMenu appends items; the last item
				// saves the record and exits.
				selectedIndex = menu.getSelectedIndex();
				switch (selectedIndex)
				{
					case 0:
						menu = null;
						showOptions();
						break;
					case 1:
						menu = null;
						showScore();
						break;
					case 2:
						menu = null;
						showSoundMenu();
						break;
					case 3:
						menu = null;
						showHelp();
						break;
					case 4:
						menu = null;
						showAbout();
						break;
					
					
						
					case 5:
						syncRecord(false);
						menu = null;
						Display.getDisplay(this).setCurrent(null);
						KungFu.exitGame();
						
						break;
				}
				break;
	
			// checkboxes menu
			
			case 3:
			{
				if (c == backCommand)
				{
					// The sound list has one item, so a single flag is enough, and only
					// optionFlags[0] changes here.
					boolean[] newValues = new boolean[1];
					// save states
					menu.getSelectedFlags(newValues);
					optionFlags[0] = newValues[0];
					
					// we want to return to previous menu
					menu = null;
					if (fromMainMenu)
						showMainMenu();
					else
						showContinueMenu();
				}
				break;
			}
			
			// information
			
			case 4:
				form = null;
				if (fromMainMenu)
					showMainMenu();
				else
					showContinueMenu();
				break;
			
			// continue menu
			
			case 5:
				// Same choices as the main menu, shifted by one, with item 0 resuming play:
				// pending input is cleared and the pause flag dropped before startGame.
				selectedIndex = menu.getSelectedIndex();
				switch (selectedIndex )
				{
					case 0:
						menu = null;
						gameCanvas.inputPending = false;
						Display.getDisplay(this).setCurrent(gameCanvas);
						GameScreen.paused = false;
						gameCanvas.startGame();
						System.gc();
						break;
					case 1:
						menu = null;
						showOptions();
						break;
					case 2:
						menu = null;
						showScore();
						break;
					case 3:
						menu = null;
						showSoundMenu();
						break;
					case 4:
						menu = null;
						showHelp();
						break;
					case 5:
						menu = null;
						showAbout();
						break;
						
					case 6:
						syncRecord(false);
						menu = null;
						
						Display.getDisplay(this).setCurrent(null);
						exitGame();
						break;
				}
				break;
			
			
			// game mode select
			case 9:
				if (c == backCommand)
				{
					if (fromMainMenu)
						showMainMenu();
					else
						showContinueMenu();
				}
				else
				{
					selectedIndex = menu.getSelectedIndex();
					
					// Items 0 and 1 store their mode in chosenMode and move on to the level list.
					// Item 2 starts at once in mode 0 without asking for a level.
					switch (selectedIndex )
					{
						
						case 0:
							gameCanvas.gameMode = 1;
							chosenMode =1;
							showLevelSelect();
							break;
							
						case 1:
							gameCanvas.gameMode = 2;
							chosenMode =2;
							showLevelSelect();
							break;
							
						case 2:
						{
							selectedIndex = menu.getSelectedIndex();
							menu = null;
							screenState = 10;
							Display.getDisplay(this).setCurrent(null);
								
							gameCanvas.gameOver = true;
							
							System.gc();
	
							Display.getDisplay(this).setCurrent(gameCanvas);
							gameCanvas.gameMode = 0;
							GameScreen.paused = false;
							gameCanvas.fighting = true;
							gameCanvas.startLevel(false);
									
							System.gc();
						}
							
					}
				}
				break;
				
			case 8:
				if (c == backCommand)
				{
					showOptions();
				}
				else
				{
					// The selected row index becomes the difficulty, and the mode saved in
					// chosenMode is applied, so this path depends on case 9 having run first.
					selectedIndex= menu.getSelectedIndex();
					menu = null;
					screenState=10;
					gameCanvas.gameOver = true;
					System.gc();
					Display.getDisplay(this).setCurrent(gameCanvas);
					gameCanvas.gameMode =chosenMode;
							GameScreen.paused = false;
							gameCanvas.fighting = true;
							gameCanvas.difficulty = selectedIndex;
							gameCanvas.startLevel( false );
					System.gc();
					
				}
				break;
		}
	}
	
	//-----------------------------------------------------------------------------------------------------------------------

	public void showScore()
	{	
		System.gc();
		form = new Form(strings[48]);
		
		// Only a positive score adds the level line; strings[level + 19] picks the level name,
		// e.g. strings[20] for level 1.
		if (score > 0)
		{
			String s = strings[53] + " - " + strings[level + 19] + "\n";
			form.append(s);
		}
		form.append(strings[48] + " - " + score);
		
		
		form.addCommand(backCommand);
		form.setCommandListener(this);
		screenState = 4;
		Display.getDisplay(this).setCurrent(form);
	}

	public void showMainMenu()
	{
		fromMainMenu = true;
		
		System.gc();
		// create new main menu
		menu = new List(strings[1], List.IMPLICIT);
		menu.append(strings[2], null);
		menu.append(strings[48], null);
		menu.append(strings[3], null);
		menu.append(strings[4], null);
		menu.append(strings[5], null);
		menu.append(strings[6], null);

		
		menu.setCommandListener(this);
		screenState = 1;
		Display.getDisplay(this).setCurrent(menu);
	}
	
	public void showOptions()
	{
		System.gc();
		// create new options menu
		menu = new List(strings[7], List.IMPLICIT);
		menu.append(strings[9],null);
		menu.append(strings[10] ,null);
		menu.append(strings[8],null);
		menu.setSelectedFlags(optionFlags);
		menu.addCommand(backCommand);
		menu.setCommandListener(this);
		screenState = 9;
		Display.getDisplay(this).setCurrent(menu);		
	}

	
	public void showLevelSelect()
	{
		System.gc();
		// create new level select menu
		menu = new List(strings[38], List.IMPLICIT);
		menu.append(strings[39],null);
		menu.append(strings[40] ,null);
		menu.append(strings[41],null);
		
		menu.setSelectedFlags(optionFlags);
		menu.addCommand(backCommand);
		menu.setCommandListener(this);
		screenState = 8;
		Display.getDisplay(this).setCurrent(menu);		
	}

	public void showContinueMenu()
	{
		fromMainMenu = false;
		
		System.gc();
		// create new continue menu
		menu = new List(strings[1], List.IMPLICIT);
		menu.append(strings[11], null);
		menu.append(strings[12], null);
		menu.append(strings[48], null);
		menu.append(strings[3], null);
		menu.append(strings[4], null);
		menu.append(strings[5], null);
		menu.append(strings[6], null);

		
		menu.setCommandListener(this);
		screenState = 5;
		Display.getDisplay(this).setCurrent(menu);
	}
	
	public void showSoundMenu()
	{
		System.gc();
		menu = new List(strings[13], List.MULTIPLE);
		menu.append(strings[14],null);
 		menu.setSelectedFlags(optionFlags);
		menu.addCommand(backCommand);
		menu.setCommandListener(this);
		screenState = 3;
		Display.getDisplay(this).setCurrent(menu);		
	}

	public void showHelp()
	{
		System.gc();
		form = new Form(strings[17]);
		form.append(GameScreen.debugText);
		form.append(strings[18]);
		

		form.addCommand(backCommand);
		form.setCommandListener(this);
		screenState = 4;
		Display.getDisplay(this).setCurrent(form);
	}

	public void showAbout()
	{
		System.gc();
		form = new Form(strings[5]);
		form.append(strings[19]);
		form.addCommand(backCommand);
		form.setCommandListener(this);
		screenState = 4;
		Display.getDisplay(this).setCurrent(form);
	}	
		
	//-----------------------------------------------------------------------------------------------------------------------

	public void pauseApp()
	{
	}

	//-----------------------------------------------------------------------------------------------------------------------

	public void destroyApp(boolean unconditional)
	{
		gameCanvas = null;
	}	
	
	//-----------------------------------------------------------------------------------------------------------------------

	public static void exitGame() 
	{
		// destroyApp drops the canvas before the platform is told the MIDlet has finished.
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null;
	}

	//--------------------------------------------------------------------------------------------------

	
	private void syncRecord(boolean read)
	{
		RecordStore recordStore = null;
		try 
		{
			// Opens the store, creating it if needed. A record holds 6 bytes: three option flags
			// as 0 or 1, the score low byte first, then the level.
			recordStore = RecordStore.openRecordStore("KungFu", true);
			if (read)
			{
				// What record index should we use?
				int index = recordStore.getNumRecords(); 
				// The last record id is taken to equal the record count, so ids are expected to
				// run from 1 with none deleted. An empty store keeps the field defaults.
				if (index != 0)
				{
					byte[] byteBuffer = new byte[ 3 + 3 ];
					recordStore.getRecord(index, byteBuffer, 0);
					
					optionFlags[0] = byteBuffer[0] == 1;
					optionFlags[1] = byteBuffer[1] == 1;
					optionFlags[2] = byteBuffer[2] == 1;
					
					// For example, bytes 0x2C and 0x01 give 300.
					score = (0xFF & byteBuffer[3]) | ((0xFF & byteBuffer[4]) << 8);
					level = byteBuffer[5];
					// Any stored level outside 1 to 8 falls back to 1.
					if (level < 1 || level > 8)
						level = 1;
				}
			}
			else
			{
				byte[] byteBuffer = new byte[ 3 + 3 ];
				
				byteBuffer[0] = (byte) (optionFlags[0] ? 1 : 0);
				byteBuffer[1] = (byte) (optionFlags[1] ? 1 : 0);
				byteBuffer[2] = (byte) (optionFlags[2] ? 1 : 0);
				
				byteBuffer[3] = (byte) (score & 0xFF);
				// Only the low 16 bits of the score are kept, so 70000 reads back as 4464.
				byteBuffer[4] = (byte) (score >> 8);
				
				byteBuffer[5] = (byte) (level);
								
				// Once record 1 exists it is overwritten; otherwise a new record is added, and the
				// read path picks it up as the last one.
				if (recordStore.getNumRecords() == 1)
				{
					recordStore.setRecord(1, byteBuffer, 0, 3 + 3);
				}
				else
				{
					recordStore.addRecord(byteBuffer, 0, 3 + 3);
				}
			}
			recordStore.closeRecordStore();
			
		} 
		catch (Exception ex) 
		{
		}

	}	

	public void loadStrings(DataInputStream in)
	{
		try
		{
			// A missing locale becomes the empty string, so it cannot start with any non-empty
			// tag.
			String lang = System.getProperty("microedition.locale");
			if (lang == null)
				lang = "";
			
			
			// The file starts with a count of language headers. Each header is a UTF tag plus an
			// int giving the absolute offset of that language's block.
			final int count = in.readInt();
			String stringsLang;
			int size;
			int n= 0;
			int bytes = 4;
			do
			{
				stringsLang = in.readUTF();
				size = in.readInt();
				// bytes tracks the stream position: 4 for the count, then for each header 4 for
				// the int, 2 for the UTF length and one per tag character. For example, it is 12
				// after one header with tag en. The code then skips size minus bytes to reach the
				// block, and if no tag is a prefix of the locale, the last header read is used.
				bytes+=4+stringsLang.length() + 2;
				
				// look for our language 
			} while ((++n < count) && ! lang.startsWith(stringsLang));

			// Skip unwanted Languages
			in.readFully(new byte[size - bytes]);
			int newStrings = in.readInt(); // how many strings in this file
			int loc = in.readInt(); // the highest string index
			
			// The array grows to the highest index plus one and keeps earlier entries; a smaller
			// index leaves it unchanged.
			if  (loc > strings.length - 1)
			{
				String [] oldStrings = strings;
				
				strings = new String [loc + 1];
				System.arraycopy(oldStrings, 0, strings, 0, oldStrings.length );
			}
			
			// Each entry is an index followed by its UTF string, so strings may come in any order,
			// and unfilled slots stay null.
			for (int i = 0; i < newStrings; i++)
			{
				loc = in.readInt();
				strings[loc] = in.readUTF();
			}
		}
		catch (Exception e)
		{
		}
		
	 
	}

}
