/*
 * Evaluates the outcome of one shot for the table games, the challenge levels and the tutorial,
 * using a rule state machine in updateRuleState. A state is entered with phase 0 to reset its
 * counters and is then called repeatedly with phase 1; each phase-1 pass calls nextShotEvent to
 * load eventType, eventBall, eventOtherBall and eventBalls, and a null eventBalls means the shot
 * has no more events. At that point the state ORs its verdict bits into resultFlags, sets the
 * message ids and calls setRuleState(-1). States can also switch mid-shot as pockets, contacts and
 * rail events arrive, so later events of the same shot are judged by the new state. All data is
 * held in static fields: per-ball bit masks indexed by ball number, the chances counter and the
 * outcome flags.
 */
import javax.microedition.lcdui.Canvas;

/**
 * Main game canvas: rule evaluation for the table games, challenges and tutorial.
 */
public final class GameCanvas extends Canvas implements Runnable, GameListener {

	static boolean paused = false;
	public static int state = 0;
	public static int subState = 0;
	public static int selection = 0;
	public static boolean suspended = false;
	public static int type = -1;
	static int tickCount;
	static int animFrame;
	static int scrollX;
	static int scrollY;

	/** Message ids shown after a shot (flags 0x200 and 0x400 of resultFlags). */
	static int primaryMessage;
	static int secondaryMessage;

	static int playerIndex;
	/**
	 * Starts a shot at 2 in the checks below and is decremented only while it equals 2, so a shot
	 * lowers it at most once. Several states flag a foul only when it is 1.
	 */
	static int chances;
	static boolean breakDone;
	static boolean specialBallPotted;
	static boolean foulCommitted;
	static boolean isScratch;
	static boolean firstContact;
	static boolean firstHitFlag;
	static boolean specialShot;
	static boolean compareScores;
	/**
	 * Ball number that the first contact is compared with in the gameType 2 break and in state 23.
	 */
	static int targetBall;
	static int opponentIndex;
	static int[] playerAvatars;
	static Ball[] balls;
	static Ball[] pockets;
	static Ball objectBall;
	static Ball cueBall;
	static Ball firstBall;
	static int challengeType;
	/**
	 * Bit n set means ball n must be pocketed for the challenge; state 18 scans bits 1 to 15.
	 */
	static int requiredBallMask;
	static int shotsLeft;
	/**
	 * In state 18 a two-ball event loses unless both balls have their bit set here; the value 15
	 * turns the check off.
	 */
	static int allowedContactMask;
	static int tutorialStep;
	static int firstHitBall;
	static int gameMode;
	static int resultFlags;
	/**
	 * Counted in state 22 for each event on ball 0 with any of the 0x78 bits, not for pockets.
	 */
	static int pottedCount;
	/**
	 * Bits of balls pocketed during states 23 to 25; bit 9 and the targetBall bit decide the
	 * result.
	 */
	static int calledBallMask;
	static boolean openTable;
	/**
	 * Four ints per player at (playerIndex << 2) + k. Slot 0 holds the balls whose pocketing
	 * counts as the player's own, and slot 1 the balls that may be hit first, because a first hit
	 * outside slot 1 sets firstHitFlag.
	 */
	static int[] playerBallMasks;
	/**
	 * Usually one bit per ball number that had a rail-type event. In the gameType 1 break it is a
	 * run of ones shifted in per event instead. ORing 0xfffff sets bits 0 to 19, so any later
	 * count reaches its threshold.
	 */
	static int railHitMask;
	static int pottedBallMask;
	/**
	 * Set in state 18 when a required ball drops in a pocket that the challenge allows, and
	 * illegalPot when it drops in any other pocket.
	 */
	static boolean legalPot;
	static boolean illegalPot;

	/** Current shot event; null once no more events are pending. */
	static Ball[] eventBalls;
	/**
	 * 1 is a two-ball event using eventOtherBall, 2 is a pocket, 128 on ball 0 is handled as a
	 * cue-ball foul, and any of the bits 0x78 counts as a rail event.
	 */
	static int eventType;
	static int eventBall;
	static int eventOtherBall;
	static int stateTimer;
	public static boolean customRules;
	static int gameType;
	/**
	 * Checked on every event pass of the gameType 1 break.
	 */
	static boolean cueBallPocketed;

	/**
	 * Rule state machine. phase 0 enters the state, phase 1 processes the pending shot events.
	 */
	private static void updateRuleState(int ruleState, int phase) {
		// Every phase-1 branch below calls nextShotEvent before it reads any event field, and
		// every branch tests eventBalls for null first.
		switch (ruleState) {
			case 0:
				if (phase == 1) {
					// Picks the first real state of a shot: gameMode 3 goes to 22, 4 depends on
					// gameType, 5 goes to 18, 56 goes to the tutorial state 21, and any other mode
					// stays in state 0.
					switch (gameMode) {
						case 3:
							setRuleState(22);
							return;
						case 4:
							switch (gameType) {
								// gameType 0 and 1 route the same way: break state 1 until
								// breakDone, then open-table state 6, then group state 11.
								case 0:
									if (!breakDone) {
										setRuleState(1);
										return;
									}
									if (openTable) {
										setRuleState(6);
										return;
									}
									setRuleState(11);
									return;
								case 1:
									if (!breakDone) {
										setRuleState(1);
										return;
									}
									if (openTable) {
										setRuleState(6);
										return;
									}
									setRuleState(11);
									return;
								case 2:
									setRuleState(23);
									return;
								default:
									setRuleState(18);
									return;
							}
						case 5:
							// Leaves the inner switch so that execution reaches setRuleState(18)
							// below.
							break;
						case 56:
							setRuleState(21);
							return;
						default:
							return;
					}
					setRuleState(18);
					return;
				}
				if (phase == 0) {
					// Clearing resultFlags here keeps bits from the previous shot out of this one.
					stateTimer = 0;
					resultFlags = 0;
					return;
				}
				return;
			case 1:
				// Printed on every call, in both phases, before the phase is tested.
				System.out.println(new StringBuffer().append("555 kState_Break_Entry s_isScratch:").append(isScratch)
						.toString());
				if (phase == 1) {
					nextShotEvent();
					// The same bits can be ORed on several passes; OR keeps the result unchanged.
					if (gameType == 1 && cueBallPocketed) {
						System.out.println("555 BOLA BLANCA DENTRO");
						resultFlags |= 1;
						resultFlags |= 0x40600;
						primaryMessage = 175;
						secondaryMessage = 182;
					}
					if (gameType == 1 && foulCommitted) {
						if (chances == 2) {
							chances--;
						}
						resultFlags |= 0x50602;
						primaryMessage = 177;
						System.out.println("R4");
						secondaryMessage = 182;
					}
					// Break verdict: gameType 1 needs at least 2 counted rail contacts and no
					// scratch, the others need 4. For example, gameType 0 with 3 counted gets
					// 0x600 plus 1 if a contact happened, or 0x8000 if none did.
					if (eventBalls == null) {
						int cushionCount = countRailContacts();
						if (gameType == 1) {
							if (cushionCount < 2 || isScratch) {
								if (firstContact) {
									resultFlags |= 1;
								} else {
									resultFlags |= 0x8000;
								}
								resultFlags |= 0x40600;
								System.out.println("RLL5");
								primaryMessage = 175;
								secondaryMessage = 182;
								if (chances == 2) {
									chances--;
								}
							}
						} else if (cushionCount < 4) {
							if (firstContact) {
								resultFlags |= 1;
							} else {
								resultFlags |= 0x8000;
							}
							resultFlags |= 0x600;
							primaryMessage = 175;
							secondaryMessage = 182;
						}
						// Bit 2 is set on every break that ends in this state, whether it was a
						// foul or not.
						resultFlags |= 2;
						setRuleState(-1);
						return;
					}
					// For gameType 1, three rail events leave railHitMask at 0b111, so the count
					// grows by one per event. Other games set one bit per ball.
					if ((eventType & 0x78) != 0) {
						if (gameType == 1) {
							railHitMask <<= 1;
							railHitMask |= 1;
						} else {
							railHitMask |= 1 << eventBall;
						}
					}
					// A pocket during the break leaves this state: the cue ball goes to 3, the 8
					// is handed to handleEightBallPocketed (except in gameType 2), and any other
					// ball saturates the rail count and moves to state 2.
					if (eventType == 2) {
						if (eventBall == 0) {
							if (chances == 2) {
								chances--;
							}
							setRuleState(3);
							return;
						}
						if (gameType != 2 && eventBall == 8) {
							handleEightBallPocketed();
							return;
						}
						railHitMask |= 0xfffff;
						setRuleState(2);
						return;
					}
					if (eventType == 128) {
						if (chances == 2) {
							chances--;
						}
						setRuleState(4);
						return;
					}
					// In gameType 2 only the first contact is recorded. The ball that is not the
					// cue ball becomes firstHitBall, and firstHitFlag records whether it was
					// targetBall.
					if (eventType == 1) {
						if (gameType == 2) {
							if (!firstContact) {
								firstContact = true;
								firstHitBall = eventBall;
								if (firstHitBall == 0) {
									firstHitBall = eventOtherBall;
								}
								firstHitFlag = firstHitBall == targetBall;
								return;
							}
						} else {
							firstContact = true;
						}
					}
					return;
				}
				if (phase == 0) {
					// resultFlags is not cleared here because state 0 already did it at the start
					// of the shot.
					resultFlags |= 0x2000;
					firstContact = false;
					railHitMask = 0;
					return;
				}
				return;
			case 2:
				// State 2 follows a legal pot on the break. Fewer than 4 counted contacts is still
				// a foul outside gameType 1, and gameType 2 gets 0x20000 otherwise.
				if (phase == 1) {
					nextShotEvent();
					if (eventBalls == null) {
						int cushionCount;
						if ((cushionCount = countRailContacts()) < 4 && gameType != 1) {
							resultFlags |= 0x602;
							primaryMessage = 175;
							secondaryMessage = 182;
						} else if (gameType == 2) {
							resultFlags |= 0x20000;
						}
						setRuleState(-1);
						return;
					}
					if ((eventType & 0x78) != 0) {
						if (gameType == 1) {
							railHitMask <<= 1;
							railHitMask |= 1;
						} else {
							railHitMask |= 1 << eventBall;
						}
					}
					if (eventType == 2) {
						if (eventBall == 0) {
							if (chances == 2) {
								chances--;
							}
							setRuleState(3);
							return;
						}
						// Potting the 8 after another ball sets the 0x400 message only outside
						// gameType 1.
						if (gameType != 2 && eventBall == 8) {
							resultFlags |= 0x200;
							primaryMessage = 176;
							if (gameType != 1) {
								resultFlags |= 0x400;
								secondaryMessage = 184;
							}
							handleEightBallPocketed();
							return;
						}
						railHitMask |= 0xfffff;
					}
					return;
				}
				return;
			// State 3 follows a pocketed cue ball on the break. Its verdict always includes 0x42,
			// and a short rail count adds the 0x200 or 0x600 message bits.
			case 3:
				if (phase == 1) {
					nextShotEvent();
					if (eventBalls == null) {
						int cushionCount = countRailContacts();
						if (gameType == 1) {
							if (cushionCount < 2) {
								resultFlags |= 0x242;
								primaryMessage = 175;
							} else {
								resultFlags |= 0x42;
							}
						} else if (cushionCount < 4) {
							primaryMessage = 175;
							secondaryMessage = 182;
							resultFlags |= 0x643;
						} else {
							resultFlags |= 0x42;
						}
						setRuleState(-1);
						return;
					}
					if ((eventType & 0x78) != 0) {
						if (gameType == 1) {
							railHitMask <<= 1;
							railHitMask |= 1;
						} else {
							railHitMask |= 1 << eventBall;
						}
					}
					if (eventType == 2) {
						if (eventBall == 8) {
							resultFlags |= 0x600;
							primaryMessage = 176;
							secondaryMessage = 184;
							handleEightBallPocketed();
							return;
						}
						// Only object balls saturate the count; a repeated cue-ball pocket changes
						// nothing.
						if (eventBall != 0) {
							railHitMask |= 0xfffff;
						}
					}
					return;
				}
				return;
			// State 4 follows event 128 on the break. Whatever follows, the shot ends with 0x1643
			// unless the 8 drops.
			case 4:
				if (phase == 1) {
					nextShotEvent();
					if (eventBalls == null) {
						resultFlags |= 0x1643;
						primaryMessage = 174;
						secondaryMessage = 180;
						setRuleState(-1);
						return;
					}
					if (eventType == 2 && eventBall == 8) {
						resultFlags |= 0x600;
						primaryMessage = 176;
						secondaryMessage = 184;
						handleEightBallPocketed();
						return;
					}
					return;
				}
				return;
			// State 6 is the open table. A pocket decides the next state, and the first contact
			// clears railHitMask so that only rails after it count.
			case 6:
				if (phase == 1) {
					nextShotEvent();
					updateShotTracking();
					if (eventBalls == null) {
						// In gameType 1, a shot already carrying 0x40000 also gets 0x4000.
						if (gameType == 1 && (resultFlags & 0x40000) != 0) {
							resultFlags |= 0x44000;
						}
						// A foul only on the last chance: nothing touched a rail after the first
						// contact.
						if (railHitMask == 0 && chances == 1) {
							resultFlags |= 0x44200;
							primaryMessage = 177;
						}
						resultFlags |= 2;
						setRuleState(-1);
						return;
					}
					if ((eventType & 0x78) != 0) {
						railHitMask |= 1 << eventBall;
					}
					// Potting the cue ball goes to 8, potting the 8 sets the loss bit 0x10, and
					// any other ball sets 0x80. 0xfe00 covers bits 9 to 15, so balls 9 to 15 also
					// set 0x100; both gameType branches do the same.
					if (eventType == 2) {
						if (eventBall == 0) {
							if (chances == 2) {
								chances--;
							}
							setRuleState(8);
							return;
						}
						if (eventBall == 8) {
							resultFlags |= 0x10;
							System.out.println("lost");
							setRuleState(-1);
							return;
						}
						if (gameType == 0) {
							if ((1 << eventBall & 0xfe00) != 0) {
								resultFlags |= 0x100;
							}
						} else if ((1 << eventBall & 0xfe00) != 0) {
							resultFlags |= 0x100;
						}
						resultFlags |= 0x80;
						setRuleState(7);
						return;
					}
					if (eventType == 128 && eventBall == 0) {
						if (chances == 2) {
							chances--;
						}
						setRuleState(9);
						return;
					}
					if (eventType == 1) {
						// If the first contact is between the cue ball and the 8 on an open table,
						// gameType 0 and 1 flag it with firstHitFlag and 0x4000 and continue in
						// state 7.
						if (eventBall == 0 && eventOtherBall == 8 || eventBall == 8 && eventOtherBall == 0) {
							if (!firstContact) {
								firstContact = true;
								if (gameType == 0 || gameType == 1) {
									firstHitFlag = true;
									resultFlags |= 0x4000;
									setRuleState(7);
									return;
								}
							}
						} else if (!firstContact) {
							railHitMask = 0;
							firstContact = true;
							firstHitBall = eventBall;
							if (firstHitBall == 0) {
								firstHitBall = eventOtherBall;
							}
						}
					}
					return;
				}
				if (phase == 0) {
					railHitMask = 0;
					resultFlags |= 0x2000;
					firstContact = false;
					// 65278 is 0xFEFE, which sets bits 1 to 7 and 9 to 15: every numbered ball
					// except the 8 counts as the player's own while the table is open.
					playerBallMasks[(playerIndex << 2) + 0] = 65278;
					return;
				}
				return;
			// State 7 follows a pot, or a first hit on the 8, on the open table. If firstHitFlag
			// is set on the last chance, 0x80 is withdrawn and the foul bits are added.
			case 7:
				if (phase == 1) {
					nextShotEvent();
					updateShotTracking();
					if (eventBalls == null) {
						if (firstHitFlag && chances == 1) {
							resultFlags &= ~0x80;
							resultFlags |= 0x44202;
							primaryMessage = 177;
						}
						setRuleState(-1);
						return;
					}
					if (eventType == 2) {
						// A cue-ball pot after the object ball cancels the 0x80 credit before
						// moving to state 8.
						if (eventBall == 0) {
							resultFlags &= ~0x80;
							resultFlags |= 2;
							if (chances == 2) {
								chances--;
							}
							setRuleState(8);
							return;
						}
						if (eventBall == 8) {
							System.out.println("lost2");
							resultFlags |= 0x10;
							setRuleState(-1);
							return;
						}
					}
					return;
				}
				return;
			// States 8 and 9 only wait for the shot to end and record their fixed verdicts; a late
			// 8-ball pot turns them into a loss.
			case 8:
				if (phase == 1) {
					nextShotEvent();
					if (eventBalls == null) {
						resultFlags |= 0x40042;
						setRuleState(-1);
						return;
					}
					if (eventType == 2 && eventBall == 8) {
						System.out.println("lost3");
						resultFlags |= 0x10;
						setRuleState(-1);
						return;
					}
					return;
				}
				return;
			case 9:
				if (phase == 1) {
					nextShotEvent();
					if (eventBalls == null) {
						resultFlags |= 0x41642;
						primaryMessage = 174;
						secondaryMessage = 180;
						setRuleState(-1);
						return;
					}
					if (eventType == 2 && eventBall == 8) {
						System.out.println("lost4");
						resultFlags |= 0x10;
						setRuleState(-1);
						return;
					}
					return;
				}
				return;
			// State 11 plays with groups assigned. railHitMask and pottedBallMask record what
			// happened after the first contact.
			case 11:
				if (phase == 1) {
					nextShotEvent();
					updateShotTracking();
					if (eventBalls == null) {
						if (gameType == 1 && (resultFlags & 0x40000) != 0) {
							resultFlags |= 0x44000;
						}
						// On the last chance this is a foul if there was no contact at all, or if
						// after the first contact nothing touched a rail and nothing was pocketed.
						if (chances == 1 && (!firstContact || railHitMask == 0 && pottedBallMask == 0)) {
							resultFlags |= 0x44200;
							primaryMessage = 177;
						}
						resultFlags |= 2;
						setRuleState(-1);
						return;
					}
					if ((eventType & 0x78) != 0) {
						railHitMask |= 1 << eventBall;
					}
					// Pocket routing: cue ball to 14, 8 to 13, a ball in slot 0 to 12 with 0x2000,
					// and any other ball to 17.
					if (eventType == 2) {
						pottedBallMask |= 1 << eventBall;
						if (eventBall == 0) {
							if (chances == 2) {
								chances--;
							}
							setRuleState(14);
							return;
						}
						if (eventBall == 8) {
							setRuleState(13);
							return;
						}
						if ((playerBallMasks[(playerIndex << 2) + 0] & 1 << eventBall) != 0) {
							resultFlags |= 0x2000;
							setRuleState(12);
							return;
						}
						setRuleState(17);
						return;
					}
					if (eventType == 128 && eventBall == 0) {
						if (chances == 2) {
							chances--;
						}
						setRuleState(15);
						return;
					}
					if (eventType == 1 && !firstContact) {
						railHitMask = 0;
						firstContact = true;
						firstHitBall = eventBall;
						if (firstHitBall == 0) {
							firstHitBall = eventOtherBall;
						}
						// firstHitFlag is true when the first ball hit is outside slot 1. That is
						// a foul at once in gameType 0, and on the last chance in other games.
						firstHitFlag = (playerBallMasks[(playerIndex << 2) + 1] & 1 << firstHitBall) == 0;
						if (firstHitFlag && (chances == 1 || gameType == 0)) {
							resultFlags |= 0x44200;
							primaryMessage = 177;
							resultFlags |= 2;
						}
					}
					return;
				}
				if (phase == 0) {
					railHitMask = 0;
					pottedBallMask = 0;
					firstContact = false;
					return;
				}
				return;
			// State 12 follows a pot of the player's own ball. A wrong first hit still sets bit 2,
			// and the foul message is added only on the last chance.
			case 12:
				if (phase == 1) {
					nextShotEvent();
					updateShotTracking();
					if (eventBalls == null) {
						if (firstHitFlag) {
							if (chances == 1) {
								resultFlags |= 0x44200;
								primaryMessage = 177;
							}
							resultFlags |= 2;
						}
						setRuleState(-1);
						return;
					}
					if ((eventType & 0x78) != 0) {
						railHitMask |= 1 << eventBall;
					}
					if (eventType == 2) {
						pottedBallMask |= 1 << eventBall;
						if (eventBall == 0) {
							if (chances == 2) {
								chances--;
							}
							setRuleState(14);
							return;
						}
						if (eventBall == 8) {
							System.out.println("lost4");
							resultFlags |= 0x10;
							setRuleState(-1);
							return;
						}
					}
					return;
				}
				return;
			// State 13 follows the 8 being pocketed. At the end it walks the firstBall list: any
			// ball left on the table that is in slot 0, or any ball left at all after a wrong
			// first hit, loses; otherwise 8 marks a win.
			case 13:
				if (phase == 1) {
					nextShotEvent();
					if (eventBalls == null) {
						for (Ball ball = firstBall; ball != null; ball = ball.next) {
							if (isOnTable(ball) && ball != cueBall
									&& ((playerBallMasks[(playerIndex << 2) + 0] & 1 << ball.number) != 0 || firstHitFlag)) {
								System.out.println("lost10");
								resultFlags |= 0x10;
								setRuleState(-1);
								return;
							}
						}
						System.out.println("win 2");
						resultFlags |= 8;
						setRuleState(-1);
						return;
					}
					if (eventType == 2 && eventBall == 0) {
						System.out.println("lost12");
						resultFlags |= 0x10;
						setRuleState(-1);
						return;
					}
					return;
				}
				if (phase == 0) {
					// This assignment replaces resultFlags, dropping the bits set earlier in the
					// shot.
					resultFlags = 8192;
					return;
				}
				return;
			// State 14 follows a cue-ball pot in the group game. The 8 loses, and the player's own
			// balls still set 0x2000.
			case 14:
				if (phase == 1) {
					nextShotEvent();
					if (eventBalls == null) {
						resultFlags |= 0x40042;
						setRuleState(-1);
						return;
					}
					if (eventType == 2) {
						if (eventBall == 8) {
							System.out.println("lost11");
							resultFlags |= 0x10;
							setRuleState(-1);
							return;
						}
						if ((playerBallMasks[(playerIndex << 2) + 0] & 1 << eventBall) != 0) {
							resultFlags |= 0x2000;
						}
					}
					return;
				}
				return;
			case 15:
				if (phase == 1) {
					nextShotEvent();
					if (eventBalls == null) {
						resultFlags |= 0x41642;
						primaryMessage = 174;
						secondaryMessage = 180;
						setRuleState(-1);
						return;
					}
					// Own-group pots return before the 8 test, so an 8 that is in slot 0 only sets
					// 0x2000 here.
					if (eventType == 2 && (playerBallMasks[(playerIndex << 2) + 0] & 1 << eventBall) != 0) {
						resultFlags |= 0x2000;
						return;
					}
					if (eventType == 2 && eventBall == 8) {
						System.out.println("lost4");
						resultFlags |= 0x10;
						setRuleState(-1);
						return;
					}
					return;
				}
				return;
			// State 17 follows a pot of a ball outside slot 0. The 8 wins only if its bit is in
			// slot 0.
			case 17:
				if (phase == 1) {
					nextShotEvent();
					if (eventBalls == null) {
						resultFlags |= 2;
						setRuleState(-1);
						return;
					}
					if ((eventType & 0x78) != 0) {
						railHitMask |= 1 << eventBall;
					}
					if (eventType == 2) {
						if (eventBall == 0) {
							if (chances == 2) {
								chances--;
							}
							setRuleState(14);
							return;
						}
						if (eventBall == 8) {
							if ((playerBallMasks[(playerIndex << 2) + 0] & 1 << eventBall) != 0) {
								System.out.println("win 1");
								resultFlags |= 8;
							} else {
								System.out.println("lost4");
								resultFlags |= 0x10;
							}
							setRuleState(-1);
							return;
						}
						resultFlags |= 0x2000;
						// Only gameType 1 goes on to state 12 when an own ball follows.
						if ((playerBallMasks[(playerIndex << 2) + 0] & 1 << eventBall) != 0 && gameType == 1) {
							setRuleState(12);
							return;
						}
					}
					return;
				}
				return;
			case 18:
				if (customRules) {
					updateCustomRuleState(phase);
					return;
				}
				if (phase == 1) {
					nextShotEvent();
					if (eventBalls == null) {
						// shotsLeft drops once per shot, when the shot's events run out.
						shotsLeft--;
						// first required ball still on the table, or 16 when all are pocketed
						int ballNumber;
						// Example: requiredBallMask 0x0C (balls 2 and 3) with ball 2 pocketed and
						// ball 3 still on the table stops at 3; 16 means every required ball is
						// down.
						for (ballNumber = 1; ballNumber < 16
								&& ((requiredBallMask & 1 << ballNumber) == 0 || balls[ballNumber].pocketed); ballNumber++) {}
						if (ballNumber == 16) {
							// Clearing all required balls wins, except that challenge types 0 and
							// 3 also need at least one legal pot and no illegal one.
							if (challengeType != 3 && challengeType != 0 || legalPot && !illegalPot) {
								System.out.println("win 3");
								resultFlags |= 8;
							} else {
								resultFlags |= 0x200;
								primaryMessage = 658;
								System.out.println("lost19");
								System.out.println("wp 2");
								resultFlags |= 0x10;
							}
						} else if (shotsLeft == 0) {
							resultFlags |= 0x200;
							switch (challengeType) {
								case 3:
									primaryMessage = 657;
									break;
								case 15:
									primaryMessage = 654;
									break;
								case 16:
									primaryMessage = 653;
									break;
								case 17:
									primaryMessage = 655;
									break;
								case 25:
									primaryMessage = 656;
									break;
								default:
									primaryMessage = 650;
									break;
							}
							System.out.println("lost20");
							resultFlags |= 0x10;
						} else if (challengeType == 0 && (!legalPot || illegalPot)) {
							resultFlags |= 0x200;
							if (illegalPot) {
								primaryMessage = 658;
								System.out.println("wp 3");
							} else {
								primaryMessage = 652;
							}
							System.out.println("lost21");
							resultFlags |= 0x10;
						}
						setRuleState(-1);
						return;
					}
					// Type 3 accepts only pockets[2], and type 0 accepts any pocket except
					// pockets[0] and pockets[1]. Other types set illegalPot, which only types 0
					// and 3 read.
					if (eventType == 2 && (requiredBallMask & 1 << eventBall) != 0) {
						if (challengeType == 3 && eventBalls[0].pocket == pockets[2]
								|| challengeType == 0 && eventBalls[0].pocket != pockets[0] && eventBalls[0].pocket != pockets[1]) {
							legalPot = true;
						} else {
							illegalPot = true;
						}
					}
					if (eventType == 2 && eventBall == 0) {
						resultFlags |= 0x200;
						primaryMessage = 173;
						System.out.println("lost22");
						resultFlags |= 0x10;
						setRuleState(-1);
						return;
					}
					if (eventType == 128 && eventBall == 0) {
						resultFlags |= 0x200;
						primaryMessage = 649;
						System.out.println("cboot 3");
						System.out.println("lost23");
						resultFlags |= 0x10;
						setRuleState(-1);
						return;
					}
					// The loss applies only when a two-ball event involves a ball outside the
					// mask.
					if (eventType == 1 && allowedContactMask != 15
							&& ((allowedContactMask & 1 << eventBall) == 0 || (allowedContactMask & 1 << eventOtherBall) == 0)) {
						resultFlags |= 0x200;
						primaryMessage = 660;
						System.out.println("mntaob 3");
						System.out.println("lost24");
						resultFlags |= 0x10;
						setRuleState(-1);
						return;
					}
					return;
				}
				if (phase == 0) {
					legalPot = false;
					illegalPot = false;
					return;
				}
				return;
			// State 19: any rail-type event or a cue-ball pot loses, an object-ball pot moves to
			// state 20, and ending without a pot loses.
			case 19:
				if (phase == 1) {
					nextShotEvent();
					if (eventBalls == null) {
						System.out.println("lost25");
						resultFlags |= 0x210;
						primaryMessage = 652;
						setRuleState(-1);
						return;
					}
					if ((eventType & 0x78) != 0) {
						resultFlags |= 0x200;
						primaryMessage = 659;
						System.out.println("lost26");
						resultFlags |= 0x10;
						setRuleState(-1);
						return;
					}
					if (eventType == 2) {
						if (eventBall == 0) {
							System.out.println("lost27");
							resultFlags |= 0x10;
							setRuleState(-1);
							return;
						}
						setRuleState(20);
						return;
					}
					if (eventType == 128 && eventBall == 0) {
						System.out.println("lost28");
						resultFlags |= 0x210;
						primaryMessage = 649;
						System.out.println("cboot 4");
						setRuleState(-1);
						return;
					}
					return;
				}
				if (phase == 0) {
					resultFlags = 0;
					resultFlags |= 0x2000;
					return;
				}
				return;
			case 20:
				if (phase == 1) {
					nextShotEvent();
					if (eventBalls == null) {
						// The shot wins only if balls 2, 3, 4, 6, 9, 10 and 11 are all down;
						// otherwise it ends with neither the win bit nor the loss bit.
						if (balls[2].pocketed && balls[3].pocketed && balls[4].pocketed && balls[6].pocketed
								&& balls[9].pocketed && balls[10].pocketed && balls[11].pocketed) {
							System.out.println("win 4");
							resultFlags |= 8;
						}
						setRuleState(-1);
						return;
					}
					if ((eventType & 0x78) != 0) {
						System.out.println("lost29");
						resultFlags |= 0x210;
						primaryMessage = 659;
						setRuleState(-1);
						return;
					}
					if (eventType == 2 && eventBall == 0) {
						System.out.println("lost30");
						resultFlags |= 0x10;
						setRuleState(-1);
						return;
					}
					return;
				}
				return;
			// State 21 is the tutorial; tutorialStep decides which events end it with the loss bit
			// 0x10.
			case 21:
				if (phase == 1) {
					nextShotEvent();
					if (eventBalls == null) {
						// Ball 3 must be pocketed in every step, and ball 9 as well in step 1.
						if (balls[3].pocketed && (tutorialStep != 1 || balls[9].pocketed)) {
							System.out.println("won tut1");
							resultFlags |= 8;
						} else {
							System.out.println("lost 13 (tutorial)");
							resultFlags |= 0x10;
						}
						setRuleState(-1);
						return;
					}
					if (tutorialStep != 2 && eventType == 256) {
						System.out.println("lost14 (tutorial)");
						resultFlags |= 0x10;
						setRuleState(-1);
						return;
					}
					// Until the first contact is recorded, step 1 accepts only eventBall 1 or 3,
					// other steps except 2 accept only 3, and step 2 checks nothing.
					if ((tutorialStep == 1 && eventBall != 1 || tutorialStep != 2 && tutorialStep != 1) && eventType == 1
							&& eventBall != 3 && !firstContact) {
						System.out.println("lost15 (tutorial)");
						resultFlags |= 0x10;
						setRuleState(-1);
						return;
					}
					// In step 2, every event that arrives while foulCommitted is false ends the
					// tutorial as lost.
					if (tutorialStep == 2 && !foulCommitted) {
						foulCommitted = false;
						System.out.println("lost16 (tutorial)");
						resultFlags |= 0x10;
						setRuleState(-1);
						return;
					}
					if (eventType == 2 && eventBall == 0) {
						System.out.println("lost17 (tutorial)");
						resultFlags |= 0x10;
						setRuleState(-1);
						return;
					}
					if (eventType == 128 && eventBall == 0) {
						System.out.println("lost18 (tutorial)");
						resultFlags |= 0x10;
						setRuleState(-1);
						return;
					}
					if (eventType == 1) {
						firstContact = true;
					}
					return;
				}
				if (phase == 0) {
					firstHitFlag = false;
					firstContact = false;
					resultFlags = 0;
					resultFlags |= 0x2000;
					return;
				}
				return;
			// State 22 compares shots by counting events on the cue ball that carry 0x78 bits.
			// With 1 to 3 events the result depends on compareScores; with 0 or 4 and more the
			// 0x60a result and its messages are used.
			case 22:
				if (phase == 1) {
					nextShotEvent();
					if (eventBalls == null) {
						if (pottedCount >= 1 && pottedCount < 4) {
							if (compareScores) {
								// 0x800 is cleared before the verdict. The higher cueBall.value
								// gives 0x60a and the lower gives 0x608, which differ only in bit
								// 2; a tie sets 0xe22, which sets 0x800 again.
								resultFlags &= ~0x800;
								if (cueBall.value > objectBall.value) {
									System.out.println("win 9");
									resultFlags |= 0x60a;
									// The message depends on whether the avatar of the side named
									// by the index equals 10.
									if (playerAvatars[opponentIndex] == 10) {
										primaryMessage = 525;
										System.out.println("trickmaster win lag");
									} else {
										primaryMessage = 524;
									}
									secondaryMessage = 529;
								} else if (cueBall.value < objectBall.value) {
									System.out.println("win 6");
									resultFlags |= 0x608;
									if (playerAvatars[playerIndex] == 10) {
										primaryMessage = 525;
										System.out.println("trickmaster win lag");
									} else {
										primaryMessage = 524;
									}
									primaryMessage = 524;
									secondaryMessage = 529;
								} else {
									resultFlags |= 0xe22;
									primaryMessage = 526;
									secondaryMessage = 530;
								}
							} else {
								// Without a score comparison, only 0x802 is recorded.
								resultFlags |= 0x802;
							}
							setRuleState(-1);
							return;
						}
						System.out.println("win 5");
						resultFlags |= 0x60a;
						primaryMessage = 527;
						secondaryMessage = 531;
						resultFlags &= ~0x800;
						setRuleState(-1);
						return;
					}
					if ((eventType & 0x78) != 0 && eventBall == 0) {
						pottedCount++;
					}
					return;
				}
				if (phase == 0) {
					pottedCount = 0;
					resultFlags |= 0x2000;
					return;
				}
				return;
			// State 23 is gameType 2 before the first contact. Any two-ball event leaves it, so
			// reaching the end here means nothing was hit.
			case 23:
				if (phase == 1) {
					nextShotEvent();
					if (breakDone) {
						if (eventBalls == null) {
							if (!specialShot) {
								resultFlags |= 0x4200;
								primaryMessage = 177;
							}
							resultFlags |= 2;
							setRuleState(-1);
							return;
						}
						if (eventType == 2 && eventBall == 0) {
							resultFlags |= 0x40;
							setRuleState(25);
							return;
						}
						if (eventType == 128 && eventBall == 0) {
							primaryMessage = 174;
							resultFlags |= 0x200;
							setRuleState(25);
							return;
						}
					} else {
						if (eventBalls == null) {
							resultFlags |= 0xc202;
							primaryMessage = 177;
							setRuleState(-1);
							return;
						}
						// On the break, a cue-ball pot or event 128 before any contact ends the
						// shot at once with 0x242.
						if (eventBall == 0 && (eventType == 2 || eventType == 128)) {
							primaryMessage = 175;
							resultFlags |= 0x242;
							setRuleState(-1);
							return;
						}
					}
					// A first hit on a ball other than targetBall goes to state 25, unless
					// specialShot is set; otherwise the shot continues in state 24.
					if (eventType == 1) {
						firstHitBall = eventBall == 0 ? eventOtherBall : eventBall;
						if (!specialShot && firstHitBall != targetBall) {
							setRuleState(25);
							return;
						}
						setRuleState(24);
						return;
					}
					// With specialShot, the 9 can count even before any contact.
					if (eventType == 2 && eventBall == 9 && specialShot) {
						calledBallMask |= 1 << eventBall;
						specialBallPotted = true;
					}
					return;
				}
				if (phase == 0) {
					calledBallMask = 0;
					return;
				}
				return;
			// State 24 follows a legal first hit. Phase 0 assumes a foul (0x4202), and a later
			// rail event or pot removes 0x4600.
			case 24:
				if (phase == 1) {
					nextShotEvent();
					if (eventBalls == null) {
						if (calledBallMask == 0) {
							// On the break this counts set bits 0 to 16. For example, railHitMask
							// 0b1011 gives 3, which is below 4, so the break is a foul.
							if (!breakDone) {
								// number of balls that touched a rail
								int railCount = 0;
								for (int bit = 0; bit <= 16; bit++) {
									railCount += railHitMask >> bit & 1;
								}
								if (railCount < 4) {
									resultFlags |= 0x4202;
									primaryMessage = 177;
									setRuleState(-1);
									return;
								}
								resultFlags &= ~0x4600;
								resultFlags |= 2;
								setRuleState(-1);
								return;
							}
							if (railHitMask == 0 && !specialShot) {
								resultFlags |= 0x4200;
								primaryMessage = 177;
							} else {
								resultFlags &= ~0x4600;
							}
							resultFlags |= 2;
							setRuleState(-1);
							return;
						}
						// Potting the 9 wins and removes bit 2, unless specialShot is set, in
						// which case only specialBallPotted is set.
						if ((calledBallMask >> 9 & 1) != 0) {
							if (!specialShot) {
								System.out.println("win 7");
								resultFlags |= 8;
								resultFlags &= ~2;
							} else {
								specialBallPotted = true;
							}
						} else {
							// Potting the target adds 0x20000. The mask is cleared, and bit 2 is
							// removed unless specialShot is set.
							if ((calledBallMask >> targetBall & 1) != 0) {
								resultFlags |= 0x20000;
							}
							calledBallMask = 0;
							if (!specialShot) {
								resultFlags &= ~2;
							}
						}
						resultFlags &= ~0x4600;
						setRuleState(-1);
						return;
					}
					if (eventType == 2 && eventBall == 0) {
						resultFlags |= 0x40;
						setRuleState(25);
						return;
					}
					if (eventType == 2 && eventBall != 0) {
						calledBallMask |= 1 << eventBall;
						return;
					}
					// A rail contact satisfies the rule as well, so the preset foul bits are
					// removed.
					if ((eventType & 0x78) != 0) {
						railHitMask |= 1 << eventBall;
						resultFlags &= ~0x4600;
					}
					return;
				}
				if (phase == 0) {
					railHitMask = 0;
					primaryMessage = 177;
					resultFlags |= 0x4202;
					return;
				}
				return;
			// State 25 follows a wrong first hit or a cue-ball pot. Phase 0 marks 0x4000, and the
			// shot always ends with bit 2.
			case 25:
				if (phase == 1) {
					nextShotEvent();
					if (eventBalls == null) {
						if (calledBallMask == 0) {
							int railCount = 0;
							int bit = 0;
							resultFlags |= 2;
						} else if ((calledBallMask >> 9 & 1) != 0) {
							specialBallPotted = true;
							resultFlags |= 2;
							resultFlags &= ~0x400;
						} else {
							// Potting the target, or any pot before breakDone, adds 0x20000.
							if ((calledBallMask >> targetBall & 1) != 0 || !breakDone) {
								resultFlags |= 0x20000;
							}
							calledBallMask = 0;
							resultFlags |= 2;
						}
						setRuleState(-1);
						return;
					}
					if (eventType == 2 && eventBall != 0) {
						calledBallMask |= 1 << eventBall;
					}
					return;
				}
				if (phase == 0) {
					resultFlags |= 0x4000;
					return;
				}
				return;
			// Negative or unlisted states do nothing, so calls made after setRuleState(-1) have no
			// effect here.
			default:
				return;
		}
	}
}
