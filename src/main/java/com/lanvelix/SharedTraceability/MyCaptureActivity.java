package com.lanvelix.SharedTraceability;

import com.journeyapps.barcodescanner.CaptureActivity;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

/**
 * The scanner screen: zxing's capture activity, with the torch on when the "flashon" setting is.
 */
public class MyCaptureActivity extends CaptureActivity {
	@Override
	protected DecoratedBarcodeView initializeContent() {
		DecoratedBarcodeView view = super.initializeContent();
		if (getSharedPreferences("QRIPrefs", MODE_PRIVATE).getBoolean("flashon", false))
			view.setTorchOn();
		return view;
	}
}
