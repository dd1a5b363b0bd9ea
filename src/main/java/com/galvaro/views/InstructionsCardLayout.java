/*
 * Lays out an instructions panel: a CardView showing the "empty" face fully revealed, plus text
 * fields for a message, a table name and a player name. All of these views are looked up once
 * inflation finishes. The message and name setters skip silently when their view was not found,
 * but the touch listener setter requires inflation to have completed.
 */
package com.galvaro.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvaro.R;

public class InstructionsCardLayout extends RelativeLayout
{
    public CardView cardView;

    public InstructionsCardLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public CardView getCardView() { return cardView; }

    @Override
    public void onFinishInflate()
    {
        super.onFinishInflate();
        cardView = (CardView)findViewById(R.id.instructions_card);
        // With fourColor off this resolves the drawable card_empty; revealing it shows that face
        // in full.
        cardView.showCard("empty", false, false);
        cardView.setIsRevealed(true);

        messageView = (TextView)findViewById(R.id.instructions_card_message);
        tableNameView = (TextView)findViewById(R.id.instructions_card_table_name);
        playerNameView = (TextView)findViewById(R.id.instructions_card_player_name_text);
    }

    public void setInfoMessage(String message)
    {
        if (messageView !=  null)
        {
            messageView.setText(message);
        }
    }

    public TextView messageView;
    public TextView tableNameView;
    public TextView playerNameView;

    /**
     * The same listener goes to the name, its label and its tap hint, so a touch on any of them
     * counts. Calling this before inflation completes throws.
     */
    public void setOnPlayerNameTouchedListener(View.OnTouchListener clickListener)
    {
        playerNameView.setOnTouchListener(clickListener);
        findViewById(R.id.instructions_card_player_name_label).setOnTouchListener(clickListener);
        findViewById(R.id.instructions_card_player_name_tap_instruction).setOnTouchListener(clickListener);
    }

    public void setPlayerName(String name)
    {
        if (playerNameView != null)
            playerNameView.setText(name);
    }

    public void setTableName(String name)
    {
        if (tableNameView != null)
            this.tableNameView.setText(name);
    }
}
