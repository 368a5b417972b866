package cdi.jlge.com.circuitosturisticos.Services;

import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener for a view inside a map info window (the touches come from MapWrapperLayout):
 * a touch released inside the view confirms the click.
 */
public abstract class OnInfoWindowElemTouchListener implements View.OnTouchListener {
    private final View view;

    public OnInfoWindowElemTouchListener(View view) {
        this.view = view;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && event.getX() >= 0 && event.getX() < view.getWidth()
                && event.getY() >= 0 && event.getY() < view.getHeight()) {
            onClickConfirmed(view);
        }
        return false;
    }

    protected abstract void onClickConfirmed(View v);
}
