/*
 * Applies one fixed value forward or backward, and flipped chooses which of applyNormal and
 * applyReversed counts as forward. With flipped false, execute and redo2 call applyNormal and
 * undo2 calls applyReversed; with flipped true the two are swapped.
 */
package com.evroza.android.poster.command;

/**
 * 二元命令，按是否反转执行正向或反向操作
 */
public abstract class ToggleCommand<T> extends Command<T> {
    /** 是否反转 */
    private boolean flipped;//反转

    /**
     * ToggleCommand构造函数
     * @param flipped 是否反转
     * @param value 原始值
     */
    public ToggleCommand(boolean flipped, T value) {
        // No new value is kept, so getNewValue returns null and every operation uses
        // originalValue.
        super(value, null);
        this.flipped = flipped;
    }

    @Override
    protected void applyValue(T value) {
        // Nothing to do
    }

    @Override
    public void execute() {
        executed = true;
        if(flipped) {
            applyReversed(originalValue);
        } else {
            applyNormal(originalValue);
        }
    }

    @Override
    public void undo2() {
        executed = false;
        if(flipped) {
            applyNormal(originalValue);
        } else {
            applyReversed(originalValue);
        }
    }

    @Override
    public void redo2() {
        executed = false;
        if(flipped) {
            applyReversed(originalValue);
        } else {
            applyNormal(originalValue);
        }
    }

    /**
     * 当为正常操作时
     * @param value 原始值
     */
    public abstract void applyNormal(T value);
    /**
     * 当反向操作时
     * @param value 原始值
     */
    public abstract void applyReversed(T value);
}
