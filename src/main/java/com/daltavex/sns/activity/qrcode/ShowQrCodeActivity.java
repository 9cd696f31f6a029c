package com.daltavex.sns.activity.qrcode;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.daltavex.sns.R;
import com.daltavex.sns.activity.BaseActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * The QR code card: the QR code (drawn with ZXing) and the text it stands for, a thingtalk link that
 * the scanner screen understands, e.g.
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
		String link = "thingtalk://?type=" + type + "&" + param + "=" + getIntent().getStringExtra("value");
		((TextView) findViewById(R.id.qrcodeText)).setText(link);
		try {
			BitMatrix matrix = new QRCodeWriter().encode(link, BarcodeFormat.QR_CODE, 400, 400);
			int[] pixels = new int[matrix.getWidth() * matrix.getHeight()];
			for (int y = 0; y < matrix.getHeight(); y++) {
				for (int x = 0; x < matrix.getWidth(); x++) {
					pixels[y * matrix.getWidth() + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
				}
			}
			Bitmap bitmap = Bitmap.createBitmap(pixels, matrix.getWidth(), matrix.getHeight(), Bitmap.Config.ARGB_8888);
			((ImageView) findViewById(R.id.qrcode)).setImageBitmap(bitmap);
		} catch (WriterException e) {
			e.printStackTrace();
		}
	}
}
