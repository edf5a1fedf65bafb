package tv.elrarex.bojo;

import android.content.Context;
import android.view.OrientationEventListener;

public class JoboOrientationListener extends OrientationEventListener
{  
    //currentOrientation_ is volatile: the sensor method and the static getter lock different monitors
	private static volatile int currentOrientation_ = 0;
    
    public JoboOrientationListener(Context context) {
        super(context);
    }

    @Override
    public synchronized void onOrientationChanged(int orientation) {
        // determine our orientation based on sensor response
        if (orientation < 330 && orientation >= 30) {
            if (orientation >= 60 && orientation < 120)
                currentOrientation_ = 90;
            else if (orientation >= 150 && orientation < 210)
                currentOrientation_ = 180;
            else if (orientation >= 240 && orientation < 300)
                currentOrientation_ = 270;
        } else
        	currentOrientation_ = 0;
    }
    
    public synchronized static int GetCurrentOrientation() {
    	return(currentOrientation_);
    }
}
