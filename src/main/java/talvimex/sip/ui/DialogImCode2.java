/*
 * Image-captcha dialog. loadImage fetches a captcha picture, then on the main thread shows it and
 * records the request's "r" parameter; tapping the image fetches a new one. OK passes the typed
 * text to the listener and posts a CodeResult carrying resultTag, the text and the r of the image
 * on screen. This lets a subscriber match the answer to its request and image. Cancel notifies the
 * listener and dismisses.
 */
package talvimex.sip.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import java.io.IOException;

import cn.solreren.hidecall.R;
import cn.solreren.services.CallApiService;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;

import talvimex.sip.models.CodeResult;

/** 图片验证码：显示后台的验证码图片，确定时把输入的验证码作为 CodeResult 发到 EventBus。 */
public class DialogImCode2 extends Dialog implements View.OnClickListener {
	public interface DialogImCode2Listener {
		void onCancelClick();

		void onOkClick(String str);
	}

	/**
	 * Echoed in each CodeResult so subscribers can tell which caller's dialog answered.
	 */
	private String resultTag;
	private DialogImCode2Listener listener;
	private ImageView ivCode;
	private EditText etCode;
	String r;// 图片请求的 r，后台按它校验验证码

	public DialogImCode2(Context context, String resultTag, DialogImCode2Listener listener) {
		super(context);
		this.resultTag = resultTag;
		this.listener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("图片验证码");
		setContentView(R.layout.dialog_im_code2);
		ivCode = findViewById(R.id.iv_code);
		etCode = findViewById(R.id.et_code);
		ivCode.setOnClickListener(this);
		findViewById(R.id.btn_ok).setOnClickListener(this);
		findViewById(R.id.btn_cancel).setOnClickListener(this);
		loadImage();
	}

	private void loadImage() {
		new CallApiService().getSmsImCodeImage(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				// Taken from the request that produced this image, so r pairs with the bitmap set
				// beside it.
				final String reqR = call.request().url().queryParameter("r");
				byte[] bytes = response.body().bytes();
				final Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
				// OkHttp calls back on a worker thread, so r and the image are updated together on
				// the main thread.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						r = reqR;
						ivCode.setImageBitmap(bitmap);
					}
				});
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_code:
			loadImage();
			break;
		case R.id.btn_ok: {
			String code = etCode.getText().toString();
			listener.onOkClick(code);
			// r is still null if OK is pressed before any image has arrived.
			EventBus.getDefault().post(new CodeResult(resultTag, code, r, ""));
		}
			break;
		case R.id.btn_cancel:
			listener.onCancelClick();
			dismiss();
			break;
		default:
			break;
		}
	}
}
