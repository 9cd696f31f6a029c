package com.daltavex.sns.activity.qrcode;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.daltavex.sns.R;
import com.daltavex.sns.activity.BaseActivity;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Plain stand-in for the QR code card: no QR image is drawn (no barcode library); the screen shows
 * the text the code stands for, a thingtalk link that the scanner screen understands, e.g.
 * "thingtalk://?type=card&loginId=..." for a person or "thingtalk://?type=company&qyescode=..."
 * for an organisation, with the title, tip, head picture and name passed by the caller.
 */
public class ShowQrCodeActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.show_qrcode);
		((TextView) findViewById(R.id.title)).setText(getIntent().getIntExtra("titleId", R.string.my_qrcode));
		((TextView) findViewById(R.id.tip)).setText(getIntent().getIntExtra("tipId", R.string.scan_qrcode_for_being_friend));
		String type = getIntent().getStringExtra("type");
		String name = "company".equals(type) ? getIntent().getStringExtra("companyName") : getIntent().getStringExtra("name");
		((TextView) findViewById(R.id.qrcodeName)).setText(name);
		ImageLoader.getInstance().displayImage(getIntent().getStringExtra("icon_url"), (ImageView) findViewById(R.id.qrcodeImg));
		String param = "qyescode".equals(getIntent().getStringExtra("key")) ? "qyescode" : "loginId";
		((TextView) findViewById(R.id.qrcodeText)).setText("thingtalk://?type=" + type + "&" + param + "="
				+ getIntent().getStringExtra("value"));
	}
}
