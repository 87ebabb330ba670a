/*
 * Plays a full-screen slideshow of the images passed as a JSON array in the "images" extra, with
 * looping background music and the screen kept on. A Timer advances index every five seconds on
 * its own thread and then posts a message to a Handler, which calls loadImageAnimation to show the
 * entry at that index. Local files are displayed directly. Other paths are fetched remotely and,
 * once loaded, animated with a random zoom or pan lasting one slide.
 */
package com.belbelor.flowerkindergarten;

import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import com.tordara.yeylsb.R;
import com.belbelor.util.API;
import com.belbelor.util.view.webImageview.ImageUrlAsyncTask;
import com.belbelor.util.view.webImageview.SmartImageView;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CycleImageActivity extends BaseActivity {
	private SmartImageView imageView = null;
	private int index = 0;
	/**
	 * Slide interval in milliseconds, used for the timer period and for every animation duration,
	 * so each effect lasts exactly one slide.
	 */
	private int playDelayTime = 5 * 1000;
	private Timer timer = null;
	private MediaPlayer player = null;
	public JSONArray imageItemArray = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cycle_image);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		imageItemArray = API.stringToJSONArray(getIntent().getStringExtra("images"));
		imageView = (SmartImageView) findViewById(R.id.image);
		loadImageAnimation();
		player = MediaPlayer.create(this, R.raw.background);
		player.setLooping(true);
		player.start();
		timer = new Timer();
		// First tick comes after one interval, because the first image is already shown above.
		timer.schedule(task, playDelayTime, playDelayTime);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releasing the player and cancelling the timer stop the music and any further ticks once
		// the activity is gone.
		player.stop();
		player.release();
		timer.cancel();
	}
	private TimerTask task = new TimerTask() {
		public void run() {
			Message message = new Message();
			message.what = 1;
			// Wraps the index: with three images it runs 0, 1, 2, 0; a null array keeps it at 0.
			if(imageItemArray != null && index < imageItemArray.length() - 1) {
				index ++;
			} else {
				index = 0;
			}
			handler.sendMessage(message);
		}
	};
	/**
	 * Created on the main thread along with the activity, so handleMessage runs there and can
	 * update the view for the timer thread.
	 */
	private Handler handler = new Handler() {
		
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what) {
				case 1:	
					loadImageAnimation();
					break;
				default:
					break;
			}
		}
	};
	public void backButtonClicked(View v) {
		finish();
	}
	private void loadImageAnimation() {
		try {
			if(imageItemArray != null) {
				JSONObject imageObj = imageItemArray.getJSONObject(index);
				if(imageObj != null) {
					String filePath = imageObj.getString("filePath");
					// Local files are set at once and get no animation.
					if(new File(filePath).exists()) {
						//Read bitmap from file && load with image view
			        	imageView.setImageBitmap(API.getBitmapFromPath(filePath, 4));
					} else {
						//Get bitmap from remote && load with image view
						if(!filePath.startsWith("http://") && !filePath.startsWith("https://")) {
							// A relative path gets a fixed host prefix before it is loaded.
							filePath = String.format("%s%s", "http://app.example", filePath);
						}
						imageView.setImageUrl(filePath, new ImageUrlAsyncTask.OnImageLoadedListener() {
							@Override
							public void onImageLoaded(ImageView imageView, Bitmap result) {
								AnimationSet set = new AnimationSet(true);
								// random lies in 0..99; an even value picks the zoom and an odd
								// one picks the pan.
								int random = (int)(Math.random() * 100);
								if(random % 2 == 0) {
									//Scale Animation
									ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, 1.5f, 1.0f, 1.5f, Animation.RELATIVE_TO_SELF, (float)Math.random(), Animation.RELATIVE_TO_SELF, (float)Math.random());
									scaleAnimation.setDuration(playDelayTime);
									set.addAnimation(scaleAnimation);
									AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 1.0f);
									alphaAnimation.setDuration(playDelayTime);
									set.addAnimation(alphaAnimation);
								} else {
									// A steady 1.5 zoom about the centre leaves a quarter of the
									// width and height past each edge, which matches the 25% shift
									// on each axis, whose sign is picked at random.
									ScaleAnimation scaleAnimation = new ScaleAnimation(1.5f, 1.5f, 1.5f, 1.5f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
									scaleAnimation.setDuration(playDelayTime);
									set.addAnimation(scaleAnimation);
									TranslateAnimation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, (int)(Math.random() * 100) % 2 == 0 ? 0.25f : -0.25f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, (int)(Math.random() * 100) % 2 == 0 ? 0.25f : -0.25f);
									translateAnimation.setDuration(playDelayTime);
									set.addAnimation(translateAnimation);
								}
								imageView.startAnimation(set);
							}
						});
					}
				}
			}
		} catch (JSONException e) {}
	}
}
