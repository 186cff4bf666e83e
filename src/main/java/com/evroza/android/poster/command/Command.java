package com.evroza.android.poster.command;

/**
 * 基类命令
 */
public abstract class Command<T> {
    /** 原始值 */
    protected T originalValue;//原始值
    /** 新值 */
    protected T newValue;//新值
    /** 是否完成执行 */
    protected boolean executed;//是否完成执行

    /**
     * Command构造函数
     */
    public Command() {
        // Do nothing
    }

    /**
     * Command构造函数
     * @param originalValue 原始值
     * @param newValue 新值
     */
    public Command(T originalValue, T newValue) {
        // Subclasses implement applyValue. execute and redo2 apply newValue, and undo2 applies
        // originalValue.
        this.originalValue = originalValue;
        this.newValue = newValue;
    }

    /**
     * 获取原始值
     * @return 原始值
     */
    public T getOriginalValue() {
        return originalValue;
    }

    /**
     * 获取新值
     * @return 新值
     */
    public T getNewValue() {
        return newValue;
    }

    /**
     * 执行操作
     */
    public void execute() {
        // Only execute sets executed to true. undo2 and redo2 both clear it.
        executed = true;
        applyValue(newValue);
    }

    /**
     * 撤销操作
     */
    public void undo2() {
        executed = false;
        applyValue(originalValue);
    }

    /**
     * 重做操作
     */
    public void redo2() {
        executed = false;
        applyValue(newValue);
    }

    /**
     * 查询是否已经执行
     * @return true or false
     */
    public boolean isExecuted() {
        return executed;
    }

    /**
     * 执行操作命令
     * @param value 值
     */
    protected abstract void applyValue(T value);
}
