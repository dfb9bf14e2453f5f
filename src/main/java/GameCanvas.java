import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Canvas and game loop in one class: run() advances state on its own thread, paint() draws it, and
 * key callbacks feed input. Fields are shared across those threads; only the key buffer and the
 * action queue are synchronized.
 */
public class GameCanvas extends FullCanvas implements Runnable {

    int score;
    int multiplierOne;
    int multiplierTwo;
    int multiplierThree;
    int multiplierFour;
    boolean comboActive = false;
    boolean comboFlag = false;
    int leftX;
    int rightX;
    int roundCount = 0;
    int stunTimer = 0;
    boolean bonusPending = false;
    boolean rapidFlag = false;
    public boolean running = false;
    public String[] labels = new String[8];
    public boolean swapped = false;
    public static final int MODE_NONE = 0;
    public static final int MODE_ONE = 1;
    public static final int MODE_TWO = 2;
    public int mode = 1;
    public int introTimer = 0;
    public byte levelA = -1;
    public byte levelB = -1;
    public boolean stageCleared;
    public boolean failed;
    public boolean winLeft;
    public byte winsA;
    public byte winsB;
    public byte scrollX;
    public byte scrollY;
    public byte offsetX;
    public byte offsetY;
    public int pauseTimer;
    public int pauseLength = 50;
    public byte timeLeft;
    public byte tickDelay;
    public int stage;
    int frameCounter = 0;
    int frameToggle = 0;
    boolean showingRound = false;
    boolean showTitle = false;
    static final int MAX_LIVES = 3;
    public byte tickLimit = 10;
    public boolean pieceSettled;
    public boolean gameOver;
    public static int screenWidth = 176;
    public static int screenHeight = 208;
    public byte lockDelay = 5;
    public byte dropTimer;
    public byte spawnDelay = 16;
    public int pauseAfterLock;
    public int maxDepth = 3;
    public byte rowsPerTick = 10;
    public byte gravityStep;
    public byte rowCounter;
    private static byte defaultDropDelay = 1;
    public byte dropSpeed = 25;
    public byte resetTimer;
    public byte rotateCooldown;
    public byte holdTime = 5;
    public byte threshold = 80;
    public byte minDelay = 5;
    public byte maxDelay = 5;
    public byte wait;
    public byte restTime;
    public byte pieceIndex;
    public int bufferCount;
    public byte fallTimer;
    public boolean canAct;
    public boolean ready;
    boolean actionPending;
    public static boolean debug = false;
    public static String log = "";
    int lastKey;
    int[] inputBuffer = {0, 0, 0};
    int[] actionQueue = {-1, -1, -1, -1};
    public static DirectGraphics directGraphics;
    public static KungFu engine = null;
    public boolean loading;
    public static boolean exiting;
    public static boolean paused;
    public Player2 player = null;
    public Player2 opponent = null;
    private Random random;
    public static boolean shown = false;
    public boolean forceDraw = true;
    public byte blinkCounter;
    public byte blinkPeriod = 6;
    public Sprite splash;
    public static byte splashTimer;
    public static byte splashLength = 120;

    /**
     * After lockDelay attack calls, wait is cleared and ready is set, which allows the AI to act
     * on its next scheduling pass. The byte keeps counting past lockDelay, so this fires only on
     * the exact step.
     */
    public void advanceLockTimer() {
        dropTimer = (byte) (dropTimer + 1);
        if (dropTimer == lockDelay) {
            wait = 0;
            ready = true;
        }
    }

    public void resetInput() {
        this.canAct = false;
        this.actionPending = false;
        this.player.tick();
        if (this.collide) {
            this.aiDecide();
        }
    }

    /**
     * Same decision table as aiDecide, but without the collision and wait checks. It also only
     * acts when the opponent is in one of the four states listed.
     */
    public void aiDecideEarly() {
        if (this.mode == 0) {
            this.ready = false;
            this.aiMoving = false;
            return;
        }
        // The threshold is a percentage: 80 means about 80% of eligible ticks react. Each reaction
        // clears ready and starts resetTimer. run() counts that down before the opponent returns
        // to idle.
        if (this.opponent.busy == 0 && this.ready && (this.opponent.state == Player2.STATE_IDLE || this.opponent.state == Player2.STATE_PUNCH || this.opponent.state == Player2.STATE_KICK || this.opponent.state == Player2.STATE_BLOCK)) {
            this.aiMoving = false;
            if (this.randomBelow(100) < this.threshold) {
                if (this.player.actionTimer != 0) {
                    this.aiMoving = true;
                }
                if (this.player.state == Player2.STATE_HURT_HIGH || this.player.state == Player2.STATE_HURT_HIGH_ALT) {
                    if (!this.opponent.hasPending()) {
                        this.opponent.setState(Player2.STATE_PUNCH);
                        this.ready = false;
                        this.resetTimer = this.dropSpeed;
                    }
                    return;
                }
                if (this.player.state == Player2.STATE_HURT_LOW || this.player.state == Player2.STATE_HURT_LOW_ALT) {
                    if (!this.opponent.hasPending()) {
                        this.opponent.setState(Player2.STATE_KICK);
                        this.ready = false;
                        this.resetTimer = this.dropSpeed;
                    }
                    return;
                }
                if (this.player.state == Player2.STATE_JUMP || this.player.state == Player2.STATE_GET_UP) {
                    if (!this.opponent.hasPending()) {
                        this.opponent.setState(Player2.STATE_BLOCK);
                        this.ready = false;
                        this.resetTimer = this.dropSpeed;
                    }
                    return;
                }
            }
        }
    }

    /**
     * The AI reacts to the player's current state only while the fighters' boxes touch, the
     * opponent isn't busy, and a wait is still pending.
     */
    public void aiDecide() {
        this.canAct = false;
        this.actionPending = false;
        if (this.mode == 0) {
            this.aiMoving = false;
            this.ready = false;
            return;
        }
        if (this.collide && this.opponent.busy == 0 && this.wait > 0 && this.ready) {
            this.aiMoving = false;
            if (this.randomBelow(100) < this.threshold) {
                if (this.player.actionTimer != 0) {
                    this.aiMoving = true;
                }
                if (this.player.state == Player2.STATE_HURT_HIGH || this.player.state == Player2.STATE_HURT_HIGH_ALT) {
                    if (!this.opponent.hasPending()) {
                        this.opponent.setState(Player2.STATE_PUNCH);
                        this.ready = false;
                        this.resetTimer = this.dropSpeed;
                    }
                    return;
                }
                if (this.player.state == Player2.STATE_HURT_LOW || this.player.state == Player2.STATE_HURT_LOW_ALT) {
                    if (!this.opponent.hasPending()) {
                        this.opponent.setState(Player2.STATE_KICK);
                        this.ready = false;
                        this.resetTimer = this.dropSpeed;
                    }
                    return;
                }
                if (this.player.state == Player2.STATE_JUMP || this.player.state == Player2.STATE_GET_UP) {
                    if (!this.opponent.hasPending()) {
                        this.opponent.setState(Player2.STATE_BLOCK);
                        this.ready = false;
                        this.resetTimer = this.dropSpeed;
                    }
                    return;
                }
            }
        }
    }

    /**
     * A forward walk that reaches the opponent's hurtbox, or that starts while idle, turns into a
     * kick. The kick is forced only when the opponent is in a low-hurt state. Otherwise it happens
     * only if the player is idle.
     */
    public void forceDropIfStuck() {
        if (this.mode != 0) {
            if (this.collideBottom || this.player.isIdle()) {
                if (this.player.state == Player2.STATE_WALK_BACK && this.player.flipped
                        || (this.player.state == Player2.STATE_WALK_FORWARD && !this.player.flipped)) {
                    if (this.opponent.state != Player2.STATE_HURT_LOW && this.opponent.state != Player2.STATE_HURT_LOW_ALT) {
                        if (this.player.isIdle()) {
                            this.player.setState(Player2.STATE_KICK);
                            this.ready = false;
                            // This cooldown blocks the forward-walk key in run() for 5 in-fight
                            // ticks, so the kick isn't cancelled at once.
                            this.rotateCooldown = (byte) 5;
                        }
                    } else {
                        this.player.setState(Player2.STATE_KICK);
                        this.ready = false;
                        this.rotateCooldown = (byte) 5;
                    }
                }
            }
        }
    }

    /**
     * Runs once every defaultDropDelay+1 ticks. While ready is false it only drains wait. Once
     * wait reaches zero it picks a random opponent move.
     */
    public void spawnNextPiece() {
        if (this.mode == 0) {
            return;
        }
        if (!this.ready) {
            if (this.wait > 0) {
                this.wait = (byte) (this.wait - 1);
            }
            return;
        }
        if (this.wait <= 0) {
            this.resetTimer = (byte) 0;
            this.opponent.hold = false;
            this.opponent.canSpawn = true;
            // Once wait has gone below a randomized negative limit, a fresh wait of minDelay+1 ..
            // minDelay+maxDelay is drawn. With 5 and 5 that gives 6..10.
            if (this.wait < -1 - this.holdTime + this.randomBelow(this.holdTime)) {
                this.wait = (byte) (this.minDelay + 1 + this.randomBelow(this.maxDelay));
                this.forceDraw = true;
                this.opponent.canSpawn = false;
            }
            int found = 0;
            while (!this.pieceSettled) {
                // Tries codes 4..10 until one is valid for the opponent. If none are, the loop
                // never ends. A valid code that is not in blockedPieces leaves pieceSettled true,
                // so no later call picks again until pieceSettled is cleared.
                this.pieceIndex = (byte) (4 + this.randomBelow(7));
                if (this.opponent.validPiece[this.pieceIndex]) {
                    this.pieceSettled = true;
                    int index = 0;
                    while (index < this.opponent.blockedPieces.length) {
                        if (this.pieceIndex != this.opponent.blockedPieces[index]) {
                            index++;
                            continue;
                        }
                        this.opponent.canSpawn = false;
                        this.pieceSettled = false;
                        this.opponent.setState(this.pieceIndex);
                        this.ready = false;
                        this.dropTimer = (byte) 0;
                        found = 1;
                        break;
                    }
                    if (found != 0) {
                        return;
                    }
                }
            }
            return;
        }
        this.opponent.canSpawn = false;
        this.rowCounter++;
        // Every rowsPerTick countdown steps, the opponent is told to hold and gravityStep is
        // re-rolled in 0..19.
        if (this.rowCounter == this.rowsPerTick) {
            this.forceDraw = true;
            this.gravityStep = (byte) this.randomBelow(20);
            this.rowCounter = 0;
        }
        if (this.forceDraw) {
            this.opponent.hold = true;
            this.forceDraw = false;
        }
        this.wait = (byte) (this.wait - 1);
    }

    private void animateSequenceA(int offset) {
        try {
            this.stepCounter++;
            if (this.stepCounter > 1) {
                this.stepIndex[0]++;
                this.stepIndex[1]++;
                this.stepCounter = 0;
                // Flips every two calls. The loser's sprite uses this as a two-frame blink.
                this.toggle = this.toggle == 1 ? 0 : 1;
            }
            // The sequence tables are indexed by fighter number minus one. Both levelA and levelB
            // must already be chosen, or the index is -2 and the catch below swallows it.
            if (this.stepIndex[0] >= this.sequencesB[this.levelB - 1].length) {
                this.stepIndex[0] = 0;
            }
            if (this.stepIndex[1] >= this.sequencesB[this.levelA - 1].length) {
                this.stepIndex[1] = 0;
            }
            this.opponent.clock.setSequence(1);
            this.player.clock.setSequence(0);
            this.opponent.clock.setFrame(this.sequencesB[this.levelB - 1][this.stepIndex[0]]);
            this.player.clock.setFrame(this.sequencesB[this.levelA - 1][this.stepIndex[1]]);
            this.player.clock.setPosition(this.leftX, screenHeight - this.player.clock.height - 4 - offset);
            this.player.shadow.setPosition(this.player.shadow.x, screenHeight - 4 - 28 - offset);
            this.opponent.shadow.setPosition(this.opponent.shadow.x, screenHeight - 4 - 28 - offset);
            this.opponent.clock.setPosition(this.rightX, screenHeight - this.opponent.clock.height - 4 - offset);
            if (this.winLeft) {
                this.player.clock.setVisible(true);
                if (this.swapped) {
                    this.opponent.shadow.setVisible(true);
                    this.opponent.clock.setVisible(false);
                } else {
                    this.opponent.clock.setFrame(this.toggle);
                    this.opponent.clock.setVisible(true);
                    this.opponent.shadow.setVisible(false);
                }
            } else {
                this.opponent.clock.setVisible(true);
                if (this.swapped) {
                    this.player.shadow.setVisible(true);
                    this.player.clock.setVisible(false);
                } else {
                    this.player.shadow.setVisible(false);
                    this.player.clock.setFrame(this.toggle);
                    this.player.clock.setVisible(true);
                }
            }
        } catch (Exception exception) {
        }
    }

    /**
     * The frame advances every second call and wraps to the start of each fighter's sequence.
     * Exceptions are swallowed, so a missing sprite only skips the animation for that frame.
     */
    private void animateSequenceB(int offset) {
        try {
            this.stepCounter++;
            if (this.stepCounter > 1) {
                this.stepIndex[0]++;
                this.stepIndex[1]++;
                this.stepCounter = 0;
            }
            if (this.stepIndex[0] >= this.sequencesA[this.levelB - 1].length) {
                this.stepIndex[0] = 0;
            }
            if (this.stepIndex[1] >= this.sequencesA[this.levelA - 1].length) {
                this.stepIndex[1] = 0;
            }
            this.opponent.clock.setSequence(1);
            this.player.clock.setSequence(0);
            this.opponent.clock.setFrame(this.sequencesA[this.levelB - 1][this.stepIndex[0]]);
            this.player.clock.setFrame(this.sequencesA[this.levelA - 1][this.stepIndex[1]]);
            this.opponent.clock.setSequence(1);
            this.opponent.clock.setVisible(true);
            this.player.clock.setVisible(true);
            this.player.clock.setPosition(10, screenHeight - this.player.clock.height - 4 - offset);
            this.opponent.clock.setPosition(screenWidth - 10 - this.opponent.clock.width, screenHeight - this.opponent.clock.height - 4 - offset);
        } catch (Exception exception) {
        }
    }

    public void repaintNow() {
        this.repaint();
        this.serviceRepaints();
    }

    /**
     * The outline is drawn as four black copies offset by 0 or 2 pixels. The colored text is drawn
     * last at +1,+1, so it sits centered inside them.
     */
    public void drawOutlinedText(Graphics graphics, String text, int x, int y, int anchor, int color, boolean outlined) {
        if (outlined) {
            graphics.setColor(0);
            graphics.drawString(text, x, y, anchor);
            graphics.drawString(text, x + 2, y, anchor);
            graphics.drawString(text, x + 2, y + 2, anchor);
            graphics.drawString(text, x, y + 2, anchor);
        }
        graphics.setColor(color);
        graphics.drawString(text, x + 1, y + 1, anchor);
    }

    /**
     * The bonus lines show the scoring formulas as count x rate = points. kind 0 shows only the
     * total. Health is halved before multiplying, so 57 health at factor 2 gives 28x2=56.
     */
    public void drawScoreLine(Graphics graphics, int y, int kind, int factor) {
        if (kind == 1) {
            this.drawOutlinedText(graphics, "" + engine.strings[49] + this.multiplierOne + "x" + (5 * factor) + "=" + (this.multiplierOne * 5 * factor), 3, y, 20, 16776960, true);
        } else if (kind == 2) {
            this.drawOutlinedText(graphics, "" + engine.strings[50] + this.multiplierTwo + "x" + (10 * factor) + "=" + (this.multiplierTwo * 10 * factor), 3, y, 20, 16776960, true);
        } else if (kind == 3) {
            this.drawOutlinedText(graphics, "" + engine.strings[51] + this.multiplierThree + "x" + (2 * factor) + "=" + (this.multiplierThree * 2 * factor), 3, y, 20, 16776960, true);
        } else if (kind == 4) {
            this.drawOutlinedText(graphics, "" + engine.strings[52] + (this.multiplierFour / 2) + "x" + (factor) + "=" + (this.multiplierFour / 2 * factor), 3, y, 20, 16776960, true);
        }
        this.drawOutlinedText(graphics, engine.strings[47] + this.score, 3, y + 18, 20, 16776960, true);
    }

    public void paint(Graphics graphics) {
        int n2;
        int scoreFactor;
        // Later stages multiply every bonus: stage 1 doubles it, stage 2 triples it, and any other
        // value leaves it unchanged.
        if (this.stage == 1) {
            scoreFactor = 2;
        } else if (this.stage == 2) {
            scoreFactor = 3;
        } else {
            scoreFactor = 1;
        }
        graphics.setFont(Font.getFont(32, 1, 16));
        directGraphics = DirectUtils.getDirectGraphics(graphics);
        n2 = 16776960;
        try {
            // Render branches follow the same priority as run(): round summary, title, splash,
            // intro, selection, result pause, fight. Only the first matching one is drawn.
            if (this.running && !exiting) {
                if (this.showingRound) {
                    this.background.setOffset(0, 0);
                    this.background.draw(graphics);
                    this.animateSequenceB(0);
                    this.player.clock.setVisible(true);
                    this.player.clock.setPosition((screenWidth >> 1) - (this.player.clock.width >> 1), this.player.clock.y);
                    this.player.clock.draw(graphics);
                    this.drawOutlinedText(graphics, engine.strings[42], screenWidth >> 1, 50, 17, 16776960, true);
                    this.drawOutlinedText(graphics, engine.strings[43], screenWidth >> 1, 70, 17, 16776960, true);
                    if (this.mode == 2) {
                        this.drawScoreLine(graphics, 70, 0, scoreFactor);
                    }
                } else if (this.showTitle) {
                    this.background.setOffset(0, 0);
                    this.background.draw(graphics);
                    this.animateSequenceA(0);
                    this.player.clock.setPosition((screenWidth >> 1) - (this.player.clock.width >> 1), this.player.clock.y);
                    this.player.shadow.setPosition((screenWidth >> 1) - (this.player.clock.width >> 1), this.player.shadow.y);
                    this.player.clock.draw(graphics);
                    this.player.shadow.draw(graphics);
                    this.drawOutlinedText(graphics, engine.strings[44], screenWidth >> 1, 50, 17, 16776960, true);
                    this.drawOutlinedText(graphics, engine.strings[45], screenWidth >> 1, 70, 17, 16776960, true);
                    if (this.mode == 2) {
                        this.drawScoreLine(graphics, 70, 0, scoreFactor);
                    }
                } else if (splashTimer > 0) {
                    if (this.splash != null) {
                        this.splash.draw(graphics);
                    }
                } else if (this.introTimer > 0) {
                    this.animateSequenceB(0);
                    this.background.draw(graphics);
                    this.player.clock.draw(graphics);
                    this.opponent.clock.draw(graphics);
                    if (this.mode == 2) {
                        this.drawOutlinedText(graphics, "" + engine.strings[28] + " " + this.roundCount, screenWidth >> 1, 50, 17, 16776960, true);
                    }
                    this.drawOutlinedText(graphics, "" + this.labels[this.levelA - 1] + " " + engine.strings[29] + " " + this.labels[this.levelB - 1], screenWidth >> 1, 70, 17, 16776960, true);
                    this.player.clock.setVisible(false);
                    this.opponent.clock.setVisible(false);
                } else {
                    ++this.blinkCounter;
                    // The color blinks between yellow and green: yellow while the counter is below
                    // blinkPeriod, green until it passes twice that, then it restarts.
                    n2 = this.blinkCounter < this.blinkPeriod ? 16776960 : 65280;
                    if (this.blinkCounter > this.blinkPeriod << 1) {
                        this.blinkCounter = 0;
                    }
                    if (this.choosing) {
                        this.drawChooseScreen(graphics);
                        this.drawOutlinedText(graphics, this.labels[this.choice], (screenWidth >> 1) - 1, screenHeight - 20, 33, 16776960, false);
                        if (this.levelA < 0) {
                            this.drawOutlinedText(graphics, engine.strings[30], (screenWidth >> 1) - 1, 50, 17, 16776960, false);
                        } else {
                            this.drawOutlinedText(graphics, engine.strings[31], (screenWidth >> 1) - 1, 50, 17, 16776960, false);
                        }
                    } else if (this.pauseTimer != 0 && this.loading) {
                        logoSprite.setPosition(0, 176);
                        logoSprite.draw(graphics);
                        this.background.setVisible(true);
                        this.background.draw(graphics);
                        if (this.pauseTimer < 20) {
                            this.animateSequenceB(32);
                        } else {
                            this.animateSequenceA(32);
                        }
                        this.opponent.clock.draw(graphics);
                        this.player.clock.draw(graphics);
                        this.opponent.shadow.draw(graphics);
                        this.player.shadow.draw(graphics);
                        this.player.clock.setVisible(false);
                        this.player.shadow.setVisible(false);
                        this.opponent.clock.setVisible(false);
                        this.opponent.shadow.setVisible(false);
                        if (this.pauseTimer < 20) {
                            this.scrollX = 0;
                            this.scrollY = 0;
                            this.background.setOffset(this.offsetX, this.offsetY);
                            this.drawOutlinedText(graphics, engine.strings[32], screenWidth >> 1, 50, 17, n2, true);
                        } else {
                            this.background.setOffset(this.offsetX, this.offsetY);
                            if (this.winLeft) {
                                // Bonuses are added on exact pauseTimer values counted down by
                                // run(), 5 steps apart. A repaint at the same value finds the score
                                // line already moved on and adds nothing. At 25 the counters are
                                // cleared.
                                if (this.pauseTimer == 45) {
                                    this.scoreLine = 1;
                                } else if (this.pauseTimer == 40 && this.scoreLine != 2) {
                                    this.score += this.multiplierOne * 5 * scoreFactor;
                                    this.scoreLine = 2;
                                } else if (this.pauseTimer == 35 && this.scoreLine != 3) {
                                    this.score += this.multiplierTwo * 10 * scoreFactor;
                                    this.scoreLine = 3;
                                } else if (this.pauseTimer == 30 && this.scoreLine != 4) {
                                    this.score += this.multiplierThree * 2 * scoreFactor;
                                    this.scoreLine = 4;
                                } else if (this.pauseTimer == 25) {
                                    this.score += this.multiplierFour / 2 * scoreFactor;
                                    this.scoreLine = 0;
                                    this.comboActive = false;
                                    this.multiplierOne = 0;
                                    this.multiplierTwo = 0;
                                    this.multiplierThree = 0;
                                    this.multiplierFour = 0;
                                }
                                if (this.mode == 2) {
                                    this.drawScoreLine(graphics, 70, this.scoreLine, scoreFactor);
                                }
                                this.drawOutlinedText(graphics, engine.strings[33], screenWidth >> 1, 50, 17, n2, true);
                            } else {
                                if (this.mode == 2) {
                                    this.drawScoreLine(graphics, 70, this.scoreLine, scoreFactor);
                                }
                                this.drawOutlinedText(graphics, engine.strings[34], screenWidth >> 1, 50, 17, n2, true);
                            }
                        }
                        System.gc();
                    } else if (this.loading) {
                        logoSprite.setPosition(0, 176);
                        logoSprite.draw(graphics);
                        this.drawFrame(graphics);
                        if (this.mode != 0) {
                            // The 74-pixel bars scale with health. The left bar is anchored at
                            // x=78 and grows leftward by moving its x, while the right bar grows
                            // rightward from 97.
                            int leftHealth = 74 * this.player.health / this.player.maxHealth;
                            int rightHealth = 0;
                            if (this.mode != 0) {
                                rightHealth = 74 * this.opponent.health / this.opponent.maxHealth;
                            }
                            this.leftBar.setPosition(78 - leftHealth, 3);
                            this.leftBar.width = leftHealth;
                            this.leftBar.draw(graphics);
                            this.rightBar.setPosition(97, 3);
                            this.rightBar.width = rightHealth;
                            this.rightBar.draw(graphics);
                        } else if (this.stunTimer > 0 || this.waitingInput || this.levelA == 8 && this.player.active) {
                            this.drawOutlinedText(graphics, engine.strings[46], screenWidth >> 1, 10, 17, 16776960, true);
                        }
                    } else {
                        logoSprite.setPosition(0, 176);
                        logoSprite.draw(graphics);
                        this.background.setVisible(true);
                        this.background.draw(graphics);
                        if (this.stageCleared || this.failed) {
                            this.animateSequenceA(32);
                        }
                        if (this.mode != 0) {
                            this.opponent.clock.draw(graphics);
                            this.opponent.shadow.draw(graphics);
                        }
                        this.player.clock.draw(graphics);
                        this.player.shadow.draw(graphics);
                        if (this.mode != 0) {
                            this.opponent.clock.setVisible(false);
                        }
                        this.player.clock.setVisible(false);
                        if (this.stageCleared) {
                            if (this.mode == 2 && this.levelB < 8) {
                                if (this.pauseTimer == 45) {
                                    this.scoreLine = 1;
                                } else if (this.pauseTimer == 40 && this.scoreLine != 2) {
                                    this.score += this.multiplierOne * 5 * scoreFactor;
                                    this.scoreLine = 2;
                                } else if (this.pauseTimer == 35 && this.scoreLine != 3) {
                                    this.score += this.multiplierTwo * 10 * scoreFactor;
                                    this.scoreLine = 3;
                                } else if (this.pauseTimer == 30 && this.scoreLine != 4) {
                                    this.score += this.multiplierThree * 2 * scoreFactor;
                                    this.scoreLine = 4;
                                } else if (this.pauseTimer == 25) {
                                    this.score += this.multiplierFour / 2 * scoreFactor;
                                    this.scoreLine = 0;
                                    this.comboActive = false;
                                    this.multiplierOne = 0;
                                    this.multiplierTwo = 0;
                                    this.multiplierThree = 0;
                                    this.multiplierFour = 0;
                                }
                                if (this.mode == 2) {
                                    this.drawScoreLine(graphics, 70, this.scoreLine, scoreFactor);
                                }
                                this.drawOutlinedText(graphics, engine.strings[35], screenWidth >> 1, 50, 17, n2, true);
                            } else {
                                if (this.mode == 2) {
                                    this.drawScoreLine(graphics, 70, 0, scoreFactor);
                                }
                                this.drawOutlinedText(graphics, engine.strings[36], screenWidth >> 1, 50, 17, n2, true);
                            }
                        }
                        if (this.failed) {
                            this.drawOutlinedText(graphics, engine.strings[37], screenWidth >> 1, 50, 17, n2, true);
                        }
                    }
                }
            } else {
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
            }
        } catch (Exception exception) {
            System.out.println("PAINT ERROR " + exception);
        }
    }

    public int randomBelow(int bound) {
        // The remainder takes the sign of nextInt(), so abs() folds it into 0..bound-1. bound must
        // be positive; zero throws ArithmeticException.
        return Math.abs(this.random.nextInt() % bound);
    }

    public GameCanvas() {
        background = new Background();
        this.opponent = new Player2();
        this.player = new Player2();
        Player2.owner = this;
        this.loadPatterns();
        logoSprite.setPosition(0, 176);
        System.gc();
        this.timer.setFrame(this.timeLeft);
        this.random = new Random();
    }

    /**
     * Clears score and bonus counters, then loads both fighters for the chosen levels. Mode 2
     * hands off to startNextRound instead, starting against fighter 1, or 2 if the player chose
     * fighter 1.
     */
    public void resetGame() {
        this.comboActive = false;
        this.score = 0;
        this.multiplierOne = 0;
        this.multiplierTwo = 0;
        this.multiplierThree = 0;
        this.multiplierFour = 0;
        this.roundCount = 0;
        this.showingRound = false;
        this.showTitle = false;
        try {
            this.running = false;
            if (this.mode != 1) {
                // empty if block
            }
            System.gc();
            this.swapped = false;
            this.player.reset();
            this.opponent.reset();
            System.gc();
            if (this.mode == 2) {
                this.levelB = 1;
                if (this.levelB == this.levelA) {
                    this.levelB = (byte) (this.levelB + 1);
                }
                this.startNextRound();
                return;
            }
            System.gc();
            if (this.mode == 0) {
                this.background.load("b2");
                this.background.setOffset(this.offsetX, this.offsetY);
            }
            System.gc();
            if (this.mode == 1) {
                this.opponent.init(screenWidth, screenHeight - 32 - Player2.PLAYER_HEIGHT, false, "c" + this.levelB, this.levelB);
            }
            this.player.init(0, screenHeight - 32 - Player2.PLAYER_HEIGHT, true, "c" + this.levelA, this.levelA);
            System.gc();
            Player2.owner = this;
            this.opponent.opponent = this.player;
            this.player.opponent = this.opponent;
            System.gc();
            this.blinkCounter = this.blinkPeriod;
            this.pauseTimer = 0;
            this.timeLeft = 45;
            System.gc();
            this.leftBar = numbers[this.levelA - 1];
            this.rightBar = numbers[this.levelB - 1];
            System.gc();
            this.pieceSettled = false;
            // Centers a 256-pixel-wide background on the screen. With a width of 176 this is -(80
            // >> 1) = -40. The shift binds looser than the subtraction, so this is -((256 - 176)
            // >> 1).
            this.offsetX = (byte) (-(256 - screenWidth >> 1));
            this.offsetY = (byte) 0;
            this.scrollX = (byte) 0;
            this.scrollY = (byte) 0;
            if (this.mode == 1) {
                this.introTimer = 500;
            } else {
                this.introTimer = 0;
            }
            this.gameOver = false;
            this.dropTimer = (byte) 0;
            this.resetTimer = (byte) 0;
            this.rowCounter = (byte) 0;
            this.pauseAfterLock = 0;
            this.wait = this.minDelay;
            this.ready = true;
            for (int index = 0; index < Player2.SLOT_COUNT; index++) {
                this.player.combo[index] = 0;
                if (this.mode == 0) {
                    continue;
                }
                this.opponent.combo[index] = 0;
            }
            this.running = true;
            this.actionPending = false;
        } catch (Exception exception) {
            System.out.println("Init ERROR " + exception);
        }
        this.running = true;
        if (debug) {
            log = log + " : ";
            exiting = true;
            engine.showMainMenu();
        }
    }

    /**
     * Starts a tournament round. A player with skipIntro keeps its loaded data and is only moved
     * back to its start position, lifted 56 pixels.
     */
    public void startNextRound() {
        this.showingRound = false;
        this.showTitle = false;
        this.roundCount++;
        this.winsA = (byte) 0;
        this.winsB = (byte) 0;
        this.stageCleared = false;
        this.failed = false;
        this.actionPending = true;
        this.lastKey = 100;
        this.loading = true;
        this.background.unload();
        System.gc();
        this.background.unload();
        this.opponent.reset();
        System.gc();
        Player2.owner = this;
        System.gc();
        this.opponent.init(screenWidth, screenHeight - 32 - Player2.PLAYER_HEIGHT, false, "c" + this.levelB, this.levelB);
        System.gc();
        if (!this.player.skipIntro) {
            this.player.init(0, screenHeight - 32 - Player2.PLAYER_HEIGHT, true, "c" + this.levelA, this.levelA);
        } else {
            this.player.posY = screenHeight - 32 - Player2.PLAYER_HEIGHT - 56;
            this.player.posX = 0;
        }
        System.gc();
        this.background.load("c");
        System.gc();
        this.opponent.opponent = this.player;
        this.player.opponent = this.opponent;
        this.blinkCounter = this.blinkPeriod;
        this.pauseTimer = 0;
        this.timeLeft = 45;
        System.gc();
        this.leftBar = numbers[this.levelA - 1];
        this.rightBar = numbers[this.levelB - 1];
        System.gc();
        this.pieceSettled = false;
        this.offsetX = (byte) (-(256 - screenWidth >> 1));
        this.offsetY = (byte) 0;
        this.scrollX = (byte) 0;
        this.scrollY = (byte) 0;
        this.gameOver = false;
        this.dropTimer = (byte) 0;
        this.resetTimer = (byte) 0;
        this.rowCounter = (byte) 0;
        this.pauseAfterLock = 0;
        this.wait = this.minDelay;
        this.ready = true;
        for (int index = 0; index < Player2.SLOT_COUNT; index++) {
            this.player.combo[index] = 0;
            this.opponent.combo[index] = 0;
        }
        this.actionPending = false;
        this.introTimer = 500;
        this.running = true;
    }

    /**
     * This is a fixed three-slot buffer in which 0 marks an empty slot. When the buffer is full,
     * the oldest key is dropped and the new one is appended. A key that maps to action 0 is stored
     * as 0, so it reads as a gap.
     */
    synchronized void pushKey(int key) {
        for (int index = 0; index < this.inputBuffer.length; index++) {
            if (this.inputBuffer[index] != 0) {
                continue;
            }
            this.inputBuffer[index] = key;
            return;
        }
        for (int index = 0; index < this.inputBuffer.length - 1; index++) {
            this.inputBuffer[index] = this.inputBuffer[index + 1];
        }
        this.inputBuffer[this.inputBuffer.length - 1] = key;
    }

    /**
     * Returns 0 when the buffer is empty, because the head is then the empty marker.
     */
    synchronized int popKey() {
        int key = this.inputBuffer[0];
        for (int index = 0; index < this.inputBuffer.length - 1; index++) {
            this.inputBuffer[index] = this.inputBuffer[index + 1];
        }
        this.inputBuffer[this.inputBuffer.length - 1] = 0;
        return key;
    }

    /**
     * Counts filled slots up to the first 0. This is valid only because pushKey fills from the
     * front with no gaps between non-zero entries.
     */
    int bufferLength() {
        for (int index = 0; index < this.inputBuffer.length; index++) {
            if (this.inputBuffer[index] != 0) {
                continue;
            }
            return index;
        }
        return this.inputBuffer.length;
    }

    synchronized void clearBuffer() {
        for (int index = 0; index < this.inputBuffer.length; index++) {
            this.inputBuffer[index] = 0;
        }
    }

    /**
     * Maps both the soft/arrow key codes and the digit key codes to one action code. Horizontal
     * codes depend on facing, so "toward" and "away" stay the same relative to the opponent.
     * Unmapped keys give 0, which also means "no key" in inputBuffer.
     */
    int keyToAction(int key) {
        switch (key) {
            case -6:
            case 49: {
                return this.player.flipped ? 4 : 5;
            }
            case -4:
            case 54: {
                return this.player.flipped ? 2 : 1;
            }
            case -3:
            case 52: {
                return this.player.flipped ? 1 : 2;
            }
            case -2:
            case 56: {
                return 7;
            }
            case -1:
            case 50: {
                return 3;
            }
            case -7:
            case 51: {
                return this.player.flipped ? 5 : 4;
            }
            case -5:
            case 53: {
                return 6;
            }
            case 42:
            case 55: {
                return 8;
            }
        }
        return 0;
    }

    // Reads the combo sequences, then for each of the 8 fighters its key patterns
    // (combo index followed by three action codes).
    void loadPatterns() {
        try {
            InputStream resourceAsStream = this.getClass().getResourceAsStream("cmb");
            // The resource layout is a count byte, then for each combo a length byte and that many
            // action bytes. After that come 8 fighter tables, each a row count followed by 4-byte
            // rows.
            this.comboPatterns = new byte[resourceAsStream.read()][];
            for (int index = 0; index < this.comboPatterns.length; index++) {
                int size = resourceAsStream.read();
                this.comboPatterns[index] = new byte[size];
                for (int index2 = 0; index2 < size; index2++) {
                    int value = resourceAsStream.read();
                    // Stored values are shifted by 4 so that 0 in the file maps to action code 4.
                    // This matches pieceIndex, which is drawn from 4 upwards.
                    this.comboPatterns[index][index2] = (byte) (value + 4);
                }
            }
            this.patternTable = new byte[8][][];
            for (int index = 0; index < 8; index++) {
                int size = resourceAsStream.read();
                this.patternTable[index] = new byte[size][4];
                for (int index2 = 0; index2 < this.patternTable[index].length; index2++) {
                    // The first byte of each row is the combo index, stored in slot 3. The three
                    // key actions that follow go into slots 0 to 2, which checkCombo compares
                    // against inputBuffer[0..2].
                    this.patternTable[index][index2][3] = (byte) resourceAsStream.read();
                    this.patternTable[index][index2][0] = (byte) resourceAsStream.read();
                    this.patternTable[index][index2][1] = (byte) resourceAsStream.read();
                    this.patternTable[index][index2][2] = (byte) resourceAsStream.read();
                }
            }
            resourceAsStream.close();
            Object o = null;
            System.gc();
        } catch (Exception exception) {
            return;
        }
    }

    /**
     * Called on each key press once the key is in inputBuffer. A full three-key buffer that
     * matches a row of the current fighter's pattern table queues the whole combo. Otherwise, a
     * single move is queued from the newest key.
     */
    void checkCombo() {
        if (this.stunTimer <= 0) {
            // A combo that finished while comboActive was set counts once toward multiplierTwo.
            // The flags are then cleared, so each combo is counted at most once.
            if ((this.comboFlag || this.levelA == 8 && this.player.active) && this.comboActive) {
                this.multiplierTwo++;
            }
            this.comboActive = false;
            this.comboFlag = false;
        }
        if (this.bufferLength() == 3) {
            // levelA is the 1-based fighter number, so it must be 1..8 here. The -1 "not chosen"
            // value would index out of range.
            for (int index = 0; index < this.patternTable[this.levelA - 1].length; index++) {
                if (!(this.inputBuffer[0] == this.patternTable[this.levelA - 1][index][0] && this.inputBuffer[1] == this.patternTable[this.levelA - 1][index][1] && this.inputBuffer[2] == this.patternTable[this.levelA - 1][index][2])) {
                    continue;
                }
                // For fighter 8, combo indices 21 and 20 stand for single special moves, so they
                // are queued as one state instead of a sequence.
                if (this.levelA == 8) {
                    if (this.patternTable[this.levelA - 1][index][3] == 21) {
                        this.queueAction(Player2.STATE_JUMP);
                        return;
                    } else if (this.patternTable[this.levelA - 1][index][3] == 20) {
                        this.queueAction(Player2.STATE_HURT_LOW);
                        return;
                    }
                }
                // stunTimer is set to the combo length, which blocks free input in run() until
                // every queued step has been taken. The queue holds 4 entries, so a longer combo
                // drops its earliest steps.
                this.stunTimer = this.comboPatterns[this.patternTable[this.levelA - 1][index][3]].length;
                this.comboFlag = true;
                for (int index2 = 0; index2 < this.stunTimer; index2++) {
                    this.queueAction(this.comboPatterns[this.patternTable[this.levelA - 1][index][3]][index2]);
                }
                this.inputTimer = 0;
                return;
            }
        }
        int inputCode = this.currentInput();
        this.inputTimer = 0;
        switch (inputCode) {
            case 3: {
                this.rapidFlag = false;
                this.queueAction(Player2.KNOCKDOWN);
                break;
            }
            case 4: {
                // A double tap needs at least two buffered keys. The loop then queues one
                // knockdown for each adjacent pair of 4s, so 4,4,4 queues two.
                if (this.bufferLength() < 2) {
                    break;
                }
                for (int index = 0; index < this.inputBuffer.length - 1; index++) {
                    if (this.inputBuffer[index] != 4 || this.inputBuffer[index + 1] != 4) {
                        continue;
                    }
                    this.rapidFlag = true;
                    this.queueAction(Player2.KNOCKDOWN);
                }
                break;
            }
            case 5: {
                this.bonusPending = true;
                this.rapidFlag = false;
                this.queueAction(Player2.KNOCKDOWN);
                break;
            }
            case 6: {
                if (this.levelA == 8) {
                    this.queueAction(Player2.STATE_HURT_LOW_ALT);
                    break;
                }
                if (this.levelA == 2) {
                    this.queueAction(Player2.STATE_HURT_HIGH);
                    break;
                }
                this.queueAction(Player2.STATE_HURT_LOW);
                break;
            }
            case 7: {
                if (this.levelA == 2) {
                    this.queueAction(Player2.STATE_HURT_LOW_ALT);
                    break;
                }
                this.queueAction(Player2.STATE_GET_UP);
                break;
            }
            case 8: {
                this.queueAction(Player2.SPECIAL);
                break;
            }
        }
    }

    /**
     * Same overflow rule as pushKey, but -1 is the empty marker, because 0 can be a valid action.
     * With all 4 slots full, the oldest action is discarded.
     */
    synchronized void queueAction(int action) {
        for (int index = 0; index < this.actionQueue.length; index++) {
            if (this.actionQueue[index] != -1) {
                continue;
            }
            this.actionQueue[index] = action;
            return;
        }
        for (int index = 0; index < this.actionQueue.length - 1; index++) {
            this.actionQueue[index] = this.actionQueue[index + 1];
        }
        this.actionQueue[this.actionQueue.length - 1] = action;
    }

    /**
     * Returns -1 when nothing is queued.
     */
    synchronized int dequeueAction() {
        int action = this.actionQueue[0];
        for (int index = 0; index < this.actionQueue.length - 1; index++) {
            this.actionQueue[index] = this.actionQueue[index + 1];
        }
        this.actionQueue[this.actionQueue.length - 1] = -1;
        return action;
    }

    /**
     * Returns the most recently pushed non-zero action, or 0 if the buffer is empty.
     */
    int currentInput() {
        int key = 0;
        for (int index = this.inputBuffer.length - 1; index >= 0; index--) {
            if (this.inputBuffer[index] == 0) {
                continue;
            }
            key = this.inputBuffer[index];
            break;
        }
        return key;
    }

    /**
     * Counts stunTimer down once per call, even when the queue is empty. Returns true only if a
     * state change was requested.
     */
    boolean runQueuedAction() {
        if (this.stunTimer != 0) {
            this.stunTimer--;
        }
        int action = this.dequeueAction();
        if (action == -1) {
            return false;
        }
        // Attack states also advance the lock timer. A successful setState then clears input and
        // may trigger the AI's reaction.
        if (action == Player2.STATE_HURT_HIGH_ALT || action == Player2.STATE_HURT_LOW_ALT || action == Player2.STATE_GET_UP || action == Player2.STATE_HURT_HIGH || action == Player2.STATE_HURT_LOW || action == Player2.STATE_JUMP) {
            this.advanceLockTimer();
            if (this.player.setState(action)) {
                this.resetInput();
            }
            return true;
        }
        // Walk states are left to the direct key handling in run(), so a queued walk is dropped
        // here.
        if (action == Player2.STATE_WALK_BACK || action == Player2.STATE_WALK_FORWARD) {
            return false;
        }
        if (this.player.state == action) {
            return false;
        }
        this.player.setState(action);
        return true;
    }
    int[][] sequencesA = {{0, 1, 0, 1, 13, 7, 14}, {0, 1, 0, 1, 11, 10, 9, 8, 7, 6, 1, 3, 13},
            {0, 1, 0, 1, 0, 5, 6, 0, 9, 8, 2, 0}, {0, 1, 0, 1, 0, 4, 6, 9, 7, 0}, {0, 1, 0, 1, 13, 3, 14, 2, 4, 5, 6},
            {0, 1, 0, 1, 5, 6, 7, 8}, {0, 1, 0, 1, 1, 3, 4, 1, 3, 4, 5, 7}, {0, 1, 0, 1, 2, 9, 6, 7, 10, 11, 2}};
    int[][] sequencesB = {{15, 16, 15, 16, 15, 16, 13, 7, 14}, {15, 14, 15, 14, 15, 14, 11, 10, 9, 8, 7, 6, 1, 3, 13},
            {13, 14, 13, 14, 13, 14, 0, 5, 6, 0, 9, 8, 2, 0}, {13, 14, 13, 14, 13, 14, 0, 4, 6, 9, 7, 0},
            {15, 16, 15, 16, 15, 16, 13, 3, 14, 2, 4, 5, 6}, {11, 12, 11, 12, 11, 12, 5, 6, 7, 8},
            {10, 11, 10, 11, 10, 11, 1, 3, 4, 1, 3, 4, 5, 7}, {13, 14, 13, 14, 13, 14, 2, 9, 6, 7, 10, 11, 2}};
    int scoreLine = 0;
    public Background background;
    public static Sprite logoSprite = new Sprite("logo", 1);
    static Sprite groundSprite = new Sprite("l", 1);
    Sprite leftBar;
    Sprite rightBar;
    static Sprite[] numbers = new Sprite[8];
    static Clock timer = new Clock(0);
    public boolean aiMoving;
    MusicPlayer music = new MusicPlayer();
    final int levelOne = 1;
    final int levelTwo = 2;
    final int levelThree = 3;
    final int levelFour = 4;
    final int levelFive = 5;
    final int levelSix = 6;
    final int levelSeven = 7;
    final int levelEight = 8;
    byte[][][] patternTable;
    byte[][] comboPatterns;
    int inputTimer = 0;
    boolean waitingInput = false;

    public void startThread() {
        Object o = null;
        this.gameOver = false;
        Thread thread = new Thread(this);
        this.loading = true;
        thread.start();
        Object o2 = null;
        System.gc();
    }

    /**
     * With a splash, the title plays and run() later returns to the main menu. Without it, fighter
     * selection starts at once. choosing is set true in both cases after the branch.
     */
    public void startLevel(boolean showSplash) {
        this.showTitle = false;
        this.showingRound = false;
        this.levelB = -1;
        this.levelA = -1;
        if (showSplash) {
            music.playTrack(0);
            this.splash = new Sprite("t", 1);
            this.splash.setVisible(true);
            splashTimer = splashLength;
            this.choosing = false;
        } else {
            splashTimer = 0;
            this.choosing = true;
            this.loadChooseScreen();
        }

        this.choosing = true;
        for (int index = 0; index < 8; index++) {
            this.labels[index] = engine.strings[20 + index];
        }
        this.winsA = (byte) 0;
        this.winsB = (byte) 0;
        this.stageCleared = false;
        this.failed = false;
        Object o = null;
        this.gameOver = false;
        Thread thread = new Thread(this);
        this.actionPending = true;
        this.lastKey = 100;
        this.loading = true;
        thread.start();
        Object o2 = null;
        this.canAct = true;
        this.running = true;
    }
    public boolean collide;
    public boolean collideTop;
    public boolean collideBottom;
    public static Sprite[] choiceSprites = new Sprite[8];

    static {
        for (int index = 0; index < 8; index++) {
            choiceSprites[index] = new Sprite("i" + (index + 1), 1);
        }
        for (int index = 0; index < 8; index++) {
            numbers[index] = new Sprite("l" + (index + 1), 1);
        }
    }
    public static Sprite choiceCursor = new Sprite("cq", 5);
    public boolean choosing;
    public byte choice;
    public byte[][] sizes = new byte[][]{{24, 32}, {24, 24}, {24, 24}, {24, 24}, {24, 24}, {24, 24}, {24, 24}, {24, 24}};

    /**
     * The single game loop. Each pass handles exactly one phase in the same priority order as
     * paint(), then repaints synchronously. gameOver ends the thread.
     */
    public void run() {
        while (!this.gameOver) {
            try {
                if (exiting) {
                    Thread.yield();
                    continue;
                } else if (splashTimer > 0) {
                    Thread.sleep(10);
                    // Any key shortens the splash to its last tick.
                    if (this.actionPending && this.lastKey != 100) {
                        this.actionPending = false;
                        splashTimer = 1;
                    }
                    --splashTimer;
                    if (splashTimer == 0) {
                        if (this.splash != null) {
                            this.splash.release();
                        }
                        this.splash = null;
                        System.gc();
                        exiting = true;
                        this.gameOver = true;
                        engine.showMainMenu();
                        continue;
                    }
                    this.repaintNow();
                    continue;
                } else if (this.introTimer > 0) {
                    // A key press skips the intro down to its last 20 ticks, so the stage
                    // background still loads when the timer reaches zero.
                    if (this.actionPending) {
                        this.actionPending = false;
                        if (this.introTimer > 20) {
                            this.introTimer = 20;
                        }
                    }
                    --this.introTimer;
                    if (this.introTimer == 0) {
                        System.gc();
                        this.background.load("b1");
                        System.gc();
                    }
                    Thread.sleep(10);
                    this.repaintNow();
                    continue;
                } else if (this.choosing) {
                    try {
                        Thread.sleep(1);
                    } catch (Exception exception) {
                    }
                    if (this.actionPending) {
                        this.actionPending = false;
                        switch (this.lastKey) {
                            case -4:
                            case 54: {
                                // Right moves the cursor within its row of four, skipping over the
                                // cell taken by the first pick. When that cell is adjacent, it
                                // jumps two, and it stops at the row edge.
                                if (this.choice == 7 || this.choice == 3 || this.levelA - 1 == this.choice + 1) {
                                    if (this.choice >= 2 && (this.choice >= 6 || this.choice <= 3) || this.levelA - 1 != this.choice + 1) {
                                        break;
                                    }
                                    this.choice = (byte) (this.choice + 2);
                                    break;
                                }
                                this.choice = (byte) (this.choice + 1);
                                break;
                            }
                            case -3:
                            case 52: {
                                if (this.choice == 0 || this.choice == 4 || this.levelA - 1 == this.choice - 1) {
                                    if (this.choice <= 5 && (this.choice <= 1 || this.choice >= 4) || this.levelA - 1 != this.choice - 1) {
                                        break;
                                    }
                                    this.choice = (byte) (this.choice - 2);
                                    break;
                                }
                                this.choice = (byte) (this.choice - 1);
                                break;
                            }
                            case -2:
                            case 56: {
                                if (this.choice >= 4 || this.levelA - 1 == this.choice + 4) {
                                    break;
                                }
                                this.choice = (byte) (this.choice + 4);
                                break;
                            }
                            case -1:
                            case 50: {
                                if (this.choice <= 3 || this.levelA - 1 == this.choice - 4) {
                                    break;
                                }
                                this.choice = (byte) (this.choice - 4);
                                break;
                            }
                            case 49: {
                                if (this.choice <= 4 || this.levelA - 1 == this.choice - 5) {
                                    break;
                                }
                                this.choice = (byte) (this.choice - 5);
                                break;
                            }
                            case 51: {
                                if (this.choice <= 3 || this.choice >= 7 || this.levelA - 1 == this.choice - 3) {
                                    break;
                                }
                                this.choice = (byte) (this.choice - 3);
                                break;
                            }
                            case 55: {
                                if (this.choice >= 4 || this.choice <= 0 || this.levelA - 1 == this.choice + 3) {
                                    break;
                                }
                                this.choice = (byte) (this.choice + 3);
                                break;
                            }
                            case 57: {
                                if (this.choice >= 3 || this.levelA - 1 == this.choice + 5) {
                                    break;
                                }
                                this.choice = (byte) (this.choice + 5);
                                break;
                            }
                        }
                        // On the first confirm, levelA is taken. Solo and tournament modes start
                        // at once. Versus mode moves the cursor off the first pick and waits for a
                        // second confirm, which sets levelB.
                        if (this.lastKey == 53 || this.lastKey == 48 || this.lastKey == -5) {
                            if (this.levelA < 0) {
                                this.levelA = (byte) (this.choice + 1);
                                if (this.mode == 0) {
                                    this.levelB = (byte) (this.choice + 1);
                                    this.resetGame();
                                    this.choosing = false;
                                }
                                if (this.mode == 2) {
                                    this.resetGame();
                                    this.choosing = false;
                                }
                                this.choice = (byte) (this.choice + 1);
                                if (this.choice > 7) {
                                    this.choice = (byte) 0;
                                }
                            } else {
                                this.levelB = (byte) (this.choice + 1);
                                this.resetGame();
                                this.choosing = false;
                            }
                        }
                    }
                    this.repaintNow();
                    continue;
                } else if (this.pauseTimer != 0) {
                    // After round 7 of a tournament with a win, or on a tournament loss, the
                    // summary or title screen is shown for the rest of the pause.
                    if (this.pauseTimer == 30 && this.roundCount > 6 && this.stageCleared && this.mode == 2) {
                        this.showingRound = true;
                        this.background.unload();
                        System.gc();
                        this.background.load("c");
                        System.gc();
                    }
                    if (this.pauseTimer == 30 && this.failed && this.mode == 2) {
                        this.showTitle = true;
                        this.background.unload();
                        System.gc();
                        this.background.load("c");
                        System.gc();
                    }
                    --this.pauseTimer;
                    this.repaintNow();
                    // The pause keeps ticking every 100 ms until it ends. Only the final tick of a
                    // won or lost stage falls through to advance the stage or exit.
                    if (!this.stageCleared && !this.failed || this.pauseTimer != 0) {
                        if (this.pauseTimer == 20) {
                            this.multiplierOne = 0;
                            this.multiplierTwo = 0;
                            this.multiplierFour = 0;
                            this.multiplierThree = 0;
                            if (!this.stageCleared && !this.failed) {
                                this.swapped = false;
                            }
                            if (!this.showingRound && !this.showTitle) {
                                this.background.unload();
                                System.gc();
                                this.background.load("b1");
                                System.gc();
                            }
                        }
                        try {
                            Thread.sleep(100L);
                            continue;
                        } catch (Exception exception2) {
                            continue;
                        }
                    }
                    if (this.mode == 2 && this.stageCleared) {
                        if (this.roundCount > 6) {
                            if (engine.totalScore < this.score) {
                                engine.totalScore = this.score;
                                engine.level = this.levelA;
                            }
                            exiting = true;
                            this.gameOver = true;
                            engine.showMainMenu();
                            continue;
                        }
                        // The next opponent is the next fighter number, skipping the player's own.
                        // levelB passes 8 only if the round limit lets it.
                        this.levelB = (byte) (this.levelB + 1);
                        if (this.levelB == this.levelA) {
                            this.levelB = (byte) (this.levelB + 1);
                        }
                        this.startNextRound();
                        continue;
                    }
                    if (engine.totalScore < this.score) {
                        engine.totalScore = this.score;
                        engine.level = this.levelA;
                    }
                    exiting = true;
                    this.gameOver = true;
                    engine.showMainMenu();
                    continue;
                }
                if (this.loading) {
                    try {
                        Thread.sleep(5L);
                    } catch (Exception e2) {
                    }
                    // The clock loses one second every tickLimit+1 loop passes. tickDelay doesn't
                    // run down in mode 0, so the timer freezes there. Reaching zero ends the round
                    // as if by lockPiece.
                    if (this.tickDelay == 0) {
                        this.tickDelay = this.tickLimit;
                        --this.timeLeft;
                        this.timer.setFrame(this.timeLeft);
                        if (this.timeLeft != 0) {
                            continue;
                        }
                        this.lockPiece();
                        continue;
                    }
                    if (this.mode != 0) {
                        --this.tickDelay;
                    }
                    if (this.rotateCooldown != 0) {
                        --this.rotateCooldown;
                    }
                    // While the post-lock pause runs, wait is re-rolled each tick. On its last
                    // tick, the rest time is restored and the opponent is released.
                    if (this.pauseAfterLock != 0) {
                        --this.pauseAfterLock;
                        this.wait = (byte) (this.minDelay + 1 + this.randomBelow(this.maxDelay));
                        if (this.pauseAfterLock == 0) {
                            this.wait = this.restTime;
                            if (this.resetTimer != 0) {
                                this.resetTimer = (byte) 0;
                                if (this.mode != 0) {
                                    this.opponent.setState(Player2.STATE_IDLE);
                                }
                            }
                            this.ready = true;
                        }
                    }
                    if (this.resetTimer != 0) {
                        this.resetTimer = (byte) (this.resetTimer - 1);
                        if (this.resetTimer == 0) {
                            this.ready = true;
                            if (this.mode != 0) {
                                this.opponent.setState(Player2.STATE_IDLE);
                            }
                        }
                    }
                    if (this.fallTimer == 0) {
                        this.fallTimer = defaultDropDelay;
                        this.spawnNextPiece();
                    } else {
                        this.fallTimer = (byte) (this.fallTimer - 1);
                    }
                    if (this.actionPending && this.canAct) {
                        if (this.lastKey == 35) {
                            exiting = true;
                            this.gameOver = true;
                            engine.showPauseMenu();
                            continue;
                        }
                        switch (this.keyToAction(this.lastKey)) {
                            case 1: {
                                if (this.rotateCooldown != 0) {
                                    break;
                                }
                                this.player.setState(this.player.flipped ? Player2.STATE_WALK_BACK : Player2.STATE_WALK_FORWARD);
                                this.forceDropIfStuck();
                                break;
                            }
                            case 2: {
                                this.player.setState(this.player.flipped ? Player2.STATE_WALK_FORWARD : Player2.STATE_WALK_BACK);
                                break;
                            }
                            case 4: {
                                if (this.player.actionTimer == 0 && this.player.state != Player2.KNOCKDOWN) {
                                    this.player.setState(Player2.STATE_PUNCH);
                                }
                                break;
                            }
                        }
                    }
                    if (this.bonusPending && this.player.state == Player2.KNOCKDOWN && this.player.actionTimer < 0) {
                        this.bonusPending = false;
                        this.player.setState(Player2.STATE_GET_UP);
                    }
                    if (this.mode != 0 && this.opponent.actionTimer < 0 && this.opponent.state == Player2.KNOCKDOWN) {
                        this.ready = true;
                        this.opponent.setState(Player2.STATE_GET_UP);
                    }
                    ++this.inputTimer;
                    // After 10 passes without a key press, the buffered keys expire, so a slow
                    // sequence can't complete a combo.
                    if (this.inputTimer >= 10) {
                        this.inputTimer = 0;
                        this.clearBuffer();
                    }
                    if (this.stunTimer <= 0 && !this.waitingInput) {
                        this.canAct = true;
                        this.runQueuedAction();
                    } else {
                        this.waitingInput = true;
                        if (this.stunTimer == 0 && this.canAct) {
                            this.waitingInput = false;
                        }
                        // During a combo, queued steps run only every other pass, or at once when
                        // the head is idle or knockdown.
                        if (this.inputTimer % 2 == 0 || this.actionQueue[0] == Player2.STATE_IDLE || this.actionQueue[0] == Player2.KNOCKDOWN) {
                            this.canAct = true;
                            this.runQueuedAction();
                        }
                    }
                    if (this.mode != 0) {
                        // Facing is updated only for a fighter that isn't mid-action, so attacks
                        // keep their direction when the fighters cross.
                        if (this.player.posX > this.opponent.posX) {
                            if (this.player.actionTimer == 0) {
                                this.player.flipped = false;
                            }
                            if (this.opponent.actionTimer == 0) {
                                this.opponent.flipped = true;
                            }
                        } else {
                            if (this.player.actionTimer == 0) {
                                this.player.flipped = true;
                            }
                            if (this.opponent.actionTimer == 0) {
                                this.opponent.flipped = false;
                            }
                        }
                    }
                    this.repaintNow();
                    continue;
                }
            } catch (Exception exception3) {
                System.out.println(" RUN ERROR " + exception3);
            }
        }
    }

    public void drawFrame(Graphics graphics) {
        try {
            if (this.mode != 0) {
                this.checkCollisions();
                this.opponent.draw(graphics);
            }
            this.player.draw(graphics);
            if (this.pauseTimer != 0) {
                return;
            }
            // Both branches set the same offset, so vertical scroll has no effect on the
            // background here.
            if (this.scrollY < Player2.PLAYER_HEIGHT) {
                this.background.setOffset(this.offsetX + this.scrollX, this.offsetY);
            } else {
                this.background.setOffset(this.offsetX + this.scrollX, this.offsetY);
            }
            this.background.setVisible(true);
            this.background.draw(graphics);
            if (this.mode != 0) {
                this.opponent.drawEffects(graphics);
            }
            this.player.drawEffects(graphics);
            ++this.frameCounter;
            if (this.frameCounter > 3) {
                this.frameCounter = 0;
                if (this.frameToggle == 0) {
                    this.frameToggle = 1;
                } else {
                    this.frameToggle = 0;
                }
            }
            if (this.mode != 0 && this.opponent.effectTimer != 0 && !this.opponent.shadow.isVisible()) {
                this.opponent.effect.setFrame(this.frameToggle);
                this.opponent.effect.setVisible(true);
                this.opponent.effect.draw(graphics);
            }
            if (this.player.effectTimer != 0 && !this.player.shadow.isVisible()) {
                this.player.effect.setFrame(this.frameToggle);
                this.player.effect.setVisible(true);
                this.player.effect.draw(graphics);
            }
            if (this.mode != 0) {
                this.groundSprite.setVisible(true);
                this.groundSprite.setPosition(0, -1);
                this.groundSprite.setSequence(0);
                this.groundSprite.draw(graphics);
            }
            this.timer.setFrame(this.timeLeft);
            if (this.mode != 0) {
                this.timer.draw(graphics);
            }
            if (this.mode != 0) {
                this.opponent.effect.setVisible(false);
            }
            this.player.effect.setVisible(false);
            this.background.setVisible(false);
            if (this.mode != 0) {
                this.opponent.drawHud();
            }
            this.player.drawHud();
        } catch (Exception exception) {
            System.out.println("DRAW ERROR " + exception);
        }
    }

    /**
     * Keys are ignored until running is set and while exiting. During a fight, each press is
     * buffered as an action and checked for combos straight away on the event thread.
     */
    protected void keyPressed(int keyCode) {
        if (this.running && !exiting) {
            this.actionPending = true;
            this.lastKey = keyCode;
            this.inputTimer = 0;
            if (this.loading && this.canAct && !this.choosing && this.introTimer <= 0) {
                this.pushKey(this.keyToAction(this.lastKey));
                this.checkCombo();
            }
        }
    }

    protected void keyReleased(int keyCode) {
        if (this.choosing) {
            return;
        }
        int action;
        int playerState;
        this.actionPending = false;
        this.actionPending = false;
        action = this.actionQueue[0];
        playerState = this.player.state;
        // Releasing a key while walking, punching, kicking or blocking, or with one of those at
        // the queue head, queues a return to idle.
        if (action == Player2.STATE_WALK_FORWARD || action == Player2.STATE_WALK_BACK || action == Player2.STATE_PUNCH || action == Player2.STATE_KICK || action == Player2.STATE_BLOCK || playerState == Player2.STATE_WALK_FORWARD || playerState == Player2.STATE_WALK_BACK || playerState == Player2.STATE_PUNCH || playerState == Player2.STATE_KICK || playerState == Player2.STATE_BLOCK) {
            this.queueAction(Player2.STATE_IDLE);
        }
    }

    /**
     * Boxes are [left, top, right, bottom] relative to each sprite's origin. Touching edges count
     * as overlap.
     */
    boolean overlaps(byte[] firstBox, byte[] secondBox, int firstX, int firstY, int secondX, int secondY) {
        if (firstBox[0] + firstX > secondBox[2] + secondX) {
            return false;
        }
        if (firstBox[1] + firstY > secondBox[3] + secondY) {
            return false;
        }
        if (secondBox[0] + secondX > firstBox[2] + firstX) {
            return false;
        }
        if (secondBox[1] + secondY > firstBox[3] + firstY) {
            return false;
        }
        return true;
    }

    /**
     * Reflects the box horizontally around pivotX and swaps left and right so that left stays <=
     * right. For example, [2,0,10,5] at pivot 24 gives [14,0,22,5]. Results must fit in a byte.
     */
    byte[] mirrorBox(byte[] box, int pivotX) {
        byte[] mirrored = new byte[4];
        mirrored[1] = box[1];
        mirrored[3] = box[3];
        mirrored[0] = (byte) (pivotX - box[2]);
        mirrored[2] = (byte) (pivotX - box[0]);
        return mirrored;
    }

    /**
     * collide is hitbox against hitbox. collideTop is the player's hurtbox against the opponent's
     * hitbox. collideBottom is the player's hitbox against the opponent's hurtbox. The hurtbox
     * cases are tested only on frames flagged in hasHurtbox.
     */
    public boolean checkCollisions() {
        byte[] playerHitbox;
        byte[] opponentHitbox;
        this.collide = false;
        this.collideTop = false;
        this.collideBottom = false;
        if (this.mode == 0) {
            return false;
        }
        if (this.player.flipped) {
            playerHitbox = this.player.hitboxes[this.player.clock.frame];
        } else {
            playerHitbox = this.mirrorBox(this.player.hitboxes[this.player.clock.frame], this.player.mirrorX);
        }
        if (this.opponent.flipped) {
            opponentHitbox = this.opponent.hitboxes[this.opponent.clock.frame];
        } else {
            opponentHitbox = this.mirrorBox(this.opponent.hitboxes[this.opponent.clock.frame], this.opponent.mirrorX);
        }
        this.collide = this.overlaps(playerHitbox, opponentHitbox, this.player.clock.x, this.player.clock.y, this.opponent.clock.x, this.opponent.clock.y);
        if (this.player.hasHurtbox[this.player.clock.frame]) {
            byte[] playerHurtbox;
            byte[] opponentHitbox2;
            if (this.player.flipped) {
                playerHurtbox = this.player.hurtboxes[this.player.clock.frame];
            } else {
                playerHurtbox = this.mirrorBox(this.player.hurtboxes[this.player.clock.frame], this.player.mirrorX);
            }
            if (this.opponent.flipped) {
                opponentHitbox2 = this.opponent.hitboxes[this.opponent.clock.frame];
            } else {
                opponentHitbox2 = this.mirrorBox(this.opponent.hitboxes[this.opponent.clock.frame], this.opponent.mirrorX);
            }
            this.collideTop = this.overlaps(playerHurtbox, opponentHitbox2, this.player.clock.x, this.player.clock.y, this.opponent.clock.x, this.opponent.clock.y);
        } else {
            this.collideTop = false;
        }
        if (this.opponent.hasHurtbox[this.opponent.clock.frame]) {
            byte[] playerHitbox2;
            byte[] opponentHurtbox;
            if (this.player.flipped) {
                playerHitbox2 = this.player.hitboxes[this.player.clock.frame];
            } else {
                playerHitbox2 = this.mirrorBox(this.player.hitboxes[this.player.clock.frame], this.player.mirrorX);
            }
            if (this.opponent.flipped) {
                opponentHurtbox = this.opponent.hurtboxes[this.opponent.clock.frame];
            } else {
                opponentHurtbox = this.mirrorBox(this.opponent.hurtboxes[this.opponent.clock.frame], this.opponent.mirrorX);
            }
            this.collideBottom = this.overlaps(playerHitbox2, opponentHurtbox, this.player.clock.x, this.player.clock.y, this.opponent.clock.x, this.opponent.clock.y);
        } else {
            this.collideBottom = false;
        }
        return this.collide;
    }

    public void lockPiece() {
        // The remaining health and time are kept here as bonus inputs before timeLeft is reset
        // below. paint() turns them into score while pauseTimer counts down.
        this.multiplierFour = this.player.health;
        // This must be read before timeLeft is set back to 45 on the next line, or the time bonus
        // would always be 45.
        this.multiplierThree = this.timeLeft;
        this.pauseTimer = this.pauseLength;
        this.timeLeft = 45;
        this.pieceSettled = false;
        this.scrollY = (byte) 0;
        this.gameOver = false;
        this.dropTimer = (byte) 0;
        this.resetTimer = (byte) 0;
        this.rowCounter = (byte) 0;
        this.pauseAfterLock = 0;
        this.wait = this.minDelay;
        this.ready = true;
        this.canAct = true;
        if (this.mode != 0) {
            // Health is compared as a per-mille share of maximum health, so fighters with
            // different maxima compare fairly. For example, 30/60 gives 500 and 40/100 gives 400.
            // On a tie the left side wins the round.
            if (1000 * this.player.health / this.player.maxHealth >= 1000 * this.opponent.health / this.opponent.maxHealth) {
                this.music.stopPlaying();
                this.music.playTrack(1);
                this.winLeft = true;
                this.winsA = (byte) (this.winsA + 1);
                // Two round wins end the stage. Clearing loading stops the in-fight branch of
                // run(), so the pause branch and the result screen take over.
                if (this.winsA == 2) {
                    this.stageCleared = true;
                    this.loading = false;
                }
            } else {
                this.music.stopPlaying();
                this.music.playTrack(2);
                this.winLeft = false;
                this.winsB = (byte) (this.winsB + 1);
                if (this.winsB == 2) {
                    this.failed = true;
                    this.loading = false;
                }
            }
        }
        // The last on-screen x of each fighter is saved so the result animation can redraw them
        // where the round ended.
        this.leftX = this.player.clock.x;
        this.player.setPosition(0, screenHeight - 32 - Player2.PLAYER_HEIGHT);
        if (this.mode != 0) {
            this.rightX = this.opponent.clock.x;
            this.opponent.setPosition(screenWidth, screenHeight - 32 - Player2.PLAYER_HEIGHT);
        }
        for (int i = 0; i < Player2.SLOT_COUNT; ++i) {
            this.player.combo[i] = 0;
            if (this.mode == 0) {
                continue;
            }
            this.opponent.combo[i] = 0;
        }
        this.actionPending = false;
    }
    public static int[][] choiceXY = {{22, 70}, {56, 77}, {93, 73}, {130, 76}, {19, 118}, {58, 122}, {95, 124}, {131, 119}};
    public static int[][] numberXY = {{19, 76}, {55, 76}, {92, 76}, {128, 76}, {19, 123}, {55, 123}, {92, 123}, {128, 123}};

    public void loadChooseScreen() {
        try {
            System.gc();
            this.background.load("c");
            this.choiceCursor.setVisible(false);
            this.background.setOffset(0, 0);
            for (int index = 0; index < 8; ++index) {
                choiceSprites[index].setPosition(choiceXY[index][0], choiceXY[index][1]);
                choiceSprites[index].setVisible(true);
            }
        } catch (Exception exception) {
            System.out.println("ERROR LOAD CHOOSE" + exception);
        }
    }
    int animTicks = 0;
    int animFrame = 1;

    /**
     * The highlighted cell animates frames 1-2 during the first pick and 3-4 during the second. A
     * cell already taken stays on frame 2.
     */
    public void drawChooseScreen(Graphics graphics) {
        ++this.animTicks;
        if (this.animTicks >= 4) {
            this.animTicks = 0;
            if (this.animFrame == 1) {
                this.animFrame = 2;
            } else {
                this.animFrame = 1;
            }
        }
        try {
            this.background.draw(graphics);
            for (int index = 0; index < 8; ++index) {
                if (index == this.choice) {
                    if (this.levelA == -1) {
                        choiceCursor.setFrame(this.animFrame);
                    } else {
                        choiceCursor.setFrame(this.animFrame + 2);
                    }
                } else if (index == this.levelA - 1) {
                    choiceCursor.setFrame(2);
                } else {
                    choiceCursor.setFrame(0);
                }
                choiceCursor.setPosition(numberXY[index][0], numberXY[index][1]);
                choiceCursor.draw(graphics);
                choiceCursor.setVisible(true);
                choiceSprites[index].draw(graphics);
            }
        } catch (Exception exception) {
            System.out.println("CHOOSE ERROR " + exception);
        }
    }
    private int stepCounter = 0;
    private int toggle = 0;
    private int[] stepIndex = new int[]{0, 0};
}
