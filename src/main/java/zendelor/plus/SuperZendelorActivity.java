/*
 * Runs a single-screen light app whose main frame swaps with bulb, disco, shake and white-screen
 * panels. The activeFrame field tracks which panel is open, so Back and the close buttons return
 * to the main frame and restore the saved window brightness. The light is either the camera flash
 * in torch mode or a white full-brightness panel, chosen by ledAttivo, and
 * turnLightOn/turnLightOff are the shared path used by shake toggling, the disco sample handler
 * and onResume. The camera is opened in onStart and released in onStop, while onPause turns the
 * light off but keeps lightOn set so onResume can relight it. Sounds, vibration and the persisted
 * sound setting are gated by soundON, and a battery receiver, banner ad and analytics tracker run
 * alongside.
 */
package zendelor.plus;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.SensorListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.GestureDetector.OnDoubleTapListener;
import android.view.GestureDetector.OnGestureListener;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceHolder.Callback;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;
import com.mopub.mobileads.MoPubView.BannerAdListener;

import java.util.HashMap;
import java.util.List;

import zendelor.plus.Switcher.OnSwitchListener;

public class SuperZendelorActivity extends Activity implements OnGestureListener,
		OnDoubleTapListener, Callback, SensorListener {

	/**
	 * These are keys into soundPoolMap for playSound; initSounds also passes each value as the
	 * priority argument to SoundPool.load.
	 */
	public static final int CLICK=1;
	public static final int STROBEMOVE=2;
	public static final int SND=3;
	public static final int CLICKOFF=5;
	public static final int CLICKON=6;
	
	
	private static final String WAKE_LOCK_TAG = "TORCH_WAKE_LOCK";
	private Camera mCamera;
	/**
	 * Records whether startPreview has run on the current camera, so start and stop are not
	 * repeated; stopPreview resets it before onStop releases the camera.
	 */
	private boolean previewOn;
	private WakeLock wakeLock;
	Button bottoneChiudiDisco;
	Button bottoneChiudiBulb;
	Switcher switcher;
	LinearLayout panelZendelor2;
	RelativeLayout helpPanel;
	FrameLayout framePrincipale;
	FrameLayout bulbFrame;
	FrameLayout panelDisco;
	FrameLayout panelShake;
	ImageView bulbLight;
	MoPubView adView;
	ImageView shakexml;
	AnimationDrawable frameAnimation;
	SeekBar sbDisco;
	SeekBar sbShake;
	private SoundPool soundPool;
	private HashMap<Integer, Integer> soundPoolMap;
	private SurfaceView surfaceView;
	private SurfaceHolder surfaceHolder;
	private GestureDetector detector;
	/**
	 * Counts consecutive banner load failures; a successful load resets it, and the cap means a
	 * failing ad triggers at most three reloads.
	 */
	int numRetry=0;
	GoogleAnalyticsTracker tracker;
	private SensorManager sensorMgr;
    private float last_x;
    private float last_y;
    private float last_z;
	private float x;
	private float y;
	private float z;
	/**
	 * lastUpdate limits accelerometer processing to one reading per 100 ms, and lastShakeTime
	 * keeps toggles at least 1500 ms apart; the -1 start lets the first reading pass both checks.
	 */
	private long lastUpdate = -1;
	private long lastShakeTime = -1;
	/**
	 * Overwritten from sbShake before each comparison in onSensorChanged.
	 */
	private int SHAKE_THRESHOLD = 2000;
	SharedPreferences mPrefs;
	/**
	 * Suppresses the selection sound for the gallery's first selection callback; it is separate
	 * from the persisted firstRun preference.
	 */
	boolean firstRun=true;
	
	TextView batteryText; 
	/**
	 * Current bulb background colour, derived from totaleX by setColor.
	 */
	int red2 = 255;
	int green2 = 0;
	int blue2 = 0;
	/**
	 * totaleX is the hue position, kept in 0..764 by setColor; totaleY is the bulb brightness
	 * step, kept in 0..7 by setLuminosita.
	 */
	int totaleX=0;
	double totaleY=0;

	/**
	 * Values for activeFrame, which routes Back, onScroll, onSensorChanged and the light on/off
	 * branches.
	 */
	private static int MAIN_FRAME=0;
	private static int BULB_FRAME=1;
	private static int DISCO_FRAME=2;
	private static int SHAKE_FRAME=3;
	int activeFrame=MAIN_FRAME;

	Gallery gallery;
	/**
	 * Ten entries, so a gallery position maps to strobe level position % 10, i.e. 0..9; mImageIds2
	 * holds the matching images shown while the light is on.
	 */
	private Integer[] mImageIds = {
			R.drawable.strobe_1,R.drawable.strobe_1,
			R.drawable.strobe_1,R.drawable.strobe_1,
			R.drawable.strobe_1,R.drawable.strobe_1,
			R.drawable.strobe_1,R.drawable.strobe_1,
			R.drawable.strobe_1,R.drawable.strobe_1
			};
	private Integer[] mImageIds2 = {
			R.drawable.strobe_2,
			R.drawable.strobe_2,
			R.drawable.strobe_2,
			R.drawable.strobe_2,
			R.drawable.strobe_2,
			R.drawable.strobe_2,
			R.drawable.strobe_2,
			R.drawable.strobe_2,
			R.drawable.strobe_2,
			R.drawable.strobe_2
			};


	ImageAdapter imageAdapter;
	/**
	 * Disco background colour, advanced in process each time a loud buffer is seen.
	 */
	int red = 255;
	int green = 0;
	int blue = 0;
	private StrobeTask strobeTask = null;
	DiscoTask discoTask;
	/**
	 * True while a strobe task started from the switch or the white panel is running; gallery
	 * changes forward the level to strobeTask only then.
	 */
	private boolean strobe = false;
	private boolean soundON = true;
	
    private static final int COLOR_WHITE = 0xffFFFFFF;
    private static final int COLOR_DARK = 0xff000000;
	private int strobeLevel=0;
	/**
	 * Selects the flash (true) or the white screen panel (false) as the light source; onCreate
	 * forces it false when hasLed finds no torch mode.
	 */
	private boolean ledAttivo = true;
	/**
	 * oldBrightness is the window brightness captured at startup and restored when panels close;
	 * resumeBrightness is saved in onPause and reapplied in onResume.
	 */
	float oldBrightness = 1.0f;
	float resumeBrightness = 1.0f;
    /**
     * Logical light state; onPause leaves it true after turning the hardware off, so onResume
     * knows to relight.
     */
    private boolean lightOn = false;
    /**
     * Set when the LED button switches to screen mode while a strobe task exists, so the next
     * turnLightOff still takes the flash branch; that turnLightOff clears it again.
     */
    private boolean daSelettore=false;
    
	private Handler handler = new Handler();

    private BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The level is rescaled to a percentage: level 45 with scale 100 gives 45, which falls
            // in the 26..50 band and picks battery_3. Missing extras default to level 0 and scale
            // 100.
            int level = intent.getIntExtra("level", 0);
            final int scale = intent.getIntExtra("scale", 100);
            final int percent = level * 100 / scale;
            final String text = percent+"%";
            
            // The UI update is posted through handler, which is created on the activity's thread
            // along with the field, so batteryText is changed on that thread.
            handler.post(new Runnable() {
                public void run() {
                	batteryText.setText(text);
              	  // Bands are above 90, 51..90, 26..50 and 25 or less, each mapped to one
              	  // background.
              	  if(percent>90)
              		 batteryText.setBackgroundResource(R.drawable.battery_1); 
              	  else if(percent<=90 && percent>50)
              		 batteryText.setBackgroundResource(R.drawable.battery_2); 
              	  else if(percent<=50 && percent>25)
              		 batteryText.setBackgroundResource(R.drawable.battery_3); 
              	  else if(percent<=25)
              		 batteryText.setBackgroundResource(R.drawable.battery_4); 
                }
              });


        }
   };



	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A title-less window must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.main);

		helpPanel = (RelativeLayout)findViewById(R.id.helpPanel);
		helpPanel.setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) { helpPanel.setVisibility(View.GONE);}
		} );
		final ImageView bulbTutorial = (ImageView)findViewById(R.id.bulb_tutorial);
		bulbTutorial.setVisibility(View.VISIBLE);
		bulbTutorial.setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) { bulbTutorial.setVisibility(View.GONE);}
		} );

		final ImageView discoTutorial = (ImageView)findViewById(R.id.disco_tutorial);
		discoTutorial.setVisibility(View.VISIBLE);
		discoTutorial.setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) { discoTutorial.setVisibility(View.GONE);}
		} );

		// mPrefs must be set here before getFirstRun reads it; the help panel shows only on the
		// first launch, and the flag is then stored as false.
		firstRunPreferences();
		
		if(getFirstRun())
		{
			helpPanel.setVisibility(View.VISIBLE);
			setRunned();
		}
		else
			helpPanel.setVisibility(View.GONE);
			
			
		
		
		Preferenze preferenze = Utility.caricaPreferenze(this);
		soundON = preferenze.isSoundON();

		// Captured before setLuminosita(0) below lowers the window to 0.3, so closing panels can
		// restore the original value.
		oldBrightness=getBrightness();
		surfaceView = (SurfaceView) findViewById(R.id.surfaceview);
		surfaceHolder = surfaceView.getHolder();
		surfaceHolder.addCallback(this);
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		framePrincipale=(FrameLayout)findViewById(R.id.framePrincipale);
		framePrincipale.setVisibility(View.VISIBLE);
		bulbFrame=(FrameLayout)findViewById(R.id.bulbFrame);
		bulbLight=(ImageView)findViewById(R.id.bulbLight);
		// Initial bulb state: setColor(0) gives pure green (red 0, green 255), and
		// setLuminosita(0) hides bulbLight and sets brightness 0.3.
		setColor(0);
		setLuminosita(0);

		detector = new GestureDetector(this, this);


		// Create the adView
		adView = new MoPubView(this);
		adView.setAdUnitId("YOUR_MOPUB_AD_UNIT_ID");

		LinearLayout layout = (LinearLayout)findViewById(R.id.adLayout);
		layout.addView(adView);
		
		try {adView.loadAd();} catch (Exception e) {e.printStackTrace();}
		
		// Each failure triggers a reload while numRetry stays below 4, i.e. after the first,
		// second and third consecutive failure; a successful load resets the count.
		adView.setBannerAdListener(new BannerAdListener() {
			
			@Override
			public void onBannerLoaded(MoPubView banner) {
				numRetry=0;
			}
			
			@Override
			public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode) {
				numRetry++;
				if(numRetry<4) {
					try {adView.loadAd();} catch (Exception ex2) {}
			
				}
				
			}
			
			@Override
			public void onBannerExpanded(MoPubView banner) {}
			
			@Override
			public void onBannerCollapsed(MoPubView banner) {}
			
			@Override
			public void onBannerClicked(MoPubView banner) {}		
		});


		
	    tracker = GoogleAnalyticsTracker.getInstance();
	    tracker.start(Costanti.ANALYTICS_ID, 10, this);
		
		
		Button commentBtn=(Button)findViewById(R.id.commentBtn);
		commentBtn.setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) { showCommentDialog();}
		} );

		
		batteryText=(TextView)findViewById(R.id.battery);
		

        // The receiver is unregistered on Back from the main frame or in onDestroy.
        registerReceiver(mBatInfoReceiver, new IntentFilter(android.content.Intent.ACTION_BATTERY_CHANGED));

		initSounds();

		Gallery gallery = (Gallery) findViewById(R.id.gallery_strobe);
		final TextView strobeNumber=(TextView)findViewById(R.id.strobeNumber);
		imageAdapter=new ImageAdapter(this);
		gallery.setAdapter(imageAdapter);
		// Starts deep inside the adapter's Integer.MAX_VALUE items so the strip can scroll both
		// ways; 1073741830 % 10 is 0, so the initial strobe level is 0.
		gallery.setSelection(1073741830);
		gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Wraps the virtual position to a level of 0..9; for example position 1073741833
				// gives 3.
				strobeLevel=position%mImageIds.length;		
				
				if(soundON) {
					Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
				    vibrator.vibrate(25);
				}		
			
				// Level 0 plays the off click and other levels play the move sound; firstRun skips
				// both on the first selection callback.
				if(strobeLevel==0) {
					if(!firstRun)
						playSound(CLICKOFF);
					strobeNumber.setText(""+strobeLevel);
				}
				else {
					if(!firstRun)
						playSound(STROBEMOVE);
					strobeNumber.setText(""+strobeLevel);
				}
				// Changes the level of a strobe task that is already running.
				if(strobe)
					strobeTask.setLevel(strobeLevel);
				firstRun=false;
				
			}
		
			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
		
		final Button bottoneSound=(Button)findViewById(R.id.soundBtn);
		if(soundON)
			bottoneSound.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.soundon,0,0);
		else
			bottoneSound.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.soundoff,0,0);
		bottoneSound.setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {
				// The click plays only after soundON becomes true, because playSound is silent
				// otherwise.
				if(soundON) {
					soundON = false;
					bottoneSound.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.soundoff,0,0);
				}
				else {
					soundON = true;
					playSound(CLICK);
					bottoneSound.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.soundon,0,0);
				}
				// Stores a fresh Preferenze that holds only the sound flag.
				Preferenze preferenze = new Preferenze();
				preferenze.setSoundON(soundON);
				Utility.salvaPreferenze(SuperZendelorActivity.this, preferenze);

			}
		} );
        final Button bottoneBulb=(Button)findViewById(R.id.colorBtn);
        bottoneBulb.setOnClickListener( new View.OnClickListener() {
            public void onClick(View v) {
                tracker.trackEvent("SuperZendelorActivity", "Bulb", "", 0);
                playSound(CLICK);
            	bulbFrame.setVisibility(View.VISIBLE);
            	framePrincipale.setVisibility(View.GONE);
            	activeFrame=BULB_FRAME;
            }
        } );
        
       
        final Button ShakeBtn=(Button)findViewById(R.id.ShakeBtn);
        ShakeBtn.setOnClickListener( new View.OnClickListener() {
            public void onClick(View v) {
                tracker.trackEvent("SuperZendelorActivity", "Shake", "", 0);
            	playSound(CLICK);
            	panelShake.setVisibility(View.VISIBLE);
            	framePrincipale.setVisibility(View.GONE);
                
            	shakexml=(ImageView)findViewById(R.id.shakexml);
            	shakexml.setBackgroundResource(R.drawable.shakexml);
            	shakexml.setVisibility(View.VISIBLE);
            	
            	// The animation is fetched and started only once; reopening the panel reuses the
            	// existing frameAnimation.
            	if(frameAnimation==null)
            	{
	              frameAnimation = (AnimationDrawable)shakexml.getBackground();
	              frameAnimation.run();
            	}

               	// The accelerometer is listened to only while this panel is open; closeShakeFrame
               	// and onPause unregister it.
               	enableShakeListener();
            	activeFrame=SHAKE_FRAME;
            }
        } );
                
        // Both sensitivity bars run 0..100 and start at 50, which gives a disco threshold of 450
        // and a shake threshold of 2000.
        sbDisco=(SeekBar)findViewById(R.id.seekDisco);
        sbDisco.setMax(100);
        sbDisco.setProgress(50);
        sbShake=(SeekBar)findViewById(R.id.seekShake);
        sbShake.setMax(100);
        sbShake.setProgress(50);
        final Button discoBtn=(Button)findViewById(R.id.discoBtn);
        discoBtn.setOnClickListener( new View.OnClickListener() {
            public void onClick(View v) {
                tracker.trackEvent("SuperZendelorActivity", "Disco", "", 0);
            	panelDisco.setVisibility(View.VISIBLE);
            	framePrincipale.setVisibility(View.GONE);
            	activeFrame=DISCO_FRAME;
            	playSound(CLICK);
        		// A new DiscoTask is built on each open, and closeDiscoFrame calls chiudi on it.
        		// The screen is kept on at full brightness while the panel shows.
        		discoTask=new DiscoTask(SuperZendelorActivity.this,SuperZendelorActivity.this);			
        		discoTask.execute();
        		disablePhoneSleep();
        		setBrightness(1.0f);
            }
        } );
        
        
        		
		final ImageButton ledBtn=(ImageButton)findViewById(R.id.ledBtn);
		ledBtn.setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {
                tracker.trackEvent("SuperZendelorActivity", "ledOrScreen", "", 0);
				// Switching to screen mode stops any strobe and moves the switch to its off
				// position (state true in the listener below); daSelettore makes the follow-up
				// turnLightOff act on the flash.
				if(ledAttivo) {
					ledAttivo=false;
					ledBtn.setImageResource(R.drawable.screen_button_on);
					playSound(CLICKOFF);
					enablePhoneSleep();
					if(strobe)
						strobe=false;
					if(strobeTask!=null) {
							daSelettore = true;
						strobeTask.chiudi();
					}
					switcher.tryToSetSwitch(true);
				}
				else {
					ledAttivo=true;
					ledBtn.setImageResource(R.drawable.led_button_on);
					playSound(CLICKON);
				}
			}
		} );
		
		ImageView torchTutorial=(ImageView)findViewById(R.id.torch_tutorial);
		// Without torch support the LED and shake buttons are hidden, and only screen mode
		// remains.
		if(!hasLed()) {
			ledAttivo=false;
			ledBtn.setVisibility(View.GONE);
			ShakeBtn.setVisibility(View.GONE);
			torchTutorial.setImageResource(R.drawable.torch_tutorialnoled);
		}
		else {
			ledBtn.setVisibility(View.VISIBLE);
			ShakeBtn.setVisibility(View.VISIBLE);
			torchTutorial.setImageResource(R.drawable.torch_tutorial);
		}

			
		panelZendelor2=(LinearLayout)findViewById(R.id.panelZendelor2);

		// Closes the white screen panel, restores the captured brightness and returns the switch
		// to off.
		Button bottoneChiudi=(Button)findViewById(R.id.bottoneChiudi);
		bottoneChiudi.setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {
				playSound(CLICKOFF);
				panelZendelor2.setVisibility(View.GONE);
  			  	framePrincipale.setVisibility(View.VISIBLE);
  			  	setBrightness(oldBrightness);
  			  	switcher.tryToSetSwitch(true);
  			  	activeFrame=MAIN_FRAME;
			}
		} );
		
		panelShake=(FrameLayout)findViewById(R.id.panelShake);
		Button bottoneChiudiShake=(Button)findViewById(R.id.bottoneChiudiShake);
		bottoneChiudiShake.setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {
				closeShakeFrame();
			}
		} );
			
		
		panelDisco=(FrameLayout)findViewById(R.id.panelDisco);
		bottoneChiudiDisco=(Button)findViewById(R.id.bottoneChiudiDisco);
		bottoneChiudiDisco.setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {
				closeDiscoFrame();
			}
		} );

		bottoneChiudiBulb=(Button)findViewById(R.id.bottoneChiudiBulb);
		bottoneChiudiBulb.setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {
				closeBulbFrame();
			}
		} );
		
		
		// setSwitch(true) starts in the off position; in the listener, true stops the light and
		// false starts it.
		switcher=(Switcher)findViewById(R.id.light_switch);
		switcher.setSwitch(true);
		switcher.setOnSwitchListener(new OnSwitchListener() {
			@Override
			public boolean onSwitchChanged(Switcher source, boolean state) {
				
				playSound(SND);
                tracker.trackEvent("SuperZendelorActivity", "switchLight", "", 0);
				if(soundON) {
					Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
				    vibrator.vibrate(50);
				}		
				// Off: the screen may sleep again, and chiudi is called on the strobe task from
				// the earlier on-transition; in screen mode the white panel is also hidden and
				// brightness is restored.
				if(state) { 
					enablePhoneSleep();

						if(ledAttivo) {
							strobe=false;
							strobeTask.chiudi();
						}
						else {
							panelZendelor2.setVisibility(View.GONE);
		  			  		framePrincipale.setVisibility(View.VISIBLE);
		  			  		setBrightness(oldBrightness);
		  			  		strobe=false;
							strobeTask.chiudi();
						}
				}
				else {
					// On: the screen is kept awake; LED mode builds a new StrobeTask with the
					// current level and calls apri before execute, while screen mode goes through
					// showPanelBianco.
					disablePhoneSleep();

					if(ledAttivo) {
						strobe=true;
						strobeTask=new StrobeTask(SuperZendelorActivity.this,SuperZendelorActivity.this);			
						strobeTask.setLevel(strobeLevel);
						strobeTask.apri();
						strobeTask.execute(); 
							
					} 
					else {
						showPanelBianco();
						
					}	
				}
				return true;
			}
		});
	}
	
	/**
	 * Uses the legacy SensorListener API at game rate; if registration reports no accelerometer,
	 * the listener is removed again so nothing stays registered.
	 */
	private void enableShakeListener() {
		sensorMgr = (SensorManager) getSystemService(SENSOR_SERVICE);

        boolean accelSupported = sensorMgr.registerListener(this, SensorManager.SENSOR_ACCELEROMETER, SensorManager.SENSOR_DELAY_GAME);
        if (!accelSupported) {
            // no accelerometer on this device
            sensorMgr.unregisterListener(this, SensorManager.SENSOR_ACCELEROMETER);
        }
		
	}
	/**
	 * sensorMgr is assigned only by enableShakeListener, so this must run after it.
	 */
	private void disableShakeListener() {
        sensorMgr.unregisterListener(this, SensorManager.SENSOR_ACCELEROMETER);
	}


	/**
	 * Screen-mode light: the white panel at full brightness plus a StrobeTask, set up the same way
	 * as the LED path.
	 */
	private void showPanelBianco() {
		panelZendelor2.setVisibility(View.VISIBLE);
		framePrincipale.setVisibility(View.GONE);
		panelZendelor2.setBackgroundColor(COLOR_WHITE);	
		setBrightness(1.0f);
		strobe=true;
		strobeTask=new StrobeTask(SuperZendelorActivity.this,SuperZendelorActivity.this);			
		strobeTask.setLevel(strobeLevel);
		strobeTask.apri();
		strobeTask.execute(); 
	}

	/**
	 * Restores the brightness changed by setLuminosita and turns off any light before returning to
	 * the main frame.
	 */
	private void closeBulbFrame() {
		bulbFrame.setVisibility(View.GONE);
  			  	framePrincipale.setVisibility(View.VISIBLE);
  			  	setBrightness(oldBrightness);
				playSound(CLICKOFF);
				activeFrame=MAIN_FRAME;
				switcher.tryToSetSwitch(true);
				enablePhoneSleep();
				turnLightOff();
	}
	
	/**
	 * Sound, sleep and brightness are restored only when a disco task exists; the switch reset and
	 * turnLightOff run in every case, clearing a light left on by process.
	 */
	private void closeDiscoFrame() {
		panelDisco.setVisibility(View.GONE);
		framePrincipale.setVisibility(View.VISIBLE);
		if(discoTask!=null)
		{
			discoTask.chiudi();
			playSound(CLICKOFF);
			enablePhoneSleep();
			setBrightness(oldBrightness);
		}
		activeFrame=MAIN_FRAME;
		switcher.tryToSetSwitch(true);
		turnLightOff();
	}
	
	private void closeShakeFrame() {
		playSound(CLICKOFF);
		setBrightness(oldBrightness);
		panelShake.setVisibility(View.GONE);
		framePrincipale.setVisibility(View.VISIBLE);
		switcher.tryToSetSwitch(true);
		enablePhoneSleep();
		turnLightOff();
		activeFrame=MAIN_FRAME;
		disableShakeListener();
		
	}


	/**
	 * Opens the default camera only once; if it cannot be opened, the RuntimeException leaves
	 * mCamera null, and the callers check for null.
	 */
	private void getCamera() {
		if (mCamera == null) {
			try {mCamera = Camera.open();}
			catch (RuntimeException e) {}
		}
	}

	/**
	 * Overload with the signature a View click handler needs; it forwards to the no-argument
	 * version.
	 */
	public void toggleLight(View v) {
		toggleLight();
	}

	public void toggleLight() {
		if (lightOn)
			turnLightOff();
		else
			turnLightOn();
	}

	/**
	 * Screen mode (ledAttivo false, outside the shake frame) paints the white panel at full
	 * brightness; otherwise torch mode is applied to the flash. A missing camera, parameter set or
	 * flash mode list returns silently, with lightOn already true.
	 */
	public void turnLightOn() 
	{
		lightOn=true;
		
		// The switcher image and gallery images follow lightOn; notifyDataSetChanged makes getView
		// pick mImageIds2.
		switcher.setImageResource(R.drawable.switchon);
		
		imageAdapter.notifyDataSetChanged();
		
		if(ledAttivo==false && activeFrame!=SHAKE_FRAME) {
			panelZendelor2.setBackgroundColor(COLOR_WHITE);
			setBrightness(1.0f);
		}
		else {
			if (mCamera == null)
				return;
	
			Parameters parameters = mCamera.getParameters();
	
			if (parameters == null)
				return;
	
			List<String> flashModes = parameters.getSupportedFlashModes();
	
			// Check if camera flash exists
			if (flashModes == null)
				return;
	
			String flashMode = parameters.getFlashMode();
			// Torch is set and the wake lock taken only when the mode actually changes, matching
			// turnLightOff, which releases only when it actually sets FLASH_MODE_OFF.
			if (!Parameters.FLASH_MODE_TORCH.equals(flashMode)) {
				// Turn on the flash
				if (flashModes.contains(Parameters.FLASH_MODE_TORCH)) {
					parameters.setFlashMode(Parameters.FLASH_MODE_TORCH);
					mCamera.setParameters(parameters);
					startWakeLock();
				}
			}
		}
	}

	/**
	 * The switch image and gallery refresh always run; the rest runs only when lightOn was true.
	 * Screen mode darkens the panel and restores oldBrightness, and the flash branch sets
	 * FLASH_MODE_OFF and releases the wake lock.
	 */
	public void turnLightOff()
	{
		switcher.setImageResource(R.drawable.switchoff);
		
		imageAdapter.notifyDataSetChanged();
		
		if(lightOn) {
			lightOn=false;
			if( ledAttivo==false && daSelettore==false && activeFrame!=SHAKE_FRAME) {
				panelZendelor2.setBackgroundColor(COLOR_DARK);
				setBrightness(oldBrightness);
			}
			else {
				if(daSelettore==true)
				{
					daSelettore=false;
				}
				if (mCamera == null)
					return;
	
				Parameters parameters = mCamera.getParameters();
				if (parameters == null)
					return;
	
				List<String> flashModes = parameters.getSupportedFlashModes();
				String flashMode = parameters.getFlashMode();
				// Check if camera flash exists
				if (flashModes == null)
					return;
	
	
				if (!Parameters.FLASH_MODE_OFF.equals(flashMode)) {
					// Turn off the flash
					if (flashModes.contains(Parameters.FLASH_MODE_OFF)) {
						parameters.setFlashMode(Parameters.FLASH_MODE_OFF);
						mCamera.setParameters(parameters);
						stopWakeLock();
					}
				}
			}
		}
	}
	
	/**
	 * Returns true only when the camera opens, reports flash modes, lists torch and is not already
	 * in torch mode.
	 */
	private boolean hasLed()
	{
		boolean value=false;
		getCamera();	
		if (mCamera == null)
			value =false;
		else {
		
			Parameters parameters = mCamera.getParameters();
			if (parameters == null)
				value =false;
			else {
		
			List<String> flashModes = parameters.getSupportedFlashModes();
			// Check if camera flash exists
				if (flashModes == null)
					value =false;
			
				else {
					String flashMode = parameters.getFlashMode();
					if (!Parameters.FLASH_MODE_TORCH.equals(flashMode)) {
						// Torch mode is supported
						if (flashModes.contains(Parameters.FLASH_MODE_TORCH)) {
							value=true;
						}
					}
				}
			}
		}
		return value;
	}

	/**
	 * The previewOn and null checks let lifecycle code call this repeatedly.
	 */
	private void startPreview() {
		if (!previewOn && mCamera != null) {
			mCamera.startPreview();
			previewOn = true;
		}
	}

	private void stopPreview() {
		if (previewOn && mCamera != null) {
			mCamera.stopPreview();
			previewOn = false;
		}
	}

	/**
	 * The lock is created once and reused; PowerManager wake locks are reference counted by
	 * default, so each acquire needs its own release.
	 */
	private void startWakeLock() {
		if (wakeLock == null) {
			PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKE_LOCK_TAG);
		}
		wakeLock.acquire();
	}

	private void stopWakeLock() {
		if (wakeLock != null)
			wakeLock.release();
	}

	@Override
	public void onRestart() {
		super.onRestart();
	}

	/**
	 * Reopens the camera released in onStop and restarts its preview.
	 */
	@Override
	public void onStart() {
		super.onStart();
		getCamera();
		startPreview();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// lightOn survived onPause, so the light is switched back on and the brightness saved
		// there is reapplied.
		if (lightOn) {
			turnLightOn();
			setBrightness(resumeBrightness);
		}	
		if(activeFrame==SHAKE_FRAME) enableShakeListener();
	    tracker.trackPageView("/SuperZendelorActivity");		
	}

	@Override
	public void onPause() {
		super.onPause();
		if(activeFrame==SHAKE_FRAME) disableShakeListener();
		// turnLightOff clears lightOn, so it is set back to true to mark the light for onResume.
		if (lightOn) {
			resumeBrightness=getBrightness();
			turnLightOff();
			lightOn=true;
			setBrightness(oldBrightness);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// The camera is freed while the activity is hidden; mCamera is nulled so getCamera reopens
		// it in onStart.
		if (mCamera != null) {
			stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}
	
	@Override
    public void onDestroy() {
		super.onDestroy();
		// turnLightOff needs the camera still open to set the flash mode, so it runs before
		// release.
		if (mCamera != null) {
			turnLightOff();
			stopPreview();
			mCamera.release();
		}
		// Back on the main frame may have unregistered the battery receiver already.
		try {unregisterReceiver(mBatInfoReceiver);}
		catch (IllegalArgumentException e) {}
		if(tracker != null)
		    tracker.stop();
        if (adView != null) {
            adView.destroy();
        }
	}
	
	private void disablePhoneSleep() 
	{
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);              
	}
	
	private void enablePhoneSleep() 
	{
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);              
	}



	/**
	 * Up to four sounds play at once on the music stream; each clip's id is stored under its sound
	 * key.
	 */
	private void initSounds() 
	{
		// Set up sounds
		soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 100);
		soundPoolMap = new HashMap<Integer, Integer>();
		soundPoolMap.put(CLICK, soundPool.load(this, R.raw.button_press, 1));
		soundPoolMap.put(STROBEMOVE, soundPool.load(this, R.raw.adjustment_move, 2));
		soundPoolMap.put(SND, soundPool.load(this, R.raw.snd, 3));
		soundPoolMap.put(CLICKOFF, soundPool.load(this, R.raw.click_off, 5));
		soundPoolMap.put(CLICKON, soundPool.load(this, R.raw.click_on, 6));

	}

	/**
	 * Volume is the music stream's current-to-max ratio; for example, 7 of 15 plays at about 0.47.
	 */
	public void playSound(int sound)
	{
		if(soundON) {
			AudioManager mgr = (AudioManager)getSystemService(AUDIO_SERVICE);
			float streamVolumeCurrent = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);
			float streamVolumeMax = mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			float volume = streamVolumeCurrent / streamVolumeMax;
			soundPool.play(soundPoolMap.get(sound), volume, volume, 1, 0, 1f);
		}
	}	

	/**
	 * Returns the window's override value; BRIGHTNESS_OVERRIDE_NONE (-1) means the system setting
	 * applies.
	 */
	private float getBrightness() {
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		return lp.screenBrightness;
	}

	/**
	 * Returns the previous value, which setLuminosita uses to capture the brightness before the
	 * change.
	 */
	private float setBrightness(float value) {
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		float oldValue = lp.screenBrightness;
		lp.screenBrightness = value;
		getWindow().setAttributes(lp);
		return oldValue;
	}

	@Override
	public void onBackPressed()
	{
		// In the main frame it stops any tasks, unregisters the battery receiver and then leaves;
		// other frames close back to the main frame instead.
		if(activeFrame==MAIN_FRAME)
		{
			if(strobeTask!=null) strobeTask.chiudi();
			if(discoTask!=null) discoTask.chiudi();
            unregisterReceiver(mBatInfoReceiver);
			super.onBackPressed();
		}
		else if(activeFrame==BULB_FRAME)
		{
		  closeBulbFrame();
		}
		else if(activeFrame==DISCO_FRAME)
		{
			closeDiscoFrame();
		}
		else if(activeFrame==SHAKE_FRAME)
		{
			closeShakeFrame();
		}
		else
		{
			super.onBackPressed();
		}

	}

	@Override
	public boolean onTouchEvent(MotionEvent me)	{
		// Feeds the gesture detector so onScroll sees drags, then keeps the default handling.
		this.detector.onTouchEvent(me);	
		return super.onTouchEvent(me);
	}
	
	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,float velocityY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	/**
	 * Only the bulb frame reacts: a horizontal drag changes hue and a vertical drag changes
	 * brightness. Scroll distances are the previous position minus the current one, so dragging
	 * left or up gives positive values.
	 */
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,float distanceY) {
		if(activeFrame==BULB_FRAME)
		{
		    setColor(distanceX);
		    setLuminosita(distanceY);
		}
		return false;
	}

	/**
	 * Maps totaleX onto three 255-wide segments, each fading one channel in and another out.
	 * Dividing by 5 slows the drag: distanceX -100 from 0 gives 20, so red 20 and green 235; at
	 * 300 the mod is 45, giving green 45 and blue 210. Negative remainders are clamped to 0.
	 */
	private void setColor(float distanceX) 
	{
		    totaleX = (int)((totaleX - (distanceX / 5.0)) % 765);
		    if(totaleX<0) totaleX=0;
			if (totaleX < 255) {
				int mod =totaleX%255;
				red2 = mod;
				green2 = 255 - mod;
				blue2 = 0;
			} else if (totaleX >= 255 && totaleX < 510) {
				int mod =totaleX%255;
				green2 = mod;
				blue2 = 255 - mod;
				red2 = 0;
			} else {
				int mod =totaleX%255;
				blue2 = mod;
				red2 = 255 - mod;
				green2 = 0;
			}
			bulbFrame.setBackgroundColor(Color.argb(255, red2, green2, blue2));
	}

	/**
	 * A vertical drag moves totaleY by distanceY/75, clamped to 0..7, and brightness is
	 * 0.3+0.1*totaleY, so 0.3..1.0. From step 4 the bulb glow appears with alpha
	 * (totaleY-3)/4*255; for example 5 gives 127 and 7 gives 255.
	 */
	private void setLuminosita(float distanceY) 
	{
	    totaleY = totaleY + (distanceY / 75.0);
	    if(totaleY<0) totaleY=0;
	    if(totaleY>7) totaleY=7;
	    if(totaleY<4)
	    {
	    	bulbLight.setVisibility(View.GONE);
	    	setBrightness((float)(0.3+totaleY*0.1));
	    }
	    else
	    {
	    	bulbLight.setVisibility(View.VISIBLE);
	    	int alpha=(int)((((totaleY-3)/4)*255));
	    	bulbLight.setAlpha(alpha);
	    	float lum=setBrightness((float)(0.3+totaleY*0.1));
	    	if(oldBrightness==WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE)
	    		oldBrightness=lum;
	    }
	}

	
	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onDoubleTap(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		return false;
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

	}

	/**
	 * Attaches the camera preview to the surface; any failure, including mCamera being null, shows
	 * the LED error and finishes the activity.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
	      try{
	            mCamera.setPreviewDisplay(holder);
	      }
	      catch(Exception e) {
	            Toast.makeText(this, getString(R.string.error_led), Toast.LENGTH_LONG).show();
	            finish();
	        }
		
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		
	}
	
	   /**
	    * Drives the light and disco colour from a buffer of samples. The threshold falls from 600
	    * to 300 as sbDisco goes from 0 to 100 (450 at 50). If more than a third of the samples
	    * exceed it, the light goes on and the colour advances: 120 of 300 samples from red 255,
	    * green 0, blue 0 gives 105, 90, 75. Otherwise the light goes off.
	    */
	   public void process(short[] buffer)
	   {
		   int soglia=(int) (600-300*(0.01*sbDisco.getProgress()));
		   
		   int contatore=0;
		   for (int i=0;i<buffer.length;i++)
		   {
			   if(buffer[i]>soglia) 			   
				   contatore++;
		   }
		   
		   if(buffer.length/3<contatore)
		   {
			   turnLightOn();
			   
			   red=(red+contatore*3)%255;
			   green=(green+contatore*5)%255;
			   blue=(blue+contatore*7)%255;
			   
			   panelDisco.setBackgroundColor(Color.argb(255, red, green, blue));
		   }
		   else
			   turnLightOff();
	   }


	   
	   
	 /**
	  * Feeds the strobe gallery an effectively endless list by reporting Integer.MAX_VALUE items
	  * and wrapping each position onto the ten images.
	  */
	 public class ImageAdapter extends BaseAdapter {
	     private Context context;
	     private int itemBackground;
	     public ImageAdapter(Context ctx) {
	         context = ctx;

	         // Reads the gallery item background attribute into itemBackground (0 if absent), then
	         // recycles the TypedArray.
	         TypedArray a = obtainStyledAttributes(R.styleable.Gallery1);
	         itemBackground = a.getResourceId(R.styleable.Gallery1_android_galleryItemBackground, 0);
	         a.recycle();
	     }
	    
	     public int getCount() {
	         return Integer.MAX_VALUE;
	     }

	     /**
	      * For example, 23 maps to 3; positions below 10 pass through unchanged.
	      */
	     int getPosition(int pos) {
	         return (pos >= mImageIds.length) ? pos % mImageIds.length : pos;
	     }

	     public Object getItem(int position) {
	         return getPosition(position);
	     }

	     public long getItemId(int position) {
	         return getPosition(position);
	     }

	     /**
	      * Builds a new ImageView on each call, choosing the lit or unlit image from lightOn.
	      * Sizes are fixed pixels for exact densities (320 gives 100, 240 gives 75, 120 gives 30),
	      * and 55 for any other density, including 160.
	      */
	     public View getView(int position, View convertView, ViewGroup parent)     {
	         ImageView i = new ImageView(context);
	         position = getPosition(position);
	         if(lightOn)
	        	 i.setImageResource(mImageIds2[position]);
	         else
	        	 i.setImageResource(mImageIds[position]);
	         DisplayMetrics dm = new DisplayMetrics();
		     getWindowManager().getDefaultDisplay().getMetrics(dm);
		     if(dm.densityDpi==320)
		    	 i.setLayoutParams(new Gallery.LayoutParams(100,100));
		     else if(dm.densityDpi==120)
		    	 i.setLayoutParams(new Gallery.LayoutParams(30,30));
		     else if(dm.densityDpi==240)
		    	 i.setLayoutParams(new Gallery.LayoutParams(75,75));
		     else
		    	 i.setLayoutParams(new Gallery.LayoutParams(55,55));
	         i.setScaleType(ImageView.ScaleType.FIT_XY);
	         return i;
	     }
	 }

	public interface OnColorChangedListener {
		void colorChanged(int color);
	}

	/**
	 * Only accelerometer readings in the shake frame count, at most one per 100 ms. Speed is the
	 * change in x+y+z over the elapsed time, scaled by 10000: a change of 25 over 110 ms gives
	 * about 2272, above the default threshold of 2000. The threshold is 3000 minus 20 times the
	 * sbShake progress, and a shake toggles the light at most once per 1500 ms.
	 */
	@Override
	public void onSensorChanged(int sensor, float[] values) {
		if (activeFrame != SHAKE_FRAME) return;	    
		if (sensor != SensorManager.SENSOR_ACCELEROMETER) return;
	
	    long curTime = System.currentTimeMillis();
	    // only allow one update every 100ms.
	    if ((curTime - lastUpdate) > 100) {
	        long diffTime = (curTime - lastUpdate);
	        lastUpdate = curTime;
	        x = values[SensorManager.DATA_X];
	        y = values[SensorManager.DATA_Y];
	        z = values[SensorManager.DATA_Z];
	        float speed = Math.abs(x+y+z - last_x - last_y - last_z) / diffTime * 10000;
	       
		   SHAKE_THRESHOLD=(int) (3000-2000*(0.01*sbShake.getProgress()));
		   
	        if (speed > SHAKE_THRESHOLD) {
	        

	        // only allow one update every 1,5 seconds.
	        if ((curTime - lastShakeTime) > 1500) {
	        	lastShakeTime = curTime;
	        	if(soundON) {
				Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			    vibrator.vibrate(100);
	        	}
				toggleLight();
			}
	        }
	        // The last values update on every processed reading, not only on shakes, so speed
	        // measures the change since the previous reading.
	        last_x = x;
	        last_y = y;
	        last_z = z;
	    }
		
	}

	@Override
	public void onAccuracyChanged(int sensor, int accuracy) {
		
	}
	
	   /**
	    * An absent key reads as true, so a fresh install counts as the first run.
	    */
	   public boolean getFirstRun() {
	        return mPrefs.getBoolean("firstRun", true);         
	    }
	   
	   /**
	    * commit writes synchronously and returns only after the value is stored.
	    */
	   public void setRunned() {
	        SharedPreferences.Editor edit = mPrefs.edit();
	        edit.putBoolean("firstRun", false);
	        edit.commit();
	    }
	   
	   /**
	    * Must run before getFirstRun or setRunned, which both use mPrefs.
	    */
	   public void firstRunPreferences() {
	        mPrefs = getSharedPreferences("myAppPrefs", MODE_PRIVATE);
	    }
	   
	   /**
	    * The dialog offers a market: link for Costanti.PACKAGE_NAME or an email chooser addressed
	    * to Costanti.SUPPORT_EMAIL; each button dismisses the dialog first.
	    */
	   private void showCommentDialog() 
	   {
		   final Dialog dialog = new Dialog(SuperZendelorActivity.this);
		   dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		   dialog.setContentView(R.layout.comment);
		   Button leaveCommentBtn=(Button)dialog.findViewById(R.id.leaveCommentBtn);
		   leaveCommentBtn.setOnClickListener( new View.OnClickListener() {
			   public void onClick(View v) { 
				   dialog.dismiss();
				   Intent goToMarket = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id="+Costanti.PACKAGE_NAME));
				   startActivity(goToMarket);
			   }
		   } );
		   Button sendEmailBtn=(Button)dialog.findViewById(R.id.sendEmailBtn);
		   sendEmailBtn.setOnClickListener( new View.OnClickListener() {
			   public void onClick(View v) { 
				   dialog.dismiss();

				   Intent sendIntent = new Intent(Intent.ACTION_SEND);
				   sendIntent.setType("plain/text");
				   sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.email_text));
				   sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.email_subject));
				   sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { Costanti.SUPPORT_EMAIL });
				   // The later setType replaces the earlier one, so the chooser filters on
				   // message/rfc822.
				   sendIntent.setType("message/rfc822");
				   startActivity(Intent.createChooser(sendIntent, "email"));
			   }
		   } );
		   
		   dialog.show();
	   }

}
