/*
 * Attachment picker panel that also hosts a hold-to-record voice message control. Camera, image
 * and file clicks are forwarded to the listener given to setOnClickListener. The audio button asks
 * for the record permission and then swaps the attachment frame for the record panel. Pressing the
 * microphone starts a MediaRecorder that writes a timestamped .m4a file into recordDirPath, along
 * with a timer that ticks the shown duration. Releasing it stops the recorder, measures the file
 * and asks whether to send it. mediaRecorder, recordAudioTempFilePath and recordedSeconds are
 * shared across these steps, and stopRecording is the only place that releases the recorder.
 */
package com.syriza.cmp.library;

import app.ui.DialogCancelClickListener;
import app.ui.DialogConfirmClickListener;
import app.ui.PermissionUtils;
import app.ui.RecorderErrorListener;
import app.ui.RecorderInfoListener;
import app.ui.TempFileCancelListener;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.syriza.cmp.freecall.R;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AttachmentPanel2 extends FrameLayout implements View.OnClickListener {
	
	public static final int NONE = 0;
	/**
	 * Drawable shown on toggleImage in the normal state; hide and showRecordPanel both reset
	 * toggleImage and currentImageId to it.
	 */
	public int imageResIdNormal = R.drawable.btn_attachment;
	public int imageResIdSelected = R.drawable.btn_attachment_selected;
	public int currentImageId;
	public View attachmentFrame;
	public View cameraButton;
	public View imageButton;
	public View audioButton;
	
	/**
	 * Receives clicks from the camera, image and file buttons; the overridden setOnClickListener
	 * fills it instead of registering it on this view.
	 */
	public OnClickListener externalClickListener;
	
	public View recordVoicePanel;
	public ImageView microphoneImage;
	public TextView recordTimeText;
	
	/**
	 * activity must be set for the audio button to do anything; when fragment is also set, the
	 * permission request goes through the fragment.
	 */
	public Activity activity;
	public Fragment fragment;
	public ImageView toggleImage;
	// directory in which recorded audio files are created
	public String recordDirPath;
	
	public boolean hasMicrophone;

    public AttachmentPanel2(Context context, AttributeSet attrs) {
        super(context, attrs);

		LayoutInflater.from(context).inflate(R.layout.panel_attachment2, this, true);

        attachmentFrame = findViewById(R.id.frame_attachment);
        cameraButton = findViewById(R.id.sendCamera);
        imageButton = findViewById(R.id.sendImage);
        
        cameraButton.setOnClickListener(this);
        imageButton.setOnClickListener(this);
        findViewById(R.id.sendFile).setOnClickListener(this);

        PackageManager pm=getContext().getPackageManager();
		boolean bHasCamera = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA);
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The camera button is hidden when the device lacks a camera or no installed activity
		// handles ACTION_IMAGE_CAPTURE.
		if (!bHasCamera || intent.resolveActivity(pm) == null)
			cameraButton.setVisibility(View.GONE);
        
        audioButton = findViewById(R.id.sendRecodeAudio);
        audioButton.setOnClickListener(this);
        hasMicrophone = pm.hasSystemFeature(PackageManager.FEATURE_MICROPHONE);
    }
    
    /**
     * Non-null only while a recording runs; stopRecording releases it and sets it back to null,
     * which is how the other methods tell whether a recording is active.
     */
    public MediaRecorder mediaRecorder;
    /**
     * Seconds shown by the timer, reset to 0 once start succeeds and incremented on each tick; the
     * duration offered for sending is read from the file instead.
     */
    public int recordedSeconds;
    public String recordAudioTempFilePath;
    
    /**
     * Used when the recorder cannot be prepared or started: it tears the recorder down, deletes
     * any partial file and tells the user.
     */
    public final void handleRecordFailure(){
		stopRecording();
		if (recordAudioTempFilePath != null){
			File file = new File(recordAudioTempFilePath);
			file.delete();
		}
		
		Toast.makeText(getContext(), R.string.record_voice_failed, Toast.LENGTH_SHORT).show();
    }
    
    /**
     * Resets the microphone image, hides the time, cancels the pending tick, then stops and
     * releases the recorder. An exception from stop() is swallowed so that release still runs.
     * Returns true only if a recorder was active. It dereferences microphoneImage and
     * recordTimeText, so showRecordPanel must have run first.
     */
    public final boolean stopRecording(){

		microphoneImage.setImageResource(R.drawable.img_voicemsg_record);
    	recordTimeText.setVisibility(View.GONE);

    	removeCallbacks(timerRunnable);
    	if (mediaRecorder != null){
    		try{
    			mediaRecorder.stop();
        	}catch (Exception stopException){
        	}
    		mediaRecorder.release();
    		mediaRecorder = null;
    		return true;
    	}

    	return false;
    }
    
    public void hide() {

    	// Posting is skipped when the panel is already gone and the toggle shows the normal image;
    	// otherwise the reset runs on a later pass of the UI loop.
    	if (currentImageId != imageResIdNormal || getVisibility() != View.GONE){

	    	post(new Runnable(){
		    	public void run() {

		    		if (toggleImage != null)
		    			toggleImage.setImageResource(imageResIdNormal);
		        	currentImageId = imageResIdNormal;

		    		AttachmentPanel2.this.setVisibility(View.GONE);
		    		
		    		// Puts the panel back in attachment mode, so the next time it is shown it
		    		// opens on the attachment buttons and not the record panel.
		    		if (recordVoicePanel != null){
		    			recordVoicePanel.setVisibility(GONE);
		    			attachmentFrame.setVisibility(VISIBLE);
		    		}
				}
	    	});
    	}
    }
    
    /**
     * Formats seconds as zero-padded minutes and seconds, e.g. 125 gives 02:05; minutes are not
     * capped, so 6000 gives 100:00.
     */
    public static String formatDuration(int duration){
		DecimalFormat durationFormat = new DecimalFormat("00");
		int min = duration / 60;
		int sec = duration % 60;
		return durationFormat.format(min) + ":" + durationFormat.format(sec);
    }
    
    /**
     * Re-posts itself every 999 ms while recordTimeText exists, so 61 ticks show 01:01; the chain
     * ends only when stopRecording removes the callback.
     */
    public Runnable timerRunnable = new Runnable() {
		public void run() {
			if (recordTimeText != null){
				recordTimeText.setText(formatDuration(++recordedSeconds));
				//进行新的循环
				AttachmentPanel2.this.postDelayed(timerRunnable, 999);
			}
    	}
	};
    
    /**
     * Goes on only if stopRecording stopped an active recorder, so a repeated call after the
     * recording ended does nothing. MediaPlayer reads the duration back from the file in whole
     * seconds, e.g. 1800 ms gives 1. A result under one second, which includes a missing or
     * unreadable file, discards the file. Otherwise the duration becomes the audio button's tag
     * and a send dialog opens, with an extra line when bMaxLength is set.
     */
    public static void showVoiceSendDialog(final AttachmentPanel2 panel, final boolean bMaxLength){
		if (!panel.stopRecording())
			return;

		File tempFile = null;
		int duration = 0;
		if (panel.recordAudioTempFilePath != null){
			tempFile = new File(panel.recordAudioTempFilePath);
			if (tempFile.exists()){
				MediaPlayer player = MediaPlayer.create(panel.getContext(), Uri.fromFile(tempFile));
				if (player != null){
					duration = player.getDuration() / 1000;
					player.release();
				}
			}
		}
		
		if (duration < 1){// 少于1秒，不发送
			Toast.makeText(panel.getContext(), R.string.record_voice_tooshort, Toast.LENGTH_SHORT).show();
			
			if (tempFile != null)
				tempFile.delete();
		}else{
			
			panel.audioButton.setTag(duration);
			String msg = panel.getContext().getText(R.string.record_voice_length) + formatDuration(duration);
			if (bMaxLength)
				msg += "\n" + panel.getContext().getText(R.string.record_voice_length_max);
			
			new AlertDialog.Builder(panel.getContext())
			.setTitle(R.string.record_voice_send)
			.setMessage(msg)
			.setPositiveButton(R.string.send, new DialogConfirmClickListener(panel))
			.setNegativeButton(R.string.cancel, new DialogCancelClickListener(panel))
			.setOnCancelListener(new TempFileCancelListener(panel))
			.show();
		}
    }
    
    private OnTouchListener getMicrophoneOnTouchListener(){
    	return new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()){
				case MotionEvent.ACTION_DOWN:{
					// Releases any recorder left running by an earlier gesture before a new one is
					// created.
					stopRecording(); // 防范不从ACTION_DOWN开始
					
					microphoneImage.setImageResource(R.drawable.img_voicemsg_record_on);
					recordTimeText.setVisibility(View.VISIBLE);
					recordTimeText.setText(formatDuration(0));

					// The name has one-second resolution, so two presses within the same second
					// target the same path.
					String fileName = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date()) + ".m4a";
			        recordAudioTempFilePath = new File(recordDirPath, fileName).getAbsolutePath();

					mediaRecorder = new MediaRecorder();
					mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
					mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
					mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
					mediaRecorder.setOutputFile(recordAudioTempFilePath);
					// 180,000 ms caps a recording at three minutes.
					mediaRecorder.setMaxDuration(180000);
					mediaRecorder.setMaxFileSize(0L); // 0 means no limit
					mediaRecorder.setOnInfoListener(new RecorderInfoListener(AttachmentPanel2.this));
					mediaRecorder.setOnErrorListener(new RecorderErrorListener(AttachmentPanel2.this));
					
					try {
						mediaRecorder.prepare();
						mediaRecorder.start();
						// The counter is reset only after start succeeds, and the first tick is
						// scheduled just under a second later.
						recordedSeconds = 0;
						AttachmentPanel2.this.postDelayed(timerRunnable, 999);
					} catch (IOException | RuntimeException e) {
						handleRecordFailure();
					}
				}
				break;
				
				case MotionEvent.ACTION_UP:{
					showVoiceSendDialog(AttachmentPanel2.this, false);
				}
				break;
				
				case MotionEvent.ACTION_CANCEL:{
					// A cancelled gesture stops the recording and deletes the file without asking.
					stopRecording();
					if (recordAudioTempFilePath != null){
						File file = new File(recordAudioTempFilePath);
						file.delete();
					}
				}
				}
				
				// Consuming every event keeps the rest of the gesture, including UP and CANCEL,
				// coming to this listener.
				return true;
			}
		};
    }

    /**
     * Views are looked up and the touch listener is attached only on the first call; later calls
     * only switch which frame is visible.
     */
    public final void showRecordPanel(){
    	if (recordVoicePanel == null){
    		recordVoicePanel = findViewById(R.id.frame_recordvoice);
    		microphoneImage = (ImageView)findViewById(R.id.iv_microphone);
    		recordTimeText = (TextView)findViewById(R.id.tv_recordtime);
    		microphoneImage.setOnTouchListener(getMicrophoneOnTouchListener());
    	}
    	
    	recordVoicePanel.setVisibility(VISIBLE);
    	attachmentFrame.setVisibility(GONE);
    	
    	if (toggleImage != null)
    		toggleImage.setImageResource(imageResIdNormal);
    	currentImageId = imageResIdNormal;
    }
    
    public int getCurrentImageId(){
    	return currentImageId;
    }
    
    public String getRecordAudioTempFilePath(){
    	return recordAudioTempFilePath;
    }
	
	@Override
	public void onClick(View v) {
		if (R.id.sendCamera == v.getId() || R.id.sendImage == v.getId() || R.id.sendFile == v.getId()){
			if(externalClickListener != null){
				externalClickListener.onClick(v);
			}
		} else if (R.id.sendRecodeAudio == v.getId()){
			// The record panel opens only when activity is set and the permission helper returns
			// true; the fragment path uses request code 200.
			if (activity != null && (fragment != null ? PermissionUtils.requestPermissionFromFragment(activity, fragment, Manifest.permission.RECORD_AUDIO, 200)
					: PermissionUtils.requestRecordAudio(activity))){
				showRecordPanel();
			}
		}

	}
	
    /**
     * The listener is stored for forwarding and not passed to the superclass, so clicks on the
     * panel's own area do not reach it.
     */
    @Override
    public void setOnClickListener(OnClickListener listener) {
    	externalClickListener = listener;
    }
}
