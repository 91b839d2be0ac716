/*
 * Singleton state for an open composition. In process, type-1 chars are fed to CharClassifier, and
 * the composing text is pushed to the session after each one. In transition, ending keys, type-6
 * deletion and type-4 keys decide whether composition finishes, stays here, or moves to Editing,
 * Suggestion or Symbol state. The skipNext flags pass between states so that a key already handled
 * in transition is not processed again by the state it lands in.
 */
package tw.torrevex.input.state;

import tw.torrevex.input.candidate.CandidateStore;
import tw.torrevex.candidates.CharClassifier;

public final class ComposingState extends State {
    public static ComposingState instance = new ComposingState();
    /**
     * Set by SymbolState when it hands a key over. The next type-1 or type-2 process call here
     * only clears it, so that key is not typed twice.
     */
    public boolean skipNext = false;

    private ComposingState() {}

    @Override
    final void process(KeyEvent keyEvent) {
        CharClassifier charClassifier = CharClassifier.instance;
        switch (keyEvent.type) {
        case 1:
            if (this.skipNext) {
                this.skipNext = false;
                return;
            }

            char unicode = (char) keyEvent.value;
            // With an empty buffer, lastChar is not consulted. Otherwise, a key that classifies at
            // 38 or above right after a char that also does is dropped, so of two such chars in a
            // row only the first is kept.
            if (charClassifier.getBuffer().length() > 0) {
                boolean lastIsSymbol = CharClassifier.classify(charClassifier.lastChar()) >= 38;
                boolean keyIsSymbol = CharClassifier.classify(unicode) >= 38;
                if (keyIsSymbol && lastIsSymbol) {
                    return;
                }
            }
            charClassifier.process(keyEvent);
            context.commitText(charClassifier.getComposingText());
            context.closeSession();
            return;
        case 2:
            if (this.skipNext) {
                this.skipNext = false;
                return;
            }
            break;
        default:
            break;
        }
    }

    @Override
    final State transition(KeyEvent keyevent, State next) {
        CharClassifier classifier = CharClassifier.instance;
        char mChar = (char) keyevent.value;

        // A null list counts as having no candidates.
        boolean hasCandidates = candidates.getCandidates() != null
                && candidates.getCandidates().size() > 0;

        switch (keyevent.type) {
        case 1:
        case 2:
            boolean isSymbol = CharClassifier.classify(classifier.lastChar()) >= 38;
            // An ending key is a space after a char classed at 38 or above, or any type-2 key.
            boolean isEnding = (mChar == ' ' && isSymbol)
                    || keyevent.type == 2;
            if (isEnding) {
                return resolveNext(classifier, hasCandidates, keyevent.type == 2);
            }
            break;

        case 6:
            // With more than one char buffered, the last one is removed and composing continues
            // here; with one or none, control goes to EditingState.
            int strLen = classifier.getBuffer().length();
            if (strLen > 1) {
                classifier.deleteLast();
                context.commitText(classifier.getComposingText());
                context.closeSession();
                return this;
            } else {
                return EditingState.instance;
            }

        case 4:
            // Each layout first commits the pending composition and then tries EditingState's
            // matching table. If the key maps, showCandidates has already handled it, so
            // EditingState must skip its process call for this same event.
            switch (State.getInputMode()) {
            case 1:
                commitPending(hasCandidates);

                if (EditingState.typeSymbol(keyevent.keyChar)) {
                    EditingState.instance.skipNext = true;
                    return EditingState.instance;
                }
                break;

            case 2:
                commitPending(hasCandidates);

                if (EditingState.typeNumber(keyevent.keyChar)) {
                    EditingState.instance.skipNext = true;
                    return EditingState.instance;
                }
                break;

            case 3:
            case 4: {
                char digit = keyevent.keyChar;
                CandidateStore candStore = context.getComposition();
                // A digit 0 to 9 that selects a shown candidate takes it. The classifier then
                // stays here if text is still pending, goes to SuggestionState if autocommit is
                // on, and otherwise goes to EditingState.
                boolean isSelection = digit >= '0' && digit <= '9'
                        && candStore.isSelectedAt(keyevent.value);
                if (isSelection) {
                    candStore.hasCandidateAt(keyevent.value);
                    if (CharClassifier.instance.getPending().length() > 0) {
                        return this;
                    } else if (State.isAutoCommit()) {
                        return SuggestionState.instance;
                    } else {
                        EditingState.instance.skipNext = true;
                        return EditingState.instance;
                    }
                }
                commitPending(hasCandidates);

                if (EditingState.typeDigit(digit)) {
                    EditingState.instance.skipNext = true;
                    return EditingState.instance;
                }
                break;
            }
            default:
                break;
            }
            break;

        case 9:
            // Candidates are cleared unless a CandidateSelection exists and is visible; a
            // non-empty buffer keeps this state.
            if (selection == null || !selection.isVisible()) candidates.clear();

            if (classifier.getBuffer().length() != 0) {
                return this;
            }
            break;

        default:
            break;
        }

        // Returning null leaves StateMachine's table choice in place.
        return null;
    }

    /**
     * The first pass uses the caller's candidate flag. If text is still pending, a second pass
     * with no candidates always takes the finishComposing branch.
     */
    private void commitPending(boolean hasCandidates) {
        CharClassifier classifier = CharClassifier.instance;
        resolveNext(classifier, hasCandidates, false);
        if (classifier.getPending().length() > 0)
            resolveNext(classifier, false, false);
    }

    private static State resolveNext(CharClassifier classifier,
            boolean hasCandidateShown, boolean commit) {
        // Composing is finished when a commit is asked for and the session has candidates, or when
        // no candidates are shown. Otherwise the candidates are cleared. Example: with commit
        // false, candidates shown, a blank classifier and candidate mode on, the result is
        // SuggestionState.
        if ((context.hasCandidates() && commit) || !hasCandidateShown) {
            context.finishComposing();
            // With false here, EditingState's process drops the next type-2 event and resets the
            // flag, so the key that ended composing is not handled again.
            EditingState.instance.skipAccept = false;
            return EditingState.instance;

        } else if (hasCandidateShown) {
            candidates.clear();
            if (classifier.isBlank()) {
                State st = StateMachine.instance.defaultState();
                if (st == EditingState.instance)
                    EditingState.instance.skipAccept = false;
                return st;

            } else if (State.isSmartSelect() && !classifier.isUnfinished()) {
                // Smart select with finished input stays in ComposingState; otherwise the key goes
                // to SymbolState.
                return instance;

            } else {
                return SymbolState.instance;
            }
        } else {
            context.finishComposing();
            EditingState.instance.skipAccept = false;
            return EditingState.instance;
        }
    }
}
