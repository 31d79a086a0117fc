/*
 * Runs the game as a numbered state machine driven by one update call per tick. Each tick reads
 * GameData.currentState, consumes keys from the canvas, changes GameData and the GameModel, and
 * names the next state through requestState. The onStateEntered and onStateLeft hooks load and
 * free images and reset cursors and scroll timers around each switch. In state 5 (the race),
 * updateRaceMode maps keys to model calls and then advances the model by the capped frame time.
 * Music follows the canvas's visibility through updateMusic, and onPause and onAppPaused turn a
 * running race into pause mode 4.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Display;

/**
 * GameController -- main game state machine.
 * Manages all UI states, input handling, state transitions, and sound.
 */
public class GameController {
    /**
     * Gates the hold-key unlock and relock branch of the main menu (state 4).
     */
    private static boolean cheatMode = false;

    private GameModel model;
    public MainCanvas canvas;
    private boolean exitRequested;
    private long startTime;
    /**
     * Zero means no hold is in progress. It is set on the first tick that key 5 or 6 is seen down,
     * and reset to zero when neither is held.
     */
    private long holdStartTime;
    private int frameCount;
    /**
     * Timestamp of the previous update, used to measure elapsed time. resetTickTimer moves it
     * forward.
     */
    private long lastTickTime;
    /**
     * State that state 15 returns to on key 7 or 4. It is set to 9 from the options row, and to 5
     * when a paused race is left.
     */
    private int resumeState;
    /**
     * State that the options screen (9) returns to on key 7. It is 4 when opened from the main
     * menu and 5 when a paused race is left.
     */
    private int subMenuState;
    /**
     * model.mode from the previous race tick, so modes 2 and 3 can drop a key-4 press carried over
     * from the mode before.
     */
    private int lastRaceMode;
    /**
     * Handle returned by SoundManager.loadMusic in state 0, used by every later play and stop
     * call.
     */
    private int musicId;
    private boolean musicPlaying;
    private boolean selectPending;

    /**
     * GameData is loaded before the model is built and initialised. The canvas gets the model
     * before display.setCurrent shows it. startTime and lastTickTime share one clock reading, so
     * the first elapsed time is measured from construction.
     */
    public GameController(Display display) {
        GameData.load();
        model = new GameModel();
        model.init();
        canvas = new MainCanvas();
        canvas.setModel(model);
        startTime = System.currentTimeMillis();
        frameCount = 0;
        lastTickTime = startTime;
        display.setCurrent(canvas);
        exitRequested = false;
    }

    // Requests a switch to the given state.
    public void requestState(int state) {
        // Only the target is recorded here; the switch itself, with its onStateLeft and
        // onStateEntered hooks, happens in the Midtown loop when it reads GameData.nextState, so code after this
        // call in the same tick still runs under the old state.
        GameData.nextState = state;
        selectPending = false;
    }

    public boolean isExitRequested() {
        return exitRequested;
    }

    /**
     * Runs with GameData.currentState already set to the state being entered, and prepares that
     * state's resources and cursors.
     */
    public void onStateEntered() {
        switch (GameData.currentState) {
            case 4:
                GameData.menuIndex = 0;
                canvas.resetKeys();
                break;

            case 5:
                // Mode 0 marks a race not yet set up. A race left from pause keeps mode 4 and its
                // loaded resources, so coming back from options or state 15 skips this reload and
                // timer reset.
                stopMusic();
                if (model.mode == 0) {
                    canvas.viewport.loadTiles();
                    ImageCache.releaseImages();
                    model.player.release();
                    System.gc();
                    model.modeStartTime = System.currentTimeMillis();
                    model.resetTimers();
                }
                break;

            case 3:
                // Empties the image cache and preloads ids 54 to 58 for this screen. Resetting
                // tickCount restarts the screen's tick-based timing.
                ImageCache.clearCache();
                ImageCache.loadImage(54);
                ImageCache.loadImage(55);
                ImageCache.loadImage(56);
                ImageCache.loadImage(57);
                ImageCache.loadImage(58);
                GameData.tickCount = 0;
                break;

            case 6:
                // raceStep 0 starts the loading sequence that update's state 6 steps through up to
                // 4.
                model.raceStep = 0;
                ImageCache.loadImages();
                stopMusic();
                break;

            case 7:
                // Restores the cursor from model.cursor, clamped into the current race table. For
                // example, a cursor of 7 with a table of length 5 gives menuIndex 4.
                GameData.menuIndex = model.cursor;
                if (GameData.menuIndex < 0) {
                    GameData.menuIndex = 0;
                } else if (GameData.menuIndex >= GameData.raceTables[model.raceIndex].length) {
                    GameData.menuIndex = GameData.raceTables[model.raceIndex].length - 1;
                }
                // The detail index is loaded here as well as on each cursor move in update, so the
                // first race in the list has data before any key is pressed.
                GameData.detailIndex = loadRaceData(GameData.raceTables[model.raceIndex][GameData.menuIndex]);
                model.mode = 0;
                canvas.resetKeys();
                break;

            case 8:
                GameData.menuIndex = 0;
                break;

            case 9:
                GameData.menuIndex = 0;
                break;

            case 10:
                // Records the credits start time; update leaves state 10 once the seconds since
                // then exceed the credit line count.
                canvas.scrollStartTime = System.currentTimeMillis();
                canvas.loadCredits();
                break;

            case 15:
                // Restarts the state-15 scroll from the top, with no scroll yet started by a key.
                canvas.menuStartTime = System.currentTimeMillis();
                canvas.menuScrollStarted = false;
                canvas.menuScrollOffset = 0;
                break;

            case 16:
                canvas.listScrollBase = System.currentTimeMillis();
                canvas.listScrollStarted = false;
                canvas.listScrollOffset = 0;
                break;

            case 19:
                GameData.tickCount = 0;
                break;

            default:
                break;
        }
    }

    /**
     * Runs with GameData.currentState still equal to the state being left, so it frees what that
     * state loaded.
     */
    public void onStateLeft() {
        switch (GameData.currentState) {
            case 2:
                for (int i = 0; i < GameData.splashImageIds.length; i++) {
                    ImageCache.freeImage(GameData.splashImageIds[i]);
                }
                break;

            case 3:
                ImageCache.freeImage(3);
                break;

            case 5:
                // A race left from pause (mode 4) keeps its images and view, and options or state
                // 15 are pointed back at the race. Any other exit unloads them.
                if (model.mode == 4) {
                    subMenuState = 5;
                    resumeState = 5;
                } else {
                    ImageCache.unloadImages();
                    canvas.releaseView();
                }
                break;

            case 10:
                canvas.clearCredits();
                break;

            default:
                break;
        }
    }

    /**
     * Stops the music while the canvas is hidden, and starts it looping (count -1) once it is
     * shown again. musicPlaying keeps playMusic from being called again on every tick.
     */
    private void updateMusic() {
        if (!canvas.isShown()) {
            SoundManager.stopMusic(musicId);
            musicPlaying = false;
        } else if (!musicPlaying) {
            SoundManager.playMusic(musicId, -1);
            musicPlaying = true;
        }
    }

    public void stopMusic() {
        SoundManager.stopMusic(musicId);
        musicPlaying = false;
    }

    public void resetTickTimer() {
        lastTickTime = System.currentTimeMillis();
    }

    /**
     * Elapsed time is the wall time since the previous tick, capped at 200 ms. For example, a 750
     * ms stall advances the model by only 200 ms.
     */
    public void update() {
        GameData.tickCount++;
        long now = System.currentTimeMillis();
        long elapsed = now - lastTickTime;
        lastTickTime = now;
        frameCount++;
        if (elapsed > 200) elapsed = 200;

        switch (GameData.currentState) {
            case 0:
                // The menu music is loaded once here, on the way out of the first state.
                requestState(1);
                musicId = SoundManager.loadMusic("/MidtownMenu.mid");
                break;

            case 1:
                // The screen moves on when key 4 is pressed or when 2000 ms have passed since
                // GameData.stateStartTime.
                if (canvas.consumeKey(4)
                        || System.currentTimeMillis() - GameData.stateStartTime > 2000) {
                    requestState(2);
                }
                break;

            case 2:
                // Each splash image is shown for 2000 ms, so frame counts shown images; with three
                // splash image ids the state moves on once frame reaches 4, that is after 8000 ms.
                int frame = (int) ((System.currentTimeMillis() - GameData.stateStartTime) / 2000);
                if (canvas.consumeKey(4)) {
                    // Moving the start time back by 2000 ms raises frame by one, so a key press
                    // skips the current image.
                    GameData.stateStartTime -= 2000;
                } else if (frame > GameData.splashImageIds.length) {
                    requestState(3);
                }
                break;

            case 3:
                updateMusic();
                // anyKeyPressed is cleared at the end of every update, so it only reports a press
                // since the previous tick.
                if (canvas.anyKeyPressed) {
                    requestState(4);
                }
                break;

            case 4:
                updateMusic();
                if (canvas.consumeKey(0)) {
                    // The main menu has six rows, 0 to 5, and wraps. For example, up from row 0
                    // goes to row 5.
                    GameData.menuIndex--;
                    if (GameData.menuIndex < 0) {
                        GameData.menuIndex = 5;
                    }
                }
                if (canvas.consumeKey(1)) {
                    GameData.menuIndex++;
                    if (GameData.menuIndex > 5) {
                        GameData.menuIndex = 0;
                    }
                }
                if (canvas.consumeKey(4)) {
                    switch (GameData.menuIndex) {
                        case 0:
                            // Rows 0, 1 and 2 open the race list for race tables 1, 3 and 2.
                            model.raceIndex = 1;
                            requestState(7);
                            break;
                        case 1:
                            model.raceIndex = 3;
                            requestState(7);
                            break;
                        case 2:
                            model.raceIndex = 2;
                            requestState(7);
                            break;
                        case 3:
                            requestState(11);
                            break;
                        case 4: // Options
                            subMenuState = 4;
                            requestState(9);
                            break;
                        case 5: // Credits
                            requestState(10);
                            break;
                        default:
                            break;
                    }
                }
                // Key 7 opens state 18, where key 4 sets exitRequested and key 7 returns here.
                if (canvas.consumeKey(7)) {
                    requestState(18);
                }
                if (cheatMode) {
                    // holding the key for more than five seconds unlocks or relocks everything
                    if (canvas.isKeyDown(5)) {
                        if (holdStartTime > 0) {
                            if (System.currentTimeMillis() - holdStartTime > 5000) {
                                // While key 5 stays held past 5000 ms, every entry of unlocked is
                                // set to 1 and every locked flag is cleared, and this repeats each
                                // tick until release.
                                for (int i = 0; i < GameData.unlocked.length; i++) {
                                    for (int j = 0; j < GameData.unlocked[i].length; j++) {
                                        GameData.unlocked[i][j] = 1;
                                    }
                                }
                                for (int i = 0; i < GameData.locked.length; i++) {
                                    GameData.locked[i] = false;
                                }
                            }
                        } else {
                            holdStartTime = System.currentTimeMillis();
                        }
                    } else if (canvas.isKeyDown(6)) {
                        if (holdStartTime > 0) {
                            if (System.currentTimeMillis() - holdStartTime > 5000) {
                                // Key 6 held past 5000 ms zeroes every unlocked entry, then sets
                                // the first two entries of rows 0 and 3 back to 1. It locks every
                                // slot but slot 0, which keeps its current flag.
                                for (int i = 0; i < GameData.unlocked.length; i++) {
                                    for (int j = 0; j < GameData.unlocked[i].length; j++) {
                                        GameData.unlocked[i][j] = 0;
                                    }
                                }
                                for (int i = 0; i < 2; i++) {
                                    GameData.unlocked[0][i] = 1;
                                    GameData.unlocked[3][i] = 1;
                                }
                                for (int i = 1; i < GameData.locked.length; i++) {
                                    GameData.locked[i] = true;
                                }
                            }
                        } else {
                            holdStartTime = System.currentTimeMillis();
                        }
                    } else {
                        // Releasing both keys resets the timer, so the 5000 ms hold must be
                        // unbroken.
                        holdStartTime = 0L;
                    }
                }
                break;

            case 5:
                updateRaceMode(elapsed);
                break;

            case 6:
                // Each tick calls model.advance with the selected race's byte until raceStep
                // reaches 4. The view is reset at step 1 and updated at step 4, and key 4 is
                // consumed so a press during loading isn't read later. The tick after step 4 moves
                // to state 19.
                if (model.raceStep == 1) {
                    canvas.resetView();
                }
                if (model.raceStep < 4) {
                    byte race = GameData.raceTables[model.raceIndex][GameData.selectedRace];
                    model.advance(race);
                    if (model.raceStep == 4) {
                        canvas.updateView();
                    }
                    canvas.consumeKey(4);
                } else if (model.raceStep == 4) {
                    requestState(19);
                }
                break;

            case 7:
                updateMusic();
                boolean switched = false;
                // Only tables 0 and 1 switch between each other, with keys 3 and 2. Tables 2 and 3
                // have no partner.
                if (model.raceIndex == 1) {
                    if (canvas.consumeKey(3)) {
                        model.raceIndex = 0;
                        GameData.menuIndex = 0;
                        switched = true;
                    }
                } else if (model.raceIndex == 0
                        && canvas.consumeKey(2)) {
                    model.raceIndex = 1;
                    GameData.menuIndex = 0;
                    switched = true;
                }
                // Clamped after a possible table switch, since the new table may be shorter than
                // the old index.
                if (GameData.menuIndex < 0) {
                    GameData.menuIndex = 0;
                } else if (GameData.menuIndex >= GameData.raceTables[model.raceIndex].length) {
                    GameData.menuIndex = GameData.raceTables[model.raceIndex].length - 1;
                }
                // The cursor moves by one and stops at either end of the table, with no wrap.
                // switched is set on a move so that race's detail index is loaded.
                if (canvas.consumeKey(0) && GameData.menuIndex > 0) {
                    GameData.menuIndex--;
                    switched = true;
                } else if (canvas.consumeKey(1)
                        && GameData.menuIndex < GameData.raceTables[model.raceIndex].length - 1) {
                    GameData.menuIndex++;
                    switched = true;
                }
                if (switched) {
                    GameData.detailIndex = loadRaceData(
                            GameData.raceTables[model.raceIndex][GameData.menuIndex]);
                }
                if (canvas.consumeKey(7)) {
                    requestState(4);
                } else if (canvas.consumeKey(4)
                        && GameData.unlocked[model.raceIndex][GameData.menuIndex] != 0) {
                    GameData.selectedRace = GameData.menuIndex;
                    if (model.raceIndex == 0 || model.raceIndex == 1) {
                        requestState(16);
                    } else {
                        requestState(8);
                    }
                }
                break;

            case 8:
                updateMusic();
                // Slot choice runs over 0 to 3 with keys 2 and 3. A locked slot ignores key 4.
                // Choosing sets the race and slot on the model, then loads the race through state
                // 6.
                if (canvas.consumeKey(2) && GameData.menuIndex > 0) {
                    GameData.menuIndex--;
                } else if (canvas.consumeKey(3) && GameData.menuIndex < 3) {
                    GameData.menuIndex++;
                } else if (canvas.consumeKey(7)) {
                    requestState(7);
                } else if (canvas.consumeKey(4)
                        && !GameData.locked[GameData.menuIndex]) {
                    GameData.selectedSlot = GameData.menuIndex;
                    model.selectRace(model.raceIndex, (byte) GameData.selectedRace);
                    model.setSlot((byte) GameData.selectedSlot);
                    requestState(6);
                }
                break;

            case 9:
                updateMusic();
                switch (GameData.menuIndex) {
                    case 0: // name input
                        // A held digit is appended to the name. Keys 0 and 1 are then consumed so
                        // the same press is not also read below as a cursor move.
                        if (canvas.anyDigitHeld()) {
                            int digit = canvas.consumeDigit();
                            GameData.nameInput.append(digit);
                            canvas.consumeKey(0);
                            canvas.consumeKey(1);
                        }
                        // Moving off the name row commits any pending character before the cursor
                        // changes.
                        if (canvas.isKeyDown(0)
                                || canvas.isKeyDown(1)) {
                            GameData.nameInput.commitPending();
                            // If the text is still empty, the field is rebuilt with
                            // texts[33] as its default, so the name is never left blank.
                            if (GameData.nameInput.getText().length() == 0) {
                                GameData.nameInput = new TextInput(8, GameData.texts[33]);
                            }
                        }
                        break;
                    case 1: // sound toggle
                        if (canvas.consumeKey(2)
                                || canvas.consumeKey(3)) {
                            // Toggles sound on key 2 or 3, and restarts the music straight away
                            // when sound is turned back on.
                            SoundManager.setSoundEnabled(!SoundManager.isSoundEnabled());
                            if (SoundManager.isSoundEnabled()) {
                                SoundManager.playMusic(musicId, -1);
                            }
                        }
                        break;
                    case 2: // vibrate toggle
                        if (canvas.consumeKey(2)
                                || canvas.consumeKey(3)) {
                            GameData.vibrationEnabled = !GameData.vibrationEnabled;
                            if (GameData.vibrationEnabled) {
                                // Calls Midtown.vibrate(100, 1000) when vibration is switched on.
                                Midtown.vibrate(100, 1000);
                            }
                        }
                        break;
                    case 3:
                        if (canvas.consumeKey(4)) {
                            resumeState = 9;
                            requestState(15);
                        }
                        break;
                    default:
                        break;
                }
                // The name field is ticked every frame, whatever row is selected.
                GameData.nameInput.tick();
                // Rows wrap over the length of optionTextIds, so adding an option text extends the
                // menu.
                if (canvas.consumeKey(0)) {
                    GameData.menuIndex--;
                    if (GameData.menuIndex < 0) {
                        GameData.menuIndex = GameData.optionTextIds.length - 1;
                    }
                }
                if (canvas.consumeKey(1)) {
                    GameData.menuIndex++;
                    if (GameData.menuIndex == GameData.optionTextIds.length) {
                        GameData.menuIndex = 0;
                    }
                }
                // Leaving restores the default name if the field is empty, saves all settings, and
                // returns to subMenuState (4 from the main menu, 5 from a paused race).
                if (canvas.consumeKey(7)) {
                    if (GameData.menuIndex == 0
                            && GameData.nameInput.getText().length() == 0) {
                        GameData.nameInput = new TextInput(8, GameData.texts[33]);
                    }
                    GameData.saveData();
                    requestState(subMenuState);
                }
                break;

            case 10:
                updateMusic();
                // Leaves when whole seconds exceed the line count. For example, 20 lines leaves at
                // 21000 ms, since 20999 / 1000 is only 20.
                long scrollElapsed = System.currentTimeMillis() - canvas.scrollStartTime;
                if (scrollElapsed / 1000 > canvas.creditLineCount
                        || canvas.consumeKey(7)) {
                    requestState(4);
                }
                break;

            case 11:
                updateMusic();
                // States 11, 12 and 13 form a chain of pages: key 3 goes forward, key 2 goes back,
                // and key 4 returns to the main menu.
                if (canvas.consumeKey(4)) {
                    requestState(4);
                } else if (canvas.consumeKey(3)) {
                    requestState(12);
                }
                break;

            case 12:
                updateMusic();
                if (canvas.consumeKey(4)) {
                    requestState(4);
                } else if (canvas.consumeKey(3)) {
                    requestState(13);
                } else if (canvas.consumeKey(2)) {
                    requestState(11);
                }
                break;

            case 13:
                updateMusic();
                if (canvas.consumeKey(4)) {
                    requestState(4);
                } else if (canvas.consumeKey(2)) {
                    requestState(12);
                }
                break;

            case 15:
                updateMusic();
                // Returns to resumeState on key 7 or 4. While key 0 or 1 is held, the scroll
                // offset moves 4 units per tick.
                if (canvas.consumeKey(7)
                        || canvas.consumeKey(4)) {
                    requestState(resumeState);
                }
                if (canvas.anyKeyPressed) {
                    canvas.menuScrollStarted = true;
                }
                if (canvas.isKeyDown(0)) {
                    canvas.menuScrollOffset -= 4;
                } else if (canvas.isKeyDown(1)) {
                    canvas.menuScrollOffset += 4;
                }
                break;

            case 16:
                updateMusic();
                // With model.mode 0, key 4 starts the race in slot 1 for table 0 and slot 0
                // otherwise. With any other mode, key 4 just returns to the race list.
                if (model.mode == 0) {
                    if (canvas.consumeKey(7)) {
                        requestState(7);
                    } else if (canvas.consumeKey(4)) {
                        model.selectRace(model.raceIndex, (byte) GameData.selectedRace);
                        model.setSlot(
                                model.raceIndex == 0 ? (byte) 1 : (byte) 0);
                        requestState(6);
                    }
                    if (canvas.anyKeyPressed) {
                        canvas.listScrollStarted = true;
                    }
                    if (canvas.isKeyDown(0)) {
                        canvas.listScrollOffset -= 4;
                    } else if (canvas.isKeyDown(1)) {
                        canvas.listScrollOffset += 4;
                    }
                } else if (canvas.consumeKey(4)) {
                    requestState(7);
                }
                break;

            case 17:
                updateMusic();
                if (canvas.consumeKey(4)) {
                    // Returns to state 16 for tables 0 and 1, and to the race list for tables 2
                    // and 3.
                    requestState(model.raceIndex != 2 && model.raceIndex != 3 ? 16 : 7);
                }
                break;

            case 18:
                if (canvas.consumeKey(4)) {
                    exitRequested = true;
                } else if (canvas.consumeKey(7)) {
                    requestState(4);
                }
                break;

            case 19:
                // Setting mode 0 after requestState still takes effect before entry, because the
                // switch is deferred. onStateEntered therefore sees mode 0 and sets up a fresh
                // race.
                if (canvas.anyKeyPressed) {
                    requestState(5);
                    model.mode = 0;
                }
                break;

            default:
                break;
        }

        canvas.anyKeyPressed = false;
    }

    /**
     * Builds the resource name from the table and a two-digit race number. For example, table 2
     * and race 7 give "/race_2_07.asc". It returns the first value read, minus one, as a byte. Any
     * exception, including a missing resource, leaves the result 0.
     */
    private final int loadRaceData(int race) {
        byte result = 0;
        try {
            String prefix = model.raceIndex == 0
                    ? "/race_0_" : (model.raceIndex == 1 ? "/race_1_" : "/race_" + model.raceIndex + "_");
            String filename = race < 10 ? prefix + "0" + race : prefix + race;
            DataInputStream stream = new DataInputStream(
                    getClass().getResourceAsStream(filename + ".asc"));
            result = (byte) (GameModel.readRaceValue(stream) - 1);
            stream.close();
        } catch (Exception e) {
            // ignore
        }
        return result;
    }

    /**
     * Modes 1 and 4 break out to the shared driving keys below. Modes 2 and 3 handle their own
     * keys and return early. Any other mode only advances the model.
     */
    private final void updateRaceMode(long elapsed) {
        switch (model.mode) {
            case 1: // NORMAL
                break;
            case 2:
                // On the first tick of mode 2, a key-4 press left over from racing is dropped so
                // it cannot confirm at once.
                if (lastRaceMode != 2) {
                    canvas.consumeKey(4);
                }
                if (canvas.isKeyDown(2)) {
                    model.steerLeft();
                }
                if (canvas.isKeyDown(3)) {
                    model.steerRight();
                }
                if (canvas.consumeKey(4)) {
                    // Marks the current entry 2 and asks GameData.unlockNext for a message. The
                    // cursor then moves to the first of the first four entries still at 1. For
                    // example, entries 2,2,1,0 give cursor 2. If none is at 1, the cursor steps up
                    // by one.
                    GameData.unlocked[model.raceIndex][model.cursor] = 2;
                    int message = GameData.unlockNext(model.raceIndex, model.cursor);
                    int prev = 0;
                    for (prev = 0; prev < 4; prev++) {
                        if (GameData.unlocked[model.raceIndex][prev] == 1) {
                            model.cursor = (byte) prev;
                            break;
                        }
                    }
                    if (prev == 4) {
                        model.cursor++;
                    }
                    // An unlock message sends the player to screen 17 with that message shown;
                    // otherwise play goes to the story's next briefing or back to the race list.
                    if (message != -1) {
                        requestState(17);
                        // The message index is set after requestState, which still works because
                        // the switch happens later.
                        canvas.messageIndex = message;
                    } else {
                        requestState(model.isStoryRace()
                                ? 16 : 7);
                    }
                    GameData.saveData();
                }
                lastRaceMode = model.mode;
                model.updateModel((int) elapsed);
                return;
            case 3:
                if (lastRaceMode != 3) {
                    canvas.consumeKey(4);
                }
                if (canvas.isKeyDown(2)) {
                    model.steerLeft();
                }
                if (canvas.isKeyDown(3)) {
                    model.steerRight();
                }
                // Outside story races, key 7 restarts through state 6 in the player's current
                // slot. Key 4 leaves to the next briefing or the race list.
                if (!model.isStoryRace() && canvas.consumeKey(7)) {
                    model.setSlot((byte) model.player.slot);
                    requestState(6);
                    lastRaceMode = model.mode;
                    model.updateModel((int) elapsed);
                    return;
                }
                if (canvas.consumeKey(4)) {
                    if (model.isStoryRace()) {
                        requestState(16);
                    } else {
                        requestState(7);
                    }
                }
                lastRaceMode = model.mode;
                model.updateModel((int) elapsed);
                return;
            case 4: // PAUSE
                // The pause menu has five rows, 0 to 4, and wraps at both ends.
                if (canvas.consumeKey(1)) {
                    GameData.menuIndex++;
                    if (GameData.menuIndex > 4) {
                        GameData.menuIndex = 0;
                    }
                } else if (canvas.consumeKey(0)) {
                    GameData.menuIndex--;
                    if (GameData.menuIndex < 0) {
                        GameData.menuIndex = 4;
                    }
                } else if (canvas.consumeKey(4)) {
                    switch (GameData.menuIndex) {
                        case 0: // resume
                            model.mode = 1;
                            break;
                        case 1:
                            // Restarts the race by reloading it through state 6 in the same slot.
                            model.setSlot((byte) model.player.slot);
                            requestState(6);
                            break;
                        case 2: // options submenu
                            // onStateLeft sees mode 4 and sets the options screen to return to the
                            // race.
                            requestState(9);
                            break;
                        case 3:
                            requestState(15);
                            break;
                        case 4: // quit to main menu
                            // Mode 1 is set before leaving so onStateLeft frees the race images
                            // instead of keeping them for a return.
                            model.mode = 1;
                            requestState(4);
                            break;
                        default:
                            break;
                    }
                }
                break;
            default:
                lastRaceMode = model.mode;
                model.updateModel((int) elapsed);
                return;
        }

        // default key handling in normal/pause mode
        if (canvas.isKeyDown(0)) {
            model.accelerate();
        }
        if (canvas.isKeyDown(1)) {
            model.brake();
        }
        // Key 4 also accelerates, alongside key 0.
        if (canvas.isKeyDown(4)) {
            model.accelerate();
        }
        if (canvas.consumeKey(5)
                || canvas.consumeKey(7)) {
            // Keys 5 or 7 open the pause menu on its first row.
            model.mode = 4;
            GameData.menuIndex = 0;
        }
        if (canvas.consumeKey(6)) {
            // Key 6 flips the minimap flag shared with TileMapRenderer.
            TileMapRenderer.showMinimap = !TileMapRenderer.showMinimap;
        }
        if (canvas.isKeyDown(2)) {
            model.steerLeft();
        }
        if (canvas.isKeyDown(3)) {
            model.steerRight();
        }
        if (canvas.isDigitHeld('0')) {
            // Holding digit '0' applies the player's handbrake for this tick.
            model.player.holdHandbrake();
        }
        // The mode is recorded before the model update, so next tick's comparison sees any mode
        // change made by updateModel.
        lastRaceMode = model.mode;
        model.updateModel((int) elapsed);
    }

    /**
     * Stops the music and pauses a running race (mode 1). Other race modes are left as they are.
     */
    public void onPause() {
        stopMusic();
        if (GameData.currentState == 5
                && model.mode == 1) {
            model.mode = 4;
        }
    }

    /**
     * Does the same pause as onPause but leaves the music alone.
     */
    public void onAppPaused() {
        if (GameData.currentState == 5
                && model.mode == 1) {
            model.mode = 4;
        }
    }

    /**
     * Resetting the tick timer keeps time spent hidden from being counted as one long frame, and
     * clearing keys drops presses made while hidden.
     */
    public void onShow() {
        resetTickTimer();
        canvas.resetKeys();
    }
}
