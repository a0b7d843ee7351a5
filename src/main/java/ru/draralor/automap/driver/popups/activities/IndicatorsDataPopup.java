/*
 * Shows when GPS data was last saved and last sent, as read from GpsManager. Each time is
 * formatted as "HH:mm dd/MM/yyyy". A zero time or an exception shows a no-valid-coordinates
 * message instead. OK closes the popup, and so does leaving it, since onStop finishes it.
 */
package ru.draralor.automap.driver.popups.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.draralor.automap.gpsservice.GpsManager;

import java.text.SimpleDateFormat;
import java.util.Date;

import ru.draralor.automap.driver.R;

public class IndicatorsDataPopup extends SuicidableDialog {
	
	private static final String LOG_TAG = IndicatorsDataPopup.class.getSimpleName();
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_indicators_data);
		create(getIntent());
	}
	
	public void create(final Intent intent) {
		super.create(intent);
		
		TextView mLastSaveTime = (TextView) findViewById(R.id.dataSave);
		TextView mLastSendTime = (TextView) findViewById(R.id.dataSend);
		
		Button mBtnOk = (Button) findViewById(R.id.buttonOk);
		mBtnOk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		
		try {
			// 0 means no send time is recorded; each lookup has its own try so one failure does
			// not hide the other value.
			long lastSendTime = GpsManager.getLastSendTime(this);
			if (lastSendTime != 0)
				mLastSendTime.setText(getDateFromMilliseconds(lastSendTime));
			else
				mLastSendTime.setText("Отсутствуют корректные координаты");
		}
		catch (Exception ex){
			mLastSendTime.setText("Отсутствуют корректные координаты");
			ex.printStackTrace();
		}
		
		try {
			long lastSaveTime = GpsManager.getLastSaveTime(this);
			if (lastSaveTime != 0)
				mLastSaveTime.setText(getDateFromMilliseconds(lastSaveTime));
			else
				mLastSaveTime.setText("Отсутствуют корректные координаты");
		}
		catch (Exception ex){
			mLastSaveTime.setText("Отсутствуют корректные координаты");
			ex.printStackTrace();
		}
	}
	
	private String getDateFromMilliseconds(long milliseconds){
		Date dateFrom = new Date(milliseconds);
		// Uses the device's default locale and time zone; a new formatter per call avoids sharing
		// the non-thread-safe SimpleDateFormat.
		SimpleDateFormat sdfFrom = new SimpleDateFormat("HH:mm dd/MM/yyyy");
		return sdfFrom.format(dateFrom);
	}

	/**
	 * Finishing in onStop keeps the popup from staying in the back stack once it is hidden.
	 */
	protected void onStop(){
		finish();
		super.onStop();
	}

}
