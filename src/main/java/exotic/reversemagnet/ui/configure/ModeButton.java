/*
 * Image button that cycles through three modes, 1 to 2 to 3 and back to 1, on each click, showing
 * a matching icon and reporting every state change to an optional listener. The state is set to 1
 * during construction, before any listener can be set, so that first change is not reported.
 */
package exotic.reversemagnet.ui.configure;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import exotic.reversemagnet.R;

public class ModeButton extends ImageButton {
    private int currentState;
    private final int NUM_STATE = 3;
    private Listener listener;

    public ModeButton(Context context) {
        super(context);
        init();
    }

    public ModeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }


    private void init() {
        setCurrentState(1);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Wraps after the last state: from 3 the next state is 1.
                int i = currentState + 1 > NUM_STATE ? 1 : currentState + 1;
                setCurrentState(i);
            }
        });
    }

    private void changeDrawable(){
        // Values outside 1 to 3 match no case and leave the previous image in place.
        switch(currentState){
            case 1:
                setImageResource(R.drawable.ic_mode_1_black_24dp);
                break;
            case 2:
                setImageResource(R.drawable.ic_mode_2_black_24dp);
                break;
            case 3:
                setImageResource(R.drawable.ic_mode_3_black_24dp);
                break;
        }
    }

    /**
     * Also callable from code; the listener is notified even when newState equals the current
     * state.
     */
    public void setCurrentState(int newState) {
        currentState = newState;
        changeDrawable();
        if(listener != null)
            listener.onStateChanged(newState);
    }

    public int getCurrentState(){
        return currentState;
    }

    public void setListener(Listener listener){
        this.listener = listener;
    }

    public interface Listener {
        void onStateChanged(int newState);
    }
}
