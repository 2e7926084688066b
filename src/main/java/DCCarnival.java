import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All state is static. state is the screen being run and drawn. pendingState is the screen to
 * switch to on the next update, or -1 when none. nextPanel is a menu panel waiting to be shown
 * once state is 0, or -1 when none.
 */
public class DCCarnival extends h
{

    private static int pendingState = 0;
    private static int state;
    private static int returnState;
    private static int previousState;
    private static boolean reloading;
    private static boolean introFinished;
    private static j panels[];
    private static int panelTargets[];
    private static int nextPanel;
    private static int activePanel;
    public static boolean a_9;
    public static boolean b_4;
    public static boolean c_2;
    private static Image images[];
    private static b backgroundLayer;
    private static b groundTile;
    private static b foreground;
    private static b mascot;
    public static Image a_12;
    private static b panelBorder;
    public static int a_13;
    private static c messageBox;
    private static k choiceMenu;
    private static boolean pendingChoice;
    private static int timer;
    /**
     * How the code uses a_16: [1] is loading progress 0–100; [3] and [7] are set when records "s"
     * and "sg" need writing; [4]–[6] hold the target, panel and reinit flag stored by goToPanel;
     * [2] is set once an "s" record or i.b_6(7) exists.
     */
    public static int a_16[] = new int[8];
    /**
     * Indexed by the bit number passed to a_8, so valid masks are 0–16, each with its own bit in
     * openedMask.
     */
    private static final int panelIds[] = {
        58, 60, 61, 62, 63, 64, 65, 66, 67, 68, 
        69, 70, 71, 72, 73, 59, 76
    };
    /**
     * The row is the item group 0–3 and the column the slot 0–6, the same pair a(int, long) stores
     * in j_3 and k_2. For example, group 2, slot 4 gives text 118.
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
    private static int openedMask;
    public static int b_6;
    private static int lootPanel;
    private static int pendingAlerts;
    public static int b_7[];
    private static String levelNames[][];
    private static boolean reopenFlag;
    private static boolean pendingDelay;
    public static b a_19[];
    public static int c_4;
    private static int cheatBuffer;
    private static boolean cheatUnlocked;
    private static boolean cheatArmed;
    public static int d_5;
    /**
     * Bit offsets of the four groups in collectedBits. Each group owns seven bits, so group 0 uses
     * 6–12 and group 3 uses 27–33.
     */
    public static final int e_5 = 6;
    public static final int f_4 = 13;
    public static final int g_4 = 20;
    public static final int h_3 = 27;
    private static int groupIndex;
    private static long collectedBits;
    public static b b_8[];
    public static int i_3;
    public static int j_3;
    public static int k_2;

    static 
    {
        reloading = false;
        introFinished = false;
        c_2 = false;
        pendingDelay = false;
        // Seed for the multiplier steps in pickRandomItem and a(int, long); the cast keeps only
        // the low 32 bits of the clock.
        c_4 = (int)System.currentTimeMillis();
    }

    public DCCarnival()
    {
    }

    /**
     * a_19 gets 11 entries, so the index + 7 lookup in the score draw stays in range only for
     * index 0–3.
     */
    public static final void a_6()
    {
        int badgeIds[] = {
            -1, 131161, 131165, 131164, -1, 131149, 131213, -1, 65672, 65776, 
            65744
        };
        a_19 = new b[badgeIds.length];
        for(int i = 0; i < badgeIds.length; i++)
            a_19[i] = new b(b.a(badgeIds[i]), false);

    }

    /**
     * The balance never drops below zero; spending 30 from 25 leaves 0.
     */
    public static final void a_7(int amount)
    {
        b_6 -= amount;
        if(b_6 < 0)
            b_6 = 0;
        for(int i = 7; i < 10; i++)
            a_19[i].b(0);

    }

    /**
     * Does nothing until a_6 has built a_19, since d() calls this every update, including before
     * the sprites exist.
     */
    public static final void b(int amount)
    {
        if(a_19 == null)
            return;
        for(int i = 7; i < 10; i++)
            a_19[i].a_3(amount);

    }

    /**
     * Draws num right to left in seven cells, starting three cell widths right of centre. Cells
     * past the last digit get frame 0, while the units cell always gets a digit frame, so 0 still
     * shows one digit. For example, 305 draws frames 6, 1, 4, then 0 four times.
     */
    public static final void a(Graphics g, int num, int index)
    {
        int screenW = i.e();
        int screenH = i.a();
        b robi = a_19[index];
        b num2 = a_19[5];
        int xPos = screenW / 2 + num2.e() * 3;
        int yPos = 0;
        int top = screenH;
        yPos = screenH - robi.d();
        robi.a(g, screenW / 2, screenH);
        for(int i = 0; i < 7; i++)
        {
            int number;
            if(num <= 0 && i != 0)
                number = 0;
            else
                number = num % 10 + 1;
            num2.b(number);
            num2.a(g, xPos, yPos);
            xPos -= num2.e();
            num /= 10;
        }

        // a_19 has 11 entries, so index 4 would reach past the end.
        if(index != 4)
            a_19[index + 7].a(g, 0, top);
    }

    public final j a_3()
    {
        return new j();
    }

    /**
     * While the scene is reloading, every key is dropped. Below, action 0 sets a held-key bit and
     * action 1 clears the same bit.
     */
    public final void a(int keyCode, int action)
    {
        if(reloading)
            return;
        if(action == 0)
            if(cheatArmed)
            {
                // One key is taken after arming. action becomes 3, so the handlers below no longer
                // see action 0 for this key.
                cheatArmed = false;
                action = 3;
                if(keyCode == 49)
                    b_6 += 50;
                else
                if(keyCode == 50)
                {
                    // 48 set bits cover bits 0–47, which includes every group bit 6–33.
                    collectedBits = 0xffffffffffffL;
                } else
                if(keyCode == 51)
                    if(b_6 < 100)
                    {
                        // Raises the balance to the next tier threshold (100, 250, 500) with the
                        // matching d_5. From 500 or more, it drops back to 25 and tier 0.
                        b_6 = 100;
                        d_5 = 1;
                    } else
                    if(b_6 < 250)
                    {
                        b_6 = 250;
                        d_5 = 2;
                    } else
                    if(b_6 < 500)
                    {
                        b_6 = 500;
                        d_5 = 3;
                    } else
                    {
                        b_6 = 25;
                        d_5 = 0;
                    }
            } else
            if(cheatUnlocked)
            {
                if(keyCode == 48)
                {
                    // a_8(14) runs after arming, so its message shows even if bit 14 is already in
                    // openedMask.
                    cheatArmed = true;
                    a_8(14);
                }
            } else
            {
                // Each digit key shifts one nibble into the unlock sequence
                cheatBuffer = keyCode - 48 & 0xf | cheatBuffer << 4;
                // Only the last eight presses count, because each press shifts the oldest nibble
                // out of the int. Non-digit keys shift in too, since only the low four bits of
                // keyCode - 48 are kept.
                if(cheatBuffer == 1110602534)
                {
                    cheatUnlocked = true;
                    a_8(13);
                }
            }
        // While overlay panel 19 is up, it takes all input and the screen below gets none.
        if(b_4)
        {
            panels[19].d(keyCode, action);
            return;
        }
        switch(state)
        {
        case 0: // '\0'
            if(a_16[0] == 0)
                a_16[0] = 1;
            panels[activePanel].d(keyCode, action);
            // On panel 0, action 0 or 3 passes the highlighted row's second column to i.a at once.
            if(activePanel == 0 && (action == 3 || action == 0))
            {
                int idx = panels[0].d_4;
                i.a(0, levelNames[idx][1]);
                return;
            }
            break;

        case 11: // '\013'
        case 4: // '\004'
        case 5: // '\005'
        case 6: // '\006'
            // a_13 keeps one bit per held key: '4' 1, '6' 2, '2' 4, '8' 8, '5' 0x10. Holding '4'
            // and '5' gives 0x11.
            if(action == 0)
                switch(i.a_9(keyCode))
                {
                case 52: // '4'
                    a_13 |= 1;
                    break;

                case 54: // '6'
                    a_13 |= 2;
                    break;

                case 50: // '2'
                    a_13 |= 4;
                    break;

                case 56: // '8'
                    a_13 |= 8;
                    break;

                case 53: // '5'
                    a_13 |= 0x10;
                    break;

                default:
                    break;
                }
            if(action == 1)
                switch(i.a_9(keyCode))
                {
                case 52: // '4'
                    // -2, -3, -5, -9 and 0xffffffef are the complements of 1, 2, 4, 8 and 0x10.
                    a_13 &= -2;
                    break;

                case 54: // '6'
                    a_13 &= -3;
                    break;

                case 50: // '2'
                    a_13 &= -5;
                    break;

                case 56: // '8'
                    a_13 &= -9;
                    break;

                case 53: // '5'
                    a_13 &= 0xffffffef;
                    break;

                default:
                    break;
                }
            // Storing returnState lets items 106 and 113 on panel 5 come back to this same game.
            if(action == 3 && keyCode == 9)
            {
                returnState = state;
                openPanel(5, false, true);
                return;
            }
            break;

        case 2: // '\002'
        case 1: // '\001'
            // Any action 0 in states 1 and 2 sets the '5' bit, and updateSplash and updateIntro
            // end early on any bit.
            if(action == 0)
            {
                a_13 |= 0x10;
                return;
            }
            break;

        case 12: // '\f'
            panels[activePanel].d(keyCode, action);
            return;

        case 8: // '\b'
            messageBox.a(keyCode, action);
            return;

        case 15: // '\017'
            choiceMenu.a(keyCode, action);
            break;

        case 7: // '\007'
            if(i.b_6(6) != null)
            {
                a.a(keyCode, action);
                return;
            }
            break;

        case 9: // '\t'
            if(i.b_6(5) != null)
            {
                e.a(keyCode, action);
                return;
            }
            break;

        case 13: // '\r'
        case 17: // '\021'
            panels[activePanel].d(keyCode, action);
            return;

        case 14: // '\016'
            if(action == 0)
                switch(i.a_9(keyCode))
                {
                case 52: // '4'
                    // groupIndex stays within 0–3, the four groups drawMinigame handles.
                    if(groupIndex > 0)
                        groupIndex--;
                    break;

                case 54: // '6'
                    if(groupIndex < 3)
                        groupIndex++;
                    break;

                case 53: // '5'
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
     * Event 0 moves a running game to panel 5 and hides the overlay, keeping its flag in c_2.
     * Event 1 brings the overlay back only when returning to panel 4 or 5 or to state 14. Event 4
     * starts a full rebuild, but only after the intro has finished.
     */
    public final void c(int event)
    {
        if(reloading)
            return;
        if(event == 2)
            setState(16, true);
        if(event == 0)
        {
            a_16[0] = 0;
            if(state == 4 || state == 5 || state == 6 || state == 11)
            {
                returnState = state;
                openPanel(5, false, true);
            }
            c_2 = b_4;
            previousState = state;
            b_4 = false;
        }
        if(event == 1)
        {
            j.c();
            // && binds tighter than ||, so previousState 14 alone is enough.
            if(c_2 && (previousState == 0 && (activePanel == 4 || activePanel == 5) || previousState == 14))
            {
                b_4 = true;
                c_2 = false;
            }
        }
        if(event == 5)
        {
            setState(15, true);
            if(b_4)
                b_4 = false;
        }
        if(event == 4 && introFinished)
            reloading = true;
    }

    public final String[][] a_4()
    {
        return (new String[][] {
            {
                i.a_10(31)
            }
        });
    }

    public final String a(int n)
    {
        return (new StringBuffer()).append("").append(n).toString();
    }

    /**
     * The order is fixed: the pending state is applied first, then the queued panel. A panel
     * queued by openPanel therefore shows in the same frame that state becomes 0.
     */
    public final void d(int dt)
    {
        // Rebuild: drop every game module and panel, recreate the off-screen image, and build all
        // panels at progress 100 so every staged step runs at once. Then re-enter a screen; states
        // 0, 7, 8, 9 and 15 are kept as they are.
        if(reloading)
        {
            if(b_4)
                b_4 = false;
            d.b();
            f.a_3();
            g.b_3();
            releaseSceneSprites();
            clearPanels(true);
            a_12 = Image.createImage(i.e(), i.a());
            createHudPanel(100);
            createSettingsPanels(100);
            createShopPanels(100);
            // A load that was heading for the save step (10) goes straight to the stored goToPanel
            // target.
            if(state == 3 && pendingState == 10)
                setState(a_16[4], true);
            else
            if(state == 3)
                setState(pendingState, true);
            else
            if(state == 0 && (activePanel == 4 || activePanel == 5))
                setState(returnState, true);
            else
            if(state != 0 && state != 7 && state != 8 && state != 9 && state != 15)
            {
                // Game over resumes at game select, and the loot screen replays the game it came
                // from.
                if(state == 17)
                    setState(12, true);
                else
                if(state == 13)
                    setState(lootPanel, true);
                else
                    setState(state, true);
            }
            reloading = false;
            return;
        }
        applyPendingState();
        advancePanel();
        // The overlay freezes the screen below. When the overlay reports 0, the screen resumes
        // with i.b, using 5 for state 14 and 9 otherwise.
        if(b_4)
        {
            int overlayEvent[] = panels[19].a_3(dt);
            if(overlayEvent != null && overlayEvent[0] == 0)
            {
                b_4 = false;
                if(state == 14)
                {
                    i.b_3();
                    i.b(5, 0);
                } else
                {
                    i.b_3();
                    i.b(9, 0);
                }
            }
            return;
        }
        boolean showReward = false;
        int rewardCoins = 0;
        b rewardIcon = null;
        int rewardText = 0;
        b(dt);
        switch(state)
        {
        case 1: // '\001'
            updateSplash();
            c();
            break;

        case 0: // '\0'
            handleMenu();
            c();
            break;

        case 3: // '\003'
            // Progress climbs 5 per frame, so a full load takes 20 frames and passes exactly
            // through 50 and 100.
            a_16[1] += 5;
            if(pendingState != 16)
                groundTile.a_3(dt);
            c();
            break;

        case 2: // '\002'
            updateIntro();
            c();
            break;

        case 10: // '\n'
            // This is the second half of goToPanel, after the save step. Target 0 means show panel
            // a_16[5], rebuilding it through the loading screen if clearPanels removed it.
            if(a_16[4] == 0)
                openPanel(a_16[5], panels[a_16[5]] == null, a_16[6] == 1);
            else
                setState(a_16[4], a_16[6] == 1);
            break;

        case 12: // '\f'
            int evt[] = panels[activePanel].a_3(dt);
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

        case 7: // '\007'
            if(i.b_6(6) != null)
            {
                if(a.a(dt) != 0)
                    openPanel(2, false, false);
                c();
            }
            break;

        case 8: // '\b'
            if(messageBox.a_3(dt) == 1)
                openPanel(2, false, false);
            c();
            break;

        case 15: // '\017'
            // pendingChoice is set only in state 16. It makes the choice menu lead on to panel 1
            // instead of panel 2.
            int result = choiceMenu.a_3(dt);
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

        case 9: // '\t'
            if(i.b_6(5) != null)
            {
                int res = e.a(dt);
                switch(res)
                {
                case 1: // '\001'
                case 2: // '\002'
                    openPanel(2, false, false);
                    break;

                case 3: // '\003'
                    h.a().d_2 = true;
                    break;
                }
                c();
            }
            break;

        case 16: // '\020'
            // Until a_16[2] is set, multiple i.a_5() rows send the first visit to the selection on
            // panel 0.
            if(a_16[2] == 0 && i.b_6(7) != null && i.a_5().length > 1)
                a_16[2] = 1;
            if(i.a_5().length > 1 && a_16[2] == 0)
            {
                openPanel(0, false, true);
                break;
            }
            if(choiceMenu.a(2))
            {
                setState(15, false);
                pendingChoice = true;
            } else
            {
                openPanel(1, false, true);
            }
            break;

        case 5: // '\005'
            // -1 ends a round. With no balance left and nothing won, the game is over; otherwise
            // the reward screen follows, with lootPanel recording the game.
            int goldResult = g.a_6(dt);
            if(goldResult == -1)
            {
                rewardCoins = g.a();
                if(b_6 == 0 && rewardCoins == 0)
                {
                    setState(17, false);
                    break;
                }
                if(rewardCoins > 0)
                {
                    // itemIds must be read before a(int, long) runs, because that call overwrites
                    // j_3 and k_2 and sets the item's collection bit.
                    rewardText = itemIds[g.c()][g.b()];
                    a(g.c(), (long)g.b());
                    rewardIcon = g.a_3();
                }
                lootPanel = 5;
                showReward = true;
            }
            break;

        case 6: // '\006'
            // a_8 shows nothing once its bit is in openedMask, and it does not replace a message
            // already up. So 11 and 12 each appear once, on separate frames.
            a_8(11);
            a_8(12);
            goldResult = f.a_4(dt);
            if(goldResult == -1)
            {
                rewardCoins = f.a();
                if(b_6 == 0 && rewardCoins == 0)
                {
                    setState(17, false);
                    rewardText = itemIds[j_3][k_2];
                    break;
                }
                // Only a win equal to f.t earns an item. The coin award is then replaced by i_3,
                // the group value of 10, 20, 30 or 40, which pickRandomItem must set first.
                if(rewardCoins == f.t)
                {
                    rewardIcon = pickRandomItem();
                    rewardText = itemIds[j_3][k_2];
                    rewardCoins = i_3;
                } else
                {
                    rewardIcon = null;
                    rewardText = 0;
                }
                lootPanel = 6;
                showReward = true;
            }
            break;

        case 11: // '\013'
            a_8(10);
            goldResult = d.a_5(dt);
            if(goldResult == -1)
            {
                rewardCoins = d.a();
                if(b_6 == 0 && rewardCoins == 0)
                {
                    setState(17, false);
                    break;
                }
                if(rewardCoins == d.s)
                {
                    rewardIcon = pickRandomItem();
                    rewardText = itemIds[j_3][k_2];
                    rewardCoins = i_3;
                } else
                {
                    rewardIcon = null;
                    rewardText = 0;
                }
                lootPanel = 11;
                showReward = true;
            }
            break;

        case 14: // '\016'
            a_8(1);
            break;

        case 13: // '\r'
            int lootResult[] = panels[activePanel].a_3(dt);
            // lootResult[1] picks what follows: 1 shows panel 25, 2 replays the same game, and
            // anything else returns to game select. A zero balance overrides all of these.
            if(lootResult != null && lootResult[0] == 0)
                if(b_6 == 0)
                    setState(17, false);
                else
                if(lootResult[1] == 1)
                {
                    activePanel = 25;
                    panels[activePanel].b();
                } else
                if(lootResult[1] == 2)
                    setState(lootPanel, false);
                else
                    setState(12, true);
            break;

        case 17: // '\021'
            int closeResult[] = panels[activePanel].a_3(dt);
            if(closeResult != null && closeResult[0] == 0)
                if(activePanel == 23)
                {
                    activePanel = 24;
                    panels[activePanel].b();
                } else
                {
                    b_6 = 25;
                    a_16[7] = 1;
                    goToPanel(12, -1, true);
                    collectedBits = 0L;
                }
            break;
        }
        if(showReward)
            a(rewardCoins, rewardIcon, rewardText);
        // After a tier rise, alerts 87 and 88 show one after the other, but only during states 4,
        // 5, 6 and 11. pendingAlerts counts down from 2 to 0.
        if(pendingAlerts > 0)
        {
            if(state == 4 || state == 5 || state == 6 || state == 11)
            {
                if(pendingAlerts == 2)
                    a(87, null);
                else
                if(pendingAlerts == 1)
                    a(88, null);
                pendingAlerts--;
            }
            return;
        } else
        {
            return;
        }
    }

    /**
     * A positive amount is added to the balance and fills panel 17, with item art and name only
     * when both icon and textIdx are given. Nothing won shows panel 18 instead. In both cases the
     * record is saved before state 13 shows the panel.
     */
    public static final void a(int amount, b icon, int textIdx)
    {
        if(amount > 0)
        {
            activePanel = 17;
            b_6 += amount;
            if(textIdx != 0 && icon != null)
            {
                panels[17].a(1, 1, null, icon, -1);
                panels[17].a(2, 1, i.a_10(textIdx), -1);
                panels[17].a(3, 1, i.a(i.a_10(90), new String[] {
                    (new StringBuffer()).append("").append(amount).toString()
                }), -1);
            } else
            {
                panels[17].a(1, 1, null, null, -1);
                panels[17].a(2, 1, null, -1);
                panels[17].a(3, 1, i.a(i.a_10(122), new String[] {
                    (new StringBuffer()).append("").append(amount).toString()
                }), -1);
            }
            // Popups use 92% by 60% of the screen; a 240 by 320 screen gives 220 by 192.
            panels[17].b(i.e() * 92 / 100, i.a() * 60 / 100);
        } else
        {
            activePanel = 18;
        }
        b(b_6, 20);
        a_16[7] = 1;
        goToPanel(13, -1, false);
    }

    /**
     * Does nothing while the cheat is unlocked, the same as saveGame.
     */
    public static final void b(int value, int extra)
    {
        if(cheatUnlocked)
            return;
        int v[] = {
            value
        };
        messageBox.a(0, v, null);
        if(i.b_6(3) != null)
        {
            int v2[] = {
                extra
            };
            messageBox.a(-1, v2, null);
        }
    }

    /**
     * Frees the three game modules and the scene sprites, except the one keepState is about to
     * use. For states outside this list, nothing is freed.
     */
    private static void releasePanels(int keepState)
    {
        if(keepState == 11 || keepState == 6 || keepState == 5 || keepState == 14 || keepState == 4 || keepState == 12 || keepState == 0)
        {
            if(keepState != 11)
                d.b();
            if(keepState != 6)
                f.a_3();
            if(keepState != 5)
                g.b_3();
            if(keepState != 14)
                releaseSceneSprites();
        }
    }

    /**
     * With all false, panels 4, 5, 17–19 and 23–26 survive.
     */
    private static final void clearPanels(boolean all)
    {
        for(int i = 0; i < panels.length; i++)
            if(all || i != 4 && i != 17 && i != 18 && i != 19 && i != 5 && i != 23 && i != 24 && i != 25 && i != 26)
                panels[i] = null;

    }

    /**
     * With showProgress, the switch passes through loading state 3 with progress reset to 0, after
     * unused modules are freed. Without it, pendingState is entered on the next update with no
     * loading, so the staged builds in applyPendingState are skipped.
     */
    private static final void setState(int newState, boolean showProgress)
    {
        if(showProgress)
        {
            a_16[1] = 0;
            state = 3;
            releasePanels(newState);
        }
        i.e_3();
        i.b_3();
        pendingState = newState;
    }

    /**
     * Queues a panel for state 0. When fromMenu is set and panel 2 is missing, the loading screen
     * runs first. reinit resets the panel before it shows.
     */
    private static final void openPanel(int panel, boolean fromMenu, boolean reinit)
    {
        if(fromMenu && panels[2] == null)
        {
            releasePanels(0);
            a_16[1] = 0;
            state = 3;
            i.e_3();
            i.b_3();
        }
        if(reinit && panels != null && panels[panel] != null)
            panels[panel].a();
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
                i.a(0x10000, -1);
                a_16[0] = 2;
            }
        }
        // A queued panel waits until state is 0.
        if(nextPanel == -1 || state != 0)
        {
            return;
        } else
        {
            activePanel = nextPanel;
            panels[activePanel].b();
            nextPanel = -1;
            // Panels 4, 5, 6, 7, 20 and 26 set a_16[0] to 1. Any other panel except 0 and 1 moves
            // a_16[0] from 1 to 2.
            if(activePanel != 1 && activePanel != 0)
            {
                if(activePanel == 4 || activePanel == 5 || activePanel == 6 || activePanel == 20 || activePanel == 7 || activePanel == 26)
                {
                    i.e_3();
                    i.d_3();
                    a_16[0] = 1;
                    return;
                }
                if(a_16[0] == 1)
                {
                    i.a(0x10000, -1);
                    a_16[0] = 2;
                }
            }
            return;
        }
    }

    /**
     * Runs every frame. d_5 only ever rises: 100, 250 and 500 coins give tiers 1, 2 and 3, so 260
     * coins at tier 0 gives tier 2 and queues both alerts. A loading target then builds its stage
     * and returns early until progress reaches 100; only after that does state take pendingState.
     */
    private static final void applyPendingState()
    {
        int oldTier = d_5;
        if(b_6 >= 500 && d_5 != 3)
            d_5 = 3;
        if(b_6 >= 250 && d_5 < 2)
            d_5 = 2;
        else
        if(b_6 >= 100 && d_5 < 1)
            d_5 = 1;
        if(oldTier < d_5)
            pendingAlerts = 2;
        switch(pendingState)
        {
        // Nothing is pending.
        case -1: 
            return;

        case 1: // '\001'
            a_16[0] = 1;
            timer = 0;
            a_13 = 0;
            h.a().b();
            break;

        case 0: // '\0'
            if(state == 3)
            {
                createHudPanel(a_16[1]);
                createSettingsPanels(a_16[1]);
                createShopPanels(a_16[1]);
                if(a_16[1] < 100)
                    return;
            }
            if(state == 12)
                i.a(0x10000, -1);
            break;

        case 5: // '\005'
            {
                if(state == 3)
                {
                    g.a(a_16[1]);
                    if(a_16[1] < 100)
                        return;
                }
                // Item 113 sets a_9 when resuming from panel 5, which skips this call. The flag is
                // cleared below on every switch.
                if(!a_9)
                    g.a_4();
                j page = panels[5];
                page.e(2, i.d());
                if(!b_4)
                    i.b(9, 0);
                break;
            }

        case 6: // '\006'
            {
                if(state == 3)
                {
                    f.a(a_16[1]);
                    if(a_16[1] < 100)
                        return;
                }
                if(!a_9)
                    f.b_3();
                j page = panels[5];
                page.e(2, i.d());
                if(!b_4)
                    i.b(9, 0);
                break;
            }

        case 11: // '\013'
            {
                if(state == 3)
                {
                    d.a_4(a_16[1]);
                    if(a_16[1] < 100)
                        return;
                }
                if(!a_9)
                    d.a_3();
                j page = panels[5];
                page.e(2, i.d());
                if(!b_4)
                    i.b(9, 0);
                break;
            }

        case 12: // '\f'
            if(state == 3)
            {
                createHudPanel(a_16[1]);
                createSettingsPanels(a_16[1]);
                createShopPanels(a_16[1]);
                if(a_16[1] < 100)
                    return;
            }
            activePanel = 21;
            panels[activePanel].b();
            break;

        case 16: // '\020'
            if(state == 3)
            {
                loadAssets(a_16[1]);
                if(a_16[1] < 100)
                    return;
            }
            break;

        case 13: // '\r'
            panels[activePanel].b();
            break;

        case 14: // '\016'
            if(state == 3)
            {
                loadSceneSprites(a_16[1]);
                if(a_16[1] < 100)
                    return;
            }
            if(b_4)
                i.b(1, 0);
            else
                i.b(5, 0);
            break;

        case 17: // '\021'
            activePanel = 23;
            panels[activePanel].b();
            break;

        case 7: // '\007'
            if(i.b_6(6) != null)
            {
                i.e_3();
                a_16[0] = 1;
                a.a(i.a_10(155));
                i.b_3();
            }
            break;

        case 8: // '\b'
            // Progress moves in steps of 5 from 0, so this runs exactly once per load.
            if(a_16[1] == 50)
            {
                i.e_3();
                a_16[0] = 1;
                messageBox.a(0);
                messageBox.a_5();
            }
            if(a_16[1] < 100)
                return;
            i.b_3();
            break;

        case 9: // '\t'
            if(i.b_6(5) != null)
            {
                i.e_3();
                a_16[0] = 1;
                i.b_3();
            }
            break;

        case 10: // '\n'
            if(state == 3)
            {
                saveProgress(a_16[1]);
                saveGame(a_16[1]);
            }
            if(a_16[1] < 100)
                return;
            break;
        }
        // Held keys and a_9 are cleared on every switch, so neither carries into the next screen.
        a_13 = 0;
        a_9 = false;
        state = pendingState;
        pendingState = -1;
    }

    private static final void handleMenu()
    {
        // evt[0] 1 is a chosen item: evt[1] is 1–26 for a panel or 100 and up for a command.
        // evt[0] 0 is a button whose id is in evt[1].
        int evt[] = panels[activePanel].a_3(h.a().b_3());
        if(evt != null)
        {
            if(evt[0] == 1)
            {
                int target = evt[1];
                if(target > 0 && target < 27)
                    openPanel(target, false, true);
                if(target == 102)
                    setState(8, true);
                if(i.b_6(5) != null && target == 103)
                    setState(9, false);
                if(i.b_6(6) != null && target == 104)
                    setState(7, false);
                if(target == 114)
                {
                    choiceMenu.a(4);
                    setState(15, false);
                }
                if(target == 105)
                {
                    j page = panels[activePanel];
                    i.c(page.a_5(2));
                    i.a_3(page.a_5(2));
                    i.a(65537, 1);
                    a_16[3] = 1;
                    resetPanelTimers();
                }
                if(i.a_5().length > 1)
                {
                    if(target == 100)
                    {
                        i.b_4(panels[0].d_4);
                        a_16[3] = 1;
                        i.b_3();
                        registerMenuItems();
                        createMainMenu();
                        mascot = new b(b.a(131166), true);
                        if(choiceMenu.a(2))
                        {
                            setState(15, false);
                            pendingChoice = true;
                        } else
                        {
                            openPanel(1, false, true);
                        }
                    }
                    if(target == 101)
                    {
                        i.b_4(panels[7].d_4);
                        a_16[3] = 1;
                        i.b_3();
                        registerMenuItems();
                        clearPanels(true);
                        goToPanel(0, 6, true);
                    }
                }
                if(target == 107)
                    setState(12, panels[2] == null);
                if(target == 115)
                {
                    reopenFlag = false;
                    openPanel(26, false, true);
                }
                // Resumes returnState, going through the save step when a_16[3] is set.
                if(target == 106)
                {
                    j.c();
                    if(a_16[3] == 1)
                        goToPanel(returnState, -1, false);
                    else
                        setState(returnState, false);
                    if(c_2)
                    {
                        b_4 = true;
                        c_2 = false;
                    }
                }
                // Resumes without the loading screen; a_9 skips the per-game call in
                // applyPendingState.
                if(target == 113)
                {
                    a_9 = true;
                    setState(returnState, false);
                    j.c();
                    if(c_2)
                    {
                        b_4 = true;
                        c_2 = false;
                        i.b(1, 0);
                    }
                }
            }
            if(evt[0] == 0)
            {
                int btn = evt[1];
                // Button 5 goes back to panelTargets; leaving panel 6 with a_16[3] set saves
                // first.
                if(btn == 5)
                    if(activePanel == 6 && a_16[3] == 1)
                        goToPanel(0, panelTargets[activePanel], true);
                    else
                        openPanel(panelTargets[activePanel], false, false);
                if(btn == 13)
                    if(activePanel == 5)
                    {
                        reopenFlag = true;
                        openPanel(26, false, true);
                    } else
                    if(a_16[3] == 1)
                    {
                        goToPanel(0, 2, true);
                    } else
                    {
                        a_16[3] = 1;
                        saveGame(71);
                        openPanel(2, true, true);
                    }
                switch(activePanel)
                {
                case 26: // '\032'
                    if(btn == 2)
                        if(reopenFlag)
                        {
                            if(a_16[3] == 1)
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

                case 20: // '\024'
                    // Resets the whole record to 25 coins, tier 0, no opened bits and no
                    // collection, then saves it.
                    if(btn == 2)
                    {
                        b_6 = 25;
                        openedMask = 0;
                        collectedBits = 0L;
                        d_5 = 0;
                        a_16[7] = 1;
                        goToPanel(0, 6, true);
                    } else
                    {
                        openPanel(6, false, false);
                    }
                    break;

                case 3: // '\003'
                    if(btn == 2)
                        h.a().d_2 = true;
                    else
                        openPanel(2, false, false);
                    break;

                case 2: // '\002'
                    if(btn == 6)
                        openPanel(3, false, true);
                    break;

                case 1: // '\001'
                    if(btn == 2)
                    {
                        if(i.d() == 0)
                        {
                            i.c(3);
                            i.a_3(3);
                        }
                    } else
                    if(i.d() != 0)
                    {
                        i.c(0);
                        i.a_3(0);
                    }
                    a_16[3] = 1;
                    setState(1, false);
                    return;
                }
            }
        }
    }

    private static final void updateIntro()
    {
        timer += h.a().b_3();
        // Ends when timer reaches 3000, on any held key, or at once when images[1] is missing.
        // Freeing both images means drawLoading draws nothing afterwards.
        if(timer >= 3000 || a_13 != 0 || images[1] == null)
        {
            images[1] = null;
            images[0] = null;
            a_13 = 0;
            introFinished = true;
            goToPanel(0, 2, true);
        }
    }

    private static final void updateSplash()
    {
        timer += h.a().b_3();
        // timer is reset because updateIntro counts from 0 again.
        if(timer >= 3000 || a_13 != 0)
        {
            setState(2, false);
            a_13 = 0;
            timer = 0;
        }
    }

    /**
     * Stores the destination in a_16[4]–[6] and enters state 10 through the loading screen, whose
     * frames run saveProgress and saveGame.
     */
    private static final void goToPanel(int target, int from, boolean reset)
    {
        a_16[4] = target;
        a_16[5] = from;
        a_16[1] = 0;
        if(reset)
            a_16[6] = 1;
        else
            a_16[6] = 0;
        setState(10, true);
    }

    /**
     * Copies i.d() into element 2 of panels 6 and 5.
     */
    private static final void resetPanelTimers()
    {
        j page = panels[6];
        page.e(2, i.d());
        page = panels[5];
        page.e(2, i.d());
    }

    /**
     * Writes record "s" once progress passes 50 with a_16[3] set: i.d(), then i.b() only when
     * i.a_5() has more than one row. loadProgress must read the same fields in the same order.
     */
    private static final void saveProgress(int progress)
    {
        if(progress > 50 && a_16[3] == 1)
        {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            try
            {
                dos.writeInt(i.d());
                if(i.a_5().length > 1)
                    dos.writeInt(i.b());
            }
            catch(Exception ignored) { }
            if(i.b_6(10) != null)
                i.a(true);
            byte data[] = bos.toByteArray();
            i.a("s", data);
            if(i.b_6(10) != null)
                i.a(false);
            // Clearing the flag stops later frames of the same load from writing again.
            a_16[3] = 0;
        }
    }

    private static final void loadProgress()
    {
        // The default 3 stays when the record is missing. A read that fails part way keeps the
        // values already set.
        byte data[] = i.a("s");
        i.c(3);
        i.a_3(3);
        if(data != null)
        {
            try
            {
                ByteArrayInputStream bis = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(bis);
                int value = dis.readInt();
                i.c(value);
                i.a_3(value);
                if(i.a_5().length > 1)
                    i.b_4(dis.readInt());
            }
            catch(Exception ignored) { }
            a_16[2] = 1;
        }
        if(i.b_6(7) != null)
            a_16[2] = 1;
    }

    /**
     * Writes record "sg" once progress passes 70 with a_16[7] set. It holds balance, tier,
     * openedMask and collectedBits, 20 bytes in all.
     */
    private static final void saveGame(int progress)
    {
        if(cheatUnlocked)
            return;
        if(progress > 70 && a_16[7] == 1)
        {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            try
            {
                dos.writeInt(b_6);
                dos.writeInt(d_5);
                dos.writeInt(openedMask);
                dos.writeLong(collectedBits);
            }
            catch(Exception ignored) { }
            byte data[] = bos.toByteArray();
            i.a("sg", data);
            a_16[7] = 0;
        }
    }

    /**
     * Defaults are set before reading, so a missing record starts at 25 coins, tier 0 and no
     * collection. Fields read before a failure keep their values.
     */
    private static final void loadGame()
    {
        byte data[] = i.a("sg");
        b_6 = 25;
        collectedBits = 0L;
        d_5 = 0;
        if(data != null)
            try
            {
                ByteArrayInputStream bis = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(bis);
                b_6 = dis.readInt();
                d_5 = dis.readInt();
                openedMask = dis.readInt();
                collectedBits = dis.readLong();
            }
            catch(Exception ignored) { }
    }

    public final void a(Graphics g)
    {
        if(reloading)
            return;
        // Only game states and 12 draw a layer here; the overlay is drawn last, on top of
        // everything.
        drawSceneLayer(state, g);
        switch(state)
        {
        case 1: // '\001'
            drawIntro(g);
            break;

        case 2: // '\002'
            drawLoading(g);
            break;

        case 3: // '\003'
            drawProgress(g);
            break;

        case 0: // '\0'
            panels[activePanel].a(g, 0, 0);
            break;

        case 8: // '\b'
            messageBox.a(g);
            break;

        case 13: // '\r'
        case 17: // '\021'
            // The loot and game-over popups draw over the game lootPanel names.
            drawSceneLayer(lootPanel, g);
            // Subtraction binds tighter than >>, so this is half of the free space; 240 wide with
            // a 220 panel gives 10.
            int pw = i.e() - panels[activePanel].b_4 >> 1;
            int ph = i.a() - panels[activePanel].c_2 >> 1;
            panels[activePanel].a(g, pw, ph);
            break;

        case 15: // '\017'
            choiceMenu.a(g);
            break;

        case 7: // '\007'
            if(i.b_6(6) != null)
                a.a(g);
            break;

        case 9: // '\t'
            if(i.b_6(5) != null)
                e.a(g);
            break;

        case 14: // '\016'
            drawMinigame(g);
            break;
        }
        if(b_4)
        {
            int pw = i.e() - panels[19].b_4 >> 1;
            int ph = i.a() - panels[19].c_2 >> 1;
            panels[19].a(g, pw, ph);
        }
    }

    private static final void drawSceneLayer(int which, Graphics graphics)
    {
        switch(which)
        {
        case 4: // '\004'
        default:
            break;

        case 5: // '\005'
            g.a(graphics);
            a(graphics, b_6, 1);
            break;

        case 11: // '\013'
            d.a(graphics);
            a(graphics, b_6, 2);
            break;

        case 6: // '\006'
            f.a(graphics);
            a(graphics, b_6, 3);
            break;

        case 12: // '\f'
            panels[activePanel].a(graphics, 0, 0);
            break;
        }
    }

    private static final void drawIntro(Graphics g)
    {
        int screenW = i.e();
        int screenH = i.a();
        g.setColor(0xffffff);
        g.fillRect(0, 0, screenW, screenH);
        // Anchor 3 is HCENTER | VCENTER.
        g.drawImage(images[0], screenW >> 1, screenH >> 1, 3);
    }

    private static final void drawLoading(Graphics g)
    {
        if(images[1] != null)
        {
            int screenW = i.e();
            int screenH = i.a();
            int x = screenW >> 1;
            // y is the bottom edge of the image centred vertically, matching anchor 33 (HCENTER |
            // BOTTOM). A 320-high screen with a 100-high image gives 210.
            int y = screenH - (screenH - images[1].getHeight() >> 1);
            g.setColor(0xffffff);
            g.fillRect(0, 0, screenW, screenH);
            g.drawImage(images[1], x, y, 33);
            mascot.a(g, x, y);
        }
    }

    private static void drawProgress(Graphics g)
    {
        int screenW = i.e();
        int screenH = i.a();
        if(pendingState != 16)
        {
            j.a(g, 0, 0, screenW, screenH, 0x6589bd);
            backgroundLayer.b(0);
            backgroundLayer.a(g, screenW >> 1, screenH >> 1);
            int tileHeight = groundTile.f();
            // Tiles stack upward from the middle until they pass the top.
            for(int y = screenH >> 1; y > 0; y -= tileHeight)
                groundTile.a(g, screenW >> 1, y);

            // Frame 1 is revealed from the middle upward in proportion to progress; an 80-row
            // layer at 45% shows 36 rows.
            int fillH = backgroundLayer.d() * a_16[1] / 100;
            g.setClip(0, (screenH >> 1) - fillH, screenW, fillH);
            backgroundLayer.b(1);
            backgroundLayer.a(g, screenW >> 1, screenH >> 1);
            // Restores the full clip so the foreground is not cut.
            g.setClip(0, 0, screenW, screenH);
            foreground.a(g, screenW >> 1, 0);
        } else
        {
            // Plain bar for target 16. On a 240 by 320 screen the bar is 120 by 10 at (60, 155),
            // filled 58 wide at 50%.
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
            g.fillRect(barX + 2, barY + 2, (barMaxW - 4) * a_16[1] / 100, barH - 4);
        }
    }

    private static final void registerMenuItems()
    {
        i.a(0, 172, null, 0);
        i.a(1, 171, null, 0);
        i.a(2, 173, null, 0);
        i.a(3, 174, null, 1);
        i.a(4, 175, null, 1);
        i.a(5, 176, null, 2);
        i.a(6, 177, null, 3);
        i.a(7, 178, null, 2);
        i.a(8, 179, null, 4);
        i.a(9, 180, i.a_7(0x10011), 2);
        i.a(10, 181, null, 2);
        i.a(11, 182, null, 2);
        i.a(12, 184, null, 0);
        i.a(13, 163, null, 2);
        i.a(100, 36, null, 0);
    }

    /**
     * Runs every frame of the first load. Each step has a null guard, so it runs once: records and
     * panels past 20, the intro image past 40, and the off-screen image and sprites past 60.
     */
    private static final void loadAssets(int progress)
    {
        if(progress > 20 && panels == null)
        {
            loadProgress();
            loadGame();
            try
            {
                b.b_3();
            }
            catch(IOException ignored) { }
            messageBox = i.a_14();
            choiceMenu = i.a_13();
            registerMenuItems();
            // Panel ids run 0–26, matching handleMenu's 1–26 item range.
            panels = new j[27];
            panelTargets = new int[27];
            b indicators[] = {
                new b(b.a(new int[] {
                    65568, 65592
                }), true), new b(b.a(new int[] {
                    65566, 65586
                }), true)
            };
            j.a(indicators[0], indicators[1]);
            createMainMenu();
        }
        if(progress > 40 && images == null)
        {
            images = new Image[2];
            images[0] = i.a_7(0x10010);
            panelBorder = new b(b.a(131280), true);
        }
        if(progress > 60 && a_12 == null)
        {
            a_12 = Image.createImage(i.e(), i.a());
            a_6();
            backgroundLayer = new b(b.a(0x1008c), true);
            groundTile = new b(b.a(0x10091), true);
            foreground = new b(b.a(131203), true);
            images[1] = b.a(65717, 0, 1);
            mascot = new b(b.a(131166), true);
            b_7 = new int[5];
        }
    }

    /**
     * Panel 0 exists only when i.a_5() has more than one row. The first column of each row is its
     * label.
     */
    private static final void createMainMenu()
    {
        if(i.a_5().length > 1)
        {
            levelNames = i.a_5();
            panels[0] = (j)h.a().a_3();
            panels[0].a(0, levelNames.length, 3);
            panels[0].c(0xffffff, 0xffffff);
            panels[0].a_4 = 0;
            panels[0].a(0, 0);
            for(int i = 0; i < levelNames.length; i++)
                panels[0].a(i, 0, levelNames[i][0], 100);

            panels[0].b(i.e(), i.a());
        }
        panels[1] = (j)h.a().a_3();
        panels[1].a(1, 2, 3);
        panels[1].c(0xffffff, 0xffffff);
        panels[1].a_4 = 0;
        panels[1].a(2, 0);
        panels[1].a(7, 1);
        b pwr = new b(b.a(131278), false);
        panels[1].a(0, 1, null, pwr, -1);
        panels[1].a(1, 1, i.a_10(170), -1);
        panels[1].b(i.e(), i.a());
    }

    private static final void createHudPanel(int progress)
    {
        if(progress > 10 && panels[2] == null)
        {
            panels[2] = (j)h.a().a_3();
            panels[2].a(0, 9, 0);
            panels[2].a(null, new b(b.a(131169), true), 1);
            panels[2].a(0, 0);
            panels[2].a(6, 1);
            b choiceIcon = new b(b.a(new int[] {
                65574, 65574, 65574
            }), false);
            // The choice item is added only when choiceMenu.a_5() gives a label.
            String choiceLabel = choiceMenu.a_5();
            if(choiceLabel != null)
                panels[2].a(0, 0, choiceLabel, choiceIcon, 114);
            b playIcon = new b(b.a(new int[] {
                65576, 65576, 65576
            }), false);
            panels[2].a(1, 0, i.a_10(30), playIcon, 107);
            b messageIcon = new b(b.a(new int[] {
                65572, 65572, 65572
            }), false);
            if(i.b_6(3) != null)
                panels[2].a(2, 0, i.a_10(195), messageIcon, 102);
            else
                panels[2].a(2, 0, i.a_10(31), messageIcon, 102);
            b settingsIcon = new b(b.a(new int[] {
                65562, 65562, 65562
            }), false);
            panels[2].a(3, 0, i.a_10(32), settingsIcon, 6);
            b helpIcon = new b(b.a(new int[] {
                65590, 65590, 65590
            }), false);
            panels[2].a(4, 0, i.a_10(38), helpIcon, 9);
            b extraIcon = new b(b.a(new int[] {
                65574, 65574, 65574
            }), false);
            if(i.b_6(5) != null)
                panels[2].a(5, 0, i.a_10(187), extraIcon, 103);
            if(i.b_6(6) != null)
            {
                b moreIcon = new b(b.a(new int[] {
                    65564, 65564, 65564
                }), false);
                panels[2].a(6, 0, i.a_10(190), moreIcon, 104);
            }
            b exitIcon = new b(b.a(new int[] {
                65558, 65558, 65558
            }), false);
            panels[2].a(7, 0, i.a_10(43), exitIcon, 10);
            panels[2].a_7 = new b(b.a(65795), true);
            panels[2].b(i.e(), i.a());
        }
    }

    private static final void createSettingsPanels(int progress)
    {
        if(progress > 30 && panels[3] == null)
        {
            panels[3] = (j)h.a().a_3();
            panels[3].a(1, 1, 0);
            panels[3].a(2, 0);
            panels[3].a(7, 1);
            panels[3].a(0, 1, i.a_10(35), -1);
            panels[3].b(i.e(), i.a());
            if(panels[5] == null)
            {
                panels[5] = (j)h.a().a_3();
                panelTargets[5] = 2;
                panels[5].a(0, 3, 0);
                panels[5].a(i.a_10(180), (Image)null, 1);
                panels[5].a(0, 0);
                panels[5].a(13, 1);
                b opt = new b(b.a(new int[] {
                    65576, 65576, 65576
                }), false);
                panels[5].a(0, 0, i.a_10(47), opt, 113);
                panels[5].a(1, 0, i.a_10(37), opt, 115);
                addExtraButton(panels[5]);
                panels[5].b(i.e(), i.a());
            }
        }
        if(progress > 50 && panels[6] == null)
        {
            panels[6] = (j)h.a().a_3();
            panelTargets[6] = 2;
            panels[6].a(0, 5, 0);
            panels[6].a(i.a_10(32), (Image)null, 1);
            panels[6].a(0, 0);
            panels[6].a(5, 1);
            addExtraButton(panels[6]);
            if(i.a_5().length > 1)
            {
                b zrank = new b(b.a(new int[] {
                    65594, 65594, 65594
                }), false);
                panels[6].a(3, 0, i.a_10(33), zrank, 7);
            }
            b stats = new b(b.a(new int[] {
                65588, 65588, 65588
            }), false);
            panels[6].a(4, 0, i.a_10(41), stats, 20);
            panels[6].b(i.e(), i.a());
            if(i.a_5().length > 1)
            {
                String charData[][] = i.a_5();
                panels[7] = (j)h.a().a_3();
                panelTargets[7] = 6;
                panels[7].a(0, charData.length, 0);
                panels[7].a(i.a_10(33), (Image)null, 1);
                panels[7].a(0, 0);
                panels[7].a(5, 1);
                for(int i = 0; i < charData.length; i++)
                    panels[7].a(i, 0, charData[i][0], 101);

                panels[7].b(i.e(), i.a());
            }
            panels[9] = (j)h.a().a_3();
            panelTargets[9] = 2;
            panels[9].a(0, 6, 0);
            panels[9].a(i.a_10(38), (Image)null, 1);
            b gen = new b(b.a(new int[] {
                65590, 65590, 65590
            }), false);
            panels[9].a(0, 0, i.a_10(39), gen, 11);
            panels[9].a(1, 0, i.a_10(55), gen, 12);
            panels[9].a(2, 0, i.a_10(53), gen, 13);
            panels[9].a(4, 0, i.a_10(54), gen, 15);
            panels[9].a(0, 0);
            panels[9].a(5, 1);
            panels[9].b(i.e(), i.a());
        }
    }

    /**
     * Panels 11, 12, 13 and 15 are built past 70 and the rest past 90. Panels 17, 18, 19 and 25
     * are rebuilt only when 17 is missing, because clearPanels(false) keeps them.
     */
    private static final void createShopPanels(int progress)
    {
        if(progress > 70 && panels[11] == null)
        {
            for(int id = 11; id <= 16; id++)
            {
                if(id == 14 || id == 16)
                    continue;
                panels[id] = (j)h.a().a_3();
                panelTargets[id] = 9;
                panels[id].a(1, 1, 0);
                panels[id].a(5, 0);
                int img = -1;
                int btn = -1;
                if(id == 11)
                {
                    img = 39;
                    btn = 156;
                } else
                if(id == 12)
                {
                    img = 55;
                    btn = 161;
                } else
                if(id == 13)
                {
                    img = 53;
                    btn = 159;
                } else
                if(id == 14)
                {
                    img = 52;
                    btn = 158;
                } else
                if(id == 15)
                {
                    img = 54;
                    btn = 160;
                } else
                if(id == 16)
                {
                    img = 40;
                    btn = 157;
                }
                panels[id].a(i.a_10(img), (Image)null, 1);
                panels[id].a(0, 1, i.a_10(btn), -1);
                panels[id].b(i.e(), i.a());
            }

        }
        if(progress > 90 && panels[10] == null)
        {
            panels[10] = (j)h.a().a_3();
            panels[10].a(1, 3, 0);
            panels[10].a(i.a_10(43), (Image)null, 1);
            if(i.b_6(10) != null)
                panels[10].a(0, 1, i.a_10(45), -1);
            else
                panels[10].a(0, 1, i.a_10(44), -1);
            b ingame = new b(b.a(65724), false);
            panels[10].a(1, 1, null, ingame, -1);
            panels[10].a(2, 1, i.a_10(46), -1);
            panels[10].a(5, 0);
            panelTargets[10] = 2;
            panels[10].b(i.e(), i.a());
            if(panels[17] == null)
            {
                panels[17] = (j)h.a().a_3();
                panels[17].a(2, 4, 1);
                panels[17].a(0, 1, i.a_10(89), -1);
                panels[17].a(1, 1, null, null, -1);
                panels[17].a(2, 1, "", -1);
                panels[17].a(3, 1, i.a_10(90), -1);
                panels[17].a(1, 0);
                panels[17].b(i.e() * 92 / 100, i.a() * 60 / 100);
                panels[18] = (j)h.a().a_3();
                panels[18].a(2, 1, 1);
                panels[18].a(0, 1, i.a_10(92), -1);
                panels[18].a(2, 0);
                panels[18].a(7, 1);
                panels[18].b(i.e() * 92 / 100, i.a() * 60 / 100);
                panels[25] = (j)h.a().a_3();
                panels[25].a(2, 1, 1);
                panels[25].a(0, 1, i.a_10(91), -1);
                panels[25].a(2, 0);
                panels[25].a(7, 1);
                panels[25].b(i.e() * 92 / 100, i.a() * 60 / 100);
                panels[19] = (j)h.a().a_3();
                panels[19].a(2, 2, 1);
                panels[19].a(0, 1, null, null, -1);
                panels[19].a(1, 1, "", -1);
                panels[19].a(1, 0);
                panels[19].b(i.e() * 92 / 100, i.a() * 60 / 100);
            }
            panels[20] = (j)h.a().a_3();
            panels[20].a(1, 1, 0);
            panels[20].a(i.a_10(41), (Image)null, 1);
            panels[20].a(0, 1, i.a_10(42), -1);
            panels[20].a(2, 0);
            panels[20].a(7, 1);
            panelTargets[20] = 6;
            panels[20].b(i.e(), i.a());
            panels[26] = (j)h.a().a_3();
            panels[26].a(1, 1, 0);
            panels[26].a(0, 1, i.a_10(162), -1);
            panels[26].a(2, 0);
            panels[26].a(7, 1);
            panels[26].b(i.e(), i.a());
            panels[21] = (j)h.a().a_3();
            panels[21].a(0, 5, 0);
            if(i.a() > 120)
                panels[21].a(i.a_10(30), (Image)null, 1);
            panels[21].a(0, 0);
            panels[21].a(5, 1);
            panels[21].a(0, 0, i.a_10(55), 108);
            panels[21].a(1, 0, i.a_10(53), 109);
            panels[21].a(3, 0, i.a_10(54), 111);
            panels[21].a(4, 0, i.a_10(49), 112);
            panelTargets[21] = 2;
            panels[21].b(i.e(), i.a());
            panels[23] = (j)h.a().a_3();
            panels[23].a(2, 1, 1);
            panels[23].a(0, 1, i.a_10(74), -1);
            panels[23].a(1, 0);
            panels[23].b(i.e() * 92 / 100, i.a() * 60 / 100);
            panels[24] = (j)h.a().a_3();
            panels[24].a(1, 1, 0);
            panels[24].a(0, 1, i.a_10(75), -1);
            panels[24].a(1, 0);
            panels[24].b(i.e(), i.a());
        }
        // Runs on every call, whether or not anything was built.
        i.b_3();
    }

    private static final void addExtraButton(j panel)
    {
        j page = (j)panel;
        b gold = new b(b.a(new int[] {
            65556, 65556, 65596
        }), false);
        page.a(2, i.a_10(167), gold, i.d(), 5, 105);
    }

    /**
     * Shows message panelIds[mask] once. Its openedMask bit blocks repeats, and it never replaces
     * a message already up, unless the cheat is armed. Setting a_16[7] stores the bit with the
     * next save. Returns whether the overlay is up.
     */
    public static final boolean a_8(int mask)
    {
        if(!b_4 && (openedMask & 1 << mask) == 0 || cheatArmed)
        {
            b border = panelBorder;
            a(panelIds[mask], border);
            openedMask |= 1 << mask;
            a_16[7] = 1;
        }
        return b_4;
    }

    /**
     * b_4 stays true until panel 19 reports 0 in d().
     */
    public static final boolean a(int idx, b border)
    {
        panels[19].a(0, 1, null, border, -1);
        panels[19].a(1, 1, i.a_10(idx), -1);
        panels[19].b(i.e() * 92 / 100, i.a() * 60 / 100);
        panels[19].b();
        b_4 = true;
        return b_4;
    }

    /**
     * Loads the 34 sprites once past progress 20. Index q matches collection bit q, so bits 6–33
     * each have a sprite.
     */
    private static final void loadSceneSprites(int progress)
    {
        if(progress > 20 && b_8 == null)
        {
            groupIndex = 0;
            int miniGoldIds[] = {
                65728, 65806, 65778, 65763, 65739, 65726, 65824, 65820, 65834, 65828, 
                0x20006, 0x20001, 0x2000c, 65802, 65790, 65787, 65760, 65788, 65759, 65761, 
                65805, 65804, 65815, 65775, 65786, 65789, 65777, 65799, 65803, 65801, 
                65800, 65818, 65819, 65814
            };
            b_8 = new b[miniGoldIds.length];
            for(int i = 0; i < b_8.length; i++)
                b_8[i] = new b(b.a(miniGoldIds[i]), true);

        }
    }

    /**
     * b_8 ends as null, so loadSceneSprites builds it again.
     */
    private static final void releaseSceneSprites()
    {
        if(b_8 != null)
        {
            for(int i = 0; i < b_8.length; i++)
                b_8[i].a_5();

        }
        b_8 = null;
    }

    /**
     * Three multiplier steps, then the top 17 bits give a non-negative start. The group is limited
     * to 0–d_5, so higher groups open only at higher tiers; tier 1 with start 70001 gives group 1.
     */
    private static final b pickRandomItem()
    {
        c_4 = (c_4 + 1) * -1644122275;
        c_4 = (c_4 + 1) * -1644122275;
        c_4 = (c_4 + 1) * -1644122275;
        int idx = c_4 >>> 15;
        b item = null;
        int count = 0;
        for(; count < 4; count++)
        {
            idx %= d_5 + 1;
            item = a(idx, -1L);
            if(item != null)
                break;
            idx++;
        }

        return item;
    }

    /**
     * Group 3 and any other value fall to default. Records the slot in k_2 and the group in j_3,
     * sets the coin value i_3 (10, 20, 30 or 40), sets the collection bit, and returns the slot's
     * sprite.
     */
    public static final b a(int group, long idx)
    {
        long baseBit;
        long size = 7L;
        int spriteIds[];
        switch(group)
        {
        default:
            baseBit = 27L;
            spriteIds = (new int[] {
                65688, 65690, 65696, 65698, 65694, 65686, 65692
            });
            i_3 = 40;
            break;

        case 0: // '\0'
            baseBit = 6L;
            spriteIds = (new int[] {
                131193, 131146, 131199, 131191, 131201, 131197, 131195
            });
            i_3 = 10;
            break;

        case 1: // '\001'
            baseBit = 13L;
            spriteIds = (new int[] {
                65755, 65757, 65749, 65751, 65745, 65742, 65740
            });
            i_3 = 20;
            break;

        case 2: // '\002'
            baseBit = 20L;
            spriteIds = (new int[] {
                65704, 65709, 65702, 65713, 65711, 65707, 65700
            });
            i_3 = 30;
            break;
        }
        // A slot of -1 picks a random slot within the group
        if(idx == -1L)
        {
            c_4 = (c_4 + 1) * -1644122275;
            // c_4 >>> 12 is non-negative, so the remainder is 0–6.
            idx = (c_4 >>> 12) % size;
        }
        if(idx != -1L)
        {
            k_2 = (int)idx;
            j_3 = group;
            collectedBits |= 1L << (int)(baseBit + idx);
            return new b(b.a(spriteIds[(int)idx]), true);
        } else
        {
            return null;
        }
    }

    /**
     * Draws groupIndex's background, side sprites only where a neighbouring group exists, then
     * every collected slot on top.
     */
    private static final void drawMinigame(Graphics g)
    {
        int frame;
        long bit;
        switch(groupIndex)
        {
        case 0: // '\0'
            frame = 0;
            bit = 6L;
            break;

        case 1: // '\001'
            frame = 1;
            bit = 13L;
            break;

        case 2: // '\002'
            frame = 2;
            bit = 20L;
            break;

        default:
            frame = 3;
            bit = 27L;
            break;
        }
        long count = bit + 7L;
        b bg = b_8[frame];
        // Each side strip takes 60% of the space left beside the background; 240 wide with a 180
        // background gives 36.
        int border = (i.e() - bg.e()) * 6 / 10;
        j.a(g, 0, 0, border, i.a(), 0x3d2000);
        j.a(g, i.e() - border, 0, border, i.a(), 0x3d2000);
        j.a(g, border, 0, i.e() - border * 2, i.a(), 0x582f00);
        bg.a(g, i.e() / 2, i.a() / 2);
        if(groupIndex > 0)
            b_8[4].a(g, (i.e() - bg.e()) / 4, i.a() / 2);
        if(groupIndex < 3)
            b_8[5].a(g, i.e() - (i.e() - bg.e()) / 4, i.a() / 2);
        // q is both the collection bit and the index into b_8.
        for(long q = bit; q < count; q += 1L)
            if((collectedBits & 1L << (int)q) != 0L)
                b_8[(int)q].a(g, i.e() / 2, i.a() / 2);

    }

    /**
     * Maps -21, -22 and -20 to -6, -7 and -5. Every other code, -1 to -4 included, is returned
     * unchanged.
     */
    public static int minisoyoKeyConvert(int act)
    {
        if(act == -21)
            return -6;
        if(act == -22)
            return -7;
        if(act == -20)
            return -5;
        if(act == -1)
            return -1;
        if(act == -2)
            return -2;
        if(act == -3)
            return -3;
        return act != -4 ? act : -4;
    }

    /**
     * Maps key codes to Canvas game actions. -1 to -4 or '2', '8', '4', '6' give UP, DOWN, LEFT,
     * RIGHT; -5 or '5' gives FIRE; '7', '9', '*', '#' give GAME_A to GAME_D. -6, -7 and unknown
     * keys give 0.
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
     * Reverse of minisoyoGameAction, giving the negative code for directions and FIRE. Unknown
     * actions give 0.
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
