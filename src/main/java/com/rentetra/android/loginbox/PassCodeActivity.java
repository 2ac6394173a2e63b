package com.rentetra.android.loginbox;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.adjust.sdk.Adjust;
import com.rentetra.android.loginbox.ui.DrawCircleView;
import com.rentetra.android.loginbox.util.Util;

public class PassCodeActivity extends Activity implements View.OnClickListener{

	public static final String MODE = "passcodeMode";

	public enum PassCodeMode {
		CONFIGURING_1ST_TIME,
		CONFIGURING_2ND_TIME,
		AUTHENTICATING
	}

	PassCodeMode mode = PassCodeMode.CONFIGURING_1ST_TIME;
	StringBuffer passCode = new StringBuffer();
	String firstTimeCode = null;


	DrawCircleView drawCirclesView=null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		if(getIntent().getExtras()!=null){
			PassCodeMode newMode = (PassCodeMode) getIntent().getExtras().get(MODE);
			if (newMode != null) {
				mode = newMode;
			}
		}else{
			mode = PassCodeMode.CONFIGURING_1ST_TIME;		
		}
		setContentView(R.layout.pass_code_layout);

		findViewById(R.id.pass_code_root_view);
		final TextView passCodeDescription=(TextView)findViewById(R.id.pass_code_text_view);
		final LinearLayout passCodeRedButtonLayout=(LinearLayout)findViewById(R.id.pass_code_button_layout);


		if (Util.isPhoneMode()) {
			drawCirclesView = new DrawCircleView(0, 0, 20, this);
		} else {
			drawCirclesView = new DrawCircleView(75, 70, 120, this);
		}
		passCodeRedButtonLayout.addView(drawCirclesView);

		final GridLayout gridLayout = (GridLayout)findViewById(R.id.passcodeNumericKeyPad);
		for (int i = 0; i < gridLayout.getChildCount(); i++) {
		    final View buttonAsView = gridLayout.getChildAt(i);
		    buttonAsView.setOnClickListener(this);
		}
	}

	
	
	@Override
	public void onClick(View v) {
	}

	@Override
	protected void onResume() {
		super.onResume();
		Adjust.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		Adjust.onPause();
	}


}
