package com.example.airsoftpassport;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void startShowsScreenAndAsksForDataMatrixScan() {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		assertNotNull(activity.findViewById(R.id.imageViewPhoto));
		assertNotNull(activity.findViewById(R.id.textViewTeam));
		assertEquals("Проверка документов", ShadowToast.getTextOfLatestToast());
		Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
		assertEquals("DATA_MATRIX_MODE", scan.getStringExtra("SCAN_MODE"));
	}
}
