/*
 * Chains animators so each starts when the one before ends, and can walk the chain backwards while
 * the reversing flag is set. Every member except the last shares one end listener that advances
 * or, when reversing, reverses the previous member and clears the flag at the first. seekTo and
 * reverseAt treat any member that is not a ValueAnimator as an AnimatorGroup and act on its
 * valueAnimators. Duration, start delay and start throw UnsupportedOperationException;
 * interpolator and running state are delegated to the members.
 */
package app.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class SequentialAnimator extends Animator {
    /**
     * Order is playback order; positions are found with indexOf, so an animator added twice always
     * resolves to its first position.
     */
    public ArrayList<Animator> animators;
    public final AnimatorListenerAdapter chainListener;
    public float elapsed;
    /**
     * When true, member ends step backwards; cleared once the first member ends.
     */
    public boolean reversing;

    public SequentialAnimator(Animator... animations) {
        this.animators = new ArrayList<>();
        this.reversing = false;
        // Starts the next animator when one ends, or steps back while reversing.
        this.chainListener = new AnimatorListenerAdapter() {
            @Override // android.animation.AnimatorListenerAdapter, android.animation.Animator.AnimatorListener
            public void onAnimationEnd(Animator anim) {
                int index = SequentialAnimator.this.animators.indexOf(anim);
                if (SequentialAnimator.this.reversing) {
                    if (index > 0) {
                        // E.g. with three members, member 1 ending while reversing reverses member
                        // 0; when member 0 ends, reversing is cleared.
                        SequentialAnimator.this.reverseAt(SequentialAnimator.this.animators.get(index - 1), 0L);
                        return;
                    } else {
                        SequentialAnimator.this.reversing = false;
                        return;
                    }
                }
                // The size - 1 bound stops the chain after the last member.
                if (index < SequentialAnimator.this.animators.size() - 1) {
                    SequentialAnimator.this.animators.get(index + 1).start();
                }
            }
        };
        Collections.addAll(this.animators, animations);
        // The last member gets no listener, so its end triggers neither chaining nor reversal
        // bookkeeping.
        for (int i = 0; i < animations.length - 1; i++) {
            animations[i].addListener(this.chainListener);
        }
    }

    /**
     * Same wiring as the varargs constructor, using a separate but identical listener.
     */
    public SequentialAnimator(List<Animator> animations) {
        this.animators = new ArrayList<>();
        this.reversing = false;
        this.chainListener = new AnimatorListenerAdapter() {
            @Override // android.animation.AnimatorListenerAdapter, android.animation.Animator.AnimatorListener
            public void onAnimationEnd(Animator anim) {
                int index = SequentialAnimator.this.animators.indexOf(anim);
                if (SequentialAnimator.this.reversing) {
                    if (index > 0) {
                        SequentialAnimator.this.reverseAt(SequentialAnimator.this.animators.get(index - 1), 0L);
                        return;
                    } else {
                        SequentialAnimator.this.reversing = false;
                        return;
                    }
                }
                if (index < SequentialAnimator.this.animators.size() - 1) {
                    SequentialAnimator.this.animators.get(index + 1).start();
                }
            }
        };
        this.animators.addAll(animations);
        for (int i = 0; i < animations.size() - 1; i++) {
            animations.get(i).addListener(this.chainListener);
        }
    }

    /**
     * Sums member durations without start delays; e.g. members of 300 and 200 ms give 500. An
     * AnimatorGroup contributes its first animator's duration.
     */
    public long computeTotalDuration() {
        long totalDuration = 0;
        Iterator<Animator> iterator = this.animators.iterator();
        while (iterator.hasNext()) {
            Animator a = iterator.next();
            totalDuration += a.getDuration();
        }
        return totalDuration;
    }

    public final void seekTo(Animator a, long playTime) {
        // A member that is not a ValueAnimator must be an AnimatorGroup or the cast throws
        // ClassCastException; each of its animators is moved to the same play time.
        if (a instanceof ValueAnimator) {
            ((ValueAnimator) a).setCurrentPlayTime(playTime);
        } else {
            AnimatorGroup g = (AnimatorGroup) a;
            Iterator<ValueAnimator> iterator = g.valueAnimators.iterator();
            while (iterator.hasNext()) {
                ValueAnimator v = iterator.next();
                v.setCurrentPlayTime(playTime);
            }
        }
    }

    /**
     * For a ValueAnimator, reverse() sets it playing backwards and setCurrentPlayTime then
     * positions it within that reversed run.
     */
    public final void reverseAt(Animator a, long playTime) {
        if (a instanceof ValueAnimator) {
            ValueAnimator v = (ValueAnimator) a;
            v.reverse();
            v.setCurrentPlayTime(playTime);
            return;
        }
        AnimatorGroup g = (AnimatorGroup) a;
        Iterator<ValueAnimator> iterator = g.valueAnimators.iterator();
        while (iterator.hasNext()) {
            ValueAnimator v2 = iterator.next();
            ValueAnimator copy = v2.clone();
            copy.reverse();
            copy.setCurrentPlayTime(playTime);
        }
    }

    @Override // android.animation.Animator
    public long getDuration() {
        throw new UnsupportedOperationException();
    }

    @Override // android.animation.Animator
    public Animator setDuration(long duration) {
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

    @Override // android.animation.Animator
    public void setInterpolator(TimeInterpolator value) {
        // Forwarded to each member rather than stored on the composite.
        Iterator<Animator> iterator = this.animators.iterator();
        while (iterator.hasNext()) {
            Animator a = iterator.next();
            a.setInterpolator(value);
        }
    }

    @Override // android.animation.Animator
    public boolean isRunning() {
        // True while any member is running; an empty list gives false.
        Iterator<Animator> iterator = this.animators.iterator();
        while (iterator.hasNext()) {
            Animator a = iterator.next();
            if (a.isRunning()) {
                return true;
            }
        }
        return false;
    }

    @Override // android.animation.Animator
    public void start() {
        throw new UnsupportedOperationException();
    }
}
