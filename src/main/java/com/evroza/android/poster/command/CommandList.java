/*
 * Keeps executed commands on an undo stack and undone ones on a redo stack, with the most recent
 * entry at the end of each list. undo and redo take the last entry, call its undo2 or redo2, then
 * move it to the other stack. Executing or pushing a new command clears the redo stack. Every
 * stack change notifies all listeners with the current canUndo and canRedo flags.
 */
package com.evroza.android.poster.command;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CommandList {
    private final List<Command> undoStack;
    private final List<Command> redoStack;
    private final List<Listener> listeners;

    public CommandList() {
        undoStack = new ArrayList<>();
        redoStack = new ArrayList<>();
        // Copy-on-write lets a listener add or remove listeners while notifyListeners is iterating
        // over them.
        listeners = new CopyOnWriteArrayList<>();
    }

    public void addListener(Listener listener) {
        if(listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
            // A new listener gets the current state at once instead of waiting for the next
            // change.
            listener.onStateUpdate(canUndo(), canRedo());
        }
    }

    public void removeListener(Listener listener) {
        if(listener != null && listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }

    public void clearListeners() {
        listeners.clear();
    }

    public boolean canUndo() {
        return !undoStack.isEmpty();
    }

    public boolean canRedo() {
        return !redoStack.isEmpty();
    }

    public void execute(Command command) {
        if(command != null) {
            // The command runs before it is pushed, and pushCommand skips an instance that is
            // already on the undo stack.
            command.execute();
            pushCommand(command);
        }
    }

    public void undo() {
        if(!canUndo()) {
            return;
        }

        Command last = undoStack.get(undoStack.size() - 1);
        last.undo2();

        moveUndoToRedo(last);
    }

    public void redo() {
        if(!canRedo()) {
            return;
        }

        Command last = redoStack.get(redoStack.size() - 1);
        last.redo2();

        moveRedoToUndo(last);
    }

    private void notifyListeners() {
        for(Listener listener : listeners) {
            listener.onStateUpdate(canUndo(), canRedo());
        }
    }

    public void pushCommand(Command command) {
        if(command != null && !undoStack.contains(command)) {
            undoStack.add(command);
            // A newly pushed command drops all undone history, so canRedo turns false.
            redoStack.clear();
            notifyListeners();
        }
    }

    /**
     * Does not call undo2 itself; undo() calls undo2 before calling this method.
     */
    public void moveUndoToRedo(Command command) {
        if(command != null && !redoStack.contains(command)) {
            undoStack.remove(command);

            redoStack.add(command);
            notifyListeners();
        }
    }

    public void moveRedoToUndo(Command command) {
        if(command != null && redoStack.contains(command)) {
            redoStack.remove(command);

            undoStack.add(command);
            notifyListeners();
        }
    }

    public interface Listener {
        void onStateUpdate(boolean canUndo, boolean canRedo);
    }
}
