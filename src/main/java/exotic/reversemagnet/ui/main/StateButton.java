/*
 * A button that steps through three numbered states on each click, labelled ON, OFF and AUTO for
 * states 1, 2 and 3. It reports every state it is given, whether by click or by setCurrentState,
 * to an optional Listener.
 */
package exotic.reversemagnet.ui.main;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

public class StateButton extends Button {
    private final int NUM_STATE = 3;
    private int currentState;

    private Listener listener;

    public StateButton(Context context) {
        super(context);

        init();
    }

    public StateButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    private void init() {
        // Runs before any listener can be set, so the starting state 1 is not reported.
        setCurrentState(1);

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Wraps after the last state: 1 goes to 2, 2 to 3, and 3 back to 1.
                int nextState = currentState + 1 > NUM_STATE ? 1 : currentState + 1;
                setCurrentState(nextState);

            }
        });
    }

    private void changeText() {
        // Values other than 1 to 3 leave the previous text unchanged.
        switch (currentState) {
            case 1:
                setText("ON");
                break;

            case 2:
                setText("OFF");
                break;

            case 3:
                setText("AUTO");
                break;
        }
    }

    public void setCurrentState(int newState) {
        currentState = newState;
        changeText();

        if (listener != null) {
            listener.onStateChanged(newState);
        }
    }

    public int getCurrentState() {
        return currentState;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public interface Listener {
        void onStateChanged(int newState);
    }
}
