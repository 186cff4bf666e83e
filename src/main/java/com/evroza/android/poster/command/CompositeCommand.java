package com.evroza.android.poster.command;

import java.util.ArrayList;
import java.util.List;

/**
 * Children run in insertion order for execute and redo2, and in reverse order for undo2. The value passed to
 * applyValue is ignored. An equal child is added only once.
 */
public class CompositeCommand<T> extends Command<T> {
    private List<Command> children;

    public CompositeCommand() {
        children = new ArrayList<Command>();
    }

    public void addCommand(Command command) {
        if(!children.contains(command)) {
            children.add(command);
        }
    }

    @Override
    protected void applyValue(T value) {
        for(Command command : children) {
            command.execute();
        }
    }

    @Override
    public void undo2() {
        executed = false;
        for(int i = children.size() - 1; i >= 0; i--) {
            children.get(i).undo2();
        }
    }

    @Override
    public void redo2() {
        executed = false;
        for(Command command : children) {
            command.redo2();
        }
    }
}
