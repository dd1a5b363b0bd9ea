/*
 * An Activity that is its own LifecycleOwner through a LifecycleRegistry and routes key events
 * through the androidx KeyEventDispatcher. ReportFragment, injected in onCreate, reports the
 * activity's lifecycle events to the registry. onSaveInstanceState moves the registry to CREATED
 * before the platform saves state.
 */
package app.compat;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ReportFragment;

import androidx.core.view.KeyEventDispatcher;

public class LifecycleActivity extends Activity implements LifecycleOwner, KeyEventDispatcher.Component {
    public LifecycleRegistry lifecycleRegistry = new LifecycleRegistry(this);

    @Override
    public Lifecycle getLifecycle() {
        return this.lifecycleRegistry;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        View decorView = this.getWindow().getDecorView();
        // A key not consumed before the view hierarchy goes to
        // KeyEventDispatcher.dispatchKeyEvent, with this activity as the Component, which in turn
        // may call superDispatchKeyEvent.
        return decorView != null && KeyEventDispatcher.dispatchBeforeHierarchy(decorView, event)?true:KeyEventDispatcher.dispatchKeyEvent(this, decorView, this, event);
    }

    @Override
    public boolean dispatchKeyShortcutEvent(KeyEvent event) {
        View decorView = this.getWindow().getDecorView();
        return decorView != null && KeyEventDispatcher.dispatchBeforeHierarchy(decorView, event)?true:super.dispatchKeyShortcutEvent(event);
    }

    @Override
    public boolean superDispatchKeyEvent(KeyEvent event) {
        // Calls the platform implementation directly, because going through the override above
        // would loop back into KeyEventDispatcher.
        return super.dispatchKeyEvent(event);
    }

    @Override
    @SuppressLint({"RestrictedApi"})
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must follow super.onCreate. Without the injected fragment the registry would receive no
        // lifecycle events.
        ReportFragment.injectIfNeededIn(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Marks the lifecycle CREATED before state is saved, so observers stop treating the
        // activity as started.
        this.lifecycleRegistry.setCurrentState(Lifecycle.State.CREATED);
        super.onSaveInstanceState(outState);
    }
}
