/*
 * Runs the game simulation on its own thread. Each 100 ms frame, run has updateFrame turn the
 * canvas key bits into player input and advance the player state machine one step, then moves
 * shots, knights, hidden objects, illusions, swarms, wasps, spikes and pickups, and repaints the
 * canvas. Level data lives in per-world, per-stage table fields. enterStageTiles aliases one set
 * of them into the current-stage fields that every update method reads, so those tables must be
 * filled before enterStage runs. setCanvas must come before createPlayer, and both before
 * startStage, because the constructor leaves canvas, graphics and player unset. Position is shared
 * state: posX wraps at 60 times the stage width, and posY rests at 0 or 240 between timed moves.
 */
package unnamed;

import altafen.Application;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class GameEngine implements Runnable {

	public Application app;
	public Graphics graphics;
	public Thread loopThread = null;
	/**
	 * Cleared by stopLoop; run tests it once per pass, so the thread ends only after the current
	 * frame or sleep completes.
	 */
	public boolean running = false;
	/**
	 * When false, run does no game or menu work and only sleeps 300 ms per pass.
	 */
	public boolean active = true;
	/**
	 * Static, so shared by every instance; an index 0..3 into healthLimits that resetGame and the
	 * healing weapon use as the health cap.
	 */
	public static int difficulty = 0;
	public static final int[] healthLimits = new int[] { 100, 80, 60, 40 };
	/**
	 * Lowered by knights, swarms, wasps and spikes; run hands over to showIntermission once it
	 * falls below 1.
	 */
	public static int health = healthLimits[0];
	/**
	 * Target frame length in ms; run sleeps frameDelay minus the frame's work time, giving about
	 * ten updates per second.
	 */
	private int frameDelay = 100;
	/**
	 * Cycles 0, 1, 2, 3 on key 0x200; bit 2 lets keyCountA open hidden objects and bit 1 lets
	 * keyCountB remove illusions, so the starting value 3 enables both.
	 */
	public int powerFlags = 3;

	/**
	 * Three shot slots, each [0] x, [1] y, [2] age with 0 meaning free, [3] direction -1 or +1,
	 * [4] x before the last move, [5] and [6] x bounds, [7] spawn y plus 75, which hidden objects
	 * and illusions test against.
	 */
	public int[][] shoots = new int[3][8];
	private boolean toggleFlag = false;

	/**
	 * Static; points at one of the sixteen buffers below, each with 8 rows and one column per unit
	 * of stageWidths, and enterStageTiles swaps it along with the stage.
	 */
	public static byte[][] currentBuffer;
	public static byte[][] bufferW0L0;
	public static byte[][] bufferW0L1;
	public static byte[][] bufferW0L2;
	public static byte[][] bufferW0L3;
	public static byte[][] bufferW1L0;
	public static byte[][] bufferW1L1;
	public static byte[][] bufferW1L2;
	public static byte[][] bufferW1L3;
	public static byte[][] bufferW2L0;
	public static byte[][] bufferW2L1;
	public static byte[][] bufferW2L2;
	public static byte[][] bufferW2L3;
	public static byte[][] bufferW3L0;
	public static byte[][] bufferW3L1;
	public static byte[][] bufferW3L2;
	public static byte[][] bufferW3L3;

	/**
	 * Pause-menu cursor, kept within 0..menuCount-1 by run; the seven values match the cases of
	 * run's select switch.
	 */
	public int menuIndex = 0;
	public int menuCount = 7;

	public boolean paused = false;
	/**
	 * Written only through setSelection with small codes: 1 on resume, 2 from showIntermission, 3
	 * from showDeathScreen, 5 on the pause key.
	 */
	public byte menuAction;
	public byte menuTarget = -1;
	/**
	 * Set by showIntermission; run then stops advancing play, and menu item 0 restarts through
	 * app.startGame instead of resuming.
	 */
	public boolean gameOver = false;
	/**
	 * These four are rewritten from the key bits every frame by updateFrame; timed states then
	 * overwrite them to choose the facing passed to player.setDirection.
	 */
	public boolean moveDown = true;
	public boolean moveLeft;
	public boolean moveUp;
	public boolean moveRight;
	private Random random;
	public SceneRenderer player;

	public OverlayCanvas canvas;

	/**
	 * Stage widths narrowing by 26 each; they size the buffers, define wrapWidths and rescale posX
	 * when the stage changes.
	 */
	public static final int[] stageWidths = new int[] { 100, 74, 48, 22 };
	/**
	 * 100 + 74 + 48 + 22 = 244.
	 */
	public static final int totalWidth = stageWidths[0] + stageWidths[1] + stageWidths[2] + stageWidths[3];
	/**
	 * Horizontal extent per stage: 6000, 4440, 2880 and 1320; state 0 wraps posX into
	 * 0..wrapWidth-1.
	 */
	public static final int[] wrapWidths = new int[] { stageWidths[0] * 60, stageWidths[1] * 60, stageWidths[2] * 60, stageWidths[3] * 60 };
	/**
	 * Player state read by updateFrame's switch: 0 is free walking, and every other state is a
	 * timed move that leads back to 0, directly or through other states.
	 */
	public int state = 0;
	/**
	 * State to resume after state 11 (2 for doors, 3 for gates) or after the firing pose, state
	 * 25.
	 */
	public int returnState = 0;
	public int world = 0;
	public int stage = 0;
	public int posX = 0;
	public int posY = 0;
	/**
	 * Shared by states 9, 4 and 10: state 9 leaves it at 4, state 4 counts on to 16, and state 10
	 * goes to 21 and then zeroes it, so the jump-pad sequence needs it to start at 0.
	 */
	public int stateCounter = 0;
	/**
	 * Per-state frame counters: moveCounter for 11 and 12, phaseCounter for 6, 7 and 15 to 18,
	 * animCounter for 1, 13 and 14, stepIndex for 19, switchTimer for 20 to 22, pauseTimer for 23,
	 * exitTimer for 24, landTimer for 25, levelTimer for 26.
	 */
	public int moveCounter = 0;
	public int phaseCounter = 0;
	public int animCounter = 0;
	public int stepIndex = 0;
	public int switchTimer = 0;
	public int pauseTimer = 0;
	public int exitTimer = 0;
	public int landTimer = 0;
	public int levelTimer = 0;
	public int stepDirection = 0;
	/**
	 * Destination x for ropes, ladders, jump pads, doors and gates, but state 20 reads it as the
	 * index of the switch in use, and clampToBarrier overwrites it with barrier x values as
	 * scratch.
	 */
	public int targetX = 0;
	public int targetY = 0;
	public int slideStep = 0;
	/**
	 * Door or gate entry x and the lane (0 or 240) it was entered from; states 2 and 3 bound posX
	 * between pivotX and targetX, and state 11 picks its first diagonal step from pivotDirection.
	 */
	public int pivotX = 0;
	public int pivotDirection = 0;
	/**
	 * Scratch bounds, recomputed on each use by states 2 and 3 and by clampToBarrier.
	 */
	public int minX = 0;
	public int maxX = 0;
	/**
	 * x before this frame's horizontal move; clampToBarrier compares it with posX to get the
	 * direction and span.
	 */
	public int previousX = 0;
	/**
	 * Per-frame x step in state 8: 0 when the jump starts from walking, 8 times stepDirection when
	 * a hop ends under a ceiling.
	 */
	public int jumpDistance = 0;
	/**
	 * Per-frame {dx, dy} rows for the hop, state 19. The positive dy values (20, 20, 16, 12, 4)
	 * total 72 and the negative ones (-12, -12, -16, -16, -16) total -72, so the hop ends on the
	 * lane it left. dx totals 109, scaled by stepDirection.
	 */
	private final int[][] climbSteps = new int[][] {
		new int[2],
		new int[2],
		{ 12, 20 },
		{ 12, 20 },
		{ 12, 16 },
		{ 12, 12 },
		{ 12, 4 },
		{ 11, -12 },
		{ 11, -12 },
		{ 10, -16 },
		{ 9, -16 },
		{ 8, -16 }
	};

	// level tables per world (W) and stage (L)
	public int[][] blocksW0L0, doorsW0L0, gatesW0L0, jumpPadsW0L0, ceilingsW0L0, ropesW0L0, laddersW0L0, barriersW0L0, swarmsW0L0, waspsW0L0, spikesW0L0, switchesW0L0, knightsW0L0, pickupsW0L0, hiddenObjectsW0L0, illusionsW0L0;
	public int[][] blocksW0L1, doorsW0L1, gatesW0L1, jumpPadsW0L1, ceilingsW0L1, ropesW0L1, laddersW0L1, barriersW0L1, swarmsW0L1, waspsW0L1, spikesW0L1, switchesW0L1, knightsW0L1, pickupsW0L1, hiddenObjectsW0L1, illusionsW0L1;
	public int[][] blocksW0L2, doorsW0L2, gatesW0L2, jumpPadsW0L2, ceilingsW0L2, ropesW0L2, laddersW0L2, barriersW0L2, swarmsW0L2, waspsW0L2, spikesW0L2, switchesW0L2, knightsW0L2, pickupsW0L2, hiddenObjectsW0L2, illusionsW0L2;
	public int[][] blocksW0L3, doorsW0L3, gatesW0L3, jumpPadsW0L3, ceilingsW0L3, ropesW0L3, laddersW0L3, barriersW0L3, swarmsW0L3, waspsW0L3, spikesW0L3, switchesW0L3, knightsW0L3, pickupsW0L3, hiddenObjectsW0L3, illusionsW0L3;
	public int[][] blocksW1L0, doorsW1L0, gatesW1L0, jumpPadsW1L0, ceilingsW1L0, ropesW1L0, laddersW1L0, barriersW1L0, swarmsW1L0, waspsW1L0, spikesW1L0, switchesW1L0, knightsW1L0, pickupsW1L0, hiddenObjectsW1L0, illusionsW1L0;
	public int[][] blocksW1L1, doorsW1L1, gatesW1L1, jumpPadsW1L1, ceilingsW1L1, ropesW1L1, laddersW1L1, barriersW1L1, swarmsW1L1, waspsW1L1, spikesW1L1, switchesW1L1, knightsW1L1, pickupsW1L1, hiddenObjectsW1L1, illusionsW1L1;
	public int[][] blocksW1L2, doorsW1L2, gatesW1L2, jumpPadsW1L2, ceilingsW1L2, ropesW1L2, laddersW1L2, barriersW1L2, swarmsW1L2, waspsW1L2, spikesW1L2, switchesW1L2, knightsW1L2, pickupsW1L2, hiddenObjectsW1L2, illusionsW1L2;
	public int[][] blocksW1L3, doorsW1L3, gatesW1L3, jumpPadsW1L3, ceilingsW1L3, ropesW1L3, laddersW1L3, barriersW1L3, swarmsW1L3, waspsW1L3, spikesW1L3, switchesW1L3, knightsW1L3, pickupsW1L3, hiddenObjectsW1L3, illusionsW1L3;
	public int[][] blocksW2L0, doorsW2L0, gatesW2L0, jumpPadsW2L0, ceilingsW2L0, ropesW2L0, laddersW2L0, barriersW2L0, swarmsW2L0, waspsW2L0, spikesW2L0, switchesW2L0, knightsW2L0, pickupsW2L0, hiddenObjectsW2L0, illusionsW2L0;
	public int[][] blocksW2L1, doorsW2L1, gatesW2L1, jumpPadsW2L1, ceilingsW2L1, ropesW2L1, laddersW2L1, barriersW2L1, swarmsW2L1, waspsW2L1, spikesW2L1, switchesW2L1, knightsW2L1, pickupsW2L1, hiddenObjectsW2L1, illusionsW2L1;
	public int[][] blocksW2L2, doorsW2L2, gatesW2L2, jumpPadsW2L2, ceilingsW2L2, ropesW2L2, laddersW2L2, barriersW2L2, swarmsW2L2, waspsW2L2, spikesW2L2, switchesW2L2, knightsW2L2, pickupsW2L2, hiddenObjectsW2L2, illusionsW2L2;
	public int[][] blocksW2L3, doorsW2L3, gatesW2L3, jumpPadsW2L3, ceilingsW2L3, ropesW2L3, laddersW2L3, barriersW2L3, swarmsW2L3, waspsW2L3, spikesW2L3, switchesW2L3, knightsW2L3, pickupsW2L3, hiddenObjectsW2L3, illusionsW2L3;
	public int[][] blocksW3L0, doorsW3L0, gatesW3L0, jumpPadsW3L0, ceilingsW3L0, ropesW3L0, laddersW3L0, barriersW3L0, swarmsW3L0, waspsW3L0, spikesW3L0, switchesW3L0, knightsW3L0, pickupsW3L0, hiddenObjectsW3L0, illusionsW3L0;
	public int[][] blocksW3L1, doorsW3L1, gatesW3L1, jumpPadsW3L1, ceilingsW3L1, ropesW3L1, laddersW3L1, barriersW3L1, swarmsW3L1, waspsW3L1, spikesW3L1, switchesW3L1, knightsW3L1, pickupsW3L1, hiddenObjectsW3L1, illusionsW3L1;
	public int[][] blocksW3L2, doorsW3L2, gatesW3L2, jumpPadsW3L2, ceilingsW3L2, ropesW3L2, laddersW3L2, barriersW3L2, swarmsW3L2, waspsW3L2, spikesW3L2, switchesW3L2, knightsW3L2, pickupsW3L2, hiddenObjectsW3L2, illusionsW3L2;
	public int[][] blocksW3L3, doorsW3L3, gatesW3L3, jumpPadsW3L3, ceilingsW3L3, ropesW3L3, laddersW3L3, barriersW3L3, swarmsW3L3, waspsW3L3, spikesW3L3, switchesW3L3, knightsW3L3, pickupsW3L3, hiddenObjectsW3L3, illusionsW3L3;

	// tables of the current world and stage
	public int[][] blocks, doors, gates, jumpPads, ceilings, ropes, ladders, barriers, swarms, wasps, spikes, switches, knights, pickups, hiddenObjects, illusions;
	/**
	 * Charges for the six weapons, indexed by weaponIndex; pickups of type 0..5 add one to the
	 * matching entry.
	 */
	public int[] ammo = { 1, 1, 1, 3, 0, 0 };
	/**
	 * Selected weapon; cycleWeapon moves it to an entry with ammo whenever one exists.
	 */
	public int weaponIndex = 0;
	/**
	 * Weapon whose effect holds while shotCooldown is above 0: 0 lets the player and shots pass
	 * barriers, 1 stops ceilings from starting a jump, 4 blocks all damage, and 5 stops knights
	 * from noticing the player.
	 */
	public int lastWeapon = 0;
	/**
	 * Frames until the next weapon use: 60 for most weapons, 10 after healing.
	 */
	public int shotCooldown = 0;
	/**
	 * Set to 4 when key 4 cycles the weapon, limiting changes to one every four frames while the
	 * key is held.
	 */
	public int hitCooldown = 0;
	/**
	 * Set to 2 when key 0x200 changes powerFlags, allowing a change every second frame while held.
	 */
	public int switchCooldown = 0;
	public final int[] timers = { 60, 60, 60, 10, 60, 60 };
	/**
	 * Offset shared by all hidden objects, kept within 0..60 on each axis; updateHazards bounces
	 * it and picks a new speed at each edge.
	 */
	public int hazardX = 0;
	public int hazardY = 0;
	public int hazardDX = 3;
	public int hazardDY = 3;
	/**
	 * Raised by pickups of type 7; each hidden object opened without invulnerable set spends one.
	 */
	public int keyCountA = 0;
	/**
	 * Same bouncing offset scheme as hazardX and hazardY, applied to illusions by updateFairies.
	 */
	public int fairyX = 0;
	public int fairyY = 0;
	public int fairyDX = 3;
	public int fairyDY = 3;
	/**
	 * Raised by pickups of type 8; each illusion removed without invulnerable set spends one.
	 */
	public int keyCountB = 0;
	/**
	 * When set, any shot hit kills a knight outright, and hidden objects and illusions open
	 * without spending keys.
	 */
	public boolean invulnerable = false;
	/**
	 * When set, knights, swarms, wasps and spikes leave health unchanged.
	 */
	public boolean noDamage = false;
	/**
	 * Read by OverlayCanvas (banner text) and SceneRenderer (slower camera easing); nothing in
	 * the game sets them.
	 */
	public boolean showBanner = false;
	public boolean slowLeft = false;
	public boolean slowRight = false;

	/**
	 * Each is set by the matching method below and cleared together in resetGame, so they record
	 * whether that method has run since the last reset.
	 */
	public static boolean droppedToFloor = false;
	public static boolean raisedToTop = false;
	public static boolean stageIncreased = false;
	public static boolean stageDecreased = false;
	public static boolean ammoAdded = false;
	public static boolean invulnerableToggled = false;
	public static boolean specialItemsReset = false;
	public static boolean noDamageToggled = false;
	/**
	 * Row per world: [0] start stage, [1] start x, [2] start y, [3] exit stage, [4] exit x, [5]
	 * exit y, [6] a count lowered by each type-6 pickup; the exit in checkZoneTriggers opens only
	 * when [6] is below 1.
	 */
	public int[][] stageTable;
	/**
	 * Anchor x that timed states walk posX toward in steps of 4; enterStage also stores the
	 * world's start x here.
	 */
	public int startX = 0;


	/**
	 * Allocates only the sixteen stage buffers, the random source and stageTable; level tables,
	 * canvas and player stay null until set from outside, setCanvas and createPlayer.
	 */
	public GameEngine(Application app) {
		this.app = app;
		bufferW0L0 = new byte[8][stageWidths[0]];
		bufferW0L1 = new byte[8][stageWidths[1]];
		bufferW0L2 = new byte[8][stageWidths[2]];
		bufferW0L3 = new byte[8][stageWidths[3]];
		bufferW1L0 = new byte[8][stageWidths[0]];
		bufferW1L1 = new byte[8][stageWidths[1]];
		bufferW1L2 = new byte[8][stageWidths[2]];
		bufferW1L3 = new byte[8][stageWidths[3]];
		bufferW2L0 = new byte[8][stageWidths[0]];
		bufferW2L1 = new byte[8][stageWidths[1]];
		bufferW2L2 = new byte[8][stageWidths[2]];
		bufferW2L3 = new byte[8][stageWidths[3]];
		bufferW3L0 = new byte[8][stageWidths[0]];
		bufferW3L1 = new byte[8][stageWidths[1]];
		bufferW3L2 = new byte[8][stageWidths[2]];
		bufferW3L3 = new byte[8][stageWidths[3]];
		currentBuffer = bufferW0L0;
		random = new Random();
		stageTable = new int[4][11];
	}


	/**
	 * Only posY changes, not state, so a timed move already under way continues from the new lane.
	 */
	public final void dropToFloor() {
		posY = 240;
		droppedToFloor = true;
	}


	public final void raiseToTop() {
		posY = 0;
		raisedToTop = true;
	}


	/**
	 * Moves one stage on, up to stage 3, and rescales posX by the ratio of the widths so the
	 * player keeps its relative place: posX 3000 on stage 0 becomes 3000 * 74 / 100 = 2220 on
	 * stage 1.
	 */
	public final void increaseStage() {
		if (stage < 3) {
			enterStageTiles(world, ++stage);
			// stage has already been incremented, so stageWidths[stage] is the new width and
			// stageWidths[stage - 1] the old one.
			posX = posX * stageWidths[stage] / stageWidths[stage - 1];
			stageIncreased = true;
		}
	}


	/**
	 * The inverse of increaseStage: 2220 on stage 1 becomes 2220 * 100 / 74 = 3000 on stage 0.
	 */
	public final void decreaseStage() {
		if (stage > 0) {
			enterStageTiles(world, --stage);
			posX = posX * stageWidths[stage] / stageWidths[stage + 1];
			stageDecreased = true;
		}
	}


	/**
	 * Adds 10 to each of the six weapons without calling cycleWeapon, so the selection stays where
	 * it is.
	 */
	public final void addAmmo() {
		for (int i = 0; i < ammo.length; i++) {
			ammo[i] += 10;
		}
		ammoAdded = true;
	}


	public final void toggleInvulnerable() {
		invulnerable = !invulnerable;
		invulnerableToggled = true;
	}


	public final void toggleNoDamage() {
		noDamage = !noDamage;
		noDamageToggled = true;
	}


	/**
	 * Marks every type-6 pickup in all four stages of the current world as taken and zeroes the
	 * world's count, which satisfies the exit condition in checkZoneTriggers; app.currentRank
	 * rises once per type-6 row, whether or not it had been taken.
	 */
	public final void resetSpecialItems() {
		stageTable[world][6] = 0;
		switch (world) {
			case 0:
				// Column 3 is the pickup type and column 2 its availability, as collectPickups
				// reads them.
				for (int i = 0; i < pickupsW0L0.length; i++) {
					if (pickupsW0L0[i][3] == 6) {
						pickupsW0L0[i][2] = 0;
						app.currentRank++;
					}
				}
				for (int i = 0; i < pickupsW0L1.length; i++) {
					if (pickupsW0L1[i][3] == 6) {
						pickupsW0L1[i][2] = 0;
						app.currentRank++;
					}
				}
				for (int i = 0; i < pickupsW0L2.length; i++) {
					if (pickupsW0L2[i][3] == 6) {
						pickupsW0L2[i][2] = 0;
						app.currentRank++;
					}
				}
				for (int i = 0; i < pickupsW0L3.length; i++) {
					if (pickupsW0L3[i][3] == 6) {
						pickupsW0L3[i][2] = 0;
						app.currentRank++;
					}
				}
				break;
			case 1:
				for (int i = 0; i < pickupsW1L0.length; i++) {
					if (pickupsW1L0[i][3] == 6) {
						pickupsW1L0[i][2] = 0;
						app.currentRank++;
					}
				}
				for (int i = 0; i < pickupsW1L1.length; i++) {
					if (pickupsW1L1[i][3] == 6) {
						pickupsW1L1[i][2] = 0;
						app.currentRank++;
					}
				}
				for (int i = 0; i < pickupsW1L2.length; i++) {
					if (pickupsW1L2[i][3] == 6) {
						pickupsW1L2[i][2] = 0;
						app.currentRank++;
					}
				}
				for (int i = 0; i < pickupsW1L3.length; i++) {
					if (pickupsW1L3[i][3] == 6) {
						pickupsW1L3[i][2] = 0;
						app.currentRank++;
					}
				}
				break;
			case 2:
				for (int i = 0; i < pickupsW2L0.length; i++) {
					if (pickupsW2L0[i][3] == 6) {
						pickupsW2L0[i][2] = 0;
						app.currentRank++;
					}
				}
				for (int i = 0; i < pickupsW2L1.length; i++) {
					if (pickupsW2L1[i][3] == 6) {
						pickupsW2L1[i][2] = 0;
						app.currentRank++;
					}
				}
				for (int i = 0; i < pickupsW2L2.length; i++) {
					if (pickupsW2L2[i][3] == 6) {
						pickupsW2L2[i][2] = 0;
						app.currentRank++;
					}
				}
				for (int i = 0; i < pickupsW2L3.length; i++) {
					if (pickupsW2L3[i][3] == 6) {
						pickupsW2L3[i][2] = 0;
						app.currentRank++;
					}
				}
				break;
			case 3:
				for (int i = 0; i < pickupsW3L0.length; i++) {
					if (pickupsW3L0[i][3] == 6) {
						pickupsW3L0[i][2] = 0;
						app.currentRank++;
					}
				}
				for (int i = 0; i < pickupsW3L1.length; i++) {
					if (pickupsW3L1[i][3] == 6) {
						pickupsW3L1[i][2] = 0;
						app.currentRank++;
					}
				}
				for (int i = 0; i < pickupsW3L2.length; i++) {
					if (pickupsW3L2[i][3] == 6) {
						pickupsW3L2[i][2] = 0;
						app.currentRank++;
					}
				}
				for (int i = 0; i < pickupsW3L3.length; i++) {
					if (pickupsW3L3[i][3] == 6) {
						pickupsW3L3[i][2] = 0;
						app.currentRank++;
					}
				}
				break;
			default:
				break;
		}
		specialItemsReset = true;
	}


	/**
	 * Must run before createPlayer, which hands this graphics object to the SceneRenderer.
	 */
	public final void setCanvas(OverlayCanvas canvas) {
		this.canvas = canvas;
		graphics = this.canvas.graphics;
	}


	/**
	 * Builds the renderer for a 176 by 208 area; enterStage, enterStageTiles and most states
	 * dereference player, so this must come before startStage.
	 */
	public final void createPlayer() {
		player = new SceneRenderer(this, graphics, 176, 208);
	}


	/**
	 * run sees the cleared flag at its next check, so the thread finishes its current frame or
	 * sleep before ending.
	 */
	public final void stopLoop() {
		running = false;
	}


	/**
	 * Starts a loop thread only when none is alive; state 26 reaches this through startStage from
	 * inside run, and then it does nothing.
	 */
	public final void startThread() {
		if (loopThread == null || !loopThread.isAlive()) {
			loopThread = new Thread(this);
			running = true;
			loopThread.start();
		}
	}


	/**
	 * Sets up world level, then makes sure the loop thread is running.
	 */
	public final void startStage(int level) {
		enterStage(level);
		startThread();
	}


	/**
	 * Reached from enterStage when level is above 3, that is, after world 3's exit; it blocks the
	 * calling thread, the loop thread when coming from state 26, before handing over to
	 * app.showStory.
	 */
	public final void showDeathScreen() {
		setSelection(menuAction, (byte) 3);
		app.currentTime = System.currentTimeMillis();
		app.currentRank++;
		// wait needs this object's monitor; it acts as a pause of up to 2 seconds that only a
		// notify on this engine could end early.
		try {
			synchronized (this) {
				this.wait(2000L);
			}
		} catch (Throwable throwable) {
			throwable.printStackTrace();
		}
		app.showStory();
	}


	/**
	 * Called by run once health is below 1: it sets gameOver, paints one frame, pauses up to 2
	 * seconds, then darkens the canvas and has app reload the levels and check for a new record.
	 */
	public final void showIntermission() {
		setSelection(menuAction, (byte) 2);
		app.currentTime = System.currentTimeMillis();
		gameOver = true;
		// repaint followed by serviceRepaints paints before the wait, so the game-over frame stays
		// visible during it.
		canvas.repaint(0, 0, 176, 220);
		canvas.serviceRepaints();
		try {
			synchronized (this) {
				this.wait(2000L);
			}
		} catch (Throwable throwable) {
			throwable.printStackTrace();
		}
		canvas.darkened = true;
		app.loadLevels();
		app.checkNewRecord();
	}


	/**
	 * Restores per-run state: the static method flags, starting ammo {1, 1, 1, 3, 0, 0},
	 * cooldowns, rank and timing, health at the difficulty's cap, both key counts, all six grid
	 * cells visible and all overlays hidden.
	 */
	public final void resetGame() {
		droppedToFloor = false;
		raisedToTop = false;
		stageIncreased = false;
		stageDecreased = false;
		ammoAdded = false;
		invulnerable = false;
		invulnerableToggled = false;
		noDamage = false;
		noDamageToggled = false;
		specialItemsReset = false;
		ammo = new int[] { 1, 1, 1, 3, 0, 0 };
		weaponIndex = 0;
		lastWeapon = 0;
		shotCooldown = 0;
		hitCooldown = 0;
		switchCooldown = 0;
		app.currentRank = 0;
		app.startTime = System.currentTimeMillis();
		app.pausedTime = 0;
		// Example: difficulty 2 starts at 60 health.
		health = healthLimits[difficulty];
		powerFlags = 3;
		keyCountA = 0;
		keyCountB = 0;
		// All six cells start visible so that state 26, which enterStage starts at levelTimer 7,
		// can hide them one per frame.
		canvas.gridVisible0 = true;
		canvas.gridVisible1 = true;
		canvas.gridVisible2 = true;
		canvas.gridVisible3 = true;
		canvas.gridVisible4 = true;
		canvas.gridVisible5 = true;
		canvas.showDialog = false;
		canvas.showInfo = false;
		canvas.showWarning = false;
		player.showPlayer = true;
		player.resizeCache(player.cacheWidth);
	}


	/**
	 * level doubles as the world index: 0 resets the whole run, 1 to 3 raise an overlay flag that
	 * holds state 26 until the canvas clears it, and values above 3 end the run.
	 */
	private final void enterStage(int level) {
		switch (level) {
			case 0:
				resetGame();
				break;
			case 1:
				canvas.showDialog = true;
				break;
			case 2:
				canvas.showInfo = true;
				break;
			case 3:
				canvas.showWarning = true;
				break;
			default:
				break;
		}
		// A loaded save suppresses all three overlays and is consumed here, so the next call
		// behaves normally.
		if (app.hasSave) {
			canvas.showDialog = false;
			canvas.showInfo = false;
			canvas.showWarning = false;
			app.hasSave = false;
		}
		player.cacheColumn = -1000;
		if (level > 3) {
			showDeathScreen();
		} else {
			canvas.darkened = false;
			gameOver = false;
			paused = false;
			canvas.keyState = 0;
			moveRight = true;
			player.direction = 1;
			// stage, posX and posY come from stageTable[level], so that row must be filled before
			// this call.
			stage = stageTable[level][0];
			world = level;
			posX = stageTable[level][1];
			startX = posX;
			posY = stageTable[level][2];
			// State 26 with levelTimer 7 skips the reveal and world change and goes straight to
			// hiding the grid cells at 8..13 once no overlay shows; at 14 play starts in state 0.
			state = 26;
			levelTimer = 7;
			stateCounter = 0;
			phaseCounter = 0;
			enterStageTiles(level, stageTable[level][0]);
			// Zeroing each age frees all three slots, so no shot carries over into the new world.
			shoots[0][2] = 0;
			shoots[1][2] = 0;
			shoots[2][2] = 0;
		}
	}


	/**
	 * Each pass does one frame of play, one frame of the pause menu, or a 300 ms idle sleep,
	 * chosen by active, paused and gameOver.
	 */
	public final void run() {
		while (running) {
			long startTime = System.currentTimeMillis();
			if (active && !paused && !gameOver) {
				// showIntermission blocks and sets gameOver, but the rest of this frame still
				// runs; the next pass sees gameOver and only idles.
				if (health < 1) {
					showIntermission();
				}

				long elapsed;
				// updateFrame returns true when a menu key is down; the frame then only pauses and
				// repaints, without moving anything.
				if (!updateFrame()) {
					// Shots move before every collision test, so knights, hidden objects,
					// illusions and barriers all test this frame's positions; knights test first,
					// so a shot they consume never reaches a barrier test.
					moveShots();
					moveKnights();
					updateHazards();
					updateFairies();
					checkShotHits();
					updateSwarms();
					updateWasps();
					updateSpikes();
					collectPickups();
					canvas.repaint(0, 0, 176, 220);
					canvas.serviceRepaints();
					elapsed = System.currentTimeMillis() - startTime;
				} else {
					paused = true;
					canvas.repaint(0, 0, 176, 220);
					canvas.serviceRepaints();
					elapsed = System.currentTimeMillis() - startTime;
				}

				// Example: 30 ms of work leaves a 70 ms sleep; a frame taking 100 ms or more does
				// not sleep.
				if (elapsed < frameDelay) {
					try {
						Thread.sleep(frameDelay - (int) elapsed);
					} catch (Throwable throwable) {
						throwable.printStackTrace();
					}
				}
			} else if (active && paused) {
				// Reading and zeroing keyState makes each menu key act once per time the canvas
				// sets its bit.
				int keys = canvas.keyState;
				canvas.keyState = 0;
				// 0x100 moves the cursor up and 1 moves it down, both wrapping: up from item 0
				// goes to item 6.
				if ((keys & 0x100) != 0) {
					menuIndex--;
					if (menuIndex < 0) {
						menuIndex = menuCount - 1;
					}
				}

				if ((keys & 1) != 0) {
					menuIndex++;
					if (menuIndex >= menuCount) {
						menuIndex = 0;
					}
				}

				// Bit 2 selects; item 0 resumes play, or after game over restarts through
				// app.startGame.
				if ((keys & 2) != 0) {
					switch (menuIndex) {
						case 0:
							if (!gameOver) {
								paused = false;
								setSelection(menuAction, (byte) 1);
							} else {
								app.startGame();
							}
							break;
						case 1:
							app.showHelp(1);
							break;
						case 2:
							app.showNotice(1);
							break;
						case 3:
							app.showRanking(1);
							break;
						case 4:
							app.lastCommandTime = System.currentTimeMillis();
							app.showSettings();
							break;
						case 5:
							app.showAbout(1);
							break;
						case 6:
							app.showExitConfirm(1);
							break;
						default:
							break;
					}
				}

				canvas.repaint(0, 0, 176, 220);
				canvas.serviceRepaints();

				// The menu sleeps a full frameDelay without subtracting work time.
				try {
					Thread.sleep(frameDelay);
				} catch (Throwable throwable) {
					throwable.printStackTrace();
				}
			} else {
				try {
					Thread.sleep(300L);
				} catch (Throwable throwable) {
					throwable.printStackTrace();
				}
			}
		}

	}

	/**
	 * Returns true, without changing state or cooldowns, when keyState holds any bit outside the
	 * handled set; otherwise applies input, lowers cooldowns, advances the current state one frame
	 * and returns false. keyState is only read here, never cleared, so held keys act on every
	 * frame.
	 */
	private final boolean updateFrame() {
		int fire = 0;
		int switchPowerPressed = 0;
		int keys;
		int unusedBits;
		// Bits: 0x40 left, 0x80 right, 0x100 up, 1 down, 2 fire, 4 next weapon, 8 use weapon, 0x10
		// hop, 0x20 pause, 0x200 cycle powerFlags.
		if (((keys = canvas.keyState) & 0x40) != 0) {
			moveLeft = true;
		} else {
			moveLeft = false;
		}

		if ((keys & 0x80) != 0) {
			moveRight = true;
		} else {
			moveRight = false;
		}

		if ((keys & 0x100) != 0) {
			moveUp = true;
		} else {
			moveUp = false;
		}

		if ((keys & 1) != 0) {
			moveDown = true;
		} else {
			moveDown = false;
		}

		if ((keys & 2) != 0) {
			fire = 1;
		}

		if ((keys & 4) != 0 && hitCooldown < 1) {
			cycleWeapon(true);
			hitCooldown = 4;
		}

		if ((keys & 0x10) != 0) {
			switchPowerPressed = 1;
		}

		// Wraps 3 back to 0, so repeated presses go 3, 0, 1, 2, 3.
		if ((keys & 0x200) != 0 && switchCooldown < 1) {
			powerFlags++;
			switchCooldown = 2;
			if (powerFlags > 3) {
				powerFlags = 0;
			}
		}

		// A use needs ammo in the selected slot and shotCooldown at 0; afterwards
		// cycleWeapon(false) moves on only if that slot is now empty.
		if ((keys & 8) != 0 && ammo[weaponIndex] > 0 && shotCooldown < 1) {
			switch (weaponIndex) {
				case 0:
					shotCooldown = 60;
					lastWeapon = weaponIndex;
					ammo[weaponIndex]--;
					cycleWeapon(false);
					break;
				case 1:
					shotCooldown = 60;
					lastWeapon = weaponIndex;
					ammo[weaponIndex]--;
					cycleWeapon(false);
					break;
				case 2:
					shotCooldown = 60;
					lastWeapon = weaponIndex;
					ammo[weaponIndex]--;
					cycleWeapon(false);
					break;
				// Weapon 3 heals 10 and is spent only when health is below the cap: at difficulty
				// 1, cap 80, health 75 becomes 85 and is clamped to 80.
				case 3:
					if (health < healthLimits[difficulty]) {
						shotCooldown = 10;
						lastWeapon = weaponIndex;
						ammo[weaponIndex]--;
						cycleWeapon(false);
						health += 10;
						if (health > healthLimits[difficulty]) {
							health = healthLimits[difficulty];
						}
					}
					break;
				case 4:
					shotCooldown = 60;
					lastWeapon = weaponIndex;
					ammo[weaponIndex]--;
					cycleWeapon(false);
					break;
				case 5:
					shotCooldown = 60;
					lastWeapon = weaponIndex;
					ammo[weaponIndex]--;
					cycleWeapon(false);
					break;
				default:
					break;
			}
		}

		// Saves the facing and pauses; 0x20 is not in the handled mask below, so this frame also
		// returns true.
		if ((keys & 0x20) != 0) {
			player.setDirection(moveLeft, moveRight, moveUp, moveDown);
			paused = true;
			setSelection(menuAction, (byte) 5);
		}

		if ((keys & 0x10) != 0) {
			toggleFlag = !toggleFlag;
			if (toggleFlag) {
				frameDelay = 100;
			} else {
				frameDelay = 100;
			}
		}

		// any other key leaves the game loop for the menu
		if ((unusedBits = keys & ~2 & ~0x40 & ~0x80 & ~0x100 & ~1 & ~4 & ~8 & ~0x10 & ~0x200) != 0) {
			return true;
		}

		// Cooldowns drop after input is read, so a 60 set this frame reads 59 at its end and the
		// next use comes exactly 60 frames later.
		if (shotCooldown > 0) {
			--shotCooldown;
		}

		if (hitCooldown > 0) {
			--hitCooldown;
		}

		if (switchCooldown > 0) {
			--switchCooldown;
		}

		switch (state) {
			// Walking: 10 units per frame, with left winning when both are held. On stage 3 (width
			// 1320), posX 5 moving left becomes -5 and wraps to 1315.
			case 0:
				previousX = posX;
				if (moveLeft) {
					posX -= 10;
				} else if (moveRight) {
					posX += 10;
				}

				if (posX < 0) {
					posX = wrapWidths[stage] + posX;
				}

				// Overshoot past the right edge wraps by modulo: 1325 on stage 3 becomes 5.
				if (posX >= wrapWidths[stage]) {
					posX %= wrapWidths[stage];
				}

				// A trigger may leave state 0, and applyJump may then start a ceiling jump; the
				// guard stops clampToBarrier from running, and from overwriting targetX, once
				// either has chosen a new state.
				checkZoneTriggers();
				applyJump(0);
				if (state == 0) {
					clampToBarrier();
					player.setDirection(moveLeft, moveRight, moveUp, moveDown);
				}
				break;
			// Second part of the block climb: 20 frames of -12 move posY by 240, then state 14
			// finishes.
			case 1:
				++animCounter;
				posY -= 12;
				if (20 <= animCounter) {
					animCounter = 0;
					state = 14;
				}

				player.setDirection(moveLeft, moveRight, moveUp, moveDown);
				break;
			// Door walk: holding left or down moves both axes by -6, right or up by +6, and with
			// nothing held the player stands still. Reaching either end of the pivotX..targetX
			// span snaps posX to it and starts state 12.
			case 2:
				if (moveLeft || moveDown) {
					posY -= 6;
					posX -= 6;
					moveLeft = true;
					moveDown = false;
				} else if (moveRight || moveUp) {
					posY += 6;
					posX += 6;
					moveRight = true;
					moveUp = false;
				}

				minX = targetX;
				maxX = pivotX;
				if (pivotX < minX) {
					minX = pivotX;
					maxX = targetX;
				}

				if (posX >= maxX) {
					state = 12;
					posX = maxX;
				} else if (posX <= minX) {
					state = 12;
					posX = minX;
				}

				player.setDirection(moveLeft, moveRight, moveUp, moveDown);
				break;
			// Gate walk, mirroring state 2: x and y change in opposite directions.
			case 3:
				if (moveRight || moveDown) {
					posY -= 6;
					posX += 6;
					moveRight = true;
					moveDown = false;
				} else if (moveLeft || moveUp) {
					posY += 6;
					posX -= 6;
					moveLeft = true;
					moveUp = false;
				}

				minX = targetX;
				maxX = pivotX;
				if (pivotX < minX) {
					minX = pivotX;
					maxX = targetX;
				}

				if (posX >= maxX) {
					state = 12;
					posX = maxX;
				} else if (posX <= minX) {
					state = 12;
					posX = minX;
				}

				player.setDirection(moveLeft, moveRight, moveUp, moveDown);
				break;
			// Jump-pad slide: stateCounter runs on from 4 to 16, giving 12 frames of slideStep
			// with the player hidden; state 10 then places it at targetX.
			case 4:
				if (stateCounter >= 16) {
					state = 10;
				} else {
					++stateCounter;
					posX += slideStep;
					player.showPlayer = false;
				}
				break;
			// Rope stage change by phaseCounter: 1..6 show grid cells 0..5, 7 switches to the next
			// stage, 8..13 hide the cells again, and 14 starts state 16.
			case 6:
				if (phaseCounter < 6) {
					++phaseCounter;
					switch (phaseCounter) {
						case 1:
							canvas.gridVisible0 = true;
							break;
						case 2:
							canvas.gridVisible1 = true;
							break;
						case 3:
							canvas.gridVisible2 = true;
							break;
						case 4:
							canvas.gridVisible3 = true;
							break;
						case 5:
							canvas.gridVisible4 = true;
							break;
						case 6:
							canvas.gridVisible5 = true;
							break;
						default:
							break;
					}
				} else if (phaseCounter == 6) {
					// Knights of the stage being left are set walking in direction 1 before the
					// tables switch.
					for (int i = 0; i < knights.length; ++i) {
						knights[i][5] = 1;
					}

					++stage;
					// enterStageTiles ignores a stage outside 0..3 and keeps the current tables,
					// while stage itself still changes.
					enterStageTiles(world, stage);
					shoots[0][2] = 0;
					shoots[1][2] = 0;
					shoots[2][2] = 0;
					posX = targetX;
					++phaseCounter;
				} else {
					++phaseCounter;
					switch (phaseCounter) {
						case 8:
							canvas.gridVisible0 = false;
							break;
						case 9:
							canvas.gridVisible1 = false;
							break;
						case 10:
							canvas.gridVisible2 = false;
							break;
						case 11:
							canvas.gridVisible3 = false;
							break;
						case 12:
							canvas.gridVisible4 = false;
							break;
						case 13:
							canvas.gridVisible5 = false;
							break;
						case 14:
							phaseCounter = 0;
							state = 16;
							break;
						default:
							break;
					}
				}
				break;
			// Ladder stage change, the same sequence as state 6 but one stage back, ending in
			// state 18.
			case 7:
				if (phaseCounter < 6) {
					++phaseCounter;
					switch (phaseCounter) {
						case 1:
							canvas.gridVisible0 = true;
							break;
						case 2:
							canvas.gridVisible1 = true;
							break;
						case 3:
							canvas.gridVisible2 = true;
							break;
						case 4:
							canvas.gridVisible3 = true;
							break;
						case 5:
							canvas.gridVisible4 = true;
							break;
						case 6:
							canvas.gridVisible5 = true;
							break;
						default:
							break;
					}
				} else if (phaseCounter == 6) {
					for (int i = 0; i < knights.length; ++i) {
						knights[i][5] = 1;
					}

					--stage;
					enterStageTiles(world, stage);
					shoots[0][2] = 0;
					shoots[1][2] = 0;
					shoots[2][2] = 0;
					posX = targetX;
					++phaseCounter;
				} else {
					++phaseCounter;
					switch (phaseCounter) {
						case 8:
							canvas.gridVisible0 = false;
							break;
						case 9:
							canvas.gridVisible1 = false;
							break;
						case 10:
							canvas.gridVisible2 = false;
							break;
						case 11:
							canvas.gridVisible3 = false;
							break;
						case 12:
							canvas.gridVisible4 = false;
							break;
						case 13:
							canvas.gridVisible5 = false;
							break;
						case 14:
							phaseCounter = 0;
							state = 18;
							break;
						default:
							break;
					}
				}
				break;
			// Ceiling jump: from lane 240, applyJump already moved to 192, and this state steps to
			// 144, 96, 48 and 0, shifting x by jumpDistance and checking barriers on each step; at
			// 0, state 23 holds the player for 15 frames.
			case 8:
				if (posY > 0) {
					posY -= 48;
					posX += jumpDistance;
					if (posY < 0) {
						posY = 0;
					}

					clampToBarrier();
				} else {
					state = 23;
					pauseTimer = 0;
				}
				break;
			// Jump-pad start: four frames step x by 4 toward startX and add 6 to y, 24 in all,
			// then x snaps to startX for the slide.
			case 9:
				if (stateCounter < 4) {
					if (posX - startX > 4) {
						posX -= 4;
					} else if (startX - posX > 4) {
						posX += 4;
					} else {
						posX = startX;
					}

					posY += 6;
					++stateCounter;
					moveUp = true;
					moveDown = false;
					moveRight = false;
					moveLeft = false;
				} else {
					posX = startX;
					state = 4;
				}

				player.setDirection(moveLeft, moveRight, moveUp, moveDown);
				break;
			// Landing: stateCounter 16..20 puts posY at targetY plus 24, 18, 12, 6 and 0; at 21
			// the player is at targetY in state 0, and stateCounter is zeroed for the next jump
			// pad.
			case 10:
				if (stateCounter > 20) {
					posY = targetY;
					stateCounter = 0;
					state = 0;
				} else {
					player.showPlayer = true;
					posY = targetY + (20 - stateCounter) * 6;
					posX = targetX;
					++stateCounter;
					moveDown = true;
					moveUp = false;
					moveRight = false;
					moveLeft = false;
				}

				player.setDirection(moveLeft, moveRight, moveUp, moveDown);
				break;
			// Door or gate approach: five frames add 6 to y (30 in all) while x walks to startX,
			// then the first diagonal step runs here. Through a door from lane 0, y goes to 30,
			// then 36, and state 2 adds 6 per frame until x reaches startX + 240 at y 270; state
			// 12 then takes 30 off to land on 240.
			case 11:
				if (moveCounter > 4) {
					posX = startX;
					state = returnState;
					// The first step's direction depends on whether this is a gate (state 3) or a
					// door, and on the lane entered from, pivotDirection.
					if (state == 3) {
						if (pivotDirection == 0) {
							posY += 6;
							posX -= 6;
							moveUp = false;
							moveDown = false;
							moveRight = false;
							moveLeft = true;
						} else {
							posY -= 6;
							posX += 6;
							moveUp = false;
							moveDown = false;
							moveRight = true;
							moveLeft = false;
						}
					} else if (pivotDirection == 0) {
						posY += 6;
						posX += 6;
						moveUp = false;
						moveDown = false;
						moveRight = true;
						moveLeft = false;
					} else {
						posY -= 6;
						posX -= 6;
						moveUp = false;
						moveDown = false;
						moveRight = false;
						moveLeft = true;
					}

					moveCounter = 0;
				} else {
					posY += 6;
					if (posX - startX > 4) {
						posX -= 4;
					} else if (startX - posX > 4) {
						posX += 4;
					} else {
						posX = startX;
					}

					++moveCounter;
					moveUp = true;
					moveDown = false;
					moveRight = false;
					moveLeft = false;
				}

				player.setDirection(moveLeft, moveRight, moveUp, moveDown);
				break;
			// Five frames of -6 undo the 30 that state 11 added before play resumes.
			case 12:
				if (moveCounter > 4) {
					moveCounter = 0;
					state = 0;
				} else {
					posY -= 6;
					++moveCounter;
					moveDown = true;
					moveUp = false;
					moveRight = false;
					moveLeft = false;
				}

				player.setDirection(moveLeft, moveRight, moveUp, moveDown);
				break;
			// Block climb start: five frames add 3 to y while x walks to startX. With state 1
			// (-240) and state 14 (-15), the climb takes the player from lane 240 to lane 0.
			case 13:
				if (animCounter > 4) {
					posX = startX;
					state = 1;
					animCounter = 0;
				} else {
					if (posX - startX > 4) {
						posX -= 4;
					} else if (startX - posX > 4) {
						posX += 4;
					} else {
						posX = startX;
					}

					++animCounter;
					posY += 3;
					moveDown = false;
					moveUp = true;
					moveRight = false;
					moveLeft = false;
				}

				player.setDirection(moveLeft, moveRight, moveUp, moveDown);
				break;
			// Five frames of -3; animCounter was zeroed by state 1.
			case 14:
				if (animCounter > 4) {
					state = 0;
				} else {
					++animCounter;
					posY -= 3;
					moveDown = true;
					moveUp = false;
					moveRight = false;
					moveLeft = false;
				}

				player.setDirection(moveLeft, moveRight, moveUp, moveDown);
				break;
			// Rope entry: seven frames of -6 on y while x walks to startX, then the player is
			// hidden and state 6 changes stage.
			case 15:
				if (phaseCounter > 6) {
					posX = startX;
					phaseCounter = 0;
					state = 6;
					player.showPlayer = false;
				} else {
					if (posX - startX > 4) {
						posX -= 4;
					} else if (startX - posX > 4) {
						posX += 4;
					} else {
						posX = startX;
					}

					++phaseCounter;
					posY -= 6;
					moveDown = true;
					moveUp = false;
					moveRight = false;
					moveLeft = false;
				}

				player.setDirection(moveLeft, moveRight, moveUp, moveDown);
				break;
			// Rope exit: phaseCounter 1..6 sets posY to targetY plus 30, 24, 18, 12, 6 and 0, and
			// the next frame returns to state 0.
			case 16:
				if (phaseCounter < 6) {
					player.showPlayer = true;
					++phaseCounter;
					posY = targetY + (6 - phaseCounter) * 6;
					moveDown = true;
					moveUp = false;
					moveRight = false;
					moveLeft = false;
				} else {
					phaseCounter = 0;
					state = 0;
				}

				player.setDirection(moveLeft, moveRight, moveUp, moveDown);
				break;
			// Ladder entry, mirroring state 15 with +6 on y, ending in state 7.
			case 17:
				if (phaseCounter > 6) {
					posX = startX;
					phaseCounter = 0;
					state = 7;
					player.showPlayer = false;
				} else {
					if (posX - startX > 4) {
						posX -= 4;
					} else if (startX - posX > 4) {
						posX += 4;
					} else {
						posX = startX;
					}

					++phaseCounter;
					posY += 6;
					moveDown = false;
					moveUp = true;
					moveRight = false;
					moveLeft = false;
				}
				player.setDirection(moveLeft, moveRight, moveUp, moveDown);
				break;
			// Ladder exit: posY goes from targetY - 30 up to targetY in steps of 6.
			case 18:
				if (phaseCounter < 6) {
					player.showPlayer = true;
					++phaseCounter;
					posY = targetY - (6 - phaseCounter) * 6;
					moveDown = false;
					moveUp = true;
					moveRight = false;
					moveLeft = false;
				} else {
					phaseCounter = 0;
					state = 0;
				}

				player.setDirection(moveLeft, moveRight, moveUp, moveDown);
				break;
			// Hop: one climbSteps row per frame, clamped against barriers each time. After all 12
			// rows, state 24 is set first and applyJump runs after it, so a ceiling over the
			// landing point replaces it with a jump whose x step is 8 times stepDirection.
			case 19:
				if (stepIndex >= climbSteps.length) {
					state = 24;
					applyJump(climbSteps[climbSteps.length - 1][0] * stepDirection);
					exitTimer = 0;
				} else {
					previousX = posX;
					posY += climbSteps[stepIndex][1];
					posX += climbSteps[stepIndex][0] * stepDirection;
					++stepIndex;
					clampToBarrier();
				}
				break;
			// Switch use: after five waiting frames, the switch's [4] flips and its linked slots
			// are applied, then state 22 steps back; targetX holds the switch's row, set in
			// checkZoneTriggers.
			case 20:
				if (switchTimer > 4) {
					state = 22;
					switchTimer = 0;
					if (switches[targetX][4] == 0) {
						switches[targetX][4] = 1;
					} else {
						switches[targetX][4] = 0;
					}

					// each switch toggles up to five linked objects
					for (int part = 0; part < 5; ++part) {
						// Slot fields are triples from column 12: type 1..4 picks stage type - 1
						// of the current world, name picks the table and column, and row picks the
						// entry; a type of 0 or below leaves the slot unused.
						int type = switches[targetX][12 + part * 3];
						int name = switches[targetX][12 + part * 3 + 1];
						int row = switches[targetX][12 + part * 3 + 2];
						int[][] table = (int[][]) null;
						int column = -1000;
						// For a type above 0, type must be 1..4 and name 0..10, since only those
						// give table and column a value.
						if (type > 0) {
							switch (world) {
								case 0:
									switch (type) {
										case 1:
											switch (name) {
												case 0:
												case 2:
													table = ropesW0L0;
													break;
												case 1:
												case 3:
													table = laddersW0L0;
													break;
												case 4:
												case 5:
													table = barriersW0L0;
													break;
												case 6:
													table = swarmsW0L0;
													break;
												case 7:
													table = waspsW0L0;
													break;
												case 8:
													table = spikesW0L0;
													break;
												case 9:
												case 10:
													table = switchesW0L0;
													break;
												default:
													break;
											}
											break;
										case 2:
											switch (name) {
												case 0:
												case 2:
													table = ropesW0L1;
													break;
												case 1:
												case 3:
													table = laddersW0L1;
													break;
												case 4:
												case 5:
													table = barriersW0L1;
													break;
												case 6:
													table = swarmsW0L1;
													break;
												case 7:
													table = waspsW0L1;
													break;
												case 8:
													table = spikesW0L1;
													break;
												case 9:
												case 10:
													table = switchesW0L1;
													break;
												default:
													break;
											}
											break;
										case 3:
											switch (name) {
												case 0:
												case 2:
													table = ropesW0L2;
													break;
												case 1:
												case 3:
													table = laddersW0L2;
													break;
												case 4:
												case 5:
													table = barriersW0L2;
													break;
												case 6:
													table = swarmsW0L2;
													break;
												case 7:
													table = waspsW0L2;
													break;
												case 8:
													table = spikesW0L2;
													break;
												case 9:
												case 10:
													table = switchesW0L2;
													break;
												default:
													break;
											}
											break;
										case 4:
											switch (name) {
												case 0:
												case 2:
													table = ropesW0L3;
													break;
												case 1:
												case 3:
													table = laddersW0L3;
													break;
												case 4:
												case 5:
													table = barriersW0L3;
													break;
												case 6:
													table = swarmsW0L3;
													break;
												case 7:
													table = waspsW0L3;
													break;
												case 8:
													table = spikesW0L3;
													break;
												case 9:
												case 10:
													table = switchesW0L3;
													break;
												default:
													break;
											}
											break;
										default:
											break;
									}
									break;
								case 1:
									switch (type) {
										case 1:
											switch (name) {
												case 0:
												case 2:
													table = ropesW1L0;
													break;
												case 1:
												case 3:
													table = laddersW1L0;
													break;
												case 4:
												case 5:
													table = barriersW1L0;
													break;
												case 6:
													table = swarmsW1L0;
													break;
												case 7:
													table = waspsW1L0;
													break;
												case 8:
													table = spikesW1L0;
													break;
												case 9:
												case 10:
													table = switchesW1L0;
													break;
												default:
													break;
											}
											break;
										case 2:
											switch (name) {
												case 0:
												case 2:
													table = ropesW1L1;
													break;
												case 1:
												case 3:
													table = laddersW1L1;
													break;
												case 4:
												case 5:
													table = barriersW1L1;
													break;
												case 6:
													table = swarmsW1L1;
													break;
												case 7:
													table = waspsW1L1;
													break;
												case 8:
													table = spikesW1L1;
													break;
												case 9:
												case 10:
													table = switchesW1L1;
													break;
												default:
													break;
											}
											break;
										case 3:
											switch (name) {
												case 0:
												case 2:
													table = ropesW1L2;
													break;
												case 1:
												case 3:
													table = laddersW1L2;
													break;
												case 4:
												case 5:
													table = barriersW1L2;
													break;
												case 6:
													table = swarmsW1L2;
													break;
												case 7:
													table = waspsW1L2;
													break;
												case 8:
													table = spikesW1L2;
													break;
												case 9:
												case 10:
													table = switchesW1L2;
													break;
												default:
													break;
											}
											break;
										case 4:
											switch (name) {
												case 0:
												case 2:
													table = ropesW1L3;
													break;
												case 1:
												case 3:
													table = laddersW1L3;
													break;
												case 4:
												case 5:
													table = barriersW1L3;
													break;
												case 6:
													table = swarmsW1L3;
													break;
												case 7:
													table = waspsW1L3;
													break;
												case 8:
													table = spikesW1L3;
													break;
												case 9:
												case 10:
													table = switchesW1L3;
													break;
												default:
													break;
											}
											break;
										default:
											break;
									}
									break;
								case 2:
									switch (type) {
										case 1:
											switch (name) {
												case 0:
												case 2:
													table = ropesW2L0;
													break;
												case 1:
												case 3:
													table = laddersW2L0;
													break;
												case 4:
												case 5:
													table = barriersW2L0;
													break;
												case 6:
													table = swarmsW2L0;
													break;
												case 7:
													table = waspsW2L0;
													break;
												case 8:
													table = spikesW2L0;
													break;
												case 9:
												case 10:
													table = switchesW2L0;
													break;
												default:
													break;
											}
											break;
										case 2:
											switch (name) {
												case 0:
												case 2:
													table = ropesW2L1;
													break;
												case 1:
												case 3:
													table = laddersW2L1;
													break;
												case 4:
												case 5:
													table = barriersW2L1;
													break;
												case 6:
													table = swarmsW2L1;
													break;
												case 7:
													table = waspsW2L1;
													break;
												case 8:
													table = spikesW2L1;
													break;
												case 9:
												case 10:
													table = switchesW2L1;
													break;
												default:
													break;
											}
											break;
										case 3:
											switch (name) {
												case 0:
												case 2:
													table = ropesW2L2;
													break;
												case 1:
												case 3:
													table = laddersW2L2;
													break;
												case 4:
												case 5:
													table = barriersW2L2;
													break;
												case 6:
													table = swarmsW2L2;
													break;
												case 7:
													table = waspsW2L2;
													break;
												case 8:
													table = spikesW2L2;
													break;
												case 9:
												case 10:
													table = switchesW2L2;
													break;
												default:
													break;
											}
											break;
										case 4:
											switch (name) {
												case 0:
												case 2:
													table = ropesW2L3;
													break;
												case 1:
												case 3:
													table = laddersW2L3;
													break;
												case 4:
												case 5:
													table = barriersW2L3;
													break;
												case 6:
													table = swarmsW2L3;
													break;
												case 7:
													table = waspsW2L3;
													break;
												case 8:
													table = spikesW2L3;
													break;
												case 9:
												case 10:
													table = switchesW2L3;
													break;
												default:
													break;
											}
											break;
										default:
											break;
									}
									break;
								case 3:
									switch (type) {
										case 1:
											switch (name) {
												case 0:
												case 2:
													table = ropesW3L0;
													break;
												case 1:
												case 3:
													table = laddersW3L0;
													break;
												case 4:
												case 5:
													table = barriersW3L0;
													break;
												case 6:
													table = swarmsW3L0;
													break;
												case 7:
													table = waspsW3L0;
													break;
												case 8:
													table = spikesW3L0;
													break;
												case 9:
												case 10:
													table = switchesW3L0;
													break;
												default:
													break;
											}
											break;
										case 2:
											switch (name) {
												case 0:
												case 2:
													table = ropesW3L1;
													break;
												case 1:
												case 3:
													table = laddersW3L1;
													break;
												case 4:
												case 5:
													table = barriersW3L1;
													break;
												case 6:
													table = swarmsW3L1;
													break;
												case 7:
													table = waspsW3L1;
													break;
												case 8:
													table = spikesW3L1;
													break;
												case 9:
												case 10:
													table = switchesW3L1;
													break;
												default:
													break;
											}
											break;
										case 3:
											switch (name) {
												case 0:
												case 2:
													table = ropesW3L2;
													break;
												case 1:
												case 3:
													table = laddersW3L2;
													break;
												case 4:
												case 5:
													table = barriersW3L2;
													break;
												case 6:
													table = swarmsW3L2;
													break;
												case 7:
													table = waspsW3L2;
													break;
												case 8:
													table = spikesW3L2;
													break;
												case 9:
												case 10:
													table = switchesW3L2;
													break;
												default:
													break;
											}
											break;
										case 4:
											switch (name) {
												case 0:
												case 2:
													table = ropesW3L3;
													break;
												case 1:
												case 3:
													table = laddersW3L3;
													break;
												case 4:
												case 5:
													table = barriersW3L3;
													break;
												case 6:
													table = swarmsW3L3;
													break;
												case 7:
													table = waspsW3L3;
													break;
												case 8:
													table = spikesW3L3;
													break;
												case 9:
												case 10:
													table = switchesW3L3;
													break;
												default:
													break;
											}
											break;
										default:
											break;
									}
									break;
								default:
									break;
							}
							// Column per name: ropes and ladders use 11 (names 0, 1) or 10 (2, 3),
							// barriers 7 or 6, swarms 3, wasps 4, spikes 8, switches 11 (9) or 10
							// (10). checkZoneTriggers requires column 10 at 1 for ropes, ladders
							// and switches, and clampToBarrier and checkShotHits test barrier
							// column 6.
							switch (name) {
								case 0:
								case 1:
								case 9:
									column = 11;
									break;
								case 2:
								case 3:
								case 10:
									column = 10;
									break;
								case 4:
									column = 7;
									break;
								case 5:
									column = 6;
									break;
								case 6:
									column = 3;
									// The swarm's cycle counter [2] is also set to 7, so the next
									// updateSwarms pass counts it to 8, inside the 1..9 damaging
									// window.
									table[row][2] = 7;
									break;
								case 7:
									column = 4;
									break;
								case 8:
									column = 8;
									break;
								default:
									break;
							}
							// Any nonzero value becomes 0 and 0 becomes 1; for a wasp's direction
							// this either stops it or starts it moving toward +x.
							if (table[row][column] == 0) {
								table[row][column] = 1;
							} else {
								table[row][column] = 0;
							}
						}
					}
				} else {
					++switchTimer;
				}

				moveDown = false;
				moveUp = true;
				moveRight = false;
				moveLeft = false;
				player.setDirection(moveLeft, moveRight, moveUp, moveDown);
				break;
			// Switch approach: five frames add 4 to y, 20 in all, while x walks to startX.
			case 21:
				if (switchTimer > 4) {
					state = 20;
					switchTimer = 0;
					posX = startX;
				} else {
					if (posX - startX > 4) {
						posX -= 4;
					} else if (startX - posX > 4) {
						posX += 4;
					} else {
						posX = startX;
					}

					++switchTimer;
					posY += 4;
				}

				moveDown = false;
				moveUp = true;
				moveRight = false;
				moveLeft = false;
				player.setDirection(moveLeft, moveRight, moveUp, moveDown);
				break;
			// Switch exit: five frames of -4 take back the 20 added by state 21, then play
			// resumes.
			case 22:
				if (switchTimer > 4) {
					state = 0;
					switchTimer = 0;
				} else {
					++switchTimer;
					posY -= 4;
				}

				moveDown = true;
				moveUp = false;
				moveRight = false;
				moveLeft = false;
				player.setDirection(moveLeft, moveRight, moveUp, moveDown);
				break;
			// Counts pauseTimer 1..14, then returns to play on the 15th frame.
			case 23:
				if (pauseTimer >= 14) {
					state = 0;
				} else {
					++pauseTimer;
				}
				break;
			// Hop landing: exitTimer counts to 4, then play resumes with the renderer's
			// lastAnimFrame set to 6.
			case 24:
				if (exitTimer >= 4) {
					state = 0;
					player.lastAnimFrame = 6;
				} else {
					++exitTimer;
				}
				break;
			// Firing pose entered from spawnShot: five frames, then the saved state resumes. With
			// no direction held, the facing is kept by setting right, or left when
			// player.direction is 0, 2 or 4.
			case 25:
				if (landTimer > 4) {
					state = returnState;
					if (!moveLeft && !moveRight && !moveUp && !moveDown) {
						if (player.direction != 2 && player.direction != 4 && player.direction != 0) {
							moveRight = true;
						} else {
							moveLeft = true;
						}
					}

					player.setDirection(moveLeft, moveRight, moveUp, moveDown);
				} else {
					++landTimer;
				}
				break;
			// World exit: levelTimer 1..6 shows grid cells while the player walks to startX; at 6
			// the next world is entered, which sets levelTimer to 7; from then on cells hide one
			// per frame only while no overlay is up, and 14 starts play.
			case 26:
				if (levelTimer < 6) {
					++levelTimer;
					switch (levelTimer) {
						case 1:
							canvas.gridVisible0 = true;
							break;
						case 2:
							canvas.gridVisible1 = true;
							break;
						case 3:
							canvas.gridVisible2 = true;
							break;
						case 4:
							canvas.gridVisible3 = true;
							break;
						case 5:
							canvas.gridVisible4 = true;
							break;
						case 6:
							canvas.gridVisible5 = true;
							break;
						default:
							break;
					}

					posY += 6;
					if (posX - startX > 4) {
						posX -= 4;
					} else if (startX - posX > 4) {
						posX += 4;
					} else {
						posX = startX;
					}

					moveDown = false;
					moveUp = true;
					moveRight = false;
					moveLeft = false;
					player.setDirection(moveLeft, moveRight, moveUp, moveDown);
				} else if (levelTimer == 6) {
					// With world at 3 this passes 4, and enterStage ends the run through
					// showDeathScreen; on the loop thread, startThread finds the thread alive and
					// does nothing.
					startStage(world + 1);
					// Runs after startStage, so the save sees the new world's position and state.
					app.saveGame();
				} else if (!canvas.showDialog && !canvas.showInfo && !canvas.showWarning) {
					++levelTimer;
					switch (levelTimer) {
						case 8:
							canvas.gridVisible0 = false;
							break;
						case 9:
							canvas.gridVisible1 = false;
							break;
						case 10:
							canvas.gridVisible2 = false;
							break;
						case 11:
							canvas.gridVisible3 = false;
							break;
						case 12:
							canvas.gridVisible4 = false;
							break;
						case 13:
							canvas.gridVisible5 = false;
							break;
						case 14:
							levelTimer = 0;
							state = 0;
							break;
						default:
							break;
					}
				}
				break;
			default:
				break;
		}

		// Fire counts only in states 0, 2 and 3, in state 8, and in the second half of the hop
		// (stepIndex above 6, the rows with negative dy); states 8 and 19 fire without the state
		// 25 pose.
		if (fire != 0 && (state == 0 || state == 3 || state == 2 || state == 8 || state == 19 && stepIndex > 6)) {
			if (state != 0 && state != 3 && state != 2) {
				spawnShot(false);
			} else {
				spawnShot(true);
			}
		}

		// Runs after the fire check, so a shot that put the player into state 25 this frame blocks
		// the hop.
		if (switchPowerPressed != 0 && state == 0) {
			state = 19;
			stepIndex = 0;
			// Facings 2, 6 and 4 hop toward -x, facings 3, 7 and 5 toward +x, and any other facing
			// hops in place.
			if (player.direction == 2 || player.direction == 6 || player.direction == 4) {
				stepDirection = -1;
			} else if (player.direction == 3 || player.direction == 7 || player.direction == 5) {
				stepDirection = 1;
			} else {
				stepDirection = 0;
			}
		}

		// Runs every frame whatever the state, after any call made inside a state.
		player.setDirection(moveLeft, moveRight, moveUp, moveDown);
		return false;
	}
	
	
	/**
	 * Fires only when no shot has an age of 1..10 (age 0 counts as free), into the lowest free
	 * slot; with all three slots older than 10 and still flying, nothing fires. shouldSpawnShot
	 * chooses whether the player also enters the state 25 pose.
	 */
	private final void spawnShot(boolean shouldSpawnShot) {
		if ((shoots[0][2] > 10 || shoots[0][2] == 0) && (shoots[1][2] > 10 || shoots[1][2] == 0) && (shoots[2][2] > 10 || shoots[2][2] == 0)) {
			int nextWandID = 3;
			if (shoots[0][2] == 0) {
				nextWandID = 0;
			} else if (shoots[1][2] == 0) {
				nextWandID = 1;
			} else if (shoots[2][2] == 0) {
				nextWandID = 2;
			}
			if (nextWandID < 3) {
				shoots[nextWandID][2] = 1;
				shoots[nextWandID][0] = posX;
				shoots[nextWandID][4] = posX;
				shoots[nextWandID][1] = posY;
				shoots[nextWandID][5] = shoots[nextWandID][0] + 15;
				shoots[nextWandID][6] = shoots[nextWandID][0] - 15;
				shoots[nextWandID][7] = posY + 75;
				// Facings 0, 2, 4 and 6 shoot toward -x; all others toward +x.
				if (player.direction != 2 && player.direction != 6 && player.direction != 4 && player.direction != 0) {
					shoots[nextWandID][3] = 1;
				} else {
					shoots[nextWandID][3] = -1;
				}
				if (shouldSpawnShot) {
					returnState = state;
					state = 25;
				}
				// Zeroed on every shot, so a state 25 entered now counts its five frames from 0.
				landTimer = 0;
			}
		}
	}
	
	
	/**
	 * Each live shot moves 20 per frame during ages 1..20, 400 in all, and is freed on the pass
	 * where its age exceeds 20; shots do not wrap at the stage width.
	 */
	private final void moveShots() {
		for (int i = 0; i < shoots.length; i++) {
			if (shoots[i][2] != 0) {
				if (shoots[i][2] > 20) {
					shoots[i][2] = 0;
				} else {
					shoots[i][4] = shoots[i][0];
					shoots[i][0] += shoots[i][3] * 20;
					// Bounds come from row 30 of the renderer's spriteRectTable, columns 4 and 5.
					shoots[i][5] = shoots[i][0] + player.spriteRectTable[30][4];
					shoots[i][6] = shoots[i][0] + player.spriteRectTable[30][5];
					shoots[i][2]++;
				}
			}
		}
	}
	
	
	/**
	 * Knight rows: [0]..[1] patrol range, [2] y, [3] hit points (alive above 0), [4] x, [5] mode
	 * (-1 and 1 walking, 0 idle, 2 attacking), [6] frame count with 100 added while chasing, [7]
	 * and [8] x minus and plus 30, [9] remembered mode. Mode movement runs first, then the chase
	 * check may override the mode, then shots are tested.
	 */
	private final void moveKnights() {
		for (int i = 0; i < knights.length; i++) {
			if (knights[i][3] > 0) {
				switch (knights[i][5]) {
					case -1:
						// Walking moves 6 per frame; after 16 frames the knight idles with [9] set
						// to -1, and at the range end x is clamped and it turns. A chasing
						// knight's [6] is at least 100, so it is set idle every frame and the
						// chase check below sets it walking again.
						knights[i][4] -= 6;
						if (++knights[i][6] > 15) {
							knights[i][5] = 0;
							if (knights[i][6] < 100) {
								knights[i][6] = 0;
							}
							knights[i][9] = -1;
						}
						if (knights[i][4] < knights[i][0]) {
							knights[i][4] = knights[i][0];
							knights[i][5] = 1;
							if (knights[i][6] < 100) {
								knights[i][6] = 0;
							}
						}
						knights[i][7] = knights[i][4] - 30;
						knights[i][8] = knights[i][4] + 30;
						break;
					case 0:
						// After 16 idle frames it walks again in direction [9], or toward +x if
						// [9] is 0.
						if (++knights[i][6] > 15) {
							knights[i][6] = 0;
							knights[i][5] = knights[i][9];
							if (knights[i][5] == 0) {
								knights[i][5] = 1;
							}
						}
						break;
					case 1:
						knights[i][4] += 6;
						if (++knights[i][6] > 15) {
							knights[i][5] = 0;
							if (knights[i][6] < 100) {
								knights[i][6] = 0;
							}
							knights[i][9] = 1;
						}
						if (knights[i][4] > knights[i][1]) {
							knights[i][4] = knights[i][1];
							knights[i][5] = -1;
							if (knights[i][6] < 100) {
								knights[i][6] = 0;
							}
						}
						knights[i][7] = knights[i][4] - 30;
						knights[i][8] = knights[i][4] + 30;
						break;
					// Each attacking frame costs 1 health unless weapon 4 is in effect or noDamage
					// is set. The knight keeps attacking while within 60 in y and 40 in x and the
					// player is not in state 4; otherwise it turns to the opposite of [9].
					case 2:
						knights[i][6]++;
						if ((shotCooldown <= 0 || lastWeapon != 4) && !noDamage && !noDamage) {
							health--;
						}
						if (Math.abs(knights[i][2] - posY) < 60 && Math.abs(knights[i][4] - posX) < 40 && state != 4) {
							break;
						}
						knights[i][5] = -knights[i][9];
						if (knights[i][5] == 0) {
							knights[i][5] = 1;
						}
						break;
					default:
						break;
				}
				// Chase check, skipped while weapon 5 is in effect: within 80 in y and 240 in x,
				// the knight attacks when within 40, and otherwise walks toward the player with
				// [6] raised to at least 100. Out of range, a chase count of 103 drops to 3,
				// leaving the knight idle in its last direction.
				if (shotCooldown <= 0 || lastWeapon != 5) {
					if (Math.abs(knights[i][2] - posY) < 80 && Math.abs(knights[i][4] - posX) < 240) {
						if (Math.abs(knights[i][4] - posX) < 40) {
							if (knights[i][5] != 2) {
								// The pre-attack mode is saved only when entering attack, so a
								// knight that stays attacking keeps the mode it had before.
								knights[i][9] = knights[i][5];
							}
							knights[i][5] = 2;
						} else if (knights[i][4] < posX) {
							knights[i][5] = 1;
							if (knights[i][6] < 100) {
								knights[i][6] = 100;
							}
						} else {
							knights[i][5] = -1;
							if (knights[i][6] < 100) {
								knights[i][6] = 100;
							}
						}
					} else if (knights[i][6] > 100) {
						knights[i][6] = knights[i][6] % 100;
					}
				}
				// With invulnerable set, any shot within 60 in y and 30 in x kills the knight
				// outright.
				if (invulnerable) {
					if (shoots[0][2] > 0) {
						if (Math.abs(shoots[0][1] - knights[i][2]) <= 60 && Math.abs(shoots[0][0] - knights[i][4]) <= 30) {
							shoots[0][2] = 0;
							knights[i][3] = 0;
						}
					}
					if (shoots[1][2] > 0) {
						if (Math.abs(shoots[1][1] - knights[i][2]) <= 60 && Math.abs(shoots[1][0] - knights[i][4]) <= 30) {
							shoots[1][2] = 0;
							knights[i][3] = 0;
						}
					}
					if (shoots[2][2] > 0) {
						if (Math.abs(shoots[2][1] - knights[i][2]) <= 60 && Math.abs(shoots[2][0] - knights[i][4]) <= 30) {
							shoots[2][2] = 0;
							knights[i][3] = 0;
						}
					}
				} else {
					// Otherwise a hit always consumes the shot, but it does damage only when the
					// knight is idle, or when the shot travels the way the knight faces and so
					// strikes it from behind; an attacking knight takes no damage.
					switch (knights[i][5]) {
						case -1:
							if (shoots[0][2] > 0) {
								if (Math.abs(shoots[0][1] - knights[i][2]) <= 60 && Math.abs(shoots[0][0] - knights[i][4]) <= 30) {
									shoots[0][2] = 0;
									if (shoots[0][3] == -1) {
										knights[i][3]--;
									}
								}
							}
							if (shoots[1][2] > 0) {
								if (Math.abs(shoots[1][1] - knights[i][2]) <= 60 && Math.abs(shoots[1][0] - knights[i][4]) <= 30) {
									shoots[1][2] = 0;
									if (shoots[1][3] == -1) {
										knights[i][3]--;
									}
								}
							}
							if (shoots[2][2] > 0) {
								if (Math.abs(shoots[2][1] - knights[i][2]) <= 60 && Math.abs(shoots[2][0] - knights[i][4]) <= 30) {
									shoots[2][2] = 0;
									if (shoots[2][3] == -1) {
										knights[i][3]--;
									}
								}
							}
							break;
						case 0:
							if (shoots[0][2] > 0) {
								if (Math.abs(shoots[0][1] - knights[i][2]) <= 60 && Math.abs(shoots[0][0] - knights[i][4]) <= 30) {
									shoots[0][2] = 0;
									knights[i][3]--;
								}
							}
							if (shoots[1][2] > 0) {
								if (Math.abs(shoots[1][1] - knights[i][2]) <= 60 && Math.abs(shoots[1][0] - knights[i][4]) <= 30) {
									shoots[1][2] = 0;
									knights[i][3]--;
								}
							}
							if (shoots[2][2] > 0) {
								if (Math.abs(shoots[2][1] - knights[i][2]) <= 60 && Math.abs(shoots[2][0] - knights[i][4]) <= 30) {
									shoots[2][2] = 0;
									knights[i][3]--;
								}
							}
							break;
						case 1:
							if (shoots[0][2] > 0) {
								if (Math.abs(shoots[0][1] - knights[i][2]) <= 60 && Math.abs(shoots[0][0] - knights[i][4]) <= 30) {
									shoots[0][2] = 0;
									if (shoots[0][3] == 1) {
										knights[i][3]--;
									}
								}
							}
							if (shoots[1][2] > 0) {
								if (Math.abs(shoots[1][1] - knights[i][2]) <= 60 && Math.abs(shoots[1][0] - knights[i][4]) <= 30) {
									shoots[1][2] = 0;
									if (shoots[1][3] == 1) {
										knights[i][3]--;
									}
								}
							}
							if (shoots[2][2] > 0) {
								if (Math.abs(shoots[2][1] - knights[i][2]) <= 60 && Math.abs(shoots[2][0] - knights[i][4]) <= 30) {
									shoots[2][2] = 0;
									if (shoots[2][3] == 1) {
										knights[i][3]--;
									}
								}
							}
							break;
						case 2:
							if (shoots[0][2] > 0) {
								if (Math.abs(shoots[0][1] - knights[i][2]) <= 60 && Math.abs(shoots[0][0] - knights[i][4]) <= 30) {
									shoots[0][2] = 0;
								}
							}
							if (shoots[1][2] > 0) {
								if (Math.abs(shoots[1][1] - knights[i][2]) <= 60 && Math.abs(shoots[1][0] - knights[i][4]) <= 30) {
									shoots[1][2] = 0;
								}
							}
							if (shoots[2][2] > 0) {
								if (Math.abs(shoots[2][1] - knights[i][2]) <= 60 && Math.abs(shoots[2][0] - knights[i][4]) <= 30) {
									shoots[2][2] = 0;
								}
							}
							break;
						default:
							break;
					}
				}
			}
		}
	}
	
	
	/**
	 * Moves the shared hazard offset, then for each hidden object still present ([2] at 0 or more)
	 * counts down its pause [4], or else animates it, tests shots, advances its timer and
	 * repositions it.
	 */
	private final void updateHazards() {
		int arrowDistance = 0;
		hazardX += hazardDX;
		hazardY += hazardDY;
		if (hazardX >= 60) {
			hazardX = 60;
			// nextInt() % 6 lies in -5..5, so after adding 4 and taking abs the new speed is 0..9.
			hazardDX = -Math.abs(random.nextInt() % 6 + 4);
		} else if (hazardX <= 0) {
			hazardX = 0;
			hazardDX = Math.abs(random.nextInt() % 6 + 4);
		}
		if (hazardY >= 60) {
			hazardY = 60;
			hazardDY = -Math.abs(random.nextInt() % 6 + 4);
		} else if (hazardY <= 0) {
			hazardY = 0;
			hazardDY = Math.abs(random.nextInt() % 6 + 4);
		}
		// Hidden object rows: [0] and [1] base position, [2] pause length (-1 once opened), [3]
		// period, [4] pause frames left, [5] timer, [6] and [7] position, [8] and [9] x bounds,
		// [10] y plus 120, [11..20] five (type, index) slots, [21] animation frame.
		for (int i = 0; i < hiddenObjects.length; i++) {
			if (hiddenObjects[i][2] >= 0) {
				if (hiddenObjects[i][4] > 0) {
					hiddenObjects[i][4]--;
				} else {
					// Frames 0..3 loop normally; the warning below holds the frame at 4 near the
					// period's end, and after the timer wraps it runs 5..9 and returns to 0 at 10.
					hiddenObjects[i][21]++;
					if (hiddenObjects[i][21] == 4) {
						hiddenObjects[i][21] = 0;
					}
					if (hiddenObjects[i][21] == 10) {
						hiddenObjects[i][21] = 0;
					}
					// A shot matches when its [7] (spawn y plus 75) is within 40 of [10] and its
					// pre-move x is within 30 of the object's x.
					int arrowHigh = hiddenObjects[i][10] + 40;
					int arrowLow = hiddenObjects[i][10] - 40;
					if (shoots[0][2] > 0 && shoots[0][7] > arrowLow && shoots[0][7] < arrowHigh && Math.abs(shoots[0][4] - hiddenObjects[i][6]) <= 30) {
						shoots[0][2] = 0;
						hiddenObjects[i][4] = hiddenObjects[i][2];
						// Opening needs a keyCountA key with powerFlags bit 2 set, or
						// invulnerable, which spends no key; otherwise the hit only pauses the
						// object for [2] frames.
						if (keyCountA > 0 && (powerFlags & 2) != 0 || invulnerable) {
							if (!invulnerable) {
								keyCountA--;
							}
							hiddenObjects[i][2] = -1;
							releaseHiddenObject(i);
						}
					}
					if (shoots[1][2] > 0 && shoots[1][7] > arrowLow && shoots[1][7] < arrowHigh && Math.abs(shoots[1][4] - hiddenObjects[i][6]) <= 30) {
						shoots[1][2] = 0;
						hiddenObjects[i][4] = hiddenObjects[i][2];
						if (keyCountA > 0 && (powerFlags & 2) != 0 || invulnerable) {
							if (!invulnerable) {
								keyCountA--;
							}
							hiddenObjects[i][2] = -1;
							releaseHiddenObject(i);
						}
					}
					if (shoots[2][2] > 0 && shoots[2][7] > arrowLow && shoots[2][7] < arrowHigh && Math.abs(shoots[2][4] - hiddenObjects[i][6]) <= 30) {
						shoots[2][2] = 0;
						hiddenObjects[i][4] = hiddenObjects[i][2];
						if (keyCountA > 0 && (powerFlags & 2) != 0 || invulnerable) {
							if (!invulnerable) {
								keyCountA--;
							}
							hiddenObjects[i][2] = -1;
							releaseHiddenObject(i);
						}
					}
					// The timer runs only while the player is within 240 in x.
					if (Math.abs(posX - hiddenObjects[i][6]) < 240) {
						hiddenObjects[i][5]++;
					}
					if (hiddenObjects[i][5] + 6 > hiddenObjects[i][3]) {
						hiddenObjects[i][21] = 4;
					}
					// At the end of each period the object claims a random entry of a random
					// table, type 0..9. placeHiddenObject records it in a free slot, and only then
					// is that entry's count column raised.
					if (hiddenObjects[i][5] > hiddenObjects[i][3]) {
						hiddenObjects[i][5] = 0;
						int type = Math.abs(random.nextInt() % 10);
						// an empty table passes the object on to the next type
						switch (type) {
							case 0:
								if (blocks.length > 0) {
									arrowDistance = Math.abs(random.nextInt() % blocks.length);
									if (placeHiddenObject(i, type, arrowDistance)) {
										blocks[arrowDistance][5]++;
									}
									break;
								}
								type++;
							case 1:
								if (barriers.length > 0) {
									arrowDistance = Math.abs(random.nextInt() % barriers.length);
									if (placeHiddenObject(i, type, arrowDistance)) {
										barriers[arrowDistance][5]++;
									}
									break;
								}
								type++;
							case 2:
								if (swarms.length > 0) {
									arrowDistance = Math.abs(random.nextInt() % swarms.length);
									if (placeHiddenObject(i, type, arrowDistance)) {
										swarms[arrowDistance][8]++;
									}
									break;
								}
								type++;
							case 3:
								if (wasps.length > 0) {
									arrowDistance = Math.abs(random.nextInt() % wasps.length);
									if (placeHiddenObject(i, type, arrowDistance)) {
										wasps[arrowDistance][9]++;
									}
									break;
								}
								type++;
							case 4:
								if (switches.length > 0) {
									arrowDistance = Math.abs(random.nextInt() % switches.length);
									if (placeHiddenObject(i, type, arrowDistance)) {
										switches[arrowDistance][8]++;
									}
									break;
								}
								type++;
							case 5:
								if (doors.length > 0) {
									arrowDistance = Math.abs(random.nextInt() % doors.length);
									if (placeHiddenObject(i, type, arrowDistance)) {
										doors[arrowDistance][6]++;
									}
									break;
								}
								type++;
							case 6:
								if (ropes.length > 0) {
									arrowDistance = Math.abs(random.nextInt() % ropes.length);
									if (placeHiddenObject(i, type, arrowDistance)) {
										ropes[arrowDistance][9]++;
									}
									break;
								}
								type++;
							case 7:
								if (ladders.length > 0) {
									arrowDistance = Math.abs(random.nextInt() % ladders.length);
									if (placeHiddenObject(i, type, arrowDistance)) {
										ladders[arrowDistance][9]++;
									}
									break;
								}
								type++;
							case 8:
								if (gates.length > 0) {
									arrowDistance = Math.abs(random.nextInt() % gates.length);
									if (placeHiddenObject(i, type, arrowDistance)) {
										gates[arrowDistance][6]++;
									}
									break;
								}
								type++;
							case 9:
								// Type 9 has no next type, so when there are no jump pads nothing
								// is placed.
								if (jumpPads.length > 0) {
									arrowDistance = Math.abs(random.nextInt() % jumpPads.length);
									if (placeHiddenObject(i, type, arrowDistance)) {
										jumpPads[arrowDistance][10]++;
									}
								}
								break;
							default:
								break;
						}
					}
					// Position is base plus the shared offset, so all hidden objects move in step.
					hiddenObjects[i][6] = hiddenObjects[i][0] + hazardX;
					hiddenObjects[i][7] = hiddenObjects[i][1] + hazardY;
					hiddenObjects[i][8] = hiddenObjects[i][6] - 30;
					hiddenObjects[i][9] = hiddenObjects[i][6] + 30;
					hiddenObjects[i][10] = hiddenObjects[i][7] + 120;
				}
			}
		}
	}
	
	
	/**
	 * Stores (type, object) in the first slot whose type is negative, in pairs from 11/12 to
	 * 19/20; when all five are in use it returns false and the caller leaves the entry's count
	 * unchanged.
	 */
	private final boolean placeHiddenObject(int i, int type, int object) {
		boolean placed = false;
		if (hiddenObjects[i][11] < 0) {
			placed = true;
			hiddenObjects[i][11] = type;
			hiddenObjects[i][12] = object;
		} else {
			if (hiddenObjects[i][13] < 0) {
				placed = true;
				hiddenObjects[i][13] = type;
				hiddenObjects[i][14] = object;
			} else {
				if (hiddenObjects[i][15] < 0) {
					placed = true;
					hiddenObjects[i][15] = type;
					hiddenObjects[i][16] = object;
				} else {
					if (hiddenObjects[i][17] < 0) {
						placed = true;
						hiddenObjects[i][17] = type;
						hiddenObjects[i][18] = object;
					} else {
						if (hiddenObjects[i][19] < 0) {
							placed = true;
							hiddenObjects[i][19] = type;
							hiddenObjects[i][20] = object;
						}
					}
				}
			}
		}
		return placed;
	}


	/**
	 * For each used slot (type above -1), walking the five pairs from column 11, lowers the count
	 * column that updateHazards raised; the slots keep their values.
	 */
	private final void releaseHiddenObject(int i) {
		int type = 0;
		for (int o = 11; o < 20; o += 2) {
			if ((type = hiddenObjects[i][o]) > -1) {
				switch (type) {
					case 0:
						blocks[hiddenObjects[i][o + 1]][5]--;
						break;
					case 1:
						barriers[hiddenObjects[i][o + 1]][5]--;
						break;
					case 2:
						swarms[hiddenObjects[i][o + 1]][8]--;
						break;
					case 3:
						wasps[hiddenObjects[i][o + 1]][9]--;
						break;
					case 4:
						switches[hiddenObjects[i][o + 1]][8]--;
						break;
					case 5:
						doors[hiddenObjects[i][o + 1]][6]--;
						break;
					case 6:
						ropes[hiddenObjects[i][o + 1]][9]--;
						break;
					case 7:
						ladders[hiddenObjects[i][o + 1]][9]--;
						break;
					case 8:
						gates[hiddenObjects[i][o + 1]][6]--;
						break;
					case 9:
						jumpPads[hiddenObjects[i][o + 1]][10]--;
						break;
					default:
						break;
				}
			}
		}
	}
	
	
	/**
	 * Same scheme as updateHazards, applied to illusions: it uses the fairy offset, [26] as the
	 * animation frame, keyCountB and powerFlags bit 1, and an opened illusion is only marked -1,
	 * with no release step.
	 */
	private final void updateFairies() {
		fairyX += fairyDX;
		fairyY += fairyDY;
		if (fairyX >= 60) {
			fairyX = 60;
			fairyDX = -Math.abs(random.nextInt() % 6 + 4);
		} else if (fairyX <= 0) {
			fairyX = 0;
			fairyDX = Math.abs(random.nextInt() % 6 + 4);
		}
		if (fairyY >= 60) {
			fairyY = 60;
			fairyDY = -Math.abs(random.nextInt() % 6 + 4);
		} else if (fairyY <= 0) {
			fairyY = 0;
			fairyDY = Math.abs(random.nextInt() % 6 + 4);
		}
		for (int i = 0; i < illusions.length; i++) {
			if (illusions[i][2] >= 0) {
				if (illusions[i][4] > 0) {
					illusions[i][4]--;
				} else {
					illusions[i][26]++;
					if (illusions[i][26] == 4) {
						illusions[i][26] = 0;
					}
					if (illusions[i][26] == 10) {
						illusions[i][26] = 0;
					}
					int arrowHigh = illusions[i][10] + 40;
					int arrowLow = illusions[i][10] - 40;
					if (shoots[0][2] > 0 && shoots[0][7] > arrowLow && shoots[0][7] < arrowHigh && Math.abs(shoots[0][4] - illusions[i][6]) <= 30) {
						shoots[0][2] = 0;
						illusions[i][4] = illusions[i][2];
						if (keyCountB > 0 && (powerFlags & 1) != 0 || invulnerable) {
							if (!invulnerable) {
								keyCountB--;
							}
							illusions[i][2] = -1;
						}
					}
					if (shoots[1][2] > 0 && shoots[1][7] > arrowLow && shoots[1][7] < arrowHigh && Math.abs(shoots[1][4] - illusions[i][6]) <= 30) {
						shoots[1][2] = 0;
						illusions[i][4] = illusions[i][2];
						if (keyCountB > 0 && (powerFlags & 1) != 0 || invulnerable) {
							if (!invulnerable) {
								keyCountB--;
							}
							illusions[i][2] = -1;
						}
					}
					if (shoots[2][2] > 0 && shoots[2][7] > arrowLow && shoots[2][7] < arrowHigh && Math.abs(shoots[2][4] - illusions[i][6]) <= 30) {
						shoots[2][2] = 0;
						illusions[i][4] = illusions[i][2];
						if (keyCountB > 0 && (powerFlags & 1) != 0 || invulnerable) {
							if (!invulnerable) {
								keyCountB--;
							}
							illusions[i][2] = -1;
						}
					}
					if (Math.abs(posX - illusions[i][6]) < 240) {
						illusions[i][5]++;
					}
					if (illusions[i][5] + 6 > illusions[i][3]) {
						illusions[i][26] = 4;
					}
					if (illusions[i][5] > illusions[i][3]) {
						illusions[i][5] = 0;
						// Type is 5..8, x falls anywhere in the current stage's width
						// (0..wrapWidth-1), and y is either 20 or 260.
						int type = Math.abs(random.nextInt() % 4) + 5;
						int x = Math.abs(random.nextInt() % (stageWidths[stage] * 60));
						int y = Math.abs(random.nextInt() % 2) * 4 * 60 + 20;
						placeIllusion(i, type, x, y);
					}
					illusions[i][6] = illusions[i][0] + fairyX;
					illusions[i][7] = illusions[i][1] + fairyY;
					illusions[i][8] = illusions[i][6] - 30;
					illusions[i][9] = illusions[i][6] + 30;
					illusions[i][10] = illusions[i][7] + 120;
				}
			}
		}
	}
	
	
	/**
	 * Triples (type, x, y) sit at 11..13, 14..16, 17..19, 20..22 and 23..25; the first with a
	 * negative type is filled, and when all five are taken nothing changes.
	 */
	private final boolean placeIllusion(int i, int type, int x, int y) {
		boolean placed = false;
		if (illusions[i][11] < 0) {
			placed = true;
			illusions[i][11] = type;
			illusions[i][12] = x;
			illusions[i][13] = y;
		} else {
			if (illusions[i][14] < 0) {
				placed = true;
				illusions[i][14] = type;
				illusions[i][15] = x;
				illusions[i][16] = y;
			} else {
				if (illusions[i][17] < 0) {
					placed = true;
					illusions[i][17] = type;
					illusions[i][18] = x;
					illusions[i][19] = y;
				} else {
					if (illusions[i][20] < 0) {
						placed = true;
						illusions[i][20] = type;
						illusions[i][21] = x;
						illusions[i][22] = y;
					} else {
						if (illusions[i][23] < 0) {
							placed = true;
							illusions[i][23] = type;
							illusions[i][24] = x;
							illusions[i][25] = y;
						}
					}
				}
			}
		}
		return placed;

	}
	
	
	/**
	 * Tests triggers in a fixed order against the player's lane and x and starts the matching
	 * timed state. Doors, gates, blocks, jump pads, ladders, ropes and switches return at the
	 * first match, but the world exit does not, so a door at the same spot replaces its state 26.
	 */
	public final void checkZoneTriggers() {
		// Exit: up held, on the world's exit stage and lane, no type-6 count left, and x within 20
		// of the exit x; state 26 then walks the player to that x.
		if (moveUp && stage == stageTable[world][3] && posY == stageTable[world][5] && 1 > stageTable[world][6]
				&& posX > stageTable[world][4] - 21 && posX < stageTable[world][4] + 21) {
			state = 26;
			levelTimer = 0;
			startX = stageTable[world][4];
		}
		if (moveUp || moveDown) {
			for (int i = 0; i < doors.length; ++i) {
				// From lane 0 only up enters; from lane 240 either direction does. The far end
				// lies 240 away in x: +240 from lane 0 for doors and -240 for gates, reversed from
				// lane 240.
				if (posY == doors[i][3] && posX > doors[i][0] && posX < doors[i][1] && (posY == 0 && moveUp || posY == 240)) {
					startX = doors[i][2];
					returnState = 2;
					state = 11;
					moveCounter = 0;
					if (posY == 0) {
						targetY = 240;
						targetX = startX + 240;
					} else {
						targetY = 0;
						targetX = startX - 240;
					}
					pivotX = startX;
					pivotDirection = posY;
					return;
				}
			}
		}
		if (moveUp || moveDown) {
			for (int i = 0; i < gates.length; ++i) {
				if (posY == gates[i][3] && posX > gates[i][0] && posX < gates[i][1] && (posY == 0 && moveUp || posY == 240)) {
					startX = gates[i][2];
					returnState = 3;
					state = 11;
					moveCounter = 0;
					if (posY == 0) {
						targetY = 240;
						targetX = startX - 240;
					} else {
						targetY = 0;
						targetX = startX + 240;
					}
					pivotX = startX;
					pivotDirection = posY;
					return;
				}
			}
		}
		// Blocks work only from lane 240; state 13 climbs the player to lane 0.
		if (posY == 240 && (moveUp || moveDown)) {
			for (int i = 0; i < blocks.length; ++i) {
				if (posX > blocks[i][0] && posX < blocks[i][1]) {
					startX = blocks[i][2];
					state = 13;
					animCounter = 0;
					return;
				}
			}
		}
		if (moveUp) {
			// Pads have two ends: on lane 0 inside [0]..[1] the player goes from [2] to [5] and
			// lands on 240, and on lane 240 inside [3]..[4] it goes from [5] back to [2] and lands
			// on 0.
			for (int i = 0; i < jumpPads.length; ++i) {
				if (moveUp && posY == 0 && posX > jumpPads[i][0] && posX < jumpPads[i][1]) {
					startX = jumpPads[i][2];
					targetY = 240;
					targetX = jumpPads[i][5];
					state = 9;
					// Splits the distance over the 12 frames of state 4: 1000 to 1600 gives 50 per
					// frame. State 10 then sets x to targetX, so any remainder of the division
					// does not shift the landing x.
					slideStep = (targetX - startX) / 12;
					return;
				}
				if (posY == 240 && posX > jumpPads[i][3] && posX < jumpPads[i][4]) {
					startX = jumpPads[i][5];
					targetY = 0;
					targetX = jumpPads[i][2];
					state = 9;
					slideStep = (targetX - startX) / 12;
					return;
				}
			}
		}
		if (moveUp) {
			for (int i = 0; i < ladders.length; ++i) {
				// Ladders (up) and ropes (down) need column 10 at 1, which switches can toggle.
				if (1 == ladders[i][10] && posY == ladders[i][3] && posX > ladders[i][0] && posX < ladders[i][1]) {
					state = 17;
					phaseCounter = 0;
					startX = ladders[i][2];
					targetY = ladders[i][5];
					targetX = ladders[i][4];
					return;
				}
			}
		}
		if (moveDown) {
			for (int i = 0; i < ropes.length; ++i) {
				if (1 == ropes[i][10] && posY == ropes[i][3] && posX > ropes[i][0] && posX < ropes[i][1]) {
					state = 15;
					phaseCounter = 0;
					startX = ropes[i][2];
					targetY = ropes[i][5];
					targetX = ropes[i][4];
					return;
				}
			}
		}
		if (moveUp) {
			for (int i = 0; i < switches.length; ++i) {
				// Switches also need column 10 at 1; the row index goes into targetX for state 20.
				if (1 == switches[i][10] && posY == switches[i][3] && posX > switches[i][0] && posX < switches[i][1]) {
					state = 21;
					switchTimer = 0;
					startX = switches[i][2];
					targetX = i;
					return;
				}
			}
		}
	}
	
	
	/**
	 * While weapon 1 is in effect, ceilings are ignored. Otherwise, off lane 0 and inside any
	 * ceiling's x range, state 8 starts with a first step of -48 in y and distance in x.
	 */
	private final void applyJump(int distance) {
		if (shotCooldown > 0 && lastWeapon == 1) {
			return;
		}
		for (int i = 0; i < ceilings.length; i++) {
			if (posY != 0 && posX > ceilings[i][0] && posX < ceilings[i][1]) {
				state = 8;
				jumpDistance = distance;
				posY -= 48;
				posX += jumpDistance;
				return;
			}
		}
	}
	
	
	/**
	 * Stops horizontal moves at active barriers on the player's lane, unless weapon 0 is in effect
	 * or x did not change. A move of twice the renderer's tile width or more, such as the wrap
	 * from 5 to 1315, is not tested. A move toward +x stops 10 short of the barrier, and a move
	 * toward -x stops 6 beyond it.
	 */
	private final void clampToBarrier() {
		if ((shotCooldown <= 0 || lastWeapon != 0) && previousX != posX) {
			minX = previousX;
			maxX = posX;
			if (previousX > posX) {
				minX = posX;
				maxX = previousX;
			}
			if (maxX - minX < 2 * player.tileWidth) {
				for (int i = 0; i < barriers.length; i++) {
					// targetX is used as scratch here, so no caller may rely on it afterwards;
					// state 0 calls this only while still in state 0.
					targetX = barriers[i][0];
					if (barriers[i][6] > 0 && minX <= targetX && maxX >= targetX) {
						// A barrier with y 0 covers posY below 240, and one with y 240 covers 240
						// and beyond.
						if ((posY < 240 && barriers[i][1] == 0) || (posY >= 240 && barriers[i][1] == 240)) {
							if (minX == previousX) {
								posX = barriers[i][0] - 10;
							} else {
								posX = barriers[i][0] + 6;
							}
						}
					}
				}
			}
		}
	}
	
	
	/**
	 * Stops shots at active barriers unless weapon 0 is in effect. A shot is removed when its y
	 * minus the barrier's y is in 0..239 and both its current and its previous x are within 20 of
	 * the barrier.
	 */
	private final void checkShotHits() {
		if ((shotCooldown <= 0 || lastWeapon != 0) && (shoots[0][2] > 0 || shoots[1][2] > 0 || shoots[2][2] > 0)) {
			for (int i = 0; i < barriers.length; i++) {
				if (barriers[i][6] > 0) {
					if (shoots[0][2] > 0 && shoots[0][1] - barriers[i][1] >= 0 && shoots[0][1] - barriers[i][1] < 240) {
						if (Math.abs(shoots[0][0] - barriers[i][0]) <= 20 && Math.abs(shoots[0][4] - barriers[i][0]) <= 20) {
							shoots[0][2] = 0;
						}
					}
					if (shoots[1][2] > 0 && shoots[1][1] - barriers[i][1] >= 0 && shoots[1][1] - barriers[i][1] < 240) {
						if (Math.abs(shoots[1][0] - barriers[i][0]) <= 20 && Math.abs(shoots[1][4] - barriers[i][0]) <= 20) {
							shoots[1][2] = 0;
						}
					}
					if (shoots[2][2] > 0 && shoots[2][1] - barriers[i][1] >= 0 && shoots[2][1] - barriers[i][1] < 240) {
						if (Math.abs(shoots[2][0] - barriers[i][0]) <= 20 && Math.abs(shoots[2][4] - barriers[i][0]) <= 20) {
							shoots[2][2] = 0;
						}
					}
				}
			}
		}
	}
	
	
	/**
	 * Points the sixteen current tables, currentBuffer and player.labelList at the (world, stage)
	 * set. The arrays are shared, not copied, so pickups taken and switches toggled persist when a
	 * stage is entered again; a pair outside 0..3 leaves everything unchanged except the reset
	 * cacheColumn.
	 */
	public final void enterStageTiles(int world, int stage) {
		player.cacheColumn = -1000;
		switch (stage) {
			case 0:
				switch (world) {
					case 0:
						blocks = blocksW0L0;
						doors = doorsW0L0;
						gates = gatesW0L0;
						jumpPads = jumpPadsW0L0;
						ceilings = ceilingsW0L0;
						ropes = ropesW0L0;
						ladders = laddersW0L0;
						barriers = barriersW0L0;
						swarms = swarmsW0L0;
						wasps = waspsW0L0;
						spikes = spikesW0L0;
						switches = switchesW0L0;
						knights = knightsW0L0;
						pickups = pickupsW0L0;
						hiddenObjects = hiddenObjectsW0L0;
						illusions = illusionsW0L0;
						currentBuffer = bufferW0L0;
						player.labelList = player.rectTableW0L0;
						break;
					case 1:
						blocks = blocksW1L0;
						doors = doorsW1L0;
						gates = gatesW1L0;
						jumpPads = jumpPadsW1L0;
						ceilings = ceilingsW1L0;
						ropes = ropesW1L0;
						ladders = laddersW1L0;
						barriers = barriersW1L0;
						swarms = swarmsW1L0;
						wasps = waspsW1L0;
						spikes = spikesW1L0;
						switches = switchesW1L0;
						knights = knightsW1L0;
						pickups = pickupsW1L0;
						hiddenObjects = hiddenObjectsW1L0;
						illusions = illusionsW1L0;
						currentBuffer = bufferW1L0;
						player.labelList = player.rectTableW1L0;
						break;
					case 2:
						blocks = blocksW2L0;
						doors = doorsW2L0;
						gates = gatesW2L0;
						jumpPads = jumpPadsW2L0;
						ceilings = ceilingsW2L0;
						ropes = ropesW2L0;
						ladders = laddersW2L0;
						barriers = barriersW2L0;
						swarms = swarmsW2L0;
						wasps = waspsW2L0;
						spikes = spikesW2L0;
						switches = switchesW2L0;
						knights = knightsW2L0;
						pickups = pickupsW2L0;
						hiddenObjects = hiddenObjectsW2L0;
						illusions = illusionsW2L0;
						currentBuffer = bufferW2L0;
						player.labelList = player.rectTableW2L0;
						break;
					case 3:
						blocks = blocksW3L0;
						doors = doorsW3L0;
						gates = gatesW3L0;
						jumpPads = jumpPadsW3L0;
						ceilings = ceilingsW3L0;
						ropes = ropesW3L0;
						ladders = laddersW3L0;
						barriers = barriersW3L0;
						swarms = swarmsW3L0;
						wasps = waspsW3L0;
						spikes = spikesW3L0;
						switches = switchesW3L0;
						knights = knightsW3L0;
						pickups = pickupsW3L0;
						hiddenObjects = hiddenObjectsW3L0;
						illusions = illusionsW3L0;
						currentBuffer = bufferW3L0;
						player.labelList = player.rectTableW3L0;
						break;
					default:
						break;
				}
				return;
			case 1:
				switch (world) {
					case 0:
						blocks = blocksW0L1;
						doors = doorsW0L1;
						gates = gatesW0L1;
						jumpPads = jumpPadsW0L1;
						ceilings = ceilingsW0L1;
						ropes = ropesW0L1;
						ladders = laddersW0L1;
						barriers = barriersW0L1;
						swarms = swarmsW0L1;
						wasps = waspsW0L1;
						spikes = spikesW0L1;
						switches = switchesW0L1;
						knights = knightsW0L1;
						pickups = pickupsW0L1;
						hiddenObjects = hiddenObjectsW0L1;
						illusions = illusionsW0L1;
						currentBuffer = bufferW0L1;
						player.labelList = player.rectTableW0L1;
						break;
					case 1:
						blocks = blocksW1L1;
						doors = doorsW1L1;
						gates = gatesW1L1;
						jumpPads = jumpPadsW1L1;
						ceilings = ceilingsW1L1;
						ropes = ropesW1L1;
						ladders = laddersW1L1;
						barriers = barriersW1L1;
						swarms = swarmsW1L1;
						wasps = waspsW1L1;
						spikes = spikesW1L1;
						switches = switchesW1L1;
						knights = knightsW1L1;
						pickups = pickupsW1L1;
						hiddenObjects = hiddenObjectsW1L1;
						illusions = illusionsW1L1;
						currentBuffer = bufferW1L1;
						player.labelList = player.rectTableW1L1;
						break;
					case 2:
						blocks = blocksW2L1;
						doors = doorsW2L1;
						gates = gatesW2L1;
						jumpPads = jumpPadsW2L1;
						ceilings = ceilingsW2L1;
						ropes = ropesW2L1;
						ladders = laddersW2L1;
						barriers = barriersW2L1;
						swarms = swarmsW2L1;
						wasps = waspsW2L1;
						spikes = spikesW2L1;
						switches = switchesW2L1;
						knights = knightsW2L1;
						pickups = pickupsW2L1;
						hiddenObjects = hiddenObjectsW2L1;
						illusions = illusionsW2L1;
						currentBuffer = bufferW2L1;
						player.labelList = player.rectTableW2L1;
						break;
					case 3:
						blocks = blocksW3L1;
						doors = doorsW3L1;
						gates = gatesW3L1;
						jumpPads = jumpPadsW3L1;
						ceilings = ceilingsW3L1;
						ropes = ropesW3L1;
						ladders = laddersW3L1;
						barriers = barriersW3L1;
						swarms = swarmsW3L1;
						wasps = waspsW3L1;
						spikes = spikesW3L1;
						switches = switchesW3L1;
						knights = knightsW3L1;
						pickups = pickupsW3L1;
						hiddenObjects = hiddenObjectsW3L1;
						illusions = illusionsW3L1;
						currentBuffer = bufferW3L1;
						player.labelList = player.rectTableW3L1;
						break;
					default:
						break;
				}
				return;
			case 2:
				switch (world) {
					case 0:
						blocks = blocksW0L2;
						doors = doorsW0L2;
						gates = gatesW0L2;
						jumpPads = jumpPadsW0L2;
						ceilings = ceilingsW0L2;
						ropes = ropesW0L2;
						ladders = laddersW0L2;
						barriers = barriersW0L2;
						swarms = swarmsW0L2;
						wasps = waspsW0L2;
						spikes = spikesW0L2;
						switches = switchesW0L2;
						knights = knightsW0L2;
						pickups = pickupsW0L2;
						hiddenObjects = hiddenObjectsW0L2;
						illusions = illusionsW0L2;
						currentBuffer = bufferW0L2;
						player.labelList = player.rectTableW0L2;
						break;
					case 1:
						blocks = blocksW1L2;
						doors = doorsW1L2;
						gates = gatesW1L2;
						jumpPads = jumpPadsW1L2;
						ceilings = ceilingsW1L2;
						ropes = ropesW1L2;
						ladders = laddersW1L2;
						barriers = barriersW1L2;
						swarms = swarmsW1L2;
						wasps = waspsW1L2;
						spikes = spikesW1L2;
						switches = switchesW1L2;
						knights = knightsW1L2;
						pickups = pickupsW1L2;
						hiddenObjects = hiddenObjectsW1L2;
						illusions = illusionsW1L2;
						currentBuffer = bufferW1L2;
						player.labelList = player.rectTableW1L2;
						break;
					case 2:
						blocks = blocksW2L2;
						doors = doorsW2L2;
						gates = gatesW2L2;
						jumpPads = jumpPadsW2L2;
						ceilings = ceilingsW2L2;
						ropes = ropesW2L2;
						ladders = laddersW2L2;
						barriers = barriersW2L2;
						swarms = swarmsW2L2;
						wasps = waspsW2L2;
						spikes = spikesW2L2;
						switches = switchesW2L2;
						knights = knightsW2L2;
						pickups = pickupsW2L2;
						hiddenObjects = hiddenObjectsW2L2;
						illusions = illusionsW2L2;
						currentBuffer = bufferW2L2;
						player.labelList = player.rectTableW2L2;
						break;
					case 3:
						blocks = blocksW3L2;
						doors = doorsW3L2;
						gates = gatesW3L2;
						jumpPads = jumpPadsW3L2;
						ceilings = ceilingsW3L2;
						ropes = ropesW3L2;
						ladders = laddersW3L2;
						barriers = barriersW3L2;
						swarms = swarmsW3L2;
						wasps = waspsW3L2;
						spikes = spikesW3L2;
						switches = switchesW3L2;
						knights = knightsW3L2;
						pickups = pickupsW3L2;
						hiddenObjects = hiddenObjectsW3L2;
						illusions = illusionsW3L2;
						currentBuffer = bufferW3L2;
						player.labelList = player.rectTableW3L2;
						break;
					default:
						break;
				}
				return;
			case 3:
				switch (world) {
					case 0:
						blocks = blocksW0L3;
						doors = doorsW0L3;
						gates = gatesW0L3;
						jumpPads = jumpPadsW0L3;
						ceilings = ceilingsW0L3;
						ropes = ropesW0L3;
						ladders = laddersW0L3;
						barriers = barriersW0L3;
						swarms = swarmsW0L3;
						wasps = waspsW0L3;
						spikes = spikesW0L3;
						switches = switchesW0L3;
						knights = knightsW0L3;
						pickups = pickupsW0L3;
						hiddenObjects = hiddenObjectsW0L3;
						illusions = illusionsW0L3;
						currentBuffer = bufferW0L3;
						player.labelList = player.rectTableW0L3;
						return;
					case 1:
						blocks = blocksW1L3;
						doors = doorsW1L3;
						gates = gatesW1L3;
						jumpPads = jumpPadsW1L3;
						ceilings = ceilingsW1L3;
						ropes = ropesW1L3;
						ladders = laddersW1L3;
						barriers = barriersW1L3;
						swarms = swarmsW1L3;
						wasps = waspsW1L3;
						spikes = spikesW1L3;
						switches = switchesW1L3;
						knights = knightsW1L3;
						pickups = pickupsW1L3;
						hiddenObjects = hiddenObjectsW1L3;
						illusions = illusionsW1L3;
						currentBuffer = bufferW1L3;
						player.labelList = player.rectTableW1L3;
						return;
					case 2:
						blocks = blocksW2L3;
						doors = doorsW2L3;
						gates = gatesW2L3;
						jumpPads = jumpPadsW2L3;
						ceilings = ceilingsW2L3;
						ropes = ropesW2L3;
						ladders = laddersW2L3;
						barriers = barriersW2L3;
						swarms = swarmsW2L3;
						wasps = waspsW2L3;
						spikes = spikesW2L3;
						switches = switchesW2L3;
						knights = knightsW2L3;
						pickups = pickupsW2L3;
						hiddenObjects = hiddenObjectsW2L3;
						illusions = illusionsW2L3;
						currentBuffer = bufferW2L3;
						player.labelList = player.rectTableW2L3;
						return;
					case 3:
						blocks = blocksW3L3;
						doors = doorsW3L3;
						gates = gatesW3L3;
						jumpPads = jumpPadsW3L3;
						ceilings = ceilingsW3L3;
						ropes = ropesW3L3;
						ladders = laddersW3L3;
						barriers = barriersW3L3;
						swarms = swarmsW3L3;
						wasps = waspsW3L3;
						spikes = spikesW3L3;
						switches = switchesW3L3;
						knights = knightsW3L3;
						pickups = pickupsW3L3;
						hiddenObjects = hiddenObjectsW3L3;
						illusions = illusionsW3L3;
						currentBuffer = bufferW3L3;
						player.labelList = player.rectTableW3L3;
						return;
					default:
						return;
				}
			default:
				break;
		}
	}
	
	
	/**
	 * Skipped in states 2, 3 and 4. Each active swarm ([3] above 0) counts [2] up to [4] and back
	 * to 0; while the count is 1..9, a player within 30 in x and 60 in y loses 2 health per frame
	 * unless weapon 4 or noDamage applies. With [4] at 30, the swarm hurts during 9 frames of
	 * every 31.
	 */
	private final void updateSwarms() {
		if (state != 2 && state != 3 && state != 4) {
			for (int i = 0; i < swarms.length; i++) {
				if (swarms[i][3] > 0) {
					swarms[i][2]++;
					if (swarms[i][2] > swarms[i][4]) {
						swarms[i][2] = 0;
					}
					if (swarms[i][2] > 0 && swarms[i][2] < 10 && Math.abs(posX - swarms[i][0]) < 30 && Math.abs(posY - swarms[i][1]) < 60
							&& (shotCooldown <= 0 || lastWeapon != 4) && !noDamage) {
						health -= 2;
					}
				}
			}
		}
	}
	
	
	/**
	 * Wasp rows: [0]..[1] x range, [2] x, [3] y, [4] direction (0 = still and harmless), [5]
	 * speed, [6],[7] bounds from spriteRectTable row 22, [10] frame 0..5. At a range end, x is
	 * clamped and the direction flips.
	 */
	private final void updateWasps() {
		for (int i = 0; i < wasps.length; i++) {
			if (wasps[i][4] != 0) {
				wasps[i][10]++;
				if (wasps[i][10] > 5) {
					wasps[i][10] = 0;
				}
				wasps[i][2] += wasps[i][4] * wasps[i][5];
				if (wasps[i][2] > wasps[i][1]) {
					wasps[i][4] = -1;
					wasps[i][2] = wasps[i][1];
				} else if (wasps[i][2] < wasps[i][0]) {
					wasps[i][4] = 1;
					wasps[i][2] = wasps[i][0];
				}
				wasps[i][6] = wasps[i][2] + player.spriteRectTable[22][4];
				wasps[i][7] = wasps[i][2] + player.spriteRectTable[22][5];
				// A moving wasp costs 1 health per frame within 40 in x and 30 in y, except in
				// state 4 or while weapon 4 or noDamage applies.
				if (state != 4 && Math.abs(posX - wasps[i][2]) < 40 && Math.abs(posY - wasps[i][3]) < 30
						&& (shotCooldown <= 0 || lastWeapon != 4) && !noDamage) {
					health--;
				}
			}
		}
	}
	
	
	/**
	 * Active spikes ([8] above 0) under the player charge [4] by 1 per frame, capped at [5] + 3,
	 * and hurt once the charge passes [5]; away from them the charge drains by 1 per frame. With
	 * [5] at 5, damage starts on the sixth frame on the spikes, and a quick return after leaving
	 * at charge 8 hurts sooner.
	 */
	private final void updateSpikes() {
		for (int i = 0; i < spikes.length; i++) {
			if (spikes[i][8] > 0 && Math.abs(posY - spikes[i][3]) < 30 && posX >= spikes[i][0] && posX <= spikes[i][1]) {
				spikes[i][4]++;
				if (spikes[i][4] > spikes[i][5] + 3) {
					spikes[i][4] = spikes[i][5] + 3;
				}
				if (spikes[i][4] > spikes[i][5] && (shotCooldown <= 0 || lastWeapon != 4) && !noDamage) {
					health--;
				}
			} else if (spikes[i][4] > 0) {
				spikes[i][4]--;
			}
		}
	}
	
	
	/**
	 * A pickup is taken when available ([2] above 0), within 120 in y and within 5 of its x; the
	 * 11-unit window means walking steps of 10 cannot pass over it. Types 0..5 add ammo, 6 lowers
	 * the world's exit count and raises rank, and 7 and 8 add keys.
	 */
	private final void collectPickups() {
		for (int i = 0; i < pickups.length; i++) {
			if (pickups[i][2] > 0 && Math.abs(posY - pickups[i][1]) < 120 && posX >= pickups[i][0] - 5 && posX <= pickups[i][0] + 5) {
				pickups[i][2] = 0;
				if (pickups[i][3] < 6) {
					ammo[pickups[i][3]]++;
					// Changes the selection only when the current weapon is empty, and then to the
					// next weapon with ammo, not necessarily this one.
					cycleWeapon(false);
				} else if (pickups[i][3] == 6) {
					stageTable[world][6]--;
					app.currentRank++;
				} else if (pickups[i][3] == 7) {
					keyCountA++;
				} else if (pickups[i][3] == 8) {
					keyCountB++;
				}
			}
		}
	}


	/**
	 * Unless forced, keeps a selection that still has ammo. Otherwise it steps forward with wrap
	 * for at most six tries: with ammo {0, 0, 0, 3, 0, 0} and index 0 it stops at 3. If every slot
	 * is empty it returns false, back at the start index after six steps.
	 */
	private final boolean cycleWeapon(boolean force) {
		if (!force && ammo[weaponIndex] > 0) {
			return true;
		}
		int tries = 0;
		boolean found = false;
		while (tries < ammo.length && !found) {
			tries++;
			weaponIndex = ++weaponIndex % ammo.length;
			if (ammo[weaponIndex] > 0) {
				found = true;
			}
		}
		return found;
	}


	/**
	 * Every caller passes the current menuAction as target, so menuTarget ends up holding the
	 * previous action and menuAction the new one.
	 */
	public final void setSelection(byte target, byte action) {
		menuTarget = target;
		menuAction = action;
	}
}
