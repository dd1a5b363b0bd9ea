/*
 * Shows the player's hole cards for a table client and turns touch gestures on them into fold,
 * reveal and deal calls on that client. Springs write their values into Observables or position
 * views directly, and listeners subscribed in onViewCreated react to those Observables. onTouch
 * filters pointers before passing them to a GestureHandler, which calls back onDragEnd and
 * onSecondaryTap. Sizes are read in onLayoutReady, and card updates from onResume wait for it
 * through pendingCardUpdate. Bus events drive leaving the table, the pause overlay and a reconnect
 * countdown for a PokerClient.
 */
package app.lobby;

import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.board.RevealMaskImageView;
import app.client.PokerClient;
import app.client.TableClient;
import app.ui.GestureHandler;
import com.squareup.otto.Subscribe;
import observable.Observable;
import subscription.Subscription;
import events.ConnectedEvent;
import events.DisconnectedEvent;
import com.facebook.rebound.SimpleSpringListener;
import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringSystem;

import com.dralerix.client.protocol.ChangedTableSetting;
import com.dralerix.client.protocol.JoinedLobby;
import com.dralerix.client.protocol.LeftTable;
import com.dralerix.client.protocol.Table;
import com.dralerix.client.protocol.TouchedActionBar;
import com.dralerix.client.protocol.UpdatedTableTimer;
import com.galvaro.R;
import com.galvaro.views.ActionBarRelativeLayout;
import com.galvaro.views.CardView;
import com.galvaro.views.InstructionsCardLayout;
import com.galvaro.views.InterceptTouchRelativeLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

/**
 * Serves as the root view's touch listener and as the GestureHandler's listener, so touches pass
 * through onTouch and drags come back as onDragEnd and onSecondaryTap.
 */
public class PlayerFragment extends BusFragment implements View.OnTouchListener, GestureHandler.GestureListener {
    /**
     * Codes of the current hole cards; index i maps to cards[i], and the length selects the layout
     * in updateCardVisibility (0, 1, 2 or 4 cards). updateCards replaces null, or a lone null
     * entry, with an empty array.
     */
    public String[] cardCodes = new String[]{};
    /**
     * Set by onResume when layout sizes are not known yet; onLayoutReady clears it and runs
     * syncCards.
     */
    public boolean pendingCardUpdate = false;
    /**
     * Whether reveal and undo-fold requests may still be sent for this hand. updateCards turns it
     * on; idleCheck turns it off, as does syncCards when the client reports folded or revealed.
     */
    public boolean revealEnabled = true;
    /**
     * Set by setRevealing, and also when only one card is held. In this mode autoFold deals
     * nextHandId instead of folding, and the shake animation starts a new pass after each one
     * ends.
     */
    public boolean showdownMode = false;
    public ImageButton infoButton;
    public RelativeLayout pauseOverlay;
    /**
     * Hand id sent with dealCards. onViewCreated sets it to one past the client's handId, never
     * below 1: handId 7 gives 8, handId -3 gives 1.
     */
    public int nextHandId = 1;
    public CardView firstCard;
    public CardView secondCard;
    public CardView thirdCard;
    public CardView fourthCard;
    /**
     * The four card views in index order, filled in onViewCreated; cardPosition, rotateCards and
     * showCards index into it.
     */
    public CardView[] cards;
    public InstructionsCardLayout instructionsCard;
    /**
     * Mirrors cardFlipAnimation. At 0, cardPosition puts the cards 1.5 layout heights above their
     * place; at 1 they sit in place.
     */
    public Observable<Float> cardRevealValue = Observable.of(0.0f);
    /**
     * Mirrors faceAnimation: how far the cards are turned face up, from 0 to 1. In the four-card
     * layout cardPosition also spreads the fan by it.
     */
    public Observable<Float> swipeProgress = Observable.of(0.0f);
    /**
     * Mirrors chipAnimation for the seating button. updateChipIcon starts it at 1 and springs it
     * to 0 when a seat is shown.
     */
    public Observable<Float> liftProgress = Observable.of(0.0f);
    public ImageView seatingUiButton;
    /**
     * Fling speed beyond which onDragEnd and settleCards treat a vertical fling as decisive.
     * onLayoutReady sets it to 1.8 card heights, so a card 200 px high gives 360.
     */
    public float swipeThreshold;
    /**
     * Largest upward lift in pixels that cardPosition applies for a card's winning percentage.
     */
    public int maxCardOffset;
    /**
     * translationY that holds the seating button above its resting place. It is computed in
     * onLayoutReady and used by updateChipIcon.
     */
    public float seatingOffset;
    public int layoutHeight;
    public int layoutWidth;
    public int cardHeight;
    public int cardWidth;
    /**
     * Multiplier for the extra spread of each card's rotation in rotateCards; at 0 only the base
     * angles apply.
     */
    public float fanAngle = 0f;
    /**
     * True while dealt cards are up and awaiting the player. setHoleCardsHidden sets it to the
     * opposite of hidden, and canSwipe requires it to be false.
     */
    public final Observable<Boolean> actionPending = Observable.of(false);
    public boolean isFaceUp = false;
    /**
     * Each spring comes from its own SpringSystem. The listeners added in onViewCreated copy the
     * spring values into the observables or views.
     */
    public final Spring cardFlipAnimation = SpringSystem.create().createSpring();
    public final Spring waitingMessageAnimation = SpringSystem.create().createSpring();
    public final Spring faceAnimation = SpringSystem.create().createSpring();
    public final Spring chipAnimation = SpringSystem.create().createSpring();
    /**
     * Set just before a leave requested from the back dialog. The LeftTable event that follows
     * then only clears it, instead of being shown as the host closing the table.
     */
    public boolean leavingTable;
    /**
     * Posts idleCheck; cancelAutoFold removes idleCheck from this handler.
     */
    public final Handler handler = new Handler();
    /**
     * Holds the current pass of the card shake; setCardShake replaces it with a new set each time
     * shaking starts.
     */
    public AnimationSet cardShakeAnimation = new AnimationSet(false);
    public boolean keepScreenOn;
    /**
     * Time of the last accepted setKeepScreenOn change, used for its 500 ms guard.
     */
    public long lastKeepScreenChange;
    /**
     * Posted five seconds after a fold or a reveal. It ends reveals for the hand, but first
     * completes any drag left half way so the cards do not stay between states.
     */
    public final Runnable idleCheck = new Runnable() {
        @Override
        public void run() {
            // A value strictly between 0 and 1 means a flip or turn stopped mid-way, for example
            // swipeProgress 0.3. onDragEnd with zero velocity settles it.
            if ((swipeProgress.getFloat() != 0f && swipeProgress.getFloat() != 1f) || (cardRevealValue.getFloat() != 0f && cardRevealValue.getFloat() != 1f))
                PlayerFragment.this.onDragEnd(0f, 0f);
            revealEnabled = false;
        }
    };
    /**
     * Fades the info button's alpha, and the update listener set in onCreateView applies each
     * value. enterImmersiveMode fades the button to 1, and the button's own click fades it to 0.
     */
    public final ValueAnimator infoButtonFade = new ValueAnimator();
    /**
     * Runs once when cardFlipAnimation comes to rest at 1.0, then is cleared. updateCards queues
     * its shake step or face-flip step here.
     */
    public Runnable pendingAction = null;
    /**
     * Dialog opened to rename the player; onPause dismisses it if it is still showing.
     */
    public AlertDialog dialog = null;
    public TextView connectionInfo;
    /**
     * Ticks once a second while reconnectSeconds counts down, then connects and hands over to
     * reconnectPoll. With reconnectSeconds 2, the first two ticks lower it to 1 and then 0, and
     * the third tick calls connect. The wait is therefore reconnectSeconds + 1 seconds.
     */
    public final Runnable reconnectCountdown = new Runnable() {
        @Override
        public void run() {
            if (PlayerFragment.this.reconnectSeconds > 0) {
                PlayerFragment.this.reconnectSeconds--;
                updateConnectionInfo();
                getHandler().postDelayed(reconnectCountdown, 1000L);
            } else {
                updateConnectionInfo();
                // -1 marks that no countdown is running, which lets scheduleReconnect start the
                // next one.
                reconnectSeconds = -1;
                getHandler().removeCallbacks(reconnectCountdown);
                // Only a PokerClient is reconnected; for any other client the countdown just ends.
                if (getClient() instanceof PokerClient) {
                    ((PokerClient) getClient()).connect();
                    // 3 % 4 gives three dots as polling starts.
                    reconnectDots = 3;
                    getHandler().postDelayed(reconnectPoll, 1000L);
                    updateConnectionInfo();
                }
            }
        }
    };
    /**
     * Runs once a second while the PokerClient's connectionState is 1, adding a dot each time. Any
     * other state stops it and refreshes the text.
     */
    public final Runnable reconnectPoll = new Runnable() {
        @Override
        public void run() {
            if (getClient() instanceof PokerClient && ((PokerClient) getClient()).connectionState.getInt() == 1) {
                reconnectDots++;
                updateConnectionInfo();
                getHandler().postDelayed(reconnectPoll, 1000L);
            } else {
                getHandler().removeCallbacks(reconnectPoll);
                updateConnectionInfo();
            }
        }
    };
    /**
     * The number of dots shown is reconnectDots % 4, so it cycles through 3, 0, 1 and 2 dots: 4
     * shows none and 6 shows two.
     */
    public int reconnectDots = 3;
    /**
     * Counts disconnect events that arrive while already disconnected. It sets the countdown
     * length, and updateConnectionInfo resets it when it sees state 2.
     */
    public int disconnectCount = 0;
    /**
     * Seconds left before reconnecting, or -1 when no countdown is scheduled.
     */
    public int reconnectSeconds = -1;
    /**
     * False from a DisconnectedEvent until the next ConnectedEvent.
     */
    public boolean connected = true;
    /**
     * Created at the end of onViewCreated with this fragment as listener. onTouch feeds it only
     * pointers that began on a card.
     */
    public GestureHandler touchTracker;

    /**
     * Swiping is allowed only with no action pending and at least two cards. A single card is put
     * face up by updateCardVisibility instead.
     */
    public boolean canSwipe() {
        return (this.actionPending.getBoolean() == false && this.cardCodes.length > 1);
    }

    /**
     * Shows or hides the pause overlay. Hiding leaves the screen-on mode as it is. Before
     * onCreateView assigns pauseOverlay, only the screen-on part runs.
     */
    public final void setPauseOverlayVisible(boolean visible) {
        if (visible) {
            setKeepScreenOn(false);
        }

        if (this.pauseOverlay != null) {
            RelativeLayout overlay = this.pauseOverlay;
            // Showing the overlay also turns the screen-on mode off.
            int visibility = View.VISIBLE;
            if (!visible) {
                visibility = View.GONE;
            }

            overlay.setVisibility(visibility);
            return;
        }
    }

    /**
     * Runs once layout sizes exist. It records view and card sizes, derives maxCardOffset and
     * swipeThreshold, places the cards, masks, instructions and seating button, and applies any
     * card update deferred by onResume.
     */
    @Override
    public void onLayoutReady() {
        RelativeLayout rootLayout = (InterceptTouchRelativeLayout) this.getView();
        this.layoutReady = true;
        this.layoutWidth = rootLayout.getWidth();
        this.layoutHeight = rootLayout.getHeight();
        this.cardHeight = this.firstCard.getHeight();
        this.cardWidth = this.firstCard.getWidth();
        // The card's full height serves as its radius here; half of it is the distance from the
        // centre to the top edge.
        int cardRadius = cardHeight;
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // A fixed fraction of the vertical dpi, so this cap is the same physical distance on any
        // screen.
        int maxCardOffsetPixels = (int) (displayMetrics.ydpi * 0.5214723926380368);

        // Starts at the view height, as an upper bound for the minimum found below.
        int bottomBarMargin = getView().getHeight();

        // The gap is measured below the action bar, and also below the status bar except in
        // WelcomeFragment.
        int statusAndActionBarMargin = (this instanceof WelcomeFragment ? 0 : statusBarHeight()) + getMainActivity().getSupportActionBar().getHeight();
        for (int i = 0;
             i<this.cards.length;
             i++) {
            float[] position = this.cardPosition(i, 1.0f);
            // Free space above each card's top edge. For example, centre y 1500, a card 400 high
            // and bars of 200 give 1500 - 200 - 200 = 1100. The smallest value over all cards is
            // kept.
            bottomBarMargin = Math.min((int) (position[1]-cardRadius/2-statusAndActionBarMargin), bottomBarMargin);
        }
        // The lift is at least 20 px and at most the smaller of the physical cap and the free
        // space. A cap of 250 with space 1100 gives 250; space 10 gives 20.
        this.maxCardOffset =
                Math.max(20, Math.min(maxCardOffsetPixels,
                        bottomBarMargin));
        this.swipeThreshold = this.cardHeight * 1.8f;
        this.rotateCards();

        // Mask image points for every card, and for the instructions card below, are set from card
        // 0's fully revealed position.
        float[] basePosition = this.cardPosition(0, 1.0f);
        for(CardView c : this.cards) {
            RevealMaskImageView maskedCardImageView = c.getMaskedCardImageView();
            maskedCardImageView.imagePoints[0] = basePosition[0]-this.cardWidth/1.8f;
            maskedCardImageView.imagePoints[1] = basePosition[1]-this.cardHeight/2.0f;
        }
        this.positionInstructions(0.0f);

        RevealMaskImageView instructionsMask = this.instructionsCard.getCardView().getMaskedCardImageView();
        instructionsMask.imagePoints[0] = basePosition[0]-this.cardWidth/1.8f;
        instructionsMask.imagePoints[1] = basePosition[1]-this.cardHeight/2.0f;

        // secondCard is hidden for a moment so that cardPosition takes its single-card branch. The
        // chip is placed over that centre, and the real visibility is restored at once.
        if (this.seatingUiButton != null) {
            int secondCardVisibility = this.secondCard.getVisibility();
            this.secondCard.setVisibility(View.GONE);
            float[] chipPosition = this.cardPosition(0, 1.0f);
            this.secondCard.setVisibility(secondCardVisibility);
            float chipX = chipPosition[0];
            float chipY = chipPosition[1];
            this.seatingUiButton.setX(chipX - (float) this.seatingUiButton.getWidth() * 0.5f);
            RelativeLayout.LayoutParams chipParams = (RelativeLayout.LayoutParams)this.seatingUiButton.getLayoutParams();
            // Top margin that centres the button on the card's top edge: the card top minus half
            // the button height.
            double chipTop = (double)chipY - (double)this.cardHeight * 0.5D - (double)this.seatingUiButton.getHeight() * 0.5D;
            // Margins are shifted by the difference; for example, chipTop 900 with topMargin 100
            // gives a shift of 800.
            int marginShift = (int)(chipTop - (double)chipParams.topMargin);
            chipParams.setMargins(chipParams.leftMargin, chipParams.topMargin + marginShift, chipParams.rightMargin, chipParams.bottomMargin);
            this.seatingUiButton.setLayoutParams(chipParams);
            // Translation that moves the button back above its original margin by its own height.
            // In the example, an 80 px button gets -80 - 800 = -880, which puts its top at 20.
            this.seatingOffset = this.seatingUiButton.getHeight() * -1 - marginShift;
        }

        // Card updates from onResume() before layout are applied here, once sizes are known.
        if (this.pendingCardUpdate) {
            this.pendingCardUpdate = false;
            this.syncCards();
        }

        // If the connection text reaches below card 0's top edge at the current reveal, it is
        // lifted with a -10 top margin.
        if (this.connectionInfo != null && this.connectionInfo.getBottom() > this.cardPosition(0, this.cardRevealValue.getFloat())[1] - (float)this.cardHeight/2.0D) {
            RelativeLayout.LayoutParams infoParams = (RelativeLayout.LayoutParams)this.connectionInfo.getLayoutParams();
            infoParams.setMargins(infoParams.leftMargin, -10, infoParams.rightMargin, infoParams.bottomMargin);
            this.connectionInfo.setLayoutParams(infoParams);
        }
    }

    /**
     * Asks before leaving the table. The dim screen-on mode is suspended while the dialog shows.
     * No or cancel restore it and re-enter immersive mode if the bar is hidden; Yes leaves without
     * restoring it.
     */
    @Override
    public boolean onBackPressed() {
        // keepOn is captured before setKeepScreenOn(false) changes the field.
        final boolean keepOn = this.keepScreenOn;
        this.setKeepScreenOn(false);
        Runnable restoreState = new Runnable() {
            @Override
            public void run() {
                PlayerFragment.this.setKeepScreenOn(keepOn);

                if (!PlayerFragment.this.getMainActivity().getSupportActionBar().isShowing()) {
                    PlayerFragment.this.enterImmersiveMode();
                }

            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getMainActivity());
        builder.setTitle(R.string.leave_table_title);
        builder.setMessage(this.getString(R.string.leave_table_messsage));
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // Set before leaveTable so that onLeftTable consumes the flag instead of showing
                // the host-left dialog.
                PlayerFragment.this.leavingTable = true;
                PlayerFragment.this.getClient().leaveTable();

                FragmentManager manager = PlayerFragment.this.getParentFragmentManager();
                Objects.requireNonNull(manager);
                // The fragment is removed and the back stack popped in the same order as in
                // onLeftTable.
                FragmentTransaction transaction = manager.beginTransaction();
                transaction.remove(PlayerFragment.this);
                transaction.commit();
                manager.popBackStack();
            }
        });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                restoreState.run();
            }
        });
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                restoreState.run();
            }
        };
        builder.setOnCancelListener(cancelListener);
        builder.show();
        return false;
    }

    /**
     * Decides where a released drag ends and returns true each time; a negative velocityY is an
     * upward fling. A face-up hand of two or more cards stays up while swipeProgress exceeds 0.4
     * and the fling is not fast upward. Partly hidden cards fold on a fast upward fling, or with
     * one card, and otherwise settle face down. Fully shown cards turn up when swipeProgress
     * exceeds 0.6, on a fast downward fling, or with one card.
     */
    public boolean onDragEnd(float velocityX, float velocityY) {
        boolean singleCard;
        if (this.cardCodes.length == 1) {
            singleCard = true;
        } else {
            singleCard = false;
        }

        if (this.isFaceUp && !singleCard) {
            // With threshold 360, showdown, reveal 0.8 and velocityY -500 skip this settle and
            // fold. With velocityY -100 the cards settle, face up only if swipeProgress is above
            // 0.4.
            if (!this.showdownMode || !(this.cardRevealValue.value < 1.0F) || !(velocityY < -this.swipeThreshold)) {
                this.settleCards(this.swipeProgress.value > 0.4 && velocityY > -this.swipeThreshold, velocityX, velocityY);
                return true;
            }
            // After autoFold, control falls through. isFaceUp is still true and reveal is below 1,
            // so the branch below also calls settleCards with faceUp false.
            this.autoFold();
        }

        if (this.cardRevealValue.value < 1.0F) {
            if (!this.isFaceUp && velocityY < -this.swipeThreshold || singleCard) {
                this.autoFold();
            } else {
                this.settleCards(singleCard, velocityX, velocityY);
            }
        } else {
            // 0.6 here against 0.4 above means a drag must go further to turn cards up than to
            // keep them up.
            this.settleCards(this.swipeProgress.value > 0.6 || velocityY > this.swipeThreshold || singleCard, velocityX, velocityY);
        }

        return true;
    }

    @Override
    public boolean onTap(MotionEvent event) {
        return false;
    }

    /**
     * Hides the action bar if it is shown, and returns true in every case. With two or more cards
     * and no action pending, it toggles the dim screen-on mode when reveals are over. While
     * reveals are allowed, it instead cancels the fold and flips the cards back up.
     */
    @Override
    public boolean onSecondaryTap(MotionEvent event) {
        if (this.getMainActivity().getSupportActionBar().isShowing()) {
            this.enterImmersiveMode();
        }

        if (this.canSwipe()) {
            // With reveals enabled the cards come up, so the dimmed mode is not switched on.
            this.setKeepScreenOn(!this.keepScreenOn && !this.revealEnabled);
            // Same steps as the fast downward fling in settleCards: undo the fold sent by
            // autoFold, drop the pending idleCheck, and mark the cards as up before raising them.
            if (this.revealEnabled) {
                this.getClient().undoFold();
                this.cancelAutoFold();
                this.setKeepScreenOn(false);
                this.actionPending.setBoolean(true);
                this.cardFlipAnimation.setEndValue(1.0D);
            }
        }

        return true;
    }

    /**
     * Applies the client's current cards, winners and folded state without animation; it is used
     * on resume and after layout.
     */
    public void syncCards() {
        this.updateCards(this.getClient().cards.value, false);
        this.highlightWinners(this.getClient().winningCards.value);
        this.setHoleCardsHidden(this.getClient().folded.getBoolean(), false);
        // updateCards has just set revealEnabled to true, so this check must come after it. A hand
        // already folded or revealed gets no further reveal actions.
        if (this.getClient().folded.getBoolean() || this.getClient().revealed.getBoolean()) {
            this.revealEnabled = false;
        }

    }

    /**
     * Always hides the cards, animating from their current reveal. It notifies the client only
     * when an action is pending. Single-card and showdown hands pass nextHandId; otherwise
     * idleCheck is scheduled five seconds later.
     */
    public void autoFold() {
        boolean singleCard;
        if (this.cardCodes.length == 1) {
            singleCard = true;
        } else {
            singleCard = false;
        }

        // setHoleCardsHidden below clears actionPending, so a repeated autoFold sends nothing more
        // to the client.
        if (this.actionPending.getBoolean()) {
            if (singleCard || this.showdownMode) {
                this.getClient().dealCards(this.nextHandId);
            } else {
                this.getClient().fold();
                this.handler.postDelayed(this.idleCheck, 5000L);
            }
        }

        this.setHoleCardsHidden(true, true);
    }

    // Forwards only the pointers that started on a visible card to the card gesture detector.
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        RelativeLayout overlay = this.pauseOverlay;
        boolean handled = false;
        // While the pause overlay shows, nothing reaches the tracker and the event is left
        // unhandled.
        if (overlay != null && overlay.getVisibility() == View.VISIBLE) {
            return false;
        }

        GestureHandler tracker = this.touchTracker;
        if (tracker != null) {
            List<MotionEvent.PointerProperties> propertiesList = new ArrayList<>();
            List<MotionEvent.PointerCoords> coordsList = new ArrayList<>();
            int actionMasked = motionEvent.getActionMasked();
            // On a down event every pointer in it is hit-tested, not only the one going down. A
            // hit needs the point strictly within half the card's size of its centre: a centre of
            // 500 and a width of 200 accept x from 401 to 599.
            for (int i = 0; i < motionEvent.getPointerCount(); i++) {
                Integer pointer = motionEvent.getPointerId(i);
                int x = (int) motionEvent.getX(i);
                int y = (int) motionEvent.getY(i);
                CardView[] trackedCards = tracker.cards;
                boolean onCard = false;
                if (trackedCards != null && trackedCards.length > 0) {
                    for (CardView card : trackedCards) {
                        if (card.getVisibility() == View.VISIBLE
                                && Math.abs(card.getCenterX() - x) < card.getWidth() / 2
                                && Math.abs(card.getCenterY() - y) < card.getHeight() / 2) {
                            onCard = true;
                            break;
                        }
                    }
                }
                // touchIds holds each pointer once, in the order it was added.
                if (onCard && (actionMasked == MotionEvent.ACTION_DOWN || actionMasked == MotionEvent.ACTION_POINTER_DOWN)
                        && !tracker.touchIds.contains(pointer)) {
                    tracker.touchIds.add(pointer);
                }
            }

            // For a MOVE the action index is 0, which may be an untracked finger, so the first
            // tracked pointer is used instead. An untracked finger lifting is swallowed without
            // reaching the detector.
            int pointerId = motionEvent.getPointerId(motionEvent.getActionIndex());
            if (tracker.touchIds.size() > 0 && !tracker.touchIds.contains(pointerId)
                    && motionEvent.getActionMasked() == MotionEvent.ACTION_MOVE) {
                pointerId = tracker.touchIds.get(0);
            } else if (!tracker.touchIds.contains(pointerId)
                    && motionEvent.getActionMasked() == MotionEvent.ACTION_POINTER_UP) {
                return true;
            }

            // Builds the filtered event from the tracked pointers in touchIds order; actionIndex
            // is the acting pointer's place in that list.
            Iterator<Integer> iterator = tracker.touchIds.iterator();
            int action = actionMasked;
            int actionIndex = 0;
            while (iterator.hasNext()) {
                Integer trackedId = iterator.next();
                int index = 0;
                while (true) {
                    if (index >= motionEvent.getPointerCount()) {
                        index = -1;
                        break;
                    }
                    if (motionEvent.getPointerId(index) == trackedId) {
                        break;
                    }
                    index++;
                }
                // A tracked pointer missing from this event lifted unseen (a cancel, or while the
                // pause overlay showed), so it is dropped.
                if (index < 0) {
                    iterator.remove();
                    continue;
                }
                MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
                motionEvent.getPointerProperties(index, properties);
                propertiesList.add(properties);
                MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
                motionEvent.getPointerCoords(index, coords);
                if (pointerId == trackedId) {
                    actionIndex = coordsList.size();
                    // When the acting pointer is the only tracked one, POINTER_DOWN becomes DOWN
                    // and POINTER_UP becomes UP. For example, a second finger landing on a card
                    // after a first finger on the table starts a fresh gesture for the detector.
                    if (actionMasked == MotionEvent.ACTION_POINTER_DOWN && tracker.touchIds.size() == 1) {
                        action = MotionEvent.ACTION_DOWN;
                    } else if (actionMasked == MotionEvent.ACTION_POINTER_UP && tracker.touchIds.size() == 1) {
                        action = MotionEvent.ACTION_UP;
                    }
                }
                coordsList.add(coords);
            }

            // The lifting pointer is dropped only after the filtered event is built, so its UP is
            // still forwarded.
            for (int i = 0; i < motionEvent.getPointerCount(); i++) {
                int currentAction = motionEvent.getActionMasked();
                if (motionEvent.getActionIndex() == i && (currentAction == MotionEvent.ACTION_UP
                        || currentAction == MotionEvent.ACTION_POINTER_UP || currentAction == MotionEvent.ACTION_CANCEL)) {
                    tracker.touchIds.remove(Integer.valueOf(motionEvent.getPointerId(i)));
                }
            }

            MotionEvent trackedEvent = null;
            if (propertiesList.size() > 0) {
                // The acting pointer's index is packed into the action bits with
                // ACTION_POINTER_INDEX_SHIFT, as MotionEvent expects.
                trackedEvent = MotionEvent.obtain(motionEvent.getDownTime(), motionEvent.getEventTime(),
                        actionIndex << MotionEvent.ACTION_POINTER_INDEX_SHIFT | action, propertiesList.size(),
                        propertiesList.toArray(new MotionEvent.PointerProperties[0]),
                        coordsList.toArray(new MotionEvent.PointerCoords[0]),
                        motionEvent.getMetaState(), motionEvent.getButtonState(), motionEvent.getXPrecision(),
                        motionEvent.getYPrecision(), motionEvent.getDeviceId(), motionEvent.getEdgeFlags(),
                        motionEvent.getSource(), motionEvent.getFlags());
            }

            // An UP that the main detector does not consume still ends the drag through onDragEnd
            // with zero velocity and returns true. Other unconsumed events return false.
            if (trackedEvent != null) {
                boolean consumed = tracker.mainDetector.onTouchEvent(trackedEvent);
                if (!consumed) {
                    handled = true;
                    if (action == MotionEvent.ACTION_UP) {
                        GestureHandler.GestureListener listener = tracker.listener;
                        if (listener != null) {
                            ((PlayerFragment) listener).onDragEnd(0.0F, 0.0F);
                            return handled;
                        }
                    }
                }
                handled = consumed;
            } else {
                handled = true;
                tracker.flingDetector.onTouchEvent(motionEvent);
            }
        }

        return handled;
    }

    /**
     * Hides the status bar with a stable layout, hides the action bar, and fades the info button
     * in from its current alpha. Cancelling first stops a fade-out that is still running.
     */
    public void enterImmersiveMode() {
        this.getMainActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN);
        ActionBar actionBar = this.getMainActivity().getSupportActionBar();
        // hide() does nothing while the bar is already hidden, so repeated calls do not hide it
        // again.
        actionBar.hide();

        this.infoButtonFade.cancel();
        this.infoButtonFade.setFloatValues(new float[]{this.infoButton.getAlpha(), 1.0F});
        this.infoButtonFade.start();
    }

    /**
     * Drops the fullscreen flag set by enterImmersiveMode and shows the action bar again. The info
     * button's own click is what fades the button out.
     */
    public void exitImmersiveMode() {
        this.getMainActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        this.getMainActivity().getSupportActionBar().show();
    }

    /**
     * Reads the platform's status bar height resource, or 0 when the identifier is not found.
     */
    public int statusBarHeight() {
        Resources resources = this.getResources();
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        return resourceId > 0 ? resources.getDimensionPixelSize(resourceId) : 0;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * number is a hand id. With no cards, hand 0 waits for the high card unless gameState is
     * "high_card_dealt", and a positive hand waits for the next hand; both spring the instructions
     * into view (1). Any other combination, including cards present, springs them away (0).
     */
    public final void updateWaitingMessage(int number, String[] holeCards) {
        if (holeCards.length == 0 && number == 0) {
            if (!"high_card_dealt".equals(this.getClient().gameState)) {
                this.instructionsCard.setInfoMessage(this.getResources().getString(R.string.table_message_waiting_for_high_card));
            } else {
                this.instructionsCard.setInfoMessage(this.getResources().getString(R.string.table_message_waiting_for_next_hand));
            }

            this.waitingMessageAnimation.setEndValue(1.0D);
        } else if (holeCards.length == 0 && number > 0) {
            this.instructionsCard.setInfoMessage(this.getResources().getString(R.string.table_message_waiting_for_next_hand));
            this.waitingMessageAnimation.setEndValue(1.0D);
        } else {
            this.waitingMessageAnimation.setEndValue(0.0D);
        }

    }

    /**
     * Switches a dim keep-awake mode: FLAG_KEEP_SCREEN_ON with brightness 0.01, or the flag
     * cleared and brightness handed back to the system. A request that matches the current state,
     * or comes within 500 ms of the last change, is ignored. For example, true at t=1000 then
     * false at t=1300 leaves the mode on.
     */
    public void setKeepScreenOn(boolean keepOn) {
        long currentTime = System.currentTimeMillis();
        long elapsedTime = currentTime - this.lastKeepScreenChange;
        if (this.keepScreenOn != keepOn && elapsedTime > 500L) {
            this.keepScreenOn = keepOn;
            this.lastKeepScreenChange = System.currentTimeMillis();
            Window window = this.getMainActivity().getWindow();
            WindowManager.LayoutParams attrs = window.getAttributes();
            if (keepOn) {
                attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                attrs.screenBrightness = (float) 0.01;
            } else {
                attrs.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                attrs.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
            }

            window.setAttributes(attrs);
        }
    }

    /**
     * Installs a new set of hole card codes and re-arms the hand: actionPending and revealEnabled
     * go true, and any idleCheck is cancelled. Without animate, the cards snap into place fully
     * shown. With animate, unchanged cards only flip face, while new cards are dealt after 1.1 s,
     * after first flipping old cards away if they were up.
     */
    public void updateCards(String[] cards, boolean animate) {
        this.enterImmersiveMode();
        // Read before actionPending is forced true, so it reflects whether the previous cards were
        // on screen.
        boolean oldCardsShown = this.cardCodes.length > 0 && this.actionPending.getBoolean();
        this.actionPending.setBoolean(true);
        this.revealEnabled = true;
        this.cancelAutoFold();
        if (cards == null || cards.length == 1 && cards[0] == null) {
            cards = new String[]{};
        }
        boolean changed = !Arrays.equals(cards, this.cardCodes);
        boolean wasFaceUp = this.isFaceUp;
        this.cardCodes = cards;
        // A single card counts as face up.
        this.isFaceUp = this.getClient().revealed.getBoolean() || this.cardCodes.length == 1;
        if (animate) {
            if (this.cardCodes.length > 0) {
                // Any running shake stops here; afterShake restarts it only in showdown.
                this.setCardShake(false);
                Runnable afterShake = new Runnable() {
                    @Override
                    public void run() {
                        if (PlayerFragment.this.showdownMode) {
                            PlayerFragment.this.getView().invalidate();
                            PlayerFragment.this.setCardShake(PlayerFragment.this.showdownMode);
                        }

                    }
                };
                Runnable flipCard = new Runnable() {
                    @Override
                    public void run() {
                        // changed and wasFaceUp are fixed at the time of the call, but isFaceUp is
                        // read when this runs. Only a face change on the same cards is animated.
                        if (!changed && !wasFaceUp && PlayerFragment.this.isFaceUp) {
                            PlayerFragment.this.faceAnimation.setCurrentValue(0.0D);
                            PlayerFragment.this.faceAnimation.setEndValue(1.0D);
                        } else if (!changed && wasFaceUp && !PlayerFragment.this.isFaceUp) {
                            PlayerFragment.this.faceAnimation.setCurrentValue(1.0D);
                            PlayerFragment.this.faceAnimation.setEndValue(0.0D);
                        }

                        afterShake.run();
                    }
                };
                Runnable dealCards = new Runnable() {
                    @Override
                    public void run() {
                        // New cards jump straight to their face state with no turn animation.
                        // Unchanged cards are turned by flipCard once the flip spring rests at 1.
                        if (changed) {
                            PlayerFragment.this.faceAnimation.setCurrentValue(PlayerFragment.this.isFaceUp ? 1.0D : 0.0D);
                            PlayerFragment.this.swipeProgress.setFloat(PlayerFragment.this.isFaceUp ? 1.0F : 0.0F);
                            PlayerFragment.this.showCards(PlayerFragment.this.isFourColorDeck(), false);
                            PlayerFragment.this.updateCardVisibility();
                            PlayerFragment.this.pendingAction = afterShake;
                            PlayerFragment.this.cardFlipAnimation.setEndValue(1.0D);
                        } else {
                            PlayerFragment.this.showCards(PlayerFragment.this.isFourColorDeck(), false);
                            PlayerFragment.this.updateCardVisibility();
                            PlayerFragment.this.pendingAction = flipCard;
                            PlayerFragment.this.cardFlipAnimation.setEndValue(1.0D);
                        }

                    }
                };
                if (!changed) {
                    flipCard.run();
                } else if (oldCardsShown) {
                    // Old cards fly off (flip to 0) before the new codes are drawn 1.1 s later.
                    this.cardFlipAnimation.setEndValue(0.0D);
                    this.getHandler().postDelayed(dealCards, 1100L);
                } else {
                    // Nothing was up, so the spring and progress values are snapped to 0 and the
                    // new cards rise from off screen.
                    this.cardFlipAnimation.setCurrentValue(0.0D);
                    this.cardRevealValue.setFloat(0.0F);
                    this.swipeProgress.setFloat(0.0F);
                    this.getHandler().postDelayed(dealCards, 1100L);
                }
            } else if (oldCardsShown) {
                // No cards now, so the old ones are just flipped away.
                this.cardFlipAnimation.setEndValue(0.0D);
            }
        } else {
            this.showCards(this.isFourColorDeck(), false);
            this.cardRevealValue.setFloat(1.0F);
            this.cardFlipAnimation.setCurrentValue(this.cardCodes.length > 0 ? 1.0D : 0.0D);
            this.swipeProgress.setFloat(this.isFaceUp ? 1.0F : 0.0F);
            this.faceAnimation.setCurrentValue(this.isFaceUp ? 1.0D : 0.0D);
            this.updateCardVisibility();
            if (this.cardCodes.length == 1) {
                // A single card sets dealUnlocked on the client.
                this.getClient().dealUnlocked.setBoolean(true);
            }
        }

    }

    /**
     * Draws cardCodes onto the card views by index, so cardCodes may hold at most four codes. The
     * alternate deck is used only when that setting is on and handId is even. With keepRevealState
     * each card keeps its revealed flag, and hidden cards get a mask radius of swipeProgress /
     * 1.6, so 0.8 gives 0.5.
     */
    public void showCards(boolean fourColor, boolean keepRevealState) {
        for(int index = 0; index < this.cardCodes.length; ++index) {
            CardView card = this.cards[index];
            boolean wasRevealed = card.revealed;
            card.showCard(this.cardCodes[index], this.getClient().getSettings().isAlternateDeckEnabled()  && this.getClient().handId.getInt() % 2 == 0, fourColor);
            if(keepRevealState) {
                card.setIsRevealed(wasRevealed);
                if (!wasRevealed)
                    card.getMaskedCardImageView().setRevealMaskRadiusPercent((float) this.swipeProgress.getFloat() / 1.6f);
            }
        }
    }

    /**
     * Starting builds one up-and-back move per visible card, 200 ms each way, staggered by 40 ms
     * per index and beginning three seconds from now. Only the last card's animation gets the
     * listener, which starts a new pass while showdownMode holds. Stopping cancels the set and
     * clears each card's animation.
     */
    public final void setCardShake(boolean shake) {
        TranslateAnimation animation = null;

        int index;
        if (shake) {
            this.cardShakeAnimation.cancel();
            this.cardShakeAnimation = new AnimationSet(false);

            for(index = 0; index < this.cards.length; ++index) {
                CardView card = this.cards[index];
                if (card.getVisibility() == View.VISIBLE) {
                    // cardWidth / -12 is negative, so the move is upward: a width of 240 gives -20
                    // px.
                    animation = new TranslateAnimation(0.0F, 0.0F, 0.0F,
                            (float) cardWidth/-12);
                    animation.setDuration(200L);
                    animation.setStartOffset((long)(index * 40));
                    animation.setRepeatMode(Animation.REVERSE);
                    card.setAnimation(animation);
                    animation.setRepeatCount(1);
                    this.cardShakeAnimation.addAnimation(animation);
                }
            }

            if (animation != null) {
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationEnd(Animation ended) {
                        if (PlayerFragment.this.showdownMode) {
                            PlayerFragment.this.setCardShake(PlayerFragment.this.showdownMode);
                        }

                    }

                    @Override
                    public void onAnimationRepeat(Animation repeated) {
                    }

                    @Override
                    public void onAnimationStart(Animation started) {
                    }
                });
            }

            this.cardShakeAnimation.setStartTime(AnimationUtils.currentAnimationTimeMillis() + 3000L);
        } else {
            this.cardShakeAnimation.cancel();

            for(index = 0; index < this.cards.length; ++index) {
                this.cards[index].clearAnimation();
            }

        }
    }

    /**
     * Returns the centre [x, y] of card cardIndex at the given reveal, choosing the layout from
     * which views are visible. (1 - reveal) × -1.5 layout heights moves the cards up off screen: a
     * layout 1000 high at reveal 0 gives -1500. Winning percentage × maxCardOffset lifts a card,
     * except in the single-card layout.
     */
    public float[] cardPosition(int cardIndex, float reveal) {
        float orthonormalOffset = (1f-reveal) * (this.layoutHeight * -1.5f);
        float winningPercentage = this.cards[cardIndex].getWinningPercentage().getFloat() * maxCardOffset;
        if (this.secondCard.getVisibility() == View.GONE) {
            return new float[]{this.layoutWidth / 2.0f, (float) this.layoutHeight - (float) this.cardHeight / 1.8f + orthonormalOffset};
        } else if (this.thirdCard.getVisibility() == View.VISIBLE) {
            float angleOffset = this.swipeProgress.getFloat();
            // (2 - s) × s rises from 0 to 1 as s goes from 0 to 1 (0.5 gives 0.75). This spreads
            // the four cards from their overlapping offsets to the wider fan.
            float revealAnglePercentage = (2.0f - this.swipeProgress.getFloat()) * angleOffset;
            float initialY = (float)this.layoutHeight + (orthonormalOffset-winningPercentage) - (float)this.cardHeight / 1.8f;
            float centerX;
            if (cardIndex == 0) {
                centerX = this.layoutWidth / 2.0f;
                return new float[]{revealAnglePercentage * this.cardWidth * 0.040913f + (centerX - this.cardWidth * 0.08523f), initialY};
            } else if (cardIndex == 1) {
                centerX = this.layoutWidth / 2.0f;
                return new float[]{revealAnglePercentage * this.cardWidth * 0.15342f + (centerX - this.cardWidth * 0.02386f), initialY};
            } else if (cardIndex == 2) {
                centerX = this.layoutWidth / 2.0f;
                return new float[]{revealAnglePercentage * this.cardWidth * 0.25571f + (this.cardWidth * 0.034094f + centerX), initialY};
            } else {
                centerX = this.layoutWidth / 2.0f;
                return new float[]{revealAnglePercentage * this.cardWidth * 0.35799f + (this.cardWidth * 0.09546f + centerX), initialY};
            }
        } else {
            orthonormalOffset -= winningPercentage;
            // Two cards: x sits cardWidth/20 to the left for card 0 and to the right otherwise,
            // and each later index sits 5 px lower.
            return new float[]{(float) (cardIndex == 0 ? -1 : 1) * this.cardWidth / 20.0f + this.layoutWidth / 2.0f, (float) cardIndex * 5.0f + (this.layoutHeight - this.cardHeight / 1.8f) + orthonormalOffset};
        }
    }

    /**
     * Commits the cards face up or face down after a drag, and does nothing when there are no
     * cards. A turn from face up to face down withdraws the reveal and clears the winners. With
     * reveals allowed, two or more cards and some swipe progress, the face spring animates from
     * the current progress. A fresh turn face up reveals to the client and schedules idleCheck;
     * otherwise the flip spring settles instead.
     */
    public void settleCards(boolean faceUp, float velocityX, float velocityY) {
        boolean singleCard;
        if (this.cardCodes.length == 1) {
            singleCard = true;
        } else {
            singleCard = false;
        }

        if (this.cardCodes.length != 0) {
            if (this.revealEnabled && this.isFaceUp && !faceUp) {
                this.getClient().undoRevealHoleCards();
                this.cancelAutoFold();
                this.getClient().winningCards.set(new String[0]);
            }

            boolean wasFaceUp = this.isFaceUp;
            this.isFaceUp = faceUp;
            // The client's revealed flag follows the chosen face even when the face spring does
            // not run.
            this.getClient().revealed.set(faceUp);
            if (this.revealEnabled && !singleCard && this.swipeProgress.value > 0.0F) {
                this.faceAnimation.setCurrentValue(this.swipeProgress.value.floatValue());
                this.faceAnimation.setEndValue(faceUp ? 1.0D : 0.0D);
                if (!wasFaceUp && faceUp) {
                    this.handler.postDelayed(this.idleCheck, 5000L);
                    this.getClient().revealHoleCards();
                }
            } else {
                // The flip spring restarts from the current reveal, so settling continues from
                // where the drag left off.
                this.cardFlipAnimation.setCurrentValue(this.cardRevealValue.value.floatValue());
                // A fast downward fling while swiping is allowed un-folds the hand.
                if (this.canSwipe() && this.revealEnabled && velocityY > this.swipeThreshold) {
                    this.getClient().undoFold();
                    this.cancelAutoFold();
                    this.setKeepScreenOn(false);
                    this.actionPending.setBoolean(true);
                    this.cardFlipAnimation.setEndValue(1.0D);
                }

                // The block above sets actionPending, so canSwipe is false afterwards and that
                // fling ends at 1. With no action pending the cards go away (0); otherwise they go
                // back up (1).
                if (this.canSwipe()) {
                    this.cardFlipAnimation.setEndValue(0.0D);
                } else {
                    this.cardFlipAnimation.setEndValue(1.0D);
                }
            }

        }
    }

    /**
     * Centres the instructions card on the single-card position at the given reveal, hiding
     * secondCard for the call as onLayoutReady does. waitingMessageAnimation drives it, so 0 puts
     * the card far above the screen.
     */
    public void positionInstructions(float reveal) {
        int secondCardVisibility = this.secondCard.getVisibility();
        this.secondCard.setVisibility(View.GONE);
        float[] position = this.cardPosition(0, reveal);
        this.secondCard.setVisibility(secondCardVisibility);
        View instructionsView = this.getView().findViewById(R.id.instructions_card_layout);
        float x = position[0];
        float y = position[1];
        instructionsView.setX(x - (float)(this.instructionsCard.getCardView().getWidth() / 2));
        instructionsView.setY(y - (float)(this.instructionsCard.getCardView().getHeight() / 2));
    }

    /**
     * Moves each visible card to its cardPosition at the current reveal and tilts it. With
     * fanAngle 0, four cards get -0.7, -0.5, 0.3 and 0.5 degrees, two cards get -1 and 0, and a
     * single card gets 0.
     */
    public void rotateCards() {
        for(int index = 0; index < this.cards.length; ++index) {
            CardView card = this.cards[index];
            if (card.getVisibility() == View.VISIBLE) {
                float[] position = this.cardPosition(index, this.cardRevealValue.getFloat());
                float centerX = position[0];
                float centerY = position[1];
                card.setCenterX(centerX);
                card.setCenterY(centerY);
                float rotation = 0.0F;
                if (this.secondCard.getVisibility() != View.GONE) {
                    if (this.thirdCard.getVisibility() == View.VISIBLE) {
                        if (index == 0) {
                            rotation = -0.7F - this.fanAngle * 3.3F;
                        } else if (index != 1) {
                            if (index != 2) {
                                if (index == 3) {
                                    rotation = 0.5F + 3.5F * this.fanAngle;
                                }
                            } else {
                                rotation = 0.3F + 0.9F * this.fanAngle;
                            }
                        } else {
                            rotation = -0.5F - 1.2F * this.fanAngle;
                        }
                    } else if (index == 0) {
                        rotation = -1.0F - this.fanAngle * 5.0F;
                    } else {
                        rotation = this.fanAngle * 1.5F;
                    }
                }

                card.setRotation(rotation);
            }
        }
    }

    /**
     * Ends any countdown. reconnectPoll stops by itself once the state leaves 1.
     */
    @Subscribe
    public synchronized void onConnected(ConnectedEvent event) {
        this.connected = true;
        this.reconnectSeconds = -1;
        this.getHandler().removeCallbacks(this.reconnectCountdown);
        this.updateConnectionInfo();
    }

    /**
     * Only a disconnect that arrives while already disconnected is counted. A first drop therefore
     * gives a 0-second countdown, with the reconnect one second later, and each further
     * DisconnectedEvent before a ConnectedEvent adds one second, up to 10.
     */
    @Subscribe
    public synchronized void onDisconnected(DisconnectedEvent event) {
        boolean wasConnected = this.connected;
        this.connected = false;
        if (!wasConnected) {
            ++this.disconnectCount;
        }

        this.scheduleReconnect();
        this.updateConnectionInfo();
    }

    /**
     * Shows the PokerClient's connectionState. State 1 shows reconnecting with dots, 2 hides the
     * text and resets the failure count, 3 shows disconnecting, and 0 or 4 show either a seconds
     * countdown or reconnecting with dots. Any other state changes nothing. Every shown message
     * turns the dim screen-on mode off; state 2 turns it back on when swiping is allowed.
     */
    public void updateConnectionInfo() {
        if (this.getClient() instanceof PokerClient && this.connectionInfo != null) {
            String dots = "";
            // Builds reconnectDots % 4 dots, at most three.
            for (int i = 0; i < 3; i++) {
                dots = new StringBuilder(dots).append(i < this.reconnectDots % 4 ? "." : "").toString();
            }

            int state = ((PokerClient) this.getClient()).connectionState.getInt();
            if (state != 0) {
                if (state == 1) {
                    this.connectionInfo.setText(this.getResources().getString(R.string.connection_info_text_reconnecting_now, dots));
                    this.connectionInfo.setVisibility(View.VISIBLE);
                    this.setKeepScreenOn(false);
                    return;
                }

                if (state == 2) {
                    this.connectionInfo.setText("");
                    this.disconnectCount = 0;
                    this.connectionInfo.setVisibility(View.GONE);
                    if (this.canSwipe())
                        this.setKeepScreenOn(true);
                    return;
                }

                if (state == 3) {
                    this.connectionInfo.setText(R.string.connection_info_text_disconnecting);
                    this.connectionInfo.setVisibility(View.VISIBLE);
                    this.setKeepScreenOn(false);
                    return;
                }

                if (state != 4) {
                    return;
                }
            }

            if (this.reconnectSeconds > 0) {
                this.connectionInfo.setText(this.getResources().getString(R.string.connection_info_text_reconnecting_later_in_x_seconds, Integer.valueOf(this.reconnectSeconds)));
            } else {
                this.connectionInfo.setText(this.getResources().getString(R.string.connection_info_text_reconnecting_now, dots));
            }

            this.connectionInfo.setVisibility(View.VISIBLE);
            this.setKeepScreenOn(false);
        }
    }

    /**
     * Starts a countdown of disconnectCount seconds, capped at 10, unless one is already running
     * (reconnectSeconds is not -1). Polling is stopped so the two runnables do not overlap.
     */
    public final synchronized void scheduleReconnect() {
        if (this.reconnectSeconds == -1) {
            this.reconnectSeconds = Math.min(this.disconnectCount, 10);
            this.getHandler().removeCallbacks(this.reconnectPoll);
            this.getHandler().postDelayed(this.reconnectCountdown, 1000L);
            this.updateConnectionInfo();
        }

    }

    /**
     * Marks a card as a winner when its code is in the list; a card with no code is never marked.
     */
    public void highlightWinners(String[] cardCodes) {
        List<String> winners = Arrays.asList(cardCodes);
        for(CardView card : this.cards) {
            card.setIsWinner(card.getCard() != null && winners.contains(card.getCard()));
        }
    }

    /**
     * Reads the table's deck type setting. It falls back to the default when the settings map or
     * the entry is missing, or when the stored value's type differs from the default's. Only the
     * value "four_color" gives true.
     */
    public boolean isFourColorDeck() {
        TableClient client = this.getClient();
        Table.Settings setting = Table.Settings.DECK_TYPE;
        Object value;
        if (client.settingValues != null && client.settingValues.containsKey(setting.getName())) {
            try {
                value = setting.getDefaultValue().getClass()
                        .cast(client.settingValues.get(setting.getName()));
            } catch (Exception e) {
                // Fall back to the default value if the stored value has another type
                value = setting.getDefaultValue();
            }
        } else {
            value = setting.getDefaultValue();
        }

        return "four_color".equals(value);
    }

    /**
     * Inflates the layout and wires the info button: tapping it leaves immersive mode and fades it
     * out, and entering immersive mode fades it back. The seating button starts invisible until
     * updateChipIcon shows it, except in the layout editor.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RelativeLayout root = (InterceptTouchRelativeLayout) inflater.inflate(R.layout.player, container, false);
        this.infoButton = root.findViewById(R.id.button_info);
        this.pauseOverlay = root.findViewById(R.id.pause_overlay);
        this.infoButtonFade.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                PlayerFragment.this.infoButton.setAlpha((Float)animator.getAnimatedValue());
            }
        });
        this.infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clicked) {
                PlayerFragment.this.exitImmersiveMode();
                PlayerFragment.this.infoButtonFade.cancel();
                PlayerFragment.this.infoButtonFade.setFloatValues(new float[]{PlayerFragment.this.infoButton.getAlpha(), 0.0F});
                PlayerFragment.this.infoButtonFade.start();
            }
        });
        this.connectionInfo = root.findViewById(R.id.connection_info);
        this.seatingUiButton = root.findViewById(R.id.seating_ui_button);
        if (this.seatingUiButton != null && !this.seatingUiButton.isInEditMode()) {
            this.seatingUiButton.setVisibility(View.INVISIBLE);
        }

        this.enterImmersiveMode();
        this.setPauseOverlayVisible(false);
        return root;
    }

    /**
     * Sets card visibility from the count. One card shows only the first and forces it face up and
     * revealed; four show all; none hide all; any other count shows the first two. cardPosition
     * and rotateCards choose their layout from these visibilities.
     */
    public void updateCardVisibility() {
        boolean singleCard;
        if (this.cardCodes.length == 1) {
            singleCard = true;
        } else {
            singleCard = false;
        }

        boolean fourCards;
        if (singleCard == false && this.cardCodes.length == 4) {
            fourCards = true;
        } else {
            fourCards = false;
        }

        boolean noCards;
        if (this.cardCodes.length == 0) {
            noCards = true;
        } else {
            noCards = false;
        }

        if (singleCard) {
            this.firstCard.setVisibility(View.VISIBLE);
            this.isFaceUp = true;
            this.firstCard.setIsRevealed(true);
            this.swipeProgress.setFloat(1.0F);
            this.secondCard.setVisibility(View.GONE);
            this.thirdCard.setVisibility(View.GONE);
            this.fourthCard.setVisibility(View.GONE);
        } else if (fourCards) {
            this.firstCard.setVisibility(View.VISIBLE);
            this.secondCard.setVisibility(View.VISIBLE);
            this.thirdCard.setVisibility(View.VISIBLE);
            this.fourthCard.setVisibility(View.VISIBLE);
        } else if (noCards) {
            this.firstCard.setVisibility(View.GONE);
            this.secondCard.setVisibility(View.GONE);
            this.thirdCard.setVisibility(View.GONE);
            this.fourthCard.setVisibility(View.GONE);
        } else {
            this.firstCard.setVisibility(View.VISIBLE);
            this.secondCard.setVisibility(View.VISIBLE);
            this.thirdCard.setVisibility(View.GONE);
            this.fourthCard.setVisibility(View.GONE);
        }

    }

    public final void cancelAutoFold() {
        this.handler.removeCallbacks(this.idleCheck);
    }

    /**
     * One card forces showdownMode even when revealing is false, though the shake then stops.
     */
    public final void setRevealing(boolean revealing) {
        this.showdownMode = revealing || this.cardCodes.length == 1;
        if (revealing) {
            this.getView().invalidate();
        }
        this.setCardShake(revealing);
    }

    /**
     * Flips the cards away or up and sets actionPending to match. The dim screen-on mode follows
     * hidden only with two or more cards outside showdown. With fromCurrentValue the spring
     * animates from the current reveal; without it the current and end values are the same, so the
     * cards snap.
     */
    public void setHoleCardsHidden(boolean hidden, boolean fromCurrentValue) {
        this.actionPending.setBoolean(!hidden);
        if (this.cardCodes.length > 1 && !this.showdownMode) {
            this.setKeepScreenOn(hidden);
        }
        double target;
        if (hidden) {
            target = 0.0;
        } else {
            target = 1.0;
        }
        this.cardFlipAnimation.setCurrentValue(fromCurrentValue ? this.cardRevealValue.value.floatValue() : target);
        this.cardFlipAnimation.setEndValue(target);
    }

    /**
     * A deck type change redraws the cards in the new colours while keeping each card's reveal
     * state.
     */
    @Subscribe
    public void onChangedTableSetting(ChangedTableSetting changedSetting) {
        if (Table.Settings.DECK_TYPE.getName().equals(changedSetting.getSetting())) {
            boolean fourColor = "four_color".equals(changedSetting.getNewValue());
            this.showCards(fourColor, true);
        }

    }

    /**
     * Joining the lobby is handled as leaving the current table, so the closed-table dialog
     * appears unless this fragment started the leave.
     */
    @Subscribe
    public void onJoinedLobby(JoinedLobby joinedLobby) {
        this.onLeftTable(new LeftTable(this.getClient().tableId));
    }

    /**
     * A leave that this fragment started just clears leavingTable. Otherwise the fragment removes
     * itself, tells the client to leave, turns the dim mode off and shows a non-cancelable notice
     * with one button.
     */
    @Subscribe
    public void onLeftTable(LeftTable leavingState) {
        if (this.leavingTable) {
            this.leavingTable = false;
        } else {
            this.setCardShake(false);
            FragmentManager manager = this.getParentFragmentManager();
            Objects.requireNonNull(manager);
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.remove(this);
            transaction.commit();
            manager.popBackStack();
            this.getClient().leaveTable();
            this.setKeepScreenOn(false);
            AlertDialog.Builder builder = new AlertDialog.Builder(this.getMainActivity());
            builder.setMessage("The table was closed because the host left.");
            DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                }
            };
            builder.setNeutralButton("Ok", okListener);
            builder.setCancelable(false);
            builder.show();
        }
    }

    @Subscribe
    public void onTouchedActionBar(TouchedActionBar touchedActionBar) {
        // The exact class check keeps subclasses from reacting.
        if (PlayerFragment.class.equals(this.getClass())
                && touchedActionBar.getMotionEvent().getAction() == MotionEvent.ACTION_DOWN) {
            // A press on the action bar returns the screen to immersive mode, hiding the bar.
            this.enterImmersiveMode();
        }

    }

    @Subscribe
    public void onUpdatedTableTimer(UpdatedTableTimer updatedTableTimer) {
        // && binds before ||. A pause shows the overlay unless the next state is "trial", and a
        // break shows it whatever comes next.
        if ("paused".equals(updatedTableTimer.getDealingState())
                && !"trial".equals(updatedTableTimer.getNextState())
                || "break".equals(updatedTableTimer.getDealingState())) {
            this.setPauseOverlayVisible(true);
        } else {
            this.setPauseOverlayVisible(false);
        }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases every subscription added in onViewCreated at once, then disconnects a PokerClient.
        subscriptionGroup.clear();
        if (this.getClient() != null && this.getClient() instanceof PokerClient) {
            ((PokerClient)this.getClient()).disconnect();
        }

        // The dim mode lives on the activity's window, so it is cleared when this view goes away.
        this.setKeepScreenOn(false);
    }

    /**
     * Unbinds the action bar's custom view, only for an exact PlayerFragment, and closes the
     * rename dialog.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (PlayerFragment.class.equals(this.getClass()) && this.getMainActivity() != null) {
            ((ActionBarRelativeLayout)this.getMainActivity().getSupportActionBar().getCustomView()).bind(null);
        }

        Dialog shownDialog = this.dialog;
        if (shownDialog != null && shownDialog.isShowing()) {
            this.dialog.dismiss();
            this.dialog = null;
        }

        // Stops both reconnect timers while paused; onResume restarts whichever one applies.
        this.getHandler().removeCallbacks(this.reconnectPoll);
        this.getHandler().removeCallbacks(this.reconnectCountdown);
    }

    /**
     * Rebinds the action bar, syncs the cards now or after layout, and resumes the reconnect
     * handling that onPause stopped.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (PlayerFragment.class.equals(this.getClass())
                && this.getMainActivity() != null
                && this.getClient() instanceof PokerClient) {
            ((ActionBarRelativeLayout)this.getMainActivity().getSupportActionBar().getCustomView()).bind((PokerClient)this.getClient());
        }

        if (this.layoutReady) {
            this.syncCards();
        } else {
            this.pendingCardUpdate = true;
        }

        this.enterImmersiveMode();
        if (PlayerFragment.class.equals(this.getClass()) && this.getClient() instanceof PokerClient) {
            // A connection lost while this fragment was not watching (state not 2 but connected
            // still true) is handled as a new disconnect.
            if (((PokerClient)this.getClient()).connectionState.getInt() != 2 && this.connected) {
                this.onDisconnected(new DisconnectedEvent());
            } else if (((PokerClient)this.getClient()).connectionState.getInt() == 4 && !this.connected && this.reconnectSeconds > -1) {
                this.getHandler().postDelayed(this.reconnectCountdown, 1000L);
                this.updateConnectionInfo();
            } else if (((PokerClient)this.getClient()).connectionState.getInt() == 1) {
                this.getHandler().postDelayed(this.reconnectPoll, 1000L);
                this.updateConnectionInfo();
            } else {
                this.updateConnectionInfo();
            }
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setHasOptionsMenu(true);

    }

    /**
     * Shows the status and action bars; onResume, which Android calls after onStart, enters
     * immersive mode again.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.exitImmersiveMode();
    }

    /**
     * Shows the chip drawable named player_chip_ plus the seat index. A chip not yet visible
     * starts lifted (liftProgress and chipAnimation at 1, translationY at seatingOffset) and
     * springs down to 0. A negative index springs a visible chip back up to 1, and the chip stays
     * visible.
     */
    public final void updateChipIcon(int index) {
        if (index >= 0) {
            Resources resources = this.getResources();
            Context c = this.getActivity();
            int resourceId = c.getResources().getIdentifier("player_chip_" + Integer.toString(index),
                    "drawable", c.getPackageName());
            Drawable image = resources.getDrawable(resourceId);
            if (image != null) {
                this.seatingUiButton.setImageDrawable(image);
            }

            if (this.seatingUiButton.getVisibility() != View.VISIBLE) {
                this.liftProgress.setFloat(1.0F);
                this.chipAnimation.setCurrentValue(1.0D);
                this.seatingUiButton.setTranslationY(this.seatingOffset);
                this.seatingUiButton.setVisibility(View.VISIBLE);
            }

            this.chipAnimation.setEndValue(0.0D);
        } else {
            if (this.seatingUiButton.getVisibility() == View.VISIBLE) {
                this.chipAnimation.setEndValue(1.0D);
            }
        }
    }

    /**
     * Finds the card views and subscribes listeners to the fragment's and the client's
     * observables. For an exact PlayerFragment with a PokerClient, it also sets the waiting
     * message, names, chip, nextHandId and showdown state from the client. It then links each
     * spring to its observable or view, and finally creates the gesture tracker and takes the root
     * view's touches.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        view.getViewTreeObserver().addOnGlobalLayoutListener(new BusFragment.LayoutListener());
        this.firstCard = this.getView().findViewById(R.id.card1);
        this.secondCard = this.getView().findViewById(R.id.card2);
        this.thirdCard = this.getView().findViewById(R.id.card3);
        this.fourthCard = this.getView().findViewById(R.id.card4);
        // The order matters: index i here is card i for cardCodes, cardPosition and rotateCards.
        this.cards = new CardView[]{this.firstCard, this.secondCard, this.thirdCard, this.fourthCard};
        this.instructionsCard = this.getView().findViewById(R.id.instructions_card_layout);
        // Every subscription goes into subscriptionGroup so onDestroyView can release them
        // together.
        Subscription subscription = this.cardRevealValue.subscribe(new TableRefreshListener(this));
        this.subscriptionGroup.add(subscription);
        subscription = this.swipeProgress.subscribe(new CardRevealListener(this));
        this.subscriptionGroup.add(subscription);
        subscription = this.liftProgress.subscribe(new TranslationListener(this));
        this.subscriptionGroup.add(subscription);

        // Each card's winning percentage gets its own listener, because cardPosition lifts each
        // card by it.
        for (CardView card : this.cards) {
            subscription = card.getWinningPercentage().subscribe(new ChipRefreshListener(this));
            this.subscriptionGroup.add(subscription);
        }

        if (this.getClient() != null) {
            subscription = this.getClient().cards.subscribe(new PlayersUpdateListener(this));
            this.subscriptionGroup.add(subscription);
            subscription = this.getClient().winningCards.subscribe(new PlayerNamesListener(this));
            this.subscriptionGroup.add(subscription);
        }

        // These subscriptions need an exact PlayerFragment with a PokerClient; subclasses skip
        // them.
        if (PlayerFragment.class.equals(this.getClass()) && this.getClient() instanceof PokerClient) {
            PokerClient tableClient = (PokerClient)this.getClient();
            subscription = tableClient.handId.subscribe(new SeatUpdateListener(this));
            this.subscriptionGroup.add(subscription);
            subscription = tableClient.cards.subscribe(new HandUpdateListener(this));
            this.subscriptionGroup.add(subscription);
            subscription = tableClient.seatIndex.subscribe(new CountdownListener(this));
            this.subscriptionGroup.add(subscription);
            subscription = tableClient.dealUnlocked.subscribe(new VisibilityListener(this));
            this.subscriptionGroup.add(subscription);
            subscription = tableClient.name.subscribe(new TableNameListener(this));
            this.subscriptionGroup.add(subscription);
            subscription = this.actionPending.subscribe(new ReloadListener(this));
            this.subscriptionGroup.add(subscription);
            subscription = tableClient.playerName.subscribe(new PlayerNameListener(this));
            this.subscriptionGroup.add(subscription);
            int handNumber = this.getClient().handId.getInt();
            String[] holeCards = this.getClient().cards.value;
            this.updateWaitingMessage(handNumber, holeCards);
            String playerName = this.getClient().getPlayerName();
            this.instructionsCard.setPlayerName(playerName);

            this.getClient().setPlayerName(playerName);
            String name = this.getClient().name.value;
            if (this.instructionsCard != null) {
                this.instructionsCard.setTableName(name);
            }

            this.updateChipIcon(this.getClient().seatIndex.getInt());
            this.nextHandId = Math.max(this.getClient().handId.getInt() + 1, 1);
            this.setRevealing(this.getClient().dealUnlocked.getBoolean());
        }

        this.cardFlipAnimation.addListener(new SimpleSpringListener() {
            @Override
            public void onSpringUpdate(Spring animation) {
                PlayerFragment.this.cardRevealValue.setFloat((float)animation.getCurrentValue());
            }

            @Override
            public void onSpringAtRest(Spring animation) {
                Runnable action = PlayerFragment.this.pendingAction;
                // pendingAction waits for the spring to rest at exactly 1.0, so it runs after the
                // cards are fully up; resting at 0 leaves it queued.
                if (animation.getCurrentValue() == 1.0D && action != null) {
                    action.run();
                    PlayerFragment.this.pendingAction = null;
                }

            }
        });
        this.waitingMessageAnimation.addListener(new SimpleSpringListener() {
            @Override
            public void onSpringUpdate(Spring animation) {
                // The spring's value is passed as the reveal for the instructions card.
                PlayerFragment.this.positionInstructions((float) animation.getCurrentValue());
            }
        });
        this.faceAnimation.addListener(new SimpleSpringListener() {
            @Override
            public void onSpringUpdate(Spring animation) {
                PlayerFragment.this.swipeProgress.setFloat((float)animation.getCurrentValue());
            }
        });
        this.chipAnimation.addListener(new SimpleSpringListener() {
            @Override
            public void onSpringUpdate(Spring animation) {
                PlayerFragment.this.liftProgress.setFloat((float)animation.getCurrentValue());
            }
        });
        if (this.instructionsCard != null) {
            this.instructionsCard.setOnPlayerNameTouchedListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View touched, MotionEvent event) {
                    // Tapping the player name opens a one-line rename box capped at 30 characters.
                    // The dialog is kept in the dialog field so that onPause can dismiss it.
                    EditText nameInput = new EditText(PlayerFragment.this.getActivity());
                    final String currentName = PlayerFragment.this.getClient().getPlayerName();
                    nameInput.setText(currentName);
                    nameInput.setLines(1);
                    nameInput.setMaxLines(1);
                    nameInput.setSingleLine();
                    nameInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(30)});
                    final Runnable reset = new ResetRunnable(PlayerFragment.this);
                    AlertDialog.Builder builder = new AlertDialog.Builder(PlayerFragment.this.getMainActivity());
                    builder.setTitle(R.string.set_new_player_name_title);
                    builder.setView(nameInput);
                    builder.setPositiveButton(R.string.choose, new PlayerNameClickListener(PlayerFragment.this, reset, nameInput, currentName));
                    builder.setNegativeButton(R.string.cancel, new RunOnClickListener(PlayerFragment.this, reset));
                    builder.setOnCancelListener(new RunOnCancelListener(PlayerFragment.this, reset));
                    PlayerFragment.this.dialog = builder.show();
                    return false;
                }
            });
        }

        // Created last, after cards is filled, so the tracker receives the card views; only then
        // does the root view send touches to onTouch.
        touchTracker = new GestureHandler(this.getMainActivity(), cards, this);
        getView().setOnTouchListener(this);
    }
}
