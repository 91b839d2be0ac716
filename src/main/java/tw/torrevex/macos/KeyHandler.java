/*
 * Turns host key-down and key-up events into input-method actions: it decides per key whether to
 * consume the event, feeds consumed keys to the shared StateMachine, and switches Chinese mode or
 * full-width output. onKeyDown parses the modifier string, handles presses of the configured
 * toggle modifier, chooses whether to eat the key, then either runs onKey or, in full-shape mode,
 * commits a full-width character. onKey maps the key code to a Zhuyin character through the layout
 * tables, then routes it to a fixed state event, the symbol table, candidate selection or
 * dispatchKey. onKeyUp pairs each release with the press before it: a toggle modifier pressed
 * alone and then released switches mode, and any other release is eaten only when its key code
 * matches the last eaten press. The modifier flags, shiftPressedAlone, lastEatenKeyCode,
 * keyDownEaten and escapePressTime carry state across calls, so releases must follow their
 * presses.
 */
package tw.torrevex.macos;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import tw.torrevex.input.state.CandidateState;
import tw.torrevex.input.state.SuggestionState;
import tw.torrevex.input.state.ComposingState;
import tw.torrevex.input.state.EditingState;
import tw.torrevex.input.state.KeyEvent;
import tw.torrevex.input.state.State;
import tw.torrevex.input.state.StateMachine;
import tw.torrevex.input.state.SymbolState;
import tw.torrevex.candidates.CharClassifier;
import tw.torrevex.macos.candidate.CandidateWindow;

/**
 * 處理各種鍵盤輸入的類別。
 *
 */
public final class KeyHandler {
    /**
     * Back-reference used to end the candidate view; mode toggles go through the TorrevexService
     * singleton instead.
     */
    private TorrevexService service;
    /**
     * One KeyEvent is built once and handed to the state machine for every key code 8 in onKey, so
     * no new event is made per press.
     */
    private KeyEvent backspaceEvent = new KeyEvent(6, 0);
    /**
     * updateModifiers overwrites these flags at the start of every onKeyDown and onKeyUp, and the
     * handlers read them instead of event data.
     */
    private boolean shiftDown;
    private boolean controlDown;
    private boolean optionDown;
    private boolean commandDown;
    /** keyCode 與注音符號的對應表。 */
    private Map<Integer, Character> keyCodeToZhuyin;
    /** 另一種鍵盤配置下，keyCode 與注音符號的對應表。 */
    private Map<Integer, Character> keyCodeToShiftZhuyin;
    /** 注音符號與 keyCode 的對應表。 */
    private Map<Character, Integer> zhuyinToKeyCode;
    /** 全形模式時，半形字元和全形字元的對應表。 */
    private Map<Character, Character> fullShapeMap;

    /** 記錄單獨按 Shift 鍵。 */
    private boolean shiftPressedAlone = false;
    /** 記錄 onKeyDown() 是否 eat 鍵盤事件（而沒有丟給 app）。 */
    private boolean keyDownEaten = false;
    private boolean keyIgnored = false;
    /**
     * Set when onKey handles a 27 outside the English-mode early return. onKeyDown compares it
     * with the current time for the 250 ms repeat window and nulls it once it is older. onKey
     * nulls it after using it to toggle.
     */
    private Date escapePressTime;
    /** 被吃掉的 keyDown 事件的 keyCode，其相對應的 keyUp 事件也要吃掉。 */
    private int lastEatenKeyCode = -1;

    /**
     * Builds the three lookup tables eagerly. fullShapeMap stays null until initFullShapeMap first
     * needs it.
     */
    public KeyHandler(TorrevexService service) {
        this.service = service;
        if (zhuyinToKeyCode == null) {
            // This is the reverse of keyCodeToZhuyin plus three extra entries, for ' ' and two
            // other characters, whose key codes 32, 34 and 33 have no entry in keyCodeToZhuyin.
            this.zhuyinToKeyCode = new HashMap<Character, Integer>();
            zhuyinToKeyCode.put('\u3105', 49);
            zhuyinToKeyCode.put('\u3106', 81);
            zhuyinToKeyCode.put('\u3107', 65);
            zhuyinToKeyCode.put('\u3108', 90);
            zhuyinToKeyCode.put('\u3109', 50);
            zhuyinToKeyCode.put('\u310a', 87);
            zhuyinToKeyCode.put('\u310b', 83);
            zhuyinToKeyCode.put('\u310c', 88);
            zhuyinToKeyCode.put('\u02c7', 51);
            zhuyinToKeyCode.put('\u310d', 69);
            zhuyinToKeyCode.put('\u310e', 68);
            zhuyinToKeyCode.put('\u310f', 67);
            zhuyinToKeyCode.put('\u02cb', 52);
            zhuyinToKeyCode.put('\u3110', 82);
            zhuyinToKeyCode.put('\u3111', 70);
            zhuyinToKeyCode.put('\u3112', 86);
            zhuyinToKeyCode.put('\u3113', 53);
            zhuyinToKeyCode.put('\u3114', 84);
            zhuyinToKeyCode.put('\u3115', 71);
            zhuyinToKeyCode.put('\u3116', 66);
            zhuyinToKeyCode.put('\u02ca', 54);
            zhuyinToKeyCode.put('\u3117', 89);
            zhuyinToKeyCode.put('\u3118', 72);
            zhuyinToKeyCode.put('\u3119', 78);
            zhuyinToKeyCode.put('\u02d9', 55);
            zhuyinToKeyCode.put('\u3127', 85);
            zhuyinToKeyCode.put('\u3128', 74);
            zhuyinToKeyCode.put('\u3129', 77);
            zhuyinToKeyCode.put('\u311a', 56);
            zhuyinToKeyCode.put('\u311b', 73);
            zhuyinToKeyCode.put('\u311c', 75);
            zhuyinToKeyCode.put('\u311d', 188);
            zhuyinToKeyCode.put('\u311e', 57);
            zhuyinToKeyCode.put('\u311f', 79);
            zhuyinToKeyCode.put('\u3120', 76);
            zhuyinToKeyCode.put('\u3121', 190);
            zhuyinToKeyCode.put('\u3122', 48);
            zhuyinToKeyCode.put('\u3123', 80);
            zhuyinToKeyCode.put('\u3124', 186);
            zhuyinToKeyCode.put('\u3125', 191);
            zhuyinToKeyCode.put('\u3126', 189);
            zhuyinToKeyCode.put(' ', 32);
            zhuyinToKeyCode.put('\uf003', 34);
            zhuyinToKeyCode.put('\uf004', 33);
        }
        if (keyCodeToZhuyin == null) {
            // onKey uses this default table when neither the shift layout nor a letter-based
            // layout is on and Shift is up. A key code missing here gives null, and onKey then
            // passes the raw key code to dispatchKey.
            this.keyCodeToZhuyin = new HashMap<Integer, Character>();
            keyCodeToZhuyin.put(49, '\u3105');
            keyCodeToZhuyin.put(81, '\u3106');
            keyCodeToZhuyin.put(65, '\u3107');
            keyCodeToZhuyin.put(90, '\u3108');
            keyCodeToZhuyin.put(50, '\u3109');
            keyCodeToZhuyin.put(87, '\u310a');
            keyCodeToZhuyin.put(83, '\u310b');
            keyCodeToZhuyin.put(88, '\u310c');
            keyCodeToZhuyin.put(51, '\u02c7');
            keyCodeToZhuyin.put(69, '\u310d');
            keyCodeToZhuyin.put(68, '\u310e');
            keyCodeToZhuyin.put(67, '\u310f');
            keyCodeToZhuyin.put(52, '\u02cb');
            keyCodeToZhuyin.put(82, '\u3110');
            keyCodeToZhuyin.put(70, '\u3111');
            keyCodeToZhuyin.put(86, '\u3112');
            keyCodeToZhuyin.put(53, '\u3113');
            keyCodeToZhuyin.put(84, '\u3114');
            keyCodeToZhuyin.put(71, '\u3115');
            keyCodeToZhuyin.put(66, '\u3116');
            keyCodeToZhuyin.put(54, '\u02ca');
            keyCodeToZhuyin.put(89, '\u3117');
            keyCodeToZhuyin.put(72, '\u3118');
            keyCodeToZhuyin.put(78, '\u3119');
            keyCodeToZhuyin.put(55, '\u02d9');
            keyCodeToZhuyin.put(85, '\u3127');
            keyCodeToZhuyin.put(74, '\u3128');
            keyCodeToZhuyin.put(77, '\u3129');
            keyCodeToZhuyin.put(56, '\u311a');
            keyCodeToZhuyin.put(73, '\u311b');
            keyCodeToZhuyin.put(75, '\u311c');
            keyCodeToZhuyin.put(188, '\u311d');
            keyCodeToZhuyin.put(57, '\u311e');
            keyCodeToZhuyin.put(79, '\u311f');
            keyCodeToZhuyin.put(76, '\u3120');
            keyCodeToZhuyin.put(190, '\u3121');
            keyCodeToZhuyin.put(48, '\u3122');
            keyCodeToZhuyin.put(80, '\u3123');
            keyCodeToZhuyin.put(186, '\u3124');
            keyCodeToZhuyin.put(191, '\u3125');
            keyCodeToZhuyin.put(189, '\u3126');
        }
        // Used by onKey when the shift layout is on. Its key codes differ from keyCodeToZhuyin
        // and include 187 and 222, which the other table lacks.
        if (keyCodeToShiftZhuyin == null) {
            this.keyCodeToShiftZhuyin = new HashMap<Integer, Character>();
            keyCodeToShiftZhuyin.put(49, '\u02d9');
            keyCodeToShiftZhuyin.put(50, '\u02ca');
            keyCodeToShiftZhuyin.put(51, '\u02c7');
            keyCodeToShiftZhuyin.put(52, '\u02cb');
            keyCodeToShiftZhuyin.put(66, '\u3105');
            keyCodeToShiftZhuyin.put(80, '\u3106');
            keyCodeToShiftZhuyin.put(77, '\u3107');
            keyCodeToShiftZhuyin.put(70, '\u3108');
            keyCodeToShiftZhuyin.put(68, '\u3109');
            keyCodeToShiftZhuyin.put(84, '\u310a');
            keyCodeToShiftZhuyin.put(78, '\u310b');
            keyCodeToShiftZhuyin.put(76, '\u310c');
            keyCodeToShiftZhuyin.put(86, '\u310d');
            keyCodeToShiftZhuyin.put(75, '\u310e');
            keyCodeToShiftZhuyin.put(72, '\u310f');
            keyCodeToShiftZhuyin.put(71, '\u3110');
            keyCodeToShiftZhuyin.put(55, '\u3111');
            keyCodeToShiftZhuyin.put(67, '\u3112');
            keyCodeToShiftZhuyin.put(188, '\u3113');
            keyCodeToShiftZhuyin.put(190, '\u3114');
            keyCodeToShiftZhuyin.put(191, '\u3115');
            keyCodeToShiftZhuyin.put(74, '\u3116');
            keyCodeToShiftZhuyin.put(186, '\u3117');
            keyCodeToShiftZhuyin.put(222, '\u3118');
            keyCodeToShiftZhuyin.put(83, '\u3119');
            keyCodeToShiftZhuyin.put(69, '\u3127');
            keyCodeToShiftZhuyin.put(88, '\u3128');
            keyCodeToShiftZhuyin.put(85, '\u3129');
            keyCodeToShiftZhuyin.put(65, '\u311a');
            keyCodeToShiftZhuyin.put(79, '\u311b');
            keyCodeToShiftZhuyin.put(82, '\u311c');
            keyCodeToShiftZhuyin.put(87, '\u311d');
            keyCodeToShiftZhuyin.put(73, '\u311e');
            keyCodeToShiftZhuyin.put(81, '\u311f');
            keyCodeToShiftZhuyin.put(90, '\u3120');
            keyCodeToShiftZhuyin.put(89, '\u3121');
            keyCodeToShiftZhuyin.put(56, '\u3122');
            keyCodeToShiftZhuyin.put(57, '\u3123');
            keyCodeToShiftZhuyin.put(48, '\u3124');
            keyCodeToShiftZhuyin.put(189, '\u3125');
            keyCodeToShiftZhuyin.put(187, '\u3126');
        }
    }

    /**
     * args are applied through String.format before logging under the tag KeyEventSink. A message
     * passed with no args is still parsed as a format, so any % in it is read as a conversion.
     */
    private static void logDebug(String format, Object... args) {
        AppLogger.INSTANCE.log("KeyEventSink", String.format(format, args));
    }

    /**
     * Built on the first key that onKeyDown does not eat while full-shape mode is on. Each
     * half-width character maps to its full-width form and each full-width form maps to itself, so
     * a character that is already full-width comes out unchanged.
     */
    private void initFullShapeMap() {
        if (fullShapeMap == null) {
            // Evaluates to 138 as the starting capacity. The loops below insert 190 entries (20
            // for digits, 104 for letters, 66 for symbols), and HashMap grows as needed.
            int initialCapacity = (36 + 33) << 1;
            fullShapeMap = new HashMap<>(initialCapacity);
            // 數字
            for (int i = 0; i < 10; i++) {
                // Relies on both digit ranges being contiguous in Unicode. For example, i = 3 maps
                // '3' to '０' + 3.
                fullShapeMap.put((char) ('0' + i), (char) ('０' + i));
                fullShapeMap.put((char) ('０' + i), (char) ('０' + i));  // self mapping
            }
            // 大小寫英文字母
            for (int i = 0; i < 26; i++) {
                fullShapeMap.put((char) ('A' + i), (char) ('Ａ' + i));
                fullShapeMap.put((char) ('Ａ' + i), (char) ('Ａ' + i)); // self mapping
                fullShapeMap.put((char) ('a' + i), (char) ('ａ' + i));
                fullShapeMap.put((char) ('ａ' + i), (char) ('ａ' + i)); // self mapping
            }
            // 其它符號
            String halfShape = "`~!@#$%^&*()_+-=[]\\{}|;':\",./<>? ";
            String fullShape  =  "‵～！＠＃＄％︿＆＊（）＿＋－＝［］＼｛｝｜；’：＂，．／＜＞？　";
            // The two strings are paired by index, so they must keep equal length and the same
            // order. For example, index 0 pairs '`' with '‵', and the trailing space pairs with
            // the full-width space.
            for (int i = 0; i < halfShape.length(); i++) {
                fullShapeMap.put(halfShape.charAt(i), fullShape.charAt(i));
                fullShapeMap.put(fullShape.charAt(i), fullShape.charAt(i));
            }
        }
    }

    /**
     * Reads the host's modifier string by position: characters 0 to 3 are Shift, Control, Option
     * and Command, and only '1' counts as down, so "1001" sets Shift and Command. A string shorter
     * than four characters throws StringIndexOutOfBoundsException.
     */
    private void updateModifiers(String modifiers) {
        this.shiftDown = (modifiers.charAt(0) == '1');
        this.controlDown = (modifiers.charAt(1) == '1');
        this.optionDown = (modifiers.charAt(2) == '1');
        this.commandDown = (modifiers.charAt(3) == '1');
    }

    /**
     * commandDown stays false only until the next updateModifiers call overwrites it.
     */
    public final void clearCommandKey(boolean clear) {
        this.commandDown = false;
    }

    /**
     * Package-visible read of the Shift state from the most recent key event.
     */
    final boolean isShiftDown() {
        return this.shiftDown;
    }

    /**
     * 根據設定判斷按下的鍵是否為切換用的修飾鍵。
     * @param virtualKeyCode
     */
    private boolean isModifierKey(int virtualKeyCode) {
        // Compares the key code with the toggle modifier chosen in Account. The Shift choices are
        // rejected while Control is down, and the CONTROL choice while Shift is down, so a
        // Control+Shift chord never counts. For example, with LEFT_SHIFT set, 160 matches but 161
        // does not.
        Account acc = Account.getInstance();
        switch (acc.getModifierKey()) {
        case LEFT_SHIFT:
            if (virtualKeyCode == 160 && !controlDown) {
                return true;
            }
            break;
        case RIGHT_SHIFT:
            if (virtualKeyCode == 161 && !controlDown) {
                return true;
            }
            break;
        case SHIFT:
            if ((virtualKeyCode == 16 || virtualKeyCode == 160 || virtualKeyCode == 161)
                    && !controlDown) {
                return true;
            }
            break;
        case CONTROL:
            if (virtualKeyCode == 17 && !shiftDown) {
                return true;
            }
            break;
        case CAPS_LOCK:
            // This is the only choice that ignores the other modifiers.
            if (virtualKeyCode == 162) {
                return true;
            }
            break;
        default:
            // Any setting not listed above behaves like SHIFT.
            if (virtualKeyCode == 16 || virtualKeyCode == 160 || virtualKeyCode == 161) {
                if (!controlDown) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 處理各種按鍵釋放事件，並回應要不要吃掉鍵盤事件。
     *
     * @param virtualKeyCode
     * @return
     */
    private boolean handleKeyRelease(int virtualKeyCode)
    {
        // A toggle modifier released after being armed alone switches mode. Any other release is
        // eaten only if its key-down was eaten.
        try {
            if (isModifierKey(virtualKeyCode)) {
                // Releasing 162 always turns Chinese mode off. The matching press, while no
                // candidate window is shown, turns it on.
                if (virtualKeyCode == 162) {
                    TorrevexService.getInstance().disableChineseMode();
                    service.endCandidateView();
                    StateMachine.instance.init();
                    return true;
                }

                // onKeyDown set shiftPressedAlone on the modifier's press and clears it on any
                // ordinary key pressed in between, so Shift held for Shift+A does not toggle on
                // release.
                if (shiftPressedAlone) {
                    shiftPressedAlone = false;
                    boolean chineseMode = TorrevexService.getInstance().toggleChineseMode();
                    logDebug("Switch to chineseMode=" + chineseMode);
                    // Leaving Chinese mode drops the candidate view and resets the state machine.
                    // Entering it leaves both as they are.
                    if (!chineseMode) {
                        service.endCandidateView();
                        StateMachine.instance.init();
                    }
                    return true;  // mode changed by key release
                }
            }
            // Example: an eaten press of 65 sets lastEatenKeyCode to 65, so releasing 65 returns
            // true. A release of 66 at that point would return false.
            return virtualKeyCode == lastEatenKeyCode;
        } finally {
            // This runs on every return, so an eaten press covers only the first key-up after it,
            // and any later release returns false.
            lastEatenKeyCode = -1;
        }
    }

    /**
     * Returns true when the event is consumed here and must not reach the app. The labeled block
     * decide lets each early decision break out to the shared bookkeeping at the end, which
     * records lastEatenKeyCode for onKeyUp.
     */
    public final boolean onKeyDown(String modifiers, int virtualKeyCode, char keyChar) {
        logDebug("onKeyDown(modifiers=%s, virtualKeyCode=%d, keyChar=%c)", modifiers, virtualKeyCode, keyChar);
        // State.context is a static field reset on every key press to the service singleton.
        State.context = TorrevexService.getInstance();

        // keyDownEaten is true only while onKey runs, or after onKey throws. A key-down arriving
        // then is reported as eaten without processing. onKeyUp also clears the flag.
        if (this.keyDownEaten) {
            logDebug("keyDownIsEatenAndProcessed is true, ignored this");
            this.keyDownEaten = false;
            return true;   // 回傳 true，表示本程式吃掉鍵盤事件（已經處理過按鍵）
        }

        boolean eaten = false;
        updateModifiers(modifiers);

        TorrevexService me = TorrevexService.getInstance();
        Account acc = Account.getInstance();

        decide:
        {
            // Presses that arm the toggle break out with eaten false. lastEatenKeyCode then
            // becomes -1, and the key-up is judged only by the toggle logic.
            if (this.isModifierKey(virtualKeyCode)) {
                // With no candidate window shown, 162 enables Chinese mode right away. Other
                // modifiers only arm the toggle-on-release.
                if (!me.isCandidateVisible()) {
                    if (virtualKeyCode == 162) {
                        me.enableChineseMode();
                        eaten = true;
                    } else {
                        shiftPressedAlone = true;
                    }
                    break decide;
                } else if (virtualKeyCode == 16
                        || virtualKeyCode == 160
                        || virtualKeyCode == 161) {
                    boolean shiftSel = acc.isShiftSelectEnabled();
                    State currentState = StateMachine.instance.getCurrentState();

                    // With shift-select on, only 160 pressed while composing arms the toggle,
                    // because 160 and 161 otherwise select candidates in onKey. Shift keys that
                    // arm nothing fall through to the eat decision.
                    if (shiftSel) {
                        boolean leftShift = virtualKeyCode == 160;
                        boolean applied = leftShift && (currentState == ComposingState.instance);
                        if (applied) {
                            shiftPressedAlone = true;
                            break decide;
                        }
                    } else {
                        if (currentState == ComposingState.instance) {
                            shiftPressedAlone = true;
                            break decide;
                        }
                    }
                } else if (virtualKeyCode == 17) {
                    // With the candidate window shown, key code 17 as the toggle arms it directly.
                    shiftPressedAlone = true;
                    break decide;
                }
            } else {  // Other key code received
                // A shift key that is not the configured toggle still arms shiftPressedAlone, and
                // its press is not eaten.
                if (virtualKeyCode == 16 || virtualKeyCode == 160 || virtualKeyCode == 161) {
                    shiftPressedAlone = true;
                    break decide;
                }
                // 切換全形半形
                State currentState = StateMachine.instance.getCurrentState();
                // Shift+Space toggles full shape only in EditingState with no composition, and
                // only while a shift press is still armed. For example, a shift press arms the
                // flag, then Space (32) with shiftDown toggles and is eaten.
                boolean shiftPressed = shiftDown && virtualKeyCode == 32;

                if (currentState == EditingState.instance && !me.isCompositionStarted() && shiftPressed && shiftPressedAlone) {
                    logDebug("Shift+Space to switch between half and full shape");
                    TorrevexService.toggleFullShape();
                    shiftPressedAlone = false;
                    eaten = true;
                    break decide;
                }
                shiftPressedAlone = false; // 按過非修飾鍵，就不算單獨按 Shift 鍵，而是要放行
            }

            // 決定要不要吃掉按鍵
            logDebug("virtualKeyCode=0x%x, keyChar=%c(0x%x)", virtualKeyCode, keyChar, (int) keyChar);
            // Order matters here. Command and Control shortcuts pass through even while composing,
            // and nothing is eaten while the service is inactive, yet the full-shape branch below
            // can still run.
            if (commandDown) {
                logDebug("Command is down, don't eat it");
            } else if (controlDown) {
                logDebug("Control is down, don't eat it");
            } else if (!me.isActive()) {
                logDebug("Not in Chinese mode, don't eat");
            } else if (me.isCompositionStarted()) {
                // 組字中吃掉所有按鍵（keyCode 0 除外）
                logDebug("Eat any key in composing mode");
                // Example: key code 0 while composing is not eaten and reaches the branch that
                // ends the composition.
                eaten = virtualKeyCode != 0;
            } else {
                // Press [ESC] twice to switch to English mode
                boolean escapeAgain = false;
                // Only onKey sets escapePressTime, so this repeat check applies only after an
                // earlier 27 reached onKey. Presses 100 ms apart count as a repeat, while presses
                // 300 ms apart clear the timestamp.
                if (virtualKeyCode == 27 && this.escapePressTime != null) {
                    Date now = new Date();
                    if (now.getTime() - this.escapePressTime.getTime() < 250) {    // 250 ms
                        escapeAgain = true;
                    } else {
                        this.escapePressTime = null;
                    }
                }
                if (escapeAgain) {
                    eaten = true;
                } else {
                    // Outside composition, only these key codes are eaten and handed to onKey. 27
                    // is not among them, so a 27 without a recent one passes to the app.
                    eaten = (virtualKeyCode >= 48 && virtualKeyCode <= 57) ||
                            (virtualKeyCode >= 65 && virtualKeyCode <= 90) ||
                            virtualKeyCode == 189 ||
                            virtualKeyCode == 186 ||
                            virtualKeyCode == 191 ||
                            virtualKeyCode == 188 ||
                            virtualKeyCode == 220 ||
                            virtualKeyCode == 190 ||
                            virtualKeyCode == 222 ||
                            virtualKeyCode == 219 ||
                            virtualKeyCode == 221 ||
                            virtualKeyCode == 187 ||
                            virtualKeyCode == 192;
                    // This text is built only for the debug log and does not affect eaten.
                    String modiString = "";
                    if (shiftDown) modiString += "Shift ";
                    if (controlDown) modiString += "Control ";
                    if (optionDown) modiString += "Option ";
                    if (commandDown) modiString += "Command ";
                    logDebug("keyCode=%x, keyChar=%c, %s => %s ",
                            virtualKeyCode, keyChar, modiString, eaten ? "eat it" :  "don't eat it");
                }
            }

            // 本程式的處理方式
            if (eaten) {
                // Set before onKey so that a key-down arriving while onKey runs is reported as
                // eaten.
                this.keyDownEaten = true;
                // onKey does all state-machine work for the eaten key.
                onKey(virtualKeyCode, keyChar);
            } else {
                // With a composition started, an uneaten key gets here through Command, Control,
                // an inactive service or key code 0, and the composition is ended.
                if (me.isCompositionStarted()) {
                    me.endComposition();
                }
                // 全形輸出 e.g. ＡＢＣＤＥＦＸＹＺ１２３４５
                if (Account.getInstance().isFullShapeMode()) {
                    // In full-shape mode, an uneaten key with a table entry is committed in its
                    // full-width form even when the service is inactive. For example, keyChar 'A'
                    // commits "Ａ" and is eaten, so its key-up is eaten too. Characters with no
                    // entry still reach the app.
                    initFullShapeMap();

                    // Control+Space and Command shortcuts are never converted, so they still reach
                    // the app.
                    if (!(keyChar == ' ' && controlDown) && !commandDown) {
                        Character mapping = this.fullShapeMap.get(keyChar);
                        if (mapping != null) {
                            logDebug("Full shape keys, output it directly, and eat it");

                            me.commitText(mapping.toString());
                            eaten = true;
                        }
                    }
                }
            }
        }

        // Mark the eaten key code
        this.lastEatenKeyCode = eaten ? virtualKeyCode : -1;

        // Clears the guard after onKey. lastEatenKeyCode now records this key only if it was
        // eaten, so the matching key-up follows the same choice.
        this.keyDownEaten = false;
        return eaten;
    }

    /**
     * Sends the key as one KeyEvent, type 1 when classed as Zhuyin and 4 otherwise. The event
     * carries the value onKey passed (the layout character when one was found, else the raw key
     * code) together with keyChar.
     */
    private void dispatchKey(int virtualKeyCode, char keyChar) {
        int type;
        Account acc = Account.getInstance();

        boolean zhuyinKey = false;
        // Letter-based layouts decide by keyChar and the Shift flag alone, so no shifted key
        // counts as Zhuyin.
        if (acc.isTertiaryLayout()) {
            zhuyinKey = !this.shiftDown && ((keyChar >= 'a' && keyChar <= 'z') || (keyChar >= 'A' && keyChar <= 'Z'));
        } else if (acc.isSecondaryLayout()) {
            // Same as the tertiary layout, except that q and Q are not Zhuyin keys (Hsu leaves q
            // unused).
            zhuyinKey = !this.shiftDown && ((keyChar >= 'a' && keyChar <= 'z' && keyChar != 'q')
                    || (keyChar >= 'A' && keyChar <= 'Z' && keyChar != 'Q'));
        } else {
            // Other layouts test the first argument cast to char. onKey makes that argument the
            // table's Zhuyin character when Shift is up and the key code has an entry.
            zhuyinKey = CharClassifier.isZhuyinChar((char) (virtualKeyCode));
        }

        type = zhuyinKey ? 1 : 4;
        StateMachine.instance.handleEvent(new KeyEvent(type, virtualKeyCode, keyChar));
    }

    /**
     * Handles a key that onKeyDown chose to eat, while keyDownEaten is set. After mapping the key
     * to a layout character, it tries in order: key-pad rewriting, the 119 reload, Shift letter
     * keys, the fixed-key switch, the 222 symbol table, candidate selection, and finally
     * dispatchKey for the input key set. Steps that handle the key return.
     */
    private void onKey(int keyCode, char keyChar) {
        logDebug("onKey(keyCode=%x)", keyCode);
        TorrevexService me = TorrevexService.getInstance();
        Account acc = Account.getInstance();

        boolean bopomofo = acc.isPrimaryLayout();
        boolean hsu = acc.isSecondaryLayout();
        boolean shiftSwitch = acc.isShiftLayout();
        boolean eten26 = acc.isTertiaryLayout();

        Character zhuyinKey;
        if (hsu || eten26) {
            // Letter-based layouts keep keyChar and lower-case it unless Shift is down, so 'A'
            // without Shift becomes 'a'.
            zhuyinKey = shiftDown ? keyChar : Character.toLowerCase(keyChar);
        } else {
            // With Shift down, keyChar is used as it is. Otherwise the active layout's table is
            // read, and a key code absent from it gives null, so dispatchKey later receives the
            // key code instead.
            zhuyinKey = shiftDown ? Character.valueOf(keyChar) : shiftSwitch ? keyCodeToShiftZhuyin.get(keyCode)
                    : keyCodeToZhuyin.get(keyCode);
        }
        StateMachine sm = StateMachine.instance;
        State currentState = sm.getCurrentState();

        // 數字小鍵盤轉換成一般數字鍵
        if (keyCode >= 96 && keyCode <= 105) {
            // Example: 97 becomes 49. zhuyinKey was looked up before this rewrite, so for 97 it is
            // null unless Shift is down, and 49 is what dispatchKey receives.
            keyCode -= 48;
            if (currentState == ComposingState.instance) {
                // While composing, a type-8 event with 160 is sent first and the state is re-read,
                // so the steps below see the state after it.
                sm.handleEvent(new KeyEvent(8, 160));
                currentState = sm.getCurrentState();
            }
        }

        // 119 reloads the engine in every state and does nothing else.
        if (keyCode == 119) {
            me.reloadEngine();
            return;
        }

        // With Shift letter mode on, these eight key codes become type-8 events in composing or
        // symbol state instead of input. In other states they continue below.
        if (this.shiftDown && acc.isShiftLetterMode()) {
            switch (keyCode) {
            case 68:
            case 69:
            case 70:
            case 72:
            case 74:
            case 75:
            case 76:
            case 83:
                if (currentState == ComposingState.instance || currentState == SymbolState.instance) {
                    sm.handleEvent(new KeyEvent(8, keyCode));
                    return;
                }
                break;
            default:
                break;
            }
        }

        switch (keyCode) {
            case 8:
                sm.handleEvent(backspaceEvent);
                return;
            case 13:
                sm.handleEvent(new KeyEvent(2, 10));
                return;
            case 27: {
                CharClassifier cc = CharClassifier.instance;
                // In English mode outside the suggestion, candidate and symbol states, a 27 only
                // toggles Chinese mode, and only if an earlier 27 left escapePressTime set. It
                // clears nothing.
                if (cc.isEnglishMode() && currentState != SuggestionState.instance
                        && currentState != CandidateState.instance && currentState != SymbolState.instance) {
                    if (this.escapePressTime != null) {
                        TorrevexService.getInstance().toggleChineseMode();
                        logDebug("Double ESC to switch to English mode");
                        this.escapePressTime = null;
                    }
                    return;
                }
                // Otherwise a 27 cancels: the composition is cleared, the candidate view ended and
                // the state machine reset.
                me.clearComposition(cc);    // 中文模式還要清組字
                me.endCandidateView();
                sm.init();
                // Records this Esc for the 250 ms double-Esc check in onKeyDown.
                this.escapePressTime = new Date();
                return;
            }
            case 32:
                sm.handleEvent(new KeyEvent(1, 32));
                return;
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
                sm.handleEvent(new KeyEvent(8, keyCode));
                return;
            case 46:
            case 93:
                ((CandidateWindow) me.getComposition()).onSpecialKey();
                return;
            case 160:
            case 161:
                // Without shift-select, 160 and 161 fall through to candidate selection below.
                // They are not in the final key set, so nothing else happens to them.
                if (acc.isShiftSelectEnabled()) {
                    sm.handleEvent(new KeyEvent(8, keyCode));
                    return;
                }
                break;
            case 219:
            case 221:
                // Unshifted 219 and 221 in composing or symbol state become type-8 events.
                // Otherwise they go straight to dispatchKey and skip the symbol and candidate
                // checks below.
                if (!this.shiftDown && (currentState == ComposingState.instance || currentState == SymbolState.instance)) {
                    sm.handleEvent(new KeyEvent(8, keyCode));
                    return;
                }
                dispatchKey(zhuyinKey != null ? zhuyinKey.charValue() : keyCode, keyChar);
                return;
            default:
                break;
        }

        // 引號鍵開啟符號表
        if (keyCode == 222) {
            // The symbol table opens for an unshifted 222 in the primary, secondary and tertiary
            // layouts, but for a shifted 222 in the shift layout. When no case applies, 222
            // continues as an ordinary input key.
            boolean openSymbols = (bopomofo && !this.shiftDown) || (shiftSwitch && this.shiftDown)
                    || (hsu && !this.shiftDown) || (eten26 && !this.shiftDown);
            if (openSymbols) {
                // Composition and the candidate view start only if not already running, so a 222
                // in mid-composition reuses them.
                if (!me.isCompositionStarted()) {
                    me.startComposition();
                    me.startCandidateView();
                }
                sm.handleEvent(new KeyEvent(3, 0));
                ((CandidateWindow) me.getComposition()).refresh();
                return;
            }
        }

        // In symbol or candidate state the window gets first try at the key code as a selection
        // key. A hit sends a type-10 event and clears shiftPressedAlone, so a held Shift does not
        // toggle on release.
        if (currentState == SymbolState.instance || currentState == CandidateState.instance) {
            CandidateWindow cw = (CandidateWindow) me.getComposition();
            boolean hit = cw.selectCandidate(keyCode);
            if (hit) {
                shiftPressedAlone = false;
                sm.handleEvent(new KeyEvent(10, keyCode));
                return;
            }
            // While a symbol is pending, keys the window did not accept are dropped instead of
            // dispatched.
            if (currentState == SymbolState.instance && ((SymbolState) currentState).isSymbolPending()) {
                return;
            }
        }

        // Same key set as the eat test in onKeyDown, except 219 and 221, which the switch above
        // already handled.
        if ((keyCode >= 48 && keyCode <= 57) || (keyCode >= 65 && keyCode <= 90) || keyCode == 189
                || keyCode == 186 || keyCode == 191 || keyCode == 188 || keyCode == 220 || keyCode == 190
                || keyCode == 187 || keyCode == 222 || keyCode == 192) {
            // Unhandled keys outside this set end here with no event.
            dispatchKey(zhuyinKey != null ? zhuyinKey.charValue() : keyCode, keyChar);
        }
    }

    /**
     * Clearing keyDownEaten on every release also resets it if onKey threw after onKeyDown set it.
     * Modifiers are refreshed first, so handleKeyRelease sees their state at release time.
     */
    public final boolean onKeyUp(String modifiers, int keyCode, char keyChar) {
        logDebug("onKeyUp(modifiers=%s, virtualKeyCode=%d, keyChar=%c)", modifiers, keyCode, keyChar);
        this.keyDownEaten = false;
        updateModifiers(modifiers);

        return handleKeyRelease(keyCode);
    }

}
