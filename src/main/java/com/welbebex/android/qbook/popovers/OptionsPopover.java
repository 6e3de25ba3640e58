/*
 * Options and credits popover. init loads saved settings into three switches and writes each
 * change straight back to default shared preferences. It also wires a reset button, a feedback
 * mail button and two buttons that flip between the options page and the credits page, then fills
 * in the credits text and the version label. The music switch and the feedback button also send
 * local broadcasts, which MainActivity listens for. Resetting deletes the recording files from
 * external storage unless the inherited protection check reports them protected.
 */
package com.welbebex.android.qbook.popovers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.kiwadigital.android.qbook.R;
import com.kiwadigital.android.qbook.utils.UnicodeReader;
import com.welbebex.android.qbook.Constants;
import com.welbebex.android.qbook.QBookApplication;
import com.welbebex.android.qbook.QBookNotifications;

import java.io.BufferedReader;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;

public class OptionsPopover extends RecordingCheckerPopover implements QBookNotifications, Constants
{
	private static final String TAG = "OptionPopover";
	
	public OptionsPopover(Context context, int layoutResourceId) {
		super(context, layoutResourceId);
	}
	public OptionsPopover(Context context, AttributeSet attrs, int layoutResourceId) {
		super(context, attrs, layoutResourceId);
	}

	public OptionsPopover(Context context, AttributeSet attrs, int defStyle, int layoutResourceId) {
		super(context, attrs, defStyle, layoutResourceId);
	}

	public OptionsPopover(Context context, View popoverContentView) {
		super(context, popoverContentView);
	}

	public OptionsPopover(Context context, AttributeSet attrs,
			View popoverContentView) {
		super(context, attrs, popoverContentView);
	}

	public OptionsPopover(Context context, AttributeSet attrs, int defStyle,
			View popoverContentView) {
		super(context, attrs, defStyle, popoverContentView);
	}
	
	public void init(final String version)  {
		// Every listener below captures this one preferences object, so all switches read and
		// write the same default store that MainActivity reads at startup.
		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());
				
		final ViewFlipper viewFlipper = (ViewFlipper) this.findViewById(R.id.viewFlipper);
		final Button backButton = (Button) this.findViewById(R.id.backButton);
		final TextView titleView = (TextView) this.findViewById(R.id.titleView);
		
		// check if an image should be shown
		Boolean hastopCreditsImg = Boolean.parseBoolean(this.getContext().getString(R.string.ShowTopCreditImage));
		Boolean hasbottomCreditsImg = Boolean.parseBoolean(this.getContext().getString(R.string.ShowBottomCreditImage));
		
		if (!hastopCreditsImg)
		{
			FrameLayout creditImageTop = (FrameLayout) this.findViewById(R.id.imageCreditTop);
			creditImageTop.setVisibility(View.GONE);
		}
		
		if (!hasbottomCreditsImg)
		{
			FrameLayout creditImageBottom = (FrameLayout) this.findViewById(R.id.imageCreditBottom);
			creditImageBottom.setVisibility(View.GONE);
		}
		
		// Back and credits work as a pair on one ViewFlipper. Credits moves to the next page and
		// shows the back button, and back returns to the options page and hides it again, which
		// keeps the page, the title and the button in step.
		backButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				viewFlipper.showPrevious();
				titleView.setText("Options");
				backButton.setVisibility(View.INVISIBLE);
			}
		});

		final Switch useMyNarrationSwitch = (Switch) this.findViewById(R.id.useMyNarrationSwitch);
		final Switch protectMyNarrationSwitch = (Switch) this.findViewById(R.id.protectMyNarrationSwitch);
		Switch switchCntrl = (Switch) this.findViewById(R.id.backgroundMusicSwitch);
		// Music defaults to on, matching the default MainActivity uses, while both narration
		// settings below default to off.
		boolean isChecked = settings.getBoolean(BACKGROUND_MUSIC, true);
		switchCntrl.setChecked(isChecked);
		switchCntrl.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SharedPreferences.Editor editor = settings.edit();
			    editor.putBoolean(BACKGROUND_MUSIC, isChecked);
			    // The value is saved first and then sent in the broadcast extra, so the running
			    // MainActivity can react without rereading preferences.
			    editor.commit();
			    
			    // fire broadcast: use our local broadcast manager, means the receiver has to be in your app...
			    Intent intent = new Intent(ALLOW_BACKGROUND_MUSIC_CHANGED);
			    intent.putExtra(IS_ALLOW_BACKGROUD_ON, isChecked);
			    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
			    
			}
		});
		
		// switchCntrl is reused for each switch in turn. The two narration switches are also kept
		// in final locals because the reset dialog needs them.
		switchCntrl = useMyNarrationSwitch;
		isChecked = settings.getBoolean(USE_MY_NARRATION, false);
		switchCntrl.setChecked(isChecked);
		switchCntrl.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean(USE_MY_NARRATION, isChecked);
				editor.commit();
			}
		});
		
		// Set the protext my narration switch values
		switchCntrl = protectMyNarrationSwitch;
		isChecked = settings.getBoolean(PROTECT_MY_NARRATION, false);
		switchCntrl.setChecked(isChecked);
		switchCntrl.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean(PROTECT_MY_NARRATION, isChecked);
				editor.commit();
			}
		});

		// Initialize the reset button
		final Button resetMyNarrationButton = (Button) this.findViewById(R.id.resetMyNarrationBtn);
		resetMyNarrationButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
				builder.setTitle(R.string.reset_my_narration_title);
				builder.setMessage(R.string.reset_my_narration_message);
				
				// The positive button is labelled cancel and only dismisses the dialog; the reset
				// itself is on the negative button.
				builder.setPositiveButton(getContext().getString(R.string.cancel), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				
				builder.setNegativeButton(R.string.reset, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// When the check reports protection, only an alert is shown, and both the
						// narration setting and the files are left as they are.
						boolean isProtected = checkIsProtected(settings);
						if (isProtected) {
							showProtectedAlert(R.string.can_not_reset_title);
						} else {
							// If the switch was on, unchecking it fires its listener, which saves
							// use-my-narration as false before the recordings are deleted.
							useMyNarrationSwitch.setChecked(false);
							resetRecordings();
						}
						dialog.dismiss();
					}
				});
				
				AlertDialog alert = builder.create();
				alert.show();
				
			}
		});
		
		
		final Button creditsButton = (Button) this.findViewById(R.id.creditsButton);
		creditsButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				viewFlipper.showNext();
				titleView.setText("Credits");
				backButton.setVisibility(View.VISIBLE);				
			}
		});
		
		//feedback
		final Button feedbackButton = (Button) this.findViewById(R.id.feedbackBtn);
		feedbackButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Sent before the mail screen opens, so the receiver in MainActivity stops the
				// intro music.
				Intent intent = new Intent(ACTIVITY_WINDOW_WILL_OPEN);
				LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
				
				dissmissPopover(true);
				
				// The cast requires this popover to have been created with an Activity as its
				// context.
				Activity context = (Activity)getContext();
				final QBookApplication app = (QBookApplication)context.getApplication();
				
				// get the appNames
				final CharSequence appName = app.getPackageManager().getApplicationLabel(app.getApplicationInfo());
				// application infos
				StringBuffer bodyData = new StringBuffer();
				bodyData.append("Application: ").append(app.getPackageName()).append('\n');
				bodyData.append("Version: ").append(version).append('\n');
				// system and hopefully device infos
				bodyData.append("Android Version: ").append(
						Build.VERSION.RELEASE).append(" (").append(
						"SDK Code ").append(Build.VERSION.SDK_INT)
						.append(")\n");
				bodyData.append("Manufactorer: ").append(Build.MANUFACTURER)
						.append('\n');
				bodyData.append("Device: ").append(Build.DEVICE).append('\n');
				bodyData.append("Model: ").append(Build.MODEL).append('\n');
				bodyData.append("Hardware: ").append(Build.HARDWARE).append(
						'\n');
				
				String[] recipients = SUPPORT_MAIL_ADDRESSES;
				// ACTION_SEND with type text/plain lets any app that handles that type take the
				// recipients, subject and text.
				Intent mail = new Intent(Intent.ACTION_SEND);
				mail.setType("text/plain");
				mail.putExtra(Intent.EXTRA_EMAIL, recipients);
				mail.putExtra(Intent.EXTRA_SUBJECT, String.format(
						app.getString(R.string.feedback_mail_subject), appName));
				mail.putExtra(Intent.EXTRA_TEXT, String.format(app
						.getString(R.string.feedback_mail_body), bodyData.toString()));
				getContext().startActivity(mail);				
			}
		});
		
		StringBuffer buffer = new StringBuffer();
		try {
			// credit.txt is read line by line through UnicodeReader with UTF-8 as the encoding,
			// and a newline is added back to each line because readLine strips it.
			InputStream inputStream = getContext().getAssets().open("credit.txt");
			BufferedReader reader = new BufferedReader(new UnicodeReader(inputStream, "UTF-8"));
		    for (String line = reader.readLine(); line != null; line = reader.readLine()) {
		    	buffer.append(line).append('\n');
		    }
		    reader.close();
		} catch (IOException e) {
			// On a read error, the text view still gets whatever lines were read before the error,
			// which may be none.
			Log.e(TAG, "Error: " + e.getMessage());
		}
		
		TextView text = (TextView) this.findViewById(R.id.textview);
		text.setText(buffer.toString());
		
		TextView versionView = (TextView) this.findViewById(R.id.version);
		versionView.setText("Version: " + version);
	}
	
	/**
	 * Deletes each file whose name ends in the recording extension from one folder, built from the
	 * external storage root, ANDROID_DATA_DIR and the package name. Only that folder's own entries
	 * are checked, because listFiles does not look into subfolders.
	 */
	private void resetRecordings() {
		File externalPath = Environment.getExternalStorageDirectory();
    	String packageName = this.getContext().getPackageName();
    	String dirStr = externalPath.getAbsolutePath() + ANDROID_DATA_DIR + File.separatorChar + packageName;
    	File dir = new File(dirStr);

    	Log.i(TAG, "Reset recordings in " + dir.getPath()); 
    	
        File[] files = dir.listFiles(new FilenameFilter() {

        	public boolean accept(File dir, String name) {
				return name.endsWith(RECORDING_FILE_EXTENSION);
			}
		});
        
        // listFiles returns null when the folder is missing or cannot be read, and in that case
        // nothing is deleted.
        if (files != null) {
	        for (File file : files) {
	        	file.delete();
	        	Log.i(TAG, file.getName() + " deleted");
			}
	    }
        
	}
}
