/*
 * Shows an action bar title that follows a bound PokerClient. bind subscribes to the client's
 * name, handId and cards values and recomputes the title whenever any of them changes. Every touch
 * on the bar is intercepted and posted as a TouchedActionBar event, so it never reaches the
 * children. The title text and the logo are shown one at a time: a null title shows the logo, and
 * any other title hides it. Rebinding clears the earlier subscriptions first, so only the latest
 * client drives the title.
 */
package com.galvaro.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dralerix.client.protocol.TouchedActionBar;
import com.galvaro.R;

import app.client.PokerClient;
import app.ui.ViewUtils;

import observable.ValueObserver;

import subscriptions.SubscriptionGroup;

public class ActionBarRelativeLayout extends InterceptTouchRelativeLayout
{
    /**
     * Holds the subscriptions made by bind; it is cleared on each bind so observers of an earlier
     * client stop updating this view.
     */
    public final SubscriptionGroup disposables = new SubscriptionGroup(1);
    public PokerClient viewModel;

    public ActionBarRelativeLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void bind(PokerClient viewModel)
    {
        this.viewModel = viewModel;

        // Clearing before subscribing keeps a rebind from leaving old observers that would keep
        // calling updateTitle.
        disposables.clear();

        if (viewModel != null)
        {
            disposables.add(viewModel.name.subscribe(new ValueObserver<String>()
            {
                @Override
                public void onChanged(String value)
                {
                    // The other two values are read fresh from the bound client, so the title
                    // always reflects all three current values, not just the one that changed.
                    PokerClient current = ActionBarRelativeLayout.this.viewModel;
                    updateTitle(value, current.handId.getValue(), current.cards.value);
                }
            }));

            disposables.add(viewModel.handId.subscribe(new ValueObserver<Integer>()
            {
                @Override
                public void onChanged(Integer value)
                {
                    PokerClient current = ActionBarRelativeLayout.this.viewModel;
                    updateTitle(current.name.value, value, current.cards.value);
                }
            }));

            disposables.add(viewModel.cards.subscribe(new ValueObserver<String[]>()
            {
                @Override
                public void onChanged(String[] value)
                {
                    PokerClient current = ActionBarRelativeLayout.this.viewModel;
                    updateTitle(current.name.value, current.handId.getValue(), value);
                }
            }));

            // Sets the title right away from the current values instead of waiting for a change.
            updateTitle(viewModel.name.value, viewModel.handId.getValue(), viewModel.cards.value);
        }
        else
        {
            // With no client the title is null, which brings back the logo.
            setText(null);
        }
    }

    /**
     * The cases are checked in priority order. A handId of 12 gives "Hand #12" whatever the cards
     * are. Otherwise exactly one card gives "High Card". Otherwise the table name is shown, or the
     * logo when the name is null. cards must be non-null whenever handId is 0 or less.
     */
    public final void updateTitle(String name, int handId, String[] cards)
    {
        if (handId > 0)
            setText("Hand #" + handId);
        else if (cards.length == 1)
            setText("High Card");
        else
        {
            if (name != null)
                setText(String.format("Table '%s'", name));
            else
                setText(null);
        }
    }

    public ImageView getLogo() { return (ImageView)findViewById(R.id.action_bar_logo); }

    public TextView getTextView() { return (TextView)findViewById(R.id.action_bar_title); }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        // Report the touch on the dispatcher's thread and consume it
        ViewUtils.dispatcher.postToMainThread(new TouchedActionBar(ev));
        // This override does not call the superclass, so a listener set through
        // setOnInterceptTouchListener is never consulted here.
        return true;
    }

    public void setText(String text)
    {
        // A null text keeps the old string in the TextView but hides it.
        if (text != null)
            getTextView().setText(text);

        getLogo().setVisibility(text == null ? View.VISIBLE : View.GONE);
        getTextView().setVisibility(text == null ? View.GONE : View.VISIBLE);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        // The layout itself never handles touches it receives.
        return false;
    }
}
