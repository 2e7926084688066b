/*
 * Runs a menu-driven set of three coin games (PrizeGrab, BalloonDarts, HighStriker) and a prize
 * shelf as one integer state machine. handleKey, update and draw dispatch on state, while setState
 * and openPanel only queue a change that applyPendingState carries out at the start of the next
 * update. A switch made with progress passes through loading state 3, where update adds 5 to
 * status[1] per frame and the builders shown here create their stages once progress passes their
 * thresholds, guarded by null checks or flags. Menus and popups live in one 27-entry Panel array
 * indexed by panel id, and panel 19 is a message overlay that takes keys and updates ahead of the
 * running state. A finished round feeds reward, which adds coins, may record an item in
 * collectedBits through collectPrize, and goes through the save step to the reward popup; balance,
 * tier, tip bits and item bits persist in record "sg", sound and language in record "s".
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every field is static, so the instance overrides (handleKey, handleEvent, update, draw, newPanel
 * and the score-table methods) act on the same shared state; the static helpers reach the instance
 * through GameMidlet.instance() for frame time, new panels and the quit flag.
 */
public class DCCarnival extends GameMidlet
{

    /**
     * -1 means no switch is queued; applyPendingState returns at once for -1 and sets it back to
     * -1 after each completed switch.
     */
    private static int pendingState = 0;
    /**
     * Screen ids used below: 0 menu panels, 1 first timed screen (drawIntro), 2 second timed
     * screen (drawLoading), 3 loading, 5, 6 and 11 the three games, 7 credits, 8 high scores, 9
     * more games, 10 save step, 12 game-select panel 21, 13 reward popup, 14 prize shelf, 15 link
     * prompt, 16 first asset load, 17 out-of-coins popups.
     */
    private static int state;
    /**
     * Game state that pause panel 5 goes back to through targets 106 and 113, and that update's
     * rebuild restores when panel 4 or 5 was up.
     */
    private static int returnState;
    /**
     * State at the moment of event 0, read by event 1 to decide whether to bring the overlay back.
     */
    private static int previousState;
    /**
     * Set by event 4; the next update rebuilds images and panels in one call and clears it, and
     * until then handleKey, handleEvent and draw do nothing.
     */
    private static boolean reloading;
    /**
     * Set when updateIntro ends; before that, event 4 is ignored.
     */
    private static boolean introFinished;
    /**
     * Indexed by panel id 0–26; entries stay null until a create method builds them, and
     * clearPanels drops them.
     */
    private static Panel panels[];
    /**
     * For each panel id, the panel id that button 5 leads to from that panel in handleMenu.
     */
    private static int panelTargets[];
    /**
     * Panel queued by openPanel; advancePanel shows it once state is 0 and resets this to -1.
     */
    private static int nextPanel;
    /**
     * Panel that receives keys, updates and draws in states 0, 12, 13 and 17.
     */
    private static int activePanel;
    /**
     * Set by menu target 113 so applyPendingState skips the game's start call; cleared after the
     * switch.
     */
    public static boolean resumingGame;
    /**
     * While true, panel 19 receives keys and updates in place of the current state, and draw puts
     * it on top.
     */
    public static boolean overlayShown;
    /**
     * Remembers overlayShown across event 0 so that event 1 or resume targets 106 and 113 can
     * restore it.
     */
    public static boolean overlayWasShown;
    /**
     * Entry 0 is drawn by drawIntro in state 1 and entry 1 by drawLoading in state 2; updateIntro
     * sets both to null.
     */
    private static Image images[];
    /**
     * backgroundLayer, groundTile and foreground make up the progress screen in drawProgress.
     */
    private static Sprite backgroundLayer;
    private static Sprite groundTile;
    private static Sprite foreground;
    /**
     * Drawn over images[1] by drawLoading; rebuilt after a language choice.
     */
    private static Sprite mascot;
    /**
     * Screen-sized image, created in loadAssets and again on each rebuild so it matches the
     * current screen size.
     */
    public static Image offscreenImage;
    /**
     * Picture row that showTip puts above each tip text.
     */
    private static Sprite panelBorder;
    /**
     * Set and cleared per key in handleKey; applyPendingState and the timed screens reset it to 0.
     */
    public static int heldKeys;
    /**
     * highScores and linkPrompt come from MainCanvas in loadAssets and serve states 8 and 15.
     */
    private static HighScores highScores;
    private static LinkPrompt linkPrompt;
    /**
     * When true, the end of the link prompt leads to sound panel 1 instead of main menu panel 2.
     */
    private static boolean pendingChoice;
    /**
     * Milliseconds summed from frameTime by the two timed screens; each ends at 3000.
     */
    private static int timer;
    /**
     * How the code uses status: [1] is loading progress 0–100; [3] and [7] are set when records "s"
     * and "sg" need writing; [4]–[6] hold the target, panel and reinit flag stored by goToPanel;
     * [2] is set once an "s" record or MainCanvas.feature(7) exists.
     */
    public static int status[] = new int[8];
    /**
     * Indexed by the bit number passed to showTip, so valid tips are 0–16, each with its own bit
     * in openedMask.
     */
    private static final int tipTexts[] = {
        58, 60, 61, 62, 63, 64, 65, 66, 67, 68, 
        69, 70, 71, 72, 73, 59, 76
    };
    /**
     * The row is the item group 0–3 and the column the slot 0–6, the same pair collectPrize stores
     * in prizeGroup and prizeSlot. For example, group 2, slot 4 gives text 118.
     */
    private static final int itemIds[][] = {
        {
            99, 94, 98, 95, 96, 97, 93
        }, {
            100, 101, 102, 103, 104, 105, 106
        }, {
            114, 115, 116, 117, 118, 119, 120
        }, {
            107, 108, 109, 110, 111, 112, 113
        }
    };
    /**
     * One bit per tip index passed to showTip; written to and read from record "sg" and cleared by
     * the reset on panel 20.
     */
    private static int openedMask;
    /**
     * Coins; starts at 25 from loadGame and after resets, rises through reward and the command
     * keys, and spend keeps it at 0 or above.
     */
    public static int balance;
    /**
     * Game state (5, 6 or 11) of the round that ended last; draw shows that game under the popups,
     * and popup result 2 returns to it.
     */
    private static int rewardGame;
    /**
     * Set to 2 when the tier rises; update turns it into message 87 and then, once that overlay
     * has closed, message 88, but only while a game state is running.
     */
    private static int pendingAlerts;
    public static int b_7[];
    /**
     * Rows from MainCanvas.languages(); column 0 labels panel 0's rows and column 1 goes to
     * showLabel.
     */
    private static String languageNames[][];
    /**
     * Chooses what confirming panel 26 does: true goes to main menu panel 2, false to game select
     * state 12.
     */
    private static boolean leaveToMenu;
    private static boolean pendingDelay;
    /**
     * Built by createHudSprites; holds the digit strip, per-game bars and pieces used by
     * drawBalance, spend and animateCoins.
     */
    public static Sprite hudSprites[];
    /**
     * Shared by pickRandomItem and collectPrize; each step replaces it with (seed + 1) times a
     * fixed multiplier, wrapping in 32 bits.
     */
    public static int randomSeed;
    /**
     * Keeps the last eight keys pressed, one per four-bit nibble; older keys shift out of the top.
     */
    private static int cheatBuffer;
    /**
     * Once true it stays set; submitScore and saveGame then return without doing anything, and key
     * '0' arms a command.
     */
    private static boolean cheatUnlocked;
    /**
     * Set by key '0' after the unlock; the next press (action 0) is consumed as a command and
     * clears it. While set, showTip shows tips even if already seen.
     */
    private static boolean cheatArmed;
    /**
     * 0 to 3; raised by applyPendingState at balances of 100, 250 and 500, and it caps the item
     * group pickRandomItem can choose.
     */
    public static int tier;
    /**
     * First bit of each group's seven item bits in collectedBits: bits 6–12, 13–19, 20–26 and
     * 27–33. drawShelf uses the same numbers as shelfSprites indices.
     */
    public static final int GROUP_0_BIT = 6;
    public static final int GROUP_1_BIT = 13;
    public static final int GROUP_2_BIT = 20;
    public static final int GROUP_3_BIT = 27;
    /**
     * Shelf group shown by drawShelf, 0–3, moved by keys '4' and '6' in state 14; reset to 0 when
     * shelfSprites is built.
     */
    private static int groupIndex;
    /**
     * Item collection bits, one per group slot at GROUP_n_BIT + slot; saved in "sg" and cleared by
     * both coin resets.
     */
    private static long collectedBits;
    /**
     * 34 entries from loadSceneSprites: 0–3 group backgrounds, 4 and 5 side markers, 6–33 items at
     * their collection bit numbers.
     */
    public static Sprite shelfSprites[];
    /**
     * prizeCoins, prizeGroup and prizeSlot hold the outputs of the latest collectPrize call.
     */
    public static int prizeCoins;
    public static int prizeGroup;
    public static int prizeSlot;

    static 
    {
        reloading = false;
        introFinished = false;
        overlayWasShown = false;
        pendingDelay = false;
        // Seed for the multiplier steps in pickRandomItem and collectPrize; the cast keeps only
        // the low 32 bits of the clock.
        randomSeed = (int)System.currentTimeMillis();
    }

    public DCCarnival()
    {
    }

    /**
     * hudSprites gets 11 entries, so the index + 7 lookup in the score draw stays in range only for
     * index 0–3.
     */
    public static final void createHudSprites()
    {
        // Entries 1–3 are the bars drawBalance takes as index, 5 is its digit strip, 8–10 are
        // drawn at index + 7, and 7–9 are the ones spend and animateCoins touch.
        int badgeIds[] = {
            -1, 131161, 131165, 131164, -1, 131149, 131213, -1, 65672, 65776, 
            65744
        };
        hudSprites = new Sprite[badgeIds.length];
        for(int i = 0; i < badgeIds.length; i++)
            hudSprites[i] = new Sprite(Sprite.definition(badgeIds[i]), false);

    }

    /**
     * Takes amount off balance, stopping at 0, so spending 30 from 20 leaves 0; entries 7–9
     * restart at frame 0.
     */
    public static final void spend(int amount)
    {
        balance -= amount;
        if(balance < 0)
            balance = 0;
        for(int i = 7; i < 10; i++)
            hudSprites[i].setFrame(0);

    }

    /**
     * Does nothing until createHudSprites has built hudSprites, since update() calls this every
     * frame, including before the sprites exist.
     */
    public static final void animateCoins(int dt)
    {
        if(hudSprites == null)
            return;
        for(int i = 7; i < 10; i++)
            hudSprites[i].advance(dt);

    }

    /**
     * Draws bar hudSprites[index] at the bottom centre, then seven digit places of num from right
     * to left, starting three digit widths right of centre at a height of screen height minus bar
     * height.
     */
    public static final void drawBalance(Graphics g, int num, int index)
    {
        int screenW = MainCanvas.width();
        int screenH = MainCanvas.height();
        Sprite bar = hudSprites[index];
        Sprite digits = hudSprites[5];
        int xPos = screenW / 2 + digits.width() * 3;
        int yPos = screenH - bar.height();
        bar.draw(g, screenW / 2, screenH);
        for(int i = 0; i < 7; i++)
        {
            int number;
            // Frame is digit + 1, and frame 0 blanks places above the last non-zero digit. 305
            // gives frames 6, 1, 4 and then four 0s; num 0 still gives frame 1 in the units place.
            if(num <= 0 && i != 0)
                number = 0;
            else
                number = num % 10 + 1;
            digits.setFrame(number);
            digits.draw(g, xPos, yPos);
            xPos -= digits.width();
            num /= 10;
        }

        // hudSprites has 11 entries, so index 4 would reach past the end.
        if(index != 4)
            hudSprites[index + 7].draw(g, 0, screenH);
    }

    public final Panel newPanel()
    {
        return new Panel();
    }

    /**
     * Action 0 is treated as a press and 1 as a release by the held-key bits below; the command
     * and unlock checks run on presses before any state sees the key.
     */
    public final void handleKey(int keyCode, int action)
    {
        if(reloading)
            return;
        if(action == 0)
            if(cheatArmed)
            {
                // The press after '0' is a command: '1' adds 50 coins, '2' sets bits 0–47 of
                // collectedBits so every shelf item shows, '3' steps balance as below. Rewriting
                // action to 3 keeps the press from counting as an ordinary press further down.
                cheatArmed = false;
                action = 3;
                if(keyCode == 49)
                    balance += 50;
                else
                if(keyCode == 50)
                {
                    collectedBits = 0xffffffffffffL;
                } else
                if(keyCode == 51)
                    if(balance < 100)
                    {
                        // Raises the balance to the next tier threshold (100, 250, 500) with the
                        // matching tier. From 500 or more, it drops back to 25 and tier 0.
                        balance = 100;
                        tier = 1;
                    } else
                    if(balance < 250)
                    {
                        balance = 250;
                        tier = 2;
                    } else
                    if(balance < 500)
                    {
                        balance = 500;
                        tier = 3;
                    } else
                    {
                        balance = 25;
                        tier = 0;
                    }
            } else
            if(cheatUnlocked)
            {
                if(keyCode == 48)
                {
                    // showTip(14) runs after arming, so its message shows even if bit 14 is already
                    // in openedMask.
                    cheatArmed = true;
                    showTip(14);
                }
            } else
            {
                // Each digit key shifts one nibble into the unlock sequence
                cheatBuffer = keyCode - 48 & 0xf | cheatBuffer << 4;
                // Any pressed key adds the low four bits of keyCode - 48, digit or not; when the
                // eight nibbles equal the fixed value, the unlock happens and tip 13 is shown.
                if(cheatBuffer == 1110602534)
                {
                    cheatUnlocked = true;
                    showTip(13);
                }
            }
        // The overlay takes keys ahead of every state, though the command and unlock checks above
        // have already run.
        if(overlayShown)
        {
            panels[19].handleKey(keyCode, action);
            return;
        }
        switch(state)
        {
        // A key in the menus after event 0 moves status[0] from 0 to 1, which lets advancePanel
        // start sound 0x10000 at the next panel change.
        case 0:
            if(status[0] == 0)
                status[0] = 1;
            panels[activePanel].handleKey(keyCode, action);
            // On panel 0, action 0 or 3 passes the highlighted row's second column to
            // MainCanvas.showLabel at once.
            if(activePanel == 0 && (action == 3 || action == 0))
            {
                int idx = panels[0].selectedRow;
                MainCanvas.showLabel(0, languageNames[idx][1]);
                return;
            }
            break;

        case 11:
        case 4:
        case 5:
        case 6:
            // heldKeys keeps one bit per held key: '4' 1, '6' 2, '2' 4, '8' 8, '5' 0x10. Holding
            // '4' and '5' gives 0x11.
            if(action == 0)
                switch(MainCanvas.keyDigit(keyCode))
                {
                case '4':
                    heldKeys |= 1;
                    break;

                case '6':
                    heldKeys |= 2;
                    break;

                case '2':
                    heldKeys |= 4;
                    break;

                case '8':
                    heldKeys |= 8;
                    break;

                case '5':
                    heldKeys |= 0x10;
                    break;

                default:
                    break;
                }
            // Release clears the same bit: -2 is ~1 and 0xffffffef is ~0x10.
            if(action == 1)
                switch(MainCanvas.keyDigit(keyCode))
                {
                case '4':
                    heldKeys &= -2;
                    break;

                case '6':
                    heldKeys &= -3;
                    break;

                case '2':
                    heldKeys &= -5;
                    break;

                case '8':
                    heldKeys &= -9;
                    break;

                case '5':
                    heldKeys &= 0xffffffef;
                    break;

                default:
                    break;
                }
            // Action 3 with key code 9 pauses: returnState keeps the game and panel 5 opens
            // without loading.
            if(action == 3 && keyCode == 9)
            {
                returnState = state;
                openPanel(5, false, true);
                return;
            }
            break;

        // On the two timed screens any press sets 0x10, so updateSplash and updateIntro end before
        // 3000 ms.
        case 2:
        case 1:
            if(action == 0)
            {
                heldKeys |= 0x10;
                return;
            }
            break;

        // Game select panel 21 takes keys directly.
        case 12:
            panels[activePanel].handleKey(keyCode, action);
            return;

        // High scores, link prompt, credits and more games handle their own keys; credits and more
        // games only when their MainCanvas feature is present.
        case 8:
            highScores.handleKey(keyCode, action);
            return;

        case 15:
            linkPrompt.handleKey(keyCode, action);
            break;

        case 7:
            if(MainCanvas.feature(6) != null)
            {
                Credits.handleKey(keyCode, action);
                return;
            }
            break;

        case 9:
            if(MainCanvas.feature(5) != null)
            {
                MoreGames.handleKey(keyCode, action);
                return;
            }
            break;

        // Reward popups (13) and out-of-coins popups (17) pass keys to the active panel.
        case 13:
        case 17:
            panels[activePanel].handleKey(keyCode, action);
            return;

        case 14:
            if(action == 0)
                switch(MainCanvas.keyDigit(keyCode))
                {
                case '4':
                    // groupIndex stays within 0–3, the four groups drawShelf handles.
                    if(groupIndex > 0)
                        groupIndex--;
                    break;

                case '6':
                    if(groupIndex < 3)
                        groupIndex++;
                    break;

                // '5' or action 3 leaves the shelf for game select through the loading screen.
                case '5':
                    setState(12, true);
                    break;
                }
            if(action == 3)
            {
                setState(12, true);
                return;
            }
            break;
        }
    }

    /**
     * Event 0 moves a running game to panel 5 and hides the overlay, keeping its flag in
     * overlayWasShown. Event 1 brings the overlay back only when returning to panel 4 or 5 or to
     * state 14. Event 4 starts a full rebuild, but only after the intro has finished.
     */
    public final void handleEvent(int event)
    {
        if(reloading)
            return;
        // Event 2 starts the first load, state 16, through the loading screen.
        if(event == 2)
            setState(16, true);
        if(event == 0)
        {
            // status[0] returns to 0, so sound restarts only after a later key press in the menus.
            status[0] = 0;
            if(state == 4 || state == 5 || state == 6 || state == 11)
            {
                returnState = state;
                openPanel(5, false, true);
            }
            overlayWasShown = overlayShown;
            previousState = state;
            overlayShown = false;
        }
        if(event == 1)
        {
            Panel.forgetHeldKey();
            if(overlayWasShown && (previousState == 0 && (activePanel == 4 || activePanel == 5) || previousState == 14))
            {
                overlayShown = true;
                overlayWasShown = false;
            }
        }
        // Event 5 opens the link prompt, state 15, and drops the overlay without keeping it in
        // overlayWasShown.
        if(event == 5)
        {
            setState(15, true);
            if(overlayShown)
                overlayShown = false;
        }
        if(event == 4 && introFinished)
            reloading = true;
    }

    /**
     * One score table, titled with text 31.
     */
    public final String[][] scoreTableNames()
    {
        return (new String[][] {
            {
                MainCanvas.text(31)
            }
        });
    }

    /**
     * Scores show as plain decimal numbers.
     */
    public final String scoreText(int n)
    {
        return String.valueOf(n);
    }

    public final void update(int dt)
    {
        // A rebuild does everything in this one call: hide the overlay, free the three games and
        // the shelf sprites, drop every panel, make a new offscreen image at the current screen
        // size, and build the panels of createMainMenu, createSettingsPanels and createPagePanels
        // at progress 100 so all their stages run at once.
        if(reloading)
        {
            if(overlayShown)
                overlayShown = false;
            HighStriker.release();
            BalloonDarts.release();
            PrizeGrab.release();
            releaseSceneSprites();
            clearPanels(true);
            offscreenImage = Image.createImage(MainCanvas.width(), MainCanvas.height());
            createMainMenu(100);
            createSettingsPanels(100);
            createPagePanels(100);
            // Then the screen is entered again: a load waiting on the save step goes straight to
            // its stored target status[4], another load restarts toward pendingState, pause panels
            // 4 and 5 reload returnState, out-of-coins goes to game select, the reward popup back
            // to rewardGame, and games and other loaded states reload themselves; menus, credits,
            // high scores, more games and the link prompt stay as they are.
            if(state == 3 && pendingState == 10)
                setState(status[4], true);
            else
            if(state == 3)
                setState(pendingState, true);
            else
            if(state == 0 && (activePanel == 4 || activePanel == 5))
                setState(returnState, true);
            else
            if(state != 0 && state != 7 && state != 8 && state != 9 && state != 15)
            {
                if(state == 17)
                    setState(12, true);
                else
                if(state == 13)
                    setState(rewardGame, true);
                else
                    setState(state, true);
            }
            reloading = false;
            return;
        }
        // advancePanel runs after the switch, so a panel queued with it appears in the same frame
        // that state becomes 0; during loading it waits.
        applyPendingState();
        advancePanel();
        // The overlay freezes the screen below. When the overlay reports 0, the screen resumes
        // with MainCanvas.showButton, using 5 for state 14 and 9 otherwise.
        if(overlayShown)
        {
            int overlayEvent[] = panels[19].update(dt);
            if(overlayEvent != null && overlayEvent[0] == 0)
            {
                overlayShown = false;
                if(state == 14)
                {
                    MainCanvas.clearSoftKeys();
                    MainCanvas.showButton(5, 0);
                } else
                {
                    MainCanvas.clearSoftKeys();
                    MainCanvas.showButton(9, 0);
                }
            }
            return;
        }
        // The game cases fill these four values, and reward is called once after the switch.
        boolean showReward = false;
        int rewardCoins = 0;
        Sprite rewardIcon = null;
        int rewardText = 0;
        animateCoins(dt);
        switch(state)
        {
        case 1:
            updateSplash();
            markIdleFrame();
            break;

        case 0:
            handleMenu();
            markIdleFrame();
            break;

        case 3:
            // From 0 this reaches 100 after 20 frames; groundTile animates except during the first
            // load, where drawProgress shows a plain bar.
            status[1] += 5;
            if(pendingState != 16)
                groundTile.advance(dt);
            markIdleFrame();
            break;

        case 2:
            updateIntro();
            markIdleFrame();
            break;

        case 10:
            // This is the second half of goToPanel, after the save step. Target 0 means show panel
            // status[5], rebuilding it through the loading screen if clearPanels removed it.
            if(status[4] == 0)
                openPanel(status[5], panels[status[5]] == null, status[6] == 1);
            else
                setState(status[4], status[6] == 1);
            break;

        case 12:
            // Panel 21's row targets pick the game: 109 PrizeGrab (5), 108 BalloonDarts (6), 111
            // HighStriker (11) and 112 the shelf (14), each through the loading screen; button 5
            // returns to main menu panel 2.
            int evt[] = panels[activePanel].update(dt);
            if(evt != null)
                if(evt[0] == 1)
                {
                    int target = evt[1];
                    if(target == 109)
                        setState(5, true);
                    else
                    if(target == 108)
                        setState(6, true);
                    else
                    if(target == 111)
                        setState(11, true);
                    else
                    if(target == 112)
                        setState(14, true);
                } else
                if(evt[0] == 0)
                {
                    int btn = evt[1];
                    if(btn == 5)
                        openPanel(2, false, false);
                }
            break;

        // A non-zero result from Credits returns to main menu panel 2.
        case 7:
            if(MainCanvas.feature(6) != null)
            {
                if(Credits.update(dt) != 0)
                    openPanel(2, false, false);
                markIdleFrame();
            }
            break;

        // Result 1 from the high-score table returns to main menu panel 2.
        case 8:
            if(highScores.update(dt) == 1)
                openPanel(2, false, false);
            markIdleFrame();
            break;

        case 15:
            int result = linkPrompt.update(dt);
            // Any non-zero result closes the prompt; pendingChoice sends the first-run prompt to
            // sound panel 1 and a menu-opened prompt back to panel 2.
            if(result != 0)
                if(pendingChoice)
                {
                    pendingChoice = false;
                    openPanel(1, false, true);
                } else
                {
                    openPanel(2, false, false);
                }
            break;

        case 9:
            if(MainCanvas.feature(5) != null)
            {
                int res = MoreGames.update(dt);
                // Results 1 and 2 return to the menu; 3 asks the MIDlet to quit.
                switch(res)
                {
                case 1:
                case 2:
                    openPanel(2, false, false);
                    break;

                case 3:
                    GameMidlet.instance().quitRequested = true;
                    break;
                }
                markIdleFrame();
            }
            break;

        case 16:
            // Until status[2] is set, multiple MainCanvas.languages() rows send the first visit to
            // the selection on panel 0.
            if(status[2] == 0 && MainCanvas.feature(7) != null && MainCanvas.languages().length > 1)
                status[2] = 1;
            if(MainCanvas.languages().length > 1 && status[2] == 0)
            {
                openPanel(0, false, true);
                break;
            }
            // The link prompt goes first when linkPrompt.open(2) returns true; otherwise sound
            // panel 1 opens directly.
            if(linkPrompt.open(2))
            {
                setState(15, false);
                pendingChoice = true;
            } else
            {
                openPanel(1, false, true);
            }
            break;

        case 5:
            // -1 ends a round. With no balance left and nothing won, the game is over; otherwise
            // the reward screen follows, with rewardGame recording the game.
            int roundResult = PrizeGrab.update(dt);
            if(roundResult == -1)
            {
                // With coins won, the caught item gets its text and collection bit; rewardGame 5
                // lets the popup return to this game.
                rewardCoins = PrizeGrab.winnings();
                if(balance == 0 && rewardCoins == 0)
                {
                    setState(17, false);
                    break;
                }
                if(rewardCoins > 0)
                {
                    // itemIds must be read before collectPrize runs, because that call overwrites
                    // prizeGroup and prizeSlot and sets the item's collection bit.
                    rewardText = itemIds[PrizeGrab.caughtGroup()][PrizeGrab.caughtSlot()];
                    collectPrize(PrizeGrab.caughtGroup(), PrizeGrab.caughtSlot());
                    rewardIcon = PrizeGrab.caughtPrize();
                }
                rewardGame = 5;
                showReward = true;
            }
            break;

        case 6:
            // showTip shows nothing once its bit is in openedMask, and it does not replace a
            // message already up. So 11 and 12 each appear once, on separate frames.
            showTip(11);
            showTip(12);
            roundResult = BalloonDarts.update(dt);
            if(roundResult == -1)
            {
                rewardCoins = BalloonDarts.winnings();
                if(balance == 0 && rewardCoins == 0)
                {
                    setState(17, false);
                    rewardText = itemIds[prizeGroup][prizeSlot];
                    break;
                }
                // Only a win equal to BalloonDarts.topWin earns an item. The coin award is then
                // replaced by prizeCoins, the group value of 10, 20, 30 or 40, which pickRandomItem
                // must set first.
                if(rewardCoins == BalloonDarts.topWin)
                {
                    rewardIcon = pickRandomItem();
                    rewardText = itemIds[prizeGroup][prizeSlot];
                    rewardCoins = prizeCoins;
                } else
                {
                    rewardIcon = null;
                    rewardText = 0;
                }
                rewardGame = 6;
                showReward = true;
            }
            break;

        case 11:
            showTip(10);
            roundResult = HighStriker.update(dt);
            if(roundResult == -1)
            {
                rewardCoins = HighStriker.winnings();
                if(balance == 0 && rewardCoins == 0)
                {
                    setState(17, false);
                    break;
                }
                if(rewardCoins == HighStriker.topWin)
                {
                    rewardIcon = pickRandomItem();
                    rewardText = itemIds[prizeGroup][prizeSlot];
                    rewardCoins = prizeCoins;
                } else
                {
                    rewardIcon = null;
                    rewardText = 0;
                }
                rewardGame = 11;
                showReward = true;
            }
            break;

        case 14:
            // Tip 1 is shown the first time the shelf runs.
            showTip(1);
            break;

        case 13:
            // Closing a reward popup: zero balance leads to the out-of-coins popups, result 1
            // replaces it with panel 25, result 2 goes back to rewardGame without loading, and
            // anything else reloads game select.
            int lootResult[] = panels[activePanel].update(dt);
            if(lootResult != null && lootResult[0] == 0)
                if(balance == 0)
                    setState(17, false);
                else
                if(lootResult[1] == 1)
                {
                    activePanel = 25;
                    panels[activePanel].show();
                } else
                if(lootResult[1] == 2)
                    setState(rewardGame, false);
                else
                    setState(12, true);
            break;

        case 17:
            // Panel 23 leads to panel 24; closing 24 refills balance to 25, clears the items and
            // saves on the way to game select. collectedBits is cleared after goToPanel only
            // queues the save, and saveGame runs on later frames of state 10, so the cleared bits
            // are what gets written.
            int closeResult[] = panels[activePanel].update(dt);
            if(closeResult != null && closeResult[0] == 0)
                if(activePanel == 23)
                {
                    activePanel = 24;
                    panels[activePanel].show();
                } else
                {
                    balance = 25;
                    status[7] = 1;
                    goToPanel(12, -1, true);
                    collectedBits = 0L;
                }
            break;
        }
        if(showReward)
            reward(rewardCoins, rewardIcon, rewardText);
        // Each frame with alerts queued and a game running shows the next message and counts down;
        // while that message is up the overlay branch returns early, so 88 appears only after 87
        // is closed.
        if(pendingAlerts > 0)
        {
            if(state == 4 || state == 5 || state == 6 || state == 11)
            {
                if(pendingAlerts == 2)
                    showMessage(87, null);
                else
                if(pendingAlerts == 1)
                    showMessage(88, null);
                pendingAlerts--;
            }
            return;
        } else
        {
            return;
        }
    }

    /**
     * Adds amount to balance, fills reward popup 17 when amount is positive or picks panel 18
     * otherwise, submits the new balance, marks the game for saving and goes through the save
     * step. goToPanel(13, -1, false) stores target 13, so state 10 ends with setState(13, false)
     * and applyPendingState shows panels[activePanel] without loading.
     */
    public static final void reward(int amount, Sprite icon, int textIdx)
    {
        if(amount > 0)
        {
            activePanel = 17;
            balance += amount;
            // With an item, rows 1–3 show its icon, its text and text 90 filled with the amount; a
            // coin-only win clears rows 1 and 2 and uses text 122.
            if(textIdx != 0 && icon != null)
            {
                panels[17].setRow(1, 1, null, icon, -1);
                panels[17].setRow(2, 1, MainCanvas.text(textIdx), -1);
                panels[17].setRow(3, 1, MainCanvas.format(MainCanvas.text(90), new String[] {
                    String.valueOf(amount)
                }), -1);
            } else
            {
                panels[17].setRow(1, 1, null, null, -1);
                panels[17].setRow(2, 1, null, -1);
                panels[17].setRow(3, 1, MainCanvas.format(MainCanvas.text(122), new String[] {
                    String.valueOf(amount)
                }), -1);
            }
            // Re-sized after the rows change, at 92% of the width and 60% of the height; a 240 by
            // 320 screen gives 220 by 192.
            panels[17].setSize(MainCanvas.width() * 92 / 100, MainCanvas.height() * 60 / 100);
        } else
        {
            activePanel = 18;
        }
        // The balance is submitted after the award has been added to it.
        submitScore(balance, 20);
        status[7] = 1;
        goToPanel(13, -1, false);
    }

    /**
     * Submits value to table 0 and, when MainCanvas.feature(3) exists, extra to table -1; nothing
     * is submitted once the unlock has happened.
     */
    public static final void submitScore(int value, int extra)
    {
        if(cheatUnlocked)
            return;
        int v[] = {
            value
        };
        highScores.submit(0, v, null);
        if(MainCanvas.feature(3) != null)
        {
            int v2[] = {
                extra
            };
            highScores.submit(-1, v2, null);
        }
    }

    /**
     * Frees the games the next state does not use. For states 0, 4, 5, 6, 11, 12 and 14, every
     * game other than the kept one is released, and the shelf sprites unless the state is 14; any
     * other state, such as save step 10 or popup 13, releases nothing, so a game survives the trip
     * through saving to its reward popup.
     */
    private static void releaseGames(int keepState)
    {
        if(keepState == 11 || keepState == 6 || keepState == 5 || keepState == 14 || keepState == 4 || keepState == 12 || keepState == 0)
        {
            if(keepState != 11)
                HighStriker.release();
            if(keepState != 6)
                BalloonDarts.release();
            if(keepState != 5)
                PrizeGrab.release();
            if(keepState != 14)
                releaseSceneSprites();
        }
    }

    /**
     * With all false, panels 4 and 5 and popups 17, 18, 19 and 23–26 are kept; with true every
     * entry becomes null.
     */
    private static final void clearPanels(boolean all)
    {
        for(int i = 0; i < panels.length; i++)
            if(all || i != 4 && i != 17 && i != 18 && i != 19 && i != 5 && i != 23 && i != 24 && i != 25 && i != 26)
                panels[i] = null;

    }

    /**
     * With showProgress the switch enters loading state 3 at once with progress 0, and games the
     * target does not need are freed; without it, state keeps running until applyPendingState
     * switches on the next update. Sound stops and soft keys clear in both cases.
     */
    private static final void setState(int newState, boolean showProgress)
    {
        if(showProgress)
        {
            status[1] = 0;
            state = 3;
            releaseGames(newState);
        }
        MainCanvas.stopSound();
        MainCanvas.clearSoftKeys();
        pendingState = newState;
    }

    /**
     * Queues a switch to menu state 0 with panel as the one to show. When fromMenu is set and the
     * main menu was freed, it enters loading state 3 so case 0 of applyPendingState rebuilds the
     * menu panels first; reinit resets a panel that already exists.
     */
    private static final void openPanel(int panel, boolean fromMenu, boolean reinit)
    {
        if(fromMenu && panels[2] == null)
        {
            releaseGames(0);
            status[1] = 0;
            state = 3;
            MainCanvas.stopSound();
            MainCanvas.clearSoftKeys();
        }
        if(reinit && panels != null && panels[panel] != null)
            panels[panel].reset();
        pendingState = 0;
        nextPanel = panel;
    }

    private static final void advancePanel()
    {
        if(pendingDelay)
        {
            pendingDelay = false;
            if(state == 0)
            {
                nextPanel = -1;
                try
                {
                    Thread.sleep(500L);
                }
                catch(Exception ignored) { }
                MainCanvas.playSound(0x10000, -1);
                status[0] = 2;
            }
        }
        // A queued panel waits while state is not 0, such as during loading.
        if(nextPanel == -1 || state != 0)
        {
            return;
        } else
        {
            activePanel = nextPanel;
            panels[activePanel].show();
            nextPanel = -1;
            // Panels 4, 5, 6, 7, 20 and 26 set status[0] to 1. Any other panel except 0 and 1 moves
            // status[0] from 1 to 2.
            if(activePanel != 1 && activePanel != 0)
            {
                if(activePanel == 4 || activePanel == 5 || activePanel == 6 || activePanel == 20 || activePanel == 7 || activePanel == 26)
                {
                    MainCanvas.stopSound();
                    MainCanvas.closeSound();
                    status[0] = 1;
                    return;
                }
                if(status[0] == 1)
                {
                    MainCanvas.playSound(0x10000, -1);
                    status[0] = 2;
                }
            }
            return;
        }
    }

    /**
     * Runs every frame. tier only ever rises: 100, 250 and 500 coins give tiers 1, 2 and 3, so 260
     * coins at tier 0 gives tier 2 and queues both alerts. A loading target then builds its stage
     * and returns early until progress reaches 100; only after that does state take pendingState.
     */
    private static final void applyPendingState()
    {
        // Only the 250 and 100 checks are chained with else, so a jump from 0 to 600 coins goes
        // straight to tier 3 and still queues just the two alerts.
        int oldTier = tier;
        if(balance >= 500 && tier != 3)
            tier = 3;
        if(balance >= 250 && tier < 2)
            tier = 2;
        else
        if(balance >= 100 && tier < 1)
            tier = 1;
        if(oldTier < tier)
            pendingAlerts = 2;
        switch(pendingState)
        {
        case -1:
            return;

        // Entering the first timed screen: timer and held keys restart, and status[0] = 1 lets
        // sound start at the next menu panel.
        case 1:
            status[0] = 1;
            timer = 0;
            heldKeys = 0;
            GameMidlet.instance().restartFrameClock();
            break;

        // Menu state: while loading, the menu panels are built stage by stage; advancePanel then
        // shows the queued panel.
        case 0:
            if(state == 3)
            {
                createMainMenu(status[1]);
                createSettingsPanels(status[1]);
                createPagePanels(status[1]);
                if(status[1] < 100)
                    return;
            }
            // Coming from game select restarts sound 0x10000.
            if(state == 12)
                MainCanvas.playSound(0x10000, -1);
            break;

        case 5:
            {
                if(state == 3)
                {
                    PrizeGrab.load(status[1]);
                    if(status[1] < 100)
                        return;
                }
                // Item 113 sets resumingGame when resuming from panel 5, which skips this call. The
                // flag is cleared below on every switch.
                if(!resumingGame)
                    PrizeGrab.start();
                // The pause panel's sound row follows the current level, and soft key 9 appears
                // unless the overlay is up.
                panels[5].setValue(2, MainCanvas.soundLevel());
                if(!overlayShown)
                    MainCanvas.showButton(9, 0);
                break;
            }

        case 6:
            {
                if(state == 3)
                {
                    BalloonDarts.load(status[1]);
                    if(status[1] < 100)
                        return;
                }
                if(!resumingGame)
                    BalloonDarts.start();
                panels[5].setValue(2, MainCanvas.soundLevel());
                if(!overlayShown)
                    MainCanvas.showButton(9, 0);
                break;
            }

        case 11:
            {
                if(state == 3)
                {
                    HighStriker.load(status[1]);
                    if(status[1] < 100)
                        return;
                }
                if(!resumingGame)
                    HighStriker.start();
                panels[5].setValue(2, MainCanvas.soundLevel());
                if(!overlayShown)
                    MainCanvas.showButton(9, 0);
                break;
            }

        // Game select needs panel 21, which createPagePanels builds once progress passes 90.
        case 12:
            if(state == 3)
            {
                createMainMenu(status[1]);
                createSettingsPanels(status[1]);
                createPagePanels(status[1]);
                if(status[1] < 100)
                    return;
            }
            activePanel = 21;
            panels[activePanel].show();
            break;

        // First load: loadAssets runs its stages at progress 25, 45 and 65; at 100 the state
        // becomes 16, whose update case picks the first screen.
        case 16:
            if(state == 3)
            {
                loadAssets(status[1]);
                if(status[1] < 100)
                    return;
            }
            break;

        // Shows the popup that reward chose, panel 17 or 18.
        case 13:
            panels[activePanel].show();
            break;

        // Shelf soft key: 1 while the overlay is up, else 5.
        case 14:
            if(state == 3)
            {
                loadSceneSprites(status[1]);
                if(status[1] < 100)
                    return;
            }
            if(overlayShown)
                MainCanvas.showButton(1, 0);
            else
                MainCanvas.showButton(5, 0);
            break;

        // Out of coins: panel 23 comes first.
        case 17:
            activePanel = 23;
            panels[activePanel].show();
            break;

        case 7:
            if(MainCanvas.feature(6) != null)
            {
                MainCanvas.stopSound();
                status[0] = 1;
                Credits.build(MainCanvas.text(155));
                MainCanvas.clearSoftKeys();
            }
            break;

        // Progress moves in steps of 5 from 0, so it equals 50 on exactly one frame and the table
        // is built once.
        case 8:
            if(status[1] == 50)
            {
                MainCanvas.stopSound();
                status[0] = 1;
                highScores.setTable(0);
                highScores.build();
            }
            if(status[1] < 100)
                return;
            MainCanvas.clearSoftKeys();
            break;

        case 9:
            if(MainCanvas.feature(5) != null)
            {
                MainCanvas.stopSound();
                status[0] = 1;
                MainCanvas.clearSoftKeys();
            }
            break;

        // Save step: saveSettings writes past 50 and saveGame past 70, and each clears its flag,
        // so each record is written once per save step; at 100, update's case 10 moves on to the
        // stored target.
        case 10:
            if(state == 3)
            {
                saveSettings(status[1]);
                saveGame(status[1]);
            }
            if(status[1] < 100)
                return;
            break;
        }
        // Held keys and resumingGame are cleared on every switch, so neither carries into the next
        // screen.
        heldKeys = 0;
        resumingGame = false;
        state = pendingState;
        pendingState = -1;
    }

    /**
     * Handles the menu panel's result: evt[0] 1 is a chosen row with its target in evt[1], and
     * evt[0] 0 is a button with its id in evt[1].
     */
    private static final void handleMenu()
    {
        int evt[] = panels[activePanel].update(GameMidlet.instance().frameTime());
        if(evt != null)
        {
            if(evt[0] == 1)
            {
                int target = evt[1];
                // Targets 1–26 are panel ids opened directly, for example row target 6 opens
                // settings panel 6; targets from 100 up are the commands below.
                if(target > 0 && target < 27)
                    openPanel(target, false, true);
                if(target == 102)
                    setState(8, true);
                // More games (103) and credits (104) need their MainCanvas feature and skip the
                // loading screen.
                if(MainCanvas.feature(5) != null && target == 103)
                    setState(9, false);
                if(MainCanvas.feature(6) != null && target == 104)
                    setState(7, false);
                if(target == 114)
                {
                    // Link prompt opened from the menu; pendingChoice stays false, so it returns
                    // to panel 2.
                    linkPrompt.open(4);
                    setState(15, false);
                }
                if(target == 105)
                {
                    // Sound row: value 2 of the panel is the level, which is set, applied, sampled
                    // with sound 65537 and marked for saving, then copied to panels 5 and 6 so
                    // both rows agree.
                    Panel page = panels[activePanel];
                    MainCanvas.setSoundLevel(page.value(2));
                    MainCanvas.applySoundLevel(page.value(2));
                    MainCanvas.playSound(65537, 1);
                    status[3] = 1;
                    showSoundLevel();
                }
                if(MainCanvas.languages().length > 1)
                {
                    // First-visit language choice from panel 0: texts change, so the soft keys,
                    // start panels and mascot are built again before the link prompt or sound
                    // panel 1.
                    if(target == 100)
                    {
                        MainCanvas.setLanguage(panels[0].selectedRow);
                        status[3] = 1;
                        MainCanvas.clearSoftKeys();
                        registerButtons();
                        createStartPanels();
                        mascot = new Sprite(Sprite.definition(131166), true);
                        if(linkPrompt.open(2))
                        {
                            setState(15, false);
                            pendingChoice = true;
                        } else
                        {
                            openPanel(1, false, true);
                        }
                    }
                    // Language change from settings panel 7: panels hold texts in the old
                    // language, so all are dropped, and goToPanel saves and then opens panel 6
                    // with panels[6] null, which sends openPanel through loading to rebuild the
                    // menus.
                    if(target == 101)
                    {
                        MainCanvas.setLanguage(panels[7].selectedRow);
                        status[3] = 1;
                        MainCanvas.clearSoftKeys();
                        registerButtons();
                        clearPanels(true);
                        goToPanel(0, 6, true);
                    }
                }
                // Play opens game select, through loading only when the main menu panels were
                // freed.
                if(target == 107)
                    setState(12, panels[2] == null);
                // Row 115 on the pause panel asks for confirmation on panel 26, then leaves for
                // game select.
                if(target == 115)
                {
                    leaveToMenu = false;
                    openPanel(26, false, true);
                }
                // Resumes returnState, going through the save step when status[3] is set.
                if(target == 106)
                {
                    Panel.forgetHeldKey();
                    if(status[3] == 1)
                        goToPanel(returnState, -1, false);
                    else
                        setState(returnState, false);
                    if(overlayWasShown)
                    {
                        overlayShown = true;
                        overlayWasShown = false;
                    }
                }
                // Resumes without the loading screen; resumingGame skips the per-game call in
                // applyPendingState.
                if(target == 113)
                {
                    resumingGame = true;
                    setState(returnState, false);
                    Panel.forgetHeldKey();
                    if(overlayWasShown)
                    {
                        overlayShown = true;
                        overlayWasShown = false;
                        MainCanvas.showButton(1, 0);
                    }
                }
            }
            if(evt[0] == 0)
            {
                int btn = evt[1];
                // Button 5 goes back to panelTargets; leaving panel 6 with status[3] set saves
                // first.
                if(btn == 5)
                    if(activePanel == 6 && status[3] == 1)
                        goToPanel(0, panelTargets[activePanel], true);
                    else
                        openPanel(panelTargets[activePanel], false, false);
                // Button 13 on pause panel 5 asks on panel 26 before leaving to the main menu.
                // Elsewhere it returns to the main menu, saving settings through goToPanel when
                // they changed; otherwise it marks settings changed and calls saveGame(71), just
                // past saveGame's 70 threshold, so the game record is written at once when
                // status[7] is set.
                if(btn == 13)
                    if(activePanel == 5)
                    {
                        leaveToMenu = true;
                        openPanel(26, false, true);
                    } else
                    if(status[3] == 1)
                    {
                        goToPanel(0, 2, true);
                    } else
                    {
                        status[3] = 1;
                        saveGame(71);
                        openPanel(2, true, true);
                    }
                switch(activePanel)
                {
                // Confirm panel 26: button 2 carries out the leave chosen by leaveToMenu, and any
                // other button goes back to pause panel 5.
                case 26:
                    if(btn == 2)
                        if(leaveToMenu)
                        {
                            if(status[3] == 1)
                                goToPanel(0, 2, true);
                            else
                                openPanel(2, true, true);
                        } else
                        {
                            setState(12, panels[2] == null);
                        }
                    else
                        openPanel(5, false, true);
                    break;

                // Reset confirm: button 2 sets balance to 25 and clears tips, items and tier, then
                // saves and returns to settings panel 6.
                case 20:
                    if(btn == 2)
                    {
                        balance = 25;
                        openedMask = 0;
                        collectedBits = 0L;
                        tier = 0;
                        status[7] = 1;
                        goToPanel(0, 6, true);
                    } else
                    {
                        openPanel(6, false, false);
                    }
                    break;

                // Quit confirm, opened by button 6 of the main menu: button 2 sets quitRequested;
                // otherwise back to the main menu.
                case 3:
                    if(btn == 2)
                        GameMidlet.instance().quitRequested = true;
                    else
                        openPanel(2, false, false);
                    break;

                case 2:
                    if(btn == 6)
                        openPanel(3, false, true);
                    break;

                // Sound question: button 2 turns sound on at level 3 if it was off, other buttons
                // turn it off, and the first timed screen (state 1) follows without loading.
                case 1:
                    if(btn == 2)
                    {
                        if(MainCanvas.soundLevel() == 0)
                        {
                            MainCanvas.setSoundLevel(3);
                            MainCanvas.applySoundLevel(3);
                        }
                    } else
                    if(MainCanvas.soundLevel() != 0)
                    {
                        MainCanvas.setSoundLevel(0);
                        MainCanvas.applySoundLevel(0);
                    }
                    status[3] = 1;
                    setState(1, false);
                    return;
                }
            }
        }
    }

    /**
     * Ends after 3000 ms, on a key, or at once when images[1] is missing; both images are released
     * and goToPanel saves before opening main menu panel 2.
     */
    private static final void updateIntro()
    {
        timer += GameMidlet.instance().frameTime();
        if(timer >= 3000 || heldKeys != 0 || images[1] == null)
        {
            images[1] = null;
            images[0] = null;
            heldKeys = 0;
            introFinished = true;
            goToPanel(0, 2, true);
        }
    }

    /**
     * After 3000 ms or a key, moves to state 2 without loading and restarts timer for it.
     */
    private static final void updateSplash()
    {
        timer += GameMidlet.instance().frameTime();
        if(timer >= 3000 || heldKeys != 0)
        {
            setState(2, false);
            heldKeys = 0;
            timer = 0;
        }
    }

    /**
     * Stores the destination in status[4]–[6] and enters state 10 through the loading screen, whose
     * frames run saveSettings and saveGame.
     */
    private static final void goToPanel(int target, int from, boolean reset)
    {
        status[4] = target;
        status[5] = from;
        status[1] = 0;
        if(reset)
            status[6] = 1;
        else
            status[6] = 0;
        setState(10, true);
    }

    /**
     * Copies MainCanvas.soundLevel() into element 2 of panels 6 and 5.
     */
    private static final void showSoundLevel()
    {
        panels[6].setValue(2, MainCanvas.soundLevel());
        panels[5].setValue(2, MainCanvas.soundLevel());
    }

    /**
     * Writes record "s" once progress passes 50 with status[3] set: MainCanvas.soundLevel(), then
     * MainCanvas.language() only when MainCanvas.languages() has more than one row. loadSettings
     * must read the same fields in the same order.
     */
    private static final void saveSettings(int progress)
    {
        if(progress > 50 && status[3] == 1)
        {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            try
            {
                dos.writeInt(MainCanvas.soundLevel());
                if(MainCanvas.languages().length > 1)
                    dos.writeInt(MainCanvas.language());
            }
            catch(Exception ignored) { }
            // When MainCanvas.feature(10) exists, sound is paused around the record write.
            if(MainCanvas.feature(10) != null)
                MainCanvas.pauseSound(true);
            byte data[] = bos.toByteArray();
            MainCanvas.writeRecord("s", data);
            if(MainCanvas.feature(10) != null)
                MainCanvas.pauseSound(false);
            // Clearing status[3] stops later frames of the save step from writing again.
            status[3] = 0;
        }
    }

    /**
     * Sound starts at level 3 and is replaced by the stored level; a short or broken record leaves
     * what was read so far. Finding the record, or MainCanvas.feature(7), sets status[2], which
     * makes state 16 skip language panel 0.
     */
    private static final void loadSettings()
    {
        byte data[] = MainCanvas.readRecord("s");
        MainCanvas.setSoundLevel(3);
        MainCanvas.applySoundLevel(3);
        if(data != null)
        {
            try
            {
                ByteArrayInputStream bis = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(bis);
                int value = dis.readInt();
                MainCanvas.setSoundLevel(value);
                MainCanvas.applySoundLevel(value);
                if(MainCanvas.languages().length > 1)
                    MainCanvas.setLanguage(dis.readInt());
            }
            catch(Exception ignored) { }
            status[2] = 1;
        }
        if(MainCanvas.feature(7) != null)
            status[2] = 1;
    }

    /**
     * Writes record "sg" once progress passes 70 with status[7] set. It holds balance, tier,
     * openedMask and collectedBits, 20 bytes in all.
     */
    private static final void saveGame(int progress)
    {
        // After the unlock nothing is saved.
        if(cheatUnlocked)
            return;
        if(progress > 70 && status[7] == 1)
        {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            try
            {
                dos.writeInt(balance);
                dos.writeInt(tier);
                dos.writeInt(openedMask);
                // loadGame reads these back in the same order.
                dos.writeLong(collectedBits);
            }
            catch(Exception ignored) { }
            byte data[] = bos.toByteArray();
            MainCanvas.writeRecord("sg", data);
            status[7] = 0;
        }
    }

    /**
     * Defaults are 25 coins, tier 0 and no items when there is no record; a record that ends early
     * keeps the fields read before the end.
     */
    private static final void loadGame()
    {
        byte data[] = MainCanvas.readRecord("sg");
        balance = 25;
        collectedBits = 0L;
        tier = 0;
        if(data != null)
            try
            {
                ByteArrayInputStream bis = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(bis);
                balance = dis.readInt();
                tier = dis.readInt();
                openedMask = dis.readInt();
                collectedBits = dis.readLong();
            }
            catch(Exception ignored) { }
    }

    public final void draw(Graphics g)
    {
        if(reloading)
            return;
        // The scene layer goes first, so the game or game-select panel lies under whatever this
        // state adds.
        drawSceneLayer(state, g);
        switch(state)
        {
        case 1:
            drawIntro(g);
            break;

        case 2:
            drawLoading(g);
            break;

        case 3:
            drawProgress(g);
            break;

        case 0:
            panels[activePanel].draw(g, 0, 0);
            break;

        case 8:
            highScores.draw(g);
            break;

        case 13:
        case 17:
            // The loot and game-over popups draw over the game rewardGame names.
            drawSceneLayer(rewardGame, g);
            // Subtraction binds tighter than the shift, so this is half the spare width: a
            // 220-wide panel on a 240-wide screen sits at x 10.
            int pw = MainCanvas.width() - panels[activePanel].width >> 1;
            int ph = MainCanvas.height() - panels[activePanel].height >> 1;
            panels[activePanel].draw(g, pw, ph);
            break;

        case 15:
            linkPrompt.draw(g);
            break;

        case 7:
            if(MainCanvas.feature(6) != null)
                Credits.draw(g);
            break;

        case 9:
            if(MainCanvas.feature(5) != null)
                MoreGames.draw(g);
            break;

        case 14:
            drawShelf(g);
            break;
        }
        // The overlay is drawn last, centred the same way.
        if(overlayShown)
        {
            int pw = MainCanvas.width() - panels[19].width >> 1;
            int ph = MainCanvas.height() - panels[19].height >> 1;
            panels[19].draw(g, pw, ph);
        }
    }

    /**
     * Draws the game named by which with its balance bar (hudSprites 1, 2 or 3), or the active
     * panel for state 12, which has no case of its own in draw.
     */
    private static final void drawSceneLayer(int which, Graphics graphics)
    {
        switch(which)
        {
        case 4:
        default:
            break;

        case 5:
            PrizeGrab.draw(graphics);
            drawBalance(graphics, balance, 1);
            break;

        case 11:
            HighStriker.draw(graphics);
            drawBalance(graphics, balance, 2);
            break;

        case 6:
            BalloonDarts.draw(graphics);
            drawBalance(graphics, balance, 3);
            break;

        case 12:
            panels[activePanel].draw(graphics, 0, 0);
            break;
        }
    }

    private static final void drawIntro(Graphics g)
    {
        int screenW = MainCanvas.width();
        int screenH = MainCanvas.height();
        g.setColor(0xffffff);
        g.fillRect(0, 0, screenW, screenH);
        // Anchor 3 is Graphics.HCENTER | VCENTER, centring the image on a white screen.
        g.drawImage(images[0], screenW >> 1, screenH >> 1, 3);
    }

    private static final void drawLoading(Graphics g)
    {
        if(images[1] != null)
        {
            int screenW = MainCanvas.width();
            int screenH = MainCanvas.height();
            int x = screenW >> 1;
            // Anchor 33 is HCENTER | BOTTOM at the bottom edge the image would have if centred: a
            // 200-high image on a 320-high screen ends at y 260. The mascot is drawn at the same
            // point.
            int y = screenH - (screenH - images[1].getHeight() >> 1);
            g.setColor(0xffffff);
            g.fillRect(0, 0, screenW, screenH);
            g.drawImage(images[1], x, y, 33);
            mascot.draw(g, x, y);
        }
    }

    private static void drawProgress(Graphics g)
    {
        int screenW = MainCanvas.width();
        int screenH = MainCanvas.height();
        // Except during the first load, the screen is the background, the ground tile repeated
        // from the middle upward, and frame 1 of the background clipped to a band above the middle
        // whose height is status[1] percent of the background.
        if(pendingState != 16)
        {
            Panel.fill(g, 0, 0, screenW, screenH, 0x6589bd);
            backgroundLayer.setFrame(0);
            backgroundLayer.draw(g, screenW >> 1, screenH >> 1);
            int tileHeight = groundTile.tileStep();
            for(int y = screenH >> 1; y > 0; y -= tileHeight)
                groundTile.draw(g, screenW >> 1, y);

            // A 120-high background at progress 40 gives a 48-pixel band ending at the middle.
            int fillH = backgroundLayer.height() * status[1] / 100;
            g.setClip(0, (screenH >> 1) - fillH, screenW, fillH);
            backgroundLayer.setFrame(1);
            backgroundLayer.draw(g, screenW >> 1, screenH >> 1);
            g.setClip(0, 0, screenW, screenH);
            foreground.draw(g, screenW >> 1, 0);
        } else
        {
            // The first load draws a plain bar half the screen wide and at least 6 high with a
            // one-pixel border: on 240 by 320 it is 120 by 10 at (60, 155), filled up to 116
            // pixels.
            int barMaxW = screenW >> 1;
            int barH = Math.max(screenH >> 5, 6);
            int barX = screenW - barMaxW >> 1;
            int barY = screenH - barH >> 1;
            g.setColor(0x6bd3dc);
            g.fillRect(0, 0, screenW, screenH);
            g.setColor(0xffffff);
            g.fillRect(barX, barY, barMaxW, barH);
            g.setColor(0x6bd3dc);
            g.fillRect(barX + 1, barY + 1, barMaxW - 2, barH - 2);
            g.setColor(0xffffff);
            g.fillRect(barX + 2, barY + 2, (barMaxW - 4) * status[1] / 100, barH - 4);
        }
    }

    /**
     * Also called after each language change so the soft keys take texts in the new language.
     */
    private static final void registerButtons()
    {
        MainCanvas.registerButton(0, 172, null, 0);
        MainCanvas.registerButton(1, 171, null, 0);
        MainCanvas.registerButton(2, 173, null, 0);
        MainCanvas.registerButton(3, 174, null, 1);
        MainCanvas.registerButton(4, 175, null, 1);
        MainCanvas.registerButton(5, 176, null, 2);
        MainCanvas.registerButton(6, 177, null, 3);
        MainCanvas.registerButton(7, 178, null, 2);
        MainCanvas.registerButton(8, 179, null, 4);
        MainCanvas.registerButton(9, 180, MainCanvas.spriteImage(0x10011), 2);
        MainCanvas.registerButton(10, 181, null, 2);
        MainCanvas.registerButton(11, 182, null, 2);
        MainCanvas.registerButton(12, 184, null, 0);
        MainCanvas.registerButton(13, 163, null, 2);
        MainCanvas.registerButton(100, 36, null, 0);
    }

    /**
     * Stages run once progress passes 20, 40 and 60, each skipped when its result exists; the
     * first loads both records before building panels, so language and sound are set before any
     * text is read.
     */
    private static final void loadAssets(int progress)
    {
        if(progress > 20 && panels == null)
        {
            loadSettings();
            loadGame();
            try
            {
                Sprite.loadTable();
            }
            catch(IOException ignored) { }
            highScores = MainCanvas.newHighScores();
            linkPrompt = MainCanvas.newLinkPrompt();
            registerButtons();
            // panels and panelTargets hold ids 0–26.
            panels = new Panel[27];
            panelTargets = new int[27];
            Sprite indicators[] = {
                new Sprite(Sprite.definition(new int[] {
                    65568, 65592
                }), true), new Sprite(Sprite.definition(new int[] {
                    65566, 65586
                }), true)
            };
            Panel.setIndicators(indicators[0], indicators[1]);
            createStartPanels();
        }
        if(progress > 40 && images == null)
        {
            images = new Image[2];
            images[0] = MainCanvas.spriteImage(0x10010);
            panelBorder = new Sprite(Sprite.definition(131280), true);
        }
        if(progress > 60 && offscreenImage == null)
        {
            offscreenImage = Image.createImage(MainCanvas.width(), MainCanvas.height());
            createHudSprites();
            backgroundLayer = new Sprite(Sprite.definition(0x1008c), true);
            groundTile = new Sprite(Sprite.definition(0x10091), true);
            foreground = new Sprite(Sprite.definition(131203), true);
            // images[1] needs the array from the 40 stage.
            images[1] = Sprite.image(65717, 0, 1);
            mascot = new Sprite(Sprite.definition(131166), true);
            b_7 = new int[5];
        }
    }

    /**
     * Panel 0 exists only when MainCanvas.languages() has more than one row. The first column of
     * each row is its label.
     */
    private static final void createStartPanels()
    {
        if(MainCanvas.languages().length > 1)
        {
            languageNames = MainCanvas.languages();
            panels[0] = (Panel)GameMidlet.instance().newPanel();
            // Rows target 100, which handleMenu applies with the highlighted row.
            panels[0].create(0, languageNames.length, 3);
            panels[0].setColors(0xffffff, 0xffffff);
            panels[0].background = 0;
            panels[0].setButton(0, 0);
            for(int i = 0; i < languageNames.length; i++)
                panels[0].setRow(i, 0, languageNames[i][0], 100);

            panels[0].setSize(MainCanvas.width(), MainCanvas.height());
        }
        // Sound question shown before the first timed screen; its buttons 2 and 7 are handled in
        // handleMenu's case 1.
        panels[1] = (Panel)GameMidlet.instance().newPanel();
        panels[1].create(1, 2, 3);
        panels[1].setColors(0xffffff, 0xffffff);
        panels[1].background = 0;
        panels[1].setButton(2, 0);
        panels[1].setButton(7, 1);
        Sprite soundIcon = new Sprite(Sprite.definition(131278), false);
        panels[1].setRow(0, 1, null, soundIcon, -1);
        panels[1].setRow(1, 1, MainCanvas.text(170), -1);
        panels[1].setSize(MainCanvas.width(), MainCanvas.height());
    }

    private static final void createMainMenu(int progress)
    {
        // Main menu panel 2: row targets 114 link prompt, 107 game select, 102 high scores, 6
        // settings panel, 9 panel 9, 103 more games, 104 credits and 10 panel 10; rows 0, 5 and 6
        // depend on the link label and MainCanvas features.
        if(progress > 10 && panels[2] == null)
        {
            panels[2] = (Panel)GameMidlet.instance().newPanel();
            panels[2].create(0, 9, 0);
            panels[2].setTitle(null, new Sprite(Sprite.definition(131169), true), 1);
            panels[2].setButton(0, 0);
            panels[2].setButton(6, 1);
            Sprite linkIcon = new Sprite(Sprite.definition(new int[] {
                65574, 65574, 65574
            }), false);
            // The link item is added only when linkPrompt.menuLabel() gives a label.
            String linkLabel = linkPrompt.menuLabel();
            if(linkLabel != null)
                panels[2].setRow(0, 0, linkLabel, linkIcon, 114);
            Sprite playIcon = new Sprite(Sprite.definition(new int[] {
                65576, 65576, 65576
            }), false);
            panels[2].setRow(1, 0, MainCanvas.text(30), playIcon, 107);
            Sprite scoresIcon = new Sprite(Sprite.definition(new int[] {
                65572, 65572, 65572
            }), false);
            if(MainCanvas.feature(3) != null)
                panels[2].setRow(2, 0, MainCanvas.text(195), scoresIcon, 102);
            else
                panels[2].setRow(2, 0, MainCanvas.text(31), scoresIcon, 102);
            Sprite settingsIcon = new Sprite(Sprite.definition(new int[] {
                65562, 65562, 65562
            }), false);
            panels[2].setRow(3, 0, MainCanvas.text(32), settingsIcon, 6);
            Sprite helpIcon = new Sprite(Sprite.definition(new int[] {
                65590, 65590, 65590
            }), false);
            panels[2].setRow(4, 0, MainCanvas.text(38), helpIcon, 9);
            Sprite moreGamesIcon = new Sprite(Sprite.definition(new int[] {
                65574, 65574, 65574
            }), false);
            if(MainCanvas.feature(5) != null)
                panels[2].setRow(5, 0, MainCanvas.text(187), moreGamesIcon, 103);
            if(MainCanvas.feature(6) != null)
            {
                Sprite creditsIcon = new Sprite(Sprite.definition(new int[] {
                    65564, 65564, 65564
                }), false);
                panels[2].setRow(6, 0, MainCanvas.text(190), creditsIcon, 104);
            }
            Sprite exitIcon = new Sprite(Sprite.definition(new int[] {
                65558, 65558, 65558
            }), false);
            panels[2].setRow(7, 0, MainCanvas.text(43), exitIcon, 10);
            panels[2].animation = new Sprite(Sprite.definition(65795), true);
            panels[2].setSize(MainCanvas.width(), MainCanvas.height());
        }
    }

    private static final void createSettingsPanels(int progress)
    {
        // Above 30: confirm panel 3 and pause panel 5, whose rows are 113 resume without loading,
        // 115 leave through panel 26, and the sound row.
        if(progress > 30 && panels[3] == null)
        {
            panels[3] = (Panel)GameMidlet.instance().newPanel();
            panels[3].create(1, 1, 0);
            panels[3].setButton(2, 0);
            panels[3].setButton(7, 1);
            panels[3].setRow(0, 1, MainCanvas.text(35), -1);
            panels[3].setSize(MainCanvas.width(), MainCanvas.height());
            if(panels[5] == null)
            {
                panels[5] = (Panel)GameMidlet.instance().newPanel();
                panelTargets[5] = 2;
                panels[5].create(0, 3, 0);
                panels[5].setTitle(MainCanvas.text(180), (Image)null, 1);
                panels[5].setButton(0, 0);
                panels[5].setButton(13, 1);
                Sprite pauseIcon = new Sprite(Sprite.definition(new int[] {
                    65576, 65576, 65576
                }), false);
                panels[5].setRow(0, 0, MainCanvas.text(47), pauseIcon, 113);
                panels[5].setRow(1, 0, MainCanvas.text(37), pauseIcon, 115);
                addSoundRow(panels[5]);
                panels[5].setSize(MainCanvas.width(), MainCanvas.height());
            }
        }
        // Above 50: settings panel 6 (sound row, language row 3 when there are several languages,
        // reset row 4 opening panel 20), language list 7 whose rows target 101, and list 9 whose
        // rows open pages 11, 12, 13 and 15.
        if(progress > 50 && panels[6] == null)
        {
            panels[6] = (Panel)GameMidlet.instance().newPanel();
            panelTargets[6] = 2;
            panels[6].create(0, 5, 0);
            panels[6].setTitle(MainCanvas.text(32), (Image)null, 1);
            panels[6].setButton(0, 0);
            panels[6].setButton(5, 1);
            addSoundRow(panels[6]);
            if(MainCanvas.languages().length > 1)
            {
                Sprite languageIcon = new Sprite(Sprite.definition(new int[] {
                    65594, 65594, 65594
                }), false);
                panels[6].setRow(3, 0, MainCanvas.text(33), languageIcon, 7);
            }
            Sprite resetIcon = new Sprite(Sprite.definition(new int[] {
                65588, 65588, 65588
            }), false);
            panels[6].setRow(4, 0, MainCanvas.text(41), resetIcon, 20);
            panels[6].setSize(MainCanvas.width(), MainCanvas.height());
            if(MainCanvas.languages().length > 1)
            {
                String languageRows[][] = MainCanvas.languages();
                panels[7] = (Panel)GameMidlet.instance().newPanel();
                panelTargets[7] = 6;
                panels[7].create(0, languageRows.length, 0);
                panels[7].setTitle(MainCanvas.text(33), (Image)null, 1);
                panels[7].setButton(0, 0);
                panels[7].setButton(5, 1);
                for(int i = 0; i < languageRows.length; i++)
                    panels[7].setRow(i, 0, languageRows[i][0], 101);

                panels[7].setSize(MainCanvas.width(), MainCanvas.height());
            }
            panels[9] = (Panel)GameMidlet.instance().newPanel();
            panelTargets[9] = 2;
            panels[9].create(0, 6, 0);
            panels[9].setTitle(MainCanvas.text(38), (Image)null, 1);
            Sprite helpIcon = new Sprite(Sprite.definition(new int[] {
                65590, 65590, 65590
            }), false);
            panels[9].setRow(0, 0, MainCanvas.text(39), helpIcon, 11);
            panels[9].setRow(1, 0, MainCanvas.text(55), helpIcon, 12);
            panels[9].setRow(2, 0, MainCanvas.text(53), helpIcon, 13);
            panels[9].setRow(4, 0, MainCanvas.text(54), helpIcon, 15);
            panels[9].setButton(0, 0);
            panels[9].setButton(5, 1);
            panels[9].setSize(MainCanvas.width(), MainCanvas.height());
        }
    }

    private static final void createPagePanels(int progress)
    {
        // Above 70: pages 11, 12, 13 and 15, each with one text row and button 5 leading back to
        // panel 9.
        if(progress > 70 && panels[11] == null)
        {
            for(int id = 11; id <= 16; id++)
            {
                if(id == 14 || id == 16)
                    continue;
                panels[id] = (Panel)GameMidlet.instance().newPanel();
                panelTargets[id] = 9;
                panels[id].create(1, 1, 0);
                panels[id].setButton(5, 0);
                int titleText = -1;
                int helpText = -1;
                if(id == 11)
                {
                    titleText = 39;
                    helpText = 156;
                } else
                if(id == 12)
                {
                    titleText = 55;
                    helpText = 161;
                } else
                if(id == 13)
                {
                    titleText = 53;
                    helpText = 159;
                } else
                if(id == 14)
                {
                    titleText = 52;
                    helpText = 158;
                } else
                if(id == 15)
                {
                    titleText = 54;
                    helpText = 160;
                } else
                if(id == 16)
                {
                    titleText = 40;
                    helpText = 157;
                }
                panels[id].setTitle(MainCanvas.text(titleText), (Image)null, 1);
                panels[id].setRow(0, 1, MainCanvas.text(helpText), -1);
                panels[id].setSize(MainCanvas.width(), MainCanvas.height());
            }

        }
        // Above 90: panel 10, popups 17, 18 and 25 and overlay 19 (built together, at 92% by 60%
        // of the screen), reset confirm 20, leave confirm 26, game select 21 and out-of-coins
        // panels 23 and 24.
        if(progress > 90 && panels[10] == null)
        {
            panels[10] = (Panel)GameMidlet.instance().newPanel();
            panels[10].create(1, 3, 0);
            panels[10].setTitle(MainCanvas.text(43), (Image)null, 1);
            if(MainCanvas.feature(10) != null)
                panels[10].setRow(0, 1, MainCanvas.text(45), -1);
            else
                panels[10].setRow(0, 1, MainCanvas.text(44), -1);
            Sprite aboutPicture = new Sprite(Sprite.definition(65724), false);
            panels[10].setRow(1, 1, null, aboutPicture, -1);
            panels[10].setRow(2, 1, MainCanvas.text(46), -1);
            panels[10].setButton(5, 0);
            panelTargets[10] = 2;
            panels[10].setSize(MainCanvas.width(), MainCanvas.height());
            if(panels[17] == null)
            {
                panels[17] = (Panel)GameMidlet.instance().newPanel();
                panels[17].create(2, 4, 1);
                panels[17].setRow(0, 1, MainCanvas.text(89), -1);
                panels[17].setRow(1, 1, null, null, -1);
                panels[17].setRow(2, 1, "", -1);
                panels[17].setRow(3, 1, MainCanvas.text(90), -1);
                panels[17].setButton(1, 0);
                panels[17].setSize(MainCanvas.width() * 92 / 100, MainCanvas.height() * 60 / 100);
                panels[18] = (Panel)GameMidlet.instance().newPanel();
                panels[18].create(2, 1, 1);
                panels[18].setRow(0, 1, MainCanvas.text(92), -1);
                panels[18].setButton(2, 0);
                panels[18].setButton(7, 1);
                panels[18].setSize(MainCanvas.width() * 92 / 100, MainCanvas.height() * 60 / 100);
                panels[25] = (Panel)GameMidlet.instance().newPanel();
                panels[25].create(2, 1, 1);
                panels[25].setRow(0, 1, MainCanvas.text(91), -1);
                panels[25].setButton(2, 0);
                panels[25].setButton(7, 1);
                panels[25].setSize(MainCanvas.width() * 92 / 100, MainCanvas.height() * 60 / 100);
                panels[19] = (Panel)GameMidlet.instance().newPanel();
                panels[19].create(2, 2, 1);
                panels[19].setRow(0, 1, null, null, -1);
                panels[19].setRow(1, 1, "", -1);
                panels[19].setButton(1, 0);
                panels[19].setSize(MainCanvas.width() * 92 / 100, MainCanvas.height() * 60 / 100);
            }
            panels[20] = (Panel)GameMidlet.instance().newPanel();
            panels[20].create(1, 1, 0);
            panels[20].setTitle(MainCanvas.text(41), (Image)null, 1);
            panels[20].setRow(0, 1, MainCanvas.text(42), -1);
            panels[20].setButton(2, 0);
            panels[20].setButton(7, 1);
            panelTargets[20] = 6;
            panels[20].setSize(MainCanvas.width(), MainCanvas.height());
            panels[26] = (Panel)GameMidlet.instance().newPanel();
            panels[26].create(1, 1, 0);
            panels[26].setRow(0, 1, MainCanvas.text(162), -1);
            panels[26].setButton(2, 0);
            panels[26].setButton(7, 1);
            panels[26].setSize(MainCanvas.width(), MainCanvas.height());
            panels[21] = (Panel)GameMidlet.instance().newPanel();
            panels[21].create(0, 5, 0);
            // Screens 120 pixels high or less skip the title on game select.
            if(MainCanvas.height() > 120)
                panels[21].setTitle(MainCanvas.text(30), (Image)null, 1);
            panels[21].setButton(0, 0);
            panels[21].setButton(5, 1);
            panels[21].setRow(0, 0, MainCanvas.text(55), 108);
            panels[21].setRow(1, 0, MainCanvas.text(53), 109);
            panels[21].setRow(3, 0, MainCanvas.text(54), 111);
            panels[21].setRow(4, 0, MainCanvas.text(49), 112);
            panelTargets[21] = 2;
            panels[21].setSize(MainCanvas.width(), MainCanvas.height());
            panels[23] = (Panel)GameMidlet.instance().newPanel();
            panels[23].create(2, 1, 1);
            panels[23].setRow(0, 1, MainCanvas.text(74), -1);
            panels[23].setButton(1, 0);
            panels[23].setSize(MainCanvas.width() * 92 / 100, MainCanvas.height() * 60 / 100);
            panels[24] = (Panel)GameMidlet.instance().newPanel();
            panels[24].create(1, 1, 0);
            panels[24].setRow(0, 1, MainCanvas.text(75), -1);
            panels[24].setButton(1, 0);
            panels[24].setSize(MainCanvas.width(), MainCanvas.height());
        }
        // Soft keys are cleared on each call, whatever stage ran.
        MainCanvas.clearSoftKeys();
    }

    /**
     * Row 2 holds the sound level as its value, read back as value(2) when target 105 arrives in
     * handleMenu.
     */
    private static final void addSoundRow(Panel panel)
    {
        Sprite soundIcon = new Sprite(Sprite.definition(new int[] {
            65556, 65556, 65596
        }), false);
        panel.setValueRow(2, MainCanvas.text(167), soundIcon, MainCanvas.soundLevel(), 5, 105);
    }

    /**
     * Shows message tipTexts[tip] once. Its openedMask bit blocks repeats, and it never replaces
     * a message already up, unless the cheat is armed. Setting status[7] stores the bit with the
     * next save. Returns whether the overlay is up.
     */
    public static final boolean showTip(int tip)
    {
        // && binds before ||, so an armed command shows the tip even over an open message or when
        // already seen; tip 14 uses bit 0x4000.
        if(!overlayShown && (openedMask & 1 << tip) == 0 || cheatArmed)
        {
            showMessage(tipTexts[tip], panelBorder);
            openedMask |= 1 << tip;
            status[7] = 1;
        }
        return overlayShown;
    }

    /**
     * overlayShown stays true until panel 19 reports 0 in update().
     */
    public static final boolean showMessage(int textId, Sprite border)
    {
        panels[19].setRow(0, 1, null, border, -1);
        panels[19].setRow(1, 1, MainCanvas.text(textId), -1);
        panels[19].setSize(MainCanvas.width() * 92 / 100, MainCanvas.height() * 60 / 100);
        panels[19].show();
        overlayShown = true;
        return overlayShown;
    }

    private static final void loadSceneSprites(int progress)
    {
        // Built once progress passes 20; groupIndex goes back to group 0.
        if(progress > 20 && shelfSprites == null)
        {
            groupIndex = 0;
            int shelfIds[] = {
                65728, 65806, 65778, 65763, 65739, 65726, 65824, 65820, 65834, 65828, 
                0x20006, 0x20001, 0x2000c, 65802, 65790, 65787, 65760, 65788, 65759, 65761, 
                65805, 65804, 65815, 65775, 65786, 65789, 65777, 65799, 65803, 65801, 
                65800, 65818, 65819, 65814
            };
            shelfSprites = new Sprite[shelfIds.length];
            for(int i = 0; i < shelfSprites.length; i++)
                shelfSprites[i] = new Sprite(Sprite.definition(shelfIds[i]), true);

        }
    }

    /**
     * shelfSprites ends as null, so loadSceneSprites builds it again.
     */
    private static final void releaseSceneSprites()
    {
        if(shelfSprites != null)
        {
            for(int i = 0; i < shelfSprites.length; i++)
                shelfSprites[i].release();

        }
        shelfSprites = null;
    }

    /**
     * Three multiplier steps, then the top 17 bits give a non-negative start. The group is limited
     * to 0–tier, so higher groups open only at higher tiers; tier 1 with start 70001 gives group 1.
     */
    private static final Sprite pickRandomItem()
    {
        randomSeed = (randomSeed + 1) * -1644122275;
        randomSeed = (randomSeed + 1) * -1644122275;
        randomSeed = (randomSeed + 1) * -1644122275;
        int idx = randomSeed >>> 15;
        Sprite item = null;
        int count = 0;
        for(; count < 4; count++)
        {
            // The group wraps into 0..tier on each try; at tier 0 it is group 0.
            idx %= tier + 1;
            item = collectPrize(idx, -1L);
            if(item != null)
                break;
            idx++;
        }

        return item;
    }

    /**
     * Group 3 and any other value fall to default. Records the slot in prizeSlot and the group in
     * prizeGroup, sets the coin value prizeCoins (10, 20, 30 or 40), sets the collection bit, and
     * returns the slot's sprite.
     */
    public static final Sprite collectPrize(int group, long slot)
    {
        long baseBit;
        long size = 7L;
        int spriteIds[];
        switch(group)
        {
        default:
            baseBit = GROUP_3_BIT;
            spriteIds = (new int[] {
                65688, 65690, 65696, 65698, 65694, 65686, 65692
            });
            prizeCoins = 40;
            break;

        case 0:
            baseBit = GROUP_0_BIT;
            spriteIds = (new int[] {
                131193, 131146, 131199, 131191, 131201, 131197, 131195
            });
            prizeCoins = 10;
            break;

        case 1:
            baseBit = GROUP_1_BIT;
            spriteIds = (new int[] {
                65755, 65757, 65749, 65751, 65745, 65742, 65740
            });
            prizeCoins = 20;
            break;

        case 2:
            baseBit = GROUP_2_BIT;
            spriteIds = (new int[] {
                65704, 65709, 65702, 65713, 65711, 65707, 65700
            });
            prizeCoins = 30;
            break;
        }
        // A slot of -1 picks a random slot within the group
        if(slot == -1L)
        {
            randomSeed = (randomSeed + 1) * -1644122275;
            // randomSeed >>> 12 is non-negative, so the remainder is 0–6.
            slot = (randomSeed >>> 12) % size;
        }
        if(slot != -1L)
        {
            prizeSlot = (int)slot;
            prizeGroup = group;
            // The bit number is baseBit + slot: group 2, slot 4 sets bit 24.
            collectedBits |= 1L << (baseBit + slot);
            return new Sprite(Sprite.definition(spriteIds[(int)slot]), true);
        } else
        {
            return null;
        }
    }

    private static final void drawShelf(Graphics g)
    {
        int frame;
        long bit;
        // The group number is also its background index in shelfSprites.
        switch(groupIndex)
        {
        case 0:
            frame = 0;
            bit = GROUP_0_BIT;
            break;

        case 1:
            frame = 1;
            bit = GROUP_1_BIT;
            break;

        case 2:
            frame = 2;
            bit = GROUP_2_BIT;
            break;

        default:
            frame = 3;
            bit = GROUP_3_BIT;
            break;
        }
        long count = bit + 7L;
        Sprite bg = shelfSprites[frame];
        // Each side strip is 60% of the spare width: a 240-wide screen and 200-wide background
        // give 24-pixel strips, a middle of 192, and side markers 10 pixels in from each edge.
        int border = (MainCanvas.width() - bg.width()) * 6 / 10;
        Panel.fill(g, 0, 0, border, MainCanvas.height(), 0x3d2000);
        Panel.fill(g, MainCanvas.width() - border, 0, border, MainCanvas.height(), 0x3d2000);
        Panel.fill(g, border, 0, MainCanvas.width() - border * 2, MainCanvas.height(), 0x582f00);
        bg.draw(g, MainCanvas.width() / 2, MainCanvas.height() / 2);
        // Markers appear only where another group lies to that side, matching the '4' and '6'
        // limits in handleKey.
        if(groupIndex > 0)
            shelfSprites[4].draw(g, (MainCanvas.width() - bg.width()) / 4, MainCanvas.height() / 2);
        if(groupIndex < 3)
            shelfSprites[5].draw(g, MainCanvas.width() - (MainCanvas.width() - bg.width()) / 4, MainCanvas.height() / 2);
        // q is both the collection bit and the index into shelfSprites.
        for(long q = bit; q < count; q += 1L)
            if((collectedBits & 1L << q) != 0L)
                shelfSprites[(int)q].draw(g, MainCanvas.width() / 2, MainCanvas.height() / 2);

    }

    /**
     * Maps key codes -21, -22 and -20 to -6, -7 and -5; other codes pass through.
     */
    public static int minisoyoKeyConvert(int act)
    {
        if(act == -21)
            return -6;
        if(act == -22)
            return -7;
        if(act == -20)
            return -5;
        return act;
    }

    /**
     * Pairs of codes share a result: -5 and '5' give 8, -1 and '2' give 1, -2 and '8' give 6, -3
     * and '4' give 2, -4 and '6' give 5; '#', '*', '9' and '7' give 12, 11, 10 and 9; -6 and -7
     * give 0 like any other code. These values match the MIDP Canvas game-action constants UP 1,
     * LEFT 2, RIGHT 5, DOWN 6, FIRE 8 and GAME_A to GAME_D 9–12.
     */
    public static int minisoyoGameAction(int keyCode)
    {
        if(keyCode == -6)
            return 0;
        if(keyCode == -7)
            return 0;
        if(keyCode == -5)
            return 8;
        if(keyCode == 53)
            return 8;
        if(keyCode == -1)
            return 1;
        if(keyCode == 50)
            return 1;
        if(keyCode == -2)
            return 6;
        if(keyCode == 56)
            return 6;
        if(keyCode == -3)
            return 2;
        if(keyCode == 52)
            return 2;
        if(keyCode == -4)
            return 5;
        if(keyCode == 54)
            return 5;
        if(keyCode == 35)
            return 12;
        if(keyCode == 42)
            return 11;
        if(keyCode == 57)
            return 10;
        return keyCode != 55 ? 0 : 9;
    }

    /**
     * Reverses minisoyoGameAction toward the negative codes and '7', '9', '*', '#': action 1 gives
     * -1, 8 gives -5, 12 gives '#' (35); anything else gives 0.
     */
    public static int minisoyoKeyCode(int act)
    {
        if(act == 1)
            return -1;
        if(act == 6)
            return -2;
        if(act == 2)
            return -3;
        if(act == 5)
            return -4;
        if(act == 8)
            return -5;
        if(act == 9)
            return 55;
        if(act == 10)
            return 57;
        if(act == 11)
            return 42;
        return act != 12 ? 0 : 35;
    }

}
