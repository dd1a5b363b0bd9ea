/*
 * Presents several ValueAnimators as one Animator whose lifecycle events are taken from the first
 * member alone. The constructor stores the members and hooks a relay onto the first, which
 * re-sends start, end, repeat and cancel to the group's own listeners with the group as source.
 * Duration is read from the first member; the other timing overrides and isRunning throw
 * UnsupportedOperationException, and SequentialAnimator reaches into valueAnimators directly to
 * seek or reverse the members.
 */
package app.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

public class AnimatorGroup extends Animator {
    /**
     * Attached only to valueAnimators.get(0); events from later members do not reach group
     * listeners.
     */
    public AnimatorListenerAdapter forwardingListener;
    /**
     * Read directly by SequentialAnimator.seekTo and reverseAt.
     */
    public ArrayList<ValueAnimator> valueAnimators = new ArrayList<>();

    public AnimatorGroup(ValueAnimator... animations) {
        // Forwards the first animator's events to this group's listeners.
        this.forwardingListener = new AnimatorListenerAdapter() {
            @Override // android.animation.AnimatorListenerAdapter, android.animation.Animator.AnimatorListener
            public void onAnimationStart(Animator animation) {
                // getListeners is null until a listener is added to the group, so events are then
                // dropped.
                ArrayList<Animator.AnimatorListener> fowards = AnimatorGroup.this.getListeners();
                if (fowards != null) {
                    Iterator<Animator.AnimatorListener> iterator = fowards.iterator();
                    while (iterator.hasNext()) {
                        Animator.AnimatorListener a = iterator.next();
                        a.onAnimationStart(AnimatorGroup.this);
                    }
                }
            }

            @Override // android.animation.AnimatorListenerAdapter, android.animation.Animator.AnimatorListener
            public void onAnimationEnd(Animator animation) {
                // Fires when the first member ends; members with longer durations may still be
                // running.
                ArrayList<Animator.AnimatorListener> fowards = AnimatorGroup.this.getListeners();
                if (fowards != null) {
                    Iterator<Animator.AnimatorListener> iterator = fowards.iterator();
                    while (iterator.hasNext()) {
                        Animator.AnimatorListener a = iterator.next();
                        a.onAnimationEnd(AnimatorGroup.this);
                    }
                }
            }

            @Override // android.animation.AnimatorListenerAdapter, android.animation.Animator.AnimatorListener
            public void onAnimationRepeat(Animator animation) {
                ArrayList<Animator.AnimatorListener> fowards = AnimatorGroup.this.getListeners();
                if (fowards != null) {
                    Iterator<Animator.AnimatorListener> iterator = fowards.iterator();
                    while (iterator.hasNext()) {
                        Animator.AnimatorListener a = iterator.next();
                        a.onAnimationRepeat(AnimatorGroup.this);
                    }
                }
            }

            @Override // android.animation.AnimatorListenerAdapter, android.animation.Animator.AnimatorListener
            public void onAnimationCancel(Animator animation) {
                // Only a cancel of the first member reaches group listeners.
                ArrayList<Animator.AnimatorListener> fowards = AnimatorGroup.this.getListeners();
                if (fowards != null) {
                    Iterator<Animator.AnimatorListener> iterator = fowards.iterator();
                    while (iterator.hasNext()) {
                        Animator.AnimatorListener a = iterator.next();
                        a.onAnimationCancel(AnimatorGroup.this);
                    }
                }
            }
        };
        // With no members nothing is hooked, and getDuration would then throw
        // IndexOutOfBoundsException from get(0).
        Collections.addAll(this.valueAnimators, animations);
        if (this.valueAnimators.size() > 0) {
            this.valueAnimators.get(0).addListener(this.forwardingListener);
        }
    }

    @Override // android.animation.Animator
    public long getDuration() {
        // Reports only the first member's duration; the others are not consulted.
        return this.valueAnimators.get(0).getDuration();
    }

    @Override // android.animation.Animator
    public Animator setDuration(long duration) {
        // Members keep their own durations; the group offers no way to change them.
        throw new UnsupportedOperationException();
    }

    @Override // android.animation.Animator
    public void setInterpolator(TimeInterpolator value) {
        throw new UnsupportedOperationException();
    }

    @Override // android.animation.Animator
    public boolean isRunning() {
        throw new UnsupportedOperationException();
    }

    @Override // android.animation.Animator
    public long getStartDelay() {
        throw new UnsupportedOperationException();
    }

    @Override // android.animation.Animator
    public void setStartDelay(long startDelay) {
        throw new UnsupportedOperationException();
    }
}
