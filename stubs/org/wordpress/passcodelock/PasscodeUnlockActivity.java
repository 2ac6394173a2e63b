/*
 * Stand-in for the WordPress passcode lock library's unlock screen, which no registry serves: a
 * field for the passcode and a button; the right code closes the screen, a wrong one is cleared.
 */
package org.wordpress.passcodelock;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class PasscodeUnlockActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final EditText code = new EditText(this);
        code.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        code.setHint("Passcode");
        Button unlock = new Button(this);
        unlock.setText("Unlock");
        unlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppLockManager.getInstance().getCurrentAppLock().verifyPassword(code.getText().toString())) {
                    finish();
                } else {
                    code.setText("");
                    code.setError("Wrong passcode");
                }
            }
        });
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(code);
        layout.addView(unlock);
        setContentView(layout);
    }

    /** The lock can't be passed by going back. */
    @Override
    public void onBackPressed() {
    }
}
