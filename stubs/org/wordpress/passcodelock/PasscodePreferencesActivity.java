/*
 * Stand-in for the WordPress passcode lock library's settings screen, which no registry serves: a
 * field and a button that set the app lock's passcode and return RESULT_OK.
 */
package org.wordpress.passcodelock;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class PasscodePreferencesActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final EditText code = new EditText(this);
        code.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        code.setHint("New passcode");
        Button set = new Button(this);
        set.setText("Set passcode");
        set.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (code.length() > 0) {
                    AppLockManager.getInstance().getCurrentAppLock().setPassword(code.getText().toString());
                    setResult(RESULT_OK);
                    finish();
                }
            }
        });
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(code);
        layout.addView(set);
        setContentView(layout);
    }
}
