package com.app.melnyks;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;

public class SplashScreen extends Activity  
{
	private SharedPreferences pref;
	
	
    ImageView imgView;
    
    // Splash screen timer
    private static final int SPLASH_DISPLAY_TIME = 3000;
    
	@Override
    public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.splashscreen);
	    
	    //===========import data from logindata file===============
	    pref = getSharedPreferences("logindata",Activity.MODE_PRIVATE);
	    // Read once at start; a missing key counts as logged out and leads to MainActivity.
	    final boolean conected = pref.getBoolean("connected",false); //whether the user is logged in (connected)
	    
	    
	    
	    // Delay before we move to another activity
	    
	    new Handler().postDelayed(new Runnable()
	    {

	        @Override
	        public void run()
	        {
	        //depending on the boolean, we move to episodeactivity if connected is true, to mainactivity if connected is false
	        if(conected){
	        	/* Create an Intent that will start the EpisodeActivity. */
	            Intent mainIntent = new Intent(SplashScreen.this,EpisodeActivity.class);
	            SplashScreen.this.startActivity(mainIntent);
	            // Finishing the splash keeps it off the back stack, so Back from the next screen
	            // does not return here.
	            SplashScreen.this.finish();
	            
	        }
	        else{
	        	/* Create an Intent that will start the MainActivity. */
	        	
	            Intent mainIntent = new Intent(SplashScreen.this,MainActivity.class);
	            SplashScreen.this.startActivity(mainIntent);
	            SplashScreen.this.finish();
	            // Must follow startActivity and finish to apply the fade between the two screens;
	            // only the logged-out path gets it.
	            overridePendingTransition(R.anim.mainfadein,R.anim.splashfadeout );
	     	    
	        }
	        }
	    }, SPLASH_DISPLAY_TIME);
	    
	}
}
