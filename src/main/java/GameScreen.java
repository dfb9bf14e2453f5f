/*
 * Runs a two-fighter game on a Nokia full-screen canvas. A thread started by startLevel or
 * startGame loops over several states, one per pass: it counts down a title splash, handles the
 * fighter chooser, plays a pre-fight intro, runs fight ticks, or steps through the round-end
 * tally, and it repaints after each step. Key presses arrive on the event thread as numeric codes
 * in a three-slot queue. processInput turns them, or a matched three-key combo and its macro, into
 * fighter actions in a four-slot queue, and the loop applies those one per tick. The computer
 * fighter is driven by counters (attackTimer, pauseTimer, spawnTimer, counter) that chooseCpuMove,
 * autoAttack and the loop pass between them, while paint chooses a screen from the same flags and
 * also adds the bonus points during the tally.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * keyPressed runs on the event thread and the game loop runs on its own thread, and both touch
 * actionQueue and pendingActions. That is why the methods that change those arrays are
 * synchronized.
 */
public class GameScreen extends FullCanvas implements Runnable
{
	/**
	 * Running score. The four counters after it feed the round-end bonus: paint adds hits×5,
	 * combos×10, seconds×2 and health/2, each multiplied by the difficulty multiplier.
	 */
	int score;
	int hitCount;
	int comboCount;
	int secondsLeft;
	int healthLeft;
	/**
	 * comboCount grows only in processInput, once comboTimer has run out while comboFlag is set
	 * and either comboActive is set or character 8's hit is active.
	 */
	boolean comboFlag = false;
	boolean comboActive = false;
	/**
	 * X positions taken by finishRound before the fighters are reset, so the round-end animation
	 * draws each fighter where it stood.
	 */
	int playerEndX;
	int cpuEndX;
	/**
	 * Incremented by each nextRound. In mode 2 the ladder ends after a won match once this exceeds
	 * 6.
	 */
	int turnCount = 0;
	int comboTimer = 0;
	/**
	 * Set by a forward jump (code 5). The loop turns it into a low kick once jumpTimer goes
	 * negative while the player is still in the jump state.
	 */
	boolean pendingSpecial = false;
	boolean jumpBack = false;
	
	public boolean running = false;
	public String[] levelNames = new String[8];
	public boolean knockedOut = false;
	public static final int MODE_NONE = 0;
	public static final int MODE_ONE = 1;
	public static final int MODE_TWO = 2;
	/**
	 * The code treats 0 as having no computer fighter (every cpu step is skipped), 1 as one match
	 * against a picked opponent, and 2 as a run through opponents 1 to 8 with scoring.
	 */
	public int gameMode = 1;
	public int introTimer = 0;
	/**
	 * 1-based index of the player's fighter. It chooses the "c" resource, the pattern row, the
	 * combo table and the health bar, and it stays -1 until the first pick in the chooser.
	 */
	public byte currentLevel = -1;
	/**
	 * 1-based index of the opposing fighter, used the same way for the cpu side. In mode 2 it is
	 * advanced by one per won match and skips currentLevel.
	 */
	public byte selectedLevel = -1;
	/**
	 * The match flags are set in finishRound when a side reaches two round wins, and leftWonRound
	 * records who took the latest round.
	 */
	public boolean leftWonMatch;
	public boolean rightWonMatch;
	public boolean leftWonRound;
	public byte leftWins;
	public byte rightWins;
	public byte scrollX;
	public byte scrollY;
	public byte boardX;
	public byte boardY;
	/**
	 * Nonzero while the round-end sequence plays. finishRound loads roundDuration and the loop
	 * takes one off per 100 ms pass, so paint's tally steps land on 45, 40, 35, 30 and 25, and
	 * below 20 the between-rounds scene shows.
	 */
	public int roundTimer;
	public int roundDuration = 50;
	/**
	 * On-screen clock, starting at 45. The fight loop lowers it by one each time tickTimer runs
	 * out, which is once every speed+1 ticks.
	 */
	public byte countdown;
	public byte tickTimer;
	public int difficulty;
	int animCounter = 0;
	int animFrame = 0;
	boolean showingVictory = false;
	boolean showingDefeat = false;
	static final int PIECE_COUNT = 3;
	/**
	 * Reload value for tickTimer, so one clock second lasts 11 fight ticks of at least 100 ms
	 * each.
	 */
	public byte speed = 10;
	/**
	 * Once chooseCpuMove's picking loop leaves this true, later calls skip the loop. resetGame,
	 * nextRound and finishRound clear it again.
	 */
	public boolean moveChosen;
	public boolean gameOver;
	public static int screenWidth = 176;
	public static int screenHeight = 208;
	/**
	 * counter must reach exactly this many player attack actions (tickCombo calls) before the cpu
	 * gets attackTimer 0 and may act again.
	 */
	public byte comboDelay = 5;
	public byte counter;
	public byte bombDelay = 16;
	public int spawnTimer;
	public int minChain = 3;
	public byte stepInterval = 10;
	public byte stepCount;
	public byte moveCount;
	/**
	 * With value 1, moveDelay alternates between 1 and 0, so chooseCpuMove runs on every second
	 * fight tick.
	 */
	private static byte moveInterval = 1;
	/**
	 * Loaded into pauseTimer after the cpu defends. The loop counts it down, then stands the cpu
	 * up and sets canAct.
	 */
	public byte stepDelay = 25;
	public byte pauseTimer;
	public byte cooldown;
	public byte chainLimit = 5;
	/**
	 * Percent chance, checked through randomInt(100), that the cpu answers a player attack when
	 * autoAttack runs.
	 */
	public byte defendChance = 80;
	/**
	 * A fresh attackTimer is baseDelay + 1 + randomInt(randomDelay), which with 5 and 5 gives 6 to
	 * 10.
	 */
	public byte baseDelay = 5;
	public byte randomDelay = 5;
	public byte attackTimer;
	public byte restTimer;
	public byte chosenMove;
	public int pieceIndex;
	public byte moveDelay;
	public boolean actionReady;
	public boolean canAct;
	/**
	 * Set by keyPressed and cleared by keyReleased and by each loop state that consumes it.
	 */
	boolean inputPending;
	public static boolean debugMode = false;
	public static String debugText = "";
	/**
	 * Raw code of the last key pressed. startLevel and nextRound set it to 100, and the splash
	 * state treats 100 as no key pressed yet.
	 */
	int lastKey;
	/**
	 * Key codes from keyToCode, oldest first, with 0 marking an empty slot; unmapped keys enter as
	 * -1, which counts as occupied.
	 */
	int[] actionQueue = { 0, 0, 0 };
	/**
	 * Fighter actions waiting for processAction, oldest first, with -1 marking an empty slot.
	 */
	int[] pendingActions = { -1, -1, -1, -1 };
	public static DirectGraphics directGraphics;
	public static Graphics screenGraphics;
	public static KungFu game = null;
	public boolean fighting;
	public static boolean paused;
	public static boolean unusedFlag;
	public Fighter player = null;
	public Fighter cpu = null;
	private Random random;

	public static boolean loaded = false;
	public boolean spawnReady = true;
	public byte blinkTimer;
	public byte blinkPeriod = 6;
	public Sprite splash;
	public static byte splashTimer;
	public static byte splashDuration = 120;
	private int stepCounter = 0;
	private int flipState = 0;
	/**
	 * Slot 0 steps through the cpu's pattern row and slot 1 through the player's. Both advance
	 * every second draw call.
	 */
	private int[] moveIndexes = { 0, 0 };
	/**
	 * One row per fighter (row = index - 1) of body frames played by drawFightersStatic. Each row
	 * opens with 0,1,0,1.
	 */
	int[][] movePatternsA = {
	{0,1,0,1
		,13,7,14},
	{0,1,0,1,
		11,10,9,8,7,6,1,3,13
	},
	{0,1,0,1,0,5,6,0,9,8,2,0
	},
	{0,1,0,1,0,4,6 ,9 ,7,0
	},
	{0,1,0,1,
		13
	,3,14,2,4,5,6
	},
	{0,1,0,1,
	 5,6,7,8	
	},
	{0,1,0,1,
	 1,3,4,1,3,4,5,7
	},
	{0,1,0,1,
		  2,9,6,7, 10,11,2,}
	};
	
	/**
	 * Frame rows with the same layout as movePatternsA, played by drawFightersAnimated during
	 * round-end and match-end scenes.
	 */
	int[][] movePatternsB = {{15,16,15,16,15,16,13,7,14},
	{15,14,15,14,15,14,11,10,9,8,7,6,1,3,13},
	{13,14,13,14,13,14,0,5,6,0,9,8,2,0
	},
	{13,14,13,14,13,14,0,4,6 ,9 ,7,0
	},
	{15,16,15,16,15,16,13
	,3,14,2,4,5,6
	},
	{11,12,11,12,11,12,5,6,7,8	
	},
	{10,11,10,11,10,11,
	 1,3,4,1,3,4,5,7
	},
	{13,14,13,14,13,14,
	  2,9,6,7, 10,11,2}
	};

	
	/**
	 * Tally step that drawMultiplierInfo highlights, advanced by paint. 0 shows only the score
	 * line.
	 */
	int selectedAction = 0;
	public Backdrop background;
	public static Sprite logoImage = new Sprite("logo", 1);
	static Sprite frameOverlay = new Sprite("l", 1);
	Sprite leftMarker;
	Sprite rightMarker;
	/**
	 * Health bar sprites "l1" to "l8", picked per fighter index - 1 as leftMarker and rightMarker.
	 */
	static Sprite[] healthBars;
	static ScoreDisplay timerSprite = new ScoreDisplay(0);
	public boolean finished;
	SoundPlayer sound = new SoundPlayer();
	
	
	/**
	 * These values are both the codes keyToCode returns, handled in processInput, and the tally
	 * steps kept in selectedAction.
	 */
	final int ROW_ONE = 1;
	final int ROW_TWO = 2;
	final int ROW_THREE = 3;
	final int ROW_FOUR = 4;
	final int ROW_FIVE = 5;
	final int ROW_SIX = 6;
	final int ROW_SEVEN = 7;
	final int ROW_EIGHT = 8;
	
	
	// per character: three key codes followed by a macro index
	byte[][][] combos;
	/**
	 * Each row lists actions pushed in order when a combo matches. The row length also becomes
	 * comboTimer.
	 */
	byte[][] macros;
	/**
	 * Fight ticks since the last key press. At 10 the input queue is cleared, so a combo must be
	 * keyed within that gap.
	 */
	int idleTicks = 0;
	/**
	 * Set while a macro is playing so the loop feeds its actions at a slower pace, and cleared
	 * once comboTimer is 0 and actionReady is set.
	 */
	boolean waitingAction = false;
	
	/**
	 * Recomputed by checkCollisions on every fight frame: touching compares both blockBoxes,
	 * playerHits the player's hurtBoxes against the cpu's, and cpuHits the other way round.
	 */
	public boolean touching;
	public boolean playerHits;
	public boolean cpuHits;
	static Sprite[] chooserTiles = new Sprite[8];
	static Sprite chooserCursor = new Sprite("cq",	5);
	public boolean choosing;
	public byte choiceIndex = 0;
	public byte[][] hitBoxes = {
			{24, 32},
			{24, 24},
			{24, 24},
			{24, 24},
			{24, 24},
			{24, 24},
			{24, 24},
			{24, 24}};
	
	
	/**
	 * Loads eight chooser portraits ("i1" to "i8") and eight health bars ("l1" to "l8") once, when
	 * the class loads.
	 */
	static
	{
		for (int i = 0; i < 8; i++)
		{
			chooserTiles[i] = new Sprite("i" + (i + 1), 1);
		}
		
		healthBars = new Sprite[8];
		for (int i = 0; i < 8; i++)
		{
			healthBars[i] = new Sprite("l" + (i + 1), 1);
		}
	}
	
	
	/**
	 * chooserPhase toggles between 1 and 2 every fourth drawLevelChooser call to animate the
	 * cursor.
	 */
	int chooserFrame = 0;
	int chooserPhase = 1;
	
	
	/**
	 * Top-left of each portrait in the chooser. Slots 0 to 3 form the top row and 4 to 7 the
	 * bottom row.
	 */
	static int[][] chooserTilePositions =
	{
		{22, 70},
		{56, 77},
		{93, 73},
		{130,76},
		{19, 118},
		{58, 122},
		{95, 124},
		{131,119}
	};
	
	/**
	 * Cursor positions per slot, at y 76 for the top row and y 123 for the bottom row.
	 */
	static int[][] chooserPositions = 
			{
		{19,  76},
		{55,  76},
		{92,  76},
		{128, 76},
		{19,  123},
		{55,  123},
		{92,  123},
		{128, 123}
			};
	/**
	 * Called for each player attack that processAction handles. Only the call that brings counter
	 * to exactly comboDelay (5 after a reset in chooseCpuMove) re-enables the cpu with attackTimer
	 * 0.
	 */
	public void tickCombo()
	{
		counter++;
		if (counter == comboDelay)
		{
			attackTimer = 0;
			canAct = true;
		}
	}
	/**
	 * Runs after the player's attack action is accepted. It moves the player's history on and,
	 * when the block boxes touch, lets the cpu answer at once through autoAttack.
	 */
	public void checkMoves()
	{
		actionReady = false;
		inputPending = false;
		// advanceHistory is shown only as a call on Fighter, so what it changes is not asserted
		// here.
		player.advanceHistory();
		if (touching)
		{
			autoAttack();
		}
	}

	/**
	 * Same defence table as autoAttack, but gated on the cpu being idle (standing, crouching,
	 * blocking or crouch-punching) and having no pending action, not on contact or attackTimer.
	 */
	public void autoAttackNoTimer()
	{
		if (gameMode == 0)
		{
			canAct = false;
			finished = false;
			return;
		}
		if (cpu.pendingAction == 0 && canAct
				&& (cpu.actionState == Fighter.standState
				|| cpu.actionState == Fighter.crouchState
				|| cpu.actionState == Fighter.blockState
				|| cpu.actionState == Fighter.crouchPunchState))
		{
			finished = false;
			// With defendChance 80, randomInt(100) gives 0 to 99, so values 0 to 79 pass, which is
			// 80 in 100.
			if (randomInt(100) < defendChance)
			{
				// finished records that the player was mid-jump when the cpu reacted.
				if (player.jumpTimer != 0)
				{
					finished = true;
				}
				
				// Each player attack gets a fixed answer unless cpu.tryCombo() returns true: light
				// punches get a crouch, heavy moves a block, and kicks a crouch punch. After
				// answering, the cpu waits stepDelay ticks with canAct off.
				if (player.actionState == Fighter.punchState
						|| player.actionState == Fighter.lowPunchState)
				{
					if (!cpu.tryCombo())
					{
						cpu.setAction(Fighter.crouchState);
						canAct = false;
						pauseTimer = stepDelay;
					}
				}
				else if (player.actionState == Fighter.heavyPunchState
						|| player.actionState == Fighter.heavyKickState)
				{
					if (!cpu.tryCombo())
					{
						cpu.setAction(Fighter.blockState);
						canAct = false;
						pauseTimer = stepDelay;
					}
				}
				else if (player.actionState == Fighter.kickState
						|| player.actionState == Fighter.lowKickState)
				{
					if (!cpu.tryCombo())
					{
						cpu.setAction(Fighter.crouchPunchState);
						canAct = false;
						pauseTimer = stepDelay;
					}
				}
			}
		}
	}
	
	/**
	 * Called from checkMoves right after the player's attack lands in state. The cpu may answer
	 * only while touching, with nothing pending, in its wait phase (attackTimer > 0) and with
	 * canAct set.
	 */
	public void autoAttack()
	{
		actionReady = false;
		inputPending = false;
		if (gameMode == 0)
		{
			finished = false;
			canAct = false;
			return;
		}
		if (touching && cpu.pendingAction == 0 && attackTimer > 0 && canAct)
		{
			finished = false;
			if (randomInt(100) < defendChance)
			{
				if (player.jumpTimer != 0)
				{
					finished = true;
				}
				
				if (player.actionState == Fighter.punchState
						|| player.actionState == Fighter.lowPunchState)
				{
					if (!cpu.tryCombo())
					{
						cpu.setAction(Fighter.crouchState);
						canAct = false;
						pauseTimer = stepDelay;
					}
				}
				else if (player.actionState == Fighter.heavyPunchState
						|| player.actionState == Fighter.heavyKickState)
				{
					if (!cpu.tryCombo())
					{
						cpu.setAction(Fighter.blockState);
						canAct = false;
						pauseTimer = stepDelay;
					}
				}
				else if (player.actionState == Fighter.kickState
						|| player.actionState == Fighter.lowKickState)
				{
					if (!cpu.tryCombo())
					{
						cpu.setAction(Fighter.crouchPunchState);
						canAct = false;
						pauseTimer = stepDelay;
					}
				}
			}
		}
	}

	/**
	 * Makes the player block automatically while moving away from the opponent: walkBack when
	 * facing right or walkForward when facing left, which is the key-code-1 direction. A block is
	 * forced for any cpu heavy move when cpuHits or isHitting() holds; for other cpu moves, only
	 * when player.isHitting() is true.
	 */
	public void forceDefend()
	{
		if (gameMode != 0 && (cpuHits || player.isHitting())
				&& ((player.actionState == Fighter.walkBackState && player.faceRight)
				|| (player.actionState == Fighter.walkForwardState && !player.faceRight)))
		{
			if (cpu.actionState == Fighter.heavyPunchState || cpu.actionState == Fighter.heavyKickState)
			{
				player.setAction(Fighter.blockState);
				canAct = false;
				// The five-tick cooldown stops the loop from accepting the retreat key again until
				// it runs out.
				cooldown = 5;
				return;
			}
			if (player.isHitting())
			{
				player.setAction(Fighter.blockState);
				canAct = false;
				cooldown = 5;
			}
		}
	}

	/**
	 * Two phases switch on attackTimer. Above 0 the cpu waits, counting down and sometimes
	 * flagging a block; at 0 or below it attacks. While canAct is off, only a positive timer is
	 * counted down.
	 */
	public void chooseCpuMove()
	{
		if (gameMode == 0)
		{
			return;
		}
		if (!canAct)
		{
			if (attackTimer > 0)
			{
				attackTimer--;
			}
			return;
		}
		if (attackTimer <= 0)
		{
			pauseTimer = 0;
			cpu.blocking = false;
			cpu.attacking = true;
			// Ends the attack phase at random: with chainLimit 5 the threshold is -6 +
			// randomInt(5), from -6 to -2. For example, attackTimer -4 against a threshold of -3
			// reloads a 6-to-10 tick wait.
			if (attackTimer < -1 - chainLimit + randomInt(chainLimit))
			{
				attackTimer = (byte) (baseDelay + 1 + randomInt(randomDelay));
				spawnReady = true;
				cpu.attacking = false;
			}
			boolean found = false;
			// pick random moves until one the fighter has
			while (!moveChosen)
			{
				// 4 + randomInt(7) gives move indexes 4 to 10. A move is used only if
				// cpu.hasAction marks it, and it is applied only if it also appears in
				// cpu.hitActions.
				chosenMove = (byte)(4 + randomInt(7));
				if ( cpu.hasAction[chosenMove])
				{
					moveChosen = true;
					// When the picked move is a hit action, the cpu performs it, canAct drops
					// until tickCombo re-enables it, and counter restarts at 0. When it is not,
					// moveChosen stays true and the call ends with no action.
					for (int j = 0; j < cpu.hitActions.length; j++)
					{
						if (chosenMove == cpu.hitActions[j])
						{
							cpu.attacking = false;
							moveChosen = false;
							cpu.setAction(chosenMove);
							canAct = false;
							counter = 0;
							found = true;
							break;
						}
					}
					if (found)
					{
						return;
					}
				}
			}
			return;
		}
		// Wait phase: moveCount reaches stepInterval (10) once every ten calls, then the cpu is
		// flagged to block for this call and stepCount gets a random 0 to 19.
		cpu.attacking = false;
		moveCount++;
		if (moveCount == stepInterval)
		{
			spawnReady = true;
			stepCount = (byte)randomInt(20);
			moveCount = 0;
		}
		if (spawnReady)
		{
			cpu.blocking = true;
			spawnReady = false;
		}
		// Counting down here is what eventually brings the cpu back into its attack phase.
		attackTimer--;
	}
	/**
	 * Plays movePatternsB for both fighters at their round-end x positions, lifted by
	 * heightOffset. Depending on leftWonRound and knockedOut, the losing side shows its KO sprite
	 * or a two-frame body loop using flipState (frame 0 or 1). Any exception, such as a fighter
	 * index still at -1, is swallowed so that paint carries on.
	 */
	private void drawFightersAnimated(int heightOffset)
	{
		try
		{
		// Both pattern positions and flipState advance on every second call.
		stepCounter++;
		if (stepCounter > 1)
		{
			moveIndexes[0]++;
			moveIndexes[1]++;
			stepCounter = 0;
			flipState = flipState == 1 ? 0 : 1;
		}
		
		// Indexes wrap to 0 independently, because pattern rows differ in length: 9 frames for
		// fighter 1 and 15 for fighter 2.
		if (moveIndexes[0] >= movePatternsB[selectedLevel - 1].length)
		{
			moveIndexes[0] = 0;
		}
		
		if (moveIndexes[1] >= movePatternsB[currentLevel - 1].length)
		{
			moveIndexes[1] = 0;
		}
		cpu.body.setFlipMode(1);
		player.body.setFlipMode(0);
		
		cpu.body.setFrame(movePatternsB[selectedLevel - 1][moveIndexes[0]]);
		player.body.setFrame(movePatternsB[currentLevel - 1][moveIndexes[1]]);
		
		player.body.setPosition(playerEndX,
				screenHeight - player.body.frameHeight - 4 - heightOffset);
		
		player.koSprite.setPosition(player.koSprite.x, screenHeight - 4 - 28 - heightOffset);
		cpu.koSprite.setPosition(cpu.koSprite.x, screenHeight - 4 - 28 - heightOffset);
		
		cpu.body.setPosition(cpuEndX,
		 screenHeight - cpu.body.frameHeight - 4 - heightOffset);
		

		if (leftWonRound)
		{
		player.body.setVisible(true);
		if (knockedOut)
		{
			cpu.koSprite.setVisible(true);
			cpu.body.setVisible(false);
		}
		else
		{
			cpu.body.setFrame(flipState);
			
			cpu.body.setVisible(true);
			cpu.koSprite.setVisible(false);
		}
		}
		else
		{
		cpu.body.setVisible(true);
		if (knockedOut)
		{
			player.koSprite.setVisible(true);
			player.body.setVisible(false);
		}
		else
		{
			player.koSprite.setVisible(false);
			player.body.setFrame(flipState);
		player.body.setVisible(true);
		}
		}
		}
		catch (Exception e) {
		}
	}
	
	
	/**
	 * Plays movePatternsA with the player 10 px from the left edge and the cpu 10 px from the
	 * right edge, both on the same baseline, 4 px above the bottom minus heightOffset.
	 */
	private void drawFightersStatic(int heightOffset)
	{
		try
		{
		stepCounter++;
		if (stepCounter > 1)
		{
			moveIndexes[0]++;
			moveIndexes[1]++;
			stepCounter = 0;
		}
		
		if (moveIndexes[0] >= movePatternsA[selectedLevel - 1].length)
		{
			moveIndexes[0] = 0;
		}
		
		if (moveIndexes[1] >= movePatternsA[currentLevel - 1].length)
		{
			moveIndexes[1] = 0;
		}
		cpu.body.setFlipMode(1);
		player.body.setFlipMode(0);
		
		cpu.body.setFrame(movePatternsA[selectedLevel - 1][moveIndexes[0]]);
		player.body.setFrame(movePatternsA[currentLevel - 1][moveIndexes[1]]);
		
		cpu.body.setFlipMode(1);
		cpu.body.setVisible(true);
		player.body.setVisible(true);
		
		player.body.setPosition(10,
				screenHeight - player.body.frameHeight - 4 - heightOffset);
		
		cpu.body.setPosition(screenWidth - 10 - cpu.body.frameWidth,
				screenHeight - cpu.body.frameHeight - 4 - heightOffset);
		}
		
		catch (Exception e) {
		}
	}
	/**
	 * serviceRepaints blocks until paint has run, so each loop pass draws exactly the state it
	 * just updated.
	 */
	public void repaintNow()
	{
		repaint();
		serviceRepaints();
		}
	
	/**
	 * Draws the text in black at four offsets (0,0), (2,0), (2,2) and (0,2), then in colour at
	 * (1,1). This gives a 1-pixel outline around the coloured text.
	 */
	public void drawOutlinedText(Graphics g, String text, int textX, int textY, int anchor, int color, boolean drawBg)
	{
		if (drawBg)
		{
			g.setColor(0);
			g.drawString(text, textX, textY, anchor);
			g.drawString(text, textX + 2, textY, anchor);
			g.drawString(text, textX + 2, textY  + 2, anchor);
			g.drawString(text, textX, textY  + 2, anchor);
		}
		g.setColor(color);
		g.drawString(text, textX + 1, textY  + 1, anchor);
	}
	
	/**
	 * highlightState 1 to 4 picks which bonus line appears (hits×5, combos×10, seconds×2,
	 * health/2, each times mult), with the running score 18 px below. For example, 6 hits at mult
	 * 2 shows "6x10=60".
	 */
	public void drawMultiplierInfo(Graphics g, int posY, int highlightState, int mult)
	{
		if (highlightState == 1)
		{
		drawOutlinedText(
		g, game.strings[49] + hitCount + "x" + (5 * mult) + "=" + (hitCount * 5 * mult),
		3, posY,
		g.LEFT | g.TOP, 0xffff00, true);
		}
		else if (highlightState == 2)
		{
		drawOutlinedText(
		g, game.strings[50] + comboCount + "x" + (10 * mult) + "=" + (comboCount * 10 * mult),
		3, posY,
		g.LEFT | g.TOP, 0xffff00, true);
		}
		else if (highlightState == 3)
		{
			drawOutlinedText(
			g, game.strings[51] + secondsLeft + "x" + (2 * mult) + "=" + (secondsLeft * 2 * mult),
			3, posY,
			g.LEFT | g.TOP, 0xffff00, true);
		}
		else if (highlightState == 4)
		{
			drawOutlinedText(
			g, game.strings[52] + (healthLeft / 2) + "x" + mult + "=" + (healthLeft / 2 * mult),
			3, posY,
			g.LEFT | g.TOP, 0xffff00, true);
		}
	
		drawOutlinedText(g, game.strings[47] + score, 3, posY + 18, g.LEFT | g.TOP, 0xffff00, true);

	}
	
	/**
	 * Draws exactly one screen per call, in this order: blank when not running or paused, victory,
	 * defeat, splash, intro, chooser, round-end tally, fight, and finally match over. The tally
	 * screens also change score, so points are added as paint runs.
	 */
	public void paint(Graphics g)
	{
		// Difficulty 1 doubles and 2 triples every bonus; any other value keeps 1.
		int multiplier = 1;
		if (difficulty == 1)
		{
		multiplier = 2;
		}
		else if (difficulty == 2)
		{
			multiplier = 3;
		}
	g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE));
	// directGraphics and screenGraphics are refreshed on every paint, so code reading these
	// statics sees the latest Graphics.
	directGraphics = DirectUtils.getDirectGraphics(g);
	screenGraphics = g;
	int blinkColor = 0xffff00;
		try
		{
			if (!running || paused)
			{
			g.setColor(0, 0, 0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			return;
			}
			
			if (showingVictory)
			{
				background.setOffset(0, 0);
				background.draw(g);
				drawFightersStatic(0);
				player.body.setVisible(true);
				player.body.setPosition((screenWidth >> 1) - (player.body.frameWidth >> 1), player.body.y);
				player.body.draw(g);
				drawOutlinedText(g, game.strings[42], screenWidth >> 1, 50, g.HCENTER | g.TOP, 0xffff00, true);
				drawOutlinedText(g, game.strings[43], screenWidth >> 1, 70, g.HCENTER | g.TOP, 0xffff00, true);	
				if (gameMode == 2)
				{
					drawMultiplierInfo(g, 70, 0, multiplier);
				}
				return;
			}
			else if (showingDefeat)
			{
				background.setOffset(0, 0);
				background.draw(g);
				drawFightersAnimated(0);
				player.body.setPosition((screenWidth >> 1) - (player.body.frameWidth >> 1), player.body.y);
				player.koSprite.setPosition((screenWidth >> 1) - (player.body.frameWidth >> 1), player.koSprite.y);
				player.body.draw(g);
				player.koSprite.draw(g);
				drawOutlinedText(g, game.strings[44], screenWidth >> 1, 50, g.HCENTER | g.TOP, 0xffff00, true);
				drawOutlinedText(g, game.strings[45], screenWidth >> 1, 70, g.HCENTER | g.TOP, 0xffff00, true);
				if (gameMode == 2)
				{
							drawMultiplierInfo(g, 70, 0, multiplier);
							}
				return;
			}
			if (splashTimer > 0)
			{
				if (splash != null)
					splash.draw(g);
				return;
			}
			// Intro screen: after drawing, the fighters' bodies are hidden again so the next
			// screen starts with them invisible.
			if (introTimer > 0)
			{
				drawFightersStatic(0);
				background.draw(g);
				player.body.draw(g);
				cpu.body.draw(g);
				if (gameMode == 2)
				{
				drawOutlinedText(g, game.strings[28] +" " + turnCount, screenWidth >> 1, 50, g.HCENTER | g.TOP, 0xFFFF00, true);
				}
				
				drawOutlinedText(g, levelNames[currentLevel - 1] + " " + game.strings[29] + " " +  levelNames[selectedLevel - 1], screenWidth >> 1, 70, g.HCENTER | g.TOP, 0xffff00, true);
				player.body.setVisible(false);
				cpu.body.setVisible(false);
				return;
			}
			
			// blinkTimer 1 to 5 draws yellow and 6 to 12 green, then 13 resets it, giving a
			// 12-paint blink cycle with blinkPeriod 6.
			blinkTimer++;
			if (blinkTimer < blinkPeriod)
			{
				// yellow
				blinkColor = 0xffff00;
			}
			else
			{
				blinkColor = 0xff00;
				if (blinkTimer > (blinkPeriod << 1))
				{
					blinkTimer = 0;
				}
			}
			
			// Before the first pick, currentLevel is -1, which selects prompt 30; after it, prompt
			// 31 asks for the second pick.
			if (choosing)
			{
			drawLevelChooser(g);
			drawOutlinedText(g, levelNames[choiceIndex], (screenWidth >> 1) - 1, screenHeight - 20, g.HCENTER | g.BOTTOM, 0xffff00, false);
			if (currentLevel < 0)
			{
				drawOutlinedText(g, game.strings[30], (screenWidth >> 1) - 1, 50, g.HCENTER | g.TOP, 0xffff00, false);
			}
			else
			{
				drawOutlinedText(g, game.strings[31], (screenWidth >> 1) - 1, 50, g.HCENTER | g.TOP, 0xffff00, false);
			}
			return;
			}
			
			// Round-end sequence: fighters are drawn 32 px higher, above the logo strip. Below
			// roundTimer 20 they use the static patterns, from 20 upward the animated ones.
			if (roundTimer != 0 && fighting)
			{
				logoImage.setPosition(0, 176);
				logoImage.draw(g);
				background.setActive(true);
				background.draw(g);
				
				if (roundTimer < 20)
				{
				drawFightersStatic(32);
				}
				else
				{
				drawFightersAnimated(32);
				}
				
				
				cpu.body.draw(g);
				player.body.draw(g);
				
				cpu.koSprite.draw(g);
				player.koSprite.draw(g);
				
				cpu.body.setVisible(false);
				cpu.koSprite.setVisible(false);
				
				player.body.setVisible(false);
				player.koSprite.setVisible(false);
				

				if (roundTimer < 20)
				{
					scrollX = 0;
					scrollY = 0;
					
					background.setOffset(boardX, boardY);
					
					drawOutlinedText(g, game.strings[32], screenWidth >> 1, 50, g.HCENTER | g.TOP, blinkColor, true);
				}
				else
				{
				background.setOffset(boardX, boardY);
				
					
				// Tally steps are keyed to roundTimer values: 45 shows the hits line; 40, 35 and
				// 30 add hits, combos and seconds and move the highlight on; 25 adds health and
				// zeroes all four counters. The != guards stop a repeated paint at the same value
				// from adding twice, and at 25 a repeat adds 0 because the counters are already
				// cleared.
				if (leftWonRound)
				{

				if (roundTimer == 45)
				{
				selectedAction = ROW_ONE;
				}
				else if (roundTimer == 40 && selectedAction != ROW_TWO)
				{
					score += hitCount * 5 * multiplier;
					selectedAction = ROW_TWO;
				}
				else if (roundTimer == 35 && selectedAction != ROW_THREE)
				{
					
					score += comboCount * 10 * multiplier;
					selectedAction = ROW_THREE;
				}
				else if (roundTimer == 30 && selectedAction != ROW_FOUR)
				{
					score += secondsLeft * 2 * multiplier;
					selectedAction = ROW_FOUR;
				}
				else if (roundTimer == 25)
				{
					score += (healthLeft / 2) * multiplier;
					selectedAction = 0;
					comboFlag = false;
					hitCount = 0;
					comboCount = 0;
					secondsLeft = 0;
					healthLeft = 0;
				}
				
			if (gameMode == 2)
			{
				drawMultiplierInfo(g, 70, selectedAction, multiplier);
			}
			drawOutlinedText(g, game.strings[33], screenWidth >> 1, 50, g.HCENTER | g.TOP, blinkColor, true);
					}
				else
				{
			if (gameMode == 2)
			{
				drawMultiplierInfo(g, 70, selectedAction, multiplier);
				}
				drawOutlinedText(g, game.strings[34], screenWidth >> 1, 50, g.HCENTER | g.TOP, blinkColor, true);
			}
				}
				System.gc();
				return;
			}
			// Fight screen: drawFrame also runs the collision checks. With an opponent, both
			// health bars are drawn; without one, a notice shows while a combo plays.
			if (fighting)
			{
				logoImage.setPosition(0, 176);
				logoImage.draw(g);
				drawFrame(g);

				if (gameMode != 0)
				{
					int leftMarkerWidth = 74;
					int rightMarkerWidth = 0;
			
					// Bars are 74 px at full health. For example, 50 of 100 hp gives 37 px, so the
					// left bar starts at 78 - 37 = 41, growing leftward from x 78, while the right
					// bar always starts at x 97.
					leftMarkerWidth = (leftMarkerWidth * player.hp) / player.maxHp;
					if (gameMode != 0)
					{
						rightMarkerWidth = (74 * cpu.hp) / cpu.maxHp;
					}
			
			leftMarker.setPosition(78 - leftMarkerWidth, 3);
			leftMarker.frameWidth = leftMarkerWidth;
			leftMarker.draw(g);
			
			rightMarker.setPosition(97, 3);
			rightMarker.frameWidth = rightMarkerWidth;
			rightMarker.draw(g);
				}
				else if (comboTimer > 0 || waitingAction || (currentLevel == 8 && player.hitActive))
				{
					drawOutlinedText(g, game.strings[46], screenWidth >> 1, 10, (g.HCENTER | g.TOP), 0xffff00, true);
					}
			}
			else
			{
				// Match-over screen. It repeats the tally only when the player won in mode 2
				// against an opponent below 8.
				logoImage.setPosition(0, 176);
				logoImage.draw(g);
				
				background.setActive(true);
				background.draw(g);
				if (leftWonMatch || rightWonMatch)
				{
					drawFightersAnimated(32);
				}
				if (gameMode != 0)
				{
				cpu.body.draw(g);
				cpu.koSprite.draw(g);
				}
				player.body.draw(g);
				player.koSprite.draw(g);
				if (gameMode != 0)
				{
				cpu.body.setVisible(false);
				}
				player.body.setVisible(false);
				
				if (leftWonMatch)
				{
					if (gameMode == 2 && selectedLevel < 8)
					{

								if (roundTimer == 45)
								{
								selectedAction = ROW_ONE;
								}
								else if (roundTimer == 40 && selectedAction != ROW_TWO)
								{
									score += hitCount * 5 * multiplier;
									selectedAction = ROW_TWO;
								}
								else if (roundTimer == 35 && selectedAction != ROW_THREE)
								{
									
									score += comboCount * 10 * multiplier;
									selectedAction = ROW_THREE;
								}
								else if (roundTimer == 30 && selectedAction != ROW_FOUR)
								{
									score += secondsLeft * 2 * multiplier;
									selectedAction = ROW_FOUR;
								}
								else if (roundTimer == 25)
								{
									score += (healthLeft / 2) * multiplier;
									selectedAction = 0;
									comboFlag = false;
									hitCount = 0;
									comboCount = 0;
									secondsLeft = 0;
									healthLeft = 0;
								}
					if (gameMode == 2)
					{
					drawMultiplierInfo(g, 70, selectedAction, multiplier);
					}
					drawOutlinedText(g, game.strings[35], screenWidth >> 1, 50, g.HCENTER | g.TOP, blinkColor, true);
					}
					else
					{
					if (gameMode == 2)
					{
							drawMultiplierInfo(g, 70, 0, multiplier);
							}
						drawOutlinedText(g, game.strings[36], screenWidth >> 1, 50, g.HCENTER | g.TOP, blinkColor, true);
					}
				}
				if (rightWonMatch)
				{
					drawOutlinedText(g, game.strings[37], screenWidth >> 1, 50, g.HCENTER | g.TOP, blinkColor, true);
				}
			}
		}
		catch (Exception e) {
			System.out.println("PAINT ERROR " + e);
		}
	}

	/**
	 * Returns 0 to bound-1 for any bound above 0. For example, nextInt -17 with bound 7 gives -17
	 * % 7 = -3, and the absolute value is 3.
	 */
	public int randomInt(int bound)
	{
	return Math.abs(random.nextInt() % bound);
	}

	 /**
	  * Creates both fighters and points Fighter.game at this screen before loadResources reads the
	  * combo tables. random is created last, so randomInt must not be called during construction.
	  */
	 public GameScreen()
	{
		background = new Backdrop();
		cpu = new Fighter();
	player = new Fighter();
	Fighter.game = this;
	
	loadResources();
	
	logoImage.setPosition(0, 176);
	System.gc();
	timerSprite.splitDigits(countdown);
	random = new Random();
		}
	
	 /**
	  * Clears scores and frees both fighters, then starts play for gameMode. Mode 2 hands off to
	  * nextRound with opponent 1 (or 2 when the player chose 1), mode 0 loads backdrop "b2" and no
	  * opponent, and mode 1 loads the chosen opponent and a 500-tick intro.
	  */
	 public void resetGame()
		{
			comboFlag = false;
			score = 0;
			hitCount = 0;
			comboCount = 0;
			secondsLeft = 0;
			healthLeft = 0;
			turnCount = 0;
			showingVictory = false;
			showingDefeat = false;
			
			try
			{
				running = false;
			System.gc();
			knockedOut = false;
			player.release();
			cpu.release();

			System.gc();
			if (gameMode == 2)
			{
				selectedLevel = 1;
				if (selectedLevel == currentLevel)
				{
					selectedLevel++;
				}
				nextRound();
				
				return;
			}
			System.gc();
			if (gameMode == 0)
			{
				background.load("b2");
				background.setOffset(boardX, boardY);
			}
			System.gc();
			if (gameMode == 1)
			{
				cpu.init(screenWidth, screenHeight - 32 - Fighter.groundOffset, false, "c" + selectedLevel, selectedLevel);
			}
			// Fighters start at x 0 and x screenWidth, 32 px plus Fighter.groundOffset above the
			// bottom of the screen.
			player.init(0, screenHeight - 32 - Fighter.groundOffset, true, "c" + currentLevel, currentLevel);
			System.gc();
			Fighter.game = this;
			cpu.opponent = player;
			player.opponent = cpu;
			System.gc();
			blinkTimer = blinkPeriod;
			roundTimer = 0;
			countdown = 45;
			System.gc();
			leftMarker = healthBars[currentLevel - 1];
			rightMarker = healthBars[selectedLevel - 1];
			System.gc();

			moveChosen = false;
			// (256 - 176) >> 1 = 40, so the board starts at x offset -40.
			boardX = (byte) -((256 - screenWidth) >> 1);
			boardY = 0;
			scrollX = 0;
			scrollY = 0;
			if (gameMode == 1)
			{
				introTimer = 500;
			}
			else
			{
				introTimer = 0;
			}
			
			gameOver = false;

			counter = 0;
			pauseTimer = 0;
			moveCount = 0;

			spawnTimer = 0;
			attackTimer = baseDelay;
			canAct = true;

			// Both action histories are zeroed so earlier input cannot carry into the new match;
			// the cpu's is left alone when there is no opponent.
			for (int i = 0; i < Fighter.historySize; i++)
			{
				player.actionHistory[i] = 0;
				if (gameMode != 0)
				{
				cpu.actionHistory[i] = 0;
				}
			}
			
			running = true;
			inputPending = false;
		}
				catch (Exception e)
				{
					System.out.println("Init ERROR " + e);
				}
			// running is set again after the try, so it is true even when setup threw.
			running = true;
			
		if (debugMode)
		{
		debugText += " : ";
			paused = true;
		game.showMainMenu();
		}
		}

	/**
	 * Starts the next opponent in a ladder. It resets the round wins, reloads only the cpu fighter
	 * from selectedLevel, moves an already loaded player back to x 0 and loads backdrop "c". The
	 * caller must already have set selectedLevel.
	 */
	public void nextRound()
	{
		showingVictory = false;
		showingDefeat = false;
		turnCount++;
		leftWins = 0;
		rightWins = 0;
		leftWonMatch = false;
		rightWonMatch = false;
		
		inputPending = true;
		lastKey = 100;
		fighting = true;
		
		background.reset();
		System.gc();
		background.reset();

		cpu.release();
		
		System.gc();
		Fighter.game = this;
		System.gc();
		cpu.init(screenWidth, screenHeight - 32 - Fighter.groundOffset, false, "c" + selectedLevel, selectedLevel);
		System.gc();
		if (!player.loaded)
		{
		player.init(0, screenHeight - 32 - Fighter.groundOffset, true, "c" + currentLevel, currentLevel);
		}
		else
		{
			// A loaded player keeps its data; it is placed a further 56 px up from the init
			// baseline.
			player.posY = screenHeight - 32 - Fighter.groundOffset - 56;
			player.posX = 0;
		}
		System.gc();
		background.load("c");
		System.gc();
		
	cpu.opponent = player;
	player.opponent = cpu;
	blinkTimer = blinkPeriod;
	roundTimer = 0;
	countdown = 45;
	System.gc();
	leftMarker = healthBars[currentLevel - 1];
	rightMarker = healthBars[selectedLevel - 1];
	
	
	System.gc();

	moveChosen = false;
	boardX = (byte) -((256 - screenWidth) >> 1);
	boardY = 0;
	scrollX = 0;
	scrollY = 0;
	
	gameOver = false;

	counter = 0;
	pauseTimer = 0;
	moveCount = 0;

	spawnTimer = 0;
	attackTimer = baseDelay;
	canAct = true;

	for (int i = 0; i < Fighter.historySize; i++)
	{
		player.actionHistory[i] = 0;
		cpu.actionHistory[i] = 0;
	}
	inputPending = false;
	introTimer = 500;
	running = true;
	
	}

	/**
	 * When all three slots are full the oldest code is dropped. For example, [3,4,6] plus 1
	 * becomes [4,6,1].
	 */
	synchronized void addToQueue(int action)
	{
		// fill the first empty slot
		for (int i = 0; i < actionQueue.length; i++)
		{
			if (actionQueue[i] == 0)
			{
				actionQueue[i] = action;
				return;
			}
		}
		// shift queue
		for (int i = 0; i < actionQueue.length - 1; i++)
		{
			actionQueue[i] = actionQueue[i + 1];
		}
		// set last item
		actionQueue[actionQueue.length - 1] = action;
	}

	/**
	 * Returns the oldest code and shifts the rest forward. On an empty queue it returns 0.
	 */
	synchronized int popQueue()
	{
		int retval = actionQueue[0];
		for (int i = 0; i < actionQueue.length - 1; i++)
		{
			actionQueue[i] = actionQueue[i + 1];
		}
		// clear last item
		actionQueue[actionQueue.length - 1] = 0;
		return retval;
	}

	/**
	 * Slots fill from the front and shift left on removal, so the index of the first 0 is the
	 * number of codes queued.
	 */
	int queueCount()
	{
		for (int i = 0; i < actionQueue.length; i++)
		{
			if (actionQueue[i] == 0)
			{
				return i;
			}
		}
		return actionQueue.length;
	}

	synchronized void clearQueue()
	{
		for (int i = 0; i < actionQueue.length; i++)
		{
			actionQueue[i] = 0;
		}
}

	/**
	 * Codes 1, 2, 4 and 5 depend on facing. Code 1 is always the side number key away from the
	 * opponent and 2 the key towards it; keys 1 and 3 give 4 and 5 the same way. Unlisted keys
	 * give -1.
	 */
	int keyToCode(int key)
	{
		int code = -1;
		switch (key)
		{
			case Canvas.KEY_NUM2:
				code = ROW_THREE;
				break;
			case Canvas.KEY_NUM8:
				code = ROW_SEVEN;
				break;
			case Canvas.KEY_NUM1:
				code = player.faceRight ? 4 : 5;
				break;
			case Canvas.KEY_NUM3:
				code = player.faceRight ? 5 : 4;
				break;
			case Canvas.KEY_NUM5:
				code = ROW_SIX;
				break;
			case Canvas.KEY_NUM6:
				code = player.faceRight ? 2 : 1;
				break;
			case Canvas.KEY_NUM4:
				code = player.faceRight ? 1 : 2;
				break;
			case Canvas.KEY_NUM7:
				code = 8;
				break;
		}
		return code;
	}

	/**
	 * Reads the "cmb" resource once at construction. Any exception while reading is caught and not
	 * reported.
	 */
	void loadResources()
	{
	try
	{
		InputStream is = getClass().getResourceAsStream("cmb");
		// macros: count, then for each its length and action bytes
		macros = new byte[is.read()][];
		for (int m = 0; m < macros.length; m++)
		{
			macros[m] = new byte[is.read()];
		for (int b = 0; b < macros[m].length; b++)
		{
			// Each stored macro action is the byte read plus 4.
			macros[m][b] = (byte)(is.read() + 4);
		}
		}
		// combos for each of the 8 characters: macro index, then three key codes
		combos = new byte[8][][];
		for (int combo = 0; combo < 8; combo++)
		{
			// Each entry is stored with the three key codes in slots 0 to 2 and the macro index in
			// slot 3.
			combos[combo] = new byte[is.read()][4];
		for (int b = 0; b < combos[combo].length; b++)
		{
			combos[combo][b][3] = (byte)is.read();
			combos[combo][b][0] =(byte)is.read();
			combos[combo][b][1] =(byte)is.read();
			combos[combo][b][2] = (byte) is.read();
		}
		}
		is.close();
		is = null;
		System.gc();
	}
	catch (Exception e)
	{
	}
	}
	
	/**
	 * Runs on each queued key press. It first books a finished combo, then tries a three-key match
	 * against the player's combo table; only when none matches is the newest single code turned
	 * into an action.
	 */
	void processInput()
	{
		if (comboTimer <= 0)
		{
			if ((comboActive || (currentLevel == 8 && player.hitActive)) && comboFlag) 
			{
				comboCount++;
				}
			comboFlag = false;
			comboActive = false;
			}
		
		// Only a full queue is tested. A match pushes the whole macro and sets comboTimer to its
		// length, so processAction and the loop pace it out; the queue itself is left for the idle
		// timeout to clear.
		if (queueCount() == 3)
		{
			for (int i = 0; i < combos[currentLevel - 1].length; i++)
			{
				if (actionQueue[0] == combos[currentLevel - 1][i][0]
						&& actionQueue[1] == combos[currentLevel - 1][i][1]
									&& actionQueue[2] == combos[currentLevel - 1][i][2])
				{
					// For fighter 8, macro indexes 21 and 20 map directly to a kick and a heavy
					// punch without running a macro.
					if (currentLevel == 8)
					{
						if (combos[currentLevel - 1][i][3] == 21)
						{
							pushAction(Fighter.kickState);
							return;
						}
						else if (combos[currentLevel - 1][i][3] == 20)
						{
							pushAction(Fighter.heavyPunchState);
							return;
						}
					}
					comboTimer = macros[(combos[currentLevel - 1][i][3])].length;
					comboActive = true;
					
					// pendingActions holds four entries, so for a macro longer than four,
					// pushAction drops the oldest steps and only the last four remain.
					for (int j = 0; j < comboTimer; j++)
					{
						pushAction(macros[(combos[currentLevel - 1][i][3])][j]);
					}
					
					idleTicks = 0;
					return;
	}
		}
		}

		int code = lastQueued();
		idleTicks = 0;
		switch (code)
		{
			case ROW_THREE:
			{
				jumpBack = false;
				pushAction(Fighter.jumpState);
				break;
			}
			case ROW_FOUR:
			// Back jump needs two consecutive 4 codes. Each adjacent pair found pushes a jump, so
			// [4,4,4] pushes two.
			if (queueCount() >= 2)
			{
				for (int i = 0; i < actionQueue.length - 1; i++)
				{
					if (actionQueue[i] == 4 && actionQueue[i + 1] == 4)
					{
						jumpBack = true;
						pushAction(Fighter.jumpState);
					}
				}
			}
				break;
			case ROW_FIVE:
			{
				pendingSpecial = true;
				jumpBack = false;
				pushAction(Fighter.jumpState);
				break;
			}
			// The punch key's action depends on the fighter: 8 gets a heavy kick, 2 a punch and
			// all others a heavy punch.
			case ROW_SIX:
			{
					if (currentLevel == 8)
					{
						pushAction(Fighter.heavyKickState);
					}
					else if (currentLevel == 2)
					{
						pushAction(Fighter.punchState);
					}
					else
					{
				pushAction(Fighter.heavyPunchState);
					}
			}
			break;
			case ROW_SEVEN:
			{
				if (currentLevel == 2)
				{
					pushAction(Fighter.heavyKickState);
				}
				else
				{
					pushAction(Fighter.lowKickState);
				}
				
				}
				break;
			case ROW_EIGHT:
			{
				pushAction(Fighter.specialState);
			}
		}
	}
	
	/**
	 * Same overflow rule as addToQueue, with -1 as the empty marker.
	 */
	synchronized void pushAction(int action)
	{
		// fill the first empty slot
		for (int i = 0; i < pendingActions.length; i++)
		{
			if (pendingActions[i] == -1)
			{
				pendingActions[i] = action;
				return;
			}
		}
		// shift queue
		for (int i = 0; i < pendingActions.length - 1; i++)
		{
			pendingActions[i] = pendingActions[i + 1];
		}
		// set last item
		pendingActions[pendingActions.length - 1] = action;
	}

	/**
	 * Returns -1 when nothing is pending.
	 */
	synchronized int popAction()
	{
		int retval = pendingActions[0];
		for (int i = 0; i < pendingActions.length - 1; i++)
		{
			pendingActions[i] = pendingActions[i + 1];
		}
		// clear last item
		pendingActions[pendingActions.length - 1] = -1;
		return retval;
	}
	/**
	 * Newest nonzero code, or 0 when the queue is empty.
	 */
	int lastQueued()
	{
		int idx = 0;
		for (int i = actionQueue.length - 1; i >= 0; i--)
		{
			if (actionQueue[i] != 0)
			{
				idx = actionQueue[i];
				break;
			}
		}
		return idx;
	}
	/**
	 * Applies one pending action to the player and returns whether one was taken. Each call also
	 * counts comboTimer down by one, so a macro of length n holds back the normal pace for n
	 * calls.
	 */
	boolean processAction()
	{
		if (comboTimer != 0)
		{comboTimer--;}
		int actionIdx = popAction();
		if (actionIdx == -1)
		{
			return false;
		}
		
		// Attacks always count toward the cpu's wait through tickCombo, and return true even when
		// setAction rejects them; checkMoves runs only when the attack is accepted.
		if (actionIdx == Fighter.lowPunchState || actionIdx == Fighter.heavyKickState || actionIdx == Fighter.lowKickState || actionIdx == Fighter.punchState || actionIdx == Fighter.heavyPunchState || actionIdx == Fighter.kickState)
		{
			tickCombo();
			if (player.setAction(actionIdx))
			{
			checkMoves();
		}
			return true;
			}
		else if (actionIdx != Fighter.walkBackState && actionIdx != Fighter.walkForwardState)
		{
			// A repeated non-walk action, such as standing while already standing, is dropped.
			// Walk actions are not applied here at all, since the loop sets them directly from
			// lastKey.
			if (player.actionState == actionIdx)
			{
				return false;
				}

			player.setAction(actionIdx);
			return true;
			}
		return false;
		}
	
	public void startGame()
	{
	gameOver = false;
	Thread t = new Thread(this);
	fighting = true;
	t.start();
	System.gc();
	}
	
	/**
	 * Both chooser picks reset to -1. A title splash plays first if showTitle is set, otherwise
	 * the chooser opens at once; either way choosing ends up true, and the fight names come from
	 * strings 20 to 27.
	 */
	public void startLevel(boolean showTitle)
	{
		
		showingDefeat = false;
		showingVictory = false;
		selectedLevel = -1;
		currentLevel = -1;
		if (showTitle)
		{
			sound.playSound(0);
			splash = new Sprite("t", 1);
			splash.setVisible(true);
			splashTimer = splashDuration;
			choosing = false;
		}
		else
		{
			splashTimer = 0;
			choosing = true;
			loadChooseScreen();
		}
		choosing = true;
		for (int i = 0; i < 8; i++)
		{
			levelNames[i] = game.strings[20 + i];
		}
		leftWins = 0;
		rightWins = 0;
		leftWonMatch = false;
		rightWonMatch = false;

	gameOver = false;
	Thread t = new Thread(this);
	inputPending = true;
	// 100 means no key yet, so the splash is not skipped by a key press left over from earlier.
	lastKey = 100;
	fighting = true;
	t.start();
	actionReady = true;
	running = true;
	}

	 /**
	  * One state is handled per pass and the pass ends with a repaint. Setting gameOver stops the
	  * thread; each place that does so also sets paused and shows a menu.
	  */
	 public void run()
	{
		while (!gameOver)
		{
			try
			{
			// While paused the thread only yields, so it keeps spinning until paused is cleared.
			if (paused)
			{
				Thread.yield();
				continue;
		}
		
		if (splashTimer > 0)
		{
		
		Thread.sleep(10);
		// A real key press sets the timer to 1, so the decrement below ends the splash on this
		// same pass.
		if (inputPending && lastKey != 100)
		{
			inputPending = false;
		splashTimer = 1;
		}
		splashTimer--;
		if (splashTimer == 0)
		{
			if (splash != null)
			{
			splash.release();
			}
			splash = null;
			System.gc();
		paused = true;
		gameOver = true;
		game.showMainMenu();
			continue;
}
		
		repaintNow();
		continue;
		}
		
		
		
				if (introTimer > 0)
				{
		// A key press cuts the remaining intro to at most 20 ticks rather than skipping it.
		if (inputPending)
		{
			inputPending = false;
			if (introTimer > 20)
			{
				introTimer = 20;
			}
		}
		introTimer--;
		if (introTimer == 0)
		{
		System.gc();
		background.load("b1");
		System.gc();
		}
		Thread.sleep(10);

		repaintNow();
		continue;
				}
				
				if (choosing)
				{
					try {
						
						Thread.sleep(1);
					} catch (Exception e) {
					}

					if (inputPending)
					{
						inputPending = false;
						// Moves the cursor on the 2×4 grid and never onto the player's own pick
						// (currentLevel - 1). Moving right into the taken slot jumps two places
						// where that stays inside the row, and left does the same in reverse;
						// diagonal keys 9, 1, 7 and 3 shift by +5, -5, +3 and -3. The negative
						// codes share cases with the number keys.
						switch (lastKey)
						{
						case Canvas.KEY_NUM6: case -4: if (choiceIndex != 7 && choiceIndex != 3 && currentLevel - 1 != choiceIndex + 1) {choiceIndex++;} 
						
						else if ((choiceIndex < 2 || (choiceIndex < 6 && choiceIndex > 3)) && currentLevel - 1 == choiceIndex + 1)
							{
							choiceIndex += 2;
							}
					break;
						case Canvas.KEY_NUM4: case -3: if (choiceIndex != 0 && choiceIndex != 4 && currentLevel - 1 != choiceIndex - 1)
							{
							choiceIndex--;
	}
						
						else if ((choiceIndex > 5 || (choiceIndex > 1 && choiceIndex < 4)) && currentLevel - 1 == choiceIndex - 1) {choiceIndex -= 2;}
						break;
						
						case Canvas.KEY_NUM8: case -2: if (choiceIndex < 4  && currentLevel - 1 != choiceIndex + 4) { choiceIndex += 4;} break;
						case Canvas.KEY_NUM2: case -1: if (choiceIndex > 3  && currentLevel - 1 != choiceIndex - 4) { choiceIndex -= 4;} break;
				case Canvas.KEY_NUM9: if (choiceIndex < 3  && currentLevel - 1 != choiceIndex + 5) { choiceIndex += 5;} break;
						case Canvas.KEY_NUM1: if (choiceIndex > 4  && currentLevel - 1 != choiceIndex - 5) { choiceIndex -= 5;} break;
						case Canvas.KEY_NUM7: if (choiceIndex < 4 && choiceIndex > 0 && currentLevel - 1 != choiceIndex + 3) { choiceIndex += 3;} break;
						case Canvas.KEY_NUM3: if (choiceIndex > 3 && choiceIndex < 7  && currentLevel - 1 != choiceIndex - 3) { choiceIndex -= 3;} break;
						
					}
					// First pick sets the player. In modes 0 and 2 play starts at once (mode 0
					// mirrors the player as opponent); in mode 1 the cursor steps one slot on,
					// wrapping 7 to 0, to await the opponent pick.
					if (lastKey == Canvas.KEY_NUM5 || lastKey == Canvas.KEY_NUM0 || lastKey == -5)
					{
				if (currentLevel < 0)
				{
					currentLevel = (byte)(choiceIndex + 1);
					
					if (gameMode == 0)
					{
					selectedLevel = (byte)(choiceIndex + 1);
					resetGame();
					choosing = false;
					}
					if (gameMode == 2)
					{
						resetGame();
						choosing = false;
					}
					
					choiceIndex += 1;
					if (choiceIndex > 7)
					{
						choiceIndex = 0;
					}
				}
				else
				{
					selectedLevel = (byte)(choiceIndex + 1);
				resetGame();
				choosing = false;
			}
				}
}
					
					repaintNow();
					continue;
				}
				
				if (roundTimer != 0)
				{
					// Halfway through a decided mode-2 match sequence, the victory screen (after
					// the 7th opponent) or the defeat screen takes over paint and loads backdrop
					// "c".
					if (roundTimer == 30 && turnCount > 6 && leftWonMatch && gameMode == 2)
					{
						showingVictory = true;
						
						background.reset();
						System.gc();
						background.load("c");
						System.gc();
					}
					if (roundTimer == 30 && rightWonMatch && gameMode == 2)
					{
						showingDefeat = true;
						background.reset();
						System.gc();
						background.load("c");
						System.gc();
					}
					roundTimer--;

		repaintNow();
		// Keeps the sequence running until roundTimer is 0, or forever if the match is undecided,
		// in which case fighting resumes on the next pass.
		if ((!leftWonMatch && !rightWonMatch) || roundTimer != 0)
		{
					// At 20 the bonus counters are cleared and the fight backdrop is reloaded,
					// unless a victory or defeat screen is showing.
					if (roundTimer == 20)
					{
					hitCount = 0;
					comboCount = 0;
					healthLeft = 0;
					secondsLeft = 0;
					if (!leftWonMatch && !rightWonMatch)
					{
						knockedOut = false;
					}
					if (!showingVictory && !showingDefeat)
					{
						background.reset();
					System.gc();
					background.load("b1");
					System.gc();
					}
					}
					try
					{
						Thread.sleep(100);
					}
					catch (Exception e)
					{
					}
					continue;
		}
			if (gameMode == 2 && leftWonMatch)
			{
				// After the 7th opponent, or after any match that is not a mode-2 win, the best
				// score and its fighter are stored on game and the menu is shown.
				if (turnCount > 6)
				{
					if (game.score < score)
					{
						game.score = score;
						game.level = currentLevel;
					}
					paused = true;
					gameOver = true;
					game.showMainMenu();
					continue;
				}
				// The next opponent skips the player's own fighter. For example, with player 3 the
				// order runs 1, 2, 4, 5 and so on.
				selectedLevel++;
				if (selectedLevel == currentLevel)
				{
					selectedLevel++;
				}
				nextRound();
				continue;
			}
				if (game.score < score)
				{
					game.score = score;
					game.level = currentLevel;
				}
				paused = true;
				gameOver = true;
				game.showMainMenu();
			continue;
				}
				
				
				if (fighting)
				{
			try
			{
				Thread.sleep(100);
			}
			catch (Exception e)
			{
			}

			// The clock ticks when tickTimer is 0; a tick uses up the whole pass. In mode 0
			// tickTimer is never decremented, so the clock stops after its first tick.
			if (tickTimer == 0)
			{
		tickTimer = speed;
		countdown--;
		timerSprite.splitDigits(countdown);
		if (countdown == 0) { finishRound(); }
		continue;
		}
		if (gameMode != 0)
		{
			tickTimer--;
		}
		if (cooldown != 0)
		{
			cooldown--;
		}
		
		// While spawnTimer runs, each tick re-rolls attackTimer from 6 to 10. When spawnTimer
		// reaches 0, attackTimer takes restTimer and the cpu stands and may act again.
		if (spawnTimer != 0)
		{
			spawnTimer--;
		attackTimer = (byte) (baseDelay + 1 + randomInt(randomDelay));
		if (spawnTimer == 0)
		{
			
			attackTimer = restTimer;
				if (pauseTimer != 0)
				{
					pauseTimer = 0;
					
					if (gameMode != 0)
					{
					cpu.setAction(Fighter.standState);
				}
					}
				canAct = true;
		}
		}
		// pauseTimer holds the cpu after a defence. On reaching 0 it stands the cpu up and
		// restores canAct.
		if (pauseTimer != 0)
		{
			pauseTimer--;
			if (pauseTimer == 0)
			{
				canAct = true;
				
				if (gameMode != 0)
				{
				cpu.setAction(Fighter.standState);
				}
			}
		}
		
		if (moveDelay == 0)
		{
			moveDelay = moveInterval;
			chooseCpuMove();
		}
		else
		{
			moveDelay--;
		}
		
		if (inputPending && actionReady)
		{
			
		// Key -6 leaves the fight for the continue menu and ends this thread.
		if (lastKey == -6)
		{
			paused = true;
			gameOver = true;
			game.showContinueMenu();
			continue;
			}
		// Movement is applied directly from the held key, not from the action queue, so walking
		// and crouching follow lastKey for as long as inputPending stays set.
		switch (keyToCode(lastKey))
		{
			case 1:
			if (cooldown == 0)
			{
				player.setAction(player.faceRight ? Fighter.walkBackState : Fighter.walkForwardState);
				forceDefend();
				}
				break;
				
				case 2:
				player.setAction(player.faceRight ? Fighter.walkForwardState : Fighter.walkBackState);
				break;
			// Code 4 crouches only when the player is on the ground and not in a jump.
			case 4:
				if (player.jumpTimer == 0 && player.actionState != Fighter.jumpState)
		{
		player.setAction(Fighter.crouchState);
		}
				break;
			default:
			break;
		}
		}
		
		if (pendingSpecial && player.actionState == Fighter.jumpState && player.jumpTimer < 0)
		{
			pendingSpecial = false;
			player.setAction(Fighter.lowKickState);
		}
		// A cpu jump also ends in a low kick once its jumpTimer goes negative, and canAct is set
		// so it may follow up.
		if (gameMode != 0 && cpu.jumpTimer < 0 && cpu.actionState == Fighter.jumpState)
		{
			canAct = true;
			cpu.setAction(Fighter.lowKickState);
		}
		idleTicks++;
		if (idleTicks >= 10)
		{
			idleTicks = 0;
			clearQueue();
		}
		
		// Normal pace is one action per tick. During a macro, actions are taken only on even
		// idleTicks, except that a pending stand or jump is applied at once.
		if (comboTimer <= 0 && !waitingAction)
		{
		actionReady = true;
		processAction();
		}
		else
		{
		waitingAction = true;
		if (comboTimer == 0 && actionReady)
		{
		waitingAction = false;
		}

		if (idleTicks % 2 == 0 || pendingActions[0] == Fighter.standState
		|| pendingActions[0] == Fighter.jumpState
				)
		{
			actionReady = true;
			processAction();
		}
		}
		
		// Fighters turn to face each other, but a fighter in the air keeps its facing until it
		// lands (jumpTimer 0).
		if (gameMode != 0)
		{
		if (player.posX > cpu.posX)
			{
			if (player.jumpTimer == 0)
			{
		player.faceRight = false;
			}
			
			if (cpu.jumpTimer == 0)
			{
		cpu.faceRight = true;
			}
		}
		else
		{
			if (player.jumpTimer == 0)
			{
		player.faceRight = true;
			}
			if (cpu.jumpTimer == 0)
			{
		cpu.faceRight = false;
			}
		}
		}
		repaintNow();
			}
			}
		catch (Exception e)
			{
				System.out.println(" RUN ERROR " + e);
		}
	}
	}

	/**
	 * Paints both fighters, which also runs checkCollisions, then, outside the round-end sequence,
	 * the board, the hit sparks, the frame overlay and the clock. It then hides the sparks and
	 * calls stopEffects so that each frame starts fresh.
	 */
	public void drawFrame(Graphics g)
	{
	try
	{
	if (gameMode != 0)
	{
	checkCollisions();
	cpu.paint(g);
	}
	player.paint(g);
		if (roundTimer != 0)
	{
		return;
	}
	if (scrollY < Fighter.groundOffset)
	{
		background.setOffset(boardX + scrollX, boardY);
		}
	else
	{
		background.setOffset(boardX + scrollX, boardY);
			}
	background.setActive(true);
	background.draw(g);
	if (gameMode != 0)
	{
	cpu.draw(g);
	}
	player.draw(g);
	
	// toggle the effect frame every few paints
			animCounter++;
	// animFrame flips on every fourth call, alternating the spark sprite between frames 0 and 1.
	if (animCounter > 3)
	{
		animCounter = 0;
		if (animFrame == 0)
		{
			animFrame = 1;
		}
		else
		{
			animFrame = 0;
	}
	}
	if (gameMode != 0)
	{
	// Sparks show only while a fighter is stunned and not showing its KO sprite.
	if (cpu.stunTimer != 0 && !cpu.koSprite.isVisible())
	{
		cpu.sparkSprite.setFrame(animFrame);
		cpu.sparkSprite.setVisible(true);
		cpu.sparkSprite.draw(g);
	}
		}
	 
	if (player.stunTimer != 0 && !player.koSprite.isVisible())
	{
		player.sparkSprite.setFrame(animFrame);
		player.sparkSprite.setVisible(true);
		player.sparkSprite.draw(g);
	}
	if (gameMode != 0)
	{
	frameOverlay.setVisible(true);
	frameOverlay.setPosition(0, -1);
	frameOverlay.setFlipMode(0);
	frameOverlay.draw(g);
	}
	 
	// The clock digits are refreshed from countdown on every frame, even without an opponent.
	timerSprite.splitDigits(countdown);
	if (gameMode != 0)
	{
	timerSprite.draw(g);
	}
	
	if (gameMode != 0)
	{
	cpu.sparkSprite.setVisible(false);	
		}
	player.sparkSprite.setVisible(false);
	background.setActive(false);
	if (gameMode != 0)
	{
	cpu.stopEffects();
	}
	player.stopEffects();
	}
	catch (Exception e)
	{
	System.out.println("DRAW ERROR " + e);
	}
	}
	
	/**
	 * Key presses count only while running and not paused. They are queued and run through
	 * processInput only during a fight, when actionReady is set, outside the chooser and after the
	 * intro.
	 */
	protected void keyPressed(int key)
	{
		if (running && !paused)
		{
				inputPending = true;
				lastKey = key;
				idleTicks = 0;
					if (fighting && actionReady && !choosing && introTimer <= 0)
					{
						addToQueue(keyToCode(lastKey));
					processInput();
					}
			}
		return;
		}

	/**
	 * Releasing a key queues a stand whenever the player is in, or about to enter, a held pose: a
	 * walk, crouch, block or crouch punch. This ends poses that last only while a key is held.
	 */
	protected void keyReleased(int key)
	{
		if (choosing)
		{
			return;
		}
		inputPending = false;
		
		int pending = pendingActions[0];
		int state = player.actionState;
		if (pending == Fighter.walkForwardState || pending == Fighter.walkBackState
		|| pending == Fighter.crouchState
		|| pending == Fighter.blockState
		|| pending == Fighter.crouchPunchState
		|| state == Fighter.walkForwardState || state == Fighter.walkBackState
		|| state == Fighter.crouchState
		|| state == Fighter.blockState
		|| state == Fighter.crouchPunchState)
		{
		pushAction(Fighter.standState);
		}
		}

	/**
	 * Boxes are [left, top, right, bottom] offsets from each sprite's x and y, and edges that only
	 * touch count as overlapping. For example, [0,0,10,10] at x 0 and [0,0,10,10] at x 10 overlap,
	 * while at x 11 they do not.
	 */
	boolean overlaps(byte[] s, byte[] t, int s_x, int s_y, int t_x, int t_y)
	{
	// horizontal
		if (s[0] + s_x > t[2] + t_x) { return false; }
		// vertical
		if (s[1] + s_y > t[3] + t_y) { return false; }
		if (t[0] + t_x > s[2] + s_x) { return false; }
		if (t[1] + t_y > s[3] + s_y) { return false; }
		return true;
	}

	/**
	 * Mirrors a box within the sprite width. For example, width 32 with [4,0,20,30] becomes
	 * [12,0,28,30], with top and bottom kept.
	 */
	byte[] shiftBounds(byte[] bounds, int fighterWidth)
	{
	byte[] result = new byte[4];
	byte w = (byte)fighterWidth;
	result[1] = bounds[1];
	result[3] = bounds[3];
		// opposite sides
		result[0] = (byte)(w - bounds[2]);
	result[2] = (byte)(w - bounds[0]);
	return result;
	}

	/**
	 * Boxes come from each fighter's current body frame and are mirrored when the fighter faces
	 * left, so all three tests work in screen space. Without an opponent all three flags stay
	 * false.
	 */
	public boolean checkCollisions()
	{
		touching = false;
		playerHits = false;
		cpuHits = false;
		if (gameMode == 0)
		{
			return false;
		}
	byte[] playerBox;
	if (player.faceRight)
	{
		playerBox = player.blockBoxes[player.body.frame];
		}
	else
	{
		playerBox = shiftBounds(player.blockBoxes[player.body.frame], player.spriteWidth);
		}
	byte[] cpuBox;
	if (cpu.faceRight)
	{
		cpuBox = cpu.blockBoxes[cpu.body.frame];
	}
	else
	{
		cpuBox = shiftBounds(cpu.blockBoxes[cpu.body.frame], cpu.spriteWidth);
		}
	touching = overlaps(playerBox, cpuBox, player.body.x, player.body.y, cpu.body.x, cpu.body.y);
		// hurtBoxes are used only on frames whose hurtActive entry is true; otherwise the matching
		// flag is false for this frame.
		if (player.hurtActive[player.body.frame])
		{
			
	if (player.faceRight)
	{
		playerBox = player.hurtBoxes[player.body.frame];
		}
	else
	{
		playerBox = shiftBounds(player.hurtBoxes[player.body.frame], player.spriteWidth);
		}
	byte[] cpuBlockBox;
	if (cpu.faceRight)
	{
		cpuBlockBox = cpu.blockBoxes[cpu.body.frame];
		}
	else
	{
		cpuBlockBox = shiftBounds(cpu.blockBoxes[cpu.body.frame], cpu.spriteWidth);
		}
	playerHits = overlaps(playerBox, cpuBlockBox, player.body.x, player.body.y, cpu.body.x, cpu.body.y);
		}
	else
	{
		playerHits = false;
	}
	if (cpu.hurtActive[cpu.body.frame])
	{
	if (player.faceRight)
	{
		playerBox = player.blockBoxes[player.body.frame];
	}
	else
	{
		playerBox = shiftBounds(player.blockBoxes[player.body.frame], player.spriteWidth);
		}
	byte[] cpuHurtBox;
	if (cpu.faceRight)
	{
		cpuHurtBox = cpu.hurtBoxes[cpu.body.frame];
		}
	else
	{
		cpuHurtBox = shiftBounds(cpu.hurtBoxes[cpu.body.frame], cpu.spriteWidth);
		}
	cpuHits = overlaps(playerBox, cpuHurtBox, player.body.x, player.body.y, cpu.body.x, cpu.body.y);
		}
	else
	{
		cpuHits = false;
		}
return touching;
	}

	/**
	 * Ends a round when the clock reaches 0. It saves health and seconds for the bonus, starts the
	 * 50-tick round-end sequence and awards the round, then resets both fighters to their start
	 * positions.
	 */
	public void finishRound()
	{
	healthLeft = player.hp;
	secondsLeft = countdown;
	roundTimer = roundDuration;
	countdown = 45;
	moveChosen = false;
	scrollY = 0;
	gameOver = false;
	counter = 0;
	pauseTimer = 0;
	moveCount = 0;
	spawnTimer = 0;
	attackTimer = baseDelay;
	canAct = true;
	actionReady = true;
	
	if (gameMode != 0)
	{
	// Compares health as parts per thousand, with ties going to the player. For example, 30/100
	// and 45/150 both give 300, so the player takes the round.
	if ((1000 * player.hp / player.maxHp) >= (1000 * cpu.hp / cpu.maxHp))
	{
		sound.stop();
		sound.playSound(1);
		leftWonRound = true;
		leftWins++;
		
		if (leftWins == 2)
		{
			leftWonMatch = true;
			fighting = false;
		}
	}
	else
	{
		sound.stop();
		sound.playSound(2);
		leftWonRound = false;
		rightWins++;
		if (rightWins == 2)
		{
			rightWonMatch = true;
			fighting = false;
		}
	}
	}
	
	// End positions are taken before reset so the round-end scene can draw each fighter where it
	// finished.
	playerEndX = player.body.x;
	player.reset(0, screenHeight - 32 - Fighter.groundOffset);
	if (gameMode != 0)
	{
	cpuEndX = cpu.body.x;
	cpu.reset(screenWidth, screenHeight - 32 - Fighter.groundOffset);
	}
	
	for (int i = 0; i < Fighter.historySize; i++)
	{
		player.actionHistory[i] = 0;
		if (gameMode != 0)
		{
		cpu.actionHistory[i] = 0;
		}
	}
	
	inputPending = false;
	}
	

	/**
	 * Loads the chooser backdrop "c" at offset 0 and places all eight portraits. The cursor sprite
	 * stays hidden until drawLevelChooser first shows it.
	 */
	public void loadChooseScreen()
	{
		try {
			System.gc();
			background.load("c");
			
			chooserCursor.setVisible(false);
			background.setOffset(0, 0);
			for (int i = 0; i < 8; i++)
			{
				chooserTiles[i].setPosition(chooserTilePositions[i][0], chooserTilePositions[i][1]);
				chooserTiles[i].setVisible(true);
			}
			
		} catch (Exception e) {
			System.out.println("ERROR LOAD CHOOSE" + e);
		}
	}

	/**
	 * Before the first pick, the cursor frame is 1 or 2 and, after it, 3 or 4, depending on
	 * chooserPhase. The player's taken slot shows frame 2 and every other slot frame 0.
	 */
	public void drawLevelChooser(Graphics g)
	{
		chooserFrame++;
		if (chooserFrame >= 4)
		{
			chooserFrame = 0;
			if (chooserPhase == 1)
			{
				chooserPhase = 2;
			}
			else
			{
				chooserPhase = 1;
			}
		}
		try
		{
		background.draw(g);
		for (int i = 0; i < 8; i++)
		{
			if (i == choiceIndex)
			{
				if (currentLevel == -1)
				{
				chooserCursor.setFrame(chooserPhase);
			}
				else
				{
				chooserCursor.setFrame(chooserPhase + 2);
			}
			}
			else if (i == (currentLevel - 1))
			{
				chooserCursor.setFrame(2);
			}
			else
			{
				chooserCursor.setFrame(0);
			}
			
			chooserCursor.setPosition(chooserPositions[i][0], chooserPositions[i][1]);
			chooserCursor.draw(g);
			chooserCursor.setVisible(true);
			chooserTiles[i].draw(g);
		}
	}
	catch (Exception e)
	{
	 
			System.out.println("CHOOSE ERROR " + e);
		}

	}
	}
