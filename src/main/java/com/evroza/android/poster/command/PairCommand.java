/*
 * Passes both values to applyPair in one call and swaps them to undo. execute and redo2 call
 * applyPair(original, new), while undo2 calls applyPair(new, original).
 */
package com.evroza.android.poster.command;

public abstract class PairCommand<T> extends Command<T> {
    public PairCommand(T originalValue, T newValue) {
        super(originalValue, newValue);
    }

    /**
     * Left empty because every operation goes through applyPair instead.
     */
    @Override
    protected void applyValue(T value) {
        // Nothing to do
    }

    @Override
    public void execute() {
        executed = true;
        applyPair(getOriginalValue(), getNewValue());
    }

    @Override
    public void undo2() {
        executed = false;
        applyPair(getNewValue(), getOriginalValue());
    }

    @Override
    public void redo2() {
        executed = false;
        applyPair(getOriginalValue(), getNewValue());
    }

    protected abstract void applyPair(T originalValue, T newValue);
}
