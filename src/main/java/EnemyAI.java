/*
 * Runs the behaviour of one enemy per game tick. init places the enemy from a level row and loads
 * its stats. Each think call refreshes the hitbox from the current animation frame. It then runs a
 * subtype-specific check method, which measures distance to Level.player, changes state, deals
 * damage or spawns shots, and then the matching handle method. The handle method picks the
 * animation row, moves the enemy and advances frames, and may chain to a follow-up state when the
 * row ends. The methods share waitTicks, dyingTicks, frame and animIndex, and the check must run
 * before the handle so that a state it sets is animated in the same tick.
 */
import java.util.Random;

public final class EnemyAI extends Entity
{
	/**
	 * Shared by every enemy instance. Only the dying branches of handleBlock, handleJump and
	 * handleDash (subtypes 9, 13 and 8) set it, once their death pause ends, and nothing in this
	 * class sets it back to false.
	 */
	public static boolean levelCleared = false;

	/**
	 * Index 0 gives the subtype, indices 2 and 3 give tile coordinates, and index 4 gives the
	 * range. Index 1 is not read.
	 */
	private final void applyPlacement(short[] enemyData)
	{
		subtype = (byte) enemyData[0];
		// Tile coordinates are scaled by 32 into pixels, so column 10 becomes posX 320. A tile
		// index of 1024 or more overflows the short cast, since 1024 * 32 = 32768.
		posX = (short) (enemyData[2] * 32);
		posY = (short) (enemyData[3] * 32);

		// range serves below as the detection distance and as the half-width of the patrol band
		// around the origin. For example, range 96 at origin 320 gives a band of 224..416.
		range = enemyData[4];

		// Patrol origin
		targetX = posX;
		// The idle branches of the check methods copy targetX and targetY back into posX and posY
		// when the player is out of reach, so the enemy snaps home instead of walking there.
		targetY = posY;
		// Matches subtype, so sprite lookups and the dying-branch tests on spriteSet follow the subtype.
		spriteSet = (byte) enemyData[0]; // Used for SpriteManager lookups
	}

	// Sets facing, energy and speed from the row matching this subtype
	private void applyItemDefs(short[][] itemDefs)
	{
		// The loop has no break, so a later duplicate row overrides an earlier one. With no match,
		// facing, energy and walkStep keep their prior values. walkStep is the step that moveBy
		// takes in the patrol states.
		for (int i = 0; i < itemDefs.length; i++)
		{
			if (subtype == itemDefs[i][0])
			{
				facingLeft = (itemDefs[i][1] == 0);
				energy = itemDefs[i][2];
				walkStep = (byte) itemDefs[i][3];
			}
		}
	}

	/**
	 * applyPlacement must run first because applyItemDefs matches its rows on the subtype that
	 * applyPlacement sets.
	 */
	public final void init(short[] enemyData)
	{
		applyPlacement(enemyData);
		applyItemDefs(LevelData.itemDefs);

		// Only these subtypes are reset to the idle state 0. Any other subtype keeps whatever
		// state it already had, and think runs no behaviour for it.
		switch (subtype)
		{
			case 2:
			case 6:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
			case 16:
				state = 0;
				break;
		}
	}

	/**
	 * Zeroing waitTicks restarts the tick counts that the check methods keep in it. A
	 * negative newAction keeps the current animation row.
	 */
	private void resetAction(int newState, int newAction)
	{
		waitTicks = 0;
		// Clearing frame makes nextFrame start again from the first entry of the new row on the
		// next tick.
		frame = 0;
		animIndex = 0;

		if (newAction >= 0) animRow = newAction;
		state = (byte) newState;
	}

	private void updateHitboxes()
	{
		// Indices 0, 2, 3 and 4 of the frame record are read, so the record must have at least
		// five entries.
		short[] frameInfo = SpriteManager.getFrame(spriteSet, animRow, animIndex);

		offsetX = frameInfo[0];
		width = frameInfo[2];
		height = frameInfo[3];

		mirroredOffsetX = (short) (-frameInfo[4]);
		// Facing left, all three equal offsetX. Facing right with frameInfo[4]=6 and width 20,
		// they are 4, 14 and -6. hitOffsets[2] is the x offset added to posX in the overlap tests.
		hitOffsets[0] = (short) (facingLeft ? offsetX : mirroredOffsetX + width / 2);
		hitOffsets[1] = (short) (facingLeft ? offsetX : mirroredOffsetX + width);
		hitOffsets[2] = facingLeft ? offsetX : mirroredOffsetX;
	}

	private void prepareFrame()
	{
		SpriteManager.getFrame(spriteSet, animRow, animIndex);
	}

	/**
	 * Subtypes 2 and 6, and 14 and 15, share one check/handle pair each. For a subtype outside the
	 * switch only the hitbox refresh happens.
	 */
	public final void think()
	{
		// State 16: enemy is finished and no longer updated
		if (state == 16)
		{
			return;
		}

		// The hitbox must come from the current frame before the check methods read hitOffsets,
		// width and height in their overlap tests.
		updateHitboxes();
		prepareFrame();

		switch (subtype)
		{
			case 2:
				checkApproach(this, Level.player);
				handleApproach();
				break;
			case 6:
				checkApproach(this, Level.player);
				handleApproach();
				break;
			case 8:
				checkDash(this, Level.player);
				handleDash();
				break;
			case 9:
				checkBlock(this, Level.player);
				handleBlock();
				break;
			case 10:
				checkSpin(this, Level.player);
				handleSpin();
				break;
			case 11:
				checkAttackWindup(this, Level.player);
				handleAttackWindup();
				break;
			case 12:
				checkCharge(this, Level.player);
				handleCharge();
				break;
			case 13:
				checkJump(this, Level.player);
				handleJump();
				break;
			case 14:
				checkSlam(this, Level.player);
				handleSlam();
				break;
			case 15:
				checkSlam(this, Level.player);
				handleSlam();
				break;
			case 16:
				checkLunge(this, Level.player);
				handleLunge();
				break;
		}
	}

	/**
	 * States 50 and 51 play row 1 or row 2 once, and then nextFrame returns them to the idle state
	 * 0. checkApproach deals contact damage while they play.
	 */
	private void handleApproach()
	{
		switch (state)
		{
			case 0:
				animRow = 0;
				// A nextState of -1 means the row loops without a state change, and the second
				// argument is then ignored.
				nextFrame(-1, 0);
				break;

			case 50:
				animRow = 1;
				nextFrame(0, 0);
				break;

			case 51:
				animRow = 2;
				nextFrame(0, 0);
				break;
		}
	}

	/**
	 * State 46 plays row 0 once and then becomes the advancing attack, state 9. State 9 moves 4 px
	 * a tick and loops until checkAttackWindup sends it to 15 at 150 px or more from the player.
	 */
	private void handleAttackWindup()
	{
		switch (state)
		{
			case 0:
				animRow = 0;
				nextFrame(-1, 0);
				break;

			case 9:
				animRow = 0;
				moveBy(facingLeft ? 4 : -4, 0);
				nextFrame(-1, 0);
				break;

			case 15:
				animRow = 1;

				// animIndex holds the value stored in the animation table, not its position. Dying
				// ends once the table yields a frame of 5 or more, with no dyingTicks pause, so
				// this subtype never blinks in draw.
				if (animIndex < 5)
				{
					nextFrame(-1, 3);
				}
				else
				{
					animIndex = 5;
					state = 16;
				}
				break;

			case 46:
				animRow = 0;
				nextFrame(9, 0);
				break;
		}
	}

	/**
	 * In state 1 checkCharge also calls moveBy with walkStep, so the enemy usually travels
	 * walkStep + 4 px a tick. For example, walkStep 2 gives 6 px.
	 */
	private void handleCharge()
	{
		switch (state)
		{
			case 0:
				animRow = 0;
				nextFrame(-1, 0);
				break;

			case 1:
				animRow = 1;
				moveBy(facingLeft ? -4 : 4, 0);
				nextFrame(-1, 1);
				break;

			case 8:
				animRow = 2;
				nextFrame(0, 0);

				// This test runs after nextFrame. If the hurt row has just wrapped and reset the
				// state to 0 in this same tick, zero energy still overrides that and moves the
				// enemy to state 15.
				if (energy <= 0)
				{
					resetAction(15, 3);
				}
				break;

			case 9:
				animRow = 1;
				moveBy(facingLeft ? -2 : 2, 0);
				nextFrame(0, 0);
				break;

			case 15:
				animRow = 3;
				// Holds the player's attackHit flag false on every tick of the death animation.
				Level.player.attackHit = false;

				if (animIndex < 7)
				{
					nextFrame(-1, 3);
				}
				else
				{
					animIndex = 7;
					state = 16;
				}
				break;
		}
	}

	/**
	 * Shared by subtypes 14 and 15. Subtype 15 stands still in state 1, so only the check method's
	 * walkStep move applies to it.
	 */
	private void handleSlam()
	{
		switch (state)
		{
			case 0:
				animRow = 0;
				nextFrame(-1, 0);
				break;

			case 1:
				animRow = 1;

				if (subtype != 15)
				{
					moveBy(facingLeft ? -4 : 4, 0);
				}
				nextFrame(-1, 1);
				break;

			case 8:
				animRow = 3;
				nextFrame(0, 0);

				if (energy <= 0)
				{
					resetAction(15, 4);
				}
				break;

			case 9:
				animRow = 2;
				nextFrame(0, 0);
				break;

			case 15:
				animRow = 4;
				Level.player.attackHit = false;

				// Sprite sets 14 and 15 have a shorter dying animation
				if (spriteSet == 14 || spriteSet == 15)
				{
					if (animIndex < 4)
					{
						nextFrame(-1, 4);
					}
					else
					{
						animIndex = 4;
						// Once the last frame is pinned, dyingTicks counts up. The ninth tick
						// passes the > 8 test and ends the enemy. draw skips odd ticks above 4
						// during this wait.
						if (++dyingTicks > 8)
						{
							dyingTicks = 0;
							state = 16;
						}
					}
				}
				else
				{
					if (animIndex < 6)
					{
						nextFrame(-1, 4);
					}
					else
					{
						animIndex = 6;
						if (++dyingTicks > 8)
						{
							dyingTicks = 0;
							state = 16;
						}
					}
				}
				break;
		}
	}

	/**
	 * Used only by subtype 16. Unlike handleSlam it always moves 4 px in state 1, on top of the
	 * walkStep move that checkLunge makes.
	 */
	private void handleLunge()
	{
		switch (state)
		{
			case 0:
				animRow = 0;
				nextFrame(-1, 0);
				break;

			case 1:
				animRow = 1;
				moveBy(facingLeft ? -4 : 4, 0);
				nextFrame(-1, 1);
				break;

			case 8:
				animRow = 3;
				nextFrame(0, 0);

				if (energy <= 0)
				{
					resetAction(15, 4);
				}
				break;

			case 9:
				animRow = 2;
				nextFrame(0, 0);
				break;

			case 15:
				animRow = 4;
				Level.player.attackHit = false;

				// Reached by subtype 16, whose spriteSet is 16, so the six-frame branch applies.
				if (spriteSet == 14 || spriteSet == 15)
				{
					if (animIndex < 4)
					{
						nextFrame(-1, 4);
					}
					else
					{
						animIndex = 4;
						if (++dyingTicks > 8)
						{
							dyingTicks = 0;
							state = 16;
						}
					}
				}
				else
				{
					if (animIndex < 6)
					{
						nextFrame(-1, 4);
					}
					else
					{
						animIndex = 6;
						if (++dyingTicks > 8)
						{
							dyingTicks = 0;
							state = 16;
						}
					}
				}
				break;
		}
	}

	/**
	 * State 20 plays row 3 once, while checkBlock fires shots from it, and then returns to idle.
	 * State 9 plays the melee row 2 once and also returns to idle.
	 */
	private void handleBlock()
	{
		switch (state)
		{
			case 0:
				animRow = 0;
				nextFrame(-1, 0);
				break;

			case 1:
				animRow = 1;
				moveBy(facingLeft ? 4 : -4, 0);
				nextFrame(-1, 1);
				break;

			case 8:
				animRow = 4;
				nextFrame(-1, 4);
				break;

			case 9:
				animRow = 2;
				nextFrame(0, 0);
				break;

			case 15:
				animRow = 5;
				Level.player.attackHit = false;

				if (animIndex < 5)
				{
					nextFrame(-1, 5);
				}
				else
				{
					animIndex = 5;
					if (++dyingTicks > 8)
					{
						// Defeating this enemy ends the level through the shared static flag.
						levelCleared = true;
						dyingTicks = 0;
						state = 16;
					}
				}
				break;

			case 20:
				animRow = 3;
				nextFrame(0, 0);
				break;
		}
	}

	/**
	 * State 19 plays row 2 once and then becomes state 20 on row 3. checkJump rains shots during
	 * state 20, which in turn returns to idle when its row ends.
	 */
	private void handleJump()
	{
		switch (state)
		{
			case 0:
				animRow = 0;
				nextFrame(-1, 0);
				break;

			case 1:
				animRow = 0;
				moveBy(facingLeft ? -4 : 4, 0);
				nextFrame(-1, 0);
				break;

			case 8:
				animRow = 4;
				nextFrame(0, 0);
				break;

			case 9:
				animRow = 1;
				nextFrame(0, 0);
				break;

			case 15:
				animRow = 5;
				Level.player.attackHit = false;

				if (animIndex < 5)
				{
					nextFrame(-1, 5);
				}
				else
				{
					animIndex = 5;
					if (++dyingTicks > 8)
					{
						levelCleared = true;
						dyingTicks = 0;
						state = 16;
					}
				}
				break;

			case 19:
				animRow = 2;
				nextFrame(20, 3);
				break;

			case 20:
				animRow = 3;
				nextFrame(0, 0);
				break;
		}
	}

	/**
	 * There is no walking state. Subtype 10 never moves, since moveBy returns at once for it.
	 * State 9 plays row 1 once, and checkSpin fires its single shot during it.
	 */
	private void handleSpin()
	{
		switch (state)
		{
			case 0:
				animRow = 0;
				nextFrame(-1, 0);
				break;

			case 8:
				animRow = 2;
				nextFrame(0, 0);
				break;

			case 9:
				animRow = 1;
				nextFrame(0, 0);
				break;

			case 15:
				animRow = 3;
				Level.player.attackHit = false;

				if (animIndex < 6)
				{
					nextFrame(-1, 3);
				}
				else
				{
					animIndex = 6;
					if (++dyingTicks > 8)
					{
						dyingTicks = 0;
						state = 16;
					}
				}
				break;
		}
	}

	/**
	 * State 9 is the melee attack and state 10 the three-shot volley. Each plays its row once and
	 * returns to idle, and state 1 loops row 1 while checkDash walks the enemy.
	 */
	private void handleDash()
	{
		switch (state)
		{
			case 0:
				animRow = 0;
				nextFrame(-1, 0);
				break;

			case 1:
				animRow = 1;
				moveBy(facingLeft ? -4 : 4, 0);
				nextFrame(-1, 1);
				break;

			case 8:
				animRow = 4;
				nextFrame(0, 0);
				break;

			case 9:
				animRow = 2;
				nextFrame(0, 0);
				break;

			case 10:
				animRow = 3;
				nextFrame(0, 0);
				break;

			case 15:
				animRow = 5;
				Level.player.attackHit = false;

				if (animIndex < 5)
				{
					nextFrame(-1, 5);
				}
				else
				{
					animIndex = 5;
					if (++dyingTicks > 8)
					{
						levelCleared = true;
						dyingTicks = 0;
						state = 16;
					}
				}
				break;
		}
	}

	/**
	 * Only stages 1 and 3 have trigger positions. An enemy placed anywhere else stays idle while
	 * waitTicks keeps growing.
	 */
	private void checkApproach(Entity current, Entity player)
	{
		switch (current.state)
		{
			case 0:
				waitTicks += 1;

				// After more than 8 idle ticks the enemy must sit exactly on one of the listed
				// pixel spots, which are multiples of 32 from placement. The spots differ, so at
				// most one test matches.
				if (waitTicks > 8)
				{
					// Fixed platform positions per stage
					if (Level.stageIndex == 1)
					{
						if (current.posX == 128 && current.posY == 96)
						{
							resetAction(51, 2);
						}

						if (current.posX == 64 && current.posY == 128)
						{
							resetAction(51, 2);
						}

						if (current.posX == 0 && current.posY == 160)
						{
							resetAction(51, 2);
						}

						if (current.posX == 32 && current.posY == 224)
						{
							resetAction(50, 1);
						}

						if (current.posX == 64 && current.posY == 256)
						{
							resetAction(51, 2);
						}
					}
					else if (Level.stageIndex == 3)
					{
						if (current.posX == 352 && current.posY == 160)
						{
							resetAction(50, 1);
						}

						if (current.posX == 384 && current.posY == 160)
						{
							resetAction(51, 2);
						}

						if (current.posX == 640 && current.posY == 160)
						{
							resetAction(51, 2);
						}

						if (current.posX == 160 && current.posY == 256)
						{
							resetAction(50, 1);
						}

						if (current.posX == 192 && current.posY == 256)
						{
							resetAction(51, 2);
						}

						if (current.posX == 352 && current.posY == 256)
						{
							resetAction(50, 1);
						}

						if (current.posX == 384 && current.posY == 256)
						{
							resetAction(51, 2);
						}
					}
				}
				break;

			case 50:
			case 51:
				// Contact costs 1 energy on every overlapping tick, even while the player is
				// already in state 8. Only the setState call is skipped then. Three ticks of
				// overlap take energy 5 down to 2.
				if (SpriteManager.overlaps(
						player.posX + player.hitOffsets[2], player.posY, player.width, player.height,
						current.posX + current.hitOffsets[2], current.posY, current.width, current.height)
					&& player.state != 12 && player.state != 13 && player.state != 14 && player.energy > 0)
				{
					player.energy--;
					if (player.energy <= 0)
					{
						Level.player.setState(15, 15);
					}
					else if (player.state != 8)
					{
						Level.player.setState(8, 8);
					}
				}
				break;
		}
	}

	private void checkAttackWindup(Entity current, Entity player)
	{
		switch (current.state)
		{
			case 0:
				// Here and in checkBlock, facingLeft is true when the player is to the right, so the positive
				// step in handleAttackWindup moves toward the player.
				current.facingLeft = (current.posX <= player.posX);

				// A player 71 to 79 px away sits inside the outer test but fails the inner one, so
				// nothing happens and the enemy holds its place.
				if (Math.abs(current.posX - player.posX) < 80 && Math.abs(current.posY - player.posY) <= 64)
				{
					if (Math.abs(current.posX - player.posX) <= 70)
					{
						current.facingLeft = (current.posX <= player.posX);
						resetAction(46, 0);
					}
				}
				else
				{
					current.posX = targetX;
					current.posY = targetY;
				}
				break;

			case 9:
				if (Math.abs(current.posX - player.posX) >= 150)
				{
					// This assigns state directly rather than through resetAction, so frame and
					// animIndex are not cleared. The death row then starts from the frame count
					// already reached.
					current.state = 15;
				}

				// This test uses the raw positions without hitOffsets. Damage of 2 lands only on
				// ticks whose animIndex is 2.
				if (SpriteManager.overlaps(
						player.posX, player.posY, player.width, player.height,
						current.posX, current.posY, current.width, current.height)
					&& player.state != 12 && player.state != 13 && player.state != 14 && player.state != 15)
				{
					if (player.energy <= 0)
					{
						Level.player.setState(15, 15);
					}
					else if (animIndex == 2)
					{
						player.energy -= 2;
						Level.player.setState(8, 8);
					}
				}
				break;
		}
	}

	private void checkCharge(Entity current, Entity player)
	{
		switch (current.state)
		{
			case 0:
				current.facingLeft = (current.posX >= player.posX);

				// Within 20 px the enemy counts more than 8 ticks before attacking. Farther away
				// but still inside range, it restarts the walk state on every tick.
				if (Math.abs(current.posX - player.posX) < range && Math.abs(current.posY - player.posY) <= 64)
				{
					if (Math.abs(current.posX - player.posX) <= 20)
					{
						waitTicks += 1;

						if (waitTicks > 8)
						{
							resetAction(9, 1);
							waitTicks = 0;
						}

						// The strict comparison means an enemy exactly level with the player ends
						// the tick with facingLeft false. The earlier assignment would have set it
						// true.
						facingLeft = (current.posX > player.posX);
					}
					else
					{
						resetAction(1, 1);
					}
				}
				else
				{
					current.posX = targetX;
					current.posY = targetY;
				}
				break;

			case 1:
				// With range 96 and origin 320 the band is 224..416. Outside it, the check only
				// turns the enemy when it faces farther out, and handleCharge's 4 px step brings
				// it back inside.
				if ((current.posX >= targetX - range) && (current.posX <= targetX + range))
				{
					// Closes to within range / 2 of the player, for example 48 when range is 96.
					if (Math.abs(current.posX - player.posX) > range / 2)
					{
						moveBy(facingLeft ? -walkStep : walkStep, 0);
					}
					else
					{
						// State 1 has no way back to idle. It ends only in the attack, even if the
						// player leaves range.
						resetAction(9, 1);
					}
				}
				else if (current.facingLeft)
				{
					if (current.posX <= targetX - range)
					{
						current.facingLeft = !current.facingLeft;
					}
				}
				else if (current.posX >= targetX + range)
				{
					current.facingLeft = !current.facingLeft;
				}
				break;

			case 9:
				// Damage of 2 lands only on ticks whose animIndex is 4, and not while the player
				// is already in state 8.
				if (SpriteManager.overlapsBox(
						player.posX + player.hitOffsets[2], player.posY, player.width, player.height,
						current.posX + current.hitOffsets[2], current.posY, current.width, current.height)
					&& player.state != 12 && player.state != 13 && player.state != 14 && player.state != 15)
				{
					if (player.energy <= 0)
					{
						Level.player.setState(15, 15);
					}
					else if (animIndex == 4 && player.state != 8)
					{
						player.energy -= 2;
						Level.player.setState(8, 8);
					}
				}
				break;
		}
	}

	private void checkSlam(Entity current, Entity player)
	{
		switch (current.state)
		{
			case 0:
				current.facingLeft = (current.posX >= player.posX);

				if (Math.abs(current.posX - player.posX) < range && Math.abs(current.posY - player.posY) <= 64)
				{
					// Subtype 15 uses a fixed 70 px range with no vertical limit. The others need
					// range / 3 horizontally and 48 vertically.
					if (subtype == 15 ? Math.abs(current.posX - player.posX) <= 70
							: Math.abs(current.posX - player.posX) <= range / 3 && Math.abs(current.posY - player.posY) <= 48)
					{
						waitTicks += 1;
						// The enemy needs 10 ticks in attack range before state 9 starts, and
						// waitTicks is cleared when it does.
						if (waitTicks > 9)
						{
							current.facingLeft = (current.posX >= player.posX);
							resetAction(9, 2);
							waitTicks = 0;
						}
					}
					else
					{
						resetAction(1, 1);
					}
				}
				else
				{
					current.posX = targetX;
					current.posY = targetY;
				}
				break;

			case 1:
				if (current.subtype == 16)
				{
					current.facingLeft = (current.posX >= player.posX);
				}

				if ((current.posX >= targetX - range) && (current.posX <= targetX + range))
				{
					// Inside the band the enemy steps by walkStep until the player is within 70 px
					// for subtype 15, or range / 3 otherwise. It then drops back to idle, which
					// counts toward the attack.
					if (subtype == 15 ? Math.abs(current.posX - player.posX) > 70 : Math.abs(current.posX - player.posX) > range / 3)
					{
						moveBy(facingLeft ? walkStep : -walkStep, 0);
					}
					else
					{
						resetAction(0, 0);
					}
				}
				else if (!current.facingLeft)
				{
					if (current.posX <= targetX - range)
					{
						current.facingLeft = !current.facingLeft;
					}
				}
				else if (current.posX >= targetX + range)
				{
					current.facingLeft = !current.facingLeft;
				}
				break;

			case 9:
				// Subtype 15 uses only this shot and skips the melee overlap test entirely. It
				// fires on every tick whose animIndex is 3.
				if (spriteSet == 15)
				{
					// Ranged attack fires on frame 3
					if (animIndex == 3)
					{
						Level.addShot(posX + (facingLeft ? -20 : 20), posY - height + 20, 20, facingLeft, 12, 0, 17, 5, 0, 0, 0, 0, Level.enemyShots);
					}
				}
				else if (SpriteManager.overlapsBox(
						player.posX + player.hitOffsets[2], player.posY, player.width, player.height,
						current.posX + current.hitOffsets[2], current.posY, current.width, current.height)
					&& player.state != 12 && player.state != 13 && player.state != 14)
				{
					if (player.energy <= 0)
					{
						Level.player.setState(15, 15);
					}
					else if (player.state != 8)
					{
						player.energy -= 2;
						Level.player.setState(8, 8);
					}
				}
				break;
		}
	}

	private void checkLunge(Entity current, Entity player)
	{
		switch (current.state)
		{
			case 0:
				current.facingLeft = (current.posX >= player.posX);

				// The vertical limit here is 54 px, not the 64 used by the other check methods.
				if (Math.abs(current.posX - player.posX) < range && Math.abs(current.posY - player.posY) <= 54)
				{
					if (Math.abs(current.posX - player.posX) <= range / 3)
					{
						waitTicks += 1;
						if (waitTicks > 6)
						{
							resetAction(9, 2);
							waitTicks = 0;
						}

						facingLeft = (current.posX > player.posX);
					}
					else
					{
						resetAction(1, 1);
					}
				}
				else
				{
					current.posX = targetX;
					current.posY = targetY;
				}
				break;

			case 1:
				if ((current.posX >= targetX - range) && (current.posX <= targetX + range))
				{
					// In state 1 a close player makes the enemy count toward the attack directly,
					// without passing back through idle.
					if (Math.abs(current.posX - player.posX) > range / 3)
					{
						moveBy(facingLeft ? -walkStep : walkStep, 0);
					}
					else
					{
						waitTicks += 1;
						if (waitTicks > 6)
						{
							resetAction(9, 2);
							waitTicks = 0;
						}
					}
				}
				else if (current.facingLeft)
				{
					if (current.posX <= targetX - range)
					{
						current.facingLeft = !current.facingLeft;
					}
				}
				else if (current.posX >= targetX + range)
				{
					current.facingLeft = !current.facingLeft;
				}
				break;

			case 9:
				if (SpriteManager.overlapsBox(
						player.posX + player.hitOffsets[2], player.posY, player.width, player.height,
						current.posX + current.hitOffsets[2], current.posY, current.width, current.height)
					&& player.state != 12 && player.state != 13 && player.state != 14)
				{
					if (player.energy <= 0)
					{
						Level.player.setState(15, 15);
					}
					else if (animIndex == 3 || animIndex == 4)
					{
						player.energy -= 2;
						Level.player.setState(8, 8);
					}
				}
				break;
		}
	}

	private void checkBlock(Entity current, Entity player)
	{
		switch (current.state)
		{
			case 0:
				current.facingLeft = (current.posX <= player.posX);

				// Distance bands: 120 px or more, or more than 48 px vertically, snaps home. 70 to
				// 119 walks. 40 to 69 fires after 9 ticks, and under 40 strikes after 4. Both
				// counting bands share waitTicks, so a player moving from 50 px to 30 px keeps the
				// ticks already counted.
				if (Math.abs(current.posX - player.posX) < 120 && Math.abs(current.posY - player.posY) <= 48)
				{
					if (Math.abs(current.posX - player.posX) < 70 && Math.abs(current.posX - player.posX) >= 40)
					{
						waitTicks += 1;
						if (waitTicks > 8)
						{
							resetAction(20, 3);
							waitTicks = 0;
						}
					}
					else if (Math.abs(current.posX - player.posX) < 40)
					{
						waitTicks += 1;
						if (waitTicks > 3)
						{
							resetAction(9, 2);
							waitTicks = 0;
						}
					}
					else
					{
						resetAction(1, 1);
					}
				}
				else
				{
					current.posX = targetX;
					current.posY = targetY;
				}
				break;

			case 1:
				if ((current.posX >= targetX - range) && (current.posX <= targetX + range))
				{
					if (Math.abs(current.posX - player.posX) >= 70)
					{
						moveBy(facingLeft ? -walkStep : walkStep, 0);
					}
					else
					{
						resetAction(0, 0);
					}
				}
				else if (current.facingLeft)
				{
					if (current.posX <= targetX - range)
					{
						current.facingLeft = !current.facingLeft;
					}
				}
				else if (current.posX >= targetX + range)
				{
					current.facingLeft = !current.facingLeft;
				}
				break;

			case 8:
				// State 8 is left on the first check after it is entered, using the same distance
				// bands as idle but with no tick wait.
				if (Math.abs(current.posX - player.posX) < 70 && Math.abs(current.posX - player.posX) >= 40)
				{
					resetAction(20, 3);
				}
				else if (Math.abs(current.posX - player.posX) < 40)
				{
					resetAction(9, 2);
				}
				else
				{
					resetAction(1, 1);
				}
				break;

			case 9:
				current.facingLeft = (current.posX <= player.posX);

				if (SpriteManager.overlapsBox(
						player.posX + player.hitOffsets[2], player.posY, player.width, player.height,
						current.posX + current.hitOffsets[2], current.posY, current.width, current.height)
					&& player.state != 12 && player.state != 13 && player.state != 14)
				{
					if (player.energy <= 0)
					{
						Level.player.setState(15, 15);
					}
					else if (animIndex == 4 && player.state != 8)
					{
						player.energy -= 2;
						Level.player.setState(8, 8);
					}
				}
				break;

			case 20:
				current.facingLeft = (current.posX <= player.posX);

				// Two shots fired on frame 1
				if (animIndex == 1)
				{
					Level.addShot(posX + (facingLeft ? 40 : -40), posY - height, 20, !facingLeft, 12, 0, 17, 5, 0, 0, 0, 0, Level.enemyShots);
					Level.addShot(posX + (facingLeft ? 26 : -26), posY - height + 14, 20, !facingLeft, 12, 0, 17, 5, 0, 0, 0, 0, Level.enemyShots);
				}
				break;
		}
	}

	private void checkJump(Entity current, Entity player)
	{
		switch (current.state)
		{
			case 0:
				current.facingLeft = (current.posX > player.posX);

				// Bands: range or more returns to the origin, 40 or less melee after 7 ticks, 90
				// or more walks, and anything else waits 16 ticks and then goes to state 19. The
				// animation of state 19 leads to state 20.
				if (Math.abs(current.posX - player.posX) >= range)
				{
					current.posX = targetX;
					current.posY = targetY;
				}
				else if (Math.abs(current.posX - player.posX) <= 40 && Math.abs(current.posY - player.posY) < 64)
				{
					waitTicks += 1;
					if (waitTicks > 6)
					{
						resetAction(9, 1);
						waitTicks = 0;
					}
				}
				else if (Math.abs(current.posX - player.posX) >= 90 && Math.abs(current.posY - player.posY) < 64)
				{
					resetAction(1, 0);
				}
				else
				{
					waitTicks += 1;
					if (waitTicks > 15)
					{
						resetAction(19, 2);
						waitTicks = 0;
					}
				}
				break;

			case 1:
				// State 1 ends only when the player comes within 40 px. Nothing here turns the
				// enemy or checks the band around the origin.
				if (Math.abs(current.posX - player.posX) <= 40)
				{
					waitTicks += 1;
					if (waitTicks > 6)
					{
						resetAction(9, 1);
						waitTicks = 0;
					}
				}
				else
				{
					moveBy(facingLeft ? -walkStep : walkStep, 0);
				}
				break;

			case 9:
				current.facingLeft = (current.posX > player.posX);

				// The enemy's box uses the raw posX without hitOffsets. Damage is 1, not 2, and
				// lands on frames 2 or 3.
				if (SpriteManager.overlapsBox(
						player.posX + player.hitOffsets[2], player.posY, player.width, player.height,
						current.posX, current.posY, current.width, current.height)
					&& player.state != 12 && player.state != 13 && player.state != 14)
				{
					if (player.energy <= 0)
					{
						Level.player.setState(15, 15);
					}
					else if (player.state != 8 && (animIndex == 2 || animIndex == 3))
					{
						player.energy -= 1;
						Level.player.setState(8, 8);
					}
				}
				break;

			case 20:
				current.facingLeft = (current.posX <= player.posX);

				// Random spread of shots on frames 0, 2 and 4
				if (animIndex == 0 || animIndex == 2 || animIndex == 4)
				{
					// Four shots per tick on those frames. The x offset is 0..99 and the y offset
					// is -59..0, so shots start between posX-30 and posX+69, and between posY-159
					// and posY-100.
					int[][] scatter = new int[4][7];
					Random rng = new Random();

					for (int i = 0; i < scatter.length; i++)
					{
						scatter[i][0] = Math.abs(rng.nextInt() % 100);
						scatter[i][1] = -Math.abs(rng.nextInt() % 60);

						Level.addShot(current.posX - 30 + scatter[i][0], current.posY - 100 + scatter[i][1], 18, true, -4, 12, 8, 16, 0, 0, 0, 0, Level.enemyShots);
					}
				}
				break;
		}
	}

	private void checkSpin(Entity current, Entity player)
	{
		switch (current.state)
		{
			case 0:
				current.facingLeft = (current.posX > player.posX);

				if (Math.abs(current.posX - player.posX) < 110 && Math.abs(current.posY - player.posY) <= 40)
				{
					if (Math.abs(player.posX - current.posX) <= 70)
					{
						waitTicks += 1;
						if (waitTicks > 7)
						{
							resetAction(9, 1);
							waitTicks = 0;
						}
					}
					else
					{
						// resetAction clears waitTicks, so the count toward the attack restarts
						// whenever the player steps back into the 71 to 109 px band.
						resetAction(0, 0);
					}
				}
				else
				{
					current.posX = targetX;
					current.posY = targetY;
				}
				break;

			case 9:
				if (animIndex == 5)
				{
					Level.addShot(posX + (facingLeft ? -20 : 20), posY - height + 10, 17, facingLeft, 10, 0, 12, 8, 0, 0, 0, 0, Level.enemyShots);
				}
				break;
		}
	}

	private void checkDash(Entity current, Entity player)
	{
		switch (current.state)
		{
			case 0:
				// No vertical limit applies in any band. 120 px or more snaps home, 40 or less
				// strikes after 7 ticks, 41 to 70 fires after 10 ticks, and 71 to 119 walks.
				current.facingLeft = (current.posX > player.posX);

				if (Math.abs(current.posX - player.posX) >= 120)
				{
					current.posX = targetX;
					current.posY = targetY;
				}
				else if (Math.abs(current.posX - player.posX) <= 40)
				{
					waitTicks += 1;
					if (waitTicks > 6)
					{
						resetAction(9, 2);
						waitTicks = 0;
					}
				}
				else if (Math.abs(current.posX - player.posX) <= 70 && Math.abs(current.posX - player.posX) > 40)
				{
					waitTicks += 1;
					if (waitTicks > 9)
					{
						resetAction(10, 3);
						waitTicks = 0;
					}
				}
				else
				{
					resetAction(1, 3);
				}
				break;

			case 1:
				current.facingLeft = (current.posX > player.posX);

				// The walk ends by returning to idle at 70 px or less, where the shooting or melee
				// countdown then begins.
				if (Math.abs(current.posX - player.posX) <= 70)
				{
					resetAction(0, 0);
				}
				else
				{
					moveBy(facingLeft ? -walkStep : walkStep, 0);
				}
				break;

			case 9:
				if (SpriteManager.overlapsBox(
						player.posX + player.hitOffsets[2], player.posY, player.width, player.height,
						current.posX + current.hitOffsets[2], current.posY, current.width, current.height)
					&& player.state != 12 && player.state != 13 && player.state != 14)
				{
					if (player.energy <= 0)
					{
						Level.player.setState(15, 15);
					}
					else if (animIndex == 3)
					{
						player.energy -= 2;
						Level.player.setState(8, 8);
					}
				}
				break;

			case 10:
				// Three-way spread on frame 6
				if (animIndex == 6)
				{
					// The three shots differ only in the sixth argument, 0, -2 and 2, and all
					// start halfway up the sprite.
					Level.addShot(posX, posY - height / 2, 17, facingLeft, 6, 0, 12, 8, 0, 0, 0, 0, Level.enemyShots);
					Level.addShot(posX, posY - height / 2, 17, facingLeft, 6, -2, 12, 8, 0, 0, 0, 0, Level.enemyShots);
					Level.addShot(posX, posY - height / 2, 17, facingLeft, 6, 2, 12, 8, 0, 0, 0, 0, Level.enemyShots);
				}
				break;
		}
	}

	public final void draw()
	{
		if (state == 16)
		{
			return;
		}

		// These subtypes pass facingLeft as is, while all others pass it negated, so the flag
		// means opposite screen directions for the two groups. All sprites are drawn 10 px above
		// posY.
		if (subtype == 8 || subtype == 10 || subtype == 13 || subtype == 14 || subtype == 15 || subtype == 16)
		{
			// Blink while dying
			if (state == 15 && dyingTicks > 4)
			{
				// Blinking depends on dyingTicks, so only the death branches that count it blink.
				// Ticks 5, 7 and 9 are skipped and ticks 6 and 8 are drawn.
				if (dyingTicks % 2 == 0)
				{
					SpriteManager.drawComposite(spriteSet, animRow, posX, posY - 10, animIndex, facingLeft, LevelData.drawLayers[3]);
				}
				else
				{
					return;
				}
			}
			else
			{
				SpriteManager.drawComposite(spriteSet, animRow, posX, posY - 10, animIndex, facingLeft, LevelData.drawLayers[3]);
			}
		}
		else if (state == 15 && dyingTicks > 4)
		{
			if (dyingTicks % 2 == 0)
			{
				SpriteManager.drawComposite(spriteSet, animRow, posX, posY - 10, animIndex, !facingLeft, LevelData.drawLayers[3]);
			}
			else
			{
				return;
			}
		}
		else
		{
			SpriteManager.drawComposite(spriteSet, animRow, posX, posY - 10, animIndex, !facingLeft, LevelData.drawLayers[3]);
		}
	}

	private void moveBy(int xValue, int yValue)
	{
		// The hitbox is refreshed first so that width matches the current frame before the ledge
		// probe uses it.
		updateHitboxes();
		prepareFrame();

		// Subtypes 8, 9, 11 and 13 move with no terrain test. Subtype 10 and every subtype that
		// reaches the default case, such as 2 and 6, never move.
		switch (subtype)
		{
			case 8:
			case 9:
			case 11:
			case 13:
				posX += xValue;
				posY += yValue;
				break;

			case 10:
				return;

			// Patrolling enemies turn around at obstacles and ledges
			case 12:
			case 14:
			case 15:
			case 16:
				// The ternary binds looser than +, so facing right probes at posX + xValue + 10 +
				// width. With posX 100, xValue 4 and width 20 that is x 134 at posY + 2. The move
				// below still uses the unflipped xValue, so a turn takes effect from the next
				// step, and two flips in one call cancel out.
				if (Level.view.canFallThrough(posX + xValue + (facingLeft ? -10 : 10 + width), posY + 2))
				{
					facingLeft = !facingLeft;
				}

				// Checks 20 px ahead just above the feet and turns back where the way is blocked.
				if (!Level.view.canWalkThrough(posX + (facingLeft ? -20 : 20), posY - 5))
				{
					facingLeft = !facingLeft;
				}

				posX += xValue;
				posY += yValue;
				break;

			default:
				return;
		}
	}

	private void nextFrame(int nextState, int nextFrameSet)
	{
		// Advance through the animation; at the end, wrap and optionally switch action
		if (frame >= LevelData.tileAnimations[spriteSet][animRow].length)
		{
			frame = 0;
			animIndex = LevelData.tileAnimations[spriteSet][animRow][frame];
			if (nextState != -1)
			{
				resetAction(nextState, nextFrameSet);
			}
		}
		else
		{
			animIndex = LevelData.tileAnimations[spriteSet][animRow][frame];
		}

		// After a resetAction this leaves frame at 1 with animIndex 0, so the new row's first
		// table entry is skipped in that tick.
		frame += 1;
	}
}
