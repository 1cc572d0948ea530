/*
 * Shows a dialog that asks the user to rate the app, with its layout and views looked up by name
 * through ToolsAll. A click on the rate button opens the app's store page, and clicks on the close
 * image dismiss the dialog.
 */
package com.lordavia.audiofitplus.acts.rating;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;

import com.lordavia.audiofitplus.acts.BaseDialog;
import com.lordavia.audiofitplus.acts.ToolsAll;

public class DialogRating extends BaseDialog implements View.OnClickListener{
	private Context mContext;
	private Button btnGoGoolge;
	private ImageView imvDialogRateClose;

	public DialogRating(Context context) {
		super(context);
		mContext = context;
	}

	@Override
	public void onClick(View v) {
		if (v == this.btnGoGoolge) {
			String pakeagName =  mContext.getPackageName();
			try {
				mContext.startActivity(new Intent(
						Intent.ACTION_VIEW,
						Uri.parse("market://details?id=" + pakeagName)));
			} catch (ActivityNotFoundException anfe) {
				mContext.startActivity(new Intent(
						Intent.ACTION_VIEW,
						Uri.parse("https://play.google.com/store/apps/details?id="
								+ pakeagName)));
			}
			
		}else if(v == imvDialogRateClose){
			// Dismisses only when the image already reports pressed; otherwise it just marks the
			// image pressed and the dialog stays open.
			if(imvDialogRateClose.isPressed()){
				imvDialogRateClose.setPressed(false);
				dismiss();
			}else {
				imvDialogRateClose.setPressed(true);
			}
			
		}

	}

	@Override
	protected void initData() {
	}

	@Override
	protected void initView() {
		// requestWindowFeature must come before setContentView, and Android throws if it does not.
		// findViews follows setContentView because the views do not exist before it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setCancelable(true);
		setContentView(ToolsAll.getIdLayout(mContext, "dialog_rating"));
		findViews();
	}

	private void findViews() {
		this.btnGoGoolge = ((Button) findViewById(ToolsAll.findViewId(
				mContext, "btn_dialog_rate_ok")));
		this.imvDialogRateClose = (ImageView)findViewById(ToolsAll.findViewId(mContext, "imvDialogRateClose"));
		btnGoGoolge.setOnClickListener(this);
		imvDialogRateClose.setOnClickListener(this);

	}

}
