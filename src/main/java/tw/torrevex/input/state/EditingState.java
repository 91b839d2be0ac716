/*
 * Singleton idle state. Process routes keys to the session, maps type-4 keys through
 * layout-specific tables, and converts the output when getOutputMode is 2. Transition only
 * intercepts a type-1 char classed at 38 or above when the classifier is blank, and hands it to
 * the session directly. Other states suppress the next process call through flags that reset when
 * used: skipNext swallows one event of any type, a false skipAccept swallows one type-2 event, and
 * a false ignoreBackspace swallows one type-6 event. The static type helpers are shared with
 * ComposingState and SymbolState.
 */
package tw.torrevex.input.state;

import tw.torrevex.candidates.CharClassifier;
import tw.torrevex.candidates.Dictionary;

public final class EditingState extends State {
    public static EditingState instance = new EditingState();
    /**
     * Starts true. SymbolState sets it false so that the type-6 event processed here right after
     * does nothing except restore the flag.
     */
    public boolean ignoreBackspace = true;
    /**
     * False means the next type-2 event is consumed and the flag goes back to true.
     */
    public boolean skipAccept = true;
    private StringBuilder buffer = new StringBuilder();
    /**
     * Set by Composing and Symbol state when a helper has already shown the key.
     */
    public boolean skipNext = false;

    private EditingState() {}

    @Override
    final void process(KeyEvent keyEvent) {
        // This is checked before the null test, so a null event still uses up a pending skip.
        if (this.skipNext) {
            this.skipNext = false;
            return;
        }
        if (keyEvent == null) return;
        switch (keyEvent.type) {
        case 1:
            if (keyEvent.value == 32 && !context.isComposing()) return;
            break;

        case 2:
            if (!this.skipAccept) {
                this.skipAccept = true;
                return;
            }
            // Any open composition is finished before the char is handed to the session.
            context.finishComposing();
            context.handleChar((char) keyEvent.value);
            return;

        case 4:
            // An active session finishes composing before the key is mapped.
            if (context.isActive()) {
                context.finishComposing();
            }

            // If the layout's table maps the key, showCandidates has already handled it and
            // process stops; otherwise the raw value goes on to handleChar.
            switch (State.getInputMode()) {
            case 1:
                if (typeSymbol(keyEvent.keyChar))
                    return;
                break;
            case 2:
                if (typeNumber(keyEvent.keyChar))
                    return;
                break;
            case 3:
            case 4:
                if (typeDigit(keyEvent.keyChar))
                    return;
                break;
            default:
                break;
            }

            if (State.getOutputMode() == 2) {
                String unicode = String.valueOf((char) keyEvent.value);
                // The cast requires convertToSimplified to return a String here. Each resulting char
                // goes to handleChar in order.
                char[] converted = ((String) Dictionary.instance.convertToSimplified(unicode))
                        .toCharArray();

                for (int i = 0; i < converted.length; i++) {
                    context.handleChar(converted[i]);
                }

            } else {
                context.handleChar((char) keyEvent.value);
            }

            if (!context.isComposing()) {
                return;
            }
            break;

        case 6: {
            // This skips the type-6 event that SymbolState has already used to close its symbol
            // list.
            if (!this.ignoreBackspace) {
                this.ignoreBackspace = true;
                return;
            }
            CharClassifier charClassifier = CharClassifier.instance;
            // Only a non-blank classifier loses its last char; the shorter composing text is then
            // pushed and the session closed.
            if (!charClassifier.isBlank()) {
                charClassifier.deleteLast();
                context.commitText(charClassifier.getComposingText());
                context.closeSession();
            }
            return;
        }

        case 9:
            // Candidates are kept only while composing or while a visible CandidateSelection shows
            // them.
            if (!context.isComposing() && (selection == null || !selection.isVisible()))
                candidates.clear();
            break;

        default:
            break;
        }
    }

    @Override
    final State transition(KeyEvent keyEvent, State next) {
        switch (keyEvent.type) {
        case 1:
            CharClassifier charClassifier = CharClassifier.instance;
            char unicode = (char) keyEvent.value;
            boolean isSymbol = CharClassifier.classify(unicode) >= 38;
            boolean commitSymbol = charClassifier.isBlank();
            // A char classed at 38 or above with nothing in the classifier goes straight to
            // handleChar, and the machine stays here instead of entering ComposingState; process
            // adds nothing further for type 1.
            if (isSymbol && commitSymbol) {
                context.handleChar(unicode);
                return this;
            }
            break;
        default:
            break;
        }

        // Null leaves the table's choice in place, which is ComposingState for a type-1 event.
        return null;
    }

    /**
     * Finds c in the key string and shows the char at the same index in one of four parallel
     * strings. isFullWidth and canUndo pick the string. Example: for '~' at index 1, position 1 of
     * the chosen string is shown. Returns false, showing nothing, when c is absent.
     */
    public static boolean typeSymbol(char c) {
        boolean useHalfWidth = !isFullWidth();
        boolean ignoreQuotes = !context.canUndo();

        int i = "`~=[]\\!@#$%^&*()_+{}|:\"<>?".indexOf(c);
        if (i != -1) {
            if (ignoreQuotes) {
                if (useHalfWidth)
                    context.showCandidates(String.valueOf("`~=[]\\!@#$%^&*()_+{}|:\",.?".charAt(i)));
                else
                    context.showCandidates(String.valueOf("\uff0e\uff5e=\u300c\u300d\u3001\uff01@#$%\u2026&*\uff08\uff09\u2014+\u300e\u300f|\uff1a\uff02\uff0c\u3002\uff1f".charAt(i)));
            } else {
                if (useHalfWidth)
                    context.showCandidates(String.valueOf("\uff0e\uff5e\uff1d\uff3b\uff3d\uff3c\uff01\uff20\uff03\uff04\uff05\uff3e\uff06\uff0a\uff08\uff09\uff3f\uff0b\uff5b\uff5d\uff5c\uff1a\uff02,.\uff1f".charAt(i)));
                else
                    context.showCandidates(String.valueOf("\uff0e\uff5e\uff1d\u3010\u3011\uff3c\uff01\uff20\uff03\uff04\uff05\u2026\uff06\u00d7\uff08\uff09\u2014\uff0b\uff5b\uff5d\uff5c\uff1a\uff02\uff0c\u3002\uff1f".charAt(i)));
            }
            return true;
        }

        return false;
    }

    /**
     * Works the same way as typeSymbol, with its own key set; ComposingState and SymbolState use
     * it for layout 2.
     */
    public static boolean typeNumber(char c) {
        boolean useHalfWidth = !isFullWidth();
        boolean ignoreQuotes = !context.canUndo();

        int i = "`~56[]\\!@#$%^&*()_+{}|:<>?".indexOf(c);
        if (i != -1) {
            if (ignoreQuotes) {
                if (useHalfWidth)
                    context.showCandidates(String.valueOf("`~56[]\\!@#$%^&*()_+{}|:,.?".charAt(i)));
                else
                    context.showCandidates(String.valueOf("\uff0e\uff5e56\u300c\u300d\u3001\uff01@#$%\u2026&*\uff08\uff09\u2014+\u300e\u300f|\uff1a\uff0c\u3002\uff1f".charAt(i)));
            } else {
                if (useHalfWidth)
                    context.showCandidates(String.valueOf("\uff0e\uff5e\uff15\uff16\uff3b\uff3d\uff3c\uff01\uff20\uff03\uff04\uff05\uff3e\uff06\uff0a\uff08\uff09\uff3f\uff0b\uff5b\uff5d\uff5c\uff1a,.\uff1f".charAt(i)));
                else
                    context.showCandidates(String.valueOf("\uff0e\uff5e\uff15\uff16\u3010\u3011\uff3c\uff01\uff20\uff03\uff04\uff05\u2026\uff06\u00d7\uff08\uff09\u2014\uff0b\uff5b\uff5d\uff5c\uff1a\uff0c\u3002\uff1f".charAt(i)));
            }
            return true;
        }

        return false;
    }

    /**
     * Works the same way as typeSymbol, with the widest key set; it is used for layouts 3 and 4.
     */
    public static boolean typeDigit(char c) {
        boolean useHalfWidth = !isFullWidth();
        boolean ignoreQuotes = !context.canUndo();

        int i = "`~1234567890-=[]\\;,./!@#$%^&*()_+{}|:\"<>?".indexOf(c);
        if (i != -1) {
            if (ignoreQuotes) {
                if (useHalfWidth)
                    context.showCandidates(String.valueOf("`~1234567890-=[]\\;,./!@#$%^&*()_+{}|:\"<>?".charAt(i)));
                else
                    context.showCandidates(String.valueOf("\uff0e\uff5e1234567890-=\u300c\u300d\u3001\uff1b\uff0c\u3002\u3001\uff01@#$%\u2026&*\uff08\uff09\u2014+\u300e\u300f|\uff1a\uff02\u300a\u300b\uff1f".charAt(i)));
            } else {
                if (useHalfWidth)
                    context.showCandidates(String.valueOf("\uff0e\uff5e\uff11\uff12\uff13\uff14\uff15\uff16\uff17\uff18\uff19\uff10\uff0d\uff1d\uff3b\uff3d\uff3c\uff1b\uff0c\u3002\uff0f\uff01\uff20\uff03\uff04\uff05\uff3e\uff06\uff0a\uff08\uff09\uff3f\uff0b\uff5b\uff5d\uff5c\uff1a\uff02\uff1c\uff1e\uff1f".charAt(i)));
                else
                    context.showCandidates(String.valueOf("\uff0e\uff5e\uff11\uff12\uff13\uff14\uff15\uff16\uff17\uff18\uff19\uff10\uff0d\uff1d\u3010\u3011\uff3c\uff1b\uff0c\u3002\u3001\uff01\uff20\uff03\uff04\uff05\u2026\uff06\u00d7\uff08\uff09\u2014\uff0b\uff5b\uff5d\uff5c\uff1a\uff02\u00ab\u00bb\uff1f".charAt(i)));
            }
            return true;
        }

        return false;
    }
}
