/*
 * Hosts a poker table surface built in code: a board row, a draggable dealer button and a hidden
 * gray status label. The board gets a touch handler and a label-toggling click listener. The
 * dealer button gets a drag listener that is given this view, which, as a DealerButtonListener,
 * forwards dealerButtonMoved to the listener set through setOnDealerButtonMovedListener. Measuring
 * sizes every child first. Layout then stretches the board over the whole view, places the dealer
 * button near the bottom and pins the status label to the top.
 */
package com.galvaro.views;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.board.BoardTouchHandler;
import app.board.CardRowView;
import app.board.DealerButtonView;
import app.board.DragTouchListener;
import app.board.TableLabelToggleListener;

import app.ui.ViewUtils;

import events.DealerButtonListener;

public class TableView extends ViewGroup implements DealerButtonListener
{
    public DealerButtonListener dealerButtonListener;

    @Override
    public void dealerButtonMoved()
    {
        // Calls made while no listener is set are dropped.
        if(dealerButtonListener != null)
        {
            dealerButtonListener.dealerButtonMoved();
        }
    }

    public CardRowView boardView;
    public DealerButtonView dealerButtonView;
    public final TextView statusText;

    public TableView(Context context, AttributeSet attrs)
    {
        super(context, attrs, 0);

        boardView = new CardRowView(context);
        addView(boardView);

        this.dealerButtonView = new DealerButtonView( context);
        addView( dealerButtonView);

        statusText = new TextView(context);
        addView(statusText);
        statusText.setBackgroundColor(Color.GRAY);
        statusText.setTextColor(Color.WHITE);
        // INVISIBLE keeps the label measured and laid out while hidden.
        statusText.setVisibility(View.INVISIBLE);

        boardView.setOnTouchListener(new BoardTouchHandler(context, boardView, dealerButtonView));
        boardView.setOnClickListener(new TableLabelToggleListener(this));
        dealerButtonView.setOnTouchListener(new DragTouchListener( dealerButtonView, this));
    }

    public int getBoardState() { return boardView.getState(); }

    /**
     * Returns null and getHandId returns 0 whatever the board shows; callers must handle both.
     */
    public String[] getCards() { return null; }

    public int getHandId() { return 0; }

    /**
     * Set by setOrientation and overwritten from the resource configuration at the end of each
     * layout that changes bounds.
     */
    public int orientation = Configuration.ORIENTATION_UNDEFINED;

    public int getOrientation() { return orientation; }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        if (changed)
        {
            int width = right - left;
            // The board gets the orientation recorded before this pass; the configuration value
            // read at the end applies from the next changed layout on.
            boardView.setOrientation(orientation);
            boardView.layout(0, 0, width, bottom - top);

            int dealerButtonHeight = dealerButtonView.getMeasuredHeight();

            // Passes the button's height and a y half a button above the bottom edge; with a
            // 600-pixel-tall view and an 80-pixel button, that is 560.
            ViewUtils.centerView( dealerButtonView, dealerButtonHeight, bottom - top - dealerButtonHeight / 2);

            statusText.layout(0, 0, width, statusText.getMeasuredHeight());

            orientation = getResources().getConfiguration().orientation;
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Children are measured explicitly so their measured heights are current for onLayout;
        // super.onMeasure then sets this view's own size.
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setOnDealerButtonMovedListener(DealerButtonListener listener)
    {
        this.dealerButtonListener = listener;
    }

    public void setOrientation(int orientation)
    {
        this.orientation = orientation;
    }

}
