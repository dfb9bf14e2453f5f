/*
 * Runs one fighter in a two-fighter match: it loads per-character animation and hit-box tables,
 * turns requested actions into animation steps and screen movement, resolves hits against its
 * opponent and renders itself. paint is the per-tick update and draw positions and draws the body.
 * Both fighters read and write each other through opponent, and both use the static effectSprite.
 * init needs the static game set beforehand, and reset returns a loaded fighter to round start.
 * Inside paint the order matters: knockback, effect collision, the hold countdown, recoil,
 * animation advance and jump motion run in that sequence.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class Fighter 
{
	/**
	 * Position in hitActions of the action that launched the current effect; -1 until onHit first
	 * sets it.
	 */
	public byte animIndex = -1;
	/**
	 * Reverse of hitActions, filled by loadData: frameMap[action] is that action's position in
	 * hitActions.
	 */
	public byte[] frameMap;
	/**
	 * The player's hit is dropped when a roll comes out below this, but only while
	 * game.attackTimer is 0 or -1 and the opponent is not combo-locked.
	 */
	public byte missChance = 50;
	public byte frameIndex = 0;
	/**
	 * Number of effect frames that updateEffect cycles through, one step every two ticks.
	 */
	public byte frameCount = 3;
	public boolean hitActive;  // currently playing a hit/effect animation
	/**
	 * Static, so both fighters move and draw this one instance, and onHit overwrites its x and y
	 * for whichever fighter fires.
	 */
	public static Sprite effectSprite = new Sprite("v", 3);  // sprite used for hit effect animations
	public boolean knocked;
	public byte moveSpeed = 2;  // pixels the effect sprite moves per tick
	public boolean facingLeft;
	/**
	 * Static and rewritten by updateAi, so the value is shared by every fighter.
	 */
	public static byte reachStep = 3;
	public static byte kindCount = 10;
	public static byte groundOffset = 5;
	/**
	 * Length of the action ring buffer and of each attack pattern that tryCombo compares.
	 */
	public static byte historySize = 3;
	public int[] actionHistory;
	public byte historyIndex;
	public int[] attackPattern;
	/**
	 * One list per level 1 to 8, each holding a single three-action sequence; init picks one into
	 * attackPattern.
	 */
	public static int[][][] attackPatterns = {{{5, 6, 7}}, {{5, 6, 8}}, {{5, 6, 9}}, {{5, 6, 10}}, {{5, 7, 7}}, {{5, 6, 6}}, {{5, 6, 5}}, {{6, 6, 7}}};
	byte maxAirTime = 60;  // peak value of jumpTimer before descent
	public byte jumpTimer;  // signed: positive = rising, negative = falling, 0 = grounded
	public byte yOffset;
	public byte turnDelay = 1;  // ticks between lateral positioning moves while airborne
	public byte turnCounter;
	byte gravity = 6;  // pixels per tick
	public int hp;
	/**
	 * init lowers this to 200 for the CPU on difficulty 0 and raises it to 300 on difficulty 2.
	 */
	public int maxHp = 250;
	public Fighter opponent;
	public byte spriteHeight = 56;  // height of one sprite frame in pixels
	public byte spriteWidth = 56;  // width of one sprite frame in pixels
	public byte extraWidth = 0;  // extra horizontal margin used when not facing right
	public int stunTimer;
	/**
	 * Copied into the victim's stunTimer on every hit, which keeps draw placing the spark for that
	 * many ticks.
	 */
	public int attackCooldown = 5;
	public byte hitZone;  // 0 = body, -1 = upper, 1 = lower
	public byte punchDamage = 12;
	/**
	 * Ticks put into recoilTimer when the block action is chosen.
	 */
	byte recoilDuration = 1;
	int thinkInterval = 10;  // ticks between animation frame advances
	/**
	 * Action read from the data file; updateFrame gives it an advance interval of 2.
	 */
	int idleAction;
	byte stepSize = 2;  // pixels per walking step
	public byte knockbackFrames;  // remaining knockback ticks; 0 = not being knocked back
	public byte dashSpeed = 5;       // pixels moved per tick during knockback
	public byte knockbackForce = 2;  // knockback ticks dealt by a hit
	/**
	 * Used as the knockback tick count for kick hits, not as hp loss.
	 */
	public byte kickDamage = 5;
	/**
	 * Used as the knockback tick count for the final heavy-move check, not as hp loss.
	 */
	public byte jumpDamage = 7;
	/**
	 * HP this fighter loses when tryCombo matches.
	 */
	public byte comboDamage = 50;
	/**
	 * HP loss for punch and low punch hits.
	 */
	public byte heavyDamage = 50;
	/**
	 * HP loss for kick and low kick hits.
	 */
	public byte lightDamage = 35;
	/**
	 * HP loss for heavy punch and heavy kick hits.
	 */
	public byte throwDamage = 25;
	/**
	 * State ids index stepFrames, stepShifts, hasAction and actionHoldFrames, which hold
	 * actionCount (15) entries, so ids run from 0 to 14.
	 */
	public static byte standState = 0;
	public static byte walkForwardState = 1;
	public static byte walkBackState = 2;
	public static byte blockState = 3;
	public static byte jumpState = 4;
	public static byte punchState = 5;
	public static byte kickState = 6;
	public static byte heavyPunchState = 7;
	public static byte lowPunchState = 8;
	public static byte lowKickState = 9;
	public static byte heavyKickState = 10;
	public static byte crouchState = 11;
	public static byte crouchPunchState = 12;
	/**
	 * Same value as blockState, so the two names refer to one state.
	 */
	public static byte crouchBlockState = blockState;
	public static byte specialState = 14;
	public static byte knockbackState = 13;
	public byte idleTimer;
	public boolean attacking;
	public boolean blocking;
	/**
	 * Constant term in chooseAction's distance formula.
	 */
	public byte sightRange = 16;
	/**
	 * Must be assigned before init, which reads difficulty and randomInt from it.
	 */
	public static GameScreen game;
	public Sprite body = null;
	public Sprite sparkSprite = null;
	public byte actionCount;
	/**
	 * Per action, the number of hold ticks after its last step; 0 makes the animation loop.
	 */
	public byte[] actionHoldFrames;
	public byte[] hitActions;
	/**
	 * Per action, the sprite frame shown at each step; stepShifts holds the matching x shift for
	 * the same step.
	 */
	public int[][] stepFrames;
	public boolean[] hasAction;
	public int[][] stepShifts;
	/**
	 * Current state id; frameStep is the index into that action's step arrays.
	 */
	public int actionState;
	public int frameStep;
	/**
	 * Top-left of the body sprite; posY leaves out the jump lift, which is kept in yOffset.
	 */
	public int posX;
	public int posY;
	public int comboStep;
	/**
	 * Paints counted since the last updateFrame call.
	 */
	private byte lastInputFrame;
	public boolean faceRight;
	private int recoilTimer;
	/**
	 * Countdown of hold ticks after a holding action reaches its last step; while nonzero, history
	 * is not recorded and updateFrame keeps the last step.
	 */
	public byte pendingAction;
	private boolean isPlayer;
	byte[][] blockBoxes = new byte[18][4];  // {x1, y1, x2, y2} box per frame tested against the opponent's effect
	byte[][] hurtBoxes = new byte[18][4];   // {x1, y1, x2, y2} second box per frame
	boolean[] hurtActive = new boolean[18];  // per-frame flag read together with the boxes
	public Sprite koSprite;
	public boolean comboLocked;  // set while a combo chain is in progress
	/**
	 * 1-based character id; it indexes the per-level tables, builds resource names, and sets the
	 * offset into the "/r" table.
	 */
	public byte level;
	public static final byte[] knockbackTable = {18, 16, 15, 15, 17, 13, 12, 15};
	public static boolean[] blockable = {true, false, true, true, false, false, false, false};  // per character: whether blocking stops hits
	/**
	 * Spark offsets per level, with three columns picked by 1 + hitZone; effectOffsetY uses the
	 * same layout.
	 */
	public static int[][] effectOffsetX = {{38, 28, 38}, {38, 38, 49}, {44, 40, 45}, {44, 40, 45}, {38, 35, 45}, {38, 35, 47}, {40, 35, 42}, {21, 21, 33}};
	public static int[][] effectOffsetY = {{0, 16, 31}, {0, 17, 35}, {0, 19, 38}, {0, 19, 38}, {0, 17, 40}, {0, 16, 37}, {0, 21, 38}, {14, 28, 47}};
	public static byte[][] fallbackTable = {{56, 56}, {84, 56}, {56, 56}, {56, 56}, {84, 56}, {84, 56}, {84, 56}, {56, 56}};
	public boolean loaded = false;
	int[] frameDelays = {5, 6, 4, 4, 6, 5, 4, 4};
	/**
	 * True until the first stunned draw captures sparkOffsetY; reset when the stun ends.
	 */
	boolean effectFirst = true;
	int sparkOffsetY = 0;
	/**
	 * Counts updateEffect calls between effect frame steps.
	 */
	int frameTicker = 0;
	
	/**
	 * Writes the current state into a three-slot ring buffer, for example historyIndex 2 wraps to
	 * 0 before the write; it is skipped during a hold so the held ticks are not recorded again.
	 */
	public void advanceHistory()
	{
		if(pendingAction != 0)
			return;
			
		historyIndex++;
		
		if(historyIndex >= historySize)
			historyIndex = 0;
			
		actionHistory[historyIndex] = actionState;
	}
	
	public void afterAttack()
	{		
	}
	
	/**
	 * Assembles a little-endian int, masking each byte with 255 to drop its sign; bytes {3, 1, 0,
	 * 0} give 3 + (1 << 8) = 259.
	 */
	public int readInt(byte[] bytes)
	{
		return (bytes[3] & 255) << 24 | (bytes[2] & 255) << 16 | (bytes[1] & 255) << 8 | bytes[0] & 255;
	}
	
	/**
	 * The file holds a count byte and that many hit-action bytes; then, for each of actionCount
	 * actions, a step count int, that many (shift, frame) int pairs, a has-action flag byte and a
	 * hold-ticks byte; then width, height and idle-action bytes.
	 */
	public void loadData(String file)
	{
		DataInputStream in = new DataInputStream(getClass().getResourceAsStream(file));
		
		try 
		{
			byte[] b1 = new byte[1];
			byte[] b4 = new byte[4];
			in.read(b1);
			
			hitActions = new byte[b1[0]];
			int i; 
			for(i = 0; i < hitActions.length; i++)
			{
				in.read(b1);
				hitActions[i] = b1[0];
				// Only positive ids go into the reverse map, so frameMap must already be longer
				// than any id; init allocates it with 15 entries before calling.
				if(hitActions[i] > 0)
					frameMap[hitActions[i]] = (byte)i;
			}
			
			int max;
			for(i = 0; i < actionCount; i++)
			{
				
				in.readFully(b4);
				max = readInt(b4);
				stepFrames[i] = new int[max];
				stepShifts[i] = new int[max];
				
				// Each step stores its shift before its frame index.
				for(byte j = 0; j < max; j++)
				{
					in.readFully(b4);
					stepShifts[i][j] = readInt(b4);
					in.readFully(b4);
					stepFrames[i][j] = readInt(b4);
				}
				
				in.read(b1);
				// Only a flag byte of exactly 1 enables the action.
				if(b1[0] == 1)
					hasAction[i] = true;
				else
					hasAction[i] = false;
					
				in.read(b1);
				actionHoldFrames[i] = b1[0];
			}
			
			in.read(b1);
			spriteWidth = b1[0];
			extraWidth = (byte)( b1[0] - spriteWidth );
			
			in.read(b1);
			spriteHeight = b1[0];
				
			in.read(b1);
			idleAction = b1[0];
			
			in.close();
				
			in = null;
			System.gc();
			
			in = new DataInputStream(this.getClass().getResourceAsStream("/r"));
			// Skips the records of every earlier level; level 3 skips 18 * 9 * 2 = 324 bytes.
			for(int t = 0; t < 18 * 9 * (level - 1); t++)
				in.read();
			
			for(i = 0; i < 18; i++)
			{
				blockBoxes[i][0] = (byte)in.read();
				blockBoxes[i][1] = (byte)in.read();
				blockBoxes[i][2] = (byte)in.read();
				blockBoxes[i][3] = (byte)in.read();
				hurtBoxes[i][0] = (byte)in.read();
				hurtBoxes[i][1] = (byte)in.read();
				hurtBoxes[i][2] = (byte)in.read();
				hurtBoxes[i][3] = (byte)in.read();
				hurtActive[i] = in.read() != 0;
			}
			in.close();
			in = null;
			System.gc();
			
		}
		catch (Exception e)
		{		
		}
	}
		
	/**
	 * Makes empty sprites and the history buffer only; init must run before the fighter is used.
	 */
	public Fighter()
	{
		
		actionHistory = new int[historySize];
		
		loaded = false;
		body = new Sprite();
		koSprite = new Sprite();
		sparkSprite = new Sprite();
	}
		
	public Fighter(int bodyX, int bodyY, boolean player, String name, byte id)
	{
		body = new Sprite();
		koSprite = new Sprite();
		sparkSprite = new Sprite();
		
		actionHistory = new int[historySize];
		
		init(bodyX, bodyY, player, name, id);
	}
	
	/**
	 * Frees the three sprite images; init reloads them.
	 */
	public void release()
	{
		loaded = false;
		
		koSprite.release();
		body.release();
		sparkSprite.release();
		
		System.gc();
	}
	
	/**
	 * Loads sprites and tables for character id and places the fighter for a new round.
	 */
	public void init(int bodyX, int bodyY, boolean player, String name, byte id)
	{
		loaded = true;
		
		level = id;
		
		System.gc();
		
		body.loadSprite(name);
		koSprite.loadSprite("c" + level + "d");
		sparkSprite.loadFrames("s" + level, 2);
		
		if(player)
			maxHp = 250;
		else
		{
			maxHp = 250;
			
			if(game.difficulty == 0)
				maxHp -= 50;
			else if(game.difficulty == 2)
				maxHp += 50;
		}
		knocked = false;
		hitActive = false;
		comboLocked = false;
		stunTimer = 0;
		idleTimer = 120;
		historyIndex = 0;
		knockbackFrames = 0;
		hp = maxHp;
		isPlayer = player;
		
		if(isPlayer)
			faceRight = true;
		else
			faceRight = false;
			
		jumpTimer = 0;	
		attacking = false;
		blocking = false;
		
		
		// The tables are allocated here because loadData fills them in place.
		actionCount = 15;
		frameMap = new byte[actionCount];
		actionHoldFrames = new byte[actionCount];
		stepFrames = new int[actionCount][];
		stepShifts = new int[actionCount][];
		hasAction = new boolean[actionCount];
		loadData("/f" + level);
		
		// The CPU is placed so its right edge sits at bodyX; bodyX 176 with width 56 gives posX
		// 120. The player's left edge sits at bodyX.
		if(!isPlayer)
			posX = bodyX - spriteWidth;
		else
			posX = bodyX;
		// Puts the feet on bodyY.
		posY = bodyY - spriteHeight;
		body.setPosition(posX, posY);
		comboStep = 0;
		// Goes through setAction's guards, so it only takes effect when the data file enabled the
		// stand action.
		setAction(standState);
		lastInputFrame = 0;
		
		// Each level list holds one pattern, so randomInt is always passed 1.
		attackPattern = attackPatterns[level - 1][game.randomInt((attackPatterns[level - 1]).length)];
	}
	
	/**
	 * Restores round-start state without reloading data; it sets actionState directly, skipping
	 * setAction's guards and step shift, and also clears yOffset and pendingAction.
	 */
	public void reset(int bodyX, int bodyY)
	{
		knocked = false;
		hitActive = false;
		comboLocked = false;
		stunTimer = 0;
		yOffset = 0;
		idleTimer = 120;
		historyIndex = 0;
		knockbackFrames = 0;
		hp = maxHp;
		if(isPlayer)
			faceRight = true;
		else
			faceRight = false;
		jumpTimer = 0;	
		attacking = false;
		blocking = false;
			
		if(!isPlayer)
			posX = bodyX - spriteWidth;
		else
			posX = bodyX;
		posY = bodyY - spriteHeight;
		
		body.setPosition(posX, posY);
		actionCount = 15;
		comboStep = 0;
		
		actionState = standState;
		frameStep = 0;
	
		lastInputFrame = 0;
		pendingAction = 0;
	}
	
	/**
	 * Runs the same boundary tests as tryMove but changes nothing; dir true means rightward.
	 */
	public boolean canAdvance(boolean dir)
	{
		if(dir)
		{
			if(game.gameMode == 0)
			{				
				// True while scrolling the background by stepSize still keeps the view inside it;
				// with boardX + scrollX = -100, stepSize 2, screen 176 and background 400, -(-102)
				// + 176 = 278 <= 400.
				if(-(game.boardX + game.scrollX - stepSize) + game.screenWidth <= game.background.width)
					return true;
			}
			else
			{
				// Mode other than 0 also needs the opponent's left edge, including its current
				// step shift, to stay at or beyond 0 after moving by stepSize.
				if(Math.min(opponent.posX - stepSize - opponent.stepShifts[opponent.actionState][opponent.frameStep], opponent.posX - stepSize) >= 0 && -(game.boardX + game.scrollX - stepSize) + game.screenWidth <= game.background.width)
					return true;
			}         	
		}
		else
		{
			if(game.gameMode == 0)
			{
				// Leftward scrolling is allowed while the background's left edge stays at or left
				// of screen x 0.
				if(game.boardX + game.scrollX + stepSize <= 0)
					return true;
			}
			else
			{
				if(Math.max(opponent.posX + stepSize + opponent.spriteWidth - opponent.stepShifts[opponent.actionState][opponent.frameStep], opponent.posX + stepSize + opponent.spriteWidth) <= game.screenWidth && game.boardX + game.scrollX + stepSize <= 0)
					return true;
			}
		}	
		
		return false;
	}
	
	/**
	 * At a screen edge, scrolls the world instead of moving the fighter; returns false when
	 * nothing moved.
	 */
	public boolean tryMove(boolean dir)
	{		
		if(dir)
		{
			if(game.gameMode == 0)
			{				
				if(-(game.boardX + game.scrollX - stepSize) + game.screenWidth <= game.background.width)
				{	
					
					// Mode 0 scrolls by 1 pixel per call, not by stepSize.
					game.scrollX--;
					
					return true;
				}
				else
				{
					// When the world cannot scroll, the fighter is pinned to the right edge and
					// the walk restarts.
					frameStep = 0;
					posX = game.screenWidth - spriteWidth;
				}
			}
			else
			{
				if(Math.min(opponent.posX - stepSize - opponent.stepShifts[opponent.actionState][opponent.frameStep], opponent.posX - stepSize) >= 0)
					if(-(game.boardX + game.scrollX - stepSize) + game.screenWidth <= game.background.width)
					{	
						// The opponent shifts with the world so it keeps its place on the
						// background.
						opponent.posX -= stepSize;
						game.scrollX -= stepSize;
						return true;
					}         	
			}
		}
		else	
		{
			if(game.gameMode == 0)
			{	
				if(game.boardX + game.scrollX + stepSize <= 0)
				{
					game.scrollX++;
					return true;
				}
				else
				{
					frameStep = 0;
					posX = 0;
				}
			}
			else
			{
	
				if(Math.max(opponent.posX + stepSize + opponent.spriteWidth - opponent.stepShifts[opponent.actionState][opponent.frameStep], opponent.posX + stepSize + opponent.spriteWidth) <= game.screenWidth)
					if(game.boardX + game.scrollX + stepSize <= 0)
					{
						opponent.posX += stepSize;
						game.scrollX += stepSize;
						return true;
					}
			}
		}	
		
		return false;
	}
	
	/**
	 * Switches state after guards and applies the ground side effects of a walk, jump, block or
	 * special; it returns whether the request counts as taken.
	 */
	public boolean setAction(int newAction)
	{
		if(hitActive)
			return false;
			
		if(newAction < 0)
			return false;
			
		if(!hasAction[newAction])
			return false;
		
		
		// While game.comboTimer is nonzero the CPU may only stand, crouch, crouch punch or block.
		if(newAction != standState && !isPlayer && (game.comboTimer != 0 && newAction != crouchPunchState && newAction != crouchBlockState && newAction != crouchState))
			return false;
		
		// The CPU gets true here without any change, so a caller treats the request as accepted.
		if((isPlayer && !game.actionReady) || (!isPlayer && !game.canAct))
		{
			if(isPlayer)
				return false;
			else
				return true;
		}
			
		// Movement and jump start only apply on the ground; in the air only the state switch below
		// happens.
		if(jumpTimer == 0)
		{
			if(newAction == walkForwardState)
			{
				if(posX + stepShifts[actionState][frameStep] + spriteWidth <= game.screenWidth)
				{
					// In mode other than 0 and within 128 pixels of the opponent, a walk moves
					// stepSize here; otherwise updateFrame's step shift moves it.
					if(game.gameMode != 0 && Math.abs(posX - opponent.posX) < 128)
					{
						posX += stepSize;	
					}
				}
				else
				{
					// At the right edge the world scrolls; if it can't, the fighter drops to
					// standing and the request fails.
					if(!tryMove(true))
					{
						actionState = standState;
						blocking = false;
						return false;
					}
				}
			}
			else if(newAction == walkBackState)
			{
				if(posX - stepShifts[actionState][frameStep] >= 0)
				{
					if(game.gameMode != 0 && Math.abs(posX - opponent.posX) < 128)
						posX -= stepSize;
				}
				else
				{
					if(!tryMove(false))
					{
						actionState = standState;
						blocking = false;
						frameStep = 0;
						return false;
					}
				}
			}
			else if(newAction == jumpState)
			{
				// Starts the rise; paint adds gravity each tick from this value, and turnCounter 0
				// makes the first airborne tick drift sideways.
				jumpTimer = gravity;
				turnCounter = 0;
				yOffset = 0;
			}
			else if(newAction == blockState)
			{
				recoilTimer = recoilDuration;
			}
			else if(newAction == specialState)
			{
				// Special turns into standing with attacking set, so paint calls updateAi on each
				// tick until a move is chosen.
				newAction = standState;
				attacking = true;
			}
		}
		
		if(actionState != newAction)
		{
			actionState = newAction;
			// -1 makes updateFrame's increment land on step 0 and apply that step's shift right
			// away.
			frameStep = -1;
			updateFrame();
			
		}
		
		return true;
	}
	
	/**
	 * Advances one animation step, sets how many paints pass before the next step, and applies the
	 * step's x shift.
	 */
	public void updateFrame()
	{
			
		// Attacks 5 to 10 and knockback advance every paint; walks, jump and idle every second
		// paint; everything else every fourth.
		if(actionState == idleAction)
			thinkInterval = 2;
		else
		{
			if(actionState == standState)
				thinkInterval = 4;
			
			if(actionState >= punchState && actionState <= heavyKickState)
				thinkInterval = 1;
			else if(actionState == walkForwardState || actionState == walkBackState)
				thinkInterval = 2;
			else if(actionState == knockbackState)
				thinkInterval = 1;
			else if(actionState == jumpState)
				thinkInterval = 2;
			else
				thinkInterval = 4;
		}
		
		frameStep++;
		
		
		// Past the last step the action loops, or, if it has hold ticks, stays on its last step
		// and starts the pendingAction countdown once.
		if(frameStep >= stepFrames[actionState].length)
		{
			if(actionHoldFrames[actionState] == 0)
				frameStep = 0;
			else
			{
				if(pendingAction == 0)
					pendingAction = actionHoldFrames[actionState];
				frameStep--;
			}	
		}
		
		// walking against a screen edge that cannot scroll any further restarts the walk animation
		if((game.inputPending && (game.lastKey == Canvas.KEY_NUM4 || game.lastKey == Canvas.KEY_NUM6)) && !canAdvance(faceRight)) 
		{
			// Walking into a screen edge that cannot scroll restarts the walk at step 0.
			if(posX <= 0 || posX + spriteWidth >= game.screenWidth)
				frameStep = 0;
		}
				
			
		// Facing right, walk back moves left and any other action moves right.
		if(faceRight) 
		{
			if(posX + stepShifts[actionState][frameStep] >= 0 && posX - stepShifts[actionState][frameStep] + spriteWidth <= game.screenWidth)
			{
				// In mode other than 0, walking shifts only apply when the fighters are 128 or
				// more pixels apart, the case setAction leaves alone.
				if(game.gameMode == 0 || (actionState != walkForwardState && actionState != walkBackState) || Math.abs(posX - opponent.posX) >= 128)
					if(actionState == walkBackState)
						posX -= stepShifts[actionState][frameStep];
					else
						posX += stepShifts[actionState][frameStep];
			}
		}
		else
		{
			// Facing left, walk forward still moves right and other actions move left; for example
			// walk back with shift 3 at posX 100 gives 97. extraWidth widens the left bound.
			if(posX + stepShifts[actionState][frameStep] + extraWidth >= 0 && posX - stepShifts[actionState][frameStep] + spriteWidth <= game.screenWidth)
			{
				if(game.gameMode == 0 || (actionState != walkForwardState && actionState != walkBackState) || Math.abs(posX - opponent.posX) >= 128)
					if(actionState == walkForwardState)
						posX += stepShifts[actionState][frameStep];
					else
						posX -= stepShifts[actionState][frameStep];
			}
		}
	}
	
	/**
	 * Called on the fighter about to be hit; compares this fighter's pattern with the opponent's
	 * history from oldest to newest, and on a full match this fighter loses comboDamage, is
	 * combo-locked and game.attackTimer becomes 10.
	 */
	public boolean tryCombo()
	{
		if(game.gameMode == 0)
		{
			return false;
		}
		
		// The oldest slot follows historyIndex, so with historyIndex 1 the slots are read as 2, 0,
		// 1.
		for(int k = 0; k < historySize; k++)
			if(attackPattern[k] != opponent.actionHistory[(opponent.historyIndex + 1 + k) % historySize])
				return false;
		
		game.attackTimer = 10;
		comboLocked = true;
		hp -= comboDamage;
		
		return true;
	}
	
	/**
	 * Resolves the current action against the opponent by height difference d = oppY - posY; for
	 * height 56 the bands are d above 37, d from 19 to 37, and d of 18 or less.
	 */
	public void attack()
	{
		if(!(isPlayer ? game.playerHits : game.cpuHits))
		{
			return;
		}
		if(isPlayer)
		{
			// The player's strike after the CPU has picked a move cancels that pick instead of
			// hitting.
			if(game.moveChosen)
			{
				game.moveChosen = false;
				game.pauseTimer = 0;
				game.canAct = true;
				return;
			}
			
			// Lets the CPU test the player's recent actions against its own pattern before this
			// hit lands.
			opponent.tryCombo();
		}	
		
		if(comboLocked)
		{
			if(!isPlayer)
			{
				return;
			}		
		}
		
		if(isPlayer)
		{
			// Random miss for the player's hits.
			if(game.attackTimer <= 0 && game.attackTimer >= -1)
			{
				if(!opponent.comboLocked)
				{
					int roll = game.randomInt(101);
					if(roll < missChance)
						return;
				}
			}
		}
		int oppY = opponent.posY;
		
		// No hit when an airborne fighter is fully above the other.
		if((posY + spriteHeight < oppY && jumpTimer != 0) || (posY > oppY + opponent.spriteHeight && opponent.jumpTimer != 0))
			return;
		
		// Two airborne fighters never hit each other.
		if(opponent.jumpTimer != 0 && jumpTimer != 0)
			return;
		
		
		// Opponent far lower: only heavy moves connect, unless it crouches; each early branch
		// returns after its one hit.
		if(oppY - posY > 2 * spriteHeight / 3)
		{
			if(actionState == heavyPunchState || actionState == heavyKickState)
			{
				if(opponent.actionState == crouchState)
					;
				else
				{
					if(isPlayer)
						game.sound.playSound(3);
					else
					{
						game.sound.playSound(4);
						game.sound.setVolume(100, 100L);
					}
					
					opponent.hp -= throwDamage;
					// Knockback ticks are the factor times 1, except that the player's hits while
					// game.comboTimer is nonzero give 0; force 2 at dashSpeed 5 pushes 10 pixels.
					opponent.knockbackFrames = (byte)(knockbackForce * (isPlayer ? (game.comboTimer == 0 ? 1 : 0) : 1));
					opponent.stunTimer = attackCooldown;
					opponent.hitZone = 1;
				
					if(isPlayer)
					{				
						// Each player hit either raises comboFlag or adds to hitCount.
						if(game.comboActive || (level == 8 && hitActive))
							game.comboFlag = true;
						else
							game.hitCount++;
					}
					else
					{
						// A CPU hit blocks player input until paint ends the knockback.
						game.actionReady = false;
					}
					
					afterAttack();
					
					return;
				}
			}
		}
		else if(oppY - posY > spriteHeight / 3 && oppY - posY <= 2 * spriteHeight / 3)
		{
			if(actionState == heavyPunchState || actionState == heavyKickState)
			{
				if(opponent.actionState == crouchPunchState)
					;
				else
				{
					if(isPlayer)
						game.sound.playSound(3);
					else
					{
						game.sound.playSound(4);
						game.sound.setVolume(100, 100L);
					}
					
					opponent.hp -= throwDamage;
					opponent.knockbackFrames = (byte)(knockbackForce * (isPlayer ? (game.comboTimer == 0 ? 1 : 0) : 1));
					opponent.stunTimer = attackCooldown;
					opponent.hitZone = 0;
				
					if(isPlayer)
					{				
						if(game.comboActive || (level == 8 && hitActive))
							game.comboFlag = true;
						else
							game.hitCount++;
					}
					else
					{
						game.actionReady = false;
					}
					
					afterAttack();
					
					return;
				}
			}
			else if(actionState == kickState || actionState == lowKickState)
			{
				if(opponent.actionState == crouchState)
					;
				else
				{
					if(isPlayer)
						game.sound.playSound(3);
					else
					{
						game.sound.playSound(4);
						game.sound.setVolume(100, 100L);
					}
					
					opponent.hp -= lightDamage;
					opponent.knockbackFrames = (byte)(knockbackForce * (isPlayer ? (game.comboTimer == 0 ? 1 : 0) : 1));
					opponent.stunTimer = attackCooldown;
					opponent.hitZone = -1;
				
					if(isPlayer)
					{				
						if(game.comboActive || (level == 8 && hitActive))
							game.comboFlag = true;
						else
							game.hitCount++;
					}
					else
					{
						game.actionReady = false;
					}
					
					afterAttack();
					
					return;
				}
			}
		}
		
		// Punches hit unless the opponent is crouching at close height, or is blocking as a
		// character whose blockable entry is true.
		if(oppY - posY > spriteHeight / 3 || opponent.actionState != crouchState || (actionState != punchState && actionState != lowPunchState))
		{
			if(actionState == punchState || actionState == lowPunchState)
			{
				if(opponent.actionState == blockState && blockable[opponent.level - 1])
					;
				else
				{
					if(isPlayer)
						game.sound.playSound(3);
					else
					{
						game.sound.playSound(4);
						game.sound.setVolume(100, 100L);
					}
					
					opponent.hp -= heavyDamage;
					opponent.knockbackFrames = (byte)(knockbackForce * (isPlayer ? (game.comboTimer == 0 ? 1 : 0) : 1));
					opponent.stunTimer = attackCooldown;
					opponent.hitZone = -1;
				
					if(isPlayer)
					{				
						if(game.comboActive || (level == 8 && hitActive))
							game.comboFlag = true;
						else
							game.hitCount++;
					}
					else
					{
						game.actionReady = false;
					}
					
					afterAttack();
				}
			}
		}
		
		// Kicks use the same exceptions but with crouch punch, and kickDamage as the knockback
		// tick count.
		if((oppY - posY > spriteHeight / 3 || opponent.actionState != crouchPunchState) && (actionState == kickState || actionState == lowKickState))
		{
			if(opponent.actionState == blockState && blockable[opponent.level - 1])
				;
			else
			{
				if(isPlayer)
					game.sound.playSound(3);
				else
				{
					game.sound.playSound(4);
					game.sound.setVolume(100, 100L);
				}
				
				opponent.hp -= lightDamage;
				opponent.knockbackFrames = (byte)(kickDamage * (isPlayer ? (game.comboTimer == 0 ? 1 : 0) : 1));
				opponent.stunTimer = attackCooldown;
				opponent.hitZone = 0;
			
				if(isPlayer)
				{				
					if(game.comboActive || (level == 8 && hitActive))
						game.comboFlag = true;
					else
						game.hitCount++;
				}
				else
				{
					game.actionReady = false;
				}
				
				afterAttack();
			}
		}
		
		// Heavy moves reaching this check land with jumpDamage knockback ticks.
		if(oppY - posY > spriteHeight / 3 || opponent.actionState != crouchBlockState || (actionState != heavyPunchState && actionState != heavyKickState))
		{
			if(actionState == heavyPunchState || actionState == heavyKickState)
			{
				if(isPlayer)
					game.sound.playSound(3);
				else
				{
					game.sound.playSound(4);
					game.sound.setVolume(100, 100L);
				}
				
				opponent.hp -= throwDamage;
				opponent.knockbackFrames = (byte)(jumpDamage * (isPlayer ? (game.comboTimer == 0 ? 1 : 0) : 1));
				opponent.stunTimer = attackCooldown;
				opponent.hitZone = 1;
				
				if(isPlayer)
				{				
					if(game.comboActive || (level == 8 && hitActive))
						game.comboFlag = true;
					else
						game.hitCount++;
				}
				else
				{
					game.actionReady = false;
				}
				
				afterAttack();
			}
		}
		
	}
	
	/**
	 * Resolves hits like attack, but is gated by game mode other than 0 instead of the per-side
	 * hit flags; paint calls it on the opponent when that opponent's effect reaches this fighter.
	 */
	public void attackInRange()
	{
		if(game.gameMode == 0)
			return;
	
		if(isPlayer)
		{
			if(game.moveChosen)
			{
				game.moveChosen = false;
				game.pauseTimer = 0;
				game.canAct = true;
				return;
			}
			
			opponent.tryCombo();
		}	
		
		if(comboLocked)
		{
			if(!isPlayer)
			{
				return;
			}		
				
		}
		
		if(isPlayer)
		{
			if(game.attackTimer <= 0 && game.attackTimer >= -1)
			{
				if(!opponent.comboLocked)
				{
					int roll = game.randomInt(101);
					if(roll < missChance)
						return;
				}
			}
		}
		int oppY = opponent.posY;
		
		if((posY + spriteHeight < oppY && jumpTimer != 0) || (posY > oppY + opponent.spriteHeight && opponent.jumpTimer != 0))
			return;
		
		if(opponent.jumpTimer != 0 && jumpTimer != 0)
			return;
		
		
		if(oppY - posY > 2 * spriteHeight / 3)
		{
			if(actionState == heavyPunchState || actionState == heavyKickState)
			{
				if(opponent.actionState == crouchState)
					;
				else
				{
					if(isPlayer)
						game.sound.playSound(3);
					else
					{
						game.sound.playSound(4);
						game.sound.setVolume(100, 100L);
					}
					
					opponent.hp -= throwDamage;
					opponent.knockbackFrames = (byte)(knockbackForce * (isPlayer ? (game.comboTimer == 0 ? 1 : 0) : 1));
					opponent.stunTimer = attackCooldown;
					opponent.hitZone = 1;
				
					if(isPlayer)
					{				
						if(game.comboActive || (level == 8 && hitActive))
							game.comboFlag = true;
						else
							game.hitCount++;
					}
					else
					{
						game.actionReady = false;
					}
					
					afterAttack();
					
					return;
				}
			}
		}
		else if(oppY - posY > spriteHeight / 3 && oppY - posY <= 2 * spriteHeight / 3)
		{
			if(actionState == heavyPunchState || actionState == heavyKickState)
			{
				if(opponent.actionState == crouchPunchState)
					;
				else
				{
					if(isPlayer)
						game.sound.playSound(3);
					else
					{
						game.sound.playSound(4);
						game.sound.setVolume(100, 100L);
					}
					
					opponent.hp -= throwDamage;
					opponent.knockbackFrames = (byte)(knockbackForce * (isPlayer ? (game.comboTimer == 0 ? 1 : 0) : 1));
					opponent.stunTimer = attackCooldown;
					opponent.hitZone = 0;
				
					if(isPlayer)
					{				
						if(game.comboActive || (level == 8 && hitActive))
							game.comboFlag = true;
						else
							game.hitCount++;
					}
					else
					{
						game.actionReady = false;
					}
					
					afterAttack();
					
					return;
				}
			}
			else if(actionState == kickState || actionState == lowKickState)
			{
				if(opponent.actionState == crouchState)
					;
				else
				{
					if(isPlayer)
						game.sound.playSound(3);
					else
					{
						game.sound.playSound(4);
						game.sound.setVolume(100, 100L);
					}
					
					opponent.hp -= lightDamage;
					opponent.knockbackFrames = (byte)(knockbackForce * (isPlayer ? (game.comboTimer == 0 ? 1 : 0) : 1));
					opponent.stunTimer = attackCooldown;
					opponent.hitZone = -1;
				
					if(isPlayer)
					{				
						if(game.comboActive || (level == 8 && hitActive))
							game.comboFlag = true;
						else
							game.hitCount++;
					}
					else
					{
						game.actionReady = false;
					}
					
					afterAttack();
					
					return;
				}
			}
		}
		
		if(oppY - posY > spriteHeight / 3 || opponent.actionState != crouchState || (actionState != punchState && actionState != lowPunchState))
		{
			if(actionState == punchState || actionState == lowPunchState)
			{
				if(opponent.actionState == blockState && blockable[opponent.level - 1])
					;
				else
				{
					if(isPlayer)
						game.sound.playSound(3);
					else
					{
						game.sound.playSound(4);
						game.sound.setVolume(100, 100L);
					}
					
					opponent.hp -= heavyDamage;
					opponent.knockbackFrames = (byte)(knockbackForce * (isPlayer ? (game.comboTimer == 0 ? 1 : 0) : 1));
					opponent.stunTimer = attackCooldown;
					opponent.hitZone = -1;
				
					if(isPlayer)
					{				
						if(game.comboActive || (level == 8 && hitActive))
							game.comboFlag = true;
						else
							game.hitCount++;
					}
					else
					{
						game.actionReady = false;
					}
					
					afterAttack();
				}
			}
		}
		
		if((oppY - posY > spriteHeight / 3 || opponent.actionState != crouchPunchState) && (actionState == kickState || actionState == lowKickState))
		{
			if(opponent.actionState == blockState && blockable[opponent.level - 1])
				;
			else
			{
				if(isPlayer)
					game.sound.playSound(3);
				else
				{
					game.sound.playSound(4);
					game.sound.setVolume(100, 100L);
				}
				
				opponent.hp -= lightDamage;
				opponent.knockbackFrames = (byte)(kickDamage * (isPlayer ? (game.comboTimer == 0 ? 1 : 0) : 1));
				opponent.stunTimer = attackCooldown;
				opponent.hitZone = 0;
			
				if(isPlayer)
				{				
					if(game.comboActive || (level == 8 && hitActive))
						game.comboFlag = true;
					else
						game.hitCount++;
				}
				else
				{
					game.actionReady = false;
				}
				
				afterAttack();
			}
		}
		
		if(oppY - posY > spriteHeight / 3 || opponent.actionState != crouchBlockState || (actionState != heavyPunchState && actionState != heavyKickState))
		{
			if(actionState == heavyPunchState || actionState == heavyKickState)
			{
				if(isPlayer)
					game.sound.playSound(3);
				else
				{
					game.sound.playSound(4);
					game.sound.setVolume(100, 100L);
				}
				
				opponent.hp -= throwDamage;
				opponent.knockbackFrames = (byte)(jumpDamage * (isPlayer ? (game.comboTimer == 0 ? 1 : 0) : 1));
				opponent.stunTimer = attackCooldown;
				opponent.hitZone = 1;
				
				if(isPlayer)
				{				
					if(game.comboActive || (level == 8 && hitActive))
						game.comboFlag = true;
					else
						game.hitCount++;
				}
				else
				{
					game.actionReady = false;
				}
				
				afterAttack();
			}
		}
		
	}
	
	/**
	 * Retreats while touching, otherwise keeps a distance band: x = sightRange + stepCount -
	 * counter, and x / 2 truncates, so x of -16 or less advances, 16 or more retreats, and -15 to
	 * 15 stands.
	 */
	public void chooseAction()
	{
		if(game.touching)
			setAction(faceRight ? walkBackState : walkForwardState);
		else
		{
			if((sightRange + game.stepCount - game.counter) / stepSize < -7)
				setAction(faceRight ? walkForwardState : walkBackState);
			else if((sightRange + game.stepCount - game.counter) / stepSize > 7)
				setAction(faceRight ? walkBackState : walkForwardState);
			else
			{
				blocking = false;
				setAction(standState);
			}
		}
	}
	
	/**
	 * In mode other than 0, walks in the facing direction until the fighters touch, then applies
	 * game.chosenMove once.
	 */
	public void updateAi()
	{
		
		if(game.gameMode == 0)
			return;
		
		
			
		// Static value, so this setting applies to both fighters.
		if(opponent.spriteWidth > 56 && opponent.level != 2)
			reachStep = 2;
		else
			reachStep = 5;
			
			
		if(game.touching)
		{
			if(pendingAction == 0 && game.canAct)
			{
				// Clearing attacking stops paint calling this; canAct false and counter 0 wait for
				// the next decision.
				game.moveChosen = false;
				setAction(game.chosenMove);
				attacking = false;
				game.canAct = false;
				game.counter = 0;
			}
		}
		else
		{
			if(jumpTimer == 0)
				setAction(faceRight ? walkForwardState : walkBackState);
		}
	}
	
	/**
	 * Clamps the body on screen and draws it, positions the spark during a stun, and draws the
	 * shared effect.
	 */
	public void draw(Graphics g)
	{
		if(posX < 0)
			posX = 0; 
		
		if(posX + spriteWidth >= game.screenWidth)
			posX = game.screenWidth - spriteWidth;
		
		body.setPosition(posX, posY + yOffset);
		
		body.setFrame(stepFrames[actionState][frameStep]);
		
		// The body is hidden while the KO sprite shows.
		if(!koSprite.isVisible())
		{
			body.setVisible(true);
			body.draw(g);
		}
		
		if(stunTimer != 0)
		{
			if(game.gameMode != 0)
			{
				if(effectFirst)
				{
					// Opponent's jump offset is taken once per stun, so the spark keeps that
					// height until the stun ends.
					sparkOffsetY = opponent.yOffset;
					effectFirst = false;
				}
					
				// Column 1 + hitZone; facing left mirrors from the right edge. Level 1 with
				// hitZone 0 puts the spark at posX + 28, or posX + 56 - 28.
				sparkSprite.setPosition(posX + (faceRight ? effectOffsetX[level - 1][1 + hitZone] : spriteWidth - effectOffsetX[level - 1][1 + hitZone] ), posY + effectOffsetY[level - 1][1 + hitZone] + yOffset + sparkOffsetY);
			}
		}
		else
			effectFirst = true;
		
		if(hitActive || knocked)
		{	
			effectSprite.setVisible(true);
			effectSprite.draw(g);
			
		}
	}
	
	/**
	 * Hides the shared effect, body and KO sprite.
	 */
	public void stopEffects()
	{
		effectSprite.setVisible(false);
		body.setVisible(false);
		koSprite.setVisible(false);
	}
	
	/**
	 * Tests only the point (dx + dw, dy + dh) against the box moved to (posX, posY), edges
	 * included; box {10, 5, 40, 50} at (100, 200) accepts x 110 to 140 and y 205 to 250.
	 */
	boolean hitTest(byte[] box, int dx, int dy, int dw, int dh, int posX, int posY)
	{
		if(dx + dw < box[0] + posX || dx + dw > box[2] + posX || dy + dh < box[1] + posY || dy + dh > box[3] + posY)
				return false;
			else
				return true;
	}
	
	/**
	 * True when the opponent's active effect's top-left point lies inside this fighter's block box
	 * for the current body frame, a row of the 18-row table.
	 */
	public boolean isHitting()
	{
		if(game.gameMode == 0)
			return false;
			
		if(!opponent.hitActive)
			return false;
			
		if(faceRight)
		{
			if(hitTest(blockBoxes[body.frame], effectSprite.x, effectSprite.y, 0, 0, posX, posY))
				return true;
		}
		else
		{
			// Facing left, the box first goes through game.shiftBounds with the body frame width.
			if(hitTest(game.shiftBounds(blockBoxes[body.frame], body.frameWidth), effectSprite.x, effectSprite.y, 0, 0, posX, posY))
				return true;
		}
		
		return false;
		
	}
	
	/**
	 * Starts an effect for an action listed in hitActions; if an effect is already out, a listed
	 * action instead drops the fighter to standing.
	 */
	public void onHit(int action)
	{
		if(hitActive || knocked)
		{
			for(int h = 0; h < hitActions.length; h++)
			{
				if(hitActions[h] == action)
				{
					actionState = standState;
					frameStep = 0;
				}
			}
		}
			
		for(int h = 0; h < hitActions.length; h++)
		{
			// The check on hitActive lets only the first matching entry start the effect.
			if(action == hitActions[h] && !hitActive)
			{
				hitActive = true;
				frameIndex = 0;
				// hitActions[animIndex] gives this action back, which paint uses to resolve the
				// hit.
				animIndex = frameMap[action];
				if(faceRight)
					effectSprite.x = posX + spriteWidth;
				else
					effectSprite.x = posX;
				
				// Launch height by move; with height 56, kicks start 11 pixels down and heavy
				// moves 33.
				if(action == punchState || action == lowPunchState)
					effectSprite.y = posY;
				else if(action == kickState || action == lowKickState)
					effectSprite.y = posY + spriteHeight * 1 / 5;
				else if(action == heavyPunchState || action == heavyKickState)
					effectSprite.y = posY + spriteHeight * 3 / 5;
				
				if(faceRight)
					facingLeft = false;
				else
					facingLeft = true;
			}
		}
	}
		
	/**
	 * True once the effect has reached within a third of this fighter's width from its far side;
	 * with width 56 and posX 100, an effect at x 115 gives 15 < 18.
	 */
	public boolean isBlocked()
	{
		if(game.gameMode == 0)
			return false;
		
		if(opponent.facingLeft)
		{
			if(effectSprite.x - posX < spriteWidth * 1 / 3)
				return true;
		}
		else
		{
			if(posX + spriteWidth - (effectSprite.x + effectSprite.frameWidth )< spriteWidth * 1 / 3)
				return true;
		}
		
		return false;
	}
	
	/**
	 * Moves the effect 2 pixels per call toward facingLeft's side, clears it once fully off
	 * screen, and steps its frame every 2 calls, a 6-call cycle over 3 frames.
	 */
	public void updateEffect()
	{
		effectSprite.x += (facingLeft ? -1 : 1) * moveSpeed;
		
		
		if(effectSprite.x < -effectSprite.frameWidth || effectSprite.x > game.screenWidth)
		{
			hitActive = false;
			knocked = false;
		}
		
		frameTicker++;
		
		if(frameTicker >= 2)
		{
			frameTicker = 0;
			frameIndex++;
		
			if(frameIndex >= frameCount)
				frameIndex = 0;
		}
		
		effectSprite.setFrame(frameIndex);
	}
	
	/**
	 * Per-tick update; it also draws the KO sprite when hp is gone.
	 */
	public void paint(Graphics g)
	{
		if(attacking)
			updateAi();
		
		if(blocking)
			chooseAction();
		
		// While hp is 0 or less, every call redraws the KO sprite, calls finishRound and returns
		// before any other update.
		if(hp <= 0)
			{
				koSprite.setPosition(posX, posY + (spriteHeight >> 1));
				koSprite.setFrame(0);
				koSprite.setVisible(true);
				
				
				
				koSprite.draw(g);
				
				hp = 0;
				
				idleTimer = 0;
				
				game.knockedOut = true;
				
				
				if(idleTimer == 0)
				{				
					game.finishRound();
				}
	
				return;
			}
			
		if(faceRight)
			body.setFlipMode(0);
		else
			body.setFlipMode(1);
			
		// Stun only times the spark placement in draw.
		if(stunTimer != 0)
		{
			stunTimer--;
		}
		
		if(knockbackFrames != 0)
		{
			// A CPU in an attack state 5 to 10 keeps its knockback pending until it leaves that
			// state; the player is pushed at once.
			if((!isPlayer && (actionState <= jumpState || actionState > heavyKickState)) || isPlayer)
			{
				actionState = knockbackState;
				// Step 0 each tick holds the first knockback pose.
				frameStep = 0;
				
				// Pushed away from the facing side by dashSpeed; near an edge the world scrolls
				// instead.
				if(posX + dashSpeed + spriteWidth <= game.screenWidth && posX - dashSpeed > 0)
					posX += (faceRight ? -1 : 1) * dashSpeed;
				else
					tryMove(!faceRight);
				
				knockbackFrames--;
				
				// End of knockback gives input back to the side that was hit and returns to stand
				// or jump.
				if(knockbackFrames == 0)
				{
					comboLocked = false;
					
					if(!isPlayer)
					{	
						game.canAct = true;
					}
					else
					{	
						game.actionReady = true;
					}
						
					if(jumpTimer == 0)
						setAction(standState);
					else
						setAction(jumpState);
				}
			}
		}
		
		if(game.gameMode != 0)
		{
			if(opponent.hitActive && isHitting())
			{
				if(!game.moveChosen && !isPlayer)
				{
					// Swaps in the action that launched the effect so the callee sees it, then
					// restores the real state.
					int tmp = opponent.actionState;
					opponent.actionState = opponent.hitActions[opponent.animIndex];
					game.autoAttackNoTimer();
					opponent.actionState = tmp;
				}
			
				if(isBlocked())
				{
					// The effect is used up before damage, so it resolves only once.
					opponent.hitActive = false;
					int tmp = opponent.actionState;
					opponent.actionState = opponent.hitActions[opponent.animIndex];
					opponent.attackInRange();
					opponent.actionState = tmp;
					
					// The player's pause ends once the opponent has no hold left; a pending spawn
					// makes the opponent strike back.
					if(isPlayer && game.pauseTimer != 0 && opponent.pendingAction == 0)
					{
						if(opponent.recoilTimer != 0)
						{
							recoilTimer = 0;
							game.canAct = true;
						}
						
						game.pauseTimer = 0;
						game.canAct = true;
						game.moveChosen = false;
						
						if(game.spawnTimer != 0 && !opponent.comboLocked)
						{
							opponent.attack();
							game.spawnTimer = 0;
							game.attackTimer = game.restTimer;
						}
							
						opponent.setAction(standState);
					}
				}
			}
		}
		
		if(hitActive || knocked)
			updateEffect();
		
		if(pendingAction != 0)
		{
			// With 8 hold ticks the hit fires when the counter reaches 4; with 1 tick it fires and
			// ends on the same paint.
			pendingAction--;
			
			// the hit lands halfway through the hold
			if(pendingAction == (actionHoldFrames[actionState] >> 1))
			{
				onHit(actionState);
				
				if(!comboLocked)
					attack();
					
				if(game.gameMode != 0 && isPlayer && game.pauseTimer != 0 && opponent.pendingAction == 0)
				{					
					if(opponent.recoilTimer != 0)
					{
						recoilTimer = 0;
						game.canAct = true;
					}
						
					game.pauseTimer = 0;
					game.canAct = true;
					
					hitActive = false;
					knocked = false;
					
					if(game.spawnTimer != 0 && !opponent.comboLocked)
					{
						opponent.attack();
						game.spawnTimer = 0;
						game.attackTimer = game.restTimer;
					}
								
					opponent.setAction(standState);
				}
				
			}
			
			if(pendingAction == 0)
			{
				if(isPlayer)
				{
					game.actionReady = true;
				}
				else
				{
					// CPU chain bookkeeping: spawnTimer reloads from minChain, and attackTimer
					// drops by one and is saved in restTimer.
					game.spawnTimer = game.minChain;
					game.attackTimer--;
					game.restTimer = game.attackTimer;
					game.canAct = true;
				}
				
				if(jumpTimer != 0)
					setAction(jumpState);
				else
				{
					setAction(standState);
				}
			}
		}
		
		// The CPU regains action and stands when its recoil runs out.
		if(recoilTimer != 0)
		{
			recoilTimer--;
			if(!isPlayer)
				if(recoilTimer == 0)
				{
					game.canAct = true;
					setAction(standState);
				}
		}
		
		lastInputFrame++;
		
		// updateFrame runs once per thinkInterval paints.
		if(lastInputFrame >= thinkInterval)
		{	
			updateFrame();
			lastInputFrame = 0;
		}
		
		// Starting at 6 and adding 6, the rise takes 9 paints to 60, flips to -60, and falls 9
		// paints to 0, so yOffset goes to -54 and back to 0.
		if(jumpTimer != 0)
		{
			if(jumpTimer >= maxAirTime)
			{
				jumpTimer = maxAirTime;
				jumpTimer = (byte)-jumpTimer;
				game.scrollY += gravity;
			}
						
			jumpTimer += gravity;
			
			if(game.gameMode == 0)
			{
				if(jumpTimer == 0)
					;
				else if(jumpTimer > 0)
					game.scrollY += gravity;
				else if(jumpTimer < 0)
					game.scrollY -= gravity;
			}
			else if((Math.abs(jumpTimer) > Math.abs(opponent.jumpTimer) && jumpTimer != 0))
			{
				if(jumpTimer > 0)
					game.scrollY += gravity;
				else if(jumpTimer < 0)
					game.scrollY -= gravity;
			}
			
			if(jumpTimer == 0)
			{
				if(game.gameMode != 0)
				{
					if(jumpTimer > 0)
						opponent.yOffset += gravity;
					else if(jumpTimer < 0)
						opponent.yOffset -= gravity;
				}
			}
			else if(jumpTimer > 0)
				yOffset -= gravity;
			else if(jumpTimer < 0)
				yOffset += gravity;
			else
				yOffset = 0;
			
				
			// Drifts 2 pixels sideways every turnDelay + 1 paints, backwards when game.jumpBack is
			// set, scrolling at edges.
			if(turnCounter == 0)
			{
				if(faceRight)
				{
					if(posX + 2 + spriteWidth <= game.screenWidth)
					{
						if(game.jumpBack)
							posX -= 2;
						else
							posX += 2;
					}
					else 
					{
						tryMove(true);
					}
				}
				else if(posX - 2 >= 0)
				{
					if(game.jumpBack)
						posX += 2;
					else
						posX -= 2;
				}
				else 
				{
					tryMove(false);
				}
					
				turnCounter = turnDelay;
			}
			else
			{
				turnCounter--;
			}
			
			// Landing returns to standing, for the CPU only when game.pauseTimer is 0.
			if(jumpTimer == 0)
			{
					if(game.pauseTimer == 0 && !isPlayer || isPlayer)
						setAction(standState);
			}
		}
	}
}
