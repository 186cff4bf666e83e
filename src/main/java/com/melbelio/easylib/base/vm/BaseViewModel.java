/*
 * Combines named value bindings, an Android lifecycle observer and an AutoDispose scope for a
 * ViewModel. onCreate records the lifecycle owner and onDestroy clears the bindings and drops that
 * owner, while the Rx scope follows lifecycleEvents, which starts at CREATED and receives CLEARED
 * in onCleared. Streams bound through bindUntilDestroy are therefore disposed when the ViewModel
 * is cleared, not when the owner is destroyed. getValue hands list values back as a ListWrapper
 * holding this model and the binding name, and doUpdateList turns a ListUpdate against such a
 * wrapper into the binding library's incremental update objects.
 */
package com.melbelio.easylib.base.vm;

import android.app.Application;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import cn.uc.android.lib.valuebinding.binding.ValueBinding;
import cn.uc.android.lib.valuebinding.binding.ValueBindingFactory;
import cn.uc.android.lib.valuebinding.binding.incrementalupdate.ListAppendSingle;
import cn.uc.android.lib.valuebinding.binding.incrementalupdate.ListInsertList;
import cn.uc.android.lib.valuebinding.binding.incrementalupdate.ListInsertSingle;
import cn.uc.android.lib.valuebinding.binding.incrementalupdate.ListMoveSingle;
import cn.uc.android.lib.valuebinding.binding.incrementalupdate.ListPrependList;
import cn.uc.android.lib.valuebinding.binding.incrementalupdate.ListPrependSingle;
import cn.uc.android.lib.valuebinding.binding.incrementalupdate.UpdateSingle;
import cn.uc.android.lib.valuebinding.mvvm.BaseAndroidViewModel;

import com.uber.autodispose.AutoDispose;
import com.uber.autodispose.AutoDisposeConverter;
import com.uber.autodispose.lifecycle.CorrespondingEventsFunction;
import com.uber.autodispose.lifecycle.LifecycleEndedException;
import com.uber.autodispose.lifecycle.LifecycleScopeProvider;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;

import java.util.List;

public class BaseViewModel extends BaseAndroidViewModel
        implements DefaultLifecycleObserver, LifecycleScopeProvider<BaseViewModel.ViewModelEvent> {

    /**
     * Null before onCreate and after onDestroy of that same owner.
     */
    protected LifecycleOwner mLifecycleOwner;

    /**
     * Gives CLEARED as the end event for a scope taken while CREATED; once the last event is
     * CLEARED the function throws LifecycleEndedException, so binding a stream after onCleared
     * fails with that exception.
     */
    private static final CorrespondingEventsFunction<ViewModelEvent> DEFAULT_CORRESPONDING_EVENTS =
            event -> {
                switch (event) {
                    case CREATED:
                        return ViewModelEvent.CLEARED;
                    default:
                        throw new LifecycleEndedException(
                                "Cannot bind to ViewModel lifecycle after onCleared.");
                }
            };

    public BaseViewModel(@NonNull Application application) {
        super(application);
    }

    @Override
    public void onCreate(@NonNull LifecycleOwner owner) {
        this.mLifecycleOwner = owner;
    }

    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) {
        // Drops value bindings and the owner reference. Rx streams are not disposed here but in onCleared.
        clearBindings();
        // Only the owner being destroyed is cleared, so a newer owner recorded by a later onCreate
        // survives a late destroy of an older one.
        if (this.mLifecycleOwner == owner) {
            this.mLifecycleOwner = null;
        }
    }

    protected <T> AutoDisposeConverter<T> bindUntilDestroy() {
        // The scope ends on CLEARED from onCleared, not on onDestroy.
        return AutoDispose.autoDisposable(this);
    }

    public final String getString(@StringRes int resId) {
        return getApplication().getString(resId);
    }

    public final String getString(@StringRes int resId, Object... formatArgs) {
        return getApplication().getString(resId, formatArgs);
    }

    protected void setValue(String name, Object value) {
        // Any failure from the binding is printed and swallowed; the converter overload below lets
        // failures propagate instead.
        try {
            this.setBindingValue(name, value);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    protected <T> void setValue(String name,
            BaseAndroidViewModel.BindingValueConverter<T> converter) {
        this.setBindingValue(name, converter);
    }

    @SuppressWarnings("unchecked")
    protected <T> T getValue(String name) {
        Object value = getBindingValue(name);
        // The unchecked cast means a caller reading a List-valued binding must ask for a type that
        // a ListWrapper satisfies, or the ClassCastException appears at the caller's assignment.
        if (value instanceof List) {
            return (T) new ListWrapper(this, name, (List) value);
        }
        return (T) value;
    }

    <Item> void doUpdateList(String name,
                             ListWrapper<Item> source, ListUpdate<Item> listUpdate) {
        // Missing source, update or name, or an empty name, sends nothing.
        if (source == null || listUpdate == null || name == null || name.isEmpty()) {
            return;
        }

        // Type codes: TYPE_ALL pushes the whole source list, 8 a start-to-end range, TYPE_INSERT
        // an insert, TYPE_SET an item at a position, 1 the source item at a position. Other codes
        // are ignored.
        switch (listUpdate.getType()) {
            case ListUpdate.TYPE_ALL:
                this.setBindingValue(name, source.list);
                break;
            case 8:
                this.setBindingValue(name, ListMoveSingle
                        .of(listUpdate.getStartPosition(),
                                listUpdate.getEndPosition()));
                break;
            case ListUpdate.TYPE_INSERT:
                // insert at the head, at a position, or append
                switch (listUpdate.getCount()) {
                    case 1:
                        if (listUpdate.getPosition() == 0) {
                            this.setBindingValue(name,
                                    ListPrependSingle.of(listUpdate.getItems().get(0)));
                            break;
                        } else if (listUpdate.getPosition() > 0 && listUpdate.getPosition() < source.size() - 1) {
                            this.setBindingValue(name, ListInsertSingle.of(
                                    listUpdate.getPosition(), listUpdate.getItems().get(0)));
                            break;
                        } else {
                            this.setBindingValue(name,
                                    ListAppendSingle.of(
                                            listUpdate.getItems().get(0)));
                            break;
                        }

                    default:
                        if (listUpdate.getCount() > 1) {
                            if (listUpdate.getPosition() == 0) {
                                this.setBindingValue(name,
                                        ListPrependList.of(listUpdate.getItems()));
                            } else if (listUpdate.getPosition() > 0 && listUpdate.getPosition() < source.size() - 1) {
                                this.setBindingValue(name, ListInsertList.of(
                                        listUpdate.getPosition(), listUpdate.getItems()));
                            } else {
                                // This is the binding library's ListUpdate built from all the
                                // items, not this package's ListUpdate type.
                                this.setBindingValue(name,
                                        cn.uc.android.lib.valuebinding.binding.incrementalupdate.ListUpdate.of(
                                                listUpdate.getItems()));
                            }
                        }
                        break;
                }
                break;
            case ListUpdate.TYPE_SET:
                // Sends the update's first item for the given position.
                this.setBindingValue(name, UpdateSingle
                        .of(listUpdate.getPosition(), listUpdate.getItems().get(0)));
                break;
            case 1:
                // Re-sends the item the source currently holds at the position, rather than an
                // item carried by the update.
                this.setBindingValue(name,
                        UpdateSingle
                                .of(source.get(listUpdate.getPosition())));
                break;
            default:
                //Do nothing
        }
    }

    public <T> void bind(String name, ValueObserver<T> observer) {
        // The observer is wrapped in a ValueBinding with a null first argument, and each change
        // forwards the target and new value to it.
        this.bind(name, new ValueBinding(null,
                (target, value) -> observer.onChanged(target, value)));
    }

    public <T> void bind(String name, View view) {
        // ValueBindingFactory chooses the binding from the given view.
        this.bind(name, ValueBindingFactory.create(view));
    }

    /**
     * The corresponding events function used to transform view events to events that will be used
     * to nullify the scope of execution.
     *
     * @return a default function this returns {@link ViewModelEvent#CLEARED} when
     * upon a {@link ViewModelEvent#CREATED} event, otherwise estopping the scope of
     * execution.
     */
    @Override
    public CorrespondingEventsFunction<ViewModelEvent> correspondingEvents() {
        return DEFAULT_CORRESPONDING_EVENTS;
    }

    /**
     * A BehaviorSubject keeps the last event, so peekLifecycle and late subscribers see it; it
     * starts at CREATED.
     */
    protected BehaviorSubject<ViewModelEvent> lifecycleEvents =
            BehaviorSubject.createDefault(ViewModelEvent.CREATED);

    @Override
    public Observable<ViewModelEvent> lifecycle() {
        // hide() returns a plain Observable, so callers cannot cast it back to the subject and
        // push events.
        return lifecycleEvents.hide();
    }

    /**
     * Returns the last event received, or {@link ViewModelEvent#CREATED} if nothing has been received
     * yet.
     */
    @Override
    public ViewModelEvent peekLifecycle() {
        return lifecycleEvents.getValue();
    }

    /**
     * Enumeration of possible state events inside {@link ViewModel}. This allows to induct the
     * implied {@link ViewModel} scope by transforming stream signal to events of this type.
     */
    enum ViewModelEvent {
        CREATED,
        CLEARED,
    }

    @Override
    public void onCleared() {
        // CLEARED ends every scope from bindUntilDestroy, and it is emitted before super.onCleared
        // runs.
        lifecycleEvents.onNext(ViewModelEvent.CLEARED);
        super.onCleared();
    }

    public static final String TAG = "BaseViewModel";
}
